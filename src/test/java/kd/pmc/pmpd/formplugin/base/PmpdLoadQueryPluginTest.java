/*
 * Checks the load-query form, which takes a param of type, resource type, resource id and day and
 * lists what occupies that person then: type 'B' lists tasks, type 'A' lists projects through
 * their teams, and the unused column is hidden. The helpers open the form with such a param and
 * read one column's primary keys from the entry.
 */
package kd.pmc.pmpd.formplugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class PmpdLoadQueryPluginTest {
    /**
     * Tasks 30 and 31 are released, in status 'C', and hold person 1 in different demand windows;
     * task 32 covers the same days but has status 'A'. Team 40 of project 70 holds person 1 for a
     * window that starts inside task 30's and ends after task 31's.
     */
    private static final String DATA = "{bos_user: [{id: 1}, {id: 2}], pmpd_project: [{id: 70}],"
            + " pmts_task: [{id: 30, status: 'C', releasestatus: '1', hmresourcesentity: ["
            + "  {hstype: 'A', hsusersys: 1, demandbegdate: '2026-03-01', demandendate: '2026-03-10'},"
            + "  {hstype: 'A', hsusersys: 2, demandbegdate: '2026-03-01', demandendate: '2026-03-10'}]},"
            + " {id: 31, status: 'C', releasestatus: '1', hmresourcesentity: ["
            + "  {hstype: 'A', hsusersys: 1, demandbegdate: '2026-03-11', demandendate: '2026-03-12'}]},"
            + " {id: 32, status: 'A', releasestatus: '1', hmresourcesentity: ["
            + "  {hstype: 'A', hsusersys: 1, demandbegdate: '2026-03-01', demandendate: '2026-03-12'}]}],"
            + " pmpd_projectteam: [{id: 40, billstatus: 'C', pmpdproject: 70, entryentity: [{subentryentity: ["
            + "  {enterprisehmresposys: 1, addteamdata: '2026-03-05', leaveteamdata: '2026-03-20'}]}]}]}";

    private static FormView open(Host host, String param) {
        return host.open("pmpd_loadquery", "{params: {param: " + param + "}}");
    }

    private static List<Object> column(FormView view, String field) {
        // Each row's field holds a referenced object, and its primary key is collected.
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> ((DynamicObject) r.get(field)).getPkValue()).collect(Collectors.toList());
    }

    @Test
    public void taskLoadListsThePersonsReleasedTasksOnThatDay() {
        Host host = new Host().seed(DATA);
        FormView view = open(host, "{type: 'B', resourceType: 'A', resourceId: 1, date: '2026-03-10'}");
        // The day lies inside the windows of tasks 30 and 32 but not 31's; 32 drops out on its
        // status, leaving only 30.
        assertEquals(List.of(30L), column(view, "task"));
        assertEquals(false, view.visible("project"));
    }

    @Test
    public void teamLoadListsTheProjectsWhoseTeamHoldsThePerson() {
        Host host = new Host().seed(DATA);
        FormView view = open(host, "{type: 'A', resourceType: 'A', resourceId: 1, date: '2026-03-12'}");
        // The day falls inside team 40's window for person 1, so its project 70 is listed.
        assertEquals(List.of(70L), column(view, "project"));
        assertEquals(false, view.visible("task"));
    }

    @Test
    public void aDayOutsideEveryWindowLeavesTheEntryEmpty() {
        Host host = new Host().seed(DATA);
        // The day comes after the team window ends and after every task window, so no row is made.
        FormView view = open(host, "{type: 'A', resourceType: 'A', resourceId: 1, date: '2026-03-21'}");
        assertTrue(view.getModel().getEntryEntity("entryentity").isEmpty());
    }
}
