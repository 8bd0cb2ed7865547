/*
 * Tests drive the single-project form pmpd_project through a Host seeded from a shared fixture.
 * They cover the defaults taken from the org, the finance values a project kind brings, and
 * periods counted against the calendar. They also cover the submit questions for non-working
 * dates, the contract, order and demand-source pickers, file scheme choices, and form shaping.
 * Assertions read model values from the view, transcript lines, or records reloaded from the
 * store. Several tests seed extra records or edit the fixture text with replace, so each case
 * differs from the base in one place only.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class ProjectPluginTest {
    /**
     * Org 100 has fisaccounting true. Calendar 9 belongs to org 100 and covers 2024, with entries
     * for 03-02 and 03-03 of type 4, 03-04 and 03-06 of type 1, and 03-05 of type 2. Calendar 10
     * belongs to org 101, covers only 2025 and has no entries. P1 runs from 03-02 to 03-06 for
     * customer 50, has one empty contract row, and has a demand row of type B with bill id 0.
     */
    private static final String DATA = "{bos_org: [{id: 100, fisaccounting: true}, {id: 101}], mpdm_timeunit: [{id: 3, number: 'day', calrate: 86400}],"
            + " mpdm_calendar: [{id: 9, createorg: 100, type: 'A', status: 'C', isfault: true, startdate: '2024-01-01', enddate: '2024-12-31',"
            + " dateentry: [{workdate: '2024-03-02', datetype: '4'}, {workdate: '2024-03-03', datetype: '4'}, {workdate: '2024-03-04', datetype: '1'},"
            + " {workdate: '2024-03-05', datetype: '2'}, {workdate: '2024-03-06', datetype: '1'}]},"
            + " {id: 10, createorg: 101, isfault: true, startdate: '2025-01-01', enddate: '2025-12-31', dateentry: []}],"
            + " bd_customer: [{id: 50}], conm_salcontract: [{id: 60, customer: 50}], sm_salorder: [{id: 70, customer: 50, comment: 'spare parts'}],"
            + " pmpd_project: [{id: 1, number: 'P1', createorg: 100, pjcale: 9, timeunit: 3, status: 'A', expstartdate: '2024-03-02',"
            + " expfinshdate: '2024-03-06', customer: 50, jobcodepreincre: 5, entryentity: [{saleconstractno: ''}], demandsourceentry: [{demandsourcetype: 'B', demandsourcebillid: 0}]}]}";

    /**
     * Each call gives a new host, so tests never share store or transcript.
     */
    private static Host host() {
        return new Host().seed(DATA);
    }

    @Test
    public void newProjectTakesTheOrgsCalendarAccountingOrgAndHourTypes() {
        Host host = host();
        // Only the org is passed in. The test expects calendar 9 because it belongs to org 100,
        // and expects org 100 as its own accounting org. It also expects six hour-type rows and
        // projecttype B on the fixed-project form.
        FormView view = host.open("pmpd_project", "{org: 100}");
        assertEquals(9L, ((DynamicObject) view.getModel().getValue("pjcale")).getPkValue());
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("accountorg")).getPkValue());
        assertEquals(6, view.getModel().getEntryRowCount("entryentity_hour"));
        assertEquals("售卖工时", view.getModel().getValue("hourtype", 5));
        assertEquals("B", host.open("pmpd_fixproject", "{org: 101}").getModel().getValue("projecttype"));
    }

    @Test
    public void projectTypeBringsItsFinanceRule() {
        // Kind 5 has the only calc rule, so picking it is expected to copy that rule's accounting
        // org, exchange-rate table and fee carry-over mode. Kind 6 has no rule, and switching to
        // it is expected to reset exchangetype to "0".
        Host host = host().seed("{bd_projectkind: [{id: 5}, {id: 6}], bd_currency: [{id: 1}], bd_exratetable: [{id: 4}], bd_projectcalcrule: [{id: 1,"
                + " projectkind: 5, billstatus: 'C', org: 101, currency: 1, exratetable: 4, costcarryovermode: 'A', feecarryovermode: 'B', exchangetype: '1'}]}");
        FormView view = host.open("pmpd_project", "{org: 100}");
        host.play(view, "{set: 'pjtype', value: 5}");
        assertEquals(101L, ((DynamicObject) view.getModel().getValue("accountorg")).getPkValue());
        assertEquals(4L, ((DynamicObject) view.getModel().getValue("exratetable")).getPkValue());
        assertEquals("B", view.getModel().getValue("feecarrymethod"));
        host.play(view, "{set: 'pjtype', value: 6}");
        assertEquals("0", view.getModel().getValue("exchangetype"));
    }

    @Test
    public void orgChangeBringsItsDefaultCalendarAndWarnsOfDatesOutsideIt() {
        Host host = host();
        FormView view = host.open("pmpd_project", "{pkId: 1}");
        // Calendar 10 spans 2025 only. Its start becomes the earliest allowed planned start, and
        // both 2024 planned dates are expected to be reported as out of range.
        host.play(view, "{set: 'createorg', value: 101}");
        assertEquals(10L, ((DynamicObject) view.getModel().getValue("pjcale")).getPkValue());
        assertTrue(host.transcript().containsAll(List.of("mindate expstartdate = 2025-01-01", "error: 计划开始日期超出日历范围，修改成日历范围内方可提交。",
                "error: 计划完成日期超出日历范围，修改成日历范围内方可提交。")));
    }

    @Test
    public void periodsLeaveOutTheCalendarsRestDays() {
        Host host = host();
        FormView view = host.open("pmpd_project", "{pkId: 1}");
        // 2024-03-02 (rest) moves to 03-04; 03-04..03-06 is three days less the half day of 03-05
        assertEquals(0, new BigDecimal("2.5").compareTo((BigDecimal) view.getModel().getValue("estperiod")));
        // With the create org cleared, recalculating after a finish-date change is expected to
        // report the empty org error.
        host.play(view, "{set: 'createorg', value: null}");
        host.play(view, "{set: 'expfinshdate', value: '2024-03-05'}");
        assertTrue(host.transcript().contains("error: 创建组织为空。"));
    }

    @Test
    public void periodsInWeeksOrWithoutATimeUnitStayInRange() {
        // The replace points P1 at unit 4, and the second seed adds that unit: a week of 604800
        // seconds, which is 7 × 86400. The half day is 0.5 / 7 ≈ 0.0714 week, so 0.43 − 0.0714 =
        // 0.3586. The comparison is made at 4 places so the longer scale of the result does not
        // matter.
        FormView weeks = new Host().seed(DATA.replace("timeunit: 3", "timeunit: 4")).seed("{mpdm_timeunit: [{id: 4, number: 'week', calrate: 604800}]}")
                .open("pmpd_project", "{pkId: 1}");
        // 3 days rounded to 0.43 week, less the half day of 03-05
        assertEquals(0, new BigDecimal("0.3586").compareTo(((BigDecimal) weeks.getModel().getValue("estperiod")).setScale(4, java.math.RoundingMode.HALF_UP)));
        // Removing "timeunit: 3, " leaves P1 with no unit, and its period is then expected to be
        // zero.
        FormView noUnit = new Host().seed(DATA.replace("timeunit: 3, ", "")).open("pmpd_project", "{pkId: 1}");
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) noUnit.getModel().getValue("estperiod")));
    }

    @Test
    public void submitNoWithTheNextWorkDayOutsideTheCalendarKeepsTheEnteredDate() {
        // Calendar 11 ends on 03-31, a type 4 day. Its next type 1 entry, 04-01, lies past that
        // end date. The second seed adds P2 beside the fixture's P1.
        Host host = host().seed("{mpdm_calendar: [{id: 11, createorg: 100, startdate: '2024-01-01', enddate: '2024-03-31', dateentry: [{workdate: '2024-03-04',"
                + " datetype: '1'}, {workdate: '2024-03-31', datetype: '4'}, {workdate: '2024-04-01', datetype: '1'}]}],"
                + " pmpd_project: [{id: 2, number: 'P2', createorg: 100, pjcale: 11, timeunit: 3, status: 'A', expstartdate: '2024-03-04', expfinshdate: '2024-03-31'}]}");
        FormView view = host.open("pmpd_project", "{pkId: 2}");
        host.play(view, "{operation: 'submit'}");
        host.play(view, "{confirm: 'isEndExceed', result: 'No'}");
        assertTrue(host.transcript().contains("saved pmpd_project#2"));
    }

    @Test
    public void submitOnARestDayAsksAndNoMovesToTheNextWorkDay() {
        Host host = host();
        FormView view = host.open("pmpd_project", "{pkId: 1}");
        // P1 starts on 03-02, so submitting is expected to ask a YesNoCancel question and cancel
        // the submit until it is answered. After No, the start is expected to move to 03-04,
        // skipping 03-03, which is also type 4, and the project is saved.
        host.play(view, "{operation: 'submit'}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("confirm [isStartExceed] YesNoCancel: 计划开始日期不在日历工作日，是否按当前日期继续提交？")));
        assertTrue(host.transcript().contains("operation submit cancelled"));
        host.play(view, "{confirm: 'isStartExceed', result: 'No'}");
        assertTrue(host.transcript().containsAll(List.of("value expstartdate = 2024-03-04", "saved pmpd_project#1")));
    }

    @Test
    public void submitYesKeepsTheEnteredDate() {
        Host host = host();
        FormView view = host.open("pmpd_project", "{pkId: 1}");
        host.play(view, "{operation: 'submit'}");
        host.play(view, "{confirm: 'isStartExceed', result: 'Yes'}");
        assertTrue(host.transcript().contains("saved pmpd_project#1"));
        // The stored date is formatted so that only the day is compared, not the time of day.
        assertEquals("2024-03-02", new java.text.SimpleDateFormat("yyyy-MM-dd").format(host.store().load("pmpd_project", 1L).get("expstartdate")));
    }

    @Test
    public void salesContractAndOrderPicksFillTheContractRow() {
        Host host = host();
        FormView view = host.open("pmpd_project", "{pkId: 1}");
        // The contract picker is expected to filter on P1's customer, 50. The rows returned on
        // close carry number and name, and these fill row 0 of the contract grid.
        host.play(view, "{click: 'saleconstractno'}");
        assertTrue(host.transcript().contains("show form bos_list ADDNEW of conm_salcontractf7 where [billstatus = C and validstatus = B, customer = 50]"));
        host.play(view, "{closed: 'saleconstractno', rows: [{id: 60, number: 'SC-60', name: 'Overhaul'}]}");
        host.play(view, "{click: 'saleorderno'}");
        host.play(view, "{closed: 'saleorderno', rows: [{id: 70, number: 'SO-70'}]}");
        assertEquals("SC-60", view.getModel().getValue("saleconstractno", 0));
        assertEquals("Overhaul", view.getModel().getValue("saleconstractname", 0));
        assertEquals(70L, ((DynamicObject) view.getModel().getValue("saleorder", 0)).getPkValue());
    }

    @Test
    public void demandSourceOrderFillsTheRowAndAChangedTypeClearsIt() {
        Host host = host();
        FormView view = host.open("pmpd_project", "{pkId: 1}");
        // The row is selected first so that the picker knows which demand row it serves. Its
        // filter is expected to leave out bill ids already used in demand rows, here the row's own
        // 0.
        host.play(view, "{select: 'demandsourceentry', rows: [0]}");
        host.play(view, "{click: 'demandbillno'}");
        assertTrue(host.transcript().contains("show form bos_list ADDNEW of sm_salorder_f7 where"
                + " [billstatus = C and closestatus != B and biztypeid = 2444350128325150720, id not in [0]]"));
        // Picking order 70 is expected to copy the order's comment and customer into the row.
        // Changing the row's type afterwards is expected to blank the bill number and clear the
        // customer.
        host.play(view, "{closed: 'demandsourceentry:saleorderno', rows: [{id: 70, number: 'SO-70'}]}");
        assertEquals("spare parts", view.getModel().getValue("demandbillname", 0));
        assertEquals(50L, ((DynamicObject) view.getModel().getValue("demandcustomer", 0)).getPkValue());
        host.play(view, "{set: 'demandsourcetype', value: 'A', row: 0}");
        assertEquals("", view.getModel().getValue("demandbillno", 0));
        assertNull(view.getModel().getValue("demandcustomer", 0));
    }

    @Test
    public void demandBillNeedsASourceType() {
        // The replace removes the row's source type and gives it an empty bill number, so the
        // picker is expected to refuse with an error.
        Host host = new Host().seed(DATA.replace("demandsourcetype: 'B'", "demandbillno: ''"));
        FormView view = host.open("pmpd_project", "{pkId: 1}");
        host.play(view, "{select: 'demandsourceentry', rows: [0]}");
        host.play(view, "{click: 'demandbillno'}");
        assertTrue(host.transcript().contains("error: 请选择需求来源类型。"));
    }

    @Test
    public void fileSchemesAreTheCustomersOrNobodys() {
        // Scheme 1 belongs to customer 50, scheme 2 has no customer, and scheme 3 belongs to
        // customer 51. With customer 50 set, only scheme 1 is expected as a choice. Once the
        // customer is cleared, only scheme 2 is expected.
        Host host = host().seed("{pmpd_filescheme: [{id: 1, customer: 50}, {id: 2}, {id: 3, customer: 51}]}");
        FormView view = host.open("pmpd_project", "{pkId: 1}");
        assertEquals(List.of(1L), host.f7(view, "filescheme").stream().map(DynamicObject::getPkValue).collect(java.util.stream.Collectors.toList()));
        host.play(view, "{set: 'customer', value: null}");
        assertEquals(List.of(2L), host.f7(view, "filescheme").stream().map(DynamicObject::getPkValue).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void deleteClosesAndSaveRefreshes() {
        Host host = host();
        FormView view = host.open("pmpd_project", "{pkId: 1}");
        // A save is expected to refresh the form, and a delete is expected to close it.
        host.play(view, "{operation: 'save'}");
        host.play(view, "{operation: 'delete'}");
        assertTrue(host.transcript().containsAll(List.of("operation refresh", "close pmpd_project")));
    }

    @Test
    public void colourCopyAndCostObjectsShapeTheForm() {
        // Cost object 90 points at project 1, which is expected to disable the finance tab. The
        // label colour is expected to reach the colour button, and a cleared jobcodepreincre is
        // expected to read back as 0. Copying is expected to open a new form with both entry grids
        // cleared.
        Host host = host().seed("{pmpd_labelcolor: [{id: 8, color: '#FF0000'}], cad_costobject: [{id: 90, project: 1}]}");
        FormView view = host.open("pmpd_project", "{pkId: 1}");
        host.play(view, "{set: 'labelcolor', value: 8}");
        host.play(view, "{set: 'jobcodepreincre', value: null}");
        assertTrue(host.transcript().containsAll(List.of("enable tabpageap_fin = false", "update btn_color {bc=#FF0000}")));
        assertEquals(0L, view.getModel().getValue("jobcodepreincre"));
        host.play(view, "{operation: 'copy'}");
        assertTrue(host.transcript().containsAll(List.of("open pmpd_project ADDNEW", "clear entryentity", "clear entryentity1")));
    }

    @Test
    public void correctionDatesBoundEachOtherAndAResourcePlanProjectIsLocked() {
        // P2's row in entryentity1 has source bill type 3, whose number is pmpd_resourceplan. That
        // is expected to lock createorg and timeunit. Each correction date is expected to set the
        // opposite bound on the other date.
        Host host = host().seed("{bos_billtype: [{id: 3, number: 'pmpd_resourceplan'}],"
                + " pmpd_project: [{id: 2, number: 'P2', createorg: 100, entryentity1: [{sourcebilltype: 3}]}]}");
        FormView view = host.open("pmpd_project", "{pkId: 2}");
        host.play(view, "{set: 'difsupbegindate', value: '2024-03-10'}");
        host.play(view, "{set: 'difsupenddate', value: '2024-03-20'}");
        host.play(view, "{close: true}");
        assertTrue(host.transcript().containsAll(List.of("enable createorg = false", "enable timeunit = false",
                "mindate difsupenddate = 2024-03-10", "maxdate difsupbegindate = 2024-03-20", "close pmpd_project")));
    }
}
