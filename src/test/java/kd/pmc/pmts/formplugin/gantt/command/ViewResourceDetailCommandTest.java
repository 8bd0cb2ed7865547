/*
 * Tests the viewResourceDetail gantt command, which opens the modal resource-readiness form
 * filtered by project 1, one task and dimension 1. The task comes from the bar's taskEntryId when
 * one is given, otherwise from the row's entity and objId.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.pmc.pmts.formplugin.gantt.TaskGanttSeed;
import standin.FormView;
import standin.Host;

public class ViewResourceDetailCommandTest {

    @Test
    public void barShowsTheReadinessOfItsTaskInTheProject() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        host.play(view, "{custom: 'ganttap', event: 'viewResourceDetail', args: {taskEntryId: '52'}}");
        assertTrue(host.transcript().contains("show form pom_resready ADDNEW Modal filter [projectfilter = 1, projecttaskfilter = 52, dimenradiogroup = 1]"));
    }

    @Test
    public void rowWithoutABarGivesItsOwnTask() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        // No taskEntryId is sent, so the row's own task id 50 fills the task filter.
        host.play(view, "{custom: 'ganttap', event: 'viewResourceDetail', args: {entityFlag: 'pmts_task', objId: '50'}}");
        assertTrue(host.transcript().contains("show form pom_resready ADDNEW Modal filter [projectfilter = 1, projecttaskfilter = 50, dimenradiogroup = 1]"));
    }

    @Test
    public void noTaskShowsNothing() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        int before = host.transcript().size();
        host.play(view, "{custom: 'ganttap', event: 'viewResourceDetail', args: {taskEntryId: ''}}");
        // With an empty taskEntryId and no row, the transcript grows by exactly one line, so no
        // form line follows the event.
        assertEquals(before + 1, host.transcript().size());
    }
}
