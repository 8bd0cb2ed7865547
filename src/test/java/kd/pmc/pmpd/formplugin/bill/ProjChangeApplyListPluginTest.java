/*
 * Covers the change application list. Without a licence the list does not open. Otherwise a
 * donothing operation on application 7 opens the change bill of its project when the bill status
 * is C, and only shows a tip when it is B. The helper builds the list plug-in on a test list and
 * hands it the operation event directly, so the list's own open is not part of that path.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import standin.FormView;
import standin.Host;

public class ProjChangeApplyListPluginTest {

    @Test
    public void listIsRefusedWithoutLicence() {
        Host host = new Host();
        assertNull(host.open("pmpd_changeprojectapply_list", "{}"));
        assertTrue(host.transcript().get(0).startsWith("open pmpd_changeprojectapply_list cancelled: "));
    }

    /** Behind the licence check: the list's donothing operation on its focus row, as the host delivers it. */
    private static Host donothing(String billStatus) {
        // Application 7 belongs to project 1 and takes the bill status under test.
        Host host = new Host().seed("{pmpd_project: [{id: 1}], pmpd_changeprojectapply: [{id: 7, project: 1, billstatus: '" + billStatus + "'}]}");
        FormView view = host.open("test_list", "{}");
        ProjChangeApplyListPlugin plugin = new ProjChangeApplyListPlugin();
        plugin.setView(view);
        // The focus row is application 7, carrying the same status as the seeded bill.
        Donothing operate = new Donothing("donothing", new ListSelectedRow(7L, "CPA-7", null, billStatus, 0L));
        plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, "donothing", new OperationResult(null, true)));
        return host;
    }

    @Test
    public void approvedApplicationOpensTheChangeBillOfItsProject() {
        Host host = donothing("C");
        // The params carry project 1 and a page id that begins with the list's own id. Only that
        // prefix is fixed, hence startsWith.
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("show form pmpd_changeproject EDIT Modal params {project=1, pageid=test_list#")));
    }

    @Test
    public void unauditedApplicationOnlyTips() {
        Host host = donothing("B");
        assertTrue(host.transcript().contains("tip: 单据未审核。"));
        assertTrue(host.transcript().stream().noneMatch(l -> l.startsWith("show form")));
    }
}
