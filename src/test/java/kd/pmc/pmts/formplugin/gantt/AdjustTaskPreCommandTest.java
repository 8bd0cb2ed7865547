/*
 * Plays the ganttap adjust event on the pmts_task_pre_pc Gantt view set up by
 * TaskPreGanttSeed.open. It checks that a dragged bar is stored and redrawn, and that an unknown
 * entry gives an error.
 */
package kd.pmc.pmts.formplugin.gantt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class AdjustTaskPreCommandTest {

    @Test
    public void draggedBarSavesTheDemandDates() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        // Entry 501 is a demand row of pmts_task_pre 5, and the dragged start and end arrive as
        // strings.
        host.play(view, "{custom: 'ganttap', event: 'adjust', args: {metaKey: 'pmts_task_pre', taskEntryId: '501',"
                + " startDate: '2026-12-03', endDate: '2026-12-07'}}");
        DynamicObject entry = host.store().load("pmts_task_pre", 5L).getDynamicObjectCollection("sourceentryentity").get(0);
        // The new end is stored as resourcedemandenddate on the first source entry of bill 5.
        assertEquals("2026-12-07", String.format("%tF", entry.getDate("resourcedemandenddate")));
        assertEquals(7L, entry.getLong("opuser2"));
        // The redrawn bars include one whose title starts with the new range in year/month/day
        // form.
        assertTrue(TaskPreGanttSeed.bars(view).stream().anyMatch(b -> b.getTitle().startsWith("2026/12/03~2026/12/07")));
    }

    @Test
    public void barOfADeletedDemandShowsTheErrorAndRedraws() {
        Host host = new Host();
        FormView view = TaskPreGanttSeed.open(host, "pmts_task_pre_pc");
        // Marks the current end of the transcript, so only lines written by this adjust are
        // searched.
        int before = host.transcript().size();
        host.play(view, "{custom: 'ganttap', event: 'adjust', args: {metaKey: 'pmts_task_pre', taskEntryId: '599',"
                + " startDate: '2026-12-03', endDate: '2026-12-07'}}");
        assertTrue(host.transcript().subList(before, host.transcript().size()).stream().anyMatch(l -> l.startsWith("gantt ")));
        // Entry 599 does not exist, so the gantt is redrawn and the last transcript line is the
        // deleted-data error.
        assertEquals("error: 数据可能已被删除，请刷新后重试。", host.transcript().get(host.transcript().size() - 1));
    }
}
