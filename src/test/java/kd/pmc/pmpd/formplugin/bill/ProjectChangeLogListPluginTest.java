/*
 * Drives the changelog toolbar item and the changelogdetail operation. From the project list, the
 * selected projects' numbers become a pnumber filter on the change log list, limited to the
 * creating orgs of those projects. This needs a view grant in each of those orgs and at least one
 * log row. From a change bill the filter matches its own number against pcnumber, and from the log
 * list the selected log opens read-only.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.EventObject;
import java.util.List;

import org.junit.Test;

import kd.bos.form.control.events.ItemClickEvent;
import standin.FormView;
import standin.Host;

public class ProjectChangeLogListPluginTest {
    /**
     * User 7 holds the grant in org 100 only. Project 4 belongs to org 200, and project 3 has no
     * log row.
     */
    private static final String DATA = "{bos_org: [{id: 100}, {id: 200}], pmpd_project: [{id: 1, number: 'P1', createorg: 100},"
            + " {id: 2, number: 'P2', createorg: 100}, {id: 3, number: 'P3', createorg: 100},"
            + " {id: 4, number: 'P4', createorg: 200}],"
            + " pmpd_pchangelog: [{id: 11, pnumber: 'P1', pcnumber: 'PC1'}, {id: 12, pnumber: 'P2'}, {id: 13, pnumber: 'P4'}],"
            + " perm_grant: [{user: 7, org: 100, app: 'pmpd', entity: 'pmpd_pchangelog', permitem: '47150e89000000ac'}]}";

    /**
     * The selection uses row ids of billlistap, and the click names its toolbar tbmain.
     */
    private static Host changeLogOf(String user, String selection) {
        Host host = new Host().seed(DATA);
        FormView list = host.open("pmpd_project_list", "{user: " + user + "}");
        host.play(list, "{select: 'billlistap', rows: " + selection + "}");
        host.play(list, "{item: 'changelog', toolbar: 'tbmain'}");
        return host;
    }

    @Test
    public void selectedProjectsOpenTheirChangeLogs() {
        // Projects 1 and 2 both belong to org 100, so the org filter holds 100 once.
        Host host = changeLogOf("7", "[1, 2]");
        assertTrue(host.transcript().contains("show form bos_list ADDNEW MainNewTabPage of pmpd_pchangelog where [pnumber in [P1, P2]]"
                + " params {useorgIdFilter=[100]}"));
    }

    @Test
    public void noPermissionNoLogOrNoSelectionOpensNothing() {
        // User 8 has no grant at all. Adding project 4 brings in org 200, where user 7 has none,
        // so that selection is refused as a whole. Project 3 has no log, and an empty selection
        // shows neither a form nor a tip.
        assertTrue(changeLogOf("8", "[1]").transcript().contains("message: 无\"项目变更日志\"查看权，请联系管理员。"));
        assertTrue(changeLogOf("7", "[1, 4]").transcript().contains("message: 无\"项目变更日志\"查看权，请联系管理员。"));
        assertTrue(changeLogOf("7", "[3]").transcript().contains("tip: 无变更日志。"));
        Host none = changeLogOf("7", "[]");
        assertTrue(none.transcript().stream().noneMatch(l -> l.startsWith("show form") || l.startsWith("tip")));
    }

    @Test
    public void changeBillOpensTheLogsOfItsNumber() {
        Host host = new Host().seed(DATA);
        // behind the licence check of pmpd_changeproject: the click on a bill of that entity
        FormView bill = host.open("pmpd_changeproject_test", "{user: 7, org: 100}");
        bill.getModel().setValue("number", "PC1");
        ProjectChangeLogListPlugin plugin = new ProjectChangeLogListPlugin();
        plugin.setView(bill);
        plugin.itemClick(new ItemClickEvent(bill, "changelog"));
        assertEquals("show form bos_list ADDNEW MainNewTabPage of pmpd_pchangelog where [pcnumber = PC1] params {useorgIdFilter=[100]}",
                host.transcript().get(host.transcript().size() - 1));
    }

    @Test
    public void logDetailOpensTheCurrentLogReadOnly() {
        Host host = new Host().seed(DATA);
        FormView list = host.open("pmpd_pchangelog_list", "{}");
        // Log 12 is selected, and changelogdetail opens it in VIEW status as a modal.
        host.play(list, "{select: 'billlistap', rows: [12]}");
        host.play(list, "{operation: 'changelogdetail'}");
        assertTrue(host.transcript().containsAll(List.of("show form pmpd_pchangelog VIEW Modal pkId 12", "open pmpd_pchangelog VIEW")));
    }
}
