/*
 * Checks the copy event on task 50. It opens a copy in a new tab with iscopy set, saving that copy
 * adds a task and leaves task 50 unchanged, and closing the tab's callback redraws the gantt.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import kd.pmc.pmts.formplugin.gantt.TaskGanttSeed;
import standin.FormView;
import standin.Host;

public class CopyTaskCommandTest {

    @Test
    public void taskCopyOpensInANewTabAndTheGanttRedrawsWhenItCloses() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        host.play(view, "{custom: 'ganttap', event: 'copyTask', args: {entityFlag: 'pmts_task', objId: '50'}}");
        assertTrue(host.transcript().contains("show form pmts_task ADDNEW MainNewTabPage pkId 50 in tabap params {isCopyRelateEntity=false, iscopy=true}"));
        // the tab holds a copy of task 50, which its save stores as a new task
        FormView copy = host.last("pmts_task");
        assertEquals("Assemble", copy.getModel().getValue("name"));
        host.play(copy, "{operation: 'save'}");
        // Three seeded tasks plus the saved copy make four.
        assertEquals(4, host.store().select("pmts_task", new ArrayList<>()).size());
        // The source task keeps its name.
        assertEquals("Assemble", host.store().load("pmts_task", 50L).getString("name"));
        int before = host.transcript().size();
        host.play(view, "{closed: 'copyTask'}");
        // The redraw is the first line written after the close.
        assertTrue(host.transcript().get(before).startsWith("gantt "));
    }
}
