/*
 * Tests the task-pre gantt extension on two views. pmts_task_pre_task_pc nests resource rows under
 * each task-pre under its project, while pmts_task_pre_pc makes resources the roots with demand
 * rows beneath. Rows are compared as level, entity and object id, and bars are found by their
 * entry ids.
 */
package kd.pmc.pmts.formplugin.gantt.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.pmc.pmts.formplugin.gantt.TaskPreGanttSeed;
import standin.FormView;
import standin.Host;

public class TaskPreGanttExtendImplTest {

    /**
     * Renders each row as level, entity flag and object id, for example '1 pmts_task_pre#5', so
     * the whole tree order is compared at once.
     */
    private static List<String> rows(FormView view) {
        return TaskPreGanttSeed.rows(view).stream().map(r -> r.getLevel() + " " + r.getEntityFlag() + "#" + r.getObjId())
                .collect(Collectors.toList());
    }

    @Test
    public void taskPreLoadsItsDemandFields() {
        Set<String> fields = new HashSet<>();
        new TaskPreGanttExtendImpl().addEntityField("pmts_task_pre", null, fields);
        assertTrue(fields.containsAll(List.of("resourcedemandbegindate", "resourcedemandenddate", "mpdmresourceid", "resourcedemandqty")));
    }

    @Test
    public void taskViewShowsEachTaskPreWithARowPerResource() {
        FormView view = TaskPreGanttSeed.open(new Host(), "pmts_task_pre_task_pc");
        // Resource row ids join task-pre id, resource id and entity, as in 5_11_mpdm_resource.
        assertEquals("project 2 has no task-pre", List.of("0 pmpd_project#1", "1 pmts_task_pre#5", "2 mpdm_resource#5_11_mpdm_resource",
                "2 mpdm_resource#5_12_mpdm_resource"), rows(view));
        // Sub-bar 501 is found through its sub-entry id.
        GanttTaskModel sub = TaskPreGanttSeed.bars(view).stream().filter(b -> "501".equals(b.getTaskSubEntryId())).findFirst().get();
        assertEquals("人员资源/R11/Zhang", sub.getDesc());
        assertEquals("1|2026-12-02~2026-12-05", sub.getTitle());
        assertTrue("plan sub-bars can be resized", sub.isAdjustable() && !sub.isDraggable());
    }

    @Test
    public void taskPreOutsideTheWindowIsLeftOut() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_task_pc");
        // Moving both window bounds into the next year leaves task-pre 5 outside it, so no row
        // remains, not even the project row.
        host.play(view, "{set: 'begindate', value: '2027-01-01'}");
        host.play(view, "{set: 'enddate', value: '2027-01-31'}");
        assertEquals(List.of(), rows(view));
    }

    @Test
    public void resourceViewShowsEachDemandUnderItsResource() {
        FormView view = TaskPreGanttSeed.open(new Host(), "pmts_task_pre_pc");
        // Resources are the roots at level 0. Each demand row id joins task-pre id, resource id
        // and entity.
        assertEquals(List.of("0 mpdm_resource#11", "1 pmts_task_pre#5_11_pmts_task_pre", "0 mpdm_resource#12", "1 pmts_task_pre#5_12_pmts_task_pre"),
                rows(view));
        GanttRowDataModel press = TaskPreGanttSeed.rows(view).get(2);
        GanttTaskModel bar = TaskPreGanttSeed.bars(view).stream().filter(b -> "502".equals(b.getTaskEntryId())).findFirst().get();
        // The bar of entry 502 is regrouped from its task-pre to the demand row under resource 12,
        // the third row.
        assertEquals("the bar moves to the demand's row", press.getChildNodes().get(0).getId(), bar.getGroupId());
        assertEquals("usable quantity of the press is 2", "Plant/T50/Assemble/1-2", bar.getDesc());
    }
}
