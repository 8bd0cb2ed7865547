/*
 * Opens the single-demand edit form for a task-pre resource and checks how the plugin fills it,
 * either from an existing source entry or from the picked resource and the task's plan. It also
 * checks what OK validates and returns. SEED gives an equipment resource with two units and a
 * person resource standing for group 8 of four people. Without tasksourceentryid, the form fills
 * the demand from the resource and the task instead of from an entry.
 */
package kd.pmc.pmts.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class PmtsTaskPreEditPluginTest {
    /** Task-pre 5 with an equipment demand (entry 502); resource 13 is the group 8 of four people. */
    private static final String SEED = "{mpdm_equipment: [{id: 5, number: 'E5', canuseqty: 2}],"
            + " mpdm_manresourcegroup: [{id: 8, number: 'G8', canuseqty: 4}],"
            + " mpdm_resource: [{id: 12, number: 'R12', group: {id: 3, number: 'equipment'}, equipment: {id: 5, canuseqty: 2}},"
            + "   {id: 13, number: 'R13', group: {id: 2, number: 'personresource'}, personresource: 8}],"
            + " pmts_task_pre: [{id: 5, number: 'T50', planstartdate: '2026-12-01', planenddate: '2026-12-20', sourceentryentity: ["
            + "   {id: 502, mpdmresourceid: 12, resourcetype: 'D', equipmentid: 5, resourcedemandqty: 2,"
            + "    resourcedemandbegindate: '2026-12-06', resourcedemandenddate: '2026-12-09'}]}]}";

    private static String day(Object date) {
        // Compares days only, ignoring any time of day.
        return String.format("%tF", date);
    }

    @Test
    public void sourceEntryFillsTheDemandAndOkReturnsIt() {
        Host host = new Host().seed(SEED);
        // With an entry id, the values come from entry 502 rather than from resource 12.
        FormView view = host.open("pmts_task_pre_edit", "{params: {tasksourceentryid: '502', taskid: '5', mpdmresourceid: '12'}}");
        assertEquals("D", view.getModel().getValue("resourcetype"));
        assertEquals(5L, ((DynamicObject) view.getModel().getValue("equipment")).getPkValue());
        // demandqty is compared with an Integer, so the model must hold an int value.
        assertEquals(2, view.getModel().getValue("demandqty"));
        assertEquals("2026-12-06", day(view.getModel().getValue("demandbegindate")));
        host.play(view, "{operation: 'btnok'}");
        Map<?, ?> returned = (Map<?, ?>) view.returnData();
        assertEquals(true, returned.get("isbtnok"));
        assertEquals(502L, returned.get("taskpresourceentryid"));
        // For an existing entry the returned resource id is 0 although 12 was passed; the entry id
        // identifies the row.
        assertEquals(0L, returned.get("mpdmresourceid"));
        assertEquals("2026-12-09", day(returned.get("demandenddate")));
        assertTrue(view.isClosed());
    }

    @Test
    public void pickedResourceTakesTheTaskDatesAndItsGroupsQuantity() {
        Host host = new Host().seed(SEED);
        // Without an entry id the demand is built from resource 13: type 'C', group 8 with its
        // quantity 4, and dates from the task's plan.
        FormView view = host.open("pmts_task_pre_edit", "{params: {taskid: '5', mpdmresourceid: '13'}}");
        assertEquals("C", view.getModel().getValue("resourcetype"));
        assertEquals(4, view.getModel().getValue("demandqty"));
        assertEquals(8L, ((DynamicObject) view.getModel().getValue("manresourcegroup")).getPkValue());
        assertEquals("2026-12-01", day(view.getModel().getValue("demandbegindate")));
        assertEquals(5L, view.getModel().getValue("taskid"));

        // more than the group has is refused
        host.play(view, "{set: 'demandqty', value: 6}");
        // Quantity 6 exceeds group 8's available 4, so OK shows the error and the form stays open.
        host.play(view, "{operation: 'btnok'}");
        assertTrue(host.transcript().contains("error: 需求数量“6”不可大于资源的可用数量“4”。"));
        assertFalse(view.isClosed());
        host.play(view, "{set: 'demandqty', value: 4}");
        host.play(view, "{operation: 'btnok'}");
        // Once accepted, a new demand returns the resource id that was passed in.
        assertEquals(13L, ((Map<?, ?>) view.returnData()).get("mpdmresourceid"));
    }

    @Test
    public void emptyOrReversedDatesAreRefused() {
        Host host = new Host().seed(SEED);
        FormView view = host.open("pmts_task_pre_edit", "{params: {taskid: '5', mpdmresourceid: '12'}}");
        // Resource 12 is opened without an entry, so its start comes from the task; emptying it
        // triggers the first check.
        host.play(view, "{set: 'demandbegindate', value: null}");
        host.play(view, "{operation: 'btnok'}");
        assertTrue(host.transcript().contains("error: 开始日期不能为空。"));
        // A start one day after the task's plan end lies after the end date and fails the order
        // check.
        host.play(view, "{set: 'demandbegindate', value: '2026-12-21'}");
        host.play(view, "{operation: 'btnok'}");
        assertTrue(host.transcript().contains("error: 开始日期必须早于结束日期。"));
        assertFalse(view.isClosed());
    }
}
