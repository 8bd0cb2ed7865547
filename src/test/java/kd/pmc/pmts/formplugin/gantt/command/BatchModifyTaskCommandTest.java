/*
 * Checks that the batch modify event on WBS 3 opens the batch dialog with project 1 and WBS 3 as
 * parameters, and that closing the dialog makes a gantt redraw the very next transcript line.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.pmc.pmts.formplugin.gantt.TaskGanttSeed;
import standin.FormView;
import standin.Host;

public class BatchModifyTaskCommandTest {

    @Test
    public void wbsTasksOpenInTheBatchDialogAndTheGanttRedrawsAfter() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        host.play(view, "{custom: 'ganttap', event: 'batchmodifytask', args: {entityFlag: 'pmts_wbs', objId: '3'}}");
        assertTrue(host.transcript().contains("show form fmm_batchmodifytask ADDNEW Modal params {param_project=1, param_wbs=3}"));
        int before = host.transcript().size();
        host.play(view, "{closed: 'batchmodifytask'}");
        assertTrue(host.transcript().get(before).startsWith("gantt "));
    }
}
