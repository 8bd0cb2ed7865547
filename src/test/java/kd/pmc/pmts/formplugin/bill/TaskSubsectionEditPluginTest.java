/*
 * Checks the subsection split of a task: the task form's tasksplit operation opens
 * pmts_task_subsection, whose rows divide the task's plan over the project calendar. data builds
 * task 20 with a ten-day plan from the 2nd to the 13th of March and a day unit of 86400 seconds.
 * open seeds that data, runs the split and returns the split form. Row dates are read back through
 * day, and saves are checked by loading task 20 from the store.
 */
package kd.pmc.pmts.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class TaskSubsectionEditPluginTest {
    /** The project calendar of March 2026: the weekends of the 7th/8th and 14th/15th are rest days. */
    private static String data(int finishpercent) {
        StringBuilder days = new StringBuilder();
        // Day type '3' marks a rest day and '1' a working day; only the first fifteen days get
        // rows, although the calendar runs to the 31st.
        for (int d = 1; d <= 15; d++) {
            days.append(String.format("{workdate: '2026-03-%02d', datetype: '%s'},", d, d == 7 || d == 8 || d == 14 || d == 15 ? "3" : "1"));
        }
        return "{bos_org: [{id: 1}], mpdm_timeunit: [{id: 3, number: 'day', calrate: 86400}],"
                + " mpdm_calendar: [{id: 9, createorg: 1, startdate: '2026-03-01', enddate: '2026-03-31', dateentry: [" + days + "]}],"
                + " pmpd_project: [{id: 7, number: 'P7', pjcale: 9, createorg: 1}],"
                + " pmts_task: [{id: 20, projectnum: 7, scheduletype: '1', planstartdate: '2026-03-02', planenddate: '2026-03-13', plantime: 10,"
                + " finishpercent: " + finishpercent + ", durationunit: 3}]}";
    }

    /** The split form of task 20, opened by the task's split. */
    private static FormView open(Host host, int finishpercent) {
        host.seed(data(finishpercent));
        host.play(host.open("pmts_task", "{pkId: 20}"), "{operation: 'tasksplit'}");
        // host.last returns the split form opened by the operation, not the task form it was
        // played on.
        return host.last("pmts_task_subsection");
    }

    private static String day(Object date) {
        return String.format("%tF %<tR", (Date) date);
    }

    @Test
    public void progressWithoutSubsectionsGivesOneRowInsideTheCalendar() {
        Host host = new Host();
        FormView view = open(host, 35);
        // The date pickers are bounded by the calendar's end and the task's plan start.
        assertTrue(host.transcript().contains("maxdate subplanstartdate = 2026-03-31"));
        assertTrue(host.transcript().contains("mindate subplanstartdate = 2026-03-02"));
        assertTrue(host.transcript().contains("column subsectionentry.subplantime sort = false"));
        assertEquals(7L, view.getModel().getValue("projectnumber"));
        // A task at 35% with no subsections gets one row of 10 × 35% = 3.50 days.
        assertEquals(new BigDecimal("3.50"), view.getModel().getValue("subplantime", 0));
        // From midnight on Monday the 2nd, three working days reach the 5th, and the half day adds
        // twelve hours.
        assertEquals("2026-03-05 12:00", day(view.getModel().getValue("subsubplanenddate", 0)));
        // The single row carries all the reported progress, so its own percentage is 100.
        assertEquals(100, ((Number) view.getModel().getValue("subfinishpercent", 0)).intValue());
    }

    @Test
    public void newRowsTakeTheRestOfThePlanAfterTheLastRowOnWorkingDays() {
        Host host = new Host();
        FormView view = open(host, 0);
        host.play(view, "{operation: 'newentry'}");
        assertEquals("2026-03-02 00:00", day(view.getModel().getValue("subplanstartdate", 0)));
        // A new row's finish percentage cannot be edited.
        assertEquals(false, view.enabled("subfinishpercent[0]"));
        host.play(view, "{set: 'subplantime', value: 4, row: 0}");
        // Four working days, the 2nd to the 5th, end at midnight on the 6th.
        assertEquals("2026-03-06 00:00", day(view.getModel().getValue("subsubplanenddate", 0)));
        host.play(view, "{operation: 'newentry'}");
        // Each following row starts one minute after the previous row's end.
        assertEquals("2026-03-06 00:01", day(view.getModel().getValue("subplanstartdate", 1)));
        // The new row takes the remaining 10 − 4 = 6 days.
        assertEquals(0, new BigDecimal(6).compareTo((BigDecimal) view.getModel().getValue("subplantime", 1)));
        // the weekend of the 7th and 8th does not count
        assertEquals("2026-03-16 00:01", day(view.getModel().getValue("subsubplanenddate", 1)));

        // a shorter second-to-last row gives the last row the rest of the plan
        host.play(view, "{set: 'subplantime', value: 3, row: 0}");
        // Row 1 is the last row, so it takes 10 − 3 = 7 days.
        assertEquals(0, new BigDecimal(7).compareTo((BigDecimal) view.getModel().getValue("subplantime", 1)));
        // a new end gives the row its working days and moves the next row, which keeps its duration
        host.play(view, "{set: 'subsubplanenddate', value: '2026-03-04', row: 0}");
        // The 2nd and 3rd are the working days before midnight of the 4th, giving 2.
        assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) view.getModel().getValue("subplantime", 0)));
        assertEquals("2026-03-04 00:01", day(view.getModel().getValue("subplanstartdate", 1)));
        // Seven working days from 00:01 on the 4th (the 4th to 6th and the 9th to 12th) end at
        // 00:01 on the 13th.
        assertEquals("2026-03-13 00:01", day(view.getModel().getValue("subsubplanenddate", 1)));
    }

    @Test
    public void endsBeforeStartsAndOverlapsAreRefused() {
        Host host = new Host();
        FormView view = open(host, 0);
        host.play(view, "{operation: 'newentry'}");
        host.play(view, "{set: 'subplantime', value: 4, row: 0}");
        host.play(view, "{operation: 'newentry'}");
        host.play(view, "{set: 'subplanstartdate', value: '2026-03-04', row: 1}");
        // A row 1 start on the 4th falls inside row 0, which ends on the 6th, so the start is
        // rejected with the overlap error.
        assertTrue(host.transcript().contains("error: 分段计划时间存在重叠，请重新调整。第1行。"));
        // the refused start leaves the row's end as it was
        assertEquals("2026-03-16 00:01", day(view.getModel().getValue("subsubplanenddate", 1)));
        host.play(view, "{set: 'subsubplanenddate', value: '2026-03-03', row: 1}");
        // An end on the 3rd lies before row 1's start on the 6th; the message gathers that check
        // together with the earlier overlap error.
        assertTrue(host.transcript().contains("message: 数据校验发生错误\n第2行的“分段时间”应早于“计划完成时间”。\n分段计划时间存在重叠，请重新调整。第1行。"));
        // The refused end leaves the duration at 6.
        assertEquals(0, new BigDecimal(6).compareTo((BigDecimal) view.getModel().getValue("subplantime", 1)));
    }

    @Test
    public void saveAsksRowByRowAboutRestDays() {
        Host host = new Host();
        FormView view = open(host, 0);
        host.play(view, "{operation: 'newentry'}");
        // The 7th is a Saturday rest day, so this start raises the start question on save.
        host.play(view, "{set: 'subplanstartdate', value: '2026-03-07', row: 0}");
        host.play(view, "{set: 'subplantime', value: 1, row: 0}");
        host.play(view, "{operation: 'newentry'}");
        // The 14th is also a rest day, so this end raises the end question after the start one.
        host.play(view, "{set: 'subsubplanenddate', value: '2026-03-14', row: 1}");
        host.play(view, "{operation: 'save'}");
        // Save asks about the rest-day start first; the end question only comes after that answer.
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("confirm [isStartExceedSave] YesNoCancel")));
        host.play(view, "{confirm: 'isStartExceedSave', result: 'No'}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("confirm [isEndExceedSave] YesNoCancel")));
        host.play(view, "{confirm: 'isEndExceedSave', result: 'Yes'}");
        DynamicObject stored = host.store().load("pmts_task", 20L);
        // No takes the next working day, Yes keeps the typed date
        assertEquals("2026-03-09 00:00", day(stored.getDynamicObjectCollection("subsectionentry").get(0).get("subplanstartdate")));
        assertEquals("2026-03-14 00:00", day(stored.getDynamicObjectCollection("subsectionentry").get(1).get("subsubplanenddate")));
        // the split is the task's: reopened, its plan is locked
        assertEquals(false, host.open("pmts_task", "{pkId: 20}").enabled("plantime"));
    }

    @Test
    public void aRowStartingAndEndingOnRestDaysIsSavedOnlyAfterBothAnswers() {
        Host host = new Host();
        FormView view = open(host, 0);
        host.play(view, "{operation: 'newentry'}");
        host.play(view, "{set: 'subplanstartdate', value: '2026-03-07', row: 0}");
        host.play(view, "{set: 'subsubplanenddate', value: '2026-03-08', row: 0}");
        host.play(view, "{operation: 'save'}");
        host.play(view, "{confirm: 'isStartExceedSave', result: 'No'}");
        // After only the start answer nothing has been written, because the save waits for the end
        // answer.
        assertTrue(host.store().load("pmts_task", 20L).getDynamicObjectCollection("subsectionentry").isEmpty());
        host.play(view, "{confirm: 'isEndExceedSave', result: 'No'}");
        DynamicObject row = host.store().load("pmts_task", 20L).getDynamicObjectCollection("subsectionentry").get(0);
        assertEquals("2026-03-09 00:00", day(row.get("subplanstartdate")));
        // No on the end also moves the Sunday end to Monday the 9th, so the start and the end
        // coincide.
        assertEquals("2026-03-09 00:00", day(row.get("subsubplanenddate")));
    }

    @Test
    public void submitGoesOnAsASubmitAfterTheRestDayAnswer() {
        Host host = new Host();
        FormView view = open(host, 0);
        host.play(view, "{operation: 'newentry'}");
        host.play(view, "{set: 'subplanstartdate', value: '2026-03-08', row: 0}");
        host.play(view, "{set: 'subplantime', value: 1, row: 0}");
        host.play(view, "{operation: 'submit'}");
        host.play(view, "{confirm: 'isStartExceedSave', result: 'Yes'}");
        // After the answer, the interrupted operation goes on as a submit rather than a plain
        // save.
        assertTrue(host.transcript().contains("operation submit"));
        // Yes keeps the Sunday start as typed.
        assertEquals("2026-03-08 00:00", day(host.store().load("pmts_task", 20L)
                .getDynamicObjectCollection("subsectionentry").get(0).get("subplanstartdate")));
    }

    @Test
    public void cancelTellsTheTaskWhetherSubsectionsRemain() {
        Host host = new Host();
        FormView view = open(host, 0);
        host.play(view, "{click: 'btncancel'}");
        // With no rows, cancel returns 'empty' to the task and closes the form.
        assertEquals("empty", view.returnData());
        assertTrue(view.isClosed());
        Host other = new Host();
        FormView withRow = open(other, 35);
        other.play(withRow, "{click: 'btncancel'}");
        // The 35% case opens with one generated row, so cancel returns 'notEmpty'.
        assertEquals("notEmpty", withRow.returnData());
    }
}
