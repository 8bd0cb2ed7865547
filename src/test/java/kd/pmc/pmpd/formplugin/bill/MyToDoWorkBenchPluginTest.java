/*
 * Opens the to-do workbench for a user and checks the transcript. Nodes without a permission grant
 * are hidden, the first permitted node's list opens inside flexpanelright, and each node label
 * carries a count taken from the seeded business and task rows. The counts are drawn again only
 * when triggermodif changes, and a user with no grant gets no list at all.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class MyToDoWorkBenchPluginTest {
    /**
     * User 7 holds grants on two entities and user 8 holds none. Both business rows count toward
     * my_business (2), but only bill 1, status B, counts as pending review (1). User 7 has one
     * task in status A and one in status B; task 7 belongs to user 8.
     */
    private static final String DATA = "{bos_user: [{id: 7}, {id: 8}], perm_grant: [{id: 1, user: 7, entity: 'pmps_bismanage', permitem: '47150e89000000ac'},"
            + " {id: 2, user: 7, entity: 'pmts_mytask', permitem: '47150e89000000ac'}],"
            + " pmps_bismanage: [{id: 1, billstatus: 'B'}, {id: 2, billstatus: 'A', follower: 7}],"
            + " pmts_task: [{id: 5, responspersonsys: 7, taskstatus: 'A'}, {id: 6, responspersonsys: 7, taskstatus: 'B'},"
            + " {id: 7, responspersonsys: 8, taskstatus: 'B'}]}";

    @Test
    public void permittedNodesShowAndTheFirstOneOpens() {
        Host host = new Host().seed(DATA);
        host.open("pmpd_mytodoworkbench", "{user: 7}");
        assertTrue(host.transcript().containsAll(List.of("visible my_clue = false", "visible my_wbs = false",
                "show form bos_list ADDNEW InContainer in flexpanelright of pmps_busmanag_needaudit where [billstatus = B]",
                "update opportunity_pending_revie {bc=#EAEFFD, fc=#2A71F5, text=待审核 (1)}", "text my_business = 我的商机 (2)")));
    }

    @Test
    public void aClickedNodeOpensItsListAndIsHighlighted() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmpd_mytodoworkbench", "{user: 7}");
        // Clicking the node opens its list filtered on user 7 and status B and highlights it. The
        // highlight carries the same colours the first node gets on opening.
        host.play(view, "{click: 'task_in_progress'}");
        assertTrue(host.transcript().containsAll(List.of(
                "show form bos_list ADDNEW InContainer in flexpanelright of pmts_mytask_workbenchpc where [responspersonsys = 7, taskstatus = B]",
                "update task_in_progress {bc=#EAEFFD, fc=#2A71F5, text=进行中 (1)}")));
    }

    @Test
    public void countsAreDrawnAgainWhenTheTriggerChanges() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmpd_mytodoworkbench", "{user: 7}");
        // A third task for user 7, status C, is added after opening. The labels change only once
        // triggermodif is set, giving completed (1) and all tasks (3).
        host.seed("{pmts_task: [{id: 8, responspersonsys: 7, taskstatus: 'C'}]}");
        host.play(view, "{set: 'triggermodif', value: 'x'}");
        assertTrue(host.transcript().containsAll(List.of("text task_completed = 已完成 (1)", "text my_task = 我的任务 (3)")));
    }

    @Test
    public void withoutAnyPermissionNothingOpens() {
        Host host = new Host().seed(DATA);
        host.open("pmpd_mytodoworkbench", "{user: 8}");
        assertTrue(host.transcript().contains("visible my_task = false"));
        // With no grant the nodes are hidden and no list opens.
        assertTrue(host.transcript().stream().noneMatch(l -> l.startsWith("show form")));
    }
}
