/*
 * Checks how MFTTreeNodeIdParams parses a tree node id: either six underscore-joined parts, or a
 * bare id that gets root defaults.
 */
package kd.mmc.fmm.formplugin.mftbom.bomtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MFTTreeNodeIdParamsTest {

    @Test
    public void nodeIdSplitsIntoItsSixParts() {
        // The parts are read in order as id, unique id, node type, entry id, has-child flag and
        // main-product flag. The trailing "TRUE" shows that only lowercase true counts.
        MFTTreeNodeIdParams node = new MFTTreeNodeIdParams("100_u1_2_55_true_TRUE");
        assertEquals(Long.valueOf(100L), node.getId());
        assertEquals("u1", node.getUniqueId());
        assertEquals("2", node.getNodeType());
        assertEquals(Long.valueOf(55L), node.getEntryId());
        assertEquals(true, node.getHasChild());
        assertEquals("only lowercase true sets a flag", false, node.getMainProductId());
    }

    @Test
    public void bareIdIsAMainProductRootWithChildren() {
        // With no underscore only the id is read. The node type becomes "0", both flags become
        // true, and the unique id and entry id stay null.
        MFTTreeNodeIdParams node = new MFTTreeNodeIdParams("100");
        assertEquals(Long.valueOf(100L), node.getId());
        assertEquals("0", node.getNodeType());
        assertEquals(true, node.getHasChild());
        assertEquals(true, node.getMainProductId());
        assertNull(node.getUniqueId());
        assertNull(node.getEntryId());
    }
}
