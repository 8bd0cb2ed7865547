/*
 * Clicks the plan revenue button on a project bill. When a pmts_planrevenue row points at the
 * project, that row opens for edit in a new tab. Otherwise a new one opens with projectid set and
 * lockProject true. Any other toolbar item only logs the item line.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class ProjectBillPlanRevenuePluginTest {
    /**
     * Plan revenue 50 belongs to project 2; project 3 has none.
     */
    private static final String DATA = "{pmpd_project: [{id: 2, number: 'PRJ-002'}, {id: 3, number: 'PRJ-003'}],"
            + " pmts_planrevenue: [{id: 50, projectid: 2}]}";

    @Test
    public void existingPlanRevenueOpensForEdit() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmpd_project", "{pkId: 2}");
        host.play(view, "{item: 'btn_planrevenue'}");
        // Both the request to show the form and the form's own open are logged.
        assertTrue(host.transcript().contains("show form pmts_planrevenue EDIT MainNewTabPage pkId 50"));
        assertTrue(host.transcript().contains("open pmts_planrevenue EDIT"));
    }

    @Test
    public void missingPlanRevenueOpensNewForTheProject() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmpd_project", "{pkId: 3}");
        host.play(view, "{item: 'btn_planrevenue'}");
        assertTrue(host.transcript().contains("show form pmts_planrevenue ADDNEW MainNewTabPage params {projectid=3, lockProject=true}"));
    }

    @Test
    public void otherToolbarItemsOpenNothing() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmpd_project", "{pkId: 2}");
        host.play(view, "{item: 'bar_save'}");
        // The item line is the last entry, so nothing was shown after it.
        assertEquals("item bar_save", host.transcript().get(host.transcript().size() - 1));
    }
}
