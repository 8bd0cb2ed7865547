/*
 * Drives the milestone template edit form through Host by setting fields, selecting rows,
 * clicking, closing pickers and running entry operations, then checks field values, the page cache
 * and transcript lines. The tree rows are linked by pid, and tasks are linked to each other by id
 * pairs (fronttaskid with posttaskid, or the pretasksubentry and posttasksubentry lists in
 * multi-task mode). A rename, a pick or a delete is therefore expected to update the partner rows
 * as well. Seeding the app parameter in MULTI switches the form into that multi-task mode.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import standin.FormView;
import standin.Host;

public class MileStoneTplPluginTest {

    /** Engine (WBS, 11) holds Drain oil (task, 12) and Engine off (milestone, 13); Test run (task, 14) follows Drain oil. */
    private static final String TEMPLATE = "{fmm_standardmilestone: [{id: 61, number: 'SM1', name: 'Engine off'}],"
            + "fmm_standardtask: [{id: 71, number: 'ST1', name: '', biztype: 'A'}],"
            + "pmpd_milestonetpl: [{id: 1, number: 'TPL1', structure: 'D', treeentryentity: ["
            + "{id: 11, pid: 0, biztype: 'B', wbsname: 'Engine'},"
            + "{id: 12, pid: 11, biztype: 'C', taskname: 'Drain oil', parent: 'Engine', posttask: 'Test run', posttaskid: 14},"
            + "{id: 13, pid: 11, biztype: 'A', milestonename: 'Engine off', parent: 'Engine'},"
            + "{id: 14, pid: 0, biztype: 'C', taskname: 'Test run', fronttask: 'Drain oil', fronttaskid: 12, planperiod: 5}]}]}";

    /**
     * Turns ismilestonemultask on in the pmpd app parameters for org 0. With it the
     * flexpanelap_task panel shows and frontdelay hides.
     */
    private static final String MULTI = "{bos_devportal_bizapp: [{id: 90, number: 'pmpd'}], bos_appparameter: [{id: 91, appid: 90, org: 0, ismilestonemultask: true}]}";

    /**
     * Each open replaces this field, and shown reads the transcript of whichever host was stored
     * last.
     */
    private Host host;

    /**
     * Seeds the template first, then each extra seed in the given order, and opens template 1 by
     * its pkId.
     */
    private FormView open(String... seeds) {
        host = new Host().seed(TEMPLATE);
        for (String seed : seeds) {
            host.seed(seed);
        }
        return host.open("pmpd_milestonetpl", "{pkId: 1}");
    }

    private static Object value(FormView view, String field, int row) {
        return view.getModel().getValue(field, row);
    }

    /**
     * True when every given line appears anywhere in the transcript so far, in any order.
     */
    private boolean shown(String... lines) {
        return host.transcript().containsAll(List.of(lines));
    }

    @Test
    public void openingShowsTheWholeTreeAndTheTypesOfTheStructure() {
        FormView view = open();
        assertTrue(shown("expand treeentryentity", "combo biztype items [A, B, C]", "enable advconbaritemap2 = true",
                "visible flexpanelap_task = false", "visible fronttask = true"));
        assertEquals("B", view.getPageCache().get("lasttype"));
        // The second open builds a new host with MULTI added, so the checks after it see only the
        // multi-task layout.
        FormView multi = open(MULTI);
        assertEquals(true, multi.visible("flexpanelap_task"));
        assertEquals(false, multi.visible("frontdelay"));
    }

    @Test
    public void aSingleTypeStructureOffersOnlyItsType() {
        host = new Host();
        FormView view = host.open("pmpd_milestonetpl", "{}");
        // The new template has no rows yet, so setting structure A applies at once and narrows the
        // biztype combo to A.
        host.play(view, "{set: 'structure', value: 'A'}");
        assertTrue(shown("combo biztype items [A]", "enable advconbaritemap2 = false"));
        assertEquals("A", view.getPageCache().get("lasttype"));
    }

    @Test
    public void changingTheStructureOfAFilledTemplateAsksFirst() {
        FormView view = open();
        // The template already has rows, so the set is cancelled and a confirmation is raised
        // instead. The value stays D until the answer comes back.
        host.play(view, "{set: 'structure', value: 'B'}");
        assertTrue(shown("input structure cancelled", "confirm [structure] OKCancel: 切换“模板结构”将清空“模板明细”，是否切换？"));
        host.play(view, "{confirm: 'structure', result: 'Cancel'}");
        assertEquals("D", view.getModel().getValue("structure"));
        assertEquals(4, view.getModel().getEntryRowCount("treeentryentity"));
        host.play(view, "{set: 'structure', value: 'B'}");
        // The box is OKCancel, but the answer sent back is Yes, and the asserts below show it is
        // taken as consent: structure becomes B and all four rows are cleared.
        host.play(view, "{confirm: 'structure', result: 'Yes'}");
        assertEquals("B", view.getModel().getValue("structure"));
        assertEquals(0, view.getModel().getEntryRowCount("treeentryentity"));
        assertTrue(shown("combo biztype items [B]"));
    }

    @Test
    public void aNewTypeLocksAndClearsTheOldTypesFields() {
        FormView view = open();
        // Row 3 was a task with planperiod 5. Turning it into a milestone clears and locks
        // taskname, opens milestonename and resets planperiod to 0.
        host.play(view, "{set: 'biztype', value: 'A', row: 3}");
        assertNull(value(view, "taskname", 3));
        assertTrue(shown("enable milestonename[3] = true", "enable taskname[3] = false", "value treeentryentity[3].planperiod = 0"));
        assertEquals("A", view.getPageCache().get("lasttype"));
        // Setting a field the row's new type does not use is undone, so wbsname stays null.
        host.play(view, "{set: 'wbsname', value: 'Stray', row: 3}");
        assertNull(value(view, "wbsname", 3));
    }

    @Test
    public void onlyRowsWithoutChildrenMayChangeType() {
        FormView view = open();
        // Selecting a row decides whether its biztype can be edited. Row 0 (id 11) is the pid of
        // rows 1 and 2, so it stays locked. Row 3 has no children, so it can change type.
        host.play(view, "{select: 'treeentryentity', rows: [0]}");
        host.play(view, "{select: 'treeentryentity', rows: [3]}");
        assertEquals(false, view.enabled("biztype[0]"));
        assertEquals(true, view.enabled("biztype[3]"));
    }

    @Test
    public void renamesReachChildrenAndLinkedRows() {
        FormView view = open();
        // Rows 1 and 2 have pid 11, so renaming row 0 rewrites their parent text. The task renames
        // then follow the ids: row 3 names 12 as its front task, and row 1 names 14 as its post
        // task.
        host.play(view, "{set: 'wbsname', value: 'Motor', row: 0}");
        assertEquals(List.of("Motor", "Motor"), List.of(value(view, "parent", 1), value(view, "parent", 2)));
        host.play(view, "{set: 'taskname', value: 'Drain', row: 1}");
        assertEquals("Drain", value(view, "fronttask", 3));
        host.play(view, "{set: 'taskname', value: 'Run', row: 3}");
        assertEquals("Run", value(view, "posttask", 1));
    }

    @Test
    public void inMultiModeRenamesReachTheLinkLists() {
        FormView view = open(MULTI);
        DynamicObject test = view.getModel().getEntryRowEntity("treeentryentity", 3);
        // The predecessor entry is added straight on the entity, with only the id 12 and no name.
        // The rename of row 1 (id 12) is expected to write its new name there too.
        test.getDynamicObjectCollection("pretasksubentry").addNew().set("fronttaskidnew", 12L);
        host.play(view, "{set: 'taskname', value: 'Drain', row: 1}");
        assertEquals("Drain", test.getDynamicObjectCollection("pretasksubentry").get(0).get("fronttasknew"));
    }

    @Test
    public void standardPicksFillTheName() {
        FormView view = open();
        // The standardtask picker filters on a type derived from the selected row. For row 0 (type
        // B) it filters on biztype C and finds nothing. For row 1 (type C) it filters on A and
        // finds standard task 71.
        host.play(view, "{select: 'treeentryentity', rows: [0]}");
        host.f7(view, "standardtask");
        host.play(view, "{select: 'treeentryentity', rows: [1]}");
        host.f7(view, "standardtask");
        assertTrue(shown("F7 standardtask -> fmm_standardtask where [biztype = C]: []", "F7 standardtask -> fmm_standardtask where [biztype = A]: [71]"));
        host.play(view, "{set: 'standardtask', value: 71, row: 1}");
        assertEquals("ST1", value(view, "taskname", 1));
        // Row 3 first becomes a milestone, so the standardmile pick applies to it and fills
        // milestonename from the standard milestone's name.
        host.play(view, "{set: 'biztype', value: 'A', row: 3}");
        host.play(view, "{set: 'standardmile', value: 61, row: 3}");
        assertEquals("Engine off", value(view, "milestonename", 3));
    }

    @Test
    public void pickingAFrontTaskLinksBothRows() {
        FormView view = open();
        host.play(view, "{select: 'treeentryentity', rows: [2]}");
        // For row 2 (Engine off) the picker lists the task rows as name and entryid pairs, 12 and
        // 14. It leaves out the WBS 11 and the row itself.
        host.play(view, "{click: 'fronttask'}");
        assertTrue(shown("show form pmpd_select_task ADDNEW Modal params {params=[{name=Drain oil, entryid=12}, {name=Test run, entryid=14}]}"));
        // Picking Drain oil (12) links both rows: row 2 gets front task 12, and row 1's post task
        // moves from 14 to 13. Row 3, which still pointed at 12, is then reset to 0.
        host.play(view, "{closed: 'fronttask', data: {name: 'Drain oil', entryid: 12}}");
        assertEquals(List.of("Drain oil", 12L), List.of(value(view, "fronttask", 2), value(view, "fronttaskid", 2)));
        assertEquals(List.of("Engine off", 13L), List.of(value(view, "posttask", 1), value(view, "posttaskid", 1)));
        assertEquals("the row that followed Drain oil before lets go", 0L, value(view, "fronttaskid", 3));
    }

    @Test
    public void pickingAnotherFrontTaskFreesTheOldOne() {
        FormView view = open();
        host.play(view, "{select: 'treeentryentity', rows: [3]}");
        // Row 3 (id 14) moves its front task from 12 to 13. Row 1 loses its post task (0) and row
        // 2 gains 14.
        host.play(view, "{closed: 'fronttask', data: {name: 'Engine off', entryid: 13}}");
        assertEquals(List.of(0L, 14L), List.of(value(view, "posttaskid", 1), value(view, "posttaskid", 2)));
    }

    @Test
    public void theFrontTaskMayNotBeThePostTask() {
        FormView view = open();
        host.play(view, "{select: 'treeentryentity', rows: [1]}");
        // Row 1 already has post task 14. The entryid arrives as the string "14" and still counts
        // as the same task, so the pick is refused and fronttaskid stays 0.
        host.play(view, "{closed: 'fronttask', data: {name: 'Test run', entryid: '14'}}");
        assertTrue(shown("tip: 后置任务不可与前置任务相同。"));
        assertEquals(0L, value(view, "fronttaskid", 1));
    }

    @Test
    public void clearingALinkClearsThePartnerAndRelationsFollow() {
        FormView view = open();
        // A frontdelay of 2 on row 3 is mirrored into postdelay on its front task, row 1.
        // compareTo ignores scale, so 2 and 2.00 both pass.
        host.play(view, "{set: 'frontdelay', value: 2, row: 3}");
        assertEquals(0, BigDecimal.valueOf(2).compareTo((BigDecimal) value(view, "postdelay", 1)));
        // Clearing the name with an empty string also clears row 3's id, and both the id and the
        // name on row 1.
        host.play(view, "{set: 'fronttask', value: '', row: 3}");
        assertEquals(0L, value(view, "fronttaskid", 3));
        assertEquals(0L, value(view, "posttaskid", 1));
        assertNull(value(view, "posttask", 1));
    }

    @Test
    public void multiModePredecessorsListTheRowAsTheirSuccessor() {
        FormView view = open(MULTI);
        host.play(view, "{select: 'treeentryentity', rows: [3]}");
        // In multi mode, Test run gets a predecessor entry and Drain oil is picked into it. Drain
        // oil's successor list then holds Test run with id 14.
        host.play(view, "{operation: 'newentry_prev'}");
        host.play(view, "{click: 'fronttasknew'}");
        host.play(view, "{closed: 'fronttasknew', data: {name: 'Drain oil', entryid: 12}}");
        DynamicObject drain = view.getModel().getEntryRowEntity("treeentryentity", 1);
        assertEquals(List.of("Test run:14"), drain.getDynamicObjectCollection("posttasksubentry").stream()
                .map(r -> r.get("posttasknew") + ":" + r.get("posttaskidnew")).collect(Collectors.toList()));
        host.play(view, "{select: 'pretasksubentry', rows: [0]}");
        // Deleting that predecessor entry removes the matching successor entry from Drain oil.
        host.play(view, "{operation: 'deleteentry_prev'}");
        assertEquals(0, drain.getDynamicObjectCollection("posttasksubentry").size());
    }

    @Test
    public void predecessorsNeedOneTaskRow() {
        FormView view = open(MULTI);
        // With no tree row selected, newentry_prev is cancelled with a tip. With row 0, a WBS,
        // selected, it is refused with a different tip.
        host.play(view, "{operation: 'newentry_prev'}");
        assertTrue(shown("tip: 请选择一行“模板明细”。", "operation newentry_prev cancelled"));
        host.play(view, "{select: 'treeentryentity', rows: [0]}");
        host.play(view, "{operation: 'newentry_prev'}");
        assertTrue(shown("tip: WBS无法分配前置任务。"));
    }

    @Test
    public void childRowsGoUnderAWbsOnly() {
        FormView view = open();
        host.play(view, "{select: 'treeentryentity', rows: [0]}");
        // The new child lands at index 3, after the two children of id 11, with pid 11, parent
        // Engine and type B. The selection stays on row 0.
        host.play(view, "{operation: 'insertentry'}");
        assertEquals(5, view.getModel().getEntryRowCount("treeentryentity"));
        assertEquals(List.of(11L, "Engine", "B"), List.of(value(view, "pid", 3), value(view, "parent", 3), value(view, "biztype", 3)));
        assertEquals(0, ((EntryGrid) view.getControl("treeentryentity")).getSelectRows()[0]);
        host.play(view, "{select: 'treeentryentity', rows: [1]}");
        // Row 1 is a task, so it cannot take a child, and selecting two rows at once refuses the
        // batch.
        host.play(view, "{operation: 'insertentry'}");
        assertTrue(shown("tip: 只有WBS才能增加子节点。", "operation insertentry cancelled"));
        host.play(view, "{select: 'treeentryentity', rows: [0, 2]}");
        host.play(view, "{operation: 'insertentry'}");
        assertTrue(shown("tip: 无法批量增加子节点。"));
    }

    @Test
    public void newRowsTakeTheStructuresType() {
        FormView view = open();
        // newentry appends at index 4 with type B, the same type the page cache held after
        // opening.
        host.play(view, "{operation: 'newentry'}");
        assertEquals("B", value(view, "biztype", 4));
        host.play(view, "{select: 'treeentryentity', rows: [1]}");
        // Inserting next to row 1 keeps the new row under the same WBS, so index 3 is expected to
        // carry pid 11 and parent Engine.
        host.play(view, "{operation: 'insert'}");
        assertEquals(List.of(11L, "Engine"), List.of(value(view, "pid", 3), value(view, "parent", 3)));
    }

    @Test
    public void deletingARowClearsTheLinksToIt() {
        FormView view = open();
        host.play(view, "{select: 'treeentryentity', rows: [1]}");
        // Deleting Drain oil (id 12) shifts Test run from index 3 to 2, and the front task link
        // that pointed at 12 is cleared.
        host.play(view, "{operation: 'deleteentry'}");
        assertEquals(List.of("Test run", 0L), Arrays.asList(value(view, "taskname", 2), value(view, "fronttaskid", 2)));
        assertNull(value(view, "fronttask", 2));
    }
}
