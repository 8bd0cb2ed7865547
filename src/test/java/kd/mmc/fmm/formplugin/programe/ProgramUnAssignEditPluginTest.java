/*
 * Exercises the cancel-assignment dialog fmm_programunassign. Each test seeds the shared formula
 * data and reaches the dialog in one of two ways: through a formula whose Frame component was
 * assigned to process 10 (opened), or by opening it directly with a prepared groupArray (stepped).
 * The test then plays selections, value edits and the ok operation through the host. It checks the
 * dialog rows, the tips in the host transcript, whether the dialog closed, and what returned to
 * the formula. The ok operation works on selected rows only, so every passing path selects a group
 * row before ok.
 */
package kd.mmc.fmm.formplugin.programe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Host;

public class ProgramUnAssignEditPluginTest {

    /** The formula with Frame (row 1, numerator 1) assigned to process 10, and its cancel dialog opened from it. */
    private static FormView opened(Host host) {
        FormView formula = ProgrameEditPluginTest.withRoute(host);
        Object processId = formula.getModel().getEntryEntity("entryentity").get(0).getPkValue();
        host.play(formula, "{operation: 'pro_assign'}");
        // Simulates fmm_programassign closing with one assignment of quantity 1. groupseq 1
        // addresses the Frame row, which the cancel dialog later lists with groupseq 2. id links
        // the assignment to process row 0.
        host.play(formula, "{closed: 'pro_assign', data: '[{groupseq: 1, qtynumerator: 1, assignfixscrap: 0, proRate: 0, groupId: \\'G1\\',"
                + " prostatgeId: 31, isstage: false, id: " + processId + ", processno: \\'10\\', prostatgedesc: \\'Cut\\', stageEntry: []}]'}");
        // Opening the cancel dialog only after the assignment is replayed gives it an assigned row
        // to list. host.last later fetches that dialog.
        host.play(formula, "{operation: 'pro_unassign'}");
        return formula;
    }

    @Test
    public void assignedRowsLoadWithTheirAmountsToCancel() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        opened(host);
        FormView dialog = host.last("fmm_programunassign");
        DynamicObjectCollection rows = dialog.getModel().getEntryEntity("groupentity");
        assertEquals(1, rows.size());
        assertEquals(200L, rows.get(0).getLong("entrymaterial"));
        assertEquals(2, rows.get(0).getInt("groupseq"));
        assertEquals("G1", rows.get(0).getString("groupid"));
        // The cancel amount starts at the whole assigned quantity, which is 1 from the replayed
        // payload.
        assertEquals("1", rows.get(0).getBigDecimal("cancernum").toString());
        // No fmm_proparamsconfig is seeded for org 1 here, and the ratio column is expected
        // hidden. Compare coProductsInRatioModeCancelOnlyTheirRatio, which opens with isproRate
        // true.
        assertTrue(host.transcript().contains("visible cancerprorate = false"));
    }

    @Test
    public void cancellingGivesTheAmountBackToTheFormula() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView formula = opened(host);
        FormView dialog = host.last("fmm_programunassign");
        // ok acts on selected rows, so row 0 is selected first. Without it the dialog refuses, as
        // okWithNoRowSelectedKeepsTheDialogOpen shows.
        host.play(dialog, "{select: 'groupentity', rows: [0]}");
        host.play(dialog, "{operation: 'ok'}");
        assertTrue(host.transcript().contains("close fmm_programunassign"));
        DynamicObjectCollection rows = ProgrameEditPluginTest.components(formula);
        // Cancelling the full amount does not add a row. The Frame row stays at index 1 with its
        // proentryid cleared and its open quantity restored to 1.
        assertEquals(2, rows.size());
        assertEquals(null, rows.get(1).get("proentryid"));
        assertEquals("1", rows.get(1).getBigDecimal("assignnumerator").toString());
    }

    @Test
    public void cancelAboveTheAssignedAmountIsRefused() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        opened(host);
        FormView dialog = host.last("fmm_programunassign");
        // The cancel amount 3 is above the assigned 1. That triggers the row-1 tip and the dialog
        // must stay open.
        host.play(dialog, "{set: 'cancernum', value: 3, row: 0}");
        host.play(dialog, "{select: 'groupentity', rows: [0]}");
        host.play(dialog, "{operation: 'ok'}");
        assertTrue(host.transcript().contains("tip: 第“1”行取消数量不能大于分配数量。"));
        assertFalse(dialog.isClosed());
    }

    @Test
    public void nothingToCancelIsRefused() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        opened(host);
        FormView dialog = host.last("fmm_programunassign");
        // A cancel amount of 0 counts as nothing to cancel, and it produces a different tip from
        // the above-amount check.
        host.play(dialog, "{set: 'cancernum', value: 0, row: 0}");
        host.play(dialog, "{select: 'groupentity', rows: [0]}");
        host.play(dialog, "{operation: 'ok'}");
        assertTrue(host.transcript().contains("tip: 第“1”行不存在需要取消分配的物料数据或阶梯数据，请修改。"));
    }

    @Test
    public void stageTabNeedsAStagedRow() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        opened(host);
        FormView dialog = host.last("fmm_programunassign");
        host.play(dialog, "{select: 'groupentity', rows: [0]}");
        // The Frame row's quantity type is not stepped, so asking for the stage page sends the tab
        // back to the group page and shows a tip.
        host.play(dialog, "{tab: 'tabap', page: 'stagetabpageap'}");
        assertTrue(host.transcript().contains("tab tabap shows grouptabpageap"));
        assertTrue(host.transcript().contains("tip: 第“1”行物料，用量类型不为“阶梯”，不能设置阶梯用量。"));
    }

    /** The dialog opened on an assigned stepped row whose only stage row holds 2 assigned. */
    private static FormView stepped(Host host) {
        // Opens the dialog directly, without a formula. The single stepped row (entryqtytype 'C')
        // has qtynumerator 0, so its only assigned amount is the 2 held by stage row 21.
        return host.open("fmm_programunassign", "{params: {data: {isproRate: false, groupArray: [{id: 1, seq: 2, prodtype: 'D',"
                + " entrymaterial: 200, entryqtytype: 'C', qtynumerator: 0, assignrate: 0, assignentryprorate: 0, groupid: 'G1',"
                + " stageentity: [{id: 21, batchstartqty: 0, batchendqty: 10, assignedstagenumerator: 2, assginedstagefixscrap: 0}]}]}}}");
    }

    @Test
    public void selectedStagesAreCancelledWithTheirRow() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView dialog = stepped(host);
        host.play(dialog, "{select: 'groupentity', rows: [0]}");
        host.play(dialog, "{select: 'stageentity', rows: [0]}");
        // After stage row 0 is selected, the page cache holds "0" under key "1", which matches
        // group row id 1. The next step checks that the stage selection is restored when the stage
        // tab opens.
        assertEquals("0", dialog.getPageCache().get("1"));
        host.play(dialog, "{tab: 'tabap', page: 'stagetabpageap'}");
        assertTrue(host.transcript().contains("selected stageentity rows [0]"));
        host.play(dialog, "{operation: 'ok'}");
        // The data returned to the parent carries the group seq 2, stage id 21 and a cancel
        // quantity of 2. That is the stage's whole assigned amount, because unassignqty was never
        // edited.
        assertTrue(host.transcript() + "", host.transcript().stream().anyMatch(l -> l.startsWith("return to parent: ")
                && l.contains("groupseq=2") && l.contains("stageEntryId=21") && l.contains("assignQty=2")));
    }

    @Test
    public void stageCancelAboveTheAssignedAmountIsRefused() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView dialog = stepped(host);
        host.play(dialog, "{select: 'groupentity', rows: [0]}");
        // unassignqty is written straight onto the model object rather than played as an edit. The
        // 5 exceeds the stage's assigned 2, so the stage check at ok must refuse it.
        dialog.getModel().getEntryEntity("groupentity").get(0).getDynamicObjectCollection("stageentity").get(0)
                .set("unassignqty", new java.math.BigDecimal(5));
        host.play(dialog, "{select: 'stageentity', rows: [0]}");
        host.play(dialog, "{operation: 'ok'}");
        assertTrue(host.transcript().contains("tip: 第“1”行物料对应第“1”阶梯信息，取消分配数量必须大于0且少于分配数量。"));
        assertFalse(dialog.isClosed());
    }

    @Test
    public void coProductsInRatioModeCancelOnlyTheirRatio() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        // isproRate true with a prodtype 'A' row at ratio 0.4 makes the ratio column editable and
        // the quantity column read-only. The hidden-column line from the non-ratio case must not
        // appear.
        host.open("fmm_programunassign", "{params: {data: {isproRate: true, groupArray: [{id: 1, seq: 1, prodtype: 'A',"
                + " entrymaterial: 200, qtynumerator: 0, assignrate: 0, assignentryprorate: 0.4, groupid: 'G1'}]}}}");
        assertTrue(host.transcript().contains("enable cancerprorate[0] = true"));
        assertTrue(host.transcript().contains("enable cancernum[0] = false"));
        assertFalse(host.transcript().contains("visible cancerprorate = false"));
    }

    @Test
    public void okWithNoRowSelectedKeepsTheDialogOpen() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView dialog = stepped(host);
        // ok without any selected group row gives a tip and leaves the dialog open.
        host.play(dialog, "{operation: 'ok'}");
        assertTrue(host.transcript().contains("tip: 请选择需要取消分配的物料数据。"));
        assertFalse(dialog.isClosed());
    }
}
