/*
 * Plays taskprebarresourceload on both gantt views and checks the filter passed to
 * pmpd_resource_load, opened in a new main tab. The filter is type B, a date window and the
 * resource ids.
 */
package kd.pmc.pmts.formplugin.gantt;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class PmtsTaskPreResourceLoadCommandTest {

    @Test
    public void loadOfADemandIsItsResourceOverItsDates() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        // Demand 502 covers resource 12 from 2026-12-06. The window's upper bound is strict, so <
        // 2026-12-09 keeps 12-08 as the last day.
        host.play(view, "{custom: 'ganttap', event: 'taskprebarresourceload', args: {rowId: '1', taskEntryId: '502'}}");
        assertTrue(host.transcript().contains("show form pmpd_resource_load ADDNEW MainNewTabPage"
                + " filter [type = B, duration >= 2026-12-06, duration < 2026-12-09, resource.id IN [12]]"));
    }

    @Test
    public void loadOfATaskBarTakesTheSourceTasksPeopleAndEquipment() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_task_pc");
        // The task-view bar of task 5 gathers both resources, 11 and 12, from the source task's
        // people and equipment over 12-01 to 12-19.
        host.play(view, "{custom: 'ganttap', event: 'taskprebarresourceload', args: {rowId: '1', taskEntryId: '5', taskSubEntryId: '0'}}");
        assertTrue(host.transcript().contains("show form pmpd_resource_load ADDNEW MainNewTabPage"
                + " filter [type = B, duration >= 2026-12-01, duration < 2026-12-20, resource.id IN [11, 12]]"));
    }
}
