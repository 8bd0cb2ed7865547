/*
 * Plays dropInSide events on the ganttap control of the two gantt forms opened by
 * TaskPreGanttSeed.open, then checks which pmts_task_pre_adjust dialog, if any, the Host
 * transcript shows. In the task view the dragged item is the resource and the drop target is the
 * task. In the resource view the dragged item is the task, and the resource is read from the
 * demand entry it is dropped on. Both binds shown here open with tasksourceentryid 0.
 */
package kd.pmc.pmts.formplugin.gantt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class BindSourceCommandTest {

    @Test
    public void resourceDroppedOnATaskOpensTheBindDialog() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_task_pc");
        host.play(view, "{set: 'viewswitch', value: 'A'}");
        // After viewswitch is set to 'A', the dragged objId 12 becomes mpdmresourceid and the
        // target's objId 5 becomes taskid.
        host.play(view, "{custom: 'ganttap', event: 'dropInSide', args: {dropItem: {objId: '5', taskEntryId: '5'}, dragItem: {objId: '12'}}}");
        assertTrue(host.transcript().contains("show form pmts_task_pre_adjust ADDNEW Modal params"
                + " {optype=bindsource, tasksourceentryid=0, mpdmresourceid=12, taskid=5}"));
    }

    @Test
    public void resourceViewFindsTheResourceThroughTheDemand() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        // parentObjId is 12, yet the dialog gets resource 11, the one on demand entry 501, so the
        // row's parent does not decide the resource.
        host.play(view, "{custom: 'ganttap', event: 'dropInSide', args: {dropItem: {objId: '5', taskEntryId: '501', parentObjId: '12'},"
                + " dragItem: {objId: '5'}}}");
        assertTrue(host.transcript().contains("show form pmts_task_pre_adjust ADDNEW Modal params"
                + " {optype=bindsource, tasksourceentryid=0, mpdmresourceid=11, taskid=5}"));
    }

    @Test
    public void resourceViewDropOnAMissingResourceOpensNothing() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        // Neither entry 599 nor parent 99 exists, so the drop ends without opening the dialog.
        host.play(view, "{custom: 'ganttap', event: 'dropInSide', args: {dropItem: {objId: '5', taskEntryId: '599', parentObjId: '99'},"
                + " dragItem: {objId: '5'}}}");
        assertTrue(host.transcript().stream().noneMatch(l -> l.startsWith("show form pmts_task_pre_adjust")));
    }

    @Test
    public void dropOnAMissingTaskShowsATip() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_task_pc");
        host.play(view, "{set: 'viewswitch', value: 'A'}");
        // Task 9 does not exist, so the drop ends with a tip as the last transcript line.
        host.play(view, "{custom: 'ganttap', event: 'dropInSide', args: {dropItem: {objId: '9', taskEntryId: '9'}, dragItem: {objId: '12'}}}");
        assertEquals("tip: 所选任务不存在。", host.transcript().get(host.transcript().size() - 1));
    }
}
