/*
 * Checks the change-task form pmts_changetask through the Host harness, using the DATA fixture and
 * the picked helper shared from ChangeTaskOpenF7PluginTest. The tests cover the applicant default
 * and the locked fields on a stored bill. They also cover row deletion and addition through the
 * advcontoolbarap toolbar, clearing rows on a project change, deriving finish and duration, and
 * copying.
 */
package kd.pmc.pmts.formplugin.bill;

import static kd.pmc.pmts.formplugin.bill.ChangeTaskOpenF7PluginTest.DATA;
import static kd.pmc.pmts.formplugin.bill.ChangeTaskOpenF7PluginTest.picked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import standin.FormView;
import standin.Host;

public class ToUpdateBaseInfoPluginTest {

    @Test
    public void theApplicantIsTheCurrentUsersPerson() {
        FormView view = new Host().seed(DATA).open("pmts_changetask", "{user: 3}");
        // Opened for user 3, the form's applicant is person 30.
        assertEquals(30L, ((DynamicObject) view.getModel().getValue("applicantsys")).getPkValue());
    }

    @Test
    public void aStoredBillLocksItsPairs() {
        Host host = new Host().seed(DATA);
        // A stored bill with two rows for task T1, whose remarks and timeunit cells must open
        // disabled.
        host.seed("{pmts_changetask: [{id: 40, entryentity: [{tasknumber: 'T1'}, {tasknumber: 'T1'}]}]}");
        FormView view = host.open("pmts_changetask", "{pkId: 40}");
        assertEquals(false, view.enabled("remarks[0]"));
        assertEquals(false, view.enabled("timeunit[1]"));
    }

    @Test
    public void deletingARowDeletesItsPair() {
        Host host = new Host().seed(DATA);
        FormView view = picked(host, "[11, 12]");
        host.play(view, "{select: 'entryentity', rows: [3]}");
        // The plugin does the delete itself, leaving two rows with T1 at row 1, and cancels the
        // toolbar item.
        host.play(view, "{item: 'tb_del', toolbar: 'advcontoolbarap'}");
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("T1", view.getModel().getValue("tasknumber", 1));
        assertTrue(host.transcript().contains("item tb_del cancelled"));
    }

    @Test
    public void noNewRowWhileTheLastHasNoTask() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmts_changetask", "{user: 3}");
        host.play(view, "{operation: 'newentry'}");
        host.play(view, "{set: 'tasknumber', value: '', row: 0}");
        // The last row's task number was cleared, so adding a row is refused by cancelling tb_new.
        host.play(view, "{item: 'tb_new', toolbar: 'advcontoolbarap'}");
        assertTrue(host.transcript().contains("item tb_new cancelled"));
    }

    @Test
    public void anotherProjectClearsTheTasks() {
        Host host = new Host().seed(DATA);
        FormView view = picked(host, "[11]");
        // Switching to project 8 removes every picked task row.
        host.play(view, "{set: 'pronumber', value: 8}");
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void startAndDurationGiveTheFinishOfTheirOwnRow() {
        Host host = new Host().seed(DATA);
        FormView view = picked(host, "[11, 12]");
        IDataModel model = view.getModel();
        // the rows filled below the focused one keep its finish
        assertEquals("2026-03-05", String.format("%tF", model.getValue("finnishtime", 0)));
        host.play(view, "{set: 'plainingtime', value: 5, row: 1}");
        // Setting row 1's duration to 5 moves that row's finish to the 7th.
        assertEquals("2026-03-07", String.format("%tF", model.getValue("finnishtime", 1)));
        host.play(view, "{set: 'finnishtime', value: '2026-03-12 12:00:00', row: 1}");
        // Setting the finish works the other way and derives the duration, 10 here.
        assertEquals(0, new BigDecimal(10).compareTo((BigDecimal) model.getValue("plainingtime", 1)));
    }

    @Test
    public void aCopyStartsWithoutTasks() {
        Host host = new Host().seed(DATA);
        FormView view = picked(host, "[11]");
        host.play(view, "{operation: 'copy'}");
        FormView copy = host.last("pmts_changetask");
        // The copy is the last opened pmts_changetask form and has no entry rows, so reading row 0
        // gives null.
        assertEquals(0, copy.getModel().getEntryRowCount("entryentity"));
        assertNull(copy.getModel().getValue("tasknumber", 0));
    }
}
