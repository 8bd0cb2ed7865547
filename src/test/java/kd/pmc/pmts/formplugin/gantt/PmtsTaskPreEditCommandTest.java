/*
 * Plays taskprebardeit, the edit event, on both gantt views. In these cases the adjust dialog
 * opens only for an existing demand in the resource view; otherwise the last transcript line is an
 * error.
 */
package kd.pmc.pmts.formplugin.gantt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class PmtsTaskPreEditCommandTest {

    @Test
    public void editOpensTheAdjustDialogOnTheDemand() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        // Demand 502 opens pmts_task_pre_adjust in sourceedit mode with its own id, its resource
        // 12 and its task 5.
        host.play(view, "{custom: 'ganttap', event: 'taskprebardeit', args: {rowId: '1', taskEntryId: '502'}}");
        assertTrue(host.transcript().contains("show form pmts_task_pre_adjust ADDNEW Modal params"
                + " {optype=sourceedit, tasksourceentryid=502, mpdmresourceid=12, taskid=5}"));
    }

    @Test
    public void taskViewBarOfTheTaskItselfCannotBeEdited() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_task_pc");
        host.play(view, "{set: 'viewswitch', value: 'A'}");
        // In the task view a bar with an empty taskSubEntryId stands for the task itself, so an
        // error replaces the dialog.
        host.play(view, "{custom: 'ganttap', event: 'taskprebardeit', args: {rowId: '1', taskEntryId: '5', taskSubEntryId: ''}}");
        assertEquals("error: 任务视图不能编辑任务。", host.transcript().get(host.transcript().size() - 1));
    }

    @Test
    public void demandAlreadyGoneAsksForARefresh() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        // Entry 599 no longer exists, so the error asks for a refresh and retry.
        host.play(view, "{custom: 'ganttap', event: 'taskprebardeit', args: {rowId: '1', taskEntryId: '599'}}");
        assertEquals("error: 数据可能已被删除，请刷新后重试。", host.transcript().get(host.transcript().size() - 1));
    }
}
