/*
 * Exercises the batch replacement actions of the BOM list: add, reset and delete replacement, and
 * the update history. Each test seeds the replace-plan data shared from
 * BaseReplacePlanEditPluginTest and opens the list in org 1. It selects rows as [bomId, entryId]
 * pairs and plays a toolbar operation. It then reloads BOM entries from the store, reads
 * mpdm_replaceplan_log rows and searches the host output through said. When a choice is needed, a
 * plan picker or a yes/no confirm is shown first, and data changes only after the matching closed
 * or confirm event is played.
 */
package kd.mmc.fmm.formplugin.mftbom;

import static kd.mmc.fmm.formplugin.mftbom.BaseReplacePlanEditPluginTest.DATA;
import static kd.mmc.fmm.formplugin.mftbom.BaseReplacePlanEditPluginTest.said;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Host;

public class MFTBOMBatchReplaceListPluginTest {
    /** Plan 504 also replaces A (11), by B (12). */
    private static final String PLAN_504 = "{mpdm_replaceplan: [{id: 504, number: 'RP-4', useorg: 1, status: 'C', enable: true,"
            + " mainmaterentry: [{id: 5041, priority: 0, material: 21, isreplace: true, mole: 1, deno: 1}],"
            + " repmaterentry: [{id: 5042, reppriority: 1, repmaterial: 22, isrep: true, repmole: 1, repdeno: 1}]}]}";

    /** The BOM list opened in org 1, which the BOM list plug-in caches as the list's business org. */
    private static FormView list(Host host) {
        return host.open("pdm_mftbom_list", "{org: 1}");
    }

    /**
     * Loads the BOM again from the store on each call, so assertions see what the operations saved
     * rather than the view's state.
     */
    private static DynamicObjectCollection entry(Host host, long bomId) {
        return host.store().load("pdm_mftbom", bomId).getDynamicObjectCollection("entry");
    }

    @Test
    public void batchAddAppliesTheOnlyMatchingPlanAndShowsTheLog() {
        Host host = new Host().seed(DATA);
        FormView view = list(host);
        // Selects entry 1101 of BOM 1001. With the shared seed alone, only plan 501 matches it, so
        // the add runs without a picker.
        host.play(view, "{select: 'billlistap', rows: [[1001, 1101]]}");
        host.play(view, "{operation: 'btn_addreplace'}");
        DynamicObjectCollection rows = entry(host, 1001);
        // The entry grows from two rows to four. The delete and confirm tests show two rows before
        // any change on the same seed.
        assertEquals(4, rows.size());
        assertEquals(501L, rows.get(0).getLong("entryreplaceplan"));
        assertEquals("3/1", rows.get(1).getBigDecimal("entryqtynumerator") + "/" + rows.get(1).getBigDecimal("entryqtydenominator"));
        // The main row and the added replacement row share one replace group value.
        assertEquals(rows.get(0).getString("entryreplacegroup"), rows.get(2).getString("entryreplacegroup"));
        DynamicObject log = host.store().select("mpdm_replaceplan_log", java.util.List.of()).get(0);
        // The log is written with status B and opened in a new tab by its primary key.
        assertEquals("B", log.getString("status"));
        assertTrue(said(host), said(host).contains("show form mpdm_replaceplan_log VIEW MainNewTabPage pkId " + log.getPkValue()));
    }

    @Test
    public void withSeveralPlansForOneBomTheUserPicksOne() {
        Host host = new Host().seed(DATA).seed(PLAN_504);
        FormView view = list(host);
        host.play(view, "{select: 'billlistap', rows: [[1001, 1101]]}");
        host.play(view, "{operation: 'btn_addreplace'}");
        // Plan 504 also matches, so a picker of plans 501 and 504 is shown, and nothing is applied
        // yet.
        assertTrue(said(host), said(host).contains("of mpdm_replaceplan where [id in [501, 504]]"));
        // Closing the picker with 504 applies that plan. Row 1 takes plan 504's replacement
        // material 12, and the entry ends with three rows, not four.
        host.play(view, "{closed: 'btn_addreplace', rows: [504]}");
        DynamicObjectCollection rows = entry(host, 1001);
        assertEquals(504L, rows.get(0).getLong("entryreplaceplan"));
        assertEquals(12L, rows.get(1).getLong("entrymaterialid"));
        assertEquals(3, rows.size());
    }

    @Test
    public void batchResetTakesTheGroupsNewPlan() {
        Host host = new Host().seed(DATA);
        FormView view = list(host);
        // Entry 1201 of BOM 1002 is a main material in group G1. The reset keeps G1 and gives the
        // group the material 14 row, taking the entry from two rows to three.
        host.play(view, "{select: 'billlistap', rows: [[1002, 1201]]}");
        host.play(view, "{operation: 'btn_resetreplace'}");
        DynamicObjectCollection rows = entry(host, 1002);
        assertEquals(3, rows.size());
        assertEquals("G1", rows.get(2).getString("entryreplacegroup"));
        assertEquals(14L, rows.get(2).getLong("entrymaterialid"));
    }

    @Test
    public void batchDeleteAsksFirstAndThenClearsTheGroup() {
        Host host = new Host().seed(DATA);
        FormView view = list(host);
        host.play(view, "{select: 'billlistap', rows: [[1002, 1201]]}");
        // Delete only asks first: the entry still has two rows until Yes is played.
        host.play(view, "{operation: 'btn_delreplace'}");
        assertTrue(said(host), said(host).contains("confirm [btn_delreplace] YesNo: 您确定要执行替代删除操作吗？"));
        assertEquals(2, entry(host, 1002).size());
        host.play(view, "{confirm: 'btn_delreplace', result: 'Yes'}");
        DynamicObjectCollection rows = entry(host, 1002);
        // After Yes the replacement row is removed. The remaining row's replace group is cleared
        // to null.
        assertEquals(1, rows.size());
        assertNull(rows.get(0).get("entryreplacegroup"));
    }

    @Test
    public void aDeleteAfterAResetLogsNoPlan() {
        Host host = new Host().seed(DATA);
        FormView view = list(host);
        host.play(view, "{select: 'billlistap', rows: [[1002, 1201]]}");
        host.play(view, "{operation: 'btn_resetreplace'}");
        host.play(view, "{operation: 'btn_delreplace'}");
        host.play(view, "{confirm: 'btn_delreplace', result: 'Yes'}");
        // Index 0 is the reset's log and index 1 is the delete's. The delete's first detail row
        // carries plan id 0.
        DynamicObject log = host.store().select("mpdm_replaceplan_log", java.util.List.of()).get(1);
        assertEquals("btn_delreplace", log.getString("opkey"));
        assertEquals(0L, log.getDynamicObjectCollection("entryentity").get(0).getLong("replaceplan"));
    }

    @Test
    public void updateHistoryListsTheSelectedBomsLogs() {
        Host host = new Host().seed(DATA);
        FormView view = list(host);
        host.play(view, "{select: 'billlistap', rows: [[1001, 1101]]}");
        host.play(view, "{operation: 'replaceupdatelog'}");
        // The log list is filtered to the selected BOM ids, sorted newest first and then by plan
        // and seq, with sourcebill=bom. The output ends with the operation line, after the
        // show-form line.
        assertTrue(said(host), said(host).contains("MainNewTabPage of mpdm_replaceplan_log where [entryentity.bomid in [1001]]"
                + " order by createtime desc , entryentity.replaceplan,entryentity.seq params {sourcebill=bom}"));
        assertTrue(said(host), said(host).endsWith("operation replaceupdatelog"));
    }

    @Test
    public void theSelectionIsCheckedBeforeAnythingRuns() {
        // BOM 1009 belongs to org 2, while the list runs in org 1.
        Host host = new Host().seed(DATA).seed("{bos_org: [{id: 2}], pdm_mftbom: [{id: 1009, number: 'BOM-9', createorg: 2, enable: true,"
                + " entry: [{id: 1901, seq: 1, entrytype: 'A', entrymaterialid: 11, entryqtynumerator: 1, entryqtydenominator: 1}]}]}");
        FormView view = list(host);
        // Four refused attempts in turn. First, nothing is selected. Second, a bare BOM id is
        // given with no entry. Third, BOM 1009 has a creating org that differs from the list's
        // org. Fourth, entry 1202, row 2 of BOM-2 (M-C), is not a main material, so it cannot be
        // reset. Each gives only a tip.
        host.play(view, "{operation: 'btn_addreplace'}");
        host.play(view, "{select: 'billlistap', rows: [1001]}");
        host.play(view, "{operation: 'btn_addreplace'}");
        host.play(view, "{select: 'billlistap', rows: [[1009, 1901]]}");
        host.play(view, "{operation: 'btn_addreplace'}");
        host.play(view, "{select: 'billlistap', rows: [[1002, 1202]]}");
        host.play(view, "{operation: 'btn_resetreplace'}");
        String shown = said(host);
        assertTrue(shown, shown.contains("tip: 请选择需要进行操作的BOM数据。"));
        assertTrue(shown, shown.contains("tip: 您没有选择BOM分录数据，请在列表的右上角的工具栏点击“显示全部”后再重试。"));
        assertTrue(shown, shown.contains("tip: 当前列表的业务组织与BOM的创建组织不一致，不允许进行相关操作。"));
        assertTrue(shown, shown.contains("tip: BOM“BOM-2”对应的第“2”行组件“M-C”，只允许选择主物料数据进行重新替代。"));
        // No refused attempt writes a replacement log.
        assertEquals(0, host.store().select("mpdm_replaceplan_log", java.util.List.of()).size());
    }

    @Test
    public void aBomEntryThatMatchesNoPlanIsReported() {
        Host host = new Host().seed(DATA);
        FormView view = list(host);
        // Entry 1102, row 2 of BOM-1 (M-B), matches no plan and is reported by BOM number, row and
        // material.
        host.play(view, "{select: 'billlistap', rows: [[1001, 1101], [1001, 1102]]}");
        host.play(view, "{operation: 'btn_addreplace'}");
        assertTrue(said(host), said(host).contains("tip: BOM“BOM-1”的第“2”行组件“M-B”。没有匹配到对应的替代方案。"));
    }

    @Test
    public void whenSomeBomsMatchNoPlanTheOthersRunAfterAYes() {
        // BOM 1009 is in org 1, but its material 14 component matches no plan, so only BOM 1001
        // can be replaced.
        Host host = new Host().seed(DATA).seed("{pdm_mftbom: [{id: 1009, number: 'BOM-9', createorg: 1, enable: true,"
                + " entry: [{id: 1901, seq: 1, entrytype: 'A', entrymaterialid: 14, entryqtynumerator: 1, entryqtydenominator: 1}]}]}");
        FormView view = list(host);
        host.play(view, "{select: 'billlistap', rows: [[1001, 1101], [1009, 1901]]}");
        host.play(view, "{operation: 'btn_addreplace'}");
        // A yes/no confirm lists the BOM that could not be matched and asks whether to go on with
        // the others. Nothing changes before the answer.
        assertTrue(said(host), said(host).contains("confirm [btn_addreplace] YesNo: 检测到如下BOM数据无法自动匹配替代方案并执行替代，是否继续执行其他BOM数据(共1条)的替代？"));
        assertEquals(2, entry(host, 1001).size());
        host.play(view, "{confirm: 'btn_addreplace', result: 'Yes'}");
        // After Yes, BOM 1001 gains its replacement rows (two to four), and BOM 1009 keeps its
        // single row.
        assertEquals(4, entry(host, 1001).size());
        assertEquals(1, entry(host, 1009).size());
    }
}
