/*
 * Drives the list operations btn_addreplace, btn_delreplace and btn_resetreplace over selected
 * formula entry rows. Each selection is a pair of formula id and component entry id. act seeds the
 * shared replace-plan data together with the formulas, opens the list for org 1, selects and runs
 * the operation. Results are read back from the host store (saved component rows, the replace plan
 * log) and from the transcript tips. The checks run per selected row and cover: formula enabled,
 * prodtype 'D', not assigned to a process, a plan present, main row versus replacement row, and
 * BOM-created rows with assigned children.
 */
package kd.mmc.fmm.formplugin.programe;

import static kd.mmc.fmm.formplugin.mftbom.BaseReplacePlanEditPluginTest.DATA;
import static kd.mmc.fmm.formplugin.mftbom.BaseReplacePlanEditPluginTest.said;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Host;

public class ProgrameBatchReplacePlanListPluginTest {
    /** Formula 3001 of org 1: materials A (11) and B (12), product type D; formula 3002 is not enabled. */
    private static final String FORMULAS = "{fmm_programe: [{id: 3001, number: 'PG-1', createorg: 1, enable: true, groupentity: ["
            + " {id: 3101, seq: 1, prodtype: 'D', entrymaterial: 11, entryqtynumerator: 3, entryqtydenominator: 2},"
            + " {id: 3102, seq: 2, prodtype: 'A', entrymaterial: 12, entryqtynumerator: 1, entryqtydenominator: 1}]},"
            + " {id: 3002, number: 'PG-2', createorg: 1, enable: false, groupentity: ["
            + " {id: 3201, seq: 1, prodtype: 'D', entrymaterial: 11, entryqtynumerator: 1, entryqtydenominator: 1}]},"
            + " {id: 3003, number: 'PG-3', createorg: 1, enable: true, groupentity: ["
            + " {id: 3301, seq: 1, prodtype: 'D', entrymaterial: 11, entryqtynumerator: 1, entryqtydenominator: 1, entryreplaceplan: 501,"
            + " entryreplacegroup: 'G1', entryisreplaceplanmm: true},"
            + " {id: 3302, seq: 2, prodtype: 'D', entrymaterial: 13, entryqtynumerator: 2, entryqtydenominator: 1, entryreplaceplan: 501,"
            + " entryreplacegroup: 'G1', entryisreplace: true}]},"
            + " {id: 3004, number: 'PG-4', createorg: 1, enable: true, groupentity: ["
            + " {id: 3401, seq: 1, prodtype: 'D', entrymaterial: 11, entryqtynumerator: 1, entryqtydenominator: 1, entryreplaceplan: 501,"
            + " entryreplacegroup: 'G1', bomentryid: 1101, createtype: 'B', cgroupid: 'C1'},"
            + " {id: 3402, seq: 2, prodtype: 'D', entrymaterial: 13, entryqtynumerator: 2, entryqtydenominator: 1, entryreplaceplan: 501,"
            + " entryreplacegroup: 'G1', entryisreplace: true, qtynumerator: 2, bomentryid: 1102, createtype: 'B'},"
            + " {id: 3403, seq: 3, prodtype: 'D', entrymaterial: 12, entryqtynumerator: 1, entryqtydenominator: 1, pgroupid: 'C1',"
            + " proentryid: '55'}]}]}";

    /**
     * Each call builds a new host, so the tests share no state. rows is spliced in as a literal
     * array of [formulaId, entryId] pairs.
     */
    private static Host act(String rows, String operation) {
        Host host = new Host().seed(DATA).seed(FORMULAS);
        FormView view = host.open("fmm_programe_list", "{org: 1}");
        host.play(view, "{select: 'billlistap', rows: " + rows + "}");
        host.play(view, "{operation: '" + operation + "'}");
        return host;
    }

    @Test
    public void batchAddAppliesTheMatchingPlanToTheFormula() {
        // Formula 3001 row 3101 is material 11 of type 'D' with no plan. Adding gives plan 501 to
        // row 0 and inserts a replacement row of type 'D' at index 1. Row 2 shares row 0's replace
        // group, so the collection grows from 2 to 4. The replace plan log is then opened in a new
        // tab, found by the first stored log's key.
        Host host = act("[[3001, 3101]]", "btn_addreplace");
        DynamicObjectCollection rows = host.store().load("fmm_programe", 3001L).getDynamicObjectCollection("groupentity");
        assertEquals(4, rows.size());
        assertEquals(501L, rows.get(0).getLong("entryreplaceplan"));
        assertEquals(true, rows.get(1).getBoolean("entryisreplace"));
        assertEquals("D", rows.get(1).getString("prodtype"));
        assertEquals(rows.get(0).getString("entryreplacegroup"), rows.get(2).getString("entryreplacegroup"));
        assertTrue(said(host), said(host).contains("show form mpdm_replaceplan_log VIEW MainNewTabPage pkId "
                + host.store().select("mpdm_replaceplan_log", java.util.List.of()).get(0).getPkValue()));
    }

    @Test
    public void onlyMaterialRowsAreReplaced() {
        // Row 3102 has prodtype 'A', so it is refused by seq 2, and the stored formula keeps its
        // two rows.
        Host host = act("[[3001, 3102]]", "btn_addreplace");
        assertTrue(said(host), said(host).contains("tip: 产品配方“PG-1”对应的第“2”行物料信息分录产品类型不为“材料”，不允许进行替代设置。"));
        assertEquals(2, host.store().load("fmm_programe", 3001L).getDynamicObjectCollection("groupentity").size());
    }

    @Test
    public void disabledFormulaIsRefused() {
        // Formula 3002 has enable false, so the whole formula is refused before its rows are
        // checked.
        Host host = act("[[3002, 3201]]", "btn_addreplace");
        assertTrue(said(host), said(host).contains("tip: 产品配方“PG-2”不处于可用状态，不允许进行替代设置。"));
    }

    @Test
    public void deleteNeedsAPlan() {
        // Row 3101 carries no entryreplaceplan, so there is nothing to delete.
        Host host = act("[[3001, 3101]]", "btn_delreplace");
        assertTrue(said(host), said(host).contains("tip: 产品配方“PG-1”对应的第“1”行物料“M-A”，不存在替代方案(替代方案为空)，不允许进行替代删除。"));
    }

    @Test
    public void batchDeleteClearsTheFormulasGroupAfterTheConfirm() {
        // Formula 3003 has main row 3301 and replacement row 3302 in group G1. Delete first asks a
        // Yes/No confirm with callback btn_delreplace. Only the Yes answer removes row 3302 and
        // clears the main row's group.
        Host host = act("[[3003, 3301]]", "btn_delreplace");
        assertTrue(said(host), said(host).contains("confirm [btn_delreplace] YesNo: 您确定要执行替代删除操作吗？"));
        host.play(host.last("fmm_programe_list"), "{confirm: 'btn_delreplace', result: 'Yes'}");
        DynamicObjectCollection rows = host.store().load("fmm_programe", 3003L).getDynamicObjectCollection("groupentity");
        assertEquals(1, rows.size());
        assertEquals(null, rows.get(0).get("entryreplacegroup"));
    }

    @Test
    public void redoAndDeleteCheckTheGroupsOrigin() {
        // Row 3402 is the replacement row (entryisreplace), so redo is refused because only main
        // rows may be redone.
        Host host = act("[[3004, 3402]]", "btn_resetreplace");
        assertTrue(said(host), said(host).contains("只允许选择主物料数据进行重新替代。"));
        // Main row 3401 cannot be deleted because its replacement 3402 has qtynumerator 2 already
        // assigned.
        host = act("[[3004, 3401]]", "btn_delreplace");
        assertTrue(said(host), said(host).contains("tip: 产品配方“PG-4”对应的第“1”行物料“M-A”的替代件存在已分配数量，不允许进行替代删除。"));
        // Row 3401 has createtype 'B', so redo is refused.
        host = act("[[3004, 3401]]", "btn_resetreplace");
        assertTrue(said(host), said(host).contains("tip: 产品配方“PG-4”对应的第“1”行物料“M-A”来源于BOM替代，不允许进行重新替代设置。"));
    }

    @Test
    public void assignedExpandedChildrenBlockTheGroup() {
        Host host = new Host().seed(DATA).seed(FORMULAS);
        kd.bos.dataentity.entity.DynamicObject formula = host.store().load("fmm_programe", 3004L);
        // Setting every row's createtype to 'A' gets past the createtype refusal. The remaining
        // block is row 3403, whose pgroupid C1 matches row 3401's cgroupid and which has
        // proentryid '55'; the tip reports it as row 3.
        formula.getDynamicObjectCollection("groupentity").forEach(r -> r.set("createtype", "A"));
        host.store().save(formula);
        FormView view = host.open("fmm_programe_list", "{org: 1}");
        host.play(view, "{select: 'billlistap', rows: [[3004, 3401]]}");
        host.play(view, "{operation: 'btn_resetreplace'}");
        assertTrue(said(host), said(host).contains("tip: 产品配方“PG-4”的物料信息存在BOM展开子分录进行了分配的数据，具体行号为“3”，不允许进行重新替代设置。"));
    }

    @Test
    public void addChecksAllocationAndRepeatedMaterials() {
        // Row 3403 already has proentryid '55', so adding a plan to it is refused.
        Host host = act("[[3004, 3403]]", "btn_addreplace");
        assertTrue(said(host), said(host).contains("tip: 产品配方“PG-4”对应的第“3”行物料信息分录已经进行了工序分配，不允许进行替代设置。"));
        host = new Host().seed(DATA).seed(FORMULAS);
        kd.bos.dataentity.entity.DynamicObject formula = host.store().load("fmm_programe", 3001L);
        // Turns formula 3001 row 2 into the same material 11 with type 'D' and saves it. Selecting
        // both rows then hits the duplicate material, version and auxiliary-property check.
        formula.getDynamicObjectCollection("groupentity").get(1).set("entrymaterial", host.store().load("bd_material", 11L));
        formula.getDynamicObjectCollection("groupentity").get(1).set("prodtype", "D");
        host.store().save(formula);
        FormView view = host.open("fmm_programe_list", "{org: 1}");
        host.play(view, "{select: 'billlistap', rows: [[3001, 3101], [3001, 3102]]}");
        host.play(view, "{operation: 'btn_addreplace'}");
        assertTrue(said(host), said(host).contains("存在相同的组件物料加版本加辅助属性，不允许同时进行替代设置。"));
    }
}
