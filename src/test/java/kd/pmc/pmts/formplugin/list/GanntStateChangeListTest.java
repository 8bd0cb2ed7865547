/*
 * Tests state items on the gantt list toolbar. SUSPEND_S sets projectstatus to SUSPEND on each
 * selected task and WBS and reports success. Without a selection the user gets a tip, and an item
 * name in lower case is not handled.
 */
package kd.pmc.pmts.formplugin.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class GanntStateChangeListTest {

    @Test
    public void stateItemRunsOnSelectedTasksAndWbs() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host, "pmts_wbs#1", "pmts_task#12");
        host.play(view, "{item: 'SUSPEND_S', toolbar: 'toolbarap1'}");
        assertEquals("SUSPEND", host.store().load("pmts_task", 12L).getString("projectstatus"));
        assertEquals("SUSPEND", host.store().load("pmts_wbs", 1L).getString("projectstatus"));
        // Unselected task 11 keeps no status at all.
        assertNull(host.store().load("pmts_task", 11L).get("projectstatus"));
        List<String> transcript = host.transcript();
        assertEquals("success: 操作成功。", transcript.get(transcript.size() - 1));
    }

    @Test
    public void noSelectionOrOtherItemChangesNothing() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        host.play(view, "{item: 'PASS_S', toolbar: 'toolbarap1'}");
        assertEquals("tip: 请选择一行数据。", host.transcript().get(host.transcript().size() - 1));
        host.play(view, "{custom: 'ganttap', event: 'select', args: ['pmts_task#11']}");
        // The lower-case pass_s does not match, so only the plain item line is logged.
        host.play(view, "{item: 'pass_s', toolbar: 'toolbarap1'}");
        assertEquals("item pass_s", host.transcript().get(host.transcript().size() - 1));
    }
}
