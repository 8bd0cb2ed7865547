/*
 * Tests check the project form's date bounds and its edit-time flow. Planned start and finish are
 * expected to bound each other, with fixed fallbacks when one is empty. The edittime dialog is
 * expected to write actual dates and a period in the project's time unit, delete NRC records
 * linked to the project, and report them in the success message. P1 has a day unit, a start date
 * and one NRC; P2 has none of these, which covers the fallback paths.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class ProjectTimePluginTest {
    private static final String DATA = "{mpdm_timeunit: [{id: 3, number: 'day', calrate: 86400}],"
            + " pmpd_project: [{id: 1, number: 'P1', timeunit: 3, expstartdate: '2024-03-04'}, {id: 2, number: 'P2'}],"
            + " pom_mronrc: [{id: 8, billno: 'NRC-8', project: 1}]}";

    @Test
    public void datePairsBoundEachOther() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmpd_project", "{pkId: 1}");
        // P1 has a start date, so it is expected to become the minimum finish date.
        assertTrue(host.transcript().contains("mindate expfinshdate = 2024-03-04"));
        // the fallback bounds: a date in 1970 and one at the end of 2099
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("maxdate expstartdate = 2099-12-31")));
        host.play(view, "{set: 'expfinshdate', value: '2024-03-20'}");
        assertTrue(host.transcript().contains("maxdate expstartdate = 2024-03-20"));
        // reduce keeps the last matching line, so the check reads the bound set after the start
        // date was cleared.
        host.play(view, "{set: 'expstartdate', value: null}");
        assertTrue(host.transcript().stream().filter(l -> l.startsWith("mindate expfinshdate")).reduce((a, b) -> b).get()
                .startsWith("mindate expfinshdate = 19"));
    }

    @Test
    public void editedActualDatesAreSavedWithTheirPeriodAndTheNrcsGo() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmpd_project", "{pkId: 1}");
        // The dialog is expected to receive only this project's id.
        host.play(view, "{operation: 'edittime'}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("show form fmm_projecttime_edit ADDNEW Modal params {project=[1]}")));
        // The dialog dates 03-05 and 03-15 give 10 days in P1's day unit. NRC-8 points at P1, so
        // it is expected to be deleted and named in the message. The view is expected to show the
        // stored finish date afterwards.
        host.play(view, "{closed: 'edittime', data: {begindate: '2024-03-05', enddate: '2024-03-15'}}");
        DynamicObject stored = host.store().load("pmpd_project", 1L);
        assertEquals(10, ((Number) stored.get("realperiod")).intValue());
        assertNull(host.store().load("pom_mronrc", 8L));
        assertTrue(host.transcript().contains("message: 日期调整成功。\nNRC NRC-8"));
        assertEquals(stored.get("realfinshdate"), view.getModel().getValue("realfinshdate"));
    }

    @Test
    public void withoutTimeUnitOrNrcThePeriodStaysAndSuccessIsNotified() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmpd_project", "{pkId: 2}");
        // An operation that fails is expected to open no dialog.
        host.play(view, "{operation: 'edittime', success: false}");
        assertTrue(host.transcript().stream().noneMatch(l -> l.startsWith("show form")));
        host.play(view, "{operation: 'edittime'}");
        host.play(view, "{closed: 'edittime', data: {begindate: '2024-03-05', enddate: '2024-03-15'}}");
        // P2 has no time unit, so its period is expected to stay 0. With no NRC, the plain success
        // notice is expected instead of the message.
        assertEquals(0, ((Number) host.store().load("pmpd_project", 2L).get("realperiod")).intValue());
        assertTrue(host.transcript().contains("success: 日期调整成功。"));
    }
}
