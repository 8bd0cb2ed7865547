/*
 * Checks that the view-detail menu on a task pre-plan gantt bar opens source task 50 read-only in
 * a new main tab in all three cases tested: a demand bar on pmts_task_pre_pc, and a sub bar or
 * main bar on pmts_task_pre_task_pc. Each test starts a fresh Host on the TaskPreGanttSeed data,
 * where task-pre 5 has srcid 50. It plays one custom ganttap event and then looks for the
 * show-form line in the transcript.
 */
package kd.pmc.pmts.formplugin.gantt;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class PmtsTaskPreViewCommandTest {

    @Test
    public void detailOfADemandOpensItsSourceTask() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        // Row 1 points at demand entry 502 of task-pre 5 and has an empty sub entry, so the source
        // is reached through that task-pre's srcid 50.
        host.play(view, "{custom: 'ganttap', event: 'taskprebarviewdetail', args: {rowId: '1', taskEntryId: '502', taskSubEntryId: ''}}");
        assertTrue(host.transcript().contains("show form pmts_task VIEW MainNewTabPage pkId 50"));
    }

    @Test
    public void taskViewSubBarGoesThroughTheDemandsSource() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_task_pc");
        // The view switch is set to A before the click, and taskEntryId then carries task-pre id 5
        // while taskSubEntryId carries its demand 501.
        host.play(view, "{set: 'viewswitch', value: 'A'}");
        host.play(view, "{custom: 'ganttap', event: 'taskprebarviewdetail', args: {rowId: '1', taskEntryId: '5', taskSubEntryId: '501'}}");
        assertTrue(host.transcript().contains("show form pmts_task VIEW MainNewTabPage pkId 50"));
    }

    @Test
    public void taskViewMainBarOpensTheDemandsSourceTask() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_task_pc");
        host.play(view, "{set: 'viewswitch', value: 'A'}");
        // The sub entry is empty, and the main bar of task-pre 5 still leads to the same source
        // task 50.
        host.play(view, "{custom: 'ganttap', event: 'taskprebarviewdetail', args: {rowId: '1', taskEntryId: '5', taskSubEntryId: ''}}");
        assertTrue(host.transcript().contains("show form pmts_task VIEW MainNewTabPage pkId 50"));
    }
}
