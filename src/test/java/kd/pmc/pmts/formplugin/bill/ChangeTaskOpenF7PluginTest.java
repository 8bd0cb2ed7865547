/*
 * Exercises the task change bill's task picker: each picked task fills a pair of entry rows, the
 * first with its current values and the second for the change. A picker opened later leaves out
 * tasks already on the bill. picked builds the shared starting state: it opens the bill for user
 * 3, sets project 7 and plan type 2, adds and selects one row, then closes the picker with the
 * given tasks.
 */
package kd.pmc.pmts.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import standin.FormView;
import standin.Host;

public class ChangeTaskOpenF7PluginTest {
    static final String DATA = "{bos_user: [{id: 3, number: 'U3'}], pmbd_enterprise_hm_res_po: [{id: 30, number: 'U3'}],"
            + " pmpd_project: [{id: 7}, {id: 8}], pmbd_plantype: [{id: 2}], mpdm_timeunit: [{id: 1, number: 'day'}],"
            + " pmts_task: [{id: 11, number: 'T1', name: 'Dig', projectnum: 7, plantype: 2, scheduletype: '1', plantime: 3, durationunit: 1,"
            + " planstartdate: '2026-03-02', planenddate: '2026-03-05'},"
            + " {id: 12, number: 'T2', name: 'Pour', projectnum: 7, plantype: 2, scheduletype: '1', plantime: 2, durationunit: 1,"
            + " planstartdate: '2026-03-06', planenddate: '2026-03-08'}]}";

    /** A change bill of project 7 with the picked tasks in row pairs. */
    static FormView picked(Host host, String rows) {
        FormView view = host.open("pmts_changetask", "{user: 3}");
        host.play(view, "{set: 'pronumber', value: 7}");
        host.play(view, "{set: 'proplantype', value: 2}");
        host.play(view, "{operation: 'newentry'}");
        host.play(view, "{select: 'entryentity', rows: [0]}");
        host.play(view, "{click: 'tasknumber'}");
        host.play(view, "{closed: 'tasknumber', rows: " + rows + "}");
        return view;
    }

    @Test
    public void pickedTasksFillRowPairsBeforeAndAfter() {
        Host host = new Host().seed(DATA);
        FormView view = picked(host, "[11, 12]");
        IDataModel model = view.getModel();
        // Two tasks give four rows: rows 0 and 1 for T1, rows 2 and 3 for T2.
        assertEquals(4, model.getEntryRowCount("entryentity"));
        assertEquals("T1", model.getValue("tasknumber", 1));
        // In each pair the first row holds changestype '0' and the second '1'; the first row's
        // fields are locked, and so is the second row's task number.
        assertEquals("0", model.getValue("changestype", 2));
        assertEquals("1", model.getValue("changestype", 3));
        assertEquals(12L, model.getValue("taskid", 3));
        assertEquals(false, view.enabled("starttime[2]"));
        assertEquals(false, view.enabled("tasknumber[3]"));
        // Reopening the picker keeps project 7 and plan type 2 and leaves out T1 and T2, which are
        // already on the bill.
        host.play(view, "{click: 'tasknumber'}");
        assertTrue(host.transcript().contains(
                "show form bos_listf7 ADDNEW of pmts_task where [projectnum.id = 7, plantype = 2, number != T1, number != T2]"));
    }

    @Test
    public void aTaskPickedOntoAFilledPairTakesItsId() {
        Host host = new Host().seed(DATA).seed("{pmts_task: [{id: 15, number: 'T5', name: 'Cure', projectnum: 7, plantype: 2,"
                + " planstartdate: '2026-03-09', planenddate: '2026-03-10'}]}");
        FormView view = picked(host, "[11, 12]");
        // Picking T5 from row 2, the first row of T2's pair, replaces that pair's task: both rows
        // take id 15 and the second row shows T5.
        host.play(view, "{select: 'entryentity', rows: [2]}");
        host.play(view, "{click: 'tasknumber'}");
        host.play(view, "{closed: 'tasknumber', rows: [15]}");
        assertEquals("T5", view.getModel().getValue("tasknumber", 3));
        assertEquals(15L, view.getModel().getValue("taskid", 2));
        assertEquals(15L, view.getModel().getValue("taskid", 3));
    }
}
