/*
 * Exercises the substitution actions of the manufacturing BOM form (pdm_mftbom) on two seeded
 * BOMs: adding, resetting and deleting a substitution from a replace plan, starting a substitution
 * group by hand, and copying a BOM. Adding or resetting first opens a plan list whose filter, read
 * from the transcript, shows which plans fit the selected rows; closing that list with plan ids
 * inserts the plan's substitutes after the group's rows, scaled to the BOM quantity, under a
 * shared group key and plan. Further seeds switch on advanced mode, the quantity-ratio rule,
 * option BOMs and time carrying, each changing which plans are offered or what the inserted rows
 * hold.
 */
package kd.mmc.fmm.formplugin.mftbom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Host;

public class BaseReplacePlanEditPluginTest {
    /** Plan 501 replaces A (11) by C (13, main, 2:1) and D (14, 3:1); plan 502 replaces B (12); plan 503 is not audited. */
    public static final String DATA = "{bos_org: [{id: 1}],"
            + "bd_material: [{id: 11, number: 'M-A'}, {id: 12, number: 'M-B'}, {id: 13, number: 'M-C'}, {id: 14, number: 'M-D'}],"
            + "bd_materialmftinfo: [{id: 21, number: 'M-A', masterid: 11}, {id: 22, number: 'M-B', masterid: 12}, {id: 23, masterid: 13, materialattr: '10030'},"
            + " {id: 24, masterid: 14, materialattr: '10020'}],"
            + "mpdm_bomtype: [{id: 1, purpose: 'B'}],"
            + "mpdm_bomrepconfig: [{id: 1, iscalculate: true, isreduction: true}],"
            + "mpdm_replaceplan: [{id: 501, number: 'RP-1', useorg: 1, status: 'C', enable: true, replacestra: '1002', replacemethod: 'A',"
            + "  mainmaterentry: [{id: 5011, priority: 0, material: 21, isreplace: true, mole: 1, deno: 1}],"
            + "  repmaterentry: [{id: 5012, reppriority: 1, repmaterial: 23, isrep: true, repmole: 2, repdeno: 1},"
            + "   {id: 5013, reppriority: 1, repmaterial: 24, isrep: false, repmole: 3, repdeno: 1}]},"
            + " {id: 502, number: 'RP-2', useorg: 1, status: 'C', enable: true,"
            + "  mainmaterentry: [{id: 5021, priority: 0, material: 22, isreplace: true, mole: 1, deno: 1}],"
            + "  repmaterentry: [{id: 5022, reppriority: 1, repmaterial: 23, isrep: true, repmole: 1, repdeno: 1}]},"
            + " {id: 503, number: 'RP-3', useorg: 1, status: 'A', enable: true, mainmaterentry: [{id: 5031, priority: 0, material: 21}]}],"
            + "pdm_mftbom: [{id: 1001, number: 'BOM-1', createorg: 1, type: 1, enable: true, entry: ["
            + "  {id: 1101, seq: 1, entrytype: 'A', entrymaterialid: 11, entrymaterial: 21, entryqtynumerator: 3, entryqtydenominator: 2, entryprocessseq: '10'},"
            + "  {id: 1102, seq: 2, entrytype: 'A', entrymaterialid: 12, entrymaterial: 22, entryqtynumerator: 1, entryqtydenominator: 1}]},"
            + " {id: 1002, number: 'BOM-2', createorg: 1, type: 1, enable: true, entry: ["
            + "  {id: 1201, seq: 1, entrytype: 'A', entrymaterialid: 11, entrymaterial: 21, entryqtynumerator: 1, entryqtydenominator: 1,"
            + "   entryreplaceplan: 501, entryreplacegroup: 'G1', entryisreplaceplanmm: true},"
            + "  {id: 1202, seq: 2, entrytype: 'A', entrymaterialid: 13, entrymaterial: 23, entryqtynumerator: 2, entryqtydenominator: 1,"
            + "   entryreplaceplan: 501, entryreplacegroup: 'G1', entryisreplace: true, reppriority: 1}]}]}";

    static FormView bom(Host host, long id) {
        return host.open("pdm_mftbom", "{pkId: " + id + "}");
    }

    static DynamicObjectCollection rows(FormView view) {
        return view.getModel().getEntryEntity("entry");
    }

    /**
     * Joins the transcript into one string, used for contains checks and as the failure message,
     * so a failing assertion prints everything the form said.
     */
    public static String said(Host host) {
        return String.join("\n", host.transcript());
    }

    @Test
    public void addSubstitutionFromPlan() {
        Host host = new Host().seed(DATA);
        FormView view = bom(host, 1001);
        host.play(view, "{select: 'entry', rows: [0]}");
        host.play(view, "{operation: 'btn_addreplace'}");
        // Row 0 is A; only plan 501 is offered, since 502's main material is B and 503 is not
        // audited.
        assertTrue(said(host), said(host).contains("show form bos_list ADDNEW of mpdm_replaceplan where [id in [501]]"));
        // Closing the list with 501 applies that plan to the selected row.
        host.play(view, "{closed: 'btn_addreplace', rows: [501]}");
        DynamicObjectCollection rows = rows(view);
        // A keeps row 0, C and D follow it, and B moves down to row 3.
        assertEquals(4, rows.size());
        DynamicObject main = rows.get(0);
        String group = main.getString("entryreplacegroup");
        assertEquals(501L, main.getLong("entryreplaceplan"));
        // Only the group key's '_1' ending is fixed here.
        assertTrue(group, group.endsWith("_1"));
        // the main substitute takes 3/2 × 2/1 = 3/1, the other 3/1 × 3/2 = 9/2, both in the group after the main row
        DynamicObject c = rows.get(1);
        DynamicObject d = rows.get(2);
        assertEquals(13L, c.getLong("entrymaterialid"));
        assertEquals("3/1", c.getBigDecimal("entryqtynumerator") + "/" + c.getBigDecimal("entryqtydenominator"));
        assertEquals("9/2", d.getBigDecimal("entryqtynumerator") + "/" + d.getBigDecimal("entryqtydenominator"));
        assertEquals(group, d.getString("entryreplacegroup"));
        // C is the plan's main substitute, so only C carries the plan-main flag.
        assertTrue(c.getBoolean("entryisreplace") && c.getBoolean("entryisreplaceplanmm") && !d.getBoolean("entryisreplaceplanmm"));
        assertEquals("true", d.getString("entryisjumplevel"));
        assertEquals(12L, rows.get(3).getLong("entrymaterialid"));
    }

    @Test
    public void aPlanIsOfferedOnlyWhenItsMainMaterialsAreSelected() {
        Host host = new Host().seed(DATA);
        FormView view = bom(host, 1001);
        host.play(view, "{select: 'entry', rows: [0, 1]}");
        host.play(view, "{operation: 'btn_addreplace'}");
        // Each seeded plan has a single main material, so with A and B both selected no plan fits
        // and the filter matches nothing.
        assertTrue(said(host), said(host).contains("of mpdm_replaceplan where [1 != 1]"));
    }

    @Test
    public void aPlanWhoseMainMaterialIsNotSelectedOrNotAuditedIsRefused() {
        Host host = new Host().seed(DATA);
        FormView view = bom(host, 1001);
        host.play(view, "{select: 'entry', rows: [0]}");
        // Closing the list without opening it runs the same checks on a plan the filter would have
        // left out: 502's main material B is in the BOM but not in the selection.
        host.play(view, "{closed: 'btn_addreplace', rows: [502]}");
        assertTrue(said(host), said(host).contains("error: 您选择的替代方案中主物料“M-B”在“BOM组件分录”中不存在，不能进行组合替代。"));
        // Plan 503 is refused for its status 'A'.
        host.play(view, "{closed: 'btn_addreplace', rows: [503]}");
        assertTrue(said(host), said(host).contains("tip: 替代方案“RP-3”不是已审核可用的数据。"));
        // Neither refused plan changes the rows.
        assertEquals(2, rows(view).size());
        assertNull(rows(view).get(0).get("entryreplaceplan"));
    }

    @Test
    public void resetReplacesTheOldGroup() {
        Host host = new Host().seed(DATA);
        FormView view = bom(host, 1002);
        host.play(view, "{select: 'entry', rows: [0]}");
        // BOM 1002 already holds group G1 from plan 501 with A and C; reset offers 501 again for
        // row 0.
        host.play(view, "{operation: 'btn_resetreplace'}");
        assertTrue(said(host), said(host).contains("of mpdm_replaceplan where [id in [501]]"));
        host.play(view, "{closed: 'btn_resetreplace', rows: [501]}");
        DynamicObjectCollection rows = rows(view);
        // The old group's rows are replaced rather than added to, so A, C and D remain under a new
        // key.
        assertEquals(3, rows.size());
        assertNotEquals("G1", rows.get(0).getString("entryreplacegroup"));
        assertEquals(rows.get(0).getString("entryreplacegroup"), rows.get(2).getString("entryreplacegroup"));
        assertEquals(14L, rows.get(2).getLong("entrymaterialid"));
    }

    @Test
    public void deleteRemovesTheGroupsSubstitutesAndClearsItsMainRows() {
        Host host = new Host().seed(DATA);
        FormView view = bom(host, 1002);
        // Row 1 is the substitute C; selecting it is enough to remove its whole group.
        host.play(view, "{select: 'entry', rows: [1]}");
        host.play(view, "{operation: 'btn_delreplace'}");
        DynamicObjectCollection rows = rows(view);
        assertEquals(1, rows.size());
        assertNull(rows.get(0).get("entryreplaceplan"));
        // The main row ends with an empty group key, not null.
        assertEquals("", rows.get(0).getString("entryreplacegroup"));
    }

    @Test
    public void newReplaceStartsAGroupWithASubstituteRow() {
        Host host = new Host().seed(DATA);
        FormView view = bom(host, 1001);
        host.play(view, "{select: 'entry', rows: [0, 1]}");
        // A and B are selected and neither is a substitute, so newreplace appends a substitute row
        // at index 2.
        host.play(view, "{operation: 'newreplace'}");
        DynamicObjectCollection rows = rows(view);
        assertEquals(3, rows.size());
        // A group made by hand is keyed '1', unlike the '_1' ending of plan groups.
        assertEquals("1", rows.get(0).getString("entryreplacegroup"));
        assertEquals("1", rows.get(2).getString("entryreplacegroup"));
        // The rows share a replace-plan id that is set although no plan was picked.
        assertNotEquals(0L, view.getModel().getValue("entryreplaceplan_id", 0));
        assertEquals(view.getModel().getValue("entryreplaceplan_id", 0), view.getModel().getValue("entryreplaceplan_id", 2));
        assertTrue(rows.get(2).getBoolean("entryisreplace"));
        assertEquals(1, rows.get(2).getInt("reppriority"));
        // a second substitute joins the group after its last row, one priority higher
        host.play(view, "{select: 'entry', rows: [0, 1]}");
        host.play(view, "{operation: 'newreplace'}");
        assertEquals(4, rows(view).size());
        assertEquals("1", rows(view).get(3).getString("entryreplacegroup"));
        assertEquals(2, rows(view).get(3).getInt("reppriority"));
    }

    @Test
    public void newReplaceChecksTheSelection() {
        Host host = new Host().seed(DATA);
        FormView view = bom(host, 1002);
        // Without a selection the operation stops with a tip.
        host.play(view, "{operation: 'newreplace'}");
        assertTrue(said(host), said(host).contains("tip: 请选择要执行的数据。"));
        host.play(view, "{select: 'entry', rows: [1]}");
        // Row 1 is a substitute, which newreplace rejects; the tip counts rows from 1.
        host.play(view, "{operation: 'newreplace'}");
        assertTrue(said(host), said(host).contains("tip: 第2行，“entryisreplace”不允许进行“newreplace”。"));
        host.play(view, "{select: 'entry', rows: [0, 1]}");
        // Selecting A together with its own substitute C fails with a general message, and no row
        // is added.
        host.play(view, "{operation: 'newreplace'}");
        assertTrue(said(host), said(host).contains("message: 操作失败"));
        assertEquals(2, rows(view).size());
    }

    @Test
    public void aCopyGetsNewGroupNumbers() {
        Host host = new Host().seed(DATA);
        FormView view = bom(host, 1002);
        host.play(view, "{operation: 'copy'}");
        // Copy opens a new BOM form, fetched as the last pdm_mftbom view.
        FormView copy = host.last("pdm_mftbom");
        DynamicObjectCollection rows = rows(copy);
        String group = rows.get(0).getString("entryreplacegroup");
        // The copy's group gets a new key, kept equal across its main and substitute rows, while
        // the source keeps G1.
        assertNotEquals("G1", group);
        assertEquals(group, rows.get(1).getString("entryreplacegroup"));
        assertEquals("G1", rows(view).get(0).getString("entryreplacegroup"));
    }

    @Test
    public void processAssignedRecipeRowsAreNotReplaced() {
        // Group row 1 has process entry id '0' and row 2 has '77'.
        Host host = new Host().seed("{fmm_programe: [{id: 4001, groupentity: [{id: 4101, seq: 1, proentryid: '0'}, {id: 4102, seq: 2, proentryid: '77'}]}]}");
        // The same add action runs on another form's entry, groupentity.
        FormView view = host.open("fmm_programe_replace_test", "{pkId: 4001}");
        host.play(view, "{select: 'groupentity', rows: [0, 1]}");
        host.play(view, "{operation: 'btn_addreplace'}");
        // Only row 2 is reported, so an id of '0' counts as unassigned; the error is the last
        // transcript line.
        assertTrue(said(host), said(host).endsWith("error: groupentity分录第[2]行，已进行工序分配，不允许进行替代。"));
    }

    /** Plan 505: A (11) and B (12) at priority 1, A alone at priority 2; the settings map plan main rows onto substitutes. */
    private static final String ADVANCED = "{mpdm_replaceadvanceinit: [{id: 1, enable: true, entryentity: ["
            + " {repentryfieldnumber: 'repmaterial', mainentryfieldnumber: 'material'}, {repentryfieldnumber: 'repmole', mainentryfieldnumber: 'mole'},"
            + " {repentryfieldnumber: 'repdeno', mainentryfieldnumber: 'deno'}, {repentryfieldnumber: 'reppriority', mainentryfieldnumber: 'priority'}]}],"
            + " mpdm_replaceplan: [{id: 505, number: 'RP-5', useorg: 1, status: 'C', enable: true, mainmaterentry: ["
            + "  {id: 5051, priority: 1, material: 21, mole: 1, deno: 1, entryreplacemethod: 'B'}, {id: 5052, priority: 1, material: 22, mole: 1, deno: 1},"
            + "  {id: 5053, priority: 2, material: 21, isreplace: true, mole: 2, deno: 1}]}]}";

    @Test
    public void inAdvancedModeAnotherPriorityOfThePlanBecomesTheSubstitutes() {
        // The advanced settings map plan main-row fields onto substitute fields, so a plan's main
        // rows can serve as substitutes.
        Host host = new Host().seed(DATA).seed(ADVANCED);
        FormView view = bom(host, 1001);
        host.play(view, "{select: 'entry', rows: [0]}");
        host.play(view, "{operation: 'btn_addreplace'}");
        // Plan 505 qualifies through its priority-2 row, which holds A alone.
        assertTrue(said(host), said(host).contains("of mpdm_replaceplan where [id in [501, 505]]"));
        host.play(view, "{closed: 'btn_addreplace', rows: [505]}");
        DynamicObjectCollection rows = rows(view);
        // The main row takes the priority of the plan group it matched, 2.
        assertEquals(2, rows.get(0).getInt("reppriority"));
        // priority 1 (A 1:1 and B 1:1) stands in for A 2:1 on 3/2: 3/4 of each
        assertEquals(11L, rows.get(1).getLong("entrymaterialid"));
        assertEquals(12L, rows.get(2).getLong("entrymaterialid"));
        assertEquals("3/4", rows.get(2).getBigDecimal("entryqtynumerator") + "/" + rows.get(2).getBigDecimal("entryqtydenominator"));
        // Replace method B carries over from plan row 5051 to A's substitute row.
        assertEquals("B", rows.get(1).getString("entryreplacemethod"));
        assertEquals(rows.get(0).getString("entryreplacegroup"), rows.get(2).getString("entryreplacegroup"));
    }

    /** Plan 506 replaces A (1:1) and B (1:1) together. */
    private static final String PAIR = "{mpdm_replaceplan: [{id: 506, number: 'RP-6', useorg: 1, status: 'C', enable: true, mainmaterentry: ["
            + " {id: 5061, priority: 0, material: 21, isreplace: true, mole: 1, deno: 1}, {id: 5062, priority: 0, material: 22, mole: 1, deno: 1}],"
            + " repmaterentry: [{id: 5063, reppriority: 1, repmaterial: 23, isrep: true, repmole: 1, repdeno: 1}]}]}";

    @Test
    public void withTheQuantityRuleAPlanMustKeepTheRowsRatio() {
        Host free = new Host().seed(DATA).seed(PAIR);
        FormView view = bom(free, 1001);
        // Without the ratio rule plan 506 is offered for A and B at any quantities.
        host(free, view, "{select: 'entry', rows: [0, 1]}", "{operation: 'btn_addreplace'}");
        assertTrue(said(free), said(free).contains("of mpdm_replaceplan where [id in [506]]"));
        // A is 3/2 and B 1/1 in the BOM, but 1:1 in the plan
        Host strict = new Host().seed(DATA).seed(PAIR).seed("{mpdm_bomrepconfig: [{id: 1, numrate: true, iscalculate: true, isreduction: true}]}");
        FormView checked = bom(strict, 1001);
        host(strict, checked, "{select: 'entry', rows: [0, 1]}", "{operation: 'btn_addreplace'}");
        assertTrue(said(strict), said(strict).contains("of mpdm_replaceplan where [1 != 1]"));
    }

    @Test
    public void anOptionBomOffersOnlyPlansWithOneSubstitute() {
        // Option BOM 1005 holds B in row 0 and A in row 1; plan 502 has one substitute and 501
        // two.
        Host host = new Host().seed(DATA).seed("{bd_material: [{id: 15, configproperties: '3'}], mpdm_bomtype: [{id: 2, purpose: 'B', configtype: 'A'}],"
                + " pdm_mftbom: [{id: 1005, createorg: 1, type: 2, materialid: 15, optioncontrol: 'A', entry: ["
                + "  {id: 1501, seq: 1, entrytype: 'A', entrymaterialid: 12, entrymaterial: 22, entryqtynumerator: 1, entryqtydenominator: 1},"
                + "  {id: 1502, seq: 2, entrytype: 'A', entrymaterialid: 11, entrymaterial: 21, entryqtynumerator: 1, entryqtydenominator: 1}]}]}");
        FormView view = bom(host, 1005);
        host(host, view, "{select: 'entry', rows: [0]}", "{operation: 'btn_addreplace'}");
        host(host, view, "{select: 'entry', rows: [1]}", "{operation: 'btn_addreplace'}");
        // B is offered 502; A gets nothing, since its only plan 501 has two substitutes.
        assertTrue(said(host), said(host).contains("of mpdm_replaceplan where [id in [502]]"));
        assertTrue(said(host), said(host).contains("of mpdm_replaceplan where [1 != 1]"));
    }

    @Test
    public void withTimeCarriedASubstituteTakesThePlansDates() {
        // Time carrying is switched on and plan 502's substitute is seeded with an effective and
        // an invalid date.
        Host host = new Host().seed(DATA).seed("{mpdm_bomrepconfig: [{id: 1, iscalculate: true, isreduction: true, istimecarried: true}],"
                + " mpdm_replaceplan: [{id: 502, number: 'RP-2', useorg: 1, status: 'C', enable: true,"
                + "  mainmaterentry: [{id: 5021, priority: 0, material: 22, isreplace: true, mole: 1, deno: 1}],"
                + "  repmaterentry: [{id: 5022, reppriority: 1, repmaterial: 23, isrep: true, repmole: 1, repdeno: 1,"
                + "   repeffectdate: '2026-05-01', repinvaliddate: '2026-12-31'}]}]}");
        FormView view = bom(host, 1001);
        // Row 1 is B; its substitute C lands at row 2 and should take the plan's dates.
        host(host, view, "{select: 'entry', rows: [1]}", "{closed: 'btn_addreplace', rows: [502]}");
        assertEquals("2026-05-01..2026-12-31", day(rows(view).get(2).getDate("entryvaliddate")) + ".." + day(rows(view).get(2).getDate("entryinvaliddate")));
    }

    /**
     * Plays the actions in order on one view, so a selection precedes the action that reads it.
     */
    private static void host(Host host, FormView view, String... actions) {
        for (String action : actions) {
            host.play(view, action);
        }
    }

    /**
     * Compares dates by day only, formatted in the default time zone.
     */
    private static String day(java.util.Date date) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
