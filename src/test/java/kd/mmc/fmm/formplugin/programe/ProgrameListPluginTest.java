/*
 * Opens the formula list with a status filter and an organization filter and checks which rows the
 * Host lists. When the isprogramebatch parameter is 'true', the status filter is dropped and
 * formulas 1 (status A) and 2 (status C) of organization 1 are both listed. With false, both
 * filters stay and only formula 2 matches.
 */
package kd.mmc.fmm.formplugin.programe;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Host;

public class ProgrameListPluginTest {
    private static final String DATA = "{bos_org: [{id: 1}, {id: 2}], fmm_programe: [{id: 1, createorg: 1, status: 'A'}, {id: 2, createorg: 1, status: 'C'}, {id: 3, createorg: 2, status: 'C'}]}";

    @Test
    public void batchPickingListsFormulasOfEveryStatus() {
        Host host = new Host().seed(DATA);
        host.open("fmm_programe_list", "{params: {isprogramebatch: 'true'}, filters: [['status', '=', 'C'], ['createorg', '=', 1]]}");
        assertTrue(host.transcript().contains("list rows [1, 2] where [createorg = 1]"));
    }

    @Test
    public void otherwiseTheStatusFilterStays() {
        Host host = new Host().seed(DATA);
        host.open("fmm_programe_list", "{params: {isprogramebatch: false}, filters: [['status', '=', 'C'], ['createorg', '=', 1]]}");
        assertTrue(host.transcript().contains("list rows [2] where [status = C, createorg = 1]"));
    }
}
