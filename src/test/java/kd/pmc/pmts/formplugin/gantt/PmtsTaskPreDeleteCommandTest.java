/*
 * Plays taskprebardelete on the resource-view gantt and checks both pmts_task_pre bill 5 in the
 * Host store and the bars left in the view.
 */
package kd.pmc.pmts.formplugin.gantt;

import static org.junit.Assert.assertEquals;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class PmtsTaskPreDeleteCommandTest {

    @Test
    public void deletedDemandLeavesTheBillAndTheGantt() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        // Deleting demand entry 501 leaves only 502 in the bill's sourceentryentity. The gantt
        // keeps its two bars with task entry id 0, and 502 is the only nonzero entry left.
        host.play(view, "{custom: 'ganttap', event: 'taskprebardelete', args: {rowId: '1', taskEntryId: '501'}}");
        assertEquals("[502]", host.store().load("pmts_task_pre", 5L).getDynamicObjectCollection("sourceentryentity").stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()).toString());
        assertEquals("[0, 0, 502]", TaskPreGanttSeed.bars(view).stream().map(GanttTaskModel::getTaskEntryId).collect(Collectors.toList()).toString());
    }

    @Test
    public void demandAlreadyGoneStopsSilently() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        int before = host.transcript().size();
        // Entry 599 does not exist, so the transcript grows only by the played event: no tip,
        // error or redraw line follows.
        host.play(view, "{custom: 'ganttap', event: 'taskprebardelete', args: {rowId: '1', taskEntryId: '599'}}");
        assertEquals("only the event itself is shown", before + 1, host.transcript().size());
    }
}
