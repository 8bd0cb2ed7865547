/*
 * Tests the task and milestone list plug-ins. Each test seeds a store through Host and opens a
 * list form as user 7 in org 1, then replays events with play. It asserts on the Host transcript
 * of what was shown and on the records left in the store. The transcript is read by index, so the
 * order in which a form logs its opening steps matters to these tests.
 */
package kd.pmc.pmts.formplugin.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class TaskListPluginTest {
    /**
     * Tasks 12 and 13 are the only ones of schedule type 3 or 4, and 13 starts out flagged as day
     * one. Task 10 has no WBS, and task 14 sits in project 2 and org 2, so they exist to fail the
     * upgrade checks.
     */
    private static final String SEED = "{bos_org: [{id: 1, number: 'O1'}, {id: 2, number: 'O2'}],"
            + " pmpd_project: [{id: 1, number: 'P1'}, {id: 2, number: 'P2'}], pmts_wbs: [{id: 1, number: 'W1', projectnum: 1}],"
            + " pmts_task: [{id: 10, number: 'T10', projectnum: 1, org: 1, scheduletype: '1'},"
            + "   {id: 11, number: 'T11', wbs: 1, projectnum: 1, org: 1, scheduletype: '1'},"
            + "   {id: 12, number: 'T12', wbs: 1, projectnum: 1, org: 1, scheduletype: '3'},"
            + "   {id: 13, number: 'T13', wbs: 1, projectnum: 1, org: 1, scheduletype: '4', isdayone: true},"
            + "   {id: 14, number: 'T14', wbs: 1, projectnum: 2, org: 2, scheduletype: '1'}]}";

    /**
     * The JSON is the page's show settings, fixing the user and the org that every test in this
     * class acts as.
     */
    private static FormView open(Host host, String formId) {
        return host.seed(SEED).open(formId, "{user: 7, org: 1}");
    }

    /**
     * The newest transcript entry; an empty transcript makes List.get(-1) throw
     * IndexOutOfBoundsException.
     */
    private static String last(Host host) {
        return host.transcript().get(host.transcript().size() - 1);
    }

    @Test
    public void milestoneListShowsOnlyMilestones() {
        Host host = new Host();
        open(host, "pmts_milestone_list");
        // Entry 2 is the list's row query: tasks 12 and 13 pass the schedule type filter, while
        // 10, 11 and 14 (type 1) do not.
        assertEquals("list rows [12, 13] where [scheduletype in [3, 4]]", host.transcript().get(2));
    }

    @Test
    public void milestoneTasksOpenWithTheMilestoneForm() {
        Host host = new Host();
        FormView list = open(host, "pmts_task_list");
        // Row 11 has schedule type 1 and opens with pmts_task; row 12 has type 3 and opens with
        // pmts_milestone.
        host.play(list, "{openRow: 11}");
        host.play(list, "{openRow: 12}");
        assertTrue(host.transcript().contains("show form pmts_task EDIT pkId 11"));
        assertTrue(host.transcript().contains("show form pmts_milestone EDIT pkId 12"));
    }

    @Test
    public void taskPreListStaysClosedWithoutLicence() {
        Host host = new Host();
        // The open is cancelled, so open returns null and the cancellation is the very first
        // transcript entry, which names the application and the form.
        assertNull(open(host, "pmts_task_pre_list"));
        assertEquals("open pmts_task_pre_list cancelled: 应用“pmts”没有许可，无法打开“pmts_task_pre”。", host.transcript().get(0));
    }

    @Test
    public void dayOneMovesToTheSelectedMilestoneAndIsCancelled() {
        Host host = new Host();
        FormView list = open(host, "pmts_task_list");
        // Setting day one on milestone 12 clears the flag that seed row 13 carried, so only one
        // task holds it afterwards.
        host.play(list, "{select: 'billlistap', rows: [12]}");
        host.play(list, "{operation: 'setdayone'}");
        assertTrue(host.store().load("pmts_task", 12L).getBoolean("isdayone"));
        assertFalse(host.store().load("pmts_task", 13L).getBoolean("isdayone"));
        host.play(list, "{operation: 'caceldayone'}");
        assertFalse(host.store().load("pmts_task", 12L).getBoolean("isdayone"));
        // A second cancel on the same row, which is now unflagged, ends as a cancelled operation.
        host.play(list, "{operation: 'caceldayone'}");
        assertEquals("operation caceldayone cancelled", last(host));
    }

    @Test
    public void dayOneNeedsOneMilestone() {
        Host host = new Host();
        FormView list = open(host, "pmts_task_list");
        host.play(list, "{select: 'billlistap', rows: [11]}");
        host.play(list, "{operation: 'setdayone'}");
        // The tip is second to last, so one more entry follows it after a rejected operation; task
        // 11 is type 1 and not a milestone.
        assertEquals("tip: 只有里程碑才能设为项目第一天。", host.transcript().get(host.transcript().size() - 2));
        host.play(list, "{select: 'billlistap', rows: [12, 13]}");
        host.play(list, "{operation: 'setdayone'}");
        assertEquals("tip: 请选择一个里程碑。", host.transcript().get(host.transcript().size() - 2));
        // Neither rejected attempt touched the store, so task 13 keeps its seeded flag.
        assertTrue(host.store().load("pmts_task", 13L).getBoolean("isdayone"));
    }

    @Test
    public void upgradeOpensTheDialogWithTheLockedValuesAndRefreshesOnSuccess() {
        Host host = new Host();
        FormView list = open(host, "pmts_task_list");
        host.play(list, "{select: 'billlistap', rows: [11, 12]}");
        host.play(list, "{operation: 'upgrade'}");
        // Tasks 11 and 12 share WBS 1, org 1 and project 1, which gives lockWbsId, createOrgId and
        // projectId. The seed has no executing or shipping org, so those two stay null.
        assertTrue(host.transcript().contains("show form fmm_project_upgrade ADDNEW Modal params {lockWbsId=1, lockExecutingOrgId=null,"
                + " lockShippingOrgId=null, createOrgId=1, ids=[11, 12], entitynumber=pmts_task, sourceBillType=pmts_task, projectId=1}"));
        // The dialog's returned data decides the outcome: "success" gives a success tip followed
        // by a refresh, and any other text is shown as an error as it stands.
        host.play(list, "{closed: 'upgrade', data: 'success'}");
        assertEquals(List.of("success: 批量更新成功。", "operation refresh"), host.transcript().subList(host.transcript().size() - 2, host.transcript().size()));
        host.play(list, "{closed: 'upgrade', data: 'WBS locked'}");
        assertEquals("error: WBS locked", last(host));
    }

    @Test
    public void upgradeRefusesMixedOrEmptySelections() {
        Host host = new Host();
        FormView list = open(host, "pmts_task_list");
        // Tasks 11 and 14 differ in org (1 against 2), so the org check fails first.
        host.play(list, "{select: 'billlistap', rows: [11, 14]}");
        host.play(list, "{operation: 'upgrade'}");
        assertEquals("error: 选中的数据创建组织不一致，请重新选择。", last(host));
        // Tasks 10 and 11 share org 1, but 10 has no WBS, so the WBS check fails instead.
        host.play(list, "{select: 'billlistap', rows: [10, 11]}");
        host.play(list, "{operation: 'upgrade'}");
        assertEquals("error: 选中的数据WBS不一致，请重新选择。", last(host));
        // With no rows selected, the upgrade gives a tip rather than an error.
        host.play(list, "{select: 'billlistap', rows: []}");
        host.play(list, "{operation: 'upgrade'}");
        assertEquals("tip: 请选择需要升级的数据。", last(host));
    }
}
