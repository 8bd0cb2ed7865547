/*
 * Drives a task's resource allocation form through the Host harness. It checks which rows the F7
 * pickers for people, equipment and resource groups offer, and how new rows take their demand
 * dates. open seeds a project, its team and the resource records, and sets the keyresmanage
 * application parameter. It then sets the project and keyresourcedemand on the form in that order,
 * and each test reads picker rows through ids.
 */
package kd.pmc.pmts.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class TaskRsAllocationUserFilterPluginTest {
    /**
     * Team 30 of project 7 holds users 1, 2 and 3, but only users 1, 2 and 4 have manufacturing
     * person records; the keyresource flags split each resource list into free and key entries.
     */
    private static final String DATA = "{bos_devportal_bizapp: [{id: 10, number: 'pmpd'}], pmpd_project: [{id: 7, number: 'P7'}],"
            + " bos_user: [{id: 1}, {id: 2}, {id: 3}, {id: 4}],"
            + " pmpd_projectteam: [{id: 30, pmpdproject: 7, entryentity: [{subentryentity: [{enterprisehmresposys: 1},"
            + " {enterprisehmresposys: 2}, {enterprisehmresposys: 3}]}]}],"
            + " mpdm_manuperson: [{id: 41, user: 1, keyresource: false}, {id: 42, user: 2, keyresource: true}, {id: 43, user: 4}],"
            + " mpdm_equipment: [{id: 51, keyresource: false}, {id: 52, keyresource: true}, {id: 53, keyresource: false}],"
            + " mpdm_manresourcegroup: [{id: 61, keyresource: false}, {id: 62, keyresource: true}]}";

    /**
     * Reduces picker rows to their primary keys so a test can compare them with a list of longs.
     */
    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static FormView open(Host host, boolean keyresmanage, boolean keyresourcedemand) {
        // The parameter row's appid '10' is the id of the pmpd application seeded in DATA, and
        // keyresmanage switches key-resource handling for that application.
        host.seed(DATA).seed("{bos_appparameter: [{id: 1, appid: '10', org: 0, keyresmanage: " + keyresmanage + "}]}");
        FormView view = host.open("pmts_task_rsallocation", "{}");
        host.play(view, "{set: 'projectid', value: '7'}");
        host.play(view, "{set: 'keyresourcedemand', value: " + keyresourcedemand + "}");
        return view;
    }

    @Test
    public void pickersOfferTheTeamsFreeResources() {
        Host host = new Host();
        FormView view = open(host, true, true);
        // With both flags on, user 1 is the only team member whose person record is not a key
        // resource: user 2 is key and user 3 has no record.
        assertEquals(List.of(1L), ids(host.f7(view, "hsusersys")));
        host.play(view, "{operation: 'neweqentry'}");
        host.play(view, "{set: 'equipmentnum', value: 51, row: 0}");
        host.play(view, "{operation: 'neweqentry'}");
        // Equipment 51 is already taken by row 0 and 52 is a key resource, so the empty second row
        // is offered only 53.
        assertEquals(List.of(53L), ids(host.f7(view, "equipmentnum")));
        assertEquals(List.of(61L), ids(host.f7(view, "manresourcegroup")));
    }

    @Test
    public void withoutKeyResourceDemandKeyResourcesAreOfferedButNoOneTwice() {
        Host host = new Host();
        FormView view = open(host, true, false);
        host.play(view, "{operation: 'newhmentry'}");
        host.play(view, "{set: 'hsusersys', value: 1, row: 0}");
        // user 3 is in the team but has no manufacturing person record, user 4 has one but is not in the team
        assertEquals(List.of(2L), ids(host.f7(view, "hsusersys")));
        // Without a key-resource demand no equipment is held back, and with no equipment row yet
        // all three are offered.
        assertEquals(List.of(51L, 52L, 53L), ids(host.f7(view, "equipmentnum")));

        Host switchedOff = new Host();
        FormView off = open(switchedOff, false, true);
        // With keyresmanage off, the keyresourcedemand flag no longer hides key group 62.
        assertEquals(List.of(61L, 62L), ids(switchedOff.f7(off, "manresourcegroup")));
    }

    @Test
    public void newRowsTakeThePlanDatesAtMidnight() {
        Host host = new Host();
        FormView view = open(host, false, false);
        host.play(view, "{set: 'planstarttime', value: '2026-03-05 14:30:00'}");
        host.play(view, "{set: 'planendtime', value: '2026-03-03 09:00:00'}");
        host.play(view, "{operation: 'newhmentry'}");
        host.play(view, "{operation: 'neweqentry'}");
        // an end before the start is raised to the start
        assertEquals("2026-03-05", String.format("%tF", view.getModel().getValue("demandendate", 0)));
        assertEquals("2026-03-05 00:00", String.format("%tF %<tR", view.getModel().getValue("demandbegindate", 0)));
        assertEquals("2026-03-05 00:00", String.format("%tF %<tR", view.getModel().getValue("demandenddate", 0)));

        host.play(view, "{set: 'planendtime', value: null}");
        host.play(view, "{operation: 'newhmentry'}");
        // With no plan end, a new person row gets no end date.
        assertNull(view.getModel().getValue("demandendate", 1));
    }
}
