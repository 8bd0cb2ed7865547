/*
 * Tests TaskPreGanttFormPlugin by calling its event methods directly on a view opened as
 * pmts_task_pre_pc, because opening pmts_task_pre_gantt is refused on this seed. A new plugin is
 * set on that view and registers its listeners, and then each test drives one path: the default
 * date range, the task picker filter, person search, field changes, the publish permission and
 * dialog, or resource load. Results are read from the model, the page cache and the latest
 * transcript lines.
 */
package kd.pmc.pmts.formplugin.gantt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import standin.FormView;
import standin.Host;

public class TaskPreGanttFormPluginTest {

    @Test
    public void openIsRefusedWithoutLicence() {
        Host host = new Host().seed(TaskPreGanttSeed.SEED);
        assertNull(host.open("pmts_task_pre_gantt", "{user: 7, org: 1}"));
        // Only the prefix of the cancel line is checked, not its message.
        assertTrue(host.transcript().get(0).startsWith("open pmts_task_pre_gantt cancelled: "));
    }

    /** Behind the licence check: the events after preOpenForm, on the resource view page with the same fields. */
    private static TaskPreGanttFormPlugin behindTheGate(FormView view) {
        // Puts a new plugin on an already open view. registerListener gets the view as its source,
        // so the listeners are in place before any later play reaches them.
        TaskPreGanttFormPlugin plugin = new TaskPreGanttFormPlugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        return plugin;
    }

    private static String last(Host host) {
        // The newest transcript line, where most checks expect the plugin's latest output.
        return host.transcript().get(host.transcript().size() - 1);
    }

    @Test
    public void projectsFromTheTaskGanttSetTheRange() {
        // Project 3 runs 11-05 to 12-10 and project 4 runs 11-20 to 2027-01-15. The expected range
        // is therefore the earliest start, 2026-11-05, and the latest finish, 2027-01-15.
        Host host = new Host().seed("{pmpd_project: [{id: 3, number: 'P3', name: 'Mill', expstartdate: '2026-11-05', expfinshdate: '2026-12-10'},"
                + " {id: 4, number: 'P4', name: 'Dock', expstartdate: '2026-11-20', expfinshdate: '2027-01-15'}]}");
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        // The ids are mixed, string '3' and number 4, and both end up as longs 3 and 4 in
        // mulproject.
        view.getFormShowParameter().getCustomParams().putAll(JSON.parseObject("{pageFrom: 'pmts_task_gantt', projectids: ['3', 4]}"));
        behindTheGate(view).afterCreateNewData(new EventObject(view));
        assertEquals("2026-11-05", String.format("%tF", view.getModel().getValue("begindate")));
        assertEquals("2027-01-15", String.format("%tF", view.getModel().getValue("enddate")));
        assertEquals(List.of(3L, 4L), ((DynamicObjectCollection) view.getModel().getValue("mulproject")).stream()
                .map(row -> row.getLong("fbasedataid")).collect(Collectors.toList()));
        // The begin date is also cached as epoch milliseconds under pmts_task_pre_begindate.
        assertEquals(String.valueOf(((Date) view.getModel().getValue("begindate")).getTime()),
                view.getPageCache().get("pmts_task_pre_begindate"));
    }

    @Test
    public void otherOpenersGetThreeMonths() {
        // Without pageFrom, the begin date is the first of a month and the end date lies two
        // calendar months later.
        FormView view = TaskPreGanttSeed.open(new Host(), "pmts_task_pre_pc");
        behindTheGate(view).afterCreateNewData(new EventObject(view));
        Date begin = (Date) view.getModel().getValue("begindate");
        Date end = (Date) view.getModel().getValue("enddate");
        assertEquals(1, Integer.parseInt(String.format("%td", begin)));
        // Counts whole months across the year change. For example, begin in 2026-12 and end in
        // 2027-02 gives (2027 - 2026) * 12 + 2 - 12 = 2.
        long months = (Integer.parseInt(String.format("%tY", end)) - Integer.parseInt(String.format("%tY", begin))) * 12
                + Integer.parseInt(String.format("%tm", end)) - Integer.parseInt(String.format("%tm", begin));
        assertEquals(2, months);
    }

    @Test
    public void taskPickerOffersTasksOverlappingTheRange() {
        // Task 51 starts in 2027-02, after the window, so only seeded task 50 (12-01 to 12-20)
        // overlaps 12-15 to 12-31.
        Host host = new Host().seed("{pmts_task: [{id: 51, number: 'T51', name: 'Late', planstartdate: '2027-02-01', planenddate: '2027-02-10'}]}");
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        behindTheGate(view);
        host.play(view, "{set: 'begindate', value: '2026-12-15'}");
        host.play(view, "{set: 'enddate', value: '2026-12-31'}");
        // host.f7 returns what the multask picker offers under that window.
        assertEquals(List.of(50L), host.f7(view, "multask").stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    public void searchFiltersThePersonList() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        behindTheGate(view);
        // The search text is kept under page cache key filterVlue. The person list then shows only
        // Press (R12), whose name contains Pre.
        host.play(view, "{search: 'Pre', control: 'searchap'}");
        assertEquals("Pre", view.getPageCache().get("filterVlue"));
        assertEquals("personctl shows [{\"name\":\"Press\",\"number\":\"R12\",\"objId\":\"12\"}]", last(host));
    }

    @Test
    public void changedFieldRefreshesPersonListAndGantt() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        TaskPreGanttFormPlugin plugin = behindTheGate(view);
        int before = host.transcript().size();
        // A null event is enough. The plugin writes the person list first and the gantt right
        // after it.
        plugin.propertyChanged(null);
        List<String> shown = host.transcript().subList(before, host.transcript().size());
        assertTrue(shown.get(0).startsWith("personctl shows [{"));
        assertTrue(shown.get(1).startsWith("gantt "));
    }

    @Test
    public void publishNeedsItsPermission() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        // The seed grant for user 7 does not cover publish, so beforeDoOperation cancels the
        // operation and shows the tip.
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate("publish"));
        behindTheGate(view).beforeDoOperation(args);
        assertTrue(args.isCancel());
        assertEquals("tip: 无“项目任务清单”的“发布”权限，请联系管理员。", last(host));
    }

    @Test
    public void publishOpensTheDialogAndThanksWhenConfirmed() {
        // This added grant row is what lets publish go through for user 7 in org 1.
        Host host = new Host().seed("{perm_grant: [{id: 2, user: 7, org: 1, app: 'pmts', entity: 'pmts_task', permitem: '50OKKD+4LVM7'}]}");
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        TaskPreGanttFormPlugin plugin = behindTheGate(view);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate("publish"));
        plugin.beforeDoOperation(args);
        // Both hooks run in order with a successful result before the check for the dialog line.
        plugin.afterDoOperation(new AfterDoOperationEventArgs(new FormOperate("publish"), "publish", new OperationResult(null, true)));
        assertTrue(host.transcript().contains("show form pmts_task_pre_publish ADDNEW Modal"));
        // Closing taskprepublishclose with isbtnok true ends with the success message as the last
        // line.
        plugin.closedCallBack(new ClosedCallBackEvent(view, "taskprepublishclose", JSON.parseObject("{isbtnok: true}")));
        assertEquals("success: 操作成功", last(host));
    }

    @Test
    public void resourceLoadOfTheSelectedResources() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        TaskPreGanttFormPlugin plugin = behindTheGate(view);
        host.play(view, "{set: 'begindate', value: '2026-12-01'}");
        host.play(view, "{set: 'enddate', value: '2026-12-31'}");
        AfterDoOperationEventArgs load = new AfterDoOperationEventArgs(new FormOperate("resourceload"), "resourceload", new OperationResult(null, true));
        plugin.afterDoOperation(load);
        // With no resource row selected, the operation only shows a tip.
        assertEquals("tip: 请选择一行资源。", last(host));
        // Selecting row key mpdm_resource#12 on the gantt makes resource 12 the selection for the
        // next load.
        host.play(view, "{custom: 'ganttap', event: 'select', args: ['mpdm_resource#12']}");
        plugin.afterDoOperation(load);
        // The load page is filtered on type B, on the page's date window as a range that includes
        // the begin date and excludes the end date, and on the selected resource id.
        assertEquals("show form pmpd_resource_load ADDNEW MainNewTabPage"
                + " filter [type = B, duration >= 2026-12-01, duration < 2026-12-31, resource.id IN [12]]", last(host));
    }
}
