/*
 * Tests the gantt-based master plan page, opened through TaskGanttSeed as user 7 with chosen rows
 * selected. Tests drive toolbar items, clicks, operations, confirmations and child-form closes
 * through Host. They check the stored task and WBS records and the redraw lines, where the seed
 * gives one WBS row and two task rows with two dated bars. Child forms are reached with host.last,
 * and their returned data flows back into the page's closed callback.
 */
package kd.pmc.pmts.formplugin.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import standin.FormView;
import standin.Host;

public class WorkTaskListTest {

    private static String last(Host host) {
        return host.transcript().get(host.transcript().size() - 1);
    }

    /**
     * A live view of the transcript from the given index on, so a test can look only at what
     * happened after a recorded point.
     */
    private static List<String> since(Host host, int from) {
        return host.transcript().subList(from, host.transcript().size());
    }

    @Test
    public void statusItemRunsOnTheSelectedTasksAndRedraws() {
        Host host = new Host();
        // Rows are selected as entity#id, so this selection holds task 11 and WBS 1.
        FormView view = TaskGanttSeed.open(host, "pmts_task#11", "pmts_wbs#1");
        host.play(view, "{item: 'submit', toolbar: 'toolbarap'}");
        assertEquals("B", host.store().load("pmts_task", 11L).getString("status"));
        // Submit changes only the task: the WBS keeps no status.
        assertNull(host.store().load("pmts_wbs", 1L).get("status"));
        assertTrue(host.transcript().contains("success: 操作成功。"));
        // The redraw follows the success tip directly, and it still shows both tasks.
        assertEquals("gantt 3 rows, 2 bars", host.transcript().get(host.transcript().indexOf("success: 操作成功。") + 1));
        host.play(view, "{item: 'audit', toolbar: 'toolbarap'}");
        // With the same mixed selection, audit is refused with a tip asking for one task row.
        assertEquals("tip: 请选择一行任务进行操作。", last(host));
    }

    @Test
    public void scaleRedrawsAndFastDefineRunsTheListOperation() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        // Entries up to this point include the opening draw, so since() keeps this check on the
        // redraw caused by the scale item.
        int before = host.transcript().size();
        host.play(view, "{item: 'bar_progresscale', toolbar: 'toolbarap'}");
        assertTrue(since(host, before).contains("gantt 3 rows, 2 bars"));
        host.play(view, "{item: 'fastdefined', toolbar: 'toolbarap'}");
        // fastdefined is passed on as a list operation of the same name.
        assertEquals("operation fastdefined", last(host));
    }

    @Test
    public void tasksAreDeletedAfterTheConfirm() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host, "pmts_task#11");
        host.play(view, "{click: 'tbldel'}");
        // Answering No keeps task 11; only Yes deletes it, and the redraw then drops its row and
        // its bar.
        host.play(view, "{confirm: 'selfdelete', result: 'No'}");
        assertTrue(host.store().load("pmts_task", 11L) != null);
        host.play(view, "{click: 'tbldel'}");
        host.play(view, "{confirm: 'selfdelete', result: 'Yes'}");
        assertNull(host.store().load("pmts_task", 11L));
        assertTrue(host.transcript().contains("gantt 2 rows, 1 bars"));
    }

    @Test
    public void wbsAndTasksAreListedThenDeleted() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host, "pmts_wbs#1", "pmts_task#12");
        host.play(view, "{click: 'tbldel'}");
        // Selecting a WBS opens a confirmation dialog listing both the WBS and the task in its
        // entry grid.
        FormView dialog = host.last("pmts_deleteconfirm");
        assertEquals(2, dialog.getModel().getEntryRowCount("entryentity"));
        host.play(dialog, "{operation: 'donothing_ok'}");
        assertNull(host.store().load("pmts_task", 12L));
        assertNull(host.store().load("pmts_wbs", 1L));
        // Task 11 survives even though it belongs to the deleted WBS 1, because only the listed
        // rows are deleted.
        assertTrue(host.store().load("pmts_task", 11L) != null);
    }

    @Test
    public void deleteNeedsASelection() {
        Host host = new Host();
        host.play(TaskGanttSeed.open(host), "{click: 'tbldel'}");
        assertEquals("tip: 请选择要删除的任务或WBS。", last(host));
    }

    @Test
    public void operationsOpenTheirDialogs() {
        // Seeded before TaskGanttSeed.open seeds the rest, and the later assertions show task 13
        // and project 3000000001 are still there when the page opens.
        Host host = new Host().seed("{pmpd_project: [{id: 3000000001, number: 'P3'}],"
                + " pmts_task: [{id: 13, number: 'T13', wbs: 1, projectnum: 3000000001, planstartdate: '2026-12-07', planenddate: '2026-12-08'}]}");
        FormView view = TaskGanttSeed.open(host, "pmts_task#13", "pmts_wbs#1");
        host.play(view, "{operation: 'personresource'}");
        // The transcript is the failure message, so a mismatch shows every entry.
        assertTrue(host.transcript().toString(), host.transcript().contains("show form pmts_task_rsallocation ADDNEW Modal params {curtaskid=13, projectid=3000000001}"));
        host.play(view, "{operation: 'resourcecheck'}");
        // The ids list task 13 first, then 11 and 12, the tasks of the selected WBS 1.
        assertTrue(host.transcript().toString(), host.transcript().contains("show form pmts_resourcecheck ADDNEW Modal params {taskids=[13, 11, 12]}"));
        host.play(view, "{operation: 'taskschedule'}");
        assertTrue(host.transcript().contains("show form bos_list ADDNEW Modal of pmts_task where [wbs in [1]]"));
        host.play(view, "{operation: 'tblcopy'}");
        assertTrue(host.transcript().contains("show form pmts_task ADDNEW MainNewTabPage pkId 13 params {iscopy=true}"));
        // The copy form is loaded from task 13, so it shows 13's number.
        assertEquals("T13", host.last("pmts_task").getModel().getValue("number"));
        host.play(view, "{operation: 'calsetting'}");
        assertEquals("show form pmts_calsyssetting ADDNEW Modal", last(host));
        // The project filter set here is passed to the pre-task gantt as projectids.
        host.play(view, "{controlFilter: 'projectnum.id', value: [1]}");
        host.play(view, "{operation: 'taskpretaskview'}");
        assertTrue(host.transcript().contains("show form pmts_task_pre_gantt ADDNEW MainNewTabPage of pmts_task_pre_task_pc"
                + " params {projectids=[1], pageFrom=pmts_task_gantt}"));
        // An operation result with success false is logged as a failure.
        host.play(view, "{operation: 'positionedit', message: 'locked', success: false}");
        assertEquals("operation positionedit failed", last(host));
    }

    @Test
    public void taskDialogsNeedOneTask() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host, "pmts_wbs#1");
        // WBS 1 alone contains no task, so documentedit gives a tip and tblcopy an error.
        host.play(view, "{operation: 'documentedit'}");
        assertEquals("tip: 请选择一行任务进行操作。", last(host));
        host.play(view, "{operation: 'tblcopy'}");
        assertEquals("error: 请确保选中的记录包含任务进度计划，方可进行后续操作。", last(host));
    }

    @Test
    public void childFormsReportBack() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        FormShowParameter stop = new FormShowParameter();
        stop.setFormId("pmts_milestone");
        // The callback names WorkTaskList with action StopReason, so closing the milestone form
        // routes its returned result to that plug-in.
        stop.setCloseCallBack(new CloseCallBack(WorkTaskList.class.getName(), "StopReason"));
        view.showForm(stop);
        // A successful result carrying pk 11 gives the stop success message followed by a refresh.
        OperationResult result = new OperationResult(null, true);
        result.getSuccessPkIds().add(11L);
        host.last("pmts_milestone").returnDataToParent(result);
        host.last("pmts_milestone").close();
        assertEquals(List.of("success: 停工操作成功", "operation refresh"), since(host, host.transcript().size() - 2));
        // Closed without the needUpdateGantt flag in the page cache; the next close sets the flag
        // first, which makes the page call the client back and redraw.
        host.play(view, "{closed: 'FastDefinded', data: {}}");
        view.getPageCache().put("needUpdateGantt", "true");
        int before = host.transcript().size();
        host.play(view, "{closed: 'FastDefinded', data: {}}");
        assertEquals("client callback ganttRefresh", host.transcript().get(before));
        assertEquals("gantt 3 rows, 2 bars", host.transcript().get(before + 1));
    }

    @Test
    public void filterKeepsTheProjectAndFullTextSearch() {
        Host host = new Host();
        FormView view = host.seed(TaskGanttSeed.SEED).open("pmts_task_masterplan",
                "{user: 7, org: 1, filters: [['projectnum.id', '=', 1], ['status', '=', 'C'], ['name', 'ftlike', 'Weld']]}");
        // Re-setting the project filter keeps the project and full-text conditions and drops the
        // status condition.
        host.play(view, "{controlFilter: 'projectnum.id', value: [1]}");
        assertEquals("list filter [projectnum.id = 1, name ftlike Weld]", last(host));
    }

    @Test
    public void fullTextSearchKeepsTheTasksWhoseNameHoldsTheText() {
        Host host = new Host();
        host.seed(TaskGanttSeed.SEED).open("pmts_task_masterplan", "{user: 7, org: 1, filters: [['projectnum.id', '=', 1], ['name', 'ftlike', 'eld']]}");
        // Only Weld contains "eld", so task 12 drops out, leaving the WBS row and task 11 with its
        // one bar.
        assertTrue(host.transcript().contains("gantt 2 rows, 1 bars"));
        // Four spaces of indent put task 11 one level under its WBS.
        assertTrue(host.transcript().contains("    pmts_task#11 T11 Weld"));
    }
}
