/*
 * Drives the task bill form through Host scripts against the DATA fixture and checks what the form
 * plugin derives. This covers defaults inherited from project 7 when a task is created from a
 * filtered list, values and locks on stored tasks 20 to 22, date and duration arithmetic, document
 * and resource rows, org and picker filtering, and the page-cache hand-off of imported
 * deliverables. Each test seeds a fresh Host, so nothing carries over between tests. Within a test
 * the play calls run in order, and later assertions depend on the values that earlier steps set.
 */
package kd.pmc.pmts.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import standin.FormView;
import standin.Host;

public class PmtsTaskBillPluginTest {
    /**
     * Fixture shared by every test. Project 7 supplies the calendar, time unit, schedule, percent
     * type, priority and work centre that new tasks inherit. WBS 5 and 6 both belong to project 7,
     * but only 5 is a cost object and carries orgs and a responsible person. Task types 40 and 41
     * differ in machining type. The three relations link org 10 to orgs 13, 12 and 10 under
     * different view types. Tasks 20, 21 and 22 give a status-B task with stop rows, a split timed
     * task and a task of plan type 3.
     */
    private static final String DATA = "{bos_user: [{id: 1, number: 'U1'}], bos_devportal_bizapp: [{id: 10, number: 'pmpd'}],"
            + " bos_org: [{id: 10, fisaccounting: true, fisinventory: true, fisproduce: true}, {id: 12, fispurchase: true}, {id: 13}],"
            + " bos_org_relation: [{id: 1, fromorg: 10, fromviewtype: '10', toviewtype: '04', toorg: 13},"
            + " {id: 2, fromorg: 10, fromviewtype: '05', toviewtype: '02', toorg: 12}, {id: 3, fromorg: 10, fromviewtype: '10', toviewtype: '05', toorg: 10}],"
            + " mpdm_timeunit: [{id: 1, number: 'day', calrate: 86400}], mpdm_calendar: [{id: 100}], mpdm_workcentre: [{id: 60}],"
            + " pmbd_plantype: [{id: 2}, {id: 3}], bd_attachment: [{id: 500}],"
            + " pmpd_project: [{id: 7, number: 'P7', createorg: 10, pjcale: 100, timeunit: 1, planstartdate: '2026-03-02', scheattr: '1',"
            + " workdaytype: 'A', jobcomppertype: 'B', resballevel: 3, workcenter: 60}],"
            + " pmts_wbs: [{id: 5, number: 'W01', projectnum: 7, accountingorg: 10, costobj: true, responsorg: 10, responspersonsys: 1},"
            + " {id: 6, number: 'W02', projectnum: 7, costobj: false}],"
            + " fmm_tasktypedef: [{id: 40, machiningtype: 'IN', allowrelselfpart: true, reportmethod: '1008'}, {id: 41, machiningtype: 'OUT'}],"
            + " pmts_task: [{id: 20, number: 'T20&1', projectnum: 7, plantype: 2, status: 'B', scheduletype: '3',"
            + " stoptask_entry: [{stoptime: '2026-03-09'}, {}, {stoptime: '2026-03-03'}]},"
            + " {id: 21, number: 'T21', projectnum: 7, plantype: 2, scheduletype: '1', plantime: 4, durationunit: 1,"
            + " planstartdate: '2026-03-02', planenddate: '2026-03-06', finishpercent: 0, subsectionentry: [{subplanstartdate: '2026-03-02'}]},"
            + " {id: 22, number: 'T22', projectnum: 7, plantype: 3}],"
            + " pmpd_projectdeliverables: [{id: 80, project: 7, billstatus: 'C', entryentity: [{deliverytype: 'B', filename: 'plan.pdf', attachment: [{fbasedataid: 500}]},"
            + " {deliverytype: 'A', filename: 'note.txt'}]}]}";

    /** A new task opened from the task list filtered on project 7 and plan type 2. */
    private static FormView newTask(Host host) {
        // The list is opened as user 1 in org 10; its two filters give it the project and plan
        // type that the new form is expected to pick up.
        FormView list = host.open("pmts_task_list", "{user: 1, org: 10}");
        host.play(list, "{controlFilter: 'projectnum.id', value: [7]}");
        host.play(list, "{controlFilter: 'plantype.id', value: [2]}");
        host.play(list, "{operation: 'new'}");
        // last yields the pmts_task form that the new operation opened, not the list itself.
        return host.last("pmts_task");
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        // Keeps the order of the picker rows, so comparing with List.of also checks ordering.
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static Object id(Object record) {
        // Returns null for an empty base-data field instead of failing the cast, which the
        // assertNull checks rely on.
        return record == null ? null : ((DynamicObject) record).getPkValue();
    }

    @Test
    public void aNewTaskFromTheListTakesTheProjectsSettings() {
        FormView view = newTask(new Host().seed(DATA));
        IDataModel model = view.getModel();
        assertEquals(7L, id(model.getValue("projectnum")));
        assertEquals(2L, id(model.getValue("plantype")));
        // Schedule type, percent type, priority and duration unit match project 7's scheattr '1',
        // jobcomppertype 'B', resballevel 3 and timeunit 1.
        assertEquals("1", model.getValue("scheduletype"));
        assertEquals("B", model.getValue("percenttype"));
        assertEquals(3L, ((Number) model.getValue("priority")).longValue());
        assertEquals(1L, id(model.getValue("durationunit")));
    }

    @Test
    public void aWbsGivenByTheOpenerBringsItsOwnerAndTheCalendar() {
        Host host = new Host().seed(DATA);
        FormView list = host.open("pmts_task_list", "{}");
        host.play(list, "{controlFilter: 'projectnum.id', value: [7]}");
        // The task form is opened from the list through a BillShowParameter, with the WBS passed
        // as a string custom parameter.
        kd.bos.bill.BillShowParameter show = new kd.bos.bill.BillShowParameter();
        show.setFormId("pmts_task");
        show.setCustomParam("wbs", "5");
        list.showForm(show);
        IDataModel model = host.last("pmts_task").getModel();
        // The string '5' comes back as WBS record 5; responspersonsys 1 is WBS 5's person and
        // taskcalendar 100 is project 7's pjcale.
        assertEquals(5L, id(model.getValue("wbs")));
        assertEquals(1L, id(model.getValue("responspersonsys")));
        assertEquals(100L, id(model.getValue("taskcalendar")));
    }

    @Test
    public void aStoredTaskIsShownTrimmedSortedAndLockedByItsState() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmts_task", "{pkId: 20}");
        IDataModel model = view.getModel();
        // The stored number 'T20&1' is shown cut off before the '&'.
        assertEquals("T20", model.getValue("number"));
        DynamicObjectCollection stops = model.getEntryEntity("stoptask_entry");
        // Of the three stored stop rows, the one without a stoptime is dropped and the other two
        // are ordered earliest first, so row 0 holds the earlier day.
        assertEquals(2, stops.size());
        assertEquals("2026-03-03", String.format("%tF", stops.get(0).getDate("stoptime")));
        // Task 20 has no work centre of its own; 60 is project 7's.
        assertEquals(60L, id(model.getValue("workcenter")));
        // With status 'B' and schedule type '3', task 20 is expected to lock its document rows and
        // its project and to hide splitting.
        assertEquals(false, view.enabled("addline_doc"));
        assertEquals(false, view.enabled("projectnum"));
        assertEquals(false, view.visible("tasksplit"));
        // Task 21 has a subsection row, so its plan time is expected to be read-only while the
        // next-task delete stays enabled.
        FormView split = host.open("pmts_task", "{pkId: 21}");
        assertEquals(false, split.enabled("plantime"));
        assertEquals(true, split.enabled("delline_next"));
    }

    @Test
    public void datesFromTheOpenerGiveTheDuration() {
        Host host = new Host().seed(DATA);
        // startdate and enddate arrive as epoch milliseconds three days apart; in the project's
        // day unit (calrate 86400 seconds) that is plantime 3, which replaces task 21's stored 4.
        FormView timed = host.open("pmts_task", "{pkId: 21, params: {startdate: " + ms("2026-03-02") + ", enddate: " + ms("2026-03-05") + "}}");
        // compareTo rather than equals, so the BigDecimal's scale does not matter.
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) timed.getModel().getValue("plantime")));
    }

    /** Epoch milliseconds of a day, as the gantt passes them. */
    private static long ms(String day) {
        // valueOf reads the day as midnight in the JVM's default time zone.
        return java.sql.Date.valueOf(day).getTime();
    }

    @Test
    public void unitScheduleTypeAndProgressMoveTheDates() {
        Host host = new Host().seed(DATA);
        FormView view = newTask(host);
        IDataModel model = view.getModel();
        host.play(view, "{set: 'plantime', value: 2}");
        host.play(view, "{set: 'timeunit', value: '2'}");
        // Plantime 2 in time unit '2' is expected to end fourteen days after project 7's plan
        // start.
        assertEquals("2026-03-16", String.format("%tF", model.getValue("planenddate")));
        host.play(view, "{set: 'executestatus', value: '2'}");
        host.play(view, "{set: 'actualstartdate', value: '2026-03-02'}");
        host.play(view, "{set: 'finishpercent', value: 75}");
        // The expected actual date, a day and a half after the actual start, is 75 % of 2 days,
        // that is 36 hours.
        assertEquals("2026-03-03 12:00", String.format("%tF %<tR", model.getValue("actualdate")));
        // Schedule type '3', the type task 20 is stored with, zeroes the plan time and locks it.
        host.play(view, "{set: 'scheduletype', value: '3'}");
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("plantime")));
        assertEquals(false, view.enabled("plantime"));
    }

    @Test
    public void remainingDatesOutOfOrderAreRefused() {
        Host host = new Host().seed(DATA);
        FormView view = newTask(host);
        IDataModel model = view.getModel();
        host.play(view, "{set: 'nfirstenddate', value: '2026-03-05'}");
        // A remaining earliest start later than the earliest end set just before is rejected, and
        // the field is left empty; the end is set first so there is something to compare with.
        host.play(view, "{set: 'nfirststartdate', value: '2026-03-06'}");
        assertNull(model.getValue("nfirststartdate"));
        host.play(view, "{set: 'nlaststartdate', value: '2026-03-05'}");
        // Likewise a remaining latest end before the latest start is cleared; each refusal leaves
        // its own message in the transcript.
        host.play(view, "{set: 'nlastenddate', value: '2026-03-04'}");
        assertNull(model.getValue("nlastenddate"));
        assertTrue(host.transcript().containsAll(List.of("message: 尚需最早开始日期必须早于尚需最早结束日期。",
                "message: 尚需最晚结束日期必须晚于尚需最晚开始日期。")));
    }

    @Test
    public void anAttachmentStampsItsDocumentRow() {
        Host host = new Host().seed(DATA);
        FormView view = newTask(host);
        IDataModel model = view.getModel();
        // Typing a number by hand is expected to switch off automatic numbering.
        host.play(view, "{set: 'number', value: 't01'}");
        assertEquals(false, model.getValue("isautonumber"));
        // The toolbar item click is where the number is checked; the operation that follows adds
        // the row.
        host.play(view, "{item: 'addline_doc', toolbar: 'tabap2'}");
        host.play(view, "{operation: 'addline_doc'}");
        // Document numbers are the upper-cased task number, '-WD-' and a six-digit sequence, so
        // 't01' gives 'T01-WD-000001' for the first row.
        assertEquals("T01-WD-000001", model.getValue("docnumber", 0));
        host.play(view, "{set: 'attachment', value: [500], row: 0}");
        // An attachment marks the row done ('2') and stamps the current user 1 as uploader.
        assertEquals("2", model.getValue("donestatus", 0));
        assertEquals(1L, id(model.getValue("uploadperson", 0)));
        host.play(view, "{set: 'attachment', value: [], row: 0}");
        // Emptying the attachment sets the status back to '1' and clears the upload date.
        assertEquals("1", model.getValue("donestatus", 0));
        assertNull(model.getValue("uploaddate", 0));
    }

    @Test
    public void noDocumentRowBeforeTheTaskHasANumber() {
        Host host = new Host().seed(DATA);
        FormView view = newTask(host);
        host.play(view, "{item: 'addline_doc', toolbar: 'tabap2'}");
        // Without a number the item is cancelled and a tip is placed on the number field.
        assertTrue(host.transcript().containsAll(List.of("field tip number Error: 请先录入编码", "item addline_doc cancelled")));
    }

    @Test
    public void resourceRowsFollowTheirTypeAndSumTheHours() {
        Host host = new Host().seed(DATA);
        FormView view = newTask(host);
        IDataModel model = view.getModel();
        // Two empty resource rows; row 0 is given a person before its type changes.
        host.play(view, "{operation: 'addline_hm'}");
        host.play(view, "{operation: 'addline_hm'}");
        host.play(view, "{set: 'hsusersys', value: 1, row: 0}");
        host.play(view, "{set: 'hstype', value: 'B', row: 0}");
        // Changing the type to 'B' drops the person already chosen and swaps which of role and
        // person can be edited in that row.
        assertNull(model.getValue("hsusersys", 0));
        assertEquals(true, view.enabled("hsrole[0]"));
        assertEquals(false, view.enabled("hsusersys[0]"));
        host.play(view, "{set: 'hsplanabilitytime', value: 2, row: 0}");
        host.play(view, "{set: 'hsplanneedtime', value: 1.5, row: 1}");
        // The expected planhours is 2 from row 0 plus 1.5 from row 1, that is 3.5; after row 1 is
        // deleted only row 0's 2 remains.
        assertEquals(0, new BigDecimal("3.5").compareTo((BigDecimal) model.getValue("planhours")));
        host.play(view, "{select: 'hmresourcesentity', rows: [1]}");
        host.play(view, "{operation: 'delline_hm'}");
        assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) model.getValue("planhours")));
    }

    @Test
    public void clearingTheProjectClearsTheWbsAndAnotherPlanTypeTheLinks() {
        Host host = new Host().seed(DATA);
        FormView view = newTask(host);
        IDataModel model = view.getModel();
        host.play(view, "{set: 'wbs', value: 5}");
        // The predecessor row is created straight on the model rather than played, only so that
        // the plan-type change has a row to remove.
        model.createNewEntryRow("prepositiontaskentry");
        // Plan type 3 differs from the 2 the task was created under, so every predecessor row
        // goes.
        host.play(view, "{set: 'plantype', value: 3}");
        assertEquals(0, model.getEntryRowCount("prepositiontaskentry"));
        // Clearing the project also clears the WBS, and with it the accounting org that the WBS
        // supplied.
        host.play(view, "{set: 'projectnum', value: null}");
        assertNull(model.getValue("wbs"));
        assertNull(model.getValue("accountorg"));
    }

    @Test
    public void theWbsAndTheTaskTypeGiveTheOrgs() {
        Host host = new Host().seed(DATA);
        FormView view = newTask(host);
        IDataModel model = view.getModel();
        host.play(view, "{set: 'wbs', value: 5}");
        // Accounting and shipping org both come out as WBS 5's org 10; the executing org stays
        // empty until a task type is set.
        assertEquals(10L, id(model.getValue("accountorg")));
        assertEquals(10L, id(model.getValue("shippingorg")));
        assertNull(model.getValue("executingorg"));
        // Task type 40 ('IN') fills the executing org and shows the resource tab; 41 ('OUT')
        // empties it again and hides the work centre.
        host.play(view, "{set: 'tasktypedef', value: 40}");
        assertEquals(10L, id(model.getValue("executingorg")));
        assertEquals(true, view.visible("tab_resourcesallocation"));
        host.play(view, "{set: 'tasktypedef', value: 41}");
        assertNull(model.getValue("executingorg"));
        assertEquals(false, view.visible("workcentre"));
    }

    @Test
    public void pickersKeepToTheProjectAndTheWbs() {
        Host host = new Host().seed(DATA);
        FormView view = newTask(host);
        // Only WBS 5 is offered: WBS 6 belongs to the same project but has costobj false.
        assertEquals(List.of(5L), ids(host.f7(view, "wbs")));
        // Predecessor candidates are the tasks of project 7 with plan type 2, so 22 (plan type 3)
        // is left out, and so is the unsaved new task.
        assertEquals(List.of(20L, 21L), ids(host.f7(view, "prepositiontask")));
        // Before a WBS is set the shipping-org picker yields nothing and shows an error.
        assertTrue(host.f7(view, "shippingorg").isEmpty());
        assertTrue(host.transcript().contains("error: 请先录入WBS，任务必须指定对应的WBS！"));
        host.play(view, "{set: 'wbs', value: 5}");
        assertEquals(List.of(10L), ids(host.f7(view, "shippingorg")));
        host.play(view, "{set: 'tasktypedef', value: 40}");
        // Executing-org candidates follow the task type: 13 is the target of relation 1 from org
        // 10 and 12 the target of relation 2, so types 40 and 41 select different relations.
        assertEquals(List.of(13L), ids(host.f7(view, "executingorg")));
        host.play(view, "{set: 'tasktypedef', value: 41}");
        assertEquals(List.of(12L), ids(host.f7(view, "executingorg")));
    }

    @Test
    public void withoutAProjectNoPickerOpens() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmts_task", "{}");
        // A task with no project cancels both pickers after an empty-project error.
        assertTrue(host.f7(view, "wbs").isEmpty());
        assertTrue(host.f7(view, "postpositiontask").isEmpty());
        assertTrue(host.transcript().containsAll(List.of("error: 项目号不能为空。", "F7 wbs cancelled", "F7 postpositiontask cancelled")));
    }

    @Test
    public void deliverablesOfTheProjectBecomeDocumentRows() {
        Host host = new Host().seed(DATA);
        FormView view = newTask(host);
        host.play(view, "{item: 'import_doc', toolbar: 'tabap2'}");
        // The deliverable list is opened filtered on delivery type B.
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("show form") && l.contains("of pmpd_projectdeliverables")
                && l.contains("entryentity.deliverytype = B")));
        // Closing the list with deliverable 80 adds only its type-B entry: one row with its file
        // name, the deliverable id and attachment 500.
        host.play(view, "{closed: 'importDevls', rows: [80]}");
        IDataModel model = view.getModel();
        assertEquals(1, model.getEntryRowCount("documententry"));
        assertEquals("plan.pdf", model.getValue("docname", 0));
        assertEquals(80L, ((Number) model.getValue("deliverablesid", 0)).longValue());
        assertEquals(500L, id(((DynamicObjectCollection) model.getValue("attachment", 0)).get(0).get("fbasedataid")));
        // addIds holds a JSON array of the ids as strings.
        assertEquals("[\"80\"]", view.getPageCache().get("addIds"));
    }

    @Test
    public void savingHandsOverDeletedDeliverablesAndCloseReturnsTheRefresh() {
        Host host = new Host().seed(DATA);
        FormView view = newTask(host);
        // The import is simulated by closing the list directly, without opening it first.
        host.play(view, "{closed: 'importDevls', rows: [80]}");
        host.play(view, "{select: 'documententry', rows: [0]}");
        host.play(view, "{operation: 'delline_doc'}");
        // Deleting an imported row records its deliverable in delIds as a numeric array; the save
        // then sets the entry to an empty string.
        assertEquals("[80]", view.getPageCache().get("delIds"));
        host.play(view, "{set: 'number', value: 'T30'}");
        host.play(view, "{operation: 'save'}");
        assertEquals("", view.getPageCache().get("delIds"));
        host.play(view, "{item: 'bar_close', toolbar: 'bar_close'}");
        // Closing after the changes returns 'isRefresh' to the opener.
        assertEquals("isRefresh", view.returnData());
    }

    @Test
    public void deletedDeliverablesAddUpUntilTheSave() {
        Host host = new Host().seed(DATA);
        FormView view = newTask(host);
        host.play(view, "{closed: 'importDevls', rows: [80]}");
        host.play(view, "{set: 'number', value: 'T30'}");
        host.play(view, "{operation: 'addline_doc'}");
        host.play(view, "{select: 'documententry', rows: [0]}");
        host.play(view, "{operation: 'delline_doc'}");
        // Row 0 is now the hand-added row, which has no deliverable, so deleting it must keep the
        // 80 recorded by the first delete.
        host.play(view, "{select: 'documententry', rows: [0]}");
        host.play(view, "{operation: 'delline_doc'}");
        assertEquals("[80]", view.getPageCache().get("delIds"));
    }

    @Test
    public void aUnitWithoutAProjectLeavesThePlanEnd() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmts_task", "{}");
        // With no project there is no plan start, so setting the time unit leaves the plan end
        // empty.
        host.play(view, "{set: 'plantime', value: 2}");
        host.play(view, "{set: 'timeunit', value: '2'}");
        assertNull(view.getModel().getValue("planenddate"));
    }

    @Test
    public void deletingReturnsTheRefreshToTheList() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmts_task", "{pkId: 22}");
        // Task 22 is removed from the store and the form returns 'isRefresh'.
        host.play(view, "{operation: 'delete'}");
        assertEquals("isRefresh", view.returnData());
        assertNull(host.store().load("pmts_task", 22L));
    }

    @Test
    public void splittingOpensTheSplitFormOrSaysWhyNot() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmts_task", "{pkId: 21}");
        // Task 21 has a plan time, so the split opens the subsection form on its pk.
        host.play(view, "{operation: 'tasksplit'}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("show form pmts_task_subsection") && l.contains("pkId 21")));
        // Closing the split form with data 'empty' unlocks the plan time again.
        host.play(view, "{closed: 'tasksplit', data: 'empty'}");
        assertEquals(true, view.enabled("plantime"));
        FormView none = host.open("pmts_task", "{pkId: 22}");
        // Task 22 has no plan time, so the split stops with a tip.
        host.play(none, "{operation: 'tasksplit'}");
        assertTrue(host.transcript().contains("tip: 无工期任务无需拆分。"));
    }

    @Test
    public void aCopyDropsTheStops() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmts_task", "{pkId: 20}");
        // The copy opens as a new pmts_task form, and task 20's stop rows are not carried over.
        host.play(view, "{operation: 'copy'}");
        assertEquals(0, host.last("pmts_task").getModel().getEntryRowCount("stoptask_entry"));
    }
}
