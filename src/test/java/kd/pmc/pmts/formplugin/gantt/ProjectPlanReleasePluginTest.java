/*
 * Tests the release and unrelease operations of the task gantt. Releasing opens a naming dialog,
 * and closing it with data stores a type-A version, points the tasks at it, sets releasestatus to
 * 1 and marks the project released. Unreleasing offers that project's type-A versions in a modal
 * list. Picking a row deletes the version, sets releasestatus back to 0 and clears the project
 * flag, while the tasks stay. Release is refused while the project's workbench lock is held or
 * while a demand has no end date.
 */
package kd.pmc.pmts.formplugin.gantt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.pmc.pmts.common.util.SingleProjectBenchLockUtils;
import standin.FormView;
import standin.Host;

public class ProjectPlanReleasePluginTest {
    /**
     * Task 52 carries one demand with both dates set. The refusal test removes its end date by
     * replacing that fragment of this string.
     */
    private static final String SEED = "{pmpd_project: [{id: 1, number: 'P1', name: 'Plant'}],"
            + " pmts_wbs: [{id: 3, number: 'W1', name: 'Build', projectnum: 1}], bos_user: [{id: 70, number: 'U70'}],"
            + " pmts_task: [{id: 50, number: 'T50', name: 'Assemble', projectnum: 1, wbs: 3, planstartdate: '2026-12-01', planenddate: '2026-12-05'},"
            + "  {id: 52, number: 'T52', name: 'Pack', projectnum: 1, wbs: 3, planstartdate: '2026-12-02', planenddate: '2026-12-04',"
            + "   hmresourcesentity: [{hstype: 'A', hsusersys: 70, demandbegdate: '2026-12-02', demandendate: '2026-12-04'}]}]}";

    /**
     * Seeds the store, opens the gantt as user 7 in org 1 for project 1, and plays the projectnum
     * filter 1 so that the operations act on that project.
     */
    private static FormView open(Host host, String seed) {
        FormView view = host.seed(seed).open("pmts_task_gantt", "{user: 7, org: 1, filters: [['projectnum.id', '=', 1]]}");
        host.play(view, "{filter: 'projectnum.id', value: [1]}");
        return view;
    }

    @Test
    public void releaseKeepsAVersionOfTheTasksAndMarksThemReleased() {
        Host host = new Host();
        FormView view = open(host, SEED);
        // The operation by itself only opens the naming dialog with publish=true.
        host.play(view, "{operation: 'releaseplan'}");
        assertTrue(host.transcript().contains("show form fmm_gantt_version_name ADDNEW Modal params {publish=true}"));
        // The release happens when the dialog closes with a number and name; this play leads to
        // the success tip and a refresh.
        host.play(view, "{closed: 'releaseplan', data: {number: 'V001', name: 'First'}}");
        assertTrue(host.transcript().containsAll(List.of("success: 发布成功。", "operation refresh")));
        DynamicObject version = host.store().select("mpdm_gantt_version_task", List.of()).get(0);
        assertEquals("First", version.get("name"));
        assertEquals("A", version.get("versiontype"));
        assertEquals("1", host.store().load("pmts_task", 52L).get("releasestatus"));
        // Both tasks, 50 and 52, now reference the new version.
        assertEquals(2, host.store().select("pmts_task", List.of(new QFilter("version", "=", version.getPkValue()))).size());
        assertEquals(true, host.store().load("pmpd_project", 1L).get("isrelease"));
    }

    @Test
    public void unreleaseDropsThePickedVersion() {
        Host host = new Host();
        FormView view = open(host, SEED);
        host.play(view, "{operation: 'releaseplan'}");
        host.play(view, "{closed: 'releaseplan', data: {number: 'V001', name: 'First'}}");
        Object versionId = host.store().select("mpdm_gantt_version_task", List.of()).get(0).getPkValue();
        host.play(view, "{operation: 'unreleaseplan'}");
        // The picker is restricted to project 1, plantype 0 and versiontype A.
        assertTrue(host.transcript().contains("show form bos_list ADDNEW Modal of mpdm_gantt_version_task where [projectnum = 1, plantype = 0, versiontype in [A]]"));
        // Closing with the picked version row performs the unrelease.
        host.play(view, "{closed: 'unreleaseplan', rows: [" + versionId + "]}");
        assertTrue(host.transcript().contains("success: 变更成功。"));
        assertNull(host.store().load("mpdm_gantt_version_task", versionId));
        assertEquals("0", host.store().load("pmts_task", 52L).get("releasestatus"));
        assertEquals(2, host.store().select("pmts_task", List.of()).size());
        assertEquals(false, host.store().load("pmpd_project", 1L).get("isrelease"));
    }

    @Test
    public void releaseIsRefusedWhileTheWorkbenchEditsOrADemandLacksItsDates() {
        Host host = new Host();
        // Removing demandendate leaves task 52's demand without an end date, which triggers the
        // second refusal.
        FormView view = open(host, SEED.replace(", demandendate: '2026-12-04'", ""));
        // Taking the lock under the project's workbench key makes the release treat project 1 as
        // being edited. The unlock sits in finally so that a failing play cannot leave the lock
        // held for later tests.
        DLock bench = DLock.create(SingleProjectBenchLockUtils.getLockKey(1L), "bench");
        bench.lock();
        try {
            host.play(view, "{operation: 'releaseplan'}");
        } finally {
            bench.unlock();
        }
        // Both tips appear from a single attempt, so the date check still runs after the lock
        // check fails, and the operation ends cancelled.
        assertTrue(host.transcript().containsAll(List.of("tip: 发布失败。当前项目计划正在“项目工作台”页面中编辑，请稍后再试。",
                "tip: 发布失败，发布时任务所配置资源需求开始日期与需求结束日期不允许为空，请到其他功能-资源检查中更正后再次尝试发布。",
                "operation releaseplan cancelled")));
        // No dialog was opened at all.
        assertFalse(host.transcript().stream().anyMatch(l -> l.startsWith("show form")));
    }

    @Test
    public void aDialogClosedWithoutDataReleasesNothing() {
        Host host = new Host();
        FormView view = open(host, SEED);
        host.play(view, "{operation: 'releaseplan'}");
        // The dialog closes with no data, so nothing is stored and no refresh is played.
        host.play(view, "{closed: 'releaseplan'}");
        assertTrue(host.store().select("mpdm_gantt_version_task", List.of()).isEmpty());
        assertFalse(host.transcript().contains("operation refresh"));
    }
}
