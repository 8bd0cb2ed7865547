/*
 * Tests the savestandardtask operation on the task gantt list. Selected WBS and task rows are
 * written as standard tasks, a selected milestone as a standard milestone, and success is
 * reported. With no selection, or when the operation fails, nothing is written.
 */
package kd.pmc.pmts.formplugin.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class GanntSaveStandardTaskPluginTest {

    @Test
    public void selectedRowsAreSavedAsStandardTasksAndMilestones() {
        Host host = new Host();
        // Three rows are preselected as entity#id.
        FormView view = TaskGanttSeed.open(host, "pmts_wbs#1", "pmts_task#11", "pmts_task#12");
        host.play(view, "{operation: 'savestandardtask'}");
        List<String> standards = host.store().select("fmm_standardtask", List.of()).stream()
                .map(s -> s.getString("number") + " " + s.getString("biztype")).collect(Collectors.toList());
        // WBS 1 is saved with biztype C and task 11 with A. Task 12 goes to the milestone entity
        // instead.
        assertEquals(List.of("W1 C", "T11 A"), standards);
        List<DynamicObject> miles = host.store().select("fmm_standardmilestone", List.of());
        assertEquals("Handover", miles.get(0).getString("name"));
        assertTrue(host.transcript().contains("success: 保存成功。"));
    }

    @Test
    public void noSelectionOrFailedOperationSavesNothing() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        host.play(view, "{operation: 'savestandardtask'}");
        host.play(view, "{custom: 'ganttap', event: 'select', args: ['pmts_task#11']}");
        host.play(view, "{operation: 'savestandardtask', message: 'locked', success: false}");
        // The tip comes from the first play, made before any row was selected.
        assertEquals("tip: 请选择一行数据。", host.transcript().get(host.transcript().size() - 3));
        assertTrue(host.store().select("fmm_standardtask", List.of()).isEmpty());
    }
}
