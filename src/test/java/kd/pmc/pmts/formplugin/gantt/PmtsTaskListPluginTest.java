/*
 * Opens the task list pmts_task_list as user 1 over projects 70 to 72 and their tasks. It checks
 * which rows are listed, how task numbers and the project filter are shown, and how submit checks
 * planned dates against the project's calendar. Going by the submit prompts, calendar 9 treats
 * 2024-03-02 as a non-working day and 2024-03-04 as a working day.
 */
package kd.pmc.pmts.formplugin.gantt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class PmtsTaskListPluginTest {
    private static final String DATA = "{bos_user: [{id: 1}, {id: 2}], bos_org: [{id: 100}], bd_projectkind: [{id: 40}],"
            + " mpdm_calendar: [{id: 9, createorg: 100, dateentry: [{workdate: '2024-03-02', datetype: '4'}, {workdate: '2024-03-04', datetype: '1'}]}],"
            + " mpdm_gantt_version_task: [{id: 5, name: 'V1'}],"
            + " pmpd_projpermctrlsch: [{id: 60, enable: true, isresponsibility: true, pjtype: [{fbasedataid: 40}]}],"
            + " pmpd_project: [{id: 70, number: 'P70', name: 'Plant', createorg: 100, pjcale: 9},"
            + "  {id: 71, number: 'P71', name: 'Road', pjtype: 40, creator: 2}, {id: 72, number: 'P72', name: 'Dam'}],"
            + " pmts_task: [{id: 31, number: 'T1&x', projectnum: 70, planstartdate: '2024-03-02', planenddate: '2024-03-04', status: 'A'},"
            + "  {id: 32, number: 'T2', projectnum: 70, planstartdate: '2024-03-04', planenddate: '2024-03-02', status: 'A'},"
            + "  {id: 33, number: 'T3', projectnum: 70, planstartdate: '2024-03-04', planenddate: '2024-03-04', status: 'A'},"
            + "  {id: 34, number: 'T4', projectnum: 71, status: 'A'}, {id: 35, number: 'T5', projectnum: 71, responspersonsys: 1},"
            + "  {id: 36, number: 'T6', projectnum: 70, version: 5}, {id: 37, number: 'T7', projectnum: 72, planstartdate: '2024-03-04'}]}";

    /**
     * Returns the Host rather than the view, because every assertion reads the transcript or the
     * store.
     */
    private static Host list(String params, String... actions) {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmts_task_list", "{user: 1, params: " + params + "}");
        for (String action : actions) {
            host.play(view, action);
        }
        return host;
    }

    @Test
    public void submitOnARestDayAsksForEveryTaskAndYesSubmitsThemAll() {
        Host host = list("{}", "{select: 'billlistap', rows: [31, 32, 33]}", "{operation: 'submit'}");
        // Task 31 starts and task 32 ends on 2024-03-02, so each gets a line in one shared prompt,
        // while task 33, lying wholly on 2024-03-04, gets none. Without an answer the submit is
        // cancelled; Yes submits all three and moves 33 to status B.
        assertTrue(host.transcript().containsAll(List.of("confirm [isExceed] YesNo: “T1&x”的“计划开始时间”不在日历工作日，是否继续提交？\n"
                + "“T2”的“计划完成时间”不在日历工作日，是否继续提交？\n", "operation submit cancelled")));
        Host yes = list("{}", "{select: 'billlistap', rows: [31, 32, 33]}", "{operation: 'submit'}", "{confirm: 'isExceed', result: 'Yes'}");
        assertTrue(yes.transcript().contains("success: 提交成功。"));
        assertEquals("B", yes.store().load("pmts_task", 33L).get("status"));
    }

    @Test
    public void submitOnWorkingDaysGoesOnAndAProjectWithoutCreateOrgStops() {
        // Task 33 alone raises no prompt, so the submit goes on. Task 37 belongs to project 72,
        // which has no create org, so that submit stops with an error.
        Host host = list("{}", "{select: 'billlistap', rows: [33]}", "{operation: 'submit'}");
        assertTrue(host.transcript().contains("operation submit"));
        assertTrue(list("{}", "{select: 'billlistap', rows: [37]}", "{operation: 'submit'}").transcript().contains("error: 创建组织为空。"));
    }

    @Test
    public void statusOperationsRefreshTheList() {
        // pass_s leaves a list refresh as the last transcript line.
        List<String> transcript = list("{}", "{operation: 'pass_s'}").transcript();
        assertEquals("operation refresh", transcript.get(transcript.size() - 1));
    }

    @Test
    public void currentTasksOfResponsibleProjectsOnlyWithShortNumbers() {
        Host host = list("{}");
        // Task 36 has a version. Task 34 is on project 71, of project type 40 under responsibility
        // scheme 60, and has no responsible person, unlike task 35 there with user 1. So the
        // current list is 31, 32, 33, 35 and 37, newest modified first, and number T1&x is shown
        // as T1; with versionId 5, only task 36 is listed.
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("list rows [31, 32, 33, 35, 37] ") && l.endsWith(" order by modifytime desc")));
        assertTrue(host.transcript().contains("list row {id=31, number=T1, name=null}"));
        assertTrue(list("{versionId: '5'}").transcript().stream().anyMatch(l -> l.startsWith("list rows [36] ")));
    }

    @Test
    public void projectFilterShowsProjectNames() {
        // Each project option shows its id followed by its name.
        assertTrue(list("{}").transcript().contains("filter projectnum.number multi options [70 Plant, 71 Road, 72 Dam]"));
    }
}
