/*
 * Checks the resource allocation form of a task, opened from the master plan gantt after a task is
 * selected and personresource is run. The form loads the task's person rows (entryentity) and
 * equipment rows. It steps through the gantt's task order with previous and next. On OK it
 * validates every row and lists all faults, saves the task, pushes it into a task pre-plan through
 * a conversion rule, and merges later pushes into that pre-plan. It also spreads rows over the
 * periods of a time rule. open() seeds DATA into the caller's Host and returns the last allocation
 * form opened; day() formats dates down to the minute.
 */
package kd.pmc.pmts.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.pmc.pmts.formplugin.list.TaskGanttSeed;
import standin.FormView;
import standin.Host;

public class TaskRsAllocationEditPluginTest {
    /** Project ids are long, as the opener hands them over. */
    private static final String DATA = "{pmpd_project: [{id: 3000000001, number: 'P1', name: 'Line'}, {id: 3000000002, number: 'P2'}],"
            + " bos_user: [{id: 1, name: 'Ann'}, {id: 2, name: 'Bob'}], bos_role: [{id: 5, name: 'Fitter'}],"
            + " mpdm_manresourcegroup: [{id: 61, name: 'Welders', canuseqty: 2}], mpdm_equipment: [{id: 51, name: 'Crane', canuseqty: 1}],"
            + " fmm_resourcescheme: [{id: 80, name: 'Halves', timebillentry: [{startpercent: 0, endpercent: 50}, {startpercent: 50, endpercent: 100}]},"
            + "  {id: 81, name: 'Whole', timebillentry: [{startpercent: 0, endpercent: 100}]}],"
            + " botp_convertrule: [{id: '2216187238784443392', fieldmap: [{target: 'srcid', source: 'id'}, {target: 'number', source: 'number'},"
            + "  {target: 'planenddate', source: 'planenddate'}, {target: 'hmresourcesentity.pssrcentryid', source: 'hmresourcesentity.id'},"
            + "  {target: 'hmresourcesentity.hsusersys', source: 'hmresourcesentity.hsusersys'}]}],"
            + " pmts_task: [{id: 21, number: 'T1', name: 'Cut', wbs: 1, projectnum: 3000000001, planstartdate: '2026-03-02',"
            + "   planenddate: '2026-03-06 08:30:00', hmresourcesentity: [{id: 211, hstype: 'A', hsusersys: 1, demandperson: 1,"
            + "   demandbegdate: '2026-03-02', demandendate: '2026-03-04', hsplanabilitytime: 2, hsplanneedtime: 3}]},"
            + "  {id: 22, number: 'T2', name: 'Weld', wbs: 1, projectnum: 3000000001, planstartdate: '2026-03-06', planenddate: '2026-03-09',"
            + "   equipmententry: [{id: 221, equipmentnum: 51, demandqty: 1, demandbegindate: '2026-03-06', demandenddate: '2026-03-09'}]},"
            + "  {id: 23, number: 'T3', name: 'Paint', wbs: 1, projectnum: 3000000001, planstartdate: '2026-03-10', planenddate: '2026-03-11'}]}";

    /** The allocation of a task, opened from the master plan gantt as the user does: the task selected, then its resources. */
    private static FormView open(Host host, String taskId) {
        // Seeds the caller's Host so the test can read its store and transcript afterwards.
        host.seed(DATA);
        // The 'pmts_task#id' key selects that task row in the gantt before personresource opens
        // the allocation form.
        host.play(TaskGanttSeed.open(host, "pmts_task#" + taskId), "{operation: 'personresource'}");
        // last returns the most recently opened form of that entity.
        return host.last("pmts_task_rsallocation");
    }

    private static String day(Object date) {
        // The cast fails for anything that is not a Date; minutes are kept so split points such as
        // 04:15 can be compared.
        return String.format("%tF %<tR", (Date) date);
    }

    @Test
    public void openingShowsTheTasksResourcesAndItsPlaceInTheGantt() {
        Host host = new Host();
        FormView view = open(host, "21");
        assertEquals("T1", view.getModel().getValue("tasknumber"));
        // entryid keeps the id of the task's person row 211 so that OK can write back to it.
        assertEquals(211L, view.getModel().getValue("entryid", 0));
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("hsusersys", 0)).getPkValue());
        assertEquals(0, view.getModel().getEntryRowCount("equipmententry"));
        // T1 is first in the gantt order, so previous is hidden.
        assertEquals(false, view.visible("previoustask"));
        assertEquals(true, view.visible("nexttask"));
        // The page cache holds the gantt's task order; tasks 11 and 12 come from the gantt seed,
        // not from DATA.
        assertEquals("[21,22,23,11,12]", view.getPageCache().get("taskids"));

        Host empty = new Host();
        empty.seed("{bos_devportal_bizapp: [{id: 'FMM1', number: 'fmm'}], pmpd_project: [{id: 3000000001, number: 'P1'}]}");
        // Opened directly with a project that has no tasks, the form reports an error instead of
        // loading.
        empty.open("pmts_task_rsallocation", "{user: 7, org: 1, parent: 'pmts_task_masterplan', params: {curtaskid: '21', projectid: 3000000001}}");
        assertTrue(empty.transcript().contains("error: 当前项目无任务。"));
    }

    @Test
    public void previousAndNextStepThroughTheGanttsTasks() {
        Host host = new Host();
        FormView view = open(host, "21");
        host.play(view, "{click: 'nexttask'}");
        assertEquals("T2", view.getModel().getValue("tasknumber"));
        // T2 has no person rows; its equipment row 221 shows its id in eqentryid.
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(221L, view.getModel().getValue("eqentryid", 0));
        assertEquals(true, view.visible("previoustask"));
        host.play(view, "{click: 'nexttask'}");
        host.play(view, "{click: 'nexttask'}");
        host.play(view, "{click: 'nexttask'}");
        // The order runs T2, T3, T11, T12, and next is hidden on the last task.
        assertEquals("T12", view.getModel().getValue("tasknumber"));
        assertEquals(false, view.visible("nexttask"));
        host.play(view, "{click: 'nexttask'}");
        // A further next on the last task keeps T12.
        assertEquals("T12", view.getModel().getValue("tasknumber"));
        host.play(view, "{click: 'previoustask'}");
        assertEquals("T11", view.getModel().getValue("tasknumber"));
    }

    @Test
    public void okChecksEveryRowAndListsTheRows() {
        Host host = new Host();
        FormView view = open(host, "22");
        // The crane's canuseqty is 1, so a demand of 2 breaks the quantity check.
        host.play(view, "{set: 'demandqty', value: 2, row: 0}");
        // An equipment row without an equipment code.
        host.play(view, "{operation: 'neweqentry'}");
        host.play(view, "{operation: 'newhmentry'}");
        // A role row switched to type 'C' needs a resource group, which is missing.
        host.play(view, "{set: 'hsrole', value: 5, row: 0}");
        host.play(view, "{set: 'hstype', value: 'C', row: 0}");
        host.play(view, "{operation: 'newhmentry'}");
        host.play(view, "{set: 'hstype', value: 'C', row: 1}");
        // Group 61 has canuseqty 2, so 3 persons breaks the check; the end on the 1st precedes the
        // row's begin date.
        host.play(view, "{set: 'manresourcegroup', value: 61, row: 1}");
        host.play(view, "{set: 'demandperson', value: 3, row: 1}");
        host.play(view, "{set: 'demandendate', value: '2026-03-01', row: 1}");
        host.play(view, "{operation: 'newhmentry'}");
        host.play(view, "{set: 'hsusersys', value: 2, row: 2}");
        // A user row with its begin date cleared.
        host.play(view, "{set: 'demandbegdate', value: null, row: 2}");
        host.play(view, "{click: 'btnok'}");
        List<String> tips = host.transcript().stream().filter(l -> l.startsWith("tip: ")).toList();
        // Tips come grouped by check, with the equipment grid before the person grid, so row
        // numbers do not appear in ascending order.
        assertEquals(List.of("tip: 设备资源分配第2行分录需填写设备编码。", "tip: 设备资源分配第1行分录需求数量需小于等于设备可用数量。",
                "tip: 人力资源分配第3行分录需填写需求开始日期字段。", "tip: 人力资源分配第1行分录需填写人力资源组。",
                "tip: 人力资源分配第2行分录需求开始日期须早于需求结束日期。", "tip: 人力资源分配第2行分录需求人数需小于等于人力资源组可用数量。"), tips);
        // The click itself is cancelled, so nothing is saved or pushed.
        assertEquals("click btnok cancelled", host.transcript().get(host.transcript().size() - 1));
        assertFalse(host.transcript().contains("success: 资源分配成功。"));
    }

    @Test
    public void okSavesTheTaskAndPushesThenMergesItsPrePlan() {
        Host host = new Host();
        FormView view = open(host, "21");
        host.play(view, "{click: 'btnok'}");
        assertTrue(host.transcript().contains("success: 资源分配成功。"));
        DynamicObject task = host.store().load("pmts_task", 21L);
        assertEquals(0, new BigDecimal(5).compareTo(task.getBigDecimal("planhours")));
        assertEquals(211L, task.getDynamicObjectCollection("hmresourcesentity").get(0).getLong("id"));
        DynamicObject pre = host.store().select("pmts_task_pre", List.of()).get(0);
        assertEquals(21L, pre.getLong("srcid"));
        // The pushed plan end moves from 08:30 to the last minute of that day.
        assertEquals("2026-03-06 23:59", day(pre.getDate("planenddate")));
        // After the push, the sysbillresource operation runs on the created pre-plan.
        assertTrue(host.transcript().contains("operation sysbillresource on pmts_task_pre [" + pre.getPkValue() + "]"));

        // a published row keeps its place and id, an unpublished one is kept as it was, a new task row is added
        DynamicObjectCollection rows = pre.getDynamicObjectCollection("hmresourcesentity");
        // Row 0 is marked published ('B'), and an extra unpublished row ('A') is saved straight to
        // the store.
        rows.get(0).set("publishtype", "B");
        rows.addNew().set("publishtype", "A");
        host.store().save(pre);
        long published = rows.get(0).getLong("id");
        long unpublished = rows.get(1).getLong("id");
        host.play(view, "{operation: 'newhmentry'}");
        host.play(view, "{set: 'hsusersys', value: 2, row: 1}");
        // This second OK merges into the existing pre-plan instead of pushing a new one.
        host.play(view, "{click: 'btnok'}");
        DynamicObjectCollection merged = host.store().load("pmts_task_pre", pre.getPkValue()).getDynamicObjectCollection("hmresourcesentity");
        // Three rows: the published row, the new user-2 row and the unpublished row; the task's
        // row 211 is not duplicated.
        assertEquals(3, merged.size());
        assertEquals(published, merged.get(0).getLong("id"));
        // The row added by this push comes in second with publishtype 'B'.
        assertEquals("B", merged.get(1).getString("publishtype"));
        assertEquals(2L, merged.get(1).getLong("hsusersys.id"));
        // The unpublished row keeps its id but moves after the new row.
        assertEquals(unpublished, merged.get(2).getLong("id"));
        assertEquals(1, host.store().select("pmts_task_pre", List.of()).size());
    }

    @Test
    public void aFailedPushOfThePrePlanIsShownAndNoSuccess() {
        Host host = new Host();
        FormView view = open(host, "21");
        // Without the conversion rule the push fails; the failure must appear as an error tip.
        host.store().delete("botp_convertrule", "2216187238784443392");
        host.play(view, "{click: 'btnok'}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("error: ")));
        assertFalse(host.transcript().contains("success: 资源分配成功。"));
    }

    @Test
    public void aUserOrRoleSetsTheRowsTypeAndItsEditableFields() {
        Host host = new Host();
        FormView view = open(host, "21");
        host.play(view, "{set: 'hsrole', value: 5, row: 0}");
        // Choosing a role makes the row type 'B', clears the user and locks the user field.
        assertEquals("B", view.getModel().getValue("hstype", 0));
        assertNull(view.getModel().getValue("hsusersys", 0));
        assertEquals(false, view.enabled("hsusersys[0]"));
        host.play(view, "{set: 'hstype', value: 'A', row: 0}");
        // Type 'A' clears the role and swaps which of the two fields is editable.
        assertNull(view.getModel().getValue("hsrole", 0));
        assertEquals(true, view.enabled("hsusersys[0]"));
        assertEquals(false, view.enabled("hsrole[0]"));
    }

    @Test
    public void aTimeRuleSpreadsTheRowsOverItsPeriods() {
        Host host = new Host();
        FormView view = open(host, "21");
        host.play(view, "{operation: 'newhmentry'}");
        host.play(view, "{set: 'hsusersys', value: 2, row: 1}");
        // Rule 80 has two periods, 0–50% and 50–100%, over the row span from 00:00 on the 2nd to
        // 08:30 on the 6th.
        host.play(view, "{set: 'hmrule', value: 80, row: 0}");
        // two halves of 2026-03-02 .. 2026-03-06 08:30: the first row takes one, a copy of it the other
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("2026-03-02 00:00", day(view.getModel().getValue("demandbegdate", 0)));
        // The span is 104.5 hours, so half is 52.25 hours: 2 days and 4:15 after the start, at
        // 04:15 on the 4th.
        assertEquals("2026-03-04 04:15", day(view.getModel().getValue("demandendate", 0)));
        assertEquals("2026-03-04 04:15", day(view.getModel().getValue("demandbegdate", 1)));
        // The copy for the second half is inserted right after its source row, so the user-2 row
        // moves to index 2.
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("hsusersys", 1)).getPkValue());
        assertEquals(2L, ((DynamicObject) view.getModel().getValue("hsusersys", 2)).getPkValue());

        // a rule of one period leaves one row of the rule
        host.play(view, "{set: 'hmrule', value: 81, row: 1}");
        // Putting rule 81 on the copy collapses the user-1 rows back into one row that covers the
        // whole span.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("2026-03-06 08:30", day(view.getModel().getValue("demandendate", 0)));

        // role rows have no resource: a role row of another rule keeps its dates
        host.play(view, "{operation: 'newhmentry'}");
        host.play(view, "{set: 'hsrole', value: 5, row: 2}");
        host.play(view, "{set: 'hmrule', value: 81, row: 2}");
        host.play(view, "{operation: 'newhmentry'}");
        host.play(view, "{set: 'hsrole', value: 5, row: 3}");
        host.play(view, "{set: 'hmrule', value: 80, row: 3}");
        // No row is added for the role row under rule 80, so there are still four rows.
        assertEquals(4, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("2026-03-06 08:30", day(view.getModel().getValue("demandendate", 2)));
        // Role row 3 begins at the midpoint of the span, while role row 2 under rule 81 keeps the
        // whole span.
        assertEquals("2026-03-04 04:15", day(view.getModel().getValue("demandbegdate", 3)));

        // a rule made in the rule form comes back to the focused row
        host.play(view, "{select: 'equipmententry', rows: [0]}");
        host.play(view, "{operation: 'neweqentry'}");
        host.play(view, "{set: 'equipmentnum', value: 51, row: 0}");
        // eqtimeruleset opens the rule form for the focused equipment row.
        host.play(view, "{operation: 'eqtimeruleset'}");
        FormView rule = host.last("fmm_resourcescheme");
        host.play(rule, "{operation: 'newentry'}");
        host.play(rule, "{set: 'endpercent', value: 25, row: 0}");
        // Saving the rule form returns the new rule to the equipment row.
        host.play(rule, "{operation: 'save'}");
        assertEquals(rule.getModel().getDataEntity().getPkValue(), ((DynamicObject) view.getModel().getValue("eqrule", 0)).getPkValue());
        // A single period of 0–25% gives 104.5 × 0.25 = 26.125 hours after the start, which is
        // 02:07:30 on the 3rd; %tR drops the seconds.
        assertEquals("2026-03-03 02:07", day(view.getModel().getValue("demandenddate", 0)));
    }
}
