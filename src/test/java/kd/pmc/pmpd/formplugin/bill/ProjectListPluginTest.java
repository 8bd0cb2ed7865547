/*
 * Tests drive the project list forms through a Host seeded from one shared fixture. Each test
 * replays scripted actions against an opened view, then checks the host's transcript or reloads
 * pmpd_project rows from its store. Shown forms, tips, confirms and cancelled operations appear in
 * the transcript as plain lines, and the assertions match them exactly or by prefix. The fixture's
 * three projects cover the cases tested: P1 has a calendar and planned dates, P2 has a change
 * application of its own, and P3 is disabled, has no create org and has project type B.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class ProjectListPluginTest {
    /**
     * The same fixture text seeds a new Host for every test, so a save or delete in one test never
     * reaches another.
     */
    private static final String DATA = "{bos_org: [{id: 100}], mpdm_timeunit: [{id: 3, number: 'day', calrate: 86400}],"
            + " mpdm_calendar: [{id: 9, createorg: 100, dateentry: [{workdate: '2024-03-02', datetype: '4'}, {workdate: '2024-03-04', datetype: '1'}]}],"
            + " pmpd_project: [{id: 1, number: 'P1', createorg: 100, pjcale: 9, expstartdate: '2024-03-02', expfinshdate: '2024-03-04',"
            + " enable: true, timeunit: 3, status: 'A'}, {id: 2, number: 'P2', createorg: 100, enable: true, changeneedapply: true, status: 'A'},"
            + " {id: 3, number: 'P3', enable: false, projecttype: 'B'}],"
            + " pmpd_changeprojectapply: [{id: 7, project: 2, billstatus: 'A'}], bd_project: [{id: 4, number: 'BP4', name: 'Base 4', createorg: 100}]}";

    /**
     * Plays the actions in the order given, all against the same view. A select has to come before
     * the operation that reads the selection. The host is returned so the caller can read both the
     * transcript and the store.
     */
    private static Host list(String form, String... actions) {
        Host host = new Host().seed(DATA);
        FormView view = host.open(form, "{}");
        for (String action : actions) {
            host.play(view, action);
        }
        return host;
    }

    @Test
    public void treeToolbarLosesItsEditButtons() {
        // Just opening the list is expected to hide both the new and the delete button.
        assertTrue(list("pmpd_project_list").transcript().containsAll(List.of("visible btnnew = false", "visible btndel = false")));
    }

    @Test
    public void changeProjectListIsRefusedWithoutLicence() {
        Host host = list("pmpd_changeproject_list");
        // Only the prefix is checked, so any reason text after the colon is accepted.
        assertTrue(host.transcript().get(0).startsWith("open pmpd_changeproject_list cancelled: "));
    }

    @Test
    public void fixedProjectListShowsTypeBAndOpensItsRowsAsFixedProjects() {
        // P3 is the only type B project, so it is the only row the fixed list is expected to show,
        // and opening it is expected to use the pmpd_fixproject form.
        Host host = list("pmpd_fixproject_list", "{openRow: 3}");
        assertTrue(host.transcript().containsAll(List.of("list rows [3] where [projecttype = B]", "show form pmpd_fixproject EDIT pkId 3")));
    }

    @Test
    public void submitOnARestDayAsksAndYesSubmits() {
        // With no answer to the isExceed question, the submit is expected to stay cancelled. The
        // second run answers Yes and expects P1's stored status to move from A to B.
        Host host = list("pmpd_project_list", "{select: 'billlistap', rows: [1]}", "{operation: 'submit'}");
        assertTrue(host.transcript().containsAll(List.of("confirm [isExceed] YesNo: “P1”的“计划开始时间”不在日历工作日，是否继续提交？\n",
                "operation submit cancelled")));
        Host yes = list("pmpd_project_list", "{select: 'billlistap', rows: [1]}", "{operation: 'submit'}", "{confirm: 'isExceed', result: 'Yes'}");
        assertTrue(yes.transcript().contains("success: 提交成功。"));
        assertEquals("B", yes.store().load("pmpd_project", 1L).get("status"));
    }

    @Test
    public void submitWithoutCreateOrgStops() {
        // P3 has no createorg, so submitting it is expected to stop with the empty create org
        // error.
        assertTrue(list("pmpd_project_list", "{select: 'billlistap', rows: [3]}", "{operation: 'submit'}").transcript()
                .contains("error: 创建组织为空。"));
    }

    @Test
    public void changeIsRefusedForSeveralDisabledOrPendingProjects() {
        // The first check selects two projects and expects the batch refusal. The second selects
        // P3, which has enable false. The third selects P2, which has change application 7 in
        // billstatus A, and expects the tip plus a cancelled change.
        assertTrue(list("pmpd_project_list", "{select: 'billlistap', rows: [1, 2]}", "{operation: 'change'}").transcript()
                .contains("tip: 请重新选择数据，不支持批量变更项目。"));
        assertTrue(list("pmpd_project_list", "{select: 'billlistap', rows: [3]}", "{operation: 'change'}").transcript().contains("tip: 项目已禁用。"));
        assertTrue(list("pmpd_project_list", "{select: 'billlistap', rows: [2]}", "{operation: 'change'}").transcript()
                .containsAll(List.of("tip: 当前项目存在未审核的变更申请。", "operation change cancelled")));
    }

    @Test
    public void changeOfSeveralRowsOfOneDisabledProjectIsRefused() {
        // Selecting P3 twice is expected to give the disabled tip and a cancelled change.
        assertTrue(list("pmpd_project_list", "{select: 'billlistap', rows: [3, 3]}", "{operation: 'change'}").transcript()
                .containsAll(List.of("tip: 项目已禁用。", "operation change cancelled")));
    }

    @Test
    public void syncMakesProjectsOfThePickedBaseProjects() {
        // Closing the picker with base project 4 is expected to store a pmpd_project with the same
        // id, 4, and to copy its number BP4.
        Host host = list("pmpd_project_list", "{item: 'tblsync'}", "{closed: 'tblsync', rows: [4]}");
        assertTrue(host.transcript().containsAll(List.of("show form bos_listf7 ADDNEW Modal of bd_project", "success: 同步成功。")));
        assertEquals("BP4", host.store().load("pmpd_project", 4L).get("number"));
    }

    @Test
    public void batchFinanceUpdateRunsTheDialogOnTheSelection() {
        // A second seed adds the currency and exchange-rate table that the dialog's fields refer
        // to. Fields on the child form are addressed by its form key, and btnok closes the dialog
        // and writes the values to the selected row, P2.
        Host host = new Host().seed(DATA).seed("{bd_currency: [{id: 1}], bd_exratetable: [{id: 5}]}");
        FormView view = host.open("pmpd_project_list", "{}");
        host.play(view, "{select: 'billlistap', rows: [2]}");
        host.play(view, "{operation: 'profininfoupd'}");
        host.play(view, "{form: 'fmm_batchupdfield', set: 'currency', value: 1}");
        host.play(view, "{form: 'fmm_batchupdfield', set: 'exratetable', value: 5}");
        host.play(view, "{form: 'fmm_batchupdfield', click: 'btnok'}");
        assertTrue(host.transcript().containsAll(List.of("open fmm_batchupdfield ADDNEW params {ids=[2], entitynumber=pmpd_project}",
                "close fmm_batchupdfield", "success: 批量更新成功。")));
        assertEquals(5L, host.store().load("pmpd_project", 2L).getLong("exratetable"));
    }

    @Test
    public void editedActualDatesGoToTheSelectedProjects() {
        // P1 and P2 are both selected. Closing the dialog with 03-05 to 03-08 is expected to give
        // P1 a realperiod of 3 (8 − 5 days, in P1's day unit). P3 was not selected, so its
        // realstartdate is expected to stay null.
        Host host = list("pmpd_project_list", "{select: 'billlistap', rows: [1, 2]}", "{item: 'bar_edittime'}",
                "{closed: 'bar_edittime', data: {begindate: '2024-03-05', enddate: '2024-03-08'}}");
        assertTrue(host.transcript().contains("success: 日期调整成功。"));
        DynamicObject first = host.store().load("pmpd_project", 1L);
        assertEquals(3, ((Number) first.get("realperiod")).intValue());
        // Only the prefix is matched, so params after the project ids are not checked.
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("show form fmm_projecttime_edit ADDNEW Modal params {project=[1, 2]}")));
        assertNull(host.store().load("pmpd_project", 3L).get("realstartdate"));
    }
}
