/*
 * Opens the adjust form for one resource of a task-pre from the gantt seed and checks three
 * things: how the form loads the resource's demand rows, which rows it refuses on OK, and the map
 * it returns to the opener. The optype parameter chooses between editing existing rows
 * ('sourceedit') and adding a default row for binding ('bindsource'). open stores the Host in a
 * field so that each test can replay steps and read the transcript.
 */
package kd.pmc.pmts.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmc.pmts.formplugin.gantt.TaskPreGanttSeed;
import standin.FormView;
import standin.Host;

public class PmtsTaskPreAdjustPluginTest {
    private Host host;

    /** The demands of person resource 11 in task-pre 5 (the gantt seed: entry 501, 2026-12-02 to 12-05). */
    private FormView open(String optype) {
        host = new Host().seed(TaskPreGanttSeed.SEED);
        // Ids are passed as strings, as page parameters are; the returned map carries them as
        // Long.
        return host.open("pmts_task_pre_adjust", "{params: {tasksourceentryid: '501', taskid: '5', mpdmresourceid: '11', optype: '"
                + optype + "'}}");
    }

    private static String day(Object date) {
        // Seconds are included so that the whole-day widening on OK is visible.
        return String.format("%tF %<tT", date);
    }

    @Test
    public void editShowsTheResourceAndItsDemands() {
        FormView view = open("sourceedit");
        assertEquals("A", view.getModel().getValue("resourcetype"));
        assertEquals(1L, view.getModel().getValue("canuseqty"));
        assertEquals(70L, ((DynamicObject) view.getModel().getValue("user")).getPkValue());
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(501L, view.getModel().getValue("taskpresourceentryid", 0));
        // The cache holds the shown entry ids as a string; on OK they come back as a set of Long.
        assertEquals("501", view.getPageCache().get("taskPreShowSourceEntryIdSet"));

        // OK returns the rows as whole days
        host.play(view, "{set: 'demandenddate', value: '2026-12-06', row: 0}");
        host.play(view, "{operation: 'btnok'}");
        Map<?, ?> returned = (Map<?, ?>) view.returnData();
        Map<?, ?> row = (Map<?, ?>) ((Map<?, ?>) returned.get("sourceEntryMap")).get(501L);
        // Keyed by entry id 501, the edited row goes back starting at 00:00:00 on its first day
        // and ending at 23:59:59 on its last.
        assertEquals("2026-12-02 00:00:00", day(row.get("demandbegdate")));
        assertEquals("2026-12-06 23:59:59", day(row.get("demandendate")));
        assertEquals(Set.of(501L), returned.get("taskPreShowSourceEntryIdSet"));
        assertEquals(5L, returned.get("taskid"));
        assertEquals(11L, returned.get("mpdmresourceid"));
        assertEquals("sourceedit", returned.get("optype"));
        assertTrue(view.isClosed());
    }

    @Test
    public void bindingAddsADefaultRowThatOverlapsAndIsRefused() {
        FormView view = open("bindsource");
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // The binding row has entry id 0 and spans the task's plan dates, so it overlaps row 1.
        assertEquals(0L, view.getModel().getValue("taskpresourceentryid", 1));
        assertEquals("2026-12-01 00:00:00", day(view.getModel().getValue("demandbegindate", 1)));
        assertEquals("2026-12-20 00:00:00", day(view.getModel().getValue("demandenddate", 1)));
        host.play(view, "{operation: 'btnok'}");
        assertTrue(host.transcript().contains("error: 资源明细第1,2行分录需求时间有重合。"));
        assertFalse(view.isClosed());

        // a later start ends the overlap; the new row is returned as an addition
        host.play(view, "{set: 'demandbegindate', value: '2026-12-06', row: 1}");
        host.play(view, "{operation: 'btnok'}");
        List<?> added = (List<?>) ((Map<?, ?>) view.returnData()).get("sourceEntryAddList");
        assertEquals(1, added.size());
    }

    @Test
    public void newRowsTakeTheTaskDatesAndTheRowCountIsBounded() {
        FormView view = open("sourceedit");
        for (int i = 0; i < 5; i++) {
            // One existing row plus five new ones makes six, one more than the five that OK
            // allows.
            host.play(view, "{operation: 'newentry'}");
        }
        // A new row defaults to quantity 1 and to the task's plan end.
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) view.getModel().getValue("demandqty", 5)));
        assertEquals("2026-12-20 00:00:00", day(view.getModel().getValue("demandenddate", 5)));
        host.play(view, "{operation: 'btnok'}");
        assertTrue(host.transcript().contains("error: 资源明细分录不能超过5条。"));
    }
}
