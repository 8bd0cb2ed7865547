/*
 * Tests dragging bars on the task gantt through the adjust event. Dragging a whole bar saves new
 * plan dates for its task. Dragging a segment bar moves that segment, widens the task to span its
 * segments and moves the finish-to-start successor. An unknown task changes nothing. Results are
 * read from the store and from the redrawn plan bars.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmc.pmts.formplugin.gantt.TaskGanttSeed;
import standin.FormView;
import standin.Host;

public class AdjustPmtsTaskCommandTest {

    @Test
    public void draggedBarSavesTheTaskAndRedrawsTheGantt() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        host.play(view, "{custom: 'ganttap', event: 'adjust', args: {metaKey: 'pmts_task', taskEntryId: '52', startDate: '2026-12-10',"
                + " endDate: '2026-12-12'}}");
        DynamicObject task = host.store().load("pmts_task", 52L);
        assertEquals("2026-12-10~2026-12-12", TaskGanttSeed.day(task.getDate("planstartdate").getTime()) + "~"
                + TaskGanttSeed.day(task.getDate("planenddate").getTime()));
        // The plan bar of 52, found with a null segment, now starts on 12-10, so the gantt was
        // redrawn.
        assertEquals("2026-12-10", TaskGanttSeed.day(TaskGanttSeed.bar(view, "52", null, "plan").getStartDate()));
    }

    @Test
    public void draggedSegmentStretchesItsTaskAndPushesTheSuccessor() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        // Segment 91 moves from 12-04..12-05 to 12-07..12-08, while segment 90 stays at
        // 12-01..12-02.
        host.play(view, "{custom: 'ganttap', event: 'adjust', args: {metaKey: 'pmts_task', taskEntryId: '50', taskSubEntryId: '91',"
                + " startDate: '2026-12-07', endDate: '2026-12-08'}}");
        DynamicObject task = host.store().load("pmts_task", 50L);
        assertEquals("2026-12-07", TaskGanttSeed.day(task.getDynamicObjectCollection("subsectionentry").get(1).getDate("subplanstartdate").getTime()));
        // The task now runs from segment 90's start, 12-01, to segment 91's new end, 12-08.
        assertEquals("the task spans its segments", "2026-12-01~2026-12-08", TaskGanttSeed.day(task.getDate("planstartdate").getTime()) + "~"
                + TaskGanttSeed.day(task.getDate("planenddate").getTime()));
        // Milestone 51 was on 12-06. Through the finish-to-start link its plan bar now starts on
        // 12-08, the task's new end.
        assertEquals("finish to start: milestone 51 follows the new end", "2026-12-08",
                TaskGanttSeed.day(TaskGanttSeed.bar(view, "51", null, "plan").getStartDate()));
    }

    @Test
    public void barOfADeletedTaskChangesNothing() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        int before = host.transcript().size();
        // Task 59 is not in the seed.
        host.play(view, "{custom: 'ganttap', event: 'adjust', args: {metaKey: 'pmts_task', taskEntryId: '59', startDate: '2026-12-10',"
                + " endDate: '2026-12-12'}}");
        assertEquals("only the event itself is shown: nothing saved, no redraw", before + 1, host.transcript().size());
    }
}
