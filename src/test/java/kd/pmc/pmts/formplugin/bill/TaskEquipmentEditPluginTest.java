/*
 * Checks the plug-in on the task pre-plan resource form. Opening pmts_task_pre without a licence
 * is cancelled, so most tests open pmts_task_pre_test, a form of the same entity, and drive a
 * fresh TaskEquipmentEditPlugin by calling its event methods directly. set() copies a user edit:
 * it writes the model first, then raises propertyChanged with the old and new values. f7() raises
 * beforeF7Select and returns the list parameter, into which the plug-in puts its filters. The
 * tests cover quantities taken from picked resources, the key-resource-demand confirmation, picker
 * filters and defaults on added rows.
 */
package kd.pmc.pmts.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.EventObject;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import standin.FormView;
import standin.Host;

public class TaskEquipmentEditPluginTest {
    /**
     * The pmpd parameter keyresmanage is on; press 5 and group 8 are key resources, press 6 is not; user 70 is a key
     * person, user 71 is not. Task-pre 5 asks for press 5 and 6, user 70 and 71 and group 8.
     */
    private static final String SEED = "{bos_devportal_bizapp: [{id: 10, number: 'pmpd'}],"
            + " bos_appparameter: [{id: 11, appid: 10, org: 0, keyresmanage: true}],"
            + " bos_user: [{id: 70, name: 'Zhang'}, {id: 71, name: 'Li'}],"
            + " mpdm_manuperson: [{id: 80, user: 70, keyresource: true}, {id: 81, user: 71, keyresource: false}],"
            + " mpdm_equipment: [{id: 5, number: 'E5', canuseqty: 2, keyresource: true}, {id: 6, number: 'E6', canuseqty: 3}],"
            + " mpdm_manresourcegroup: [{id: 8, number: 'G8', canuseqty: 4, keyresource: true}],"
            + " pmts_task_pre: [{id: 5, number: 'T50', planstartdate: '2026-12-03 09:30:00', planenddate: '2026-12-01 18:00:00',"
            + "   equipmententry: [{id: 61, equipmentnum: 5}, {id: 62, equipmentnum: 6}],"
            + "   hmresourcesentity: [{id: 63, hstype: 'A', hsusersys: 70}, {id: 64, hstype: 'A', hsusersys: 71},"
            + "     {id: 65, hstype: 'C', manresourcegroup: 8}]}]}";

    /**
     * Set by behindTheCheck so that tests can read the transcript.
     */
    private Host host;

    /** Behind the licence check: task-pre 5 in a form of the same entity, with the plug-in's events after preOpenForm. */
    private TaskEquipmentEditPlugin behindTheCheck(FormView[] view) {
        host = new Host().seed(SEED);
        // view is a one-slot array so the caller gets the view as well as the returned plug-in.
        view[0] = host.open("pmts_task_pre_test", "{pkId: 5}");
        TaskEquipmentEditPlugin plugin = new TaskEquipmentEditPlugin();
        // The plug-in only gets the view; no earlier lifecycle event runs, so each test calls the
        // events it needs.
        plugin.setView(view[0]);
        return plugin;
    }

    /** The user sets a field: the model takes it, then the plug-in hears of it. */
    private static void set(TaskEquipmentEditPlugin plugin, FormView view, String field, Object value, int row) {
        // A negative row means a header field; the old value is read before the write so the event
        // carries the real change.
        Object old = row < 0 ? view.getModel().getValue(field) : view.getModel().getValue(field, row);
        if (row < 0) {
            view.getModel().setValue(field, value);
        } else {
            view.getModel().setValue(field, value, row);
        }
        // The event carries only the field name, so a BasedataProp serves for any field, including
        // booleans.
        BasedataProp property = new BasedataProp();
        property.setName(field);
        Object now = row < 0 ? view.getModel().getValue(field) : view.getModel().getValue(field, row);
        // Header fields report row 0 via Math.max; the data entity slot of ChangeData is left
        // null.
        plugin.propertyChanged(new PropertyChangedArgs(property, new ChangeData(Math.max(row, 0), null, old, now)));
    }

    private static ListShowParameter f7(TaskEquipmentEditPlugin plugin, FormView view, String field) {
        ListShowParameter list = new ListShowParameter();
        BasedataProp property = new BasedataProp();
        property.setName(field);
        // The plug-in adds its filters to the list parameter passed in the event, which f7 then
        // returns for inspection.
        plugin.beforeF7Select(new BeforeF7SelectEvent(view, property, list));
        return list;
    }

    @Test
    public void theTaskPrePlanFormNeedsALicence() {
        // A Host with no seed holds no licence data, so open returns null and the first transcript
        // line records the cancellation.
        Host host = new Host();
        assertNull(host.open("pmts_task_pre", "{}"));
        assertTrue(host.transcript().get(0).startsWith("open pmts_task_pre cancelled: "));
    }

    @Test
    public void pickedResourcesGiveTheirQuantity() {
        FormView[] view = new FormView[1];
        TaskEquipmentEditPlugin plugin = behindTheCheck(view);
        set(plugin, view[0], "equipmentnum", 6L, 0);
        // Press 6 has canuseqty 3, which is copied into the row's demand quantity.
        assertEquals(3L, view[0].getModel().getValue("demandqty", 0));
        set(plugin, view[0], "manresourcegroup", 8L, 1);
        // Group 8 has canuseqty 4, copied into demandperson; picking a group also switches the row
        // type to 'C'.
        assertEquals(4L, view[0].getModel().getValue("demandperson", 1));
        assertEquals("C", view[0].getModel().getValue("hstype", 1));
    }

    @Test
    public void keyResourceDemandAsksThenClearsKeyResourcesOrTurnsBackOff() {
        FormView[] view = new FormView[1];
        TaskEquipmentEditPlugin plugin = behindTheCheck(view);
        // The switch is shown because the pmpd parameter keyresmanage is on.
        plugin.afterBindData(new EventObject(view[0]));
        assertTrue(host.transcript().contains("visible keyresourcedemand = true"));
        set(plugin, view[0], "keyresourcedemand", true, -1);
        // Turning the switch on only asks for confirmation; nothing is cleared before the answer.
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("confirm [checkContinue] OKCancel: 开启关键资源需求后会清空“关键资源”=是的资源，是否执行此操作?")));
        // Yes clears every key resource. Press 5 in row 0, user 70 (key via manuperson 80) and
        // group 8 in row 2 are cleared, while non-key press 6 and user 71 stay.
        plugin.confirmCallBack(new MessageBoxClosedEvent(view[0], "checkContinue", MessageBoxResult.Yes, null));
        assertNull(view[0].getModel().getValue("equipmentnum", 0));
        assertEquals(6L, ((DynamicObject) view[0].getModel().getValue("equipmentnum", 1)).getPkValue());
        assertNull(view[0].getModel().getValue("hsusersys", 0));
        assertEquals(71L, ((DynamicObject) view[0].getModel().getValue("hsusersys", 1)).getPkValue());
        assertNull(view[0].getModel().getValue("manresourcegroup", 2));

        // Cancel turns the switch back off instead of clearing anything.
        plugin.confirmCallBack(new MessageBoxClosedEvent(view[0], "checkContinue", MessageBoxResult.Cancel, null));
        assertEquals(false, view[0].getModel().getValue("keyresourcedemand"));
    }

    @Test
    public void pickersOfferOnlyOtherThanKeyResourcesWhenKeyDemandIsOn() {
        FormView[] view = new FormView[1];
        TaskEquipmentEditPlugin plugin = behindTheCheck(view);
        // With the switch off, the person picker is still limited to users that have a manuperson
        // record (70 and 71), while the equipment picker has no filter.
        assertEquals("[id in [70, 71]]", f7(plugin, view[0], "hsusersys").getListFilterParameter().getQFilters().toString());
        assertTrue(f7(plugin, view[0], "equipmentnum").getListFilterParameter().getQFilters().isEmpty());
        // Written directly to the model, so no confirmation is raised and no rows are cleared.
        view[0].getModel().setValue("keyresourcedemand", true);
        // With the switch on, key person 70 drops out of the list.
        assertEquals("[id in [71]]", f7(plugin, view[0], "hsusersys").getListFilterParameter().getQFilters().toString());
        // Equipment and groups are filtered on their own keyresource flag instead of by id.
        assertEquals("[keyresource = false]", f7(plugin, view[0], "equipmentnum").getListFilterParameter().getQFilters().toString());
        assertEquals("[keyresource = false]", f7(plugin, view[0], "manresourcegroup").getListFilterParameter().getQFilters().toString());
    }

    @Test
    public void newRowsTakeThePlanDaysAndAnEndBeforeTheStartTakesTheStart() {
        FormView[] view = new FormView[1];
        TaskEquipmentEditPlugin plugin = behindTheCheck(view);
        // The new row is created in the model first, then announced to the plug-in as added.
        int row = view[0].getModel().createNewEntryRow("equipmententry");
        EntryProp entry = new EntryProp();
        entry.setName("equipmententry");
        // The row data entity is left null; the plug-in reads the row by index.
        plugin.afterAddRow(new AfterAddRowEventArgs(entry, row, new RowDataEntity[] {new RowDataEntity(row, null)}));
        // Both dates take the plan start day with the time dropped. The plan end (the 1st)
        // precedes the start (the 3rd), so the end date also takes the start.
        assertEquals("2026-12-03 00:00", String.format("%tF %<tR", view[0].getModel().getValue("demandbegindate", row)));
        assertEquals("2026-12-03 00:00", String.format("%tF %<tR", view[0].getModel().getValue("demandenddate", row)));
    }
}
