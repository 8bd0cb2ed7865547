/*
 * Checks the BOM expand-definition picker (fmm_bom_selecttype), opened for one BOM id. The form
 * reads the BOM's type, pre-fills the preset definition when that definition lists the type,
 * narrows the bomtype lookup to definitions listing it, and on the btnok operation returns the
 * chosen definition's id, refusing an empty choice or a definition without types.
 */
package kd.mmc.fmm.formplugin.mftbom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class BOMTreeSelectTypeTest {
    /** BOM 1 is of type 7; the preset definition holds types 7 and 8, definition 2 only type 8, definition 3 none. */
    static final String DATA = "{pdm_mftbom: [{id: 1, type: {id: 7}}, {id: 2, type: {id: 9}}],"
            + " mpdm_bomexpandconfig: [{id: 1637711947497568256, status: 'C', enable: '1', entryentity: [{bomtype: {id: 7}}, {bomtype: {id: 8}}]},"
            + " {id: 2, status: 'C', enable: '1', entryentity: [{bomtype: {id: 8}}]}, {id: 3, status: 'C', enable: '1', entryentity: []}]}";

    /**
     * Passes the BOM id as a form parameter; an id absent from the seed is accepted.
     */
    private static FormView open(Host host, long bomId) {
        return host.open("fmm_bom_selecttype", "{params: {bomId: " + bomId + "}}");
    }

    @Test
    public void presetDefinitionIsChosenWhenItHoldsTheBomType() {
        Host host = new Host().seed(DATA);
        FormView view = open(host, 1);
        assertEquals(1637711947497568256L, ((DynamicObject) view.getModel().getValue("bomtype")).getPkValue());

        FormView other = open(host, 2);
        // BOM 2 is of type 9, which no definition lists, so nothing is pre-filled.
        assertNull(other.getModel().getValue("bomtype"));
    }

    @Test
    public void lookupOffersDefinitionsHoldingTheBomType() {
        Host host = new Host().seed(DATA);
        FormView view = open(host, 1);
        // Definition 2 lists only type 8 and definition 3 none, so only the preset one holds type
        // 7.
        assertEquals(Arrays.asList(1637711947497568256L), ids(host, view));

        FormView missing = open(host, 5);
        assertEquals("no BOM, no filter", Arrays.asList(1637711947497568256L, 2L, 3L), ids(host, missing));
    }

    private static Object ids(Host host, FormView view) {
        // Runs the bomtype lookup and keeps the row ids in the order returned.
        return host.f7(view, "bomtype").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    public void okReturnsTheChosenDefinition() {
        Host host = new Host().seed(DATA);
        FormView view = open(host, 1);
        host.play(view, "{operation: 'btnok'}");
        assertEquals(1637711947497568256L, view.returnData());
    }

    @Test
    public void okNeedsADefinitionWithTypes() {
        Host host = new Host().seed(DATA);
        FormView view = open(host, 2);
        host.play(view, "{operation: 'btnok'}");
        // BOM 2 gets no default, so OK first fails for want of a definition.
        assertTrue(host.transcript().contains("tip: 请选择BOM展开定义。"));

        // Definition 3 exists but lists no types, which OK refuses with a second tip and a
        // cancelled operation.
        host.play(view, "{set: 'bomtype', value: 3}");
        host.play(view, "{operation: 'btnok'}");
        assertTrue(host.transcript().contains("tip: 当前BOM展开定义无BOM类型，请重新选择BOM展开定义。"));
        assertTrue(host.transcript().contains("operation btnok cancelled"));
        assertNull(view.returnData());
    }
}
