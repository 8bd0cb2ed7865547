/*
 * Drives the batch change of formulas end to end. A range form is opened for formulas 11 and 12
 * with a change type letter, change rows are added and filled as a user would, and the change is
 * run and confirmed. Then the stored formulas, the page cache counters and messages, and the batch
 * log are checked. Formula P1 (11, status A) has processes 10 and 20 and two material rows, only
 * one of them assigned to process 10; P2 (12, status C) has process 10 alone. Letters A to D add,
 * modify, invalidate and delete processes, and E to H do the same for materials.
 */
package kd.mmc.fmm.formplugin.programe.batchmodify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Host;

public class ProgrameBatchChangeTest {
    /**
     * Both windows start before the effective date of 2026-12-01 that range() passes, so every
     * seeded row is in force when a change applies.
     */
    private static final String WINDOW = "validate: '2026-01-01', invalidate: '2099-01-01'";
    private static final String GROUP_WINDOW = "entryvaliddate: '2026-01-01', entryinvaliddate: '2099-01-01'";
    /**
     * Material row 201 is assigned to process row 101 (number 10) with qtynumerator 4 of its 5;
     * row 202 has no process and assignnumerator 2.
     */
    private static final String DATA = "{bos_org: [{id: 1}], mpdm_processstage: [{id: 31, number: 'S1', name: '切割'}, {id: 32, number: 'S2', name: '焊接'}],"
            + " bd_measureunits: [{id: 51, number: 'pcs', precision: 0}], mpdm_replaceplan: [{id: 61}],"
            + " bd_material: [{id: 21, number: 'M1', name: '成品', baseunit: 51}, {id: 22, number: 'M2', baseunit: 51}, {id: 23, number: 'M3', baseunit: 51}],"
            + " fmm_programe: [{id: 11, number: 'P1', createorg: 1, enable: '1', status: 'A', material: 21,"
            + " entryentity: [{id: 101, processno: '10', prostatge: 31, prostatgedesc: '切割', " + WINDOW + "},"
            + " {id: 102, processno: '20', prostatge: 32, prostatgedesc: '焊接', " + WINDOW + "}],"
            + " groupentity: [{id: 201, prodtype: 'D', entrymaterial: 22, proentryid: '101', entryprono: '10', groupid: 'g1', entryqtynumerator: 5,"
            + " qtynumerator: 4, " + GROUP_WINDOW + "}, {id: 202, prodtype: 'D', entrymaterial: 23, entryqtynumerator: 2, assignnumerator: 2,"
            + " " + GROUP_WINDOW + "}]},"
            + " {id: 12, number: 'P2', createorg: 1, enable: '1', status: 'C', material: 21,"
            + " entryentity: [{id: 111, processno: '10', prostatge: 31, prostatgedesc: '切割', " + WINDOW + "}]}]}";

    /**
     * Passes both formula ids, organization 1, the change type, the process and material fields a
     * modify change may touch, and the effective date.
     */
    private static FormView range(Host host, String changetype, String entryFields, String groupFields) {
        return host.open("fmm_batchprogramerange", "{params: {programeIdList: [11, 12], changeOrg: 1, changetype: '" + changetype
                + "', entryModifyFileds: " + entryFields + ", groupModifyFileds: " + groupFields + ", effectiveDate: '2026-12-01 00:00:00'}}");
    }

    /** The user adds a change row and types its values. */
    private static void row(Host host, FormView view, String entry, String values) {
        // add_pro adds to the process grid and add_group to the material grid.
        host.play(view, "{operation: '" + ("entryentity".equals(entry) ? "add_pro" : "add_group") + "'}");
        int row = view.getModel().getEntryRowCount(entry) - 1;
        // OrderedField keeps the JSON key order, so fields are set one by one in the order they
        // are written.
        JSON.parseObject(values, Feature.OrderedField).forEach((field, value) ->
                host.play(view, new JSONObject().fluentPut("set", field).fluentPut("value", value).fluentPut("row", row)));
    }

    /** The user selects the recipes, asks for the change and confirms it. */
    private static void run(Host host, FormView view, String ids) {
        // Selects the given formula ids, clicks change and answers Yes to the confirmation.
        host.play(view, "{select: 'billlistap', rows: " + ids + "}");
        host.play(view, "{click: 'btn_change'}");
        host.play(view, "{confirm: 'confirm', result: 'Yes'}");
    }

    private static DynamicObjectCollection rows(Host host, long recipe, String entry) {
        // Reads the formula back from the store, so assertions see what was saved, not what the
        // form holds.
        return host.store().load("fmm_programe", recipe).getDynamicObjectCollection(entry);
    }

    private static String cache(FormView view, String key) {
        // The page cache holds the success and error counts as strings and the joined error text.
        return view.getPageCache().get(key);
    }

    @Test
    public void addedProcessIsSavedAndLoggedWhileADuplicateFails() {
        Host host = new Host().seed(DATA);
        FormView view = range(host, "A", "[]", "[]");
        row(host, view, "entryentity", "{prostatgedesc: '焊接', prostatge: 32, processno: '20', prounit: 51, count: 2, validate: '2026-12-01', invalidate: '2099-12-01'}");
        // P1 already has process 20 and fails as a duplicate. P2 gets process 20 appended as seq
        // 2, with base unit 51 taken from prounit.
        run(host, view, "[11, 12]");
        assertEquals(2, rows(host, 11, "entryentity").size());
        DynamicObject added = rows(host, 12, "entryentity").get(1);
        assertEquals("20", added.getString("processno"));
        assertEquals(51L, added.getDynamicObject("probaseunit").getPkValue());
        assertEquals(2, added.getInt("seq"));
        assertEquals("1", cache(view, "successNumFormBar"));
        assertEquals("1", cache(view, "errorNumFormBar"));
        assertTrue(cache(view, "errorMsgFormBar").startsWith("P1：配方第2行与第1行工序号20重复，请修改。"));
        // The log has type A and one detail per formula in list order: P1's detail has status B
        // and P2's has A, matching one failure and one success.
        DynamicObject log = host.store().select("fmm_programebatchlog", new ArrayList<>()).get(0);
        assertEquals("A", log.getString("type"));
        assertEquals("详情", log.getString("showcontent"));
        DynamicObjectCollection details = log.getDynamicObjectCollection("logdetailentry");
        assertEquals("B", details.get(0).getString("changestatus"));
        assertEquals("A", details.get(1).getString("changestatus"));
        assertEquals("P2", details.get(1).getString("programeumber"));
        // content_tag is a JSON array; its first element is the change title, and the second holds
        // the change row's values, such as count and stage name.
        JSONObject content = JSON.parseArray(log.getString("content_tag")).getJSONObject(1);
        assertEquals("[新增工序]", JSON.parseArray(log.getString("content_tag")).getString(0));
        assertEquals("2", content.getString("count"));
        assertEquals("焊接", content.getString("prostatge"));
    }

    @Test
    public void addedProcessNeedsAParentThatIsNoStage() {
        Host host = new Host().seed(DATA);
        FormView view = range(host, "A", "[]", "[]");
        row(host, view, "entryentity", "{prostatgedesc: '焊接', processno: '30', parentprocessno: '99', " + WINDOW + "}");
        run(host, view, "[12]");
        // P2 has no process 99 that qualifies as a parent, so the message is a single prefixed
        // line ending in a newline.
        assertEquals("P2：上一级工序只能选择阶段等于否的工序，请修改。\n", cache(view, "errorMsgFormBar"));
    }

    @Test
    public void modifiedProcessNumberReachesItsAssignedMaterials() {
        Host host = new Host().seed(DATA);
        FormView view = range(host, "B", "['processno', 'count']", "[]");
        // The change rows match processes by stage. The second row's description appears in no
        // formula, yet it matches P1's stage-32 process; P2 lacks stage 32 and fails with that
        // stage's name.
        row(host, view, "entryentity", "{prostatgedesc: '切割', prostatge: 31, processno: '15', count: 3}");
        row(host, view, "entryentity", "{prostatgedesc: '打磨', prostatge: 32, count: 4}");
        run(host, view, "[11, 12]");
        assertEquals("15", rows(host, 11, "entryentity").get(0).getString("processno"));
        assertEquals(0, new BigDecimal(3).compareTo(rows(host, 11, "entryentity").get(0).getBigDecimal("count")));
        // The new process number 15 also reaches the material row assigned to that process,
        // through its entryprono.
        assertEquals("15", rows(host, 11, "groupentity").get(0).getString("entryprono"));
        assertEquals("P2：修改工序失败，无对应的工序[焊接]。\n", cache(view, "errorMsgFormBar"));
    }

    @Test
    public void modifiedParentProcessMustExistAndComeBefore() {
        Host host = new Host().seed(DATA);
        FormView view = range(host, "B", "['parentprocessno']", "[]");
        row(host, view, "entryentity", "{prostatgedesc: '切割', prostatge: 31, parentprocessno: '99'}");
        row(host, view, "entryentity", "{prostatgedesc: '切割', prostatge: 31, parentprocessno: '20'}");
        run(host, view, "[11]");
        // Errors for one formula follow a single P1 prefix, one line each: the unknown parent 99,
        // then the parent 20, which is refused.
        assertEquals("P1：修改配方工序失败，不存在上一级工序号：99。\n修改配方工序失败，工序不存在上一级工序。\n", cache(view, "errorMsgFormBar"));
    }

    @Test
    public void invalidatedProcessEndsBeforeTheEffectiveDateWithItsMaterials() throws Exception {
        Host host = new Host().seed(DATA);
        FormView view = range(host, "C", "[]", "[]");
        row(host, view, "entryentity", "{prostatgedesc: '切割', prostatge: 31, validate: '2025-01-01', invalidate: '2099-12-31'}");
        run(host, view, "[11]");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The effective date 2026-12-01 00:00:00 minus one second gives 2026-11-30 23:59:59. It is
        // set on the process and on row 201, which is assigned to that process, while row 202
        // keeps its 2099 end.
        assertEquals("2026-11-30 23:59:59", format.format(rows(host, 11, "entryentity").get(0).getDate("invalidate")));
        assertEquals("2026-11-30 23:59:59", format.format(rows(host, 11, "groupentity").get(0).getDate("entryinvaliddate")));
        assertEquals("2099-01-01 00:00:00", format.format(rows(host, 11, "groupentity").get(1).getDate("entryinvaliddate")));
    }

    @Test
    public void invalidatedProcessKeepsAnEarlierEndOfItsMaterials() throws Exception {
        Host host = new Host().seed(DATA);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject recipe = host.store().load("fmm_programe", 11L);
        // Row 201 already ends on 2026-06-30, before the new end date, so that earlier date must
        // be kept.
        recipe.getDynamicObjectCollection("groupentity").get(0).set("entryinvaliddate", format.parse("2026-06-30"));
        host.store().save(recipe);
        FormView view = range(host, "C", "[]", "[]");
        row(host, view, "entryentity", "{prostatgedesc: '切割', prostatge: 31, validate: '2025-01-01', invalidate: '2099-12-31'}");
        run(host, view, "[11]");
        assertEquals("2026-06-30", format.format(rows(host, 11, "groupentity").get(0).getDate("entryinvaliddate")));
    }

    @Test
    public void deletedProcessGoesUnlessMaterialsAreAssignedToIt() {
        Host host = new Host().seed(DATA);
        FormView view = range(host, "D", "[]", "[]");
        row(host, view, "entryentity", "{prostatgedesc: '切割', prostatge: 31, validate: '2025-01-01', invalidate: '2099-12-31'}");
        run(host, view, "[11, 12]");
        // P2's process has no materials and is deleted, but P1's is assigned to row 201, so P1
        // keeps both its processes.
        assertEquals(0, rows(host, 12, "entryentity").size());
        assertEquals(2, rows(host, 11, "entryentity").size());
        assertEquals("P1：删除工序失败，工序[切割]已经被分配，不能删除。\n", cache(view, "errorMsgFormBar"));
    }

    @Test
    public void addedMaterialIsAssignedOnSubmittedRecipes() {
        Host host = new Host().seed(DATA);
        FormView view = range(host, "E", "[]", "[]");
        row(host, view, "groupentity", "{entrymaterial: 23, prodtype: 'D', prodstageassign: 10, entryqtynumerator: 4, fixscrap: 1, " + GROUP_WINDOW + "}");
        run(host, view, "[11, 12]");
        // On P2 (status C), the new row has createtype A, parent material 21, process 111 and an
        // assigned quantity of 4.
        DynamicObject added = rows(host, 12, "groupentity").get(0);
        assertEquals("A", added.getString("createtype"));
        assertEquals(21L, added.getDynamicObject("parentmat").getPkValue());
        assertEquals("111", added.getString("proentryid"));
        assertEquals(0, new BigDecimal(4).compareTo(added.getBigDecimal("qtynumerator")));
        // On P1 (status A), the new row is appended at index 2 with all 4 still to assign, at rate
        // 1, and with no process.
        DynamicObject draft = rows(host, 11, "groupentity").get(2);
        assertEquals(0, new BigDecimal(4).compareTo(draft.getBigDecimal("assignnumerator")));
        assertEquals(0, BigDecimal.ONE.compareTo(draft.getBigDecimal("tobeassignrate")));
        // A null process id is treated as empty.
        assertEquals("", draft.getString("proentryid") == null ? "" : draft.getString("proentryid"));
    }

    @Test
    public void modifiedMaterialNeedsItFullyAssignedAndPresent() {
        Host host = new Host().seed(DATA);
        FormView view = range(host, "F", "[]", "['entrydesc', 'entryqtynumerator']");
        // The field list limits the change to description and quantity, and the windows here start
        // in 2025.
        row(host, view, "groupentity", "{entrymaterial: 22, entrydesc: '新描述', entryqtynumerator: 3, " + GROUP_WINDOW.replace("2026-01-01", "2025-01-01") + "}");
        row(host, view, "groupentity", "{entrymaterial: 23, entrydesc: '又一个', " + GROUP_WINDOW.replace("2026-01-01", "2025-01-01") + "}");
        run(host, view, "[11, 12]");
        DynamicObject assigned = rows(host, 11, "groupentity").get(0);
        // M2's row, which is assigned, does not get the new description, while M3's row does.
        assertEquals(null, assigned.getString("entrydesc"));
        assertEquals(0, new BigDecimal(2).compareTo(assigned.getBigDecimal("qtynumerator")));
        assertEquals("又一个", rows(host, 11, "groupentity").get(1).getString("entrydesc"));
        // P2 has no material rows at all, so its error names M2 as missing.
        assertTrue(cache(view, "errorMsgFormBar").startsWith("P2：修改物料失败，物料[M2]在配方中不存在。"));
    }

    @Test
    public void modifiedQuantityMayNotFallBelowTheAssignedOne() {
        Host host = new Host().seed(DATA);
        FormView view = range(host, "F", "[]", "['entryqtynumerator']");
        row(host, view, "groupentity", "{entrymaterial: 22, entryqtynumerator: 0.5, " + GROUP_WINDOW.replace("2026-01-01", "2025-01-01") + "}");
        run(host, view, "[11]");
        // 0.5 is below the 4 already assigned on row 201, so the change is refused.
        assertEquals("P1：修改物料失败,物料[M2]在修改后用量小于已分配用量，不允许修改。\n", cache(view, "errorMsgFormBar"));
    }

    @Test
    public void invalidatedAndDeletedMaterials() {
        Host host = new Host().seed(DATA);
        FormView invalid = range(host, "G", "[]", "[]");
        row(host, invalid, "groupentity", "{entrymaterial: 23, prodtype: 'D', entryvaliddate: '2025-01-01', entryinvaliddate: '2099-12-31'}");
        run(host, invalid, "[11]");
        // Invalidating M3 ends row 202 on 2026-11-30, the day before the effective date.
        assertEquals("2026-11-30", new SimpleDateFormat("yyyy-MM-dd").format(rows(host, 11, "groupentity").get(1).getDate("entryinvaliddate")));
        FormView delete = range(host, "H", "[]", "[]");
        row(host, delete, "groupentity", "{entrymaterial: 23, prodtype: 'D', entryvaliddate: '2025-01-01', entryinvaliddate: '2099-12-31'}");
        row(host, delete, "groupentity", "{entrymaterial: 22, prodtype: 'D', entryvaliddate: '2025-01-01', entryinvaliddate: '2099-12-31'}");
        run(host, delete, "[11, 12]");
        // P1 cannot delete M2 because it is assigned. P2 has no material rows, so it repeats one
        // message for each of its two change rows, with the P2 prefix only once.
        assertEquals("P1：删除物料失败，物料[M2]在配方[P1]已分配工序，不能删除。\nP2：配方无工序投料分录行，请修改。\n配方无工序投料分录行，请修改。\n",
                cache(delete, "errorMsgFormBar"));
    }

    @Test
    public void lockedRecipesFailAndLocksAreReleased() {
        // The seeded mutex row locks object 12 under default_netctrl, so P2 fails as locked.
        Host host = new Host().seed(DATA).seed("{bos_datamutex: [{id: 900, dataobjid: '12', entitykey: 'fmm_programe', groupid: 'default_netctrl'}]}");
        FormView view = range(host, "D", "[]", "[]");
        row(host, view, "entryentity", "{prostatgedesc: '焊接', prostatge: 32, validate: '2025-01-01', invalidate: '2099-12-31'}");
        run(host, view, "[11, 12]");
        assertEquals("P2：该对象被锁定，请稍后再试，或联系系统管理员。", cache(view, "errorMsgFormBar"));
        // P1 still changes: its unassigned stage-32 process is deleted, which leaves one process.
        assertEquals(1, rows(host, 11, "entryentity").size());
        // Only the seeded lock remains afterwards, so any lock taken for P1 was released.
        assertEquals(1, host.store().select("bos_datamutex", new ArrayList<>()).size());
    }

    @Test
    public void missingRecipesAreReported() {
        Host host = new Host().seed(DATA);
        FormView view = range(host, "D", "[]", "[]");
        row(host, view, "entryentity", "{prostatgedesc: '焊接', prostatge: 32}");
        // Formula 11 is deleted after the range form opened, so the run finds nothing, and success
        // stays at 0.
        host.store().delete("fmm_programe", 11L);
        run(host, view, "[11]");
        assertEquals("0", cache(view, "successNumFormBar"));
        // The progress form caches the message for the missing formula under opexception.
        FormView progress = host.last("fmm_programebatchprogess");
        assertEquals("未查到产品配方信息。", cache(progress, "opexception"));
        // Driving the progress bar and then closing shows the summary with zero counts followed by
        // the cached message.
        host.play(progress, "{progress: 'progressbarap'}");
        host.play(progress, "{close: true}");
        assertTrue(host.transcript().contains("message box None: 变更已完成，成功0条，失败0条。\r\n\n未查到产品配方信息。"));
    }
}
