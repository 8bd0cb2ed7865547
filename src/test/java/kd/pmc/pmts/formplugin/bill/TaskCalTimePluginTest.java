/*
 * Checks how the task form uses project 7's working calendar. The calendar bounds the date
 * pickers. A start plus a duration in working days gives the end, and an end gives the duration.
 * Predecessor delay and float times follow from the dates. Saving on a rest day asks before it
 * moves the start to the next working day. seed() builds a March calendar with weekend rest days,
 * and tasks linked by predecessor and successor entries. open() gives a new Host that seed and
 * loads one task by pkId; day() formats dates down to the minute for comparison.
 */
package kd.pmc.pmts.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class TaskCalTimePluginTest {
    /**
     * The project calendar of March 2026 (weekends rest days) for project 7 of org 1 in days; project 8 has no org.
     * Task 50 (three days from Monday the 9th) follows task 40, which ends on the 4th.
     */
    private static String seed() {
        // Collects one dateentry row per day of March for calendar 9.
        StringBuilder days = new StringBuilder();
        for (int d = 1; d <= 31; d++) {
            // Maps the day of the month to a weekday index: day 1 gives 6 and day 7 gives 12 % 7 =
            // 5, so both are rest days, while day 2 gives 0.
            int weekday = (d + 5) % 7;
            // datetype '3' marks the rest days and '1' the working days; each row ends with a
            // comma before the next one is appended.
            days.append(String.format("{workdate: '2026-03-%02d', datetype: '%s'},", d, weekday == 5 || weekday == 6 ? "3" : "1"));
        }
        // Project 8 has no createorg, for the error case. Task 51 has an empty predecessor row and
        // a successor row. Task 60 has no project.
        return "{bos_devportal_bizapp: [{id: 10, number: 'pmpd'}], bos_org: [{id: 1}], mpdm_timeunit: [{id: 3, number: 'day', calrate: 86400}],"
                + " mpdm_calendar: [{id: 9, createorg: 1, startdate: '2026-03-01', enddate: '2026-03-31', dateentry: [" + days + "]}],"
                + " pmpd_project: [{id: 7, number: 'P7', pjcale: 9, createorg: 1, timeunit: 3}, {id: 8, number: 'P8', pjcale: 9, timeunit: 3}],"
                + " pmts_wbs: [{id: 3, number: 'W3', projectnum: 7}],"
                + " pmts_task: [{id: 40, number: 'T40', projectnum: 7, firststartdate: '2026-03-16', planstartdate: '2026-03-02', planenddate: '2026-03-04', plantime: 2},"
                + "  {id: 50, number: 'T50', projectnum: 7, wbs: 3, durationunit: 3, planstartdate: '2026-03-09', planenddate: '2026-03-12',"
                + "   plantime: 3, prepositiontaskentry: [{id: 81, prepositiontask: 40, taskrelation: '1'}]},"
                + "  {id: 51, number: 'T51', projectnum: 7, durationunit: 3, planstartdate: '2026-03-09', planenddate: '2026-03-12', plantime: 3,"
                + "   firstenddate: '2026-03-12', totalfloattime: 3, prepositiontaskentry: [{id: 82}, {id: 83, prepositiontask: 40, taskrelation: '1'}],"
                + "   postpositiontaskentry: [{id: 84, postpositiontask: 40}]},"
                + "  {id: 60, number: 'T60', plantime: 2, planstartdate: '2026-03-09'}]}";
    }

    /**
     * Set by open(); transcript and store checks read this Host.
     */
    private Host host;

    /**
     * A new seed per call, so each test starts from the same tasks and calendar.
     */
    private FormView open(long task) {
        host = new Host().seed(seed());
        return host.open("pmts_task", "{pkId: " + task + "}");
    }

    private static String day(Object date) {
        // %tF %<tR reuses the one argument for date and hour:minute; anything that is not a Date
        // fails the cast.
        return String.format("%tF %<tR", (Date) date);
    }

    @Test
    public void theCalendarBoundsThePickers() {
        // Opening alone sets the picker bounds from the calendar's start and end dates.
        open(50);
        assertTrue(host.transcript().contains("mindate planstartdate = 2026-03-01"));
        assertTrue(host.transcript().contains("maxdate actualenddate = 2026-03-31"));
    }

    @Test
    public void aProjectGivesItsUnitTheEndOnItsCalendarAndDropsTheWbs() {
        // Task 60 starts with no project, so setting one must bring the duration unit and
        // recompute the end.
        FormView view = open(60);
        host.play(view, "{set: 'projectnum', value: 7}");
        assertEquals(3L, ((DynamicObject) view.getModel().getValue("durationunit")).getPkValue());
        // two working days from Monday the 9th
        assertEquals("2026-03-11 00:00", day(view.getModel().getValue("planenddate")));
        // The WBS field is expected to be empty after the project is set.
        assertNull(view.getModel().getValue("wbs"));
        assertTrue(host.transcript().contains("mindate planstartdate = 2026-03-01"));
        // a project without org cannot be checked against its calendar
        host.play(view, "{set: 'projectnum', value: 8}");
        // Project 8 lacks a creating org, so its calendar cannot be resolved and an error is shown
        // instead.
        assertTrue(host.transcript().contains("error: 创建组织为空。"));
    }

    @Test
    public void startAndDurationGiveTheEndAndTheEndGivesTheDuration() {
        FormView view = open(50);
        // Friday the 13th and three working days end on Wednesday the 18th
        host.play(view, "{set: 'planstartdate', value: '2026-03-13'}");
        // The end is exclusive at midnight: working days 13, 16 and 17 end at 00:00 on the 18th.
        assertEquals("2026-03-18 00:00", day(view.getModel().getValue("planenddate")));
        // The end picker's lower bound follows the new start.
        assertTrue(host.transcript().contains("mindate planenddate = 2026-03-13"));
        // From the 13th to the 20th the working days are 13, 16, 17, 18 and 19, which gives
        // plantime 5.
        host.play(view, "{set: 'planenddate', value: '2026-03-20'}");
        assertEquals(0, new BigDecimal(5).compareTo((BigDecimal) view.getModel().getValue("plantime")));
        // needtime is expected to equal plantime after an end change.
        assertEquals(0, new BigDecimal(5).compareTo((BigDecimal) view.getModel().getValue("needtime")));
    }

    @Test
    public void theDelayAfterAPredecessorFollowsTheStart() {
        FormView view = open(50);
        // Task 50's predecessor row points to task 40, which ends on the 4th.
        host.play(view, "{set: 'planstartdate', value: '2026-03-10'}");
        // finish to start: from the 4th to the 10th
        assertEquals(new BigDecimal("6.00"), view.getModel().getValue("predelayed", 0));
    }

    @Test
    public void aPredecessorRowWithoutATaskLeavesTheDelayOnTheNextRow() {
        // Task 51's row 0 (id 82) names no predecessor task, so no delay is computed for it.
        FormView view = open(51);
        host.play(view, "{set: 'planstartdate', value: '2026-03-10'}");
        assertEquals(new BigDecimal("6.00"), view.getModel().getValue("predelayed", 1));
    }

    @Test
    public void aSuccessorsStartGivesTheFreeFloatAndKeepsTheTotalFloat() {
        FormView view = open(51);
        // Clearing the successor must leave the field empty without an error.
        host.play(view, "{set: 'postpositiontask', value: null, row: 0}");
        assertNull(view.getModel().getValue("postpositiontask", 0));
        // Setting task 40 back triggers the float calculation from its first start on the 16th.
        host.play(view, "{set: 'postpositiontask', value: 40, row: 0}");
        // Total float is kept at the seeded 3, not recomputed from the successor.
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) view.getModel().getValue("totalfloattime")));
        assertEquals("from the end on 03-12 to the successor's start on 03-16", 0,
                new BigDecimal(4).compareTo((BigDecimal) view.getModel().getValue("freefloattime")));
    }

    @Test
    public void floatTimesAndProgressOfAMilestoneLikeTask() {
        FormView view = open(50);
        // Early start on the 9th and late start on the 11th give a total float of 11 − 9 = 2.
        host.play(view, "{set: 'firststartdate', value: '2026-03-09'}");
        host.play(view, "{set: 'laststartdate', value: '2026-03-11'}");
        assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) view.getModel().getValue("totalfloattime")));
        // With biztype 'B', finishpercent accepts only 0 or 100, so 50 is rejected with a tip and
        // the value is reset to 0.
        host.play(view, "{set: 'biztype', value: 'B'}");
        host.play(view, "{set: 'finishpercent', value: 50}");
        assertTrue(host.transcript().contains("tip: 实际完成百分比只能为0或100。"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("finishpercent")));
    }

    @Test
    public void savingOnARestDayAsksAndNoTakesTheNextWorkingDay() {
        FormView view = open(50);
        // Day 7 gives weekday index 5, a Saturday rest day.
        host.play(view, "{set: 'planstartdate', value: '2026-03-07'}");
        host.play(view, "{operation: 'save'}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("confirm [isStartExceedSave] YesNoCancel: 计划开始时间不在日历工作日")));
        // Answering No keeps the save going but moves the start to the next working day, Monday
        // the 9th; the store shows that the save happened.
        host.play(view, "{confirm: 'isStartExceedSave', result: 'No'}");
        assertEquals("2026-03-09 00:00", day(host.store().load("pmts_task", 50L).getDate("planstartdate")));
    }

    @Test
    public void withoutAProjectTheDurationIsNotCountedAndSavingSkipsTheCheck() {
        FormView view = open(60);
        // Task 60 has no project, so no calendar is found and the duration is not counted: the
        // user only gets a tip to pick a project.
        host.play(view, "{set: 'planenddate', value: '2026-03-13'}");
        assertTrue(host.transcript().contains("tip: 请选择项目。"));
        host.play(view, "{operation: 'save'}");
        // The save still runs, because the rest-day check is skipped when there is no project.
        assertTrue(host.transcript().contains("operation save"));
    }
}
