/*
 * Tests the bar plugin of the task pre-plan page pmts_task_pre_pc. It covers the open checks, the
 * menus on a demand bar, and the close callbacks of the edit and bind-resource dialogs, which
 * rewrite the demand entries of task-pre 5. It also covers a scale item and the date window. Each
 * test starts from TaskPreGanttSeed and reads the Host transcript, the store, or the bars cached
 * for the page.
 */
package kd.pmc.pmts.formplugin.gantt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttEnumModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class TaskPreBarPluginTest {

    @Test
    public void openIsRefusedWithoutQueryPermission() {
        Host host = new Host().seed(TaskPreGanttSeed.SEED);
        // User 8 has no grant in the seed, so open returns null and the first transcript line is
        // the cancel message.
        assertNull(host.open("pmts_task_pre_pc", "{user: 8, org: 1}"));
        assertEquals("open pmts_task_pre_pc cancelled: 无“项目任务清单”的“查询”权限，请联系管理员。", host.transcript().get(0));
    }

    @Test
    public void openIsRefusedWithoutKeyResourceManagement() {
        // The second seed adds row 1 again with keyresmanage false. Opening is then refused even
        // for user 7, so the later row wins over the seeded true.
        Host host = new Host().seed(TaskPreGanttSeed.SEED).seed("{bos_appparameter: [{id: 1, appid: '25UOO50T1AI2', org: 1, keyresmanage: false}]}");
        assertNull(host.open("pmts_task_pre_pc", "{user: 7, org: 1}"));
        assertEquals("open pmts_task_pre_pc cancelled: 使用统一资源配置需启用项目资源参数-启用关键资源管理。", host.transcript().get(0));
    }

    @Test
    public void barsCarryTheRegisteredMenusInOrder() {
        FormView view = TaskPreGanttSeed.open(new Host(), "pmts_task_pre_pc");
        GanttTaskModel bar = TaskPreGanttSeed.bars(view).stream().filter(b -> "501".equals(b.getTaskEntryId())).findFirst().get();
        // The expected menus, in this order, on demand bar 501.
        assertEquals(List.of("taskprebarviewdetail", "taskprebardelete", "taskprebardeit", "taskprebarresourceload"),
                bar.getMenus().stream().map(GanttEnumModel::getCbNumber).collect(Collectors.toList()));
    }

    @Test
    public void editedDemandIsSavedAndRedrawn() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        // Closes the edit dialog for demand 502 of task-pre 5 with person count 2 and new dates
        // 12-10 to 12-12.
        host.play(view, "{closed: 'PmtsTaskPreEditCommandCloseAction', data: {isbtnok: true, taskid: '5', mpdmresourceid: 12, optype: 'sourceedit',"
                + " taskPreShowSourceEntryIdSet: [502], sourceEntryMap: {'502': {demandperson: 2, demandbegdate: '2026-12-10', demandendate: '2026-12-12'}}}}");
        DynamicObject entry = host.store().load("pmts_task_pre", 5L).getDynamicObjectCollection("sourceentryentity").get(1);
        // The person count 2 is stored as resourcedemandqty on the second entry, 502.
        assertEquals(2, entry.getInt("resourcedemandqty"));
        assertEquals("A", entry.getString("publishtype2"));
        assertTrue(host.transcript().contains("success: 操作成功。"));
        // The redrawn bar title starts with the new dates in yyyy/MM/dd form.
        assertTrue(TaskPreGanttSeed.bars(view).stream().anyMatch(b -> "502".equals(b.getTaskEntryId()) && b.getTitle().startsWith("2026/12/10~2026/12/12")));
    }

    @Test
    public void boundResourceAddsADemandAndDroppedRowsGo() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        // The bind dialog is closed for resource 11 with 501 as the only shown entry, no edits,
        // and one row to add.
        host.play(view, "{closed: 'BindSourceCommandCloseAction', data: {isbtnok: true, taskid: '5', mpdmresourceid: 11, optype: 'bindsource',"
                + " taskPreShowSourceEntryIdSet: [501], sourceEntryMap: {},"
                + " sourceEntryAddList: [{demandperson: 1, demandbegdate: '2026-12-14', demandendate: '2026-12-15'}]}}");
        List<DynamicObject> entries = host.store().load("pmts_task_pre", 5L).getDynamicObjectCollection("sourceentryentity");
        // Maps entry 502 to its id and any other entry to its resource id. The result [502, 11]
        // shows that 501 is gone and a demand for resource 11 was appended.
        assertEquals(List.of(502L, 11L), entries.stream().map(e -> e.getLong(e.getLong("id") == 502L ? "id" : "mpdmresourceid")).collect(Collectors.toList()));
        // The added demand gets resource type A, the same type that 501 had for resource 11.
        assertEquals("A", entries.get(1).getString("resourcetype"));
    }

    @Test
    public void closedDialogWithoutItsTaskShowsATip() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        // Task 9 is not in the store, so the last line is the missing-task tip.
        host.play(view, "{closed: 'BindSourceCommandCloseAction', data: {isbtnok: true, taskid: '9', mpdmresourceid: 11}}");
        assertEquals("tip: 所选任务不存在。", host.transcript().get(host.transcript().size() - 1));
    }

    @Test
    public void scaleItemRedrawsTheGantt() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        int before = host.transcript().size();
        // The week scale item writes at least one new gantt line after the ones written by the
        // open.
        host.play(view, "{item: 'bar_dependweek'}");
        assertTrue(host.transcript().subList(before, host.transcript().size()).stream().anyMatch(l -> l.startsWith("gantt ")));
    }

    @Test
    public void bindingCachesTheDateWindow() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        // A begin date of 12-06 and an end date of 12-31 keep demand 502 (12-06 to 12-09) and drop
        // 501 (12-02 to 12-05).
        host.play(view, "{set: 'begindate', value: '2026-12-06'}");
        host.play(view, "{set: 'enddate', value: '2026-12-31'}");
        // The begin date is cached under pmts_task_pre_begindate as digits only.
        assertTrue(view.getPageCache().get("pmts_task_pre_begindate").matches("\\d+"));
        // Entry id "0" is filtered out before the list is compared.
        assertEquals(List.of("502"), TaskPreGanttSeed.bars(view).stream().map(GanttTaskModel::getTaskEntryId)
                .filter(id -> !"0".equals(id)).collect(Collectors.toList()));
    }
}
