/*
 * Tests how substitute (replacement) rows behave on the manufacturing BOM form and the
 * change-order BOM form. Each test seeds a Host with the shared DATA, plus any extra records it
 * needs, and opens a form through bom(...) or host.open. It then replays user events as small JSON
 * scripts through host.play and checks either the entry rows or the tips collected by said(host).
 * An entry selection is always played before an operation, because every operation here acts on
 * the selected rows. Several tests chain operations on one view, so a later step sees the rows an
 * earlier step inserted.
 */
package kd.mmc.fmm.formplugin.mftbom;

import static kd.mmc.fmm.formplugin.mftbom.BaseReplacePlanEditPluginTest.DATA;
import static kd.mmc.fmm.formplugin.mftbom.BaseReplacePlanEditPluginTest.bom;
import static kd.mmc.fmm.formplugin.mftbom.BaseReplacePlanEditPluginTest.rows;
import static kd.mmc.fmm.formplugin.mftbom.BaseReplacePlanEditPluginTest.said;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import standin.FormView;
import standin.Host;

public class MFTBOMReplacePluginTest {
    /**
     * Change order 3001: its first row (mode A) carries an entryvaliddate, and its second row is
     * mode B with no date.
     */
    private static final String ECO = "{pdm_ecobom: [{id: 3001, createorg: 1, type: 1, entry: ["
            + "{id: 3101, seq: 1, entrymode: 'A', entrytype: 'A', entrymaterialid: 11, entrymaterial: 21, entryqtynumerator: 1,"
            + " entryqtydenominator: 1, entryvaliddate: '2026-03-01'},"
            + "{id: 3102, seq: 2, entrymode: 'B', entrytype: 'A', entrymaterialid: 12, entrymaterial: 22, entryqtynumerator: 1, entryqtydenominator: 1}]}]}";

    /**
     * In BOM 1002 the row at index 1 is a substitute, so deleting it alone is cancelled. Deleting
     * main row 0 instead widens the selection to that row's substitute.
     */
    @Test
    public void deletingAMainRowSelectsItsSubstitutesAndASubstituteRowIsRefused() {
        Host host = new Host().seed(DATA);
        FormView view = bom(host, 1002);
        host.play(view, "{select: 'entry', rows: [1]}");
        host.play(view, "{operation: 'deleteentry'}");
        // said(host) doubles as the assertion message, so a failure prints the whole log.
        assertTrue(said(host), said(host).contains("tip: 第“2”行是替代件，请通过“替代删除”实施删除。\noperation deleteentry cancelled"));
        host.play(view, "{select: 'entry', rows: [0]}");
        host.play(view, "{operation: 'deleteentry'}");
        assertArrayEquals(new int[] { 0, 1 }, ((EntryGrid) view.getControl("entry")).getSelectRows());
        // Selecting the main row for deletion also clears its entryreplaceplan.
        assertNull(rows(view).get(0).get("entryreplaceplan"));
    }

    /**
     * Three refusals are collected in one host: an option-type row (entrytype B), a row whose
     * numerator is 0, and a row of BOM 1002 that already has a plan.
     */
    @Test
    public void addIsRefusedOnRowsThatCannotTakeAPlan() {
        Host host = new Host().seed(DATA).seed("{pdm_mftbom: [{id: 1003, createorg: 1, type: 1, entry: ["
                + "{id: 1301, seq: 1, entrytype: 'B', entrymaterialid: 11, entrymaterial: 21, entryqtynumerator: 1, entryqtydenominator: 1},"
                + "{id: 1302, seq: 2, entrytype: 'A', entrymaterialid: 11, entrymaterial: 21, entryqtynumerator: 0, entryqtydenominator: 1}]}]}");
        FormView view = bom(host, 1003);
        host.play(view, "{select: 'entry', rows: [0]}");
        host.play(view, "{operation: 'btn_addreplace'}");
        host.play(view, "{select: 'entry', rows: [1]}");
        host.play(view, "{operation: 'btn_addreplace'}");
        FormView planned = bom(host, 1002);
        host.play(planned, "{select: 'entry', rows: [0]}");
        host.play(planned, "{operation: 'btn_addreplace'}");
        // btn_delreplace runs after the refused add on the already-planned row. The assertions
        // below only check the collected tips.
        host.play(planned, "{operation: 'btn_delreplace'}");
        assertTrue(said(host), said(host).contains("tip: 选项类组件，不允许设置替代。\noperation btn_addreplace cancelled"));
        assertTrue(said(host), said(host).contains("tip: 组件分录：第“2”行分子或分母为0，不允许进行替代。\noperation btn_addreplace cancelled"));
        assertTrue(said(host), said(host).contains("tip: 组件分录：第“1”行已经进行了替代设置，请通过“重新替代设置”或“替代删除”后重新实施。"));
        // None of the refused adds got far enough to show the bos_list picker.
        assertFalse(said(host), said(host).contains("show form bos_list"));
    }

    /**
     * Rows 0 and 1 are joined into one hand-made group by newreplace. A later btn_addreplace must
     * answer with exactly one tip, not one per row, and then cancel.
     */
    @Test
    public void addOnAHandMadeGroupAsksForDeleteFirstOnce() {
        Host host = new Host().seed(DATA);
        FormView view = bom(host, 1001);
        host.play(view, "{select: 'entry', rows: [0, 1]}");
        host.play(view, "{operation: 'newreplace'}");
        // from marks the transcript length, so only the lines written by the next step are
        // compared.
        int from = host.transcript().size();
        host.play(view, "{operation: 'btn_addreplace'}");
        assertEquals(java.util.List.of("tip: 第1行，已进行了“newreplace”，请执行“btn_delreplace”后再重试。", "operation btn_addreplace cancelled"),
                host.transcript().subList(from, host.transcript().size()));
    }

    /**
     * newreplace on row 0 inserts a substitute at index 1. Picking materials 23 and 24 on that row
     * fills it and adds a new row 2 for 24. Row 2 then joins the same group and plan with priority
     * 2, and the BOM's second original row (material 12) moves down to index 3.
     */
    @Test
    public void materialsPickedOnASubstituteRowBecomeSubstitutesOfItsGroup() {
        Host host = new Host().seed(DATA);
        FormView view = bom(host, 1001);
        host.play(view, "{select: 'entry', rows: [0]}");
        host.play(view, "{operation: 'newreplace'}");
        host.play(view, "{f7Selected: 'entrymaterial', row: 1, rows: [23, 24]}");
        DynamicObjectCollection rows = rows(view);
        assertEquals(4, rows.size());
        assertEquals(24L, rows.get(2).getLong("entrymaterial"));
        assertEquals("1", rows.get(2).getString("entryreplacegroup"));
        assertNotEquals(0L, view.getModel().getValue("entryreplaceplan_id", 2));
        assertEquals(view.getModel().getValue("entryreplaceplan_id", 1), view.getModel().getValue("entryreplaceplan_id", 2));
        assertTrue(rows.get(2).getBoolean("entryisreplace"));
        assertEquals(2, rows.get(2).getInt("reppriority"));
        assertEquals(12L, rows.get(3).getLong("entrymaterialid"));
    }

    /**
     * The option row and the row with no entrymaterial are both refused, so no substitute row is
     * inserted and the count stays 2.
     */
    @Test
    public void newReplaceRefusesOptionRowsAndRowsWithoutMaterial() {
        Host host = new Host().seed(DATA).seed("{pdm_mftbom: [{id: 1003, createorg: 1, type: 1, entry: ["
                + "{id: 1301, seq: 1, entrytype: 'B', entrymaterialid: 11, entrymaterial: 21, entryqtynumerator: 1, entryqtydenominator: 1},"
                + "{id: 1302, seq: 2, entrytype: 'A', entryqtynumerator: 1, entryqtydenominator: 1}]}]}");
        FormView view = bom(host, 1003);
        host.play(view, "{select: 'entry', rows: [0]}");
        host.play(view, "{operation: 'newreplace'}");
        host.play(view, "{select: 'entry', rows: [1]}");
        host.play(view, "{operation: 'newreplace'}");
        assertTrue(said(host), said(host).contains("tip: 第1行，“entrytype”等于“选项类”的数据不允许进行“newreplace”。"));
        assertTrue(said(host), said(host).contains("tip: 第2行，“entrymaterial”为空。"));
        assertEquals(2, rows(view).size());
    }

    /**
     * The inserted substitute at index 1 copies the main row's entryvaliddate into acttime. That
     * insertion pushes the mode-B row to index 2, shown as row 3, where newreplace is refused
     * because the mode is neither new nor after-change.
     */
    @Test
    public void aNewSubstituteOnAChangeOrderTakesTheMainRowsValidDate() throws Exception {
        Host host = new Host().seed(DATA).seed(ECO);
        FormView view = host.open("pdm_ecobom", "{pkId: 3001}");
        host.play(view, "{select: 'entry', rows: [0]}");
        host.play(view, "{operation: 'newreplace'}");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-01"), rows(view).get(1).getDate("acttime"));
        host.play(view, "{select: 'entry', rows: [2]}");
        host.play(view, "{operation: 'newreplace'}");
        assertTrue(said(host), said(host).contains("tip: 第3行，只有“entrymode”等于“新增”或者“变更后”才允许进行“newreplace”。"));
    }

    /**
     * Closing the add dialog with plan 501 inserts substitute rows after main row 0. Each inserted
     * row copies the main row's entryprocessseq "10".
     */
    @Test
    public void addedSubstitutesTakeTheMainRowsProcess() {
        Host host = new Host().seed(DATA);
        FormView view = bom(host, 1001);
        host.play(view, "{select: 'entry', rows: [0]}");
        host.play(view, "{closed: 'btn_addreplace', rows: [501]}");
        assertEquals("10", rows(view).get(1).getString("entryprocessseq"));
        assertEquals("10", rows(view).get(2).getString("entryprocessseq"));
    }

    /**
     * Without an mpdm_replaceadvanceinit record the by-number panel is hidden. With an enabled
     * record the group panel is never set to hidden.
     */
    @Test
    public void advancedPanelsShowOnlyWithAdvancedReplacement() {
        Host host = new Host().seed(DATA);
        FormView view = bom(host, 1001);
        assertEquals(false, view.visible("entryrepbynum_ctrl"));
        Host advanced = new Host().seed(DATA).seed("{mpdm_replaceadvanceinit: [{id: 1, enable: true}]}");
        assertNull(bom(advanced, 1001).visible("entrygrouprepclass_ctrl"));
    }

    /** Change order 3002: the before (B) and after (C) rows of BOM entry 9 share group G. */
    private static final String CHANGED = "{pdm_ecobom: [{id: 3002, createorg: 1, type: 1, entry: ["
            + "{id: 3201, seq: 1, entrymode: 'B', entrybomentryid: 9, entrytype: 'A', entrymaterialid: 11, entrymaterial: 21,"
            + " entryreplaceplan: 501, entryreplacegroup: 'G', entryqtynumerator: 1, entryqtydenominator: 1},"
            + "{id: 3202, seq: 2, entrymode: 'C', entrybomentryid: 9, entrytype: 'A', entrymaterialid: 11, entrymaterial: 21,"
            + " entryreplaceplan: 501, entryreplacegroup: 'G', entryqtynumerator: 1, entryqtydenominator: 1}%s]}]}";

    /**
     * Deleting the substitution on the after-change row alone keeps its group G. Adding a mode-A
     * substitute row in the same plan and group makes the same delete refused.
     */
    @Test
    public void aChangeOrderKeepsASubstitutionThatWasThereBeforeTheChange() {
        Host host = new Host().seed(DATA).seed(String.format(CHANGED, ""));
        FormView view = host.open("pdm_ecobom", "{pkId: 3002}");
        host.play(view, "{select: 'entry', rows: [1]}");
        host.play(view, "{operation: 'btn_delreplace'}");
        assertEquals("G", rows(view).get(1).getString("entryreplacegroup"));
        Host withSubstitute = new Host().seed(DATA).seed(String.format(CHANGED, ",{id: 3203, seq: 3, entrymode: 'A', entrytype: 'A',"
                + " entrymaterialid: 13, entrymaterial: 23, entryreplaceplan: 501, entryreplacegroup: 'G', entryisreplace: true}"));
        FormView changed = withSubstitute.open("pdm_ecobom", "{pkId: 3002}");
        withSubstitute.play(changed, "{select: 'entry', rows: [1]}");
        withSubstitute.play(changed, "{operation: 'btn_delreplace'}");
        assertTrue(said(withSubstitute), said(withSubstitute).contains("tip: 组件分录：第“2”行分录为替代主料，但本变更单已存在相同替代方案的替代料数据，不允许进行替代删除。"));
    }
}
