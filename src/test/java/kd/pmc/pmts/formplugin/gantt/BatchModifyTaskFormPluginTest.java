/*
 * Drives the batch task-editing dialog fmm_batchmodifytask through Host: each test seeds WBS 3 of
 * project 1 with its tasks and calendar, opens the dialog on that WBS, plays edits and operations,
 * then checks the entry grid, the Host transcript or the tasks reloaded from the Host store. The
 * grid holds one row per predecessor link, so task 52, with two predecessors, fills two rows, and
 * every task-level edit, insert or delete has to keep the rows of one task in step. op_confirm
 * writes the rows back and reschedules them against calendar 9, then either saves or logs an error
 * followed by a rollback.
 */
package kd.pmc.pmts.formplugin.gantt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class BatchModifyTaskFormPluginTest {
    /**
     * WBS 3 of project 1 (calendar 9: December 2026, the 5th and 6th rest days): day-one task 50, task 51 after task 49 of
     * another WBS (finish to start), task 52 in segments after 50 and 51.
     */
    private static final String SEED = "{bos_org: [{id: 1}], bos_user: [{id: 70, number: 'U70'}],"
            + " mpdm_calendar: [{id: 9, createorg: 1, startdate: '2026-12-01', enddate: '2026-12-31',"
            + "  dateentry: [{workdate: '2026-12-05', datetype: '3'}, {workdate: '2026-12-06', datetype: '3'}]}],"
            + " pmpd_project: [{id: 1, number: 'P1', pjcale: 9, createorg: 1}], pmts_wbs: [{id: 3, number: 'W1', projectnum: 1}, {id: 4}],"
            + " pmts_task: [{id: 49, number: 'T49', projectnum: 1, wbs: 4, planstartdate: '2026-12-01', planenddate: '2026-12-04',"
            + "   postpositiontaskentry: [{id: 79, postpositiontask: 51, taskrelationtwo: '1'}]},"
            + "  {id: 50, number: 'T50', name: 'Dig', projectnum: 1, wbs: 3, plantime: 2, planstartdate: '2026-12-01',"
            + "   planenddate: '2026-12-03', createtime: '2026-01-01', isdayone: true,"
            + "   postpositiontaskentry: [{id: 82, postpositiontask: 52, taskrelationtwo: '1'}]},"
            + "  {id: 51, number: 'T51', name: 'Pour', projectnum: 1, wbs: 3, plantime: 2, planstartdate: '2026-12-03', planenddate: '2026-12-05',"
            + "   createtime: '2026-01-02', prepositiontaskentry: [{id: 81, prepositiontask: 49, taskrelation: '1'}],"
            + "   postpositiontaskentry: [{id: 85, postpositiontask: 52, taskrelationtwo: '1'}]},"
            + "  {id: 52, number: 'T52', name: 'Cure', projectnum: 1, wbs: 3, plantime: 1, planstartdate: '2026-12-07', planenddate: '2026-12-08',"
            + "   createtime: '2026-01-03', subsectionentry: [{id: 90, subplanstartdate: '2026-12-07', subsubplanenddate: '2026-12-08'}],"
            + "   prepositiontaskentry: [{id: 83, prepositiontask: 50, taskrelation: '1'}, {id: 84, prepositiontask: 51, taskrelation: '1'}]}]}";

    /**
     * Opens with an empty extra seed, so the test sees exactly the rows of SEED.
     */
    private static FormView open(Host host) {
        return open(host, "{}");
    }

    /** The dialog over the seed and the given rows. */
    private static FormView open(Host host, String more) {
        // The extra rows are seeded after SEED, which is how two tests give task 49 or calendar 9
        // other dates. The dialog opens as user 7, the id
        // confirmSavesTheTasksOnTheCalendarAndMovesTheSuccessors expects as the saved modifier,
        // and the WBS and project ids are passed as strings.
        return host.seed(SEED).seed(more).open("fmm_batchmodifytask", "{user: 7, params: {param_wbs: '3', param_project: '1'}}");
    }

    /**
     * Formats down to the minute, so an expected value such as "2026-12-04 00:00" also checks that
     * the saved date falls at midnight.
     */
    private static String day(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    @Test
    public void wbsTasksLoadOneRowPerPredecessor() {
        Host host = new Host();
        FormView view = open(host);
        // Task 50 has no predecessor and task 51 has one, so each takes one row; task 52 has two
        // and takes two, giving 4 rows, with rows 0 to 3 holding tasks 50, 51, 52 and 52 as the
        // later tests rely on.
        assertEquals(4, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(52L, view.getModel().getValue("taskid", 3));
        assertEquals(51L, ((DynamicObject) view.getModel().getValue("prepositiontask", 3)).getPkValue());
        // Both rows of task 52, the only task with a segment entry, have plantime disabled.
        assertTrue(host.transcript().containsAll(List.of("enable plantime[2] = false", "enable plantime[3] = false")));
        // The header project is filled from param_project.
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("projectnum")).getPkValue());
    }

    @Test
    public void aTaskFieldChangesOnAllItsRows() {
        Host host = new Host();
        FormView view = open(host);
        // Row 3 belongs to task 52, so the new name also lands on row 2, its other row, while row
        // 1 of task 51 keeps its own name.
        host.play(view, "{set: 'name', value: 'Cure slowly', row: 3}");
        assertEquals("Cure slowly", view.getModel().getValue("name", 2));
        assertEquals("Pour", view.getModel().getValue("name", 1));
    }

    @Test
    public void anInsertedRowTakesTheTaskOfTheRowAbove() {
        Host host = new Host();
        FormView view = open(host);
        host.play(view, "{select: 'entryentity', rows: [2]}");
        // Inserting at row 2 pushes the old row 2 down to index 3 and copies task 51 from index 1
        // into the new row, with its name but with no predecessor, ready for another predecessor
        // link of 51.
        host.play(view, "{operation: 'insertentry'}");
        assertEquals(51L, view.getModel().getValue("taskid", 2));
        assertEquals("Pour", view.getModel().getValue("name", 2));
        assertEquals(null, view.getModel().getValue("prepositiontask", 2));
        assertEquals(52L, view.getModel().getValue("taskid", 3));
    }

    @Test
    public void theOnlyRowOfATaskLosesItsPredecessorInsteadOfGoing() {
        Host host = new Host();
        FormView view = open(host);
        host.play(view, "{select: 'entryentity', rows: [1]}");
        // Row 1 is the only row of task 51, so deleting it is refused with a tip and only its
        // predecessor is cleared. Row 3 is one of the two rows of task 52 and can go, leaving 3
        // rows.
        host.play(view, "{operation: 'deleteentry'}");
        assertTrue(host.transcript().contains("tip: 删除失败，当前任务不存在前置任务。"));
        assertEquals(4, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(null, view.getModel().getValue("prepositiontask", 1));
        host.play(view, "{select: 'entryentity', rows: [3]}");
        host.play(view, "{operation: 'deleteentry'}");
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void theOnlyRowOfATaskStaysWhenSelectedWithRowsOfAnotherTask() {
        Host host = new Host();
        FormView view = open(host);
        host.play(view, "{select: 'entryentity', rows: [3, 1]}");
        // Rows 3 and 1 are selected together; the count stays at 4, so even row 3 of task 52 is
        // kept, and row 1 still holds task 51.
        host.play(view, "{operation: 'deleteentry'}");
        assertEquals(4, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(51L, view.getModel().getValue("taskid", 1));
    }

    @Test
    public void aRowInsertedAtTheTopTakesTheTaskOfTheRowBelow() {
        Host host = new Host();
        FormView view = open(host);
        host.play(view, "{select: 'entryentity', rows: [0]}");
        // Row 0 has no row above it, so the new row copies task 50 from the row that was at index
        // 0 and now sits at index 1.
        host.play(view, "{operation: 'insertentry'}");
        assertEquals(50L, view.getModel().getValue("taskid", 0));
        assertEquals(50L, view.getModel().getValue("taskid", 1));
    }

    @Test
    public void predecessorPickerLeavesOutTheTaskAndItsOtherPredecessors() {
        Host host = new Host();
        FormView view = open(host);
        host.play(view, "{select: 'entryentity', rows: [3]}");
        // With row 3 (task 52, predecessor 51) selected, the picker is limited to project 1 and
        // excludes 52 itself and 50, its predecessor on row 2. Task 51, the current row's own
        // value, stays selectable, so the result is [49, 51].
        host.play(view, "{f7: 'prepositiontask'}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("F7 prepositiontask -> pmts_task where [projectnum = 1, id not in [52, 50]]: [49, 51]")));
    }

    @Test
    public void confirmSavesTheTasksOnTheCalendarAndMovesTheSuccessors() {
        Host host = new Host();
        FormView view = open(host);
        // Task 50 starts on 2026-12-01; plantime 3 instead of 2 moves its saved end from 12-03 to
        // 12-04.
        host.play(view, "{set: 'plantime', value: 3, row: 0}");
        host.play(view, "{set: 'responspersonsys', value: 70, row: 1}");
        host.play(view, "{operation: 'op_confirm'}");
        assertEquals("2026-12-04 00:00", day(host.store().load("pmts_task", 50L).get("planenddate")));
        DynamicObject pour = host.store().load("pmts_task", 51L);
        assertEquals(70L, pour.getDynamicObject("responspersonsys").getPkValue());
        assertEquals(7L, pour.get("modifier"));
        // Task 51 follows task 49 finish to start, and 49 ends on 12-04, so 51 now starts on 12-04
        // instead of 12-03 and, with plantime 2, ends on 12-06.
        assertEquals("2026-12-04 00:00", day(pour.get("planstartdate")));
        assertEquals("2026-12-06 00:00", day(pour.get("planenddate")));
    }

    @Test
    public void confirmSavesTheEditedNumberAndOrg() {
        Host host = new Host();
        FormView view = open(host);
        host.play(view, "{set: 'number', value: 'T51B', row: 1}");
        host.play(view, "{set: 'responsorg', value: 1, row: 1}");
        host.play(view, "{operation: 'op_confirm'}");
        DynamicObject pour = host.store().load("pmts_task", 51L);
        assertEquals("T51B", pour.get("number"));
        assertEquals(1L, pour.getDynamicObject("responsorg").getPkValue());
    }

    @Test
    public void anEditedTaskEndingPastTheCalendarIsRefused() {
        Host host = new Host();
        FormView view = open(host);
        // Row 2 belongs to task 52; an end of 2027-01-05 lies past the calendar's end of
        // 2026-12-31, so confirm logs an error naming T52 and rolls back.
        host.play(view, "{set: 'planenddate', value: '2027-01-05', row: 2}");
        host.play(view, "{operation: 'op_confirm'}");
        assertTrue(host.transcript().containsAll(List.of("error: T52：计划完成日期超出日历范围。", "rolled back")));
    }

    @Test
    public void aLongerPredecessorThatNeedsNoMoveStillPushesItsSuccessor() {
        Host host = new Host();
        // Task 49 is re-seeded to end on 2026-12-03, the day task 51 already starts, so 51 keeps
        // its start. Raising its plantime to 4 still lengthens it, and task 52 must then start on
        // 51's new end.
        FormView view = open(host, "{pmts_task: [{id: 49, number: 'T49', projectnum: 1, wbs: 4, planstartdate: '2026-12-01',"
                + " planenddate: '2026-12-03', postpositiontaskentry: [{id: 79, postpositiontask: 51, taskrelationtwo: '1'}]}]}");
        host.play(view, "{set: 'plantime', value: 4, row: 1}");
        host.play(view, "{operation: 'op_confirm'}");
        assertEquals("2026-12-03 00:00", day(host.store().load("pmts_task", 51L).get("planstartdate")));
        assertEquals(day(host.store().load("pmts_task", 51L).get("planenddate")), day(host.store().load("pmts_task", 52L).get("planstartdate")));
    }

    @Test
    public void droppingTheLastPredecessorStartsTheTaskOnDayOne() {
        Host host = new Host();
        FormView view = open(host);
        // Clearing both the predecessor and its relation on the only row of task 51 leaves it with
        // no predecessor. It is saved starting on 2026-12-01, the calendar's first day, and task
        // 49 loses its successor entry.
        host.play(view, "{set: 'prepositiontask', value: null, row: 1}");
        host.play(view, "{set: 'taskrelation', value: null, row: 1}");
        host.play(view, "{operation: 'op_confirm'}");
        assertEquals("2026-12-01 00:00", day(host.store().load("pmts_task", 51L).get("planstartdate")));
        assertTrue(host.store().load("pmts_task", 49L).getDynamicObjectCollection("postpositiontaskentry").isEmpty());
    }

    @Test
    public void aPredecessorWithoutRelationIsRefused() {
        Host host = new Host();
        FormView view = open(host);
        // Row 2 keeps predecessor 50 but loses its relation. The tip counts rows from 1, so it
        // names row “3”, and the operation is cancelled.
        host.play(view, "{set: 'taskrelation', value: null, row: 2}");
        host.play(view, "{operation: 'op_confirm'}");
        assertTrue(host.transcript().containsAll(List.of("tip: 请填写第“3”行“任务关系”。", "operation op_confirm cancelled")));
    }

    @Test
    public void aPredecessorEndingPastTheCalendarIsRefused() {
        Host host = new Host();
        // Calendar 9 is re-seeded to end on 2026-12-03 with no special days. Plantime 3 would end
        // task 50 on 12-04, past that end, so the save is rolled back and the stored end stays
        // 12-03.
        FormView view = open(host, "{mpdm_calendar: [{id: 9, createorg: 1, startdate: '2026-12-01', enddate: '2026-12-03'}]}");
        host.play(view, "{set: 'plantime', value: 3, row: 0}");
        host.play(view, "{operation: 'op_confirm'}");
        assertTrue(host.transcript().containsAll(List.of("error: T50：计划完成日期超出日历范围。", "rolled back")));
        assertEquals("2026-12-03 00:00", day(host.store().load("pmts_task", 50L).get("planenddate")));
    }
}
