/*
 * Tests the default task gantt extension. It decides which fields are loaded per entity, the
 * header range and rank start, the row tree with its icons and menus, and the plan, baseline and
 * demand bars. Most tests open the seeded project gantt through the host and inspect rows or bars
 * found by entity and id. Two call the extension directly with hand-built rows and bars. On each
 * draw the host writes a header line summarising axis range, rank start, date line, row count and
 * bar count.
 */
package kd.pmc.pmts.formplugin.gantt.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttEnumModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.ResourceComponent;
import kd.pmc.pmts.formplugin.gantt.TaskGanttSeed;
import kd.pmc.pmts.formplugin.gantt.TaskPreGanttSeed;
import standin.FormView;
import standin.Host;

public class TaskGanttExtendDefaultImplTest {

    /**
     * Takes the latest transcript line starting with 'gantt ', so after a refresh it is the newest
     * header. get() fails if the gantt never drew.
     */
    private static String header(Host host) {
        return host.transcript().stream().filter(l -> l.startsWith("gantt ")).reduce((a, b) -> b).get();
    }

    /**
     * Lists menu callback numbers in order and appends a hyphen to each disabled menu, so enabled
     * state is part of the comparison.
     */
    private static List<String> menus(GanttRowDataModel row) {
        return row.getMenus().stream().map(m -> m.getCbNumber() + (m.isDisabled() ? "-" : "")).collect(Collectors.toList());
    }

    @Test
    public void taskLoadsItsScheduleAndDemandFields() {
        Set<String> fields = new HashSet<>();
        // pmts_task receives schedule, plan, baseline and demand fields. pmts_wbs receives only
        // costobj, as the exact-set check below shows.
        new TaskGanttExtendDefaultImpl().addEntityField("pmts_task", null, fields);
        assertTrue(fields.containsAll(List.of("scheduletype", "planenddate", "baseplanstartdate", "hstype", "equipmentnum")));
        Set<String> wbsFields = new HashSet<>();
        new TaskGanttExtendDefaultImpl().addEntityField("pmts_wbs", null, wbsFields);
        assertEquals(Set.of("costobj"), wbsFields);
    }

    @Test
    public void groupBarsLeaveResourceRowsOnly() {
        // A task row registered as a resource component; its id row1 is the group id the first two
        // bars point at.
        GanttRowDataModel row = new GanttRowDataModel("row1", "T1", "T", null, true, true, 0, new ArrayList<>(), new ArrayList<>(), "pmts_task", "1", null);
        GanttBuildContext context = new GanttBuildContext("r", "p", "pmts_task_gantt", null, null, null, null, null, null);
        context.getResourceComp().add(new ResourceComponent(context, null, row, null));
        GanttTaskModel group = new GanttTaskModel();
        group.setGroupId("row1");
        group.setTaskId("rgroup_1");
        GanttTaskModel own = new GanttTaskModel();
        own.setGroupId("row1");
        own.setTaskId("rtask_plan_1_1");
        GanttTaskModel elsewhere = new GanttTaskModel();
        elsewhere.setGroupId("row2");
        elsewhere.setTaskId("rgroup_2");
        List<GanttTaskModel> bars = new ArrayList<>(List.of(group, own, elsewhere));
        // Under the resource row, the bar whose id starts with rgroup_ is removed. The row's own
        // rtask bar and the group bar of the unregistered row2 stay, in their order.
        new TaskGanttExtendDefaultImpl().changeDataAfterBuilder(context, new ArrayList<>(List.of(row)), bars);
        assertEquals(List.of(own, elsewhere), bars);
    }

    @Test
    public void axisFitsTheProjectAndRanksFromDayOne() {
        Host host = new Host();
        TaskGanttSeed.open(host);
        // The axis spans the project's month, ranking starts on a later day, one date line sits at
        // index 0, and the seed yields 6 rows and 10 bars.
        assertEquals("gantt 2026-12-01~2026-12-31, rank start 2026-12-06, date line 0 2026-12-02, 6 rows, 10 bars", header(host));
    }

    @Test
    public void cachedFilterRangeWinsOverTheProjectDates() throws Exception {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Cached bounds are epoch milliseconds as strings, parsed in the JVM's default time zone.
        view.getPageCache().put("filterStartTime", String.valueOf(day.parse("2026-12-03").getTime()));
        view.getPageCache().put("filterEndTime", String.valueOf(day.parse("2026-12-11").getTime()));
        // Version 9 is cached as well. With it, the rank start falls back to the first day of the
        // default axis, while the axis follows the cached range.
        view.getPageCache().put("versionid", "9");
        kd.bd.mpdm.common.gantt.util.GanttUtils.ganttRefresh(view);
        assertTrue("no day one in version 9", header(host).startsWith("gantt 2026-12-03~2026-12-11, rank start 2026-12-01, "));
    }

    @Test
    public void eachDemandedUserGetsARowWithBlueBarsUnderTheTask() {
        FormView view = TaskGanttSeed.open(new Host());
        GanttRowDataModel task = TaskGanttSeed.row(view, "pmts_task", "50");
        GanttRowDataModel user = TaskGanttSeed.row(view, "bos_user", "50_70_bos_user");
        // A demanded user becomes the task's only child row. Its id joins task id, user id and
        // entity, here 50_70_bos_user.
        assertEquals(List.of(user), task.getChildNodes());
        assertEquals("2026-12-02", user.getCellList().stream().filter(c -> "planstartdate".equals(c.getFieldFlag())).findFirst().get().getVal());
        // Demand bars are matched to the user row through their group id.
        List<GanttTaskModel> demand = TaskPreGanttSeed.bars(view).stream().filter(b -> b.getGroupId().equals(user.getId())).collect(Collectors.toList());
        assertEquals("the dated demand copies each of the task's four bars; the undated one none", 4, demand.size());
        GanttTaskModel bar = demand.get(0);
        assertEquals("rgba(30,144,255,1)", bar.getBarColor());
        assertEquals("2026-12-02~2026-12-04", TaskGanttSeed.day(bar.getStartDate()) + "~" + TaskGanttSeed.day(bar.getEndDate()));
        // Demand bars are fixed: no drag, no resize, no menus and an empty title.
        assertFalse(bar.isDraggable() || bar.isAdjustable());
        assertTrue(bar.getMenus().isEmpty() && "".equals(bar.getTitle()));
        assertTrue("task 52 has no demand", TaskGanttSeed.row(view, "pmts_task", "52").getIsSealf());
    }

    @Test
    public void rowsShowLongNumbersIconsAndTheirMenus() {
        FormView view = TaskGanttSeed.open(new Host());
        GanttRowDataModel task = TaskGanttSeed.row(view, "pmts_task", "50");
        // The first cell holds the long number, joined with backslashes from project through WBS
        // to task.
        assertEquals("P1\\W1\\T50", task.getCellList().get(0).getVal());
        // Up to three icon slots each pair an index with a color. Task 50 fills all three, while
        // the milestone fills only the first.
        assertEquals("2 #40C9C6 4 #FB2323 5 #A95EFF", task.getEntityFlagIndex() + " " + task.getEntityFlagColor() + " " + task.getEntityFlagIndex2()
                + " " + task.getEntityFlagColor2() + " " + task.getEntityFlagIndex3() + " " + task.getEntityFlagColor3());
        GanttRowDataModel milestone = TaskGanttSeed.row(view, "pmts_task", "51");
        assertEquals("3 #FF991C", milestone.getEntityFlagIndex() + " " + milestone.getEntityFlagColor());
        assertEquals(List.of("editRow", "copyTask", "viewResourceDetail"), menus(milestone));
        assertNull("no important or special icon", milestone.getEntityFlagIndex2());
        GanttRowDataModel wbs = TaskGanttSeed.row(view, "pmts_wbs", "3");
        // A WBS offers edit, copy, batch modify and a disabled quick next-task entry, and its row
        // stays editable.
        assertEquals(List.of("editRow", "copywbs", "batchmodifytask", "fastdefinednexttask-"), menus(wbs));
        assertTrue(wbs.isEditable());
    }

    @Test
    public void progressIconWarnsByTheDaysToThePlannedEnd() {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // 86400000 ms is one day, so the ends fall 10 days ahead, 2 days ahead and 4 days past the
        // run's clock. This keeps the warning and overdue windows hit the same way on any run.
        long today = System.currentTimeMillis();
        Host host = new Host().seed(TaskGanttSeed.SEED);
        String[] ends = {day.format(new Date(today + 10 * 86400000L)), day.format(new Date(today + 2 * 86400000L)),
            day.format(new Date(today - 4 * 86400000L))};
        for (int i = 0; i < ends.length; i++) {
            // Each extra task, ids 60 to 62, is seeded on its own under project 1 and WBS 3.
            host.seed("{pmts_task: [{id: " + (60 + i) + ", number: 'T" + (60 + i) + "', name: 'Due', projectnum: 1, wbs: 3, scheduletype: '1',"
                    + " planstartdate: '2026-01-01', planenddate: '" + ends[i] + "'}]}");
        }
        FormView view = host.open("pmts_task_gantt", "{user: 7, org: 1, filters: [['projectnum.id', '=', 1]]}");
        assertEquals("ahead of the 3 warning days, within them, and 4 days late within the 5 overdue days", "green yellow yellow",
                TaskGanttSeed.row(view, "pmts_task", "60").getEntityFlagColor1() + " " + TaskGanttSeed.row(view, "pmts_task", "61").getEntityFlagColor1()
                        + " " + TaskGanttSeed.row(view, "pmts_task", "62").getEntityFlagColor1());
        assertEquals("red", TaskGanttSeed.row(view, "pmts_task", "50").getEntityFlagColor1());
    }

    @Test
    public void segmentsSplitPlanAndBaselineBarsAndLinkTheirEnds() {
        FormView view = TaskGanttSeed.open(new Host());
        // Task 50 is split into segments 90 and 91. Bars are looked up by task, segment and bar
        // kind.
        GanttTaskModel first = TaskGanttSeed.bar(view, "50", "90", "plan");
        GanttTaskModel last = TaskGanttSeed.bar(view, "50", "91", "plan");
        assertEquals("2026-12-04~2026-12-05", TaskGanttSeed.day(last.getStartDate()) + "~" + TaskGanttSeed.day(last.getEndDate()));
        // Only the outer ends take lines: the first segment's left side and the last segment's
        // right side.
        assertTrue(first.isLeftLine() && !first.isRightLine() && last.isRightLine() && !last.isLeftLine());
        assertEquals("only the last segment keeps the label", List.of("", "Assemble"), List.of(first.getTitle(), last.getTitle()));
        assertEquals(List.of(), first.getMenus().stream().map(GanttEnumModel::getCbNumber).collect(Collectors.toList()));
        assertTrue("finish to start leaves the last segment", first.getTaskLink().isEmpty());
        assertEquals(last.getTaskId(), last.getTaskLink().get(0).getTaskId());
        // The target id ends with the milestone's id twice, the same form plan bar ids take for
        // task 53 below.
        assertTrue(last.getTaskLink().get(0).getTaskLinkId().endsWith("_51_51"));
        assertEquals("right-left", last.getTaskLink().get(0).getStartLinePosType() + "-" + last.getTaskLink().get(0).getEndLinePosType());
        GanttTaskModel baseline = TaskGanttSeed.bar(view, "50", "91", "target");
        // The last segment's baseline bar sits one day before its plan bar and can be neither
        // moved nor resized.
        assertEquals("2026-12-03~2026-12-04", TaskGanttSeed.day(baseline.getStartDate()) + "~" + TaskGanttSeed.day(baseline.getEndDate()));
        assertFalse(baseline.isDraggable() || baseline.isAdjustable());
        assertEquals("a task without segments keeps its bar", "2026-12-02", TaskGanttSeed.day(TaskGanttSeed.bar(view, "52", null, "plan").getStartDate()));
    }

    /** The task gantt of project 1 over the seed and the rows given. */
    private static FormView openWith(String rows) {
        // The extra rows are seeded after the shared seed, so they can point at its project 1, WBS
        // 3 and milestone 51.
        return new Host().seed(TaskGanttSeed.SEED).seed(rows).open("pmts_task_gantt", "{user: 7, org: 1, filters: [['projectnum.id', '=', 1]]}");
    }

    @Test
    public void linksJoinThePlanBarsNotTheBaselines() {
        // Task 53 has plan and baseline dates and a successor entry with relation '1' pointing at
        // milestone 51.
        FormView view = openWith("{pmts_task: [{id: 53, number: 'T53', name: 'Crate', projectnum: 1, wbs: 3, scheduletype: '1',"
                + " planstartdate: '2026-12-02', planenddate: '2026-12-03', baseplanstartdate: '2026-12-02', baseplanenddate: '2026-12-03',"
                + " postpositiontaskentry: [{id: 82, postpositiontask: 51, taskrelationtwo: '1'}]}]}");
        GanttTaskModel plan = TaskGanttSeed.bar(view, "53", null, "plan");
        // Swapping 53 for 51 in the plan bar id gives the link target, so plan bars link to plan
        // bars.
        assertEquals("milestone 51 has no baseline bar", plan.getTaskId().replace("_53_53", "_51_51"), plan.getTaskLink().get(0).getTaskLinkId());
        assertTrue(TaskGanttSeed.bar(view, "53", null, "target").getTaskLink().isEmpty());
    }

    @Test
    public void aWbsSitsUnderItsParentWbsSeededBeforeOrAfterIt() {
        // WBS 2 is seeded before its parent 4, which sits under WBS 3, so the tree must resolve
        // parents whatever the seed order.
        FormView view = openWith("{pmts_wbs: [{id: 2, number: 'W2', name: 'Frame', projectnum: 1, parent: 4},"
                + " {id: 4, number: 'W4', name: 'Body', projectnum: 1, parent: 3}],"
                + " pmts_task: [{id: 53, number: 'T53', name: 'Weld', projectnum: 1, wbs: 2, planstartdate: '2026-12-02', planenddate: '2026-12-03'}]}");
        assertEquals(List.of(TaskGanttSeed.row(view, "pmts_wbs", "2")), TaskGanttSeed.row(view, "pmts_wbs", "4").getChildNodes());
        // The long number follows the whole chain: project, W1, W4, W2, then the task.
        assertEquals("P1\\W1\\W4\\W2\\T53", TaskGanttSeed.row(view, "pmts_task", "53").getCellList().get(0).getVal());
    }

    @Test
    public void aTaskWithoutWbsSitsUnderItsProject() {
        // Task 54 has no wbs field and a single-day plan with scheduletype '3'.
        FormView view = openWith("{pmts_task: [{id: 54, number: 'T54', name: 'Start', projectnum: 1, scheduletype: '3',"
                + " planstartdate: '2026-12-02', planenddate: '2026-12-02'}]}");
        GanttRowDataModel milestone = TaskGanttSeed.row(view, "pmts_task", "54");
        // Without a WBS the row hangs directly under the project row, and its plan bar still
        // starts on its plan start.
        assertTrue(TaskGanttSeed.row(view, "pmpd_project", "1").getChildNodes().contains(milestone));
        assertEquals("2026-12-02", TaskGanttSeed.day(TaskGanttSeed.bar(view, "54", null, "plan").getStartDate()));
    }
}
