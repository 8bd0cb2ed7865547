/*
 * Tests the WBS tree list, opened as bos_templatetreelist, against a seed with two projects, three
 * WBS and a work calendar. Tests replay list events through Host.play and check the transcript,
 * the page cache and the stored WBS records. Calendar 5 marks 2026-12-05 as a rest day (type 3),
 * so WBS 1, which starts that day, triggers the submit confirmation, while WBS 2, which starts on
 * workday 2026-12-07, does not.
 */
package kd.pmc.pmts.formplugin.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class WbsListPluginTest {
    /** Project 1 (calendar 5: 2026-12-05 is a rest day) holds WBS 1 (audited) and 2; project 2 (P0, first by number) holds WBS 3. */
    private static final String SEED = "{bos_org: [{id: 1, number: 'O1'}],"
            + " mpdm_calendar: [{id: 5, number: 'C5', dateentry: [{id: 51, workdate: '2026-12-05', datetype: '3'},"
            + "   {id: 52, workdate: '2026-12-07', datetype: '1'}]}],"
            + " pmpd_project: [{id: 1, number: 'P1', name: 'Plant', status: 'C', enable: true, createorg: 1, pjcale: 5},"
            + "   {id: 2, number: 'P0', name: 'Mill', status: 'C', enable: true}],"
            + " pmts_wbs: [{id: 1, number: 'W1&1', name: 'Frame', projectnum: 1, billstatus: 'C', planstartdate: '2026-12-05',"
            + "   planenddate: '2026-12-07', createtime: '2026-11-01'},"
            + "   {id: 2, number: 'W2', name: 'Roof', projectnum: 1, billstatus: 'A', planstartdate: '2026-12-07', planenddate: '2026-12-07',"
            + "   createtime: '2026-11-02'},"
            + "   {id: 3, number: 'W3', name: 'Gate', projectnum: 2, billstatus: 'A', createtime: '2026-11-03', status: 'C'}]}";

    /**
     * The show argument is the page's JSON settings (user, org, and optionally filters and
     * params), so each test can vary the list's entry filters.
     */
    private static FormView open(Host host, String show) {
        return host.seed(SEED).open("bos_templatetreelist", show);
    }

    private static String last(Host host) {
        return host.transcript().get(host.transcript().size() - 1);
    }

    @Test
    public void projectFilterDefaultsToTheFirstAuditedProjectAndGetsASchemeColumn() {
        Host host = new Host();
        open(host, "{user: 7, org: 1}");
        // Entry 1 is the project filter: options are listed by id, but the default is project 2,
        // because P0 sorts first by number.
        assertEquals("filter projectnum.name multi default 2 options [1 P1, 2 P0]", host.transcript().get(1));
        // Entry 2 records the project-name filter added to the scheme; its number is compared as
        // it stands.
        assertEquals("scheme filters [projectnum.name [67]]", host.transcript().get(2));
    }

    @Test
    public void schemeSearchNeedsAProjectValue() {
        Host host = new Host();
        FormView list = open(host, "{user: 7, org: 1}");
        // A project filter with an empty value is rejected before any search runs.
        host.play(list, "{listSearch: {schemefilter: [{FieldName: ['projectnum.name'], Value: ['']}]}}");
        assertEquals("error: 方案查询项目过滤条件值不能为空。", last(host));
        // A scheme that has no project field at all gets a different error.
        host.play(list, "{listSearch: {schemefilter: [{FieldName: ['name'], Value: ['Roof']}]}}");
        assertEquals("error: 请设置项目过滤条件。", last(host));
        // Only with a non-empty project value does the search go through to the list.
        host.play(list, "{listSearch: {schemefilter: [{FieldName: ['projectnum.name'], Value: ['Plant']}]}}");
        assertTrue(last(host).startsWith("list search"));
    }

    @Test
    public void clickedAuditedRowIsRemembered() {
        Host host = new Host();
        FormView list = open(host, "{user: 7, org: 1}");
        // WBS 1 is audited (billstatus C) and WBS 2 is not (A). The second click leaves the cached
        // "1" in place, so only audited rows are remembered.
        host.play(list, "{select: 'billlistap', rows: [1]}");
        host.play(list, "{select: 'billlistap', rows: [2]}");
        assertEquals("1", list.getPageCache().get("selectrow"));
    }

    @Test
    public void restDayAsksBeforeTheWholeSelectionIsSubmitted() {
        Host host = new Host();
        FormView list = open(host, "{user: 7, org: 1}");
        // The selection order puts WBS 2 first, yet only WBS 1 (rest-day start) is named in the
        // question.
        host.play(list, "{select: 'billlistap', rows: [2, 1]}");
        host.play(list, "{operation: 'submit'}");
        assertTrue(host.transcript().contains("confirm [isExceed] YesNo: “W1&1”的“计划开始时间”不在日历工作日，是否继续提交？\n"));
        // The submit is cancelled while the question is open, and the answer Yes then submits both
        // WBS to status B.
        assertEquals("operation submit cancelled", last(host));
        host.play(list, "{confirm: 'isExceed', result: 'Yes'}");
        assertEquals("B", host.store().load("pmts_wbs", 1L).getString("status"));
        assertEquals("B", host.store().load("pmts_wbs", 2L).getString("status"));
        assertEquals(List.of("success: 提交成功。", "operation refresh"), host.transcript().subList(host.transcript().size() - 2, host.transcript().size()));
    }

    @Test
    public void submitOfAProjectWithoutCreatingOrgFails() {
        Host host = new Host();
        FormView list = open(host, "{user: 7, org: 1}");
        host.play(list, "{select: 'billlistap', rows: [3]}");
        // WBS 3 belongs to project 2, which has no createorg in the seed.
        host.play(list, "{operation: 'submit'}");
        assertEquals("error: 创建组织为空。", last(host));
        // The failed submit leaves WBS 3 without a plan start date.
        assertNull(host.store().load("pmts_wbs", 3L).get("planstartdate"));
    }

    @Test
    public void operationsRefreshTheListOrTheView() {
        Host host = new Host();
        FormView list = open(host, "{user: 7, org: 1}");
        // Publish refreshes the list control, while quit_s refreshes the whole view.
        host.play(list, "{operation: 'publish'}");
        assertEquals("list billlistap refreshed where []", last(host));
        host.play(list, "{operation: 'quit_s'}");
        assertEquals("operation refresh", last(host));
    }

    @Test
    public void financialInfoIsUpdatedInTheDialog() {
        Host host = new Host();
        FormView list = open(host, "{user: 7, org: 1}");
        host.play(list, "{select: 'billlistap', rows: [2]}");
        host.play(list, "{operation: 'wbsfininfoupd'}");
        // The dialog gets the selected ids and the entity; its close data works like the upgrade
        // dialog's: "success" refreshes, and other text becomes an error.
        assertTrue(host.transcript().contains("show form fmm_batchupdfield ADDNEW Modal params {ids=[2], entitynumber=pmts_wbs}"));
        host.play(list, "{closed: 'wbsfininfoupd', data: 'success'}");
        assertEquals(List.of("success: 批量更新成功。", "operation refresh"), host.transcript().subList(host.transcript().size() - 2, host.transcript().size()));
        host.play(list, "{closed: 'wbsfininfoupd', data: 'no currency'}");
        assertEquals("error: no currency", last(host));
    }

    @Test
    public void newWbsTakesTheFilteredOrDefaultProject() {
        Host host = new Host();
        FormView list = open(host, "{user: 7, org: 1}");
        // A null row means a new record; with no project filter set, it takes the default project
        // 2.
        host.play(list, "{openRow: null}");
        assertTrue(host.transcript().contains("show form pmts_wbs ADDNEW params {project=2}"));
        // After the project-name filter is set to Plant, a new WBS takes project 1.
        host.play(list, "{controlFilter: 'projectnum.name', value: ['Plant']}");
        host.play(list, "{openRow: null}");
        assertTrue(host.transcript().contains("show form pmts_wbs ADDNEW params {project=1}"));
    }

    @Test
    public void treeShowsTheFilteredProjectAndVersion() {
        Host host = new Host();
        // The tree adds a version filter from the versionId param to the project filter and shows
        // the project as name(number).
        open(host, "{user: 7, org: 1, filters: [['projectnum.id', '=', 1]], params: {versionId: '0'}}");
        assertTrue(host.transcript().contains("tree filter [projectnum.id = 1, version.id = 0]"));
        assertEquals("tree root Plant(P1)", last(host));
    }

    @Test
    public void listDropsStrategyAndStatusForTaskAssignmentAndKeepsPermission() {
        Host host = new Host();
        // The entry filters for ctrlstrategy, status and version 4 are dropped. Version 0 from the
        // params is used instead, and the permission clause for user 7 is appended.
        open(host, "{user: 7, org: 1, filters: [['ctrlstrategy', '=', '5'], ['status', '=', 'C'], ['version.id', '=', 4]],"
                + " params: {versionId: '0', formTask: true}}");
        assertEquals("list rows [1, 2, 3] where [version.id = 0, projectnum in [] and projectnum.creator = 7 or projectnum.pjmanagersys = 7"
                + " or responspersonsys = 7 or projectnum not in []] order by createtime", host.transcript().get(3));
    }

    @Test
    public void numbersAreShownUpToTheirAmpersand() {
        Host host = new Host();
        open(host, "{user: 7, org: 1}");
        // WBS 1's number W1&1 is shown cut at the ampersand.
        assertTrue(host.transcript().contains("list row {id=1, number=W1, name=Frame}"));
    }
}
