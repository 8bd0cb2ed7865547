/*
 * Tests the quick-define toolbar items of the gantt list. They open pmts_task_insert as a modal
 * ADDNEW form with params built from the selected row, the project and org filters, and the page
 * id. Each test opens with rows selected as entity#id, plays filters, clicks an item and checks
 * the transcript. Refusals come as tips: multiple selection, a missing modify right, a WBS without
 * costobj, and a copy without exactly one row.
 */
package kd.pmc.pmts.formplugin.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;

import standin.FormView;
import standin.Host;

public class TaskFastdefinedListTest {
    /**
     * Filter events are played before an item so that its params can carry the project and the use
     * org.
     */
    private static final String PROJECT = "{filter: 'projectnum.id', value: ['1']}";
    private static final String ORG = "{filter: 'useorg.id', value: ['1']}";

    private static String last(Host host) {
        return host.transcript().get(host.transcript().size() - 1);
    }

    @Test
    public void taskIsDefinedAfterTheSelectedTask() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host, "pmts_task#11");
        host.play(view, PROJECT);
        host.play(view, ORG);
        host.play(view, "{item: 'fastdefinedtask', toolbar: 'toolbarap'}");
        // Defining after task 11 passes its id and order number 1, and parentWBS 1.
        assertTrue(host.transcript().toString(), host.transcript().contains("show form pmts_task_insert ADDNEW Modal params {createorg=1, orderno=1, ordernotaskid=11,"
                + " parentWBS=1, useorgId=1, project=1, ganttPageId=" + view.getPageId() + ", operation=fastdefinedtask, entity=fastdefined} caption 项目任务"));
        // The order number field is then set to 2, one past the selected task's.
        assertEquals("value orderno = 2", last(host));
    }

    @Test
    public void milestoneGoesUnderTheSelectedWbsWithThePlanType() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host, "pmts_wbs#1");
        host.play(view, PROJECT);
        host.play(view, ORG);
        host.play(view, "{filter: 'plantype.id', value: ['5']}");
        host.play(view, "{item: 'fastdefinedmilepost', toolbar: 'toolbarap'}");
        // With a WBS selected, the milestone takes parentWBS 1 and plan type 5 from the filter,
        // and gets no order number.
        assertTrue(host.transcript().toString(), host.transcript().contains("show form pmts_task_insert ADDNEW Modal params {createorg=1, parentWBS=1, useorgId=1, project=1,"
                + " ganttPageId=" + view.getPageId() + ", plantype=5, operation=fastdefinedmilepost, entity=fastdefined} caption 里程碑"));
    }

    @Test
    public void quickDefinitionIsRefused() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host, "pmts_wbs#1", "pmts_task#11");
        host.play(view, "{item: 'fastdefinedtask', toolbar: 'toolbarap'}");
        // Before the project and org filters are set, the item is only logged and no form or tip
        // follows.
        assertEquals("item fastdefinedtask", last(host));
        host.play(view, PROJECT);
        host.play(view, ORG);
        host.play(view, "{item: 'fastdefinedtask', toolbar: 'toolbarap'}");
        assertEquals("tip: 快速定义不支持多选。", last(host));
        host.play(view, "{custom: 'ganttap', event: 'select', args: ['pmts_wbs#1']}");
        // fastdefinedwbs on WBS 1 is refused for lack of the pmts_wbs modify right.
        host.play(view, "{item: 'fastdefinedwbs', toolbar: 'toolbarap'}");
        assertEquals("tip: 无“pmts_wbs”的“修改”权限，请联系管理员。", last(host));
        DynamicObject wbs = host.store().load("pmts_wbs", 1L);
        // Clearing costobj on WBS 1 and saving it makes the task item refuse that WBS.
        wbs.set("costobj", false);
        host.store().save(wbs);
        host.play(view, "{item: 'fastdefinedtask', toolbar: 'toolbarap'}");
        assertEquals("tip: 只有标识了成本核算对象的WBS才能够创建任务。", last(host));
    }

    @Test
    public void copyOpensTheSelectedMilestoneAndItsCloseRedrawsTheGantt() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host, "pmts_task#12");
        host.play(view, ORG);
        host.play(view, "{item: 'fastdefinedcopy', toolbar: 'toolbarap'}");
        // The copy opens milestone 12's own pk with scheduletype 3, without caption or order
        // number.
        assertTrue(host.transcript().toString(), host.transcript().contains("show form pmts_task_insert ADDNEW Modal pkId 12 params {createorg=1, scheduletype=3, useorgId=1,"
                + " project=1, ganttPageId=" + view.getPageId() + ", operation=fastdefinedcopy, entity=fastdefinedCopy}"));
        int before = host.transcript().size();
        // Closing with the close callback redraws the gantt, here with 3 rows and 2 bars.
        host.play(view, "{closed: 'close', data: {}}");
        assertTrue(host.transcript().subList(before, host.transcript().size()).contains("gantt 3 rows, 2 bars"));
    }

    @Test
    public void copyNeedsExactlyOneRow() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host, "pmts_task#11", "pmts_task#12");
        // Two selected rows are refused; the copy needs exactly one task or WBS.
        host.play(view, "{item: 'fastdefinedcopy', toolbar: 'toolbarap'}");
        assertEquals("tip: 请选择一行任务或WBS。", last(host));
    }
}
