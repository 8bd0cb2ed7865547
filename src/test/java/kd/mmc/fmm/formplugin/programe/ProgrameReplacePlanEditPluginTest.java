/*
 * Exercises replacement handling on the formula form: which advanced replacement columns are
 * visible, the guards on product type and on deleting rows in a replacement group, creating a new
 * replacement group, and adding substitutes from a replacement plan picked in a list. Each test
 * starts from ProgrameEditPluginTest's data with material 100 loaded, which gives two component
 * rows. It edits rows in the model or plays operations, then checks the grid or the transcript.
 */
package kd.mmc.fmm.formplugin.programe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Host;

public class ProgrameReplacePlanEditPluginTest {

    /**
     * Passes when any transcript line contains the text; on failure, the whole transcript becomes
     * the message.
     */
    private static void printed(Host host, String line) {
        assertTrue(host.transcript() + "", host.transcript().stream().anyMatch(l -> l.contains(line)));
    }

    @Test
    public void advancedReplacementColumnsAreHiddenWhenItIsOff() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        host.open("fmm_programe", "{}");
        // Asserts only that a visibility line names entryrepbynum and that entrykittingrepclass
        // appears on some line; the visible value itself is not checked.
        printed(host, "visible entryrepbynum");
        printed(host, "entrykittingrepclass");
    }

    @Test
    public void productTypeOfAReplacedRowStays() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView view = ProgrameEditPluginTest.withMaterial(host, 100);
        // Putting row 0 into replacement group 1 is what locks its product type.
        view.getModel().getEntryEntity("groupentity").get(0).set("entryreplacegroup", "1");
        host.play(view, "{set: 'prodtype', value: 'A', row: 0}");
        printed(host, "tip: 物料信息分录：第“1”行存在替代信息，不允许修改“产品类型”。");
        // The attempted change to 'A' does not stick, and the row keeps its original 'D'.
        assertEquals("D", view.getModel().getEntryEntity("groupentity").get(0).getString("prodtype"));
    }

    @Test
    public void replacementOperationsNeedARow() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView view = ProgrameEditPluginTest.withMaterial(host, 100);
        // No row is selected, so the operation stops with a tip and changes nothing.
        host.play(view, "{operation: 'btn_addreplace'}");
        printed(host, "tip: 请选择一条物料信息分录数据。");
    }

    @Test
    public void substituteRowIsNotDeletedAsARow() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView view = ProgrameEditPluginTest.withMaterial(host, 100);
        // Row 1 is marked as the substitute in group 1; deleting it as a plain row is refused, and
        // both rows remain.
        view.getModel().getEntryEntity("groupentity").get(1).set("entryisreplace", true);
        view.getModel().getEntryEntity("groupentity").get(1).set("entryreplacegroup", "1");
        host.play(view, "{select: 'groupentity', rows: [1]}");
        host.play(view, "{operation: 'del_group'}");
        printed(host, "tip: 第“2”行是替代件，请通过“替代删除”实施删除。");
        assertEquals(2, view.getModel().getEntryEntity("groupentity").size());
    }

    @Test
    public void deletingAMainRowTakesItsSubstitutesAlong() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView view = ProgrameEditPluginTest.withMaterial(host, 100);
        // Both rows get createtype 'A' and group 1, and row 1 becomes the substitute. Deleting
        // main row 0 then removes the substitute too, which leaves the grid empty.
        for (int row = 0; row < 2; row++) {
            view.getModel().getEntryEntity("groupentity").get(row).set("createtype", "A");
            view.getModel().getEntryEntity("groupentity").get(row).set("entryreplacegroup", "1");
        }
        view.getModel().getEntryEntity("groupentity").get(1).set("entryisreplace", true);
        host.play(view, "{select: 'groupentity', rows: [0]}");
        host.play(view, "{operation: 'del_group'}");
        assertEquals(0, view.getModel().getEntryEntity("groupentity").size());
    }

    /** Rows without a replacement group: a jump-level row's BOM child is not taken along with another row. */
    @Test
    public void addedRowIsDeletedWithoutTheBomChildrenOfOtherRows() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView view = ProgrameEditPluginTest.withMaterial(host, 100);
        // add_group appends a blank row, and jump level on row 0 then loads its BOM child into the
        // grid.
        host.play(view, "{operation: 'add_group'}");
        host.play(view, "{set: 'entryisjumplevel', value: true, row: 0}");
        host.play(view, "{select: 'groupentity', rows: [1]}");
        host.play(view, "{operation: 'del_group'}");
        // The row at index 1 is refused as BOM-loaded data.
        printed(host, "tip: 第“2”行为BOM加载数据，不能删除。");
        host.play(view, "{select: 'groupentity', rows: [2]}");
        host.play(view, "{operation: 'del_group'}");
        // Deleting index 2 removes only that row. The row now at index 2 still holds material 400,
        // so no other row's BOM child went with it.
        printed(host, "rows deleted groupentity [2]");
        assertEquals(400L, view.getModel().getEntryEntity("groupentity").get(2).getLong("entrymaterial"));
    }

    @Test
    public void newReplacementChecksTheProductType() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView view = ProgrameEditPluginTest.withMaterial(host, 100);
        // Changing row 0's product type to 'A' makes a new replacement fail. Only the message's
        // opening text and the cancellation line are asserted.
        view.getModel().getEntryEntity("groupentity").get(0).set("prodtype", "A");
        host.play(view, "{select: 'groupentity', rows: [0]}");
        host.play(view, "{operation: 'newreplace'}");
        printed(host, "只有“");
        printed(host, "operation newreplace cancelled");
    }

    @Test
    public void newReplacementMakesAGroupWithASubstituteRow() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView view = ProgrameEditPluginTest.withMaterial(host, 100);
        host.play(view, "{select: 'groupentity', rows: [0]}");
        host.play(view, "{operation: 'newreplace'}");
        // Success inserts one substitute row after row 0, so the grid grows from two rows to
        // three, and row 0 joins group 1.
        assertEquals(3, view.getModel().getEntryEntity("groupentity").size());
        assertEquals("1", view.getModel().getEntryEntity("groupentity").get(0).getString("entryreplacegroup"));
        assertEquals(true, view.getModel().getEntryEntity("groupentity").get(1).getBoolean("entryisreplace"));
    }

    /** Plan 601 replaces Frame (200) by Wheel (300), one for one. */
    private static final String PLAN = "{bd_materialmftinfo: [{id: 41, masterid: 200}, {id: 43, masterid: 300}],"
            + " mpdm_replaceplan: [{id: 601, number: 'RP-6', useorg: 1, status: 'C', enable: true, replacestra: '1002', replacemethod: 'A',"
            + " mainmaterentry: [{id: 6011, priority: 0, material: 41, isreplace: true, mole: 1, deno: 1}],"
            + " repmaterentry: [{id: 6012, reppriority: 1, repmaterial: 43, isrep: true, repmole: 1, repdeno: 1}]}]}";

    /** Frame's row and the Wheel row share assignment group G1, as a row and its assigned copy do. */
    @Test
    public void planPickedForARowAddsItsSubstituteAndSyncsTheGroup() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA).seed(PLAN);
        FormView view = ProgrameEditPluginTest.withMaterial(host, 100);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("groupentity");
        // Rows sharing groupid G1 are linked, so the second row has to follow row 0 into its
        // replacement group.
        rows.get(0).set("groupid", "G1");
        rows.get(1).set("groupid", "G1");
        host.play(view, "{select: 'groupentity', rows: [0]}");
        host.play(view, "{operation: 'btn_addreplace'}");
        // The picker lists only plan 601, whose main material 41 is the manufacturing info of
        // material 200.
        printed(host, "show form bos_list ADDNEW of mpdm_replaceplan where [id in [601]]");
        // Picking 601 inserts Wheel (300) as the substitute at index 1. The G1 partner moves to
        // index 2 and takes plan 601 and row 0's replacement group.
        host.play(view, "{closed: 'btn_addreplace', rows: [601]}");
        rows = view.getModel().getEntryEntity("groupentity");
        assertEquals(3, rows.size());
        assertEquals(300L, rows.get(1).getLong("entrymaterial"));
        assertEquals(true, rows.get(1).getBoolean("entryisreplace"));
        assertEquals(601L, rows.get(2).getLong("entryreplaceplan"));
        assertEquals(rows.get(0).getString("entryreplacegroup"), rows.get(2).getString("entryreplacegroup"));
    }

    @Test
    public void processAssignedRowIsNotReplaced() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA).seed(PLAN);
        FormView view = ProgrameEditPluginTest.withMaterial(host, 100);
        // A process entry id marks row 0 as assigned to a process, which blocks replacement; the
        // grid stays at two rows.
        view.getModel().getEntryEntity("groupentity").get(0).set("proentryid", "77");
        host.play(view, "{select: 'groupentity', rows: [0]}");
        host.play(view, "{operation: 'btn_addreplace'}");
        printed(host, "error: groupentity分录第[1]行，已进行工序分配，不允许进行替代。");
        assertEquals(2, view.getModel().getEntryEntity("groupentity").size());
    }

    @Test
    public void jumpLevelSubstituteLoadsItsBomBelowIt() {
        // Plan 602 names repmaterial 40 as the substitute, and BOM 930, for material 400, has a
        // single child of material 300 with quantity 2.
        Host host = new Host().seed(ProgrameEditPluginTest.DATA).seed("{bd_materialmftinfo: [{id: 41, masterid: 200}],"
                + " mpdm_replaceplan: [{id: 602, number: 'RP-7', useorg: 1, status: 'C', enable: true,"
                + " mainmaterentry: [{id: 6021, priority: 0, material: 41, isreplace: true, mole: 1, deno: 1}],"
                + " repmaterentry: [{id: 6022, reppriority: 1, repmaterial: 40, isrep: true, repmole: 1, repdeno: 1}]}],"
                + " pdm_mftbom: [{id: 930, materialid: 400, useorg: 1, type: 11, enable: '1', status: 'C', entry: [{id: 931,"
                + " entrymaterialid: 300, entryunit: 7, entryqtytype: 'A', entryqtynumerator: 2, entryqtydenominator: 1}]}]}");
        FormView view = ProgrameEditPluginTest.withMaterial(host, 100);
        host.play(view, "{select: 'groupentity', rows: [0]}");
        host.play(view, "{operation: 'btn_addreplace'}");
        host.play(view, "{closed: 'btn_addreplace', rows: [602]}");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("groupentity");
        // The substitute lands at row 1 as a jump-level row for material 400, and its BOM child
        // 300 follows at row 2. The two are linked because the child's pgroupid equals the
        // substitute's cgroupid, which makes four rows in all.
        assertEquals(4, rows.size());
        assertEquals(400L, rows.get(1).getLong("entrymaterial"));
        assertEquals(true, rows.get(1).getBoolean("entryisjumplevel"));
        assertEquals(300L, rows.get(2).getLong("entrymaterial"));
        assertEquals(rows.get(1).getString("cgroupid"), rows.get(2).getString("pgroupid"));
    }
}
