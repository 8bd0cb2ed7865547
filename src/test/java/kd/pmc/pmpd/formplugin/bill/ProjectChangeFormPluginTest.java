/*
 * Runs the change operation on a project bill and checks whether it passes or is cancelled with a
 * tip. It passes only for an enabled project that has an audited change application. Project 1 has
 * one in status C, project 2 has only one in status A, project 3 is disabled, and project 4 has
 * none.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class ProjectChangeFormPluginTest {
    private static final String DATA = "{pmpd_project: [{id: 1, enable: true, changeneedapply: true},"
            + " {id: 2, enable: true, changeneedapply: true}, {id: 3, enable: false}, {id: 4, enable: true, changeneedapply: true}],"
            + " pmpd_changeprojectapply: [{id: 7, project: 1, billstatus: 'C'}, {id: 8, project: 2, billstatus: 'A'}]}";

    /**
     * Every case uses a fresh host, so each transcript holds only its own project's lines.
     */
    private static Host change(long project) {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmpd_project", "{pkId: " + project + "}");
        host.play(view, "{operation: 'change'}");
        return host;
    }

    @Test
    public void changePassesWithAnAuditedApplication() {
        assertTrue(change(1).transcript().contains("operation change"));
    }

    @Test
    public void changeIsRefusedForDisabledProjectsAndMissingOrOpenApplications() {
        assertTrue(change(3).transcript().containsAll(java.util.List.of("tip: 项目已禁用。", "operation change cancelled")));
        assertTrue(change(2).transcript().contains("tip: 当前项目存在未审核的变更申请。"));
        assertTrue(change(4).transcript().contains("tip: 当前项目不存在变更申请。"));
    }
}
