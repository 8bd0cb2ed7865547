/*
 * Sets createorg on a new project and reads the ids the pjcale picker offers. The calendar is
 * looked up through the org structure rows from the creating org upward. With no creating org,
 * opening the picker reports an error instead.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class ProjectCalendarSetPluginTest {
    /** Org 300 has no calendar of its own; its superior 200 has none either; 100 above it has calendar 7. */
    private static final String DATA = "{bos_org: [{id: 100}, {id: 200}, {id: 300}],"
            + " bos_org_structure: [{id: 1, org: 300, parent: 200, view: {treetype: '15'}}, {id: 2, org: 200, parent: 100, view: {treetype: '15'}},"
            + " {id: 3, org: 100, view: {treetype: '15'}}, {id: 4, org: 300, parent: 900, view: {treetype: '01'}}],"
            + " mpdm_calendar: [{id: 7, createorg: 100, type: 'A', status: 'C'}, {id: 8, createorg: 100, type: 'A', status: 'A'},"
            + " {id: 9, createorg: 300, type: 'A', status: 'A'}]}";

    /**
     * Each call opens a fresh project form on the same seeded host.
     */
    private static List<Object> calendars(Host host, long org) {
        FormView view = host.open("pmpd_project", "{}");
        host.play(view, "{set: 'createorg', value: " + org + "}");
        return host.f7(view, "pjcale").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    public void pickerOffersTheNearestOrgCalendars() {
        Host host = new Host().seed(DATA);
        assertEquals(List.of(7L), calendars(host, 100));
        // From org 300 the lookup climbs past 200 to 100 and offers calendar 7, the same as from
        // 100 itself.
        assertEquals(List.of(7L), calendars(host, 300));
    }

    @Test
    public void pickerNeedsACreatingOrg() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmpd_project", "{}");
        host.play(view, "{f7: 'pjcale'}");
        assertTrue(host.transcript().contains("error: 创建组织为空。"));
    }
}
