/*
 * Opens the milestone template list through Host and reads back what the list plug-in left in the
 * host's transcript: the tree toolbar buttons it hides, the filter it puts on the tree, and the
 * dynamicname shown for each tree entry row. Each test builds its own Host, seeded before open
 * where rows are needed, so no state passes between tests.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import standin.Host;

public class MileStoneTplListPluginTest {

    /**
     * One template whose four rows each carry a different biztype and fill a different name field,
     * so the dynamicname in each row shows which field was read: row 0 (B) is expected to show
     * wbsname over its milestonename, row 1 (A) its milestonename, row 2 (C) its taskname, and row
     * 3 (X) its stored dynamicname.
     */
    private static final String TEMPLATE = "{pmpd_milestonetpl: [{id: 1, number: 'TPL1', treeentryentity: ["
            + "{id: 11, pid: 0, biztype: 'B', wbsname: 'Engine', milestonename: 'stale'},"
            + "{id: 12, pid: 11, biztype: 'A', milestonename: 'Engine off'},"
            + "{id: 13, pid: 11, biztype: 'C', taskname: 'Drain oil'},"
            + "{id: 14, pid: 11, biztype: 'X', taskname: 'Odd', dynamicname: 'as stored'}]}]}";

    /**
     * Keeps only the list row lines, in transcript order, so index 0 is the first tree row.
     */
    private static List<String> rows(Host host) {
        return host.transcript().stream().filter(l -> l.startsWith("list row ")).collect(Collectors.toList());
    }

    @Test
    public void treeToolbarIsTrimmed() {
        Host host = new Host();
        host.open("pmpd_milestonetpl_list", "{}");
        assertTrue(host.transcript().containsAll(List.of("visible btnnew = false", "visible btnedit = false",
                "visible btndel = false", "visible iscontainlower = false")));
    }

    @Test
    public void treeNodesAreFilteredByTheFixedGroup() {
        Host host = new Host();
        host.open("pmpd_milestonetpl_list", "{}");
        assertTrue(host.transcript().contains("tree filter [group = 2086426347629971456]"));
    }

    @Test
    public void oneColumnShowsEachRowsOwnName() {
        Host host = new Host().seed(TEMPLATE);
        host.open("pmpd_milestonetpl_list", "{}");
        List<String> rows = rows(host);
        assertEquals(4, rows.size());
        // The trailing comma in each expected text ends the value, so the text for Engine cannot
        // also match Engine off.
        assertTrue(rows.get(0), rows.get(0).contains("treeentryentity.dynamicname=Engine,"));
        assertTrue(rows.get(1), rows.get(1).contains("treeentryentity.dynamicname=Engine off,"));
        assertTrue(rows.get(2), rows.get(2).contains("treeentryentity.dynamicname=Drain oil,"));
    }

    @Test
    public void aRowOfNoKnownTypeKeepsItsStoredName() {
        Host host = new Host().seed(TEMPLATE);
        host.open("pmpd_milestonetpl_list", "{}");
        assertTrue(rows(host).get(3), rows(host).get(3).contains("treeentryentity.dynamicname=as stored,"));
    }
}
