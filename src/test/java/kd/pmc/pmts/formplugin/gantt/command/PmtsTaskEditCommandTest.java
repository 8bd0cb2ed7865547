/*
 * Tests the editRow gantt command. A milestone task opens in the modal task edit form captioned as
 * a milestone, and a WBS opens in a new main tab captioned with its number prefix and name.
 * Closing the task dialog callback redraws the gantt. A user whose cached org lacks the modify
 * right gets a tip instead.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.pmc.pmts.formplugin.gantt.TaskGanttSeed;
import standin.FormView;
import standin.Host;

public class PmtsTaskEditCommandTest {

    @Test
    public void milestoneOpensInTheTaskDialogAndTheGanttRedrawsAfter() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        host.play(view, "{custom: 'ganttap', event: 'editRow', args: {entityFlag: 'pmts_task', objId: '51'}}");
        assertEquals("show form fmm_pmts_task_edit EDIT Modal pkId 51 caption 里程碑", host.transcript().get(host.transcript().size() - 1));
        // The transcript size before the close marks the first line the close writes.
        int before = host.transcript().size();
        host.play(view, "{closed: 'AdvanceChangeTask'}");
        assertTrue(host.transcript().get(before).startsWith("gantt "));
    }

    @Test
    public void wbsOpensInATabNamedAfterIt() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        host.play(view, "{custom: 'ganttap', event: 'editRow', args: {entityFlag: 'pmts_wbs', objId: '3'}}");
        assertTrue(host.transcript().contains("show form pmts_wbs EDIT MainNewTabPage pkId 3 caption WBS-Build"));
        // The tab's form is loaded from the store, so its model already holds the WBS number.
        assertEquals("W1", host.last("pmts_wbs").getModel().getValue("number"));
    }

    @Test
    public void userWithoutModifyRightIsTold() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        // the user searched the gantt with org 2
        view.getPageCache().put("createOrg", "2");
        host.play(view, "{custom: 'ganttap', event: 'editRow', args: {entityFlag: 'pmts_task', objId: '50'}}");
        assertEquals("tip: 无“项目任务”的“修改”权限，请联系管理员。", host.transcript().get(host.transcript().size() - 1));
    }
}
