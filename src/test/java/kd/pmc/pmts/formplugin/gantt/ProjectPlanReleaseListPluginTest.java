/*
 * Tests the project plan release list. It lists only the newest type-A version of each project,
 * and it remembers the project filter for each user. Each test opens fmm_projectplan_release_list
 * through the list helper and reads the Host transcript or store afterwards.
 */
package kd.pmc.pmts.formplugin.gantt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class ProjectPlanReleaseListPluginTest {
    /**
     * Project 70 has versions 5 (February) and 6 (January). Project 71 has 7 of type A and a later
     * 8 of type B. The expected rows are therefore 5 and 7, and 8 is left out even though it is
     * the newest for 71.
     */
    private static final String SEED = "{bos_user: [{id: 1}, {id: 2}], pmpd_project: [{id: 70}, {id: 71}],"
            + " mpdm_gantt_version_task: [{id: 5, projectnum: 70, versiontype: 'A', createtime: '2026-02-01'},"
            + "  {id: 6, projectnum: 70, versiontype: 'A', createtime: '2026-01-01'}, {id: 7, projectnum: 71, versiontype: 'A', createtime: '2026-01-05'},"
            + "  {id: 8, projectnum: 71, versiontype: 'B', createtime: '2026-03-05'}]}";

    /**
     * Opens the list as the given user, plays each action in order on that one view, and returns
     * the same host so callers can chain a transcript read.
     */
    private static Host list(Host host, long user, String... actions) {
        FormView view = host.open("fmm_projectplan_release_list", "{user: " + user + "}");
        for (String action : actions) {
            host.play(view, action);
        }
        return host;
    }

    @Test
    public void latestReleaseOfEachProject() {
        assertTrue(list(new Host().seed(SEED), 1).transcript().contains("list rows [5, 7] where [id in [5, 7]]"));
    }

    @Test
    public void filteredProjectsAreRememberedForTheUserAndRestored() {
        Host host = new Host().seed(SEED);
        // The first filter picks only project 71.
        list(host, 1, "{controlFilter: 'projectnum.id', value: ['71']}");
        // The second filter, on 70 and 71, replaces the stored case instead of adding one, so one
        // record with both projects remains.
        list(host, 1, "{controlFilter: 'projectnum.id', value: ['70', '71']}");
        List<DynamicObject> saved = host.store().select("pmts_historyquerycase", List.of());
        assertEquals(1, saved.size());
        assertEquals("fmm_projectplan_release", saved.get(0).get("historybdtype"));
        assertEquals(2, saved.get(0).getDynamicObjectCollection("releaseselectedproject").size());
        Host again = list(host, 1);
        // When user 1 reopens the list, both ids are restored as the multi-select default; that
        // line is third from the end of the transcript.
        assertTrue(again.transcript().get(again.transcript().size() - 3).startsWith("filter projectnum.id multi default [70, 71]"));
        Host other = list(new Host().seed(SEED), 2);
        // User 2 has nothing saved, so on a fresh host the two projects appear only as options and
        // not as a default.
        assertTrue(other.transcript().contains("filter projectnum.id multi options [70, 71]"));
    }
}
