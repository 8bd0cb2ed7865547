/*
 * Exercises the project upgrade dialog, which writes a WBS, that WBS's accounting org and chosen
 * orgs onto a batch of records. Open params decide which records are written, which fields are
 * hidden or locked, and the project and create org the pickers start from. The pickers then narrow
 * by project, by WBS and by org relations. DATA links org 10 to orgs 11 and 12 and org 11 to org
 * 13, and puts WBS 5, accounting org 10, on project 7.
 */
package kd.pmc.pmts.formplugin.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class ProjectUpgradeFormPluginTest {
    private static final String DATA = "{bos_org: [{id: 10, fisaccounting: true, fisinventory: true}, {id: 11, fisinventory: true},"
            + " {id: 12, fisproduce: true}, {id: 13, fispurchase: true}, {id: 14, fispurchase: true}],"
            + " bos_org_relation: [{id: 1, fromorg: 10, fromviewtype: '10', toviewtype: '05', toorg: 11},"
            + " {id: 2, fromorg: 10, fromviewtype: '10', toviewtype: '04', toorg: 12},"
            + " {id: 3, fromorg: 11, fromviewtype: '05', toviewtype: '02', toorg: 13}],"
            + " pmpd_project: [{id: 7}, {id: 8}],"
            + " pmts_wbs: [{id: 5, projectnum: 7, accountingorg: 10}, {id: 6, projectnum: 8}],"
            + " pmts_task: [{id: 21, wbs: 6}, {id: 22, wbs: 5}, {id: 23, wbs: 6}]}";

    /**
     * Keeps picker order, so assertions check order as well as membership.
     */
    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    public void taskDialogHidesTheTaskAndLocksWhatTheBillFixes() {
        Host host = new Host().seed(DATA);
        // Opened from a task, the dialog hides the task field, and each lock param fills its field
        // and disables it.
        FormView view = host.open("fmm_project_upgrade", "{params: {sourceBillType: 'pmts_task', lockWbsId: '5', lockShippingOrgId: 'x'}}");
        assertEquals(false, view.visible("task"));
        assertEquals(5L, ((DynamicObject) view.getModel().getValue("wbs")).getPkValue());
        assertEquals(false, view.enabled("wbs"));
        // a lock id that is no number leaves the field empty, still locked
        assertNull(view.getModel().getValue("shippingorg"));
        assertEquals(false, view.enabled("shippingorg"));
        // executingorg has no lock param, so its enabled state is never set.
        assertNull(view.enabled("executingorg"));
    }

    @Test
    public void pickersFollowTheProjectTheWbsAndTheOrgs() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("fmm_project_upgrade", "{params: {projectId: 7, createOrgId: 14}}");
        // Only WBS 5 belongs to project 7.
        assertEquals(List.of(5L), ids(host.f7(view, "wbs")));
        host.play(view, "{set: 'wbs', value: 5}");
        // Once WBS 5 is picked, the task picker lists only task 22, the one task on that WBS.
        assertEquals(List.of(22L), ids(host.f7(view, "task")));
        // Shipping orgs are WBS 5's accounting org 10 plus org 11, which relation 1 reaches from
        // 10.
        assertEquals(List.of(10L, 11L), ids(host.f7(view, "shippingorg")));
        // With no shipping org set, executing orgs are org 12, reached from 10 by relation 2, plus
        // create org 14 from the params.
        assertEquals(List.of(12L, 14L), ids(host.f7(view, "executingorg")));
        host.play(view, "{set: 'shippingorg', value: 11}");
        // Choosing shipping org 11 adds org 13, which relation 3 reaches from 11.
        assertEquals(List.of(12L, 13L, 14L), ids(host.f7(view, "executingorg")));
    }

    @Test
    public void orgAndTaskPickersWantAWbsFirst() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("fmm_project_upgrade", "{params: {projectId: 7}}");
        assertTrue(host.f7(view, "task").isEmpty());
        assertTrue(host.f7(view, "executingorg").isEmpty());
        // Both pickers report an error and are cancelled while no WBS is set.
        assertTrue(host.transcript().containsAll(List.of("error: 请先录入WBS！", "F7 task cancelled", "F7 executingorg cancelled")));
    }

    @Test
    public void okWritesTheFieldsOnEachRecordAndCloses() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("fmm_project_upgrade", "{params: {sourceBillType: 'pmts_task', ids: [21, 23]}}");
        host.play(view, "{set: 'wbs', value: 5}");
        host.play(view, "{set: 'executingorg', value: 12}");
        host.play(view, "{click: 'btnok'}");
        DynamicObject task = host.store().load("pmts_task", 23L);
        assertEquals(5L, task.getDynamicObject("wbs").getPkValue());
        // Tasks 21 and 23 get WBS 5, that WBS's accounting org 10 as accountorg, and executingorg
        // 12; task 22 is not in ids and keeps no executing org.
        assertEquals(10L, task.getDynamicObject("accountorg").getPkValue());
        assertEquals(12L, task.getDynamicObject("executingorg").getPkValue());
        assertNull(host.store().load("pmts_task", 22L).get("executingorg"));
        assertEquals("success", view.returnData());
        assertTrue(view.isClosed());
    }

    @Test
    public void okWithNothingToDoOrNothingFilledOnlyTips() {
        Host host = new Host().seed(DATA);
        // An empty id list with a WBS set brings one tip, and ids with no field filled bring the
        // other; neither view closes.
        FormView none = host.open("fmm_project_upgrade", "{params: {ids: []}}");
        host.play(none, "{set: 'wbs', value: 5}");
        host.play(none, "{click: 'btnok'}");
        FormView empty = host.open("fmm_project_upgrade", "{params: {ids: [21]}}");
        host.play(empty, "{click: 'btnok'}");
        assertTrue(host.transcript().containsAll(List.of("tip: 未找到需要更新的数据。", "tip: 请至少填写一个需要更新的字段。")));
        assertTrue(!none.isClosed() && !empty.isClosed());
    }
}
