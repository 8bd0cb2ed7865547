/*
 * Walks the plan-template import dialog fmm_importbyplantpl through its steps, as opened from the
 * task gantt. The first tab lists audited templates; importall jumps to the gantt-node tab, while
 * importpart first shows the chosen template's entries to check. The node tab offers a tree of the
 * project and its WBS with a search box and a selected list. Page-cache keys such as importtype,
 * selectEntryIdList and valueTextItems carry choices between steps, and importconfirm returns
 * template entries and node ids to the parent.
 */
package kd.pmc.pmts.formplugin.gantt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import standin.FormView;
import standin.Host;

public class ImportByPlanTplFormPluginTest {
    /** The task gantt of project 1 with WBS 3 and 4; template 20 (audited, a WBS row and its task) and a draft template 21. */
    private static final String SEED = "{pmpd_project: [{id: 1, number: 'P1', name: 'Plant'}],"
            + " pmts_wbs: [{id: 3, number: 'W1', name: 'Build', projectnum: 1}, {id: 4, number: 'W2', name: 'Build more', projectnum: 1}],"
            + " pmpd_milestonetpl: [{id: 20, number: 'TPL1', status: 'C', enable: true, treeentryentity: ["
            + "   {id: 201, pid: 0, biztype: 'B', wbsname: 'Frame'}, {id: 202, pid: 201, biztype: 'C', taskname: 'Weld'},"
            + "   {id: 203, pid: 0, biztype: 'B', wbsname: 'Roof'}]},"
            + "  {id: 21, number: 'TPL2', status: 'A', enable: true}]}";

    /**
     * Plays the given actions in order after opening, so a test can start from any step.
     */
    private static FormView open(Host host, String... actions) {
        FormView view = host.seed(SEED).open("fmm_importbyplantpl", "{user: 7, org: 1, parent: 'pmts_task_gantt'}");
        for (String action : actions) {
            host.play(view, action);
        }
        return view;
    }

    /**
     * Selects template 20 in the embedded template list, which importall and importpart need.
     */
    private static final String PICK = "{form: 'pmpd_milestonetpl_partimp_list', select: 'billlistap', rows: [20]}";

    @Test
    public void templatesListAndGanttNodesTreeOpen() {
        Host host = new Host();
        FormView view = open(host);
        // Template 21 has status A, so only template 20 (status C, enabled) is listed. The tree
        // holds project 1 with WBS 3 and 4 under it, and those 3 nodes are also cached under
        // treedata for the page.
        assertTrue(host.transcript().containsAll(List.of(
                "show form bos_list EDIT InContainer in flex_tpllist of pmpd_milestonetpl_partimp where [status = C, enable = 1]",
                "list rows [20] where [status = C, enable = 1]", "visible flexpanelap2 = false",
                "tree node 1 Plant null", "tree node 3 Build null under 1", "tree node 4 Build more null under 1")));
        assertEquals(3, ((List<?>) GanttCacheUtils.getCacheBigObject(view.getPageId(), "treedata")).size());
    }

    @Test
    public void wholeTemplateGoesToTheNodesStep() {
        Host host = new Host();
        // importall before any pick only gives a tip. After the pick it moves to tabpageap2 and
        // caches tabpageap as the tab to return to, which lastpre then shows.
        FormView view = open(host, "{operation: 'importall'}");
        assertTrue(host.transcript().contains("tip: 请选择计划模板。"));
        host.play(view, PICK);
        host.play(view, "{operation: 'importall'}");
        assertTrue(host.transcript().contains("tab tabap shows tabpageap2"));
        assertEquals("tabpageap", view.getPageCache().get("importtype"));
        host.play(view, "{operation: 'lastpre'}");
        assertTrue(host.transcript().contains("tab tabap shows tabpageap"));
    }

    @Test
    public void partOfTheTemplateIsTheRowsTheUserPicks() {
        Host host = new Host();
        // importpart opens template 20 in flex_tplentry on tabpageap1; next with no row checked
        // only gives a tip.
        FormView view = open(host, PICK, "{operation: 'importpart'}");
        assertTrue(host.transcript().containsAll(List.of("tab tabap shows tabpageap1",
                "show form pmpd_milestonetpl_partimp EDIT InContainer pkId 20 in flex_tplentry")));
        host.play(view, "{operation: 'next'}");
        assertTrue(host.transcript().contains("tip: 请选择模板内容。"));
        // Checking row 0, WBS entry 201, also takes its child task entry 202, so the cache holds
        // [201,202].
        host.play(view, "{form: 'pmpd_milestonetpl_partimp', select: 'treeentryentity', rows: [0]}");
        host.play(view, "{operation: 'next'}");
        assertEquals("[201,202]", view.getPageCache().get("selectEntryIdList"));
        // lastpre returns to tabpageap1 because the import went through the part tab, and pre then
        // goes back to the list tab.
        host.play(view, "{operation: 'lastpre'}");
        host.play(view, "{operation: 'pre'}");
        List<String> transcript = host.transcript();
        assertEquals(List.of("tab tabap shows tabpageap1", "operation pre", "tab tabap shows tabpageap"),
                transcript.subList(transcript.size() - 3, transcript.size()));
    }

    @Test
    public void partOfATemplateFirstTakenWholeShowsItsRows() {
        Host host = new Host();
        // Going whole, back and then to the part tab still shows the template's entries.
        open(host, PICK, "{operation: 'importall'}", "{operation: 'lastpre'}", "{operation: 'importpart'}");
        assertTrue(host.transcript().contains("show form pmpd_milestonetpl_partimp EDIT InContainer pkId 20 in flex_tplentry"));
    }

    @Test
    public void searchFocusesEachMatchingNodeInTurn() {
        Host host = new Host();
        // Repeating the same text focuses the next match, node 3 and then node 4; a text with no
        // match gives the finished-search tip.
        open(host, "{search: 'Build'}", "{search: 'Build'}", "{search: 'Nothing'}");
        assertTrue(host.transcript().containsAll(List.of("tree focus 3 ", "tree focus 4 ", "tip: 已完成搜索，无相关搜索项。")));
    }

    @Test
    public void aTextSearchedAgainAfterAFruitlessSearchFindsItsNodes() {
        Host host = new Host();
        // After the fruitless search, Build starts over and focuses node 3 instead of moving past
        // node 4.
        open(host, "{search: 'Build'}", "{search: 'Nothing'}", "{search: 'Build'}");
        List<String> transcript = host.transcript();
        assertEquals("tree focus 3 ", transcript.get(transcript.size() - 1));
    }

    @Test
    public void selectedListFollowsTheCheckedNodes() {
        Host host = new Host();
        // Removing 4 from the selected list unchecks it in the tree and leaves only node 3 in
        // valueTextItems. A remove with no value clears what is left and unchecks node 3.
        FormView view = open(host, "{select: 'treeviewap', rows: ['3', '4']}", "{remove: 'f7selectedlistap', value: '4'}");
        assertTrue(host.transcript().containsAll(List.of("selected list f7selectedlistap [3 Build, 4 Build more]", "tree uncheck [4]")));
        assertEquals("[{\"text\":\"Build\",\"value\":\"3\"}]", view.getPageCache().get("valueTextItems"));
        host.play(view, "{remove: 'f7selectedlistap'}");
        assertTrue(host.transcript().contains("tree uncheck [3]"));
        assertEquals("[]", view.getPageCache().get("valueTextItems"));
    }

    @Test
    public void confirmReturnsTheTemplateRowsAndTheCheckedNodes() {
        Host host = new Host();
        // Confirming with no checked node only gives a tip. With nodes 1 and 4 checked, the parent
        // gets all entries 201 to 203 of the whole template, the node ids and template id 20, and
        // the dialog closes.
        FormView view = open(host, PICK, "{operation: 'importall'}", "{operation: 'importconfirm'}");
        assertTrue(host.transcript().contains("tip: 请选择导入的节点进行导入。"));
        host.play(view, "{select: 'treeviewap', rows: ['1', '4']}");
        host.play(view, "{operation: 'importconfirm'}");
        assertTrue(host.transcript().containsAll(List.of("return to parent: {entryIdList=[201, 202, 203], nodeIdList=[1, 4], tplId=20}",
                "close fmm_importbyplantpl")));
    }

    @Test
    public void closingOnTheLastStepAsksFirst() {
        Host host = new Host();
        // On the node step a close first asks closeconfirm and stays cancelled until the answer is
        // Yes; on the first step it closes without asking.
        FormView view = open(host, PICK, "{operation: 'importall'}", "{close: true}");
        assertTrue(host.transcript().containsAll(List.of("confirm [closeconfirm] YesNo: 是否取消计划模板导入？", "close fmm_importbyplantpl cancelled")));
        host.play(view, "{confirm: 'closeconfirm', result: 'Yes'}");
        assertTrue(host.transcript().contains("close fmm_importbyplantpl"));
        Host first = new Host();
        open(first, "{close: true}");
        assertFalse(first.transcript().stream().anyMatch(l -> l.startsWith("confirm")));
        assertTrue(first.transcript().contains("close fmm_importbyplantpl"));
    }
}
