/*
 * Tests how the task master-plan list remembers the projects a user filters by in a history query
 * case. The remembered project then becomes the default of the project filter on the next open.
 * Only one case is kept, overwritten on each filter.
 */
package kd.pmc.pmts.formplugin.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class PmtsGanttProjectDefaultListTest {

    @Test
    public void filteredProjectIsRememberedOnceForTheUser() {
        Host host = new Host();
        FormView view = TaskGanttSeed.open(host);
        host.play(view, "{controlFilter: 'projectnum.id', value: [1]}");
        // Filtering again overwrites the same case instead of adding one. Of the two projects only
        // the first, 2, is stored.
        host.play(view, "{controlFilter: 'projectnum.id', value: [2, 1]}");
        List<DynamicObject> cases = host.store().select("pmts_historyquerycase", List.of());
        assertEquals(1, cases.size());
        assertEquals("2", cases.get(0).getString("qfilterjson"));
        assertEquals("pmts_task_masterplan", cases.get(0).getString("historybdtype"));
    }

    @Test
    public void rememberedProjectIsTheDefaultWhenTheDataRuleAllowsIt() {
        Host host = new Host();
        host.play(TaskGanttSeed.open(host), "{controlFilter: 'projectnum.id', value: [2]}");
        host.open("pmts_task_masterplan", "{user: 7, org: 1}");
        // Remembered project 2 is among the options, so it becomes the multi-select default.
        assertTrue(host.transcript().contains("filter projectnum.id multi default 2 options [1, 2]"));
    }

    @Test
    public void projectOutsideTheDataRuleGivesWayToAnAllowedOne() {
        Host host = new Host();
        host.play(TaskGanttSeed.open(host), "{controlFilter: 'projectnum.id', value: [1]}");
        host.open("pmts_task_masterplan", "{user: 7, org: 1}");
        // Project 1 was remembered, yet the default is project 2.
        assertTrue(host.transcript().contains("filter projectnum.id multi default 2 options [1, 2]"));
    }

    @Test
    public void noHistoryLeavesNoDefault() {
        Host host = new Host();
        TaskGanttSeed.open(host);
        // With no case stored, the filter lists options but no default.
        assertTrue(host.transcript().contains("filter projectnum.id multi options [1, 2]"));
    }
}
