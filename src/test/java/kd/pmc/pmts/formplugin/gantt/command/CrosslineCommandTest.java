/*
 * Tests the crossline gantt command, which turns a line drawn between two plan bars into
 * predecessor and successor entries on the stored tasks. Each test opens the seeded gantt, plays
 * crossline events, then reads tasks back from the host store or reads the last transcript line.
 * Cases: a finish-to-start push, replacing a reversed relation, lines refused on inner segment
 * sides, and a line that would close a cycle.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmc.pmts.formplugin.gantt.TaskGanttSeed;
import standin.FormView;
import standin.Host;

public class CrosslineCommandTest {

    /**
     * Plays one crossline event between two plan bars. A segment id picks one piece of a split bar
     * and null picks the task's whole bar. sides is split on the hyphen into start and end
     * position types, so 'right-left' runs from the right end of the first bar to the left end of
     * the second.
     */
    private static void link(Host host, FormView view, String from, String fromSegment, String to, String toSegment, String sides) {
        String[] side = sides.split("-");
        host.play(view, "{custom: 'ganttap', event: 'crossline', args: {taskId: '" + TaskGanttSeed.bar(view, from, fromSegment, "plan").getTaskId()
                + "', taskLinkId: '" + TaskGanttSeed.bar(view, to, toSegment, "plan").getTaskId() + "', startLinePosType: '" + side[0]
                + "', endLinePosType: '" + side[1] + "'}}");
    }

    private static String last(Host host) {
        return host.transcript().get(host.transcript().size() - 1);
    }

    @Test
    public void lineFromTheLastSegmentLinksBothTasksAndPushesTheSuccessor() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        link(host, view, "50", "91", "52", null, "right-left");
        DynamicObject from = host.store().load("pmts_task", 50L);
        // Index 1 is read because task 50 already has a successor entry for milestone 51 in the
        // seed, and the new link is appended after it.
        DynamicObject post = from.getDynamicObjectCollection("postpositiontaskentry").get(1);
        assertEquals("52 1", post.getDynamicObject("postpositiontask").getPkValue() + " " + post.getString("taskrelationtwo"));
        DynamicObject to = host.store().load("pmts_task", 52L);
        DynamicObject pre = to.getDynamicObjectCollection("prepositiontaskentry").get(0);
        assertEquals("50 1", pre.getDynamicObject("prepositiontask").getPkValue() + " " + pre.getString("taskrelation"));
        // Linking from 50's last segment makes 52 a finish-to-start successor, so 52's plan dates
        // are moved to begin after 50 ends.
        assertEquals("finish to start: 52 starts when 50 ends", "2026-12-05~2026-12-07",
                TaskGanttSeed.day(to.getDate("planstartdate").getTime()) + "~" + TaskGanttSeed.day(to.getDate("planenddate").getTime()));
        assertEquals("the released plan was changed", "0", to.getString("releasestatus"));
    }

    @Test
    public void reversingALinkReplacesTheOldRelation() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        // Task 50 already precedes 51, so a line from 51 into 50's first segment replaces that
        // relation rather than adding a second one. Afterwards 51 precedes 50, and 50's start
        // moves.
        link(host, view, "51", null, "50", "90", "right-left");
        DynamicObject first = host.store().load("pmts_task", 50L);
        DynamicObject then = host.store().load("pmts_task", 51L);
        assertEquals(0, first.getDynamicObjectCollection("postpositiontaskentry").size());
        assertEquals(0, then.getDynamicObjectCollection("prepositiontaskentry").size());
        assertEquals(51L, first.getDynamicObjectCollection("prepositiontaskentry").get(0).getDynamicObject("prepositiontask").getPkValue());
        assertEquals(50L, then.getDynamicObjectCollection("postpositiontaskentry").get(0).getDynamicObject("postpositiontask").getPkValue());
        assertEquals("2026-12-06", TaskGanttSeed.day(first.getDate("planstartdate").getTime()));
    }

    @Test
    public void segmentsRefuseLinesOnTheirInnerSides() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        // Segment 90's right side and segment 91's left side face each other inside the split bar.
        // Each attempt ends with an error line and stores no relation.
        link(host, view, "50", "90", "52", null, "right-left");
        assertEquals("error: 分段横道右侧不可连线。", last(host));
        link(host, view, "52", null, "50", "91", "left-left");
        assertEquals("error: 分段横道左侧不可连线。", last(host));
        assertEquals(0, host.store().load("pmts_task", 52L).getDynamicObjectCollection("prepositiontaskentry").size());
    }

    @Test
    public void lineClosingACircleIsRefused() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        link(host, view, "51", null, "52", null, "right-left");
        // 50 already precedes 51, and the first link makes 51 precede 52. A line from 52 back into
        // 50 would therefore close the loop 50, 51, 52, 50, so it is refused with the cycle error.
        link(host, view, "52", null, "50", "90", "right-left");
        assertEquals("error: 任务“Pack”的前置、后置任务形成循环，请检查。", last(host));
    }
}
