/*
 * Plays the copywbs gantt command for WBS 3 and checks the transcript. The copy opens as an ADDNEW
 * form in a new tab, flagged as a copy of the stored WBS, and its model carries the source name.
 * Closing the copy callback redraws the gantt.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.pmc.pmts.formplugin.gantt.TaskGanttSeed;
import standin.FormView;
import standin.Host;

public class CopyWbsCommandTest {

    @Test
    public void wbsCopyOpensInANewTabAndTheGanttRedrawsWhenItCloses() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        host.play(view, "{custom: 'ganttap', event: 'copywbs', args: {entityFlag: 'pmts_wbs', objId: '3'}}");
        assertTrue(host.transcript().contains("show form pmts_wbs ADDNEW MainNewTabPage pkId 3 in tabap params {isCopyRelateEntity=false, iscopy=true}"));
        assertEquals("Build", host.last("pmts_wbs").getModel().getValue("name"));
        // Marks where new transcript lines begin, so the next assertion reads the first line
        // written after the close.
        int before = host.transcript().size();
        host.play(view, "{closed: 'copywbs'}");
        assertTrue(host.transcript().get(before).startsWith("gantt "));
    }
}
