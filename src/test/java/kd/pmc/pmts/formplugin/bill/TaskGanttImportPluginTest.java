/*
 * Checks importing a milestone template into the project gantt. The importbytpl operation opens a
 * picker modally, and the picker's close data names the template and the tree nodes to import
 * under: '7' is the project and '70' is WBS 70. The template tree (WBS Build with child task Weld,
 * and top-level milestone Done) must be copied once per node. one() finds a created record by name
 * and parent, because the same names appear under each node.
 */
package kd.pmc.pmts.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.FormView;
import standin.Host;

public class TaskGanttImportPluginTest {
    /** Template 1500000000001: WBS "Build" with task "Weld" below it, and milestone "Done" at the top. */
    private static final String SEED = "{pmpd_project: [{id: 7, number: 'P7', name: 'Plant'}],"
            + " pmts_wbs: [{id: 70, number: 'W70', name: 'Design', projectnum: 7}],"
            + " pmpd_milestonetpl: [{id: 1500000000001, number: 'TPL', treeentryentity: ["
            + "   {id: 1500000000011, pid: 0, biztype: 'B', wbsname: 'Build'},"
            + "   {id: 1500000000012, pid: 1500000000011, biztype: 'C', taskname: 'Weld', planperiod: 3},"
            + "   {id: 1500000000013, pid: 0, biztype: 'A', milestonename: 'Done'}]}]}";

    /** The record of the entity with the name whose parent WBS (a WBS's parent, a task's wbs) is the given one or none. */
    private static DynamicObject one(Host host, String entity, String name, Object parent) {
        // A WBS points to its parent through 'parent'; a task points to its WBS through 'wbs'.
        String parentField = entity.equals("pmts_wbs") ? "parent" : "wbs";
        // The store is queried by name only; the parent is matched in the loop.
        for (DynamicObject row : host.store().select(entity, List.of(new QFilter("name", "=", name)))) {
            DynamicObject rowParent = (DynamicObject) row.get(parentField);
            // A null parent matches only records without one; otherwise the parent's primary key
            // must equal the given id.
            if (parent == null ? rowParent == null : rowParent != null && parent.equals(rowParent.getPkValue())) {
                return row;
            }
        }
        // Returns null when nothing matches, which lets tests assert that nothing was imported.
        return null;
    }

    @Test
    public void templateIsImportedUnderTheProjectAndUnderTheChosenWbs() {
        Host host = new Host().seed(SEED);
        // The filter ties the gantt to project 7, which is the project the import writes to.
        FormView gantt = host.open("pmts_task_gantt", "{filters: [['projectnum.id', '=', 7]]}");
        host.play(gantt, "{operation: 'importbytpl'}");
        assertTrue(host.transcript().contains("show form fmm_importbyplantpl ADDNEW Modal"));
        // Node ids come as strings; the project node and the WBS node each receive their own copy
        // of the template.
        host.play(gantt, "{closed: 'importbytpl', data: {tplId: 1500000000001, entryIdList: [], nodeIdList: ['7', '70']}}");
        assertTrue(host.transcript().contains("success: 导入成功。"));

        // the project node takes the template at project level: the top WBS has no parent
        DynamicObject topBuild = one(host, "pmts_wbs", "Build", null);
        assertEquals(7L, ((DynamicObject) topBuild.get("projectnum")).getPkValue());
        DynamicObject topWeld = one(host, "pmts_task", "Weld", topBuild.getPkValue());
        // Template biztype 'C' (task) becomes scheduletype '1', and biztype 'A' (milestone)
        // becomes '3'.
        assertEquals("1", topWeld.getString("scheduletype"));
        // The task number is built from the template number 'TPL'.
        assertEquals("TPL-2", topWeld.getString("number"));
        // plantime is taken from the template row's planperiod of 3.
        assertEquals(3, topWeld.getBigDecimal("plantime").intValue());
        assertEquals("3", one(host, "pmts_task", "Done", null).getString("scheduletype"));
        // node 70 takes it under WBS 70
        DynamicObject underBuild = one(host, "pmts_wbs", "Build", 70L);
        // Under node 70, the copied Build has WBS 70 as parent, and its own Weld sits under it.
        assertTrue(one(host, "pmts_task", "Weld", underBuild.getPkValue()) != null);
        // A top-level template milestone lands directly under the chosen WBS.
        assertTrue(one(host, "pmts_task", "Done", 70L) != null);
    }

    @Test
    public void closingThePickerWithoutDataImportsNothing() {
        Host host = new Host().seed(SEED);
        FormView gantt = host.open("pmts_task_gantt", "{filters: [['projectnum.id', '=', 7]]}");
        // A close event without data must neither create records nor report success.
        host.play(gantt, "{closed: 'importbytpl'}");
        assertNull(one(host, "pmts_wbs", "Build", null));
        assertTrue(host.transcript().stream().noneMatch(l -> l.contains("导入成功")));
    }
}
