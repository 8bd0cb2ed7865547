/*
 * Tests open pmpd_resourcepredefin with a status and with parent rows passed as params. They check
 * that the human and equipment grids load from those rows, that pickers filter and fill rows, and
 * that typed names resolve to records. They also check that rule schemes round-trip through
 * fmm_resourcescheme, and that confirm either returns both grids and closes or lists every bad row
 * and stays open. open reassigns the shared host field, so every test calls it before using host.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class ResourcePreDefineEditPluginTest {

    /**
     * Users 7 and 8 are in the manpower list; user 9 is not. Groups 31 and 32 can use 4 and 2,
     * equipment 51 and 52 can use 3 and 1, and scheme 5 is the one existing rule.
     */
    private static final String SEED = "{bos_user: [{id: 7, name: 'Li Lei'}, {id: 8, name: 'Han Mei'}, {id: 9, name: 'Outsider'}],"
            + "mpdm_manuperson: [{id: 70, user: 7}, {id: 80, user: 8}],"
            + "mpdm_manresourcegroup: [{id: 31, name: 'Fitters', canuseqty: 4}, {id: 32, name: 'Welders', canuseqty: 2}],"
            + "mpdm_equipment: [{id: 51, name: 'Crane', canuseqty: 3}, {id: 52, name: 'Lift', canuseqty: 1}],"
            + "fmm_resourcescheme: [{id: 5, name: 'Day shift'}]}";

    /**
     * Row 901 is a type A row for user 7. Row 902 is a type C row for group 31, needing 3 with
     * rule 5. Equipment row 903 needs 2 of item 51, also with rule 5.
     */
    private static final String PARAMS = "data: [{hstype: 'A', hsusersys: 7, humanname: 'Li Lei', demandperson: 1, id: 901},"
            + "{hstype: 'C', manresourcegroup: 31, humanname: 'Fitters', demandperson: 3, hmrule: 5, id: 902}],"
            + "eqdata: [{equipmentnum: 51, demandqty: 2, eqrule: 5, id: 903}]";

    private Host host;

    /**
     * The status and PARAMS are placed inside one params object. The status is expected to land in
     * the page cache.
     */
    private FormView open(String status) {
        host = new Host().seed(SEED);
        return host.open("pmpd_resourcepredefin", "{params: {status: '" + status + "', " + PARAMS + "}}");
    }

    /**
     * Unwraps reference values to their primary key so assertions can compare plain ids. Any other
     * value is returned as it is.
     */
    private static Object value(FormView view, String field, int row) {
        Object value = view.getModel().getValue(field, row);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Test
    public void loadsTheParentsRowsAndLocksUnlessDraft() {
        FormView draft = open("A");
        // Type codes A and C are expected to load as the entity names bos_user and
        // mpdm_manresourcegroup. The parent ids are expected to land in huentryid and eqentryid.
        assertEquals(List.of("bos_user", 7L, "Li Lei", 1L, 901), List.of(value(draft, "hstype", 0), value(draft, "human", 0),
                value(draft, "humanname", 0), value(draft, "demandperson", 0), value(draft, "huentryid", 0)));
        assertEquals(List.of("mpdm_manresourcegroup", 31L, 3L, 5L), List.of(value(draft, "hstype", 1), value(draft, "human", 1),
                value(draft, "demandperson", 1), value(draft, "hmrule", 1)));
        assertEquals(List.of(51L, 2L, 5L, 903), List.of(value(draft, "equipmentnum", 0), value(draft, "demandqty", 0),
                value(draft, "eqrule", 0), value(draft, "eqentryid", 0)));
        assertEquals("A", draft.getPageCache().get("status"));
        // A draft form is expected to leave the grid with no enabled state set, which reads back
        // as null.
        assertNull(draft.enabled("hmresourcesentity"));

        FormView audited = open("C");
        // Status C is expected to lock all six grid buttons and grids. The key is passed as the
        // assertion message so a failure names the control.
        for (String key : List.of("newmanentry", "deletemanentry", "newequentry", "deleteequentry", "hmresourcesentity", "equipmententry")) {
            assertEquals(key, false, audited.enabled(key));
        }
    }

    @Test
    public void picksPeopleFromTheManpowerListFirstOverTheSelectedRow() {
        FormView view = open("A");
        host.play(view, "{select: 'hmresourcesentity', rows: [0]}");
        host.play(view, "{click: 'humanname'}");
        // The exclusion list holds the human values of both rows, 7 and 31, while the inclusion
        // list is the manpower users.
        assertTrue(host.transcript().contains("show form bos_list ADDNEW of bos_user multi-select where [id in [7, 8] and id not in [7, 31]]"));
        // The first picked user, 8, is expected to replace row 0. The remaining user, 7, is
        // expected to be appended as a new row 2 of type bos_user.
        host.play(view, "{closed: 'bos_user', rows: [8, 7]}");
        assertEquals(List.of(8L, "Han Mei"), List.of(value(view, "human", 0), value(view, "humanname", 0)));
        assertEquals(List.of("bos_user", 7L, "Li Lei"), List.of(value(view, "hstype", 2), value(view, "human", 2), value(view, "humanname", 2)));
    }

    @Test
    public void aRowWithoutTypePicksFromTheManpowerListToo() {
        FormView view = open("A");
        int row = view.getModel().createNewEntryRow("hmresourcesentity");
        host.play(view, "{select: 'hmresourcesentity', rows: [" + row + "]}");
        host.play(view, "{click: 'humanname'}");
        assertTrue(host.transcript().contains("show form bos_list ADDNEW of bos_user multi-select where [id in [7, 8] and id not in [7, 31]]"));
    }

    @Test
    public void pickedGroupsTakeTheirUsableQuantity() {
        FormView view = open("A");
        host.play(view, "{select: 'hmresourcesentity', rows: [1]}");
        host.play(view, "{click: 'humanname'}");
        // The group picker is expected to use the same exclusion list. Picking group 32 is
        // expected to set the needed count to its usable quantity of 2.
        assertTrue(host.transcript().contains("show form bos_list ADDNEW of mpdm_manresourcegroup multi-select where [id not in [7, 31]]"));
        host.play(view, "{closed: 'mpdm_manresourcegroup', rows: [32]}");
        assertEquals(List.of(32L, "Welders", 2L), List.of(value(view, "human", 1), value(view, "humanname", 1), value(view, "demandperson", 1)));
    }

    @Test
    public void aTypedNameResolvesToItsRecord() {
        FormView view = open("A");
        // A typed name is expected to resolve to its record and usable quantity. An unknown name
        // is expected to give a tip with the row counted from 1 and to clear the field. A blank
        // name is expected to clear both the reference and the count.
        view.getModel().setValue("humanname", "Welders", 1);
        assertEquals(List.of(32L, 2L), List.of(value(view, "human", 1), value(view, "demandperson", 1)));
        view.getModel().setValue("humanname", "Nobody", 0);
        assertTrue(host.transcript().contains("tip: 人力资源分录第1行分录无对应名称资源。"));
        assertEquals("", value(view, "humanname", 0));
        view.getModel().setValue("humanname", " ", 1);
        assertNull(value(view, "human", 1));
        assertNull(value(view, "demandperson", 1));
    }

    @Test
    public void equipmentPickerLeavesOutChosenEquipmentAndPickingTakesItsQuantity() {
        FormView view = open("A");
        // Item 51 is already in the grid, so only 52 is expected as a choice. Picking 52 is
        // expected to copy its usable quantity of 1.
        assertEquals(1, host.f7(view, "equipmentnum").size());
        view.getModel().setValue("equipmentnum", 52L, 0);
        assertEquals(1L, value(view, "demandqty", 0));
    }

    @Test
    public void aRuleSavedInTheRuleFormComesBackToTheRow() {
        FormView view = open("A");
        // The equipment row has rule 5, so the rule form is expected to open in EDIT mode on that
        // scheme. Row 0 of the human grid has no rule, so it is expected to open in ADDNEW mode.
        // Saving the new scheme is expected to write its id back into that row's hmrule.
        host.play(view, "{operation: 'eqtimeruleset'}");
        assertTrue(host.transcript().contains("show form fmm_resourcescheme EDIT Modal pkId 5 params {pkId=5, status=A}"));
        host.play(view, "{operation: 'hmtimeruleset'}");
        assertTrue(host.transcript().contains("show form fmm_resourcescheme ADDNEW Modal params {status=A}"));
        host.play(view, "{form: 'fmm_resourcescheme', set: 'name', value: 'Night shift'}");
        host.play(view, "{form: 'fmm_resourcescheme', operation: 'save'}");
        Object rule = value(view, "hmrule", 0);
        assertEquals("Night shift", host.store().load("fmm_resourcescheme", rule).get("name"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void confirmReturnsBothGridsAndCloses() {
        FormView view = open("A");
        host.play(view, "{operation: 'confirm'}");
        // Both grids are expected under the keys data and eqdata. MapSortField sorts the keys, so
        // the JSON text is stable. Human ids are expected back as strings and the equipment id as
        // a number. A row without a rule is expected to carry 0, and seq counts from 1.
        Map<String, Object> data = (Map<String, Object>) view.returnData();
        assertEquals("[{\"demandperson\":1,\"hmrule\":0,\"hstype\":\"bos_user\",\"hsusersys\":7,\"id\":\"901\",\"seq\":1},"
                + "{\"demandperson\":3,\"hmrule\":5,\"hstype\":\"mpdm_manresourcegroup\",\"id\":\"902\",\"manresourcegroup\":31,\"seq\":2}]",
                JSON.toJSONString(data.get("data"), SerializerFeature.MapSortField));
        assertEquals("[{\"demandqty\":2,\"eqrule\":5,\"equipmentnum\":51,\"id\":903,\"seq\":1}]",
                JSON.toJSONString(data.get("eqdata"), SerializerFeature.MapSortField));
        assertTrue(view.isClosed());
    }

    @Test
    public void confirmReportsEveryBadRowAndStays() {
        FormView view = open("A");
        // Each change sets up one failure. The crane needs 4 but can use 3, and the group needs 5
        // but can use 4. The other failures are an empty equipment row, a human row with no type
        // (row 3), a group row with no group (row 4), and a user row with no user (row 5).
        view.getModel().setValue("demandqty", 4, 0);
        view.getModel().setValue("demandperson", 5, 1);
        view.getModel().createNewEntryRow("equipmententry");
        view.getModel().createNewEntryRow("hmresourcesentity");
        int row = view.getModel().createNewEntryRow("hmresourcesentity");
        view.getModel().setValue("hstype", "mpdm_manresourcegroup", row);
        row = view.getModel().createNewEntryRow("hmresourcesentity");
        view.getModel().setValue("hstype", "bos_user", row);
        host.play(view, "{operation: 'confirm'}");
        // containsAll ignores order, so only the presence of every tip and of the cancelled
        // confirm is checked.
        assertTrue(host.transcript().containsAll(List.of(
                "tip: 设备资源预定义第1行分录预估需求数量需小于等于设备可用数量。",
                "tip: 设备资源预定义第2行分录需填写设备编码。",
                "tip: 人力资源预定义第3行分录需填写类型。",
                "tip: 人力资源预定义第4行分录需填写人力资源组字段。",
                "tip: 人力资源预定义第5行分录需填写人员字段。",
                "tip: 人力资源预定义第2行分录需求人数需小于等于人力资源组可用数量。",
                "operation confirm cancelled")));
        assertFalse(view.isClosed());
    }
}
