/*
 * Tests the fmm_programassign dialog, which spreads a formula's components over its processes.
 * Most tests open the dialog from the formula built by ProgrameEditPluginTest.withRoute through
 * pro_assign and fetch it with host.last. The stepped tests instead open it directly with
 * processes, components and stage rows in its params. Selections on entryentity (processes),
 * groupentity (components) and stageentity drive input, which fills assignentry. output moves
 * amounts back, and ok writes the assignment into the formula.
 */
package kd.mmc.fmm.formplugin.programe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Host;

public class ProgramAssignEditPluginTest {

    /** The formula with its BOM and process rows, and its assignment dialog opened from it. */
    private static FormView opened(Host host) {
        FormView formula = ProgrameEditPluginTest.withRoute(host);
        // pro_assign opens the dialog as its own view; the formula view is what is returned.
        host.play(formula, "{operation: 'pro_assign'}");
        return formula;
    }

    private static void printed(Host host, String line) {
        assertTrue(host.transcript() + "", host.transcript().contains(line));
    }

    @Test
    public void dialogLoadsProcessesAndComponents() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        opened(host);
        FormView dialog = host.last("fmm_programassign");
        // The seeded formula yields three process rows and two component rows.
        assertEquals(3, dialog.getModel().getEntryEntity("entryentity").size());
        DynamicObjectCollection rows = dialog.getModel().getEntryEntity("groupentity");
        assertEquals(2, rows.size());
        assertEquals("2", rows.get(1).getBigDecimal("qtynumerator").toString());
        assertTrue(rows.get(0).getString("groupid") != null);
        // On open the component tab is shown and outassignprorate is hidden.
        printed(host, "tab tabap shows grouptabpageap");
        printed(host, "visible outassignprorate = false");
    }

    @Test
    public void inputThenOkAssignsTheComponentInTheFormula() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView formula = opened(host);
        FormView dialog = host.last("fmm_programassign");
        // Process row 0 and component row 0 are selected, so input moves the component into
        // assignentry under process 10.
        host.play(dialog, "{select: 'entryentity', rows: [0]}");
        host.play(dialog, "{select: 'groupentity', rows: [0]}");
        host.play(dialog, "{operation: 'input'}");
        assertEquals(1, dialog.getModel().getEntryEntity("assignentry").size());
        assertEquals("10", dialog.getModel().getEntryEntity("assignentry").get(0).getString("preprocessno"));
        // ok closes the dialog and appends the component to the formula's rows with process number
        // 10 and material 200.
        host.play(dialog, "{operation: 'ok'}");
        printed(host, "close fmm_programassign");
        DynamicObjectCollection rows = ProgrameEditPluginTest.components(formula);
        assertEquals("10", rows.get(rows.size() - 1).getString("entryprono"));
        assertEquals(200L, rows.get(rows.size() - 1).getLong("entrymaterial"));
    }

    @Test
    public void outputMovesTheAmountBack() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        opened(host);
        FormView dialog = host.last("fmm_programassign");
        host.play(dialog, "{select: 'entryentity', rows: [0]}");
        host.play(dialog, "{select: 'groupentity', rows: [0]}");
        host.play(dialog, "{operation: 'input'}");
        host.play(dialog, "{select: 'assignentry', rows: [0]}");
        // output on the assigned row returns its numerator, 1, to component 200's assignnumerator.
        host.play(dialog, "{operation: 'output'}");
        DynamicObjectCollection rows = dialog.getModel().getEntryEntity("groupentity");
        assertEquals(200L, rows.get(0).getLong("entrymaterial"));
        assertEquals("1", rows.get(0).getBigDecimal("assignnumerator").stripTrailingZeros().toPlainString());
    }

    @Test
    public void inputAboveTheRemainderIsRefused() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        opened(host);
        FormView dialog = host.last("fmm_programassign");
        host.play(dialog, "{select: 'entryentity', rows: [0]}");
        // qtynumerator of row 0 is raised to 5, so input fails the remainder check with a tip for
        // row 1 and nothing is moved.
        host.play(dialog, "{set: 'qtynumerator', value: 5, row: 0}");
        host.play(dialog, "{select: 'groupentity', rows: [0]}");
        host.play(dialog, "{operation: 'input'}");
        printed(host, "tip: 第“1”行物料，分配数量不能大于待分配数量且分配固定损耗不能大于待分配固定损耗。");
        assertEquals(0, dialog.getModel().getEntryEntity("assignentry").size());
    }

    @Test
    public void okWithNothingAssignedIsRefused() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        opened(host);
        FormView dialog = host.last("fmm_programassign");
        // With assignentry empty, ok is refused with the "BOM is empty" tip.
        host.play(dialog, "{operation: 'ok'}");
        printed(host, "tip: 物料清单为空，没有需要分配的数据。");
    }

    @Test
    public void stageTabNeedsAStagedRow() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        opened(host);
        FormView dialog = host.last("fmm_programassign");
        host.play(dialog, "{select: 'groupentity', rows: [0]}");
        // Opening the stage tab with component row 0 selected brings a tip about row 1.
        host.play(dialog, "{tab: 'tabap', page: 'stagetabpageap'}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("tip: 第“1”行物料")));
    }

    /** The dialog opened on a stepped component (two stage rows) and its jump-level child, to be assigned to process 10. */
    private static FormView stepped(Host host) {
        // Component 1 (material 200, quantity type C) has stage rows with numerators 1 and 3 and
        // cgroupid C1. Component 2 (material 300) has pgroupid C1, which links it under component
        // 1.
        return host.open("fmm_programassign", "{params: {data: {isproRate: false, proArray: [{id: 5, processno: 10, isstage: false}],"
                + " groupArray: [{id: 1, seq: 1, prodtype: 'D', entrymaterial: 200, entryqtytype: 'C', assignnumerator: 2,"
                + " groupid: 'G1', cgroupid: 'C1', tobeassignrate: 0, stageentity: [{id: 11, batchstartqty: 0, batchendqty: 10,"
                + " assignstagenumerator: 1, assginstagefixscrap: 0}, {id: 12, batchstartqty: 10, batchendqty: 20,"
                + " assignstagenumerator: 3, assginstagefixscrap: 0}]},"
                + " {id: 2, seq: 2, prodtype: 'D', entrymaterial: 300, entryqtytype: 'A', assignnumerator: 1, groupid: 'G2',"
                + " pgroupid: 'C1', tobeassignrate: 0}]}}}");
    }

    @Test
    public void clickingAComponentSelectsItsJumpLevelChildren() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView dialog = stepped(host);
        host.play(dialog, "{select: 'groupentity', rows: [0]}");
        // Selecting row 0 also selects row 1 through the C1 link.
        printed(host, "selected groupentity rows [0, 1]");
    }

    @Test
    public void stageSelectionsAreRememberedAndMovedAlone() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView dialog = stepped(host);
        host.play(dialog, "{select: 'groupentity', rows: [0]}");
        host.play(dialog, "{select: 'stageentity', rows: [1]}");
        // The checked stage is kept in the page cache under checkedData, which lets the stage tab
        // show it again.
        assertEquals("{\"1\":\"1\"}", dialog.getPageCache().get("checkedData"));
        host.play(dialog, "{tab: 'tabap', page: 'stagetabpageap'}");
        printed(host, "selected stageentity rows [1]");
        // Components are unselected so only the remembered stage moves. The assigned row then has
        // a zero main quantity and one stage row carrying stage 2's numerator, 3.
        host.play(dialog, "{select: 'groupentity', rows: []}");
        host.play(dialog, "{select: 'entryentity', rows: [0]}");
        host.play(dialog, "{operation: 'input'}");
        DynamicObjectCollection assigned = dialog.getModel().getEntryEntity("assignentry");
        assertEquals(1, assigned.size());
        assertEquals(0, assigned.get(0).getBigDecimal("preassinqtynum").signum());
        assertEquals("3", assigned.get(0).getDynamicObjectCollection("prestageentity").get(0).getBigDecimal("preassignqtynum").toString());
    }

    @Test
    public void aStageMovedAloneMayNotTakeMoreThanItsRemainder() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView dialog = stepped(host);
        host.play(dialog, "{select: 'groupentity', rows: [0]}");
        host.play(dialog, "{select: 'stageentity', rows: [1]}");
        // Stage row 1's assignqty is set to 5, above its numerator of 3, so input is refused with
        // a tip naming material row 1 and stage row 2.
        host.play(dialog, "{set: 'assignqty', value: 5, row: 1}");
        host.play(dialog, "{select: 'groupentity', rows: []}");
        host.play(dialog, "{select: 'entryentity', rows: [0]}");
        host.play(dialog, "{operation: 'input'}");
        printed(host, "tip: 第“1”行物料对应第“2”行阶梯，分配数量不能大于待分配数量且分配固定损耗不能大于待分配固定损耗。");
        assertEquals(0, dialog.getModel().getEntryEntity("assignentry").size());
    }

    @Test
    public void inputNeedsAProcessAndSomethingToMove() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        opened(host);
        FormView dialog = host.last("fmm_programassign");
        host.play(dialog, "{select: 'groupentity', rows: [0]}");
        // Input with a component but no process asks for a process.
        host.play(dialog, "{operation: 'input'}");
        printed(host, "tip: 请选择工序。");
        host.play(dialog, "{select: 'groupentity', rows: []}");
        host.play(dialog, "{select: 'entryentity', rows: [0]}");
        // A process with no component or stage selected asks for a selection.
        host.play(dialog, "{operation: 'input'}");
        printed(host, "tip: 未选择物料信息和阶梯信息。");
        // A component whose qtynumerator is 0 leaves nothing to add to the BOM, so assignentry
        // stays empty.
        host.play(dialog, "{set: 'qtynumerator', value: 0, row: 0}");
        host.play(dialog, "{select: 'groupentity', rows: [0]}");
        host.play(dialog, "{operation: 'input'}");
        printed(host, "tip: 第“1”行没有需要加入物料清单的数据。");
        assertEquals(0, dialog.getModel().getEntryEntity("assignentry").size());
    }
}
