/*
 * Tests the BOM tree page that is opened from the BOM list. open(...) starts the list for user 5
 * in an org, shows pdm_bom_tree for root BOM 1 with expand definition 50, and returns that tree
 * view. Each test then replays node clicks, option changes, searches and toolbar items against the
 * tree. It checks the transcript lines, the tree's page cache, enabled states and records in the
 * store such as fmm_userbtnset. Counts of transcript lines taken before an action let a test look
 * only at what that action wrote.
 */
package kd.mmc.fmm.formplugin.mftbom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import standin.FormView;
import standin.Host;

public class MFTBOMTreeListNewPluginTest {
    /**
     * BOM 1 (audited) makes Bike M1 of Frame M2 and Tube M3; BOM 2 (not audited) makes the Frame of a Tube. Tubes are
     * no main products; all is usable by org 100 and of BOM type 7, which expand definition 50 holds.
     */
    static final String DATA = "{bos_org: [{id: 100, name: 'Org'}, {id: 200, name: 'Other'}],"
            + " mpdm_bomtype: [{id: 7, name: 'std', isecnupdate: true}, {id: 8, name: 'draft', isecnupdate: false}],"
            + " mpdm_bomexpandconfig: [{id: 50, entryentity: [{bomtype: {id: 7}}]}],"
            + " bd_material: [{id: 11, number: 'M1', name: 'Bike'}, {id: 12, number: 'M2', name: 'Frame'}, {id: 13, number: 'M3', name: 'Tube'}],"
            + " bd_materialmftinfo: [{id: 21, masterid: {id: 11, number: 'M1', name: 'Bike'}, ismainproduct: true, materialattr: '10040'},"
            + " {id: 22, masterid: {id: 12, number: 'M2', name: 'Frame'}, ismainproduct: true, materialattr: '10020'},"
            + " {id: 23, masterid: {id: 13, number: 'M3', name: 'Tube'}, ismainproduct: false, materialattr: '10040'}],"
            + " pdm_mftbom: [{id: 1, number: 'BOM-1', status: 'C', enable: '1', ctrlstrategy: '5', createorg: 100, useorg: 100, type: 7,"
            + " material: 21, materialid: 11, entry: [{id: 901, seq: 1, entrytype: 'A', entrymaterial: 22, entrymaterialid: 12},"
            + " {id: 902, seq: 2, entrytype: 'A', entrymaterial: 23, entrymaterialid: 13}]},"
            + " {id: 2, number: 'BOM-2', status: 'A', enable: '1', createorg: 100, useorg: 100, type: 7, material: 22, materialid: 12,"
            + " entry: [{id: 903, seq: 1, entrytype: 'A', entrymaterial: 23, entrymaterialid: 13}]}]}";

    /** The tree of BOM 1 as the BOM list of the org shows it. */
    static FormView open(Host host, long org) {
        // The list is opened first so the tree is shown from it as a child form.
        FormView list = host.open("pdm_mftbom_list", "{user: 5, org: " + org + "}");
        FormShowParameter tree = new FormShowParameter();
        tree.setFormId("pdm_bom_tree");
        // bomId and businessOrgId are passed as strings, while bomExpandId is a number.
        tree.setCustomParams(JSON.parseObject("{bomId: '1', businessOrgId: '" + org + "', bomExpandId: 50}"));
        list.showForm(tree);
        // host.last picks out the tree view that showForm just opened, so the caller works on that
        // view.
        return host.last("pdm_bom_tree");
    }

    static FormView open(Host host) {
        return open(host, 100);
    }

    /**
     * Keeps the tree node lines in the order they were written. Tests slice this list from a size
     * taken before an action to see only newly built nodes.
     */
    static List<String> nodes(Host host) {
        return host.transcript().stream().filter(l -> l.startsWith("tree node ")).collect(Collectors.toList());
    }

    /**
     * Nodes come out depth first: BOM 2's own subtree (Tube from entry 903) is written before the
     * root's next entry (Tube from entry 902). Audited BOM 1, unaudited BOM 2 and plain materials
     * each get their own colour.
     */
    @Test
    public void treeIsBuiltFromTheRootBomAndItsChildBoms() {
        Host host = new Host().seed(DATA);
        open(host);
        assertEquals("[tree node 1_top_0_0_true_true M1[Bike] #1BA854,"
                + " tree node 2_2_0_0_true_true M2[Frame] #FF991C under 1_top_0_0_true_true,"
                + " tree node 13_3_1_903_false_false M3[Tube] #FB2323 under 2_2_0_0_true_true,"
                + " tree node 13_1_1_902_false_false M3[Tube] #FB2323 under 1_top_0_0_true_true]", nodes(host).toString());
        assertTrue(host.transcript().contains("tree expand 2_2_0_0_true_true"));
        // Opening the tree stores the user's button settings for user 5, with iscontlow on.
        DynamicObject settings = host.store().select("fmm_userbtnset", java.util.Collections.emptyList()).get(0);
        assertEquals(5L, settings.getLong("userid"));
        assertEquals(true, settings.getBoolean("iscontlow"));
        // The root bill opens in edit mode inside the flexchild container.
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("show form pdm_mftbom EDIT InContainer pkId 1 in flexchild")));
    }

    /**
     * Ticking iscontainlower1 clears and rebuilds the tree with only main products. Both Tube
     * nodes drop out, leaving 2 nodes, and ismainpro is saved for the user.
     */
    @Test
    public void optionsRebuildTheTreeAndAreRememberedForTheUser() {
        Host host = new Host().seed(DATA);
        FormView tree = open(host);
        int before = nodes(host).size();
        host.play(tree, "{set: 'iscontainlower1', value: true}");
        assertTrue(host.transcript().contains("tree cleared"));
        List<String> rebuilt = nodes(host).subList(before, nodes(host).size());
        assertEquals("tubes are no main products", 2, rebuilt.size());
        DynamicObject settings = host.store().select("fmm_userbtnset", java.util.Collections.emptyList()).get(0);
        assertEquals(true, settings.getBoolean("ismainpro"));

        // On reopening, the saved option is loaded back, but loading it must not trigger another
        // rebuild.
        int shown = host.transcript().size();
        FormView again = open(host);
        assertEquals(true, again.getModel().getValue("iscontainlower1"));
        assertFalse("restoring the options rebuilds nothing", host.transcript().subList(shown, host.transcript().size()).contains("tree cleared"));
    }

    /**
     * BOM 2 is reseeded so its entry uses material 21, the Bike that BOM 1 makes, which closes a
     * cycle. The error names BOM-1, where the cycle was found.
     */
    @Test
    public void aLoopingBomIsReported() {
        Host host = new Host().seed(DATA).seed("{pdm_mftbom: [{id: 2, number: 'BOM-2', status: 'C', enable: '1', createorg: 100, useorg: 100,"
                + " type: 7, material: 22, materialid: 12, entry: [{id: 903, seq: 1, entrytype: 'A', entrymaterial: 21, entrymaterialid: 11}]}]}");
        open(host);
        assertTrue(host.transcript().contains("error: BOM在“BOM-1”处出现死循环。"));
    }

    /**
     * Clicking BOM 2's node caches its id, number, creating org and entry count of 1. It records
     * "2" under assign0 and opens that bill with the root as nowNodeParentId.
     */
    @Test
    public void clickingABomNodeOpensItsBillAndRemembersItsSubtree() {
        Host host = new Host().seed(DATA);
        FormView tree = open(host);
        host.play(tree, "{node: '2_2_0_0_true_true'}");
        assertEquals("2", tree.getPageCache().get("bomId"));
        assertEquals("BOM-2", tree.getPageCache().get("bomNumber"));
        assertEquals("100", tree.getPageCache().get("nowBomCreateOrg"));
        assertEquals("1", tree.getPageCache().get("nowBomSize"));
        assertEquals("2", tree.getPageCache().get("assign0"));
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("show form pdm_mftbom EDIT InContainer pkId 2 in flexchild params {nowNodeParentId=1")));
        assertEquals(true, tree.enabled("associate_operate1"));
    }

    /**
     * Entry 904 is an option row that has only a feature type, so it becomes a node but cannot
     * open a bill. The Tube node is refused as a non-main product and disables associate_operate1.
     * After BOM 2 is deleted from the store, clicking its node reports that the BOM was deleted.
     */
    @Test
    public void nodesWithoutABillToShowAreRefused() {
        Host host = new Host().seed(DATA).seed("{bd_featuretype: [{id: 88, number: 'FT', name: 'Colour'}]}").seed("{pdm_mftbom: [{id: 1, number: 'BOM-1',"
                + " status: 'C', enable: '1', createorg: 100, useorg: 100, type: 7, material: 21, materialid: 11,"
                + " entry: [{id: 901, seq: 1, entrytype: 'A', entrymaterial: 22, entrymaterialid: 12},"
                + " {id: 902, seq: 2, entrytype: 'A', entrymaterial: 23, entrymaterialid: 13}, {id: 904, seq: 3, entrytype: 'B', featuretype: 88}]}]}");
        FormView tree = open(host);
        assertTrue(host.transcript().contains("tree node 88_2_2_904_false_false FT[Colour] #FB2323 under 1_top_0_0_true_true"));
        host.play(tree, "{node: '88_2_2_904_false_false'}");
        assertTrue(host.transcript().contains("tip: 特征类节点无特征物料不支持树形维护。"));
        host.play(tree, "{node: '13_1_1_902_false_false'}");
        assertTrue(host.transcript().contains("tip: 当前选中节点非“可主产品”物料，无需BOM。"));
        assertEquals(false, tree.enabled("associate_operate1"));
        host.store().delete("pdm_mftbom", 2L);
        host.play(tree, "{node: '2_3_0_0_true_true'}");
        assertTrue(host.transcript().contains("tip: 当前BOM：M2[Frame]已被删除。"));
    }

    /**
     * Entry 905 is flagged entryisreplace, so its node appears only after iscontainreplace is set.
     */
    @Test
    public void replacementPartsAreShownOnlyWhenAskedFor() {
        Host host = new Host().seed(DATA).seed("{pdm_mftbom: [{id: 1, number: 'BOM-1', status: 'C', enable: '1', createorg: 100, useorg: 100, type: 7,"
                + " material: 21, materialid: 11, entry: [{id: 901, seq: 1, entrytype: 'A', entrymaterial: 22, entrymaterialid: 12},"
                + " {id: 905, seq: 2, entrytype: 'A', entrymaterial: 23, entrymaterialid: 13, entryisreplace: true}]}]}");
        FormView tree = open(host);
        assertFalse(nodes(host).toString(), nodes(host).stream().anyMatch(n -> n.contains("_905_")));
        host.play(tree, "{set: 'iscontainreplace', value: true}");
        assertTrue(nodes(host).toString(), nodes(host).stream().anyMatch(n -> n.contains("_905_")));
    }

    /** The user ticks a display field (by its row) in the tree's display settings dialog. */
    static void showField(Host host, FormView tree, int row) {
        host.play(tree, "{click: 'btnedit'}");
        FormView dialog = host.last("pdm_tree_bomcontrol");
        host.play(dialog, "{set: 'visible', value: true, row: " + row + "}");
        host.play(dialog, "{click: 'btnok'}");
    }

    /**
     * The cached control map keeps five fields in a fixed order, so row 4 is materialattr. Each
     * node name then gets its material attribute label appended.
     */
    @Test
    public void displaySettingsFromTheDialogRenameTheNodes() {
        Host host = new Host().seed(DATA);
        FormView tree = open(host);
        showField(host, tree, 4);
        assertEquals("{\"masterid.number\":true,\"masterid.name\":true,\"masterid.modelnum\":false,\"auxproperty\":false,\"materialattr\":true}",
                tree.getPageCache().get("control"));
        assertTrue(host.transcript().contains("tree node 1_top_0_0_true_true M1[Bike][外购] #1BA854"));
        assertTrue(host.transcript().contains("tree node 2_6_0_0_true_true M2[Frame][虚拟件] #FF991C under 1_top_0_0_true_true"));
    }

    /**
     * Row 2 is masterid.modelnum. The Bike shows its model number, while the Frame, which has
     * none, keeps its plain name.
     */
    @Test
    public void theModelNumberShownIsTheMaterialsMultilingualText() {
        Host host = new Host().seed(DATA).seed("{bd_materialmftinfo: [{id: 21, masterid: {id: 11, number: 'M1', name: 'Bike', modelnum: 'BK-1'},"
                + " ismainproduct: true, materialattr: '10040'}]}");
        FormView tree = open(host);
        showField(host, tree, 2);
        assertTrue(host.transcript().contains("tree node 1_top_0_0_true_true M1[Bike][BK-1] #1BA854"));
        assertTrue("a material without a model number shows none",
                host.transcript().stream().anyMatch(l -> l.endsWith("M2[Frame] #FF991C under 1_top_0_0_true_true")));
    }

    /**
     * With no node focused, collapse acts on the root. After a node click, expand acts on that
     * node and is the last line written.
     */
    @Test
    public void expandAndCollapseActOnTheFocusedNodeOrTheRoot() {
        Host host = new Host().seed(DATA);
        FormView tree = open(host);
        host.play(tree, "{click: 'btncollapse'}");
        assertTrue(host.transcript().contains("tree collapse 1_top_0_0_true_true"));
        host.play(tree, "{node: '2_2_0_0_true_true'}");
        host.play(tree, "{click: 'btnopen'}");
        assertEquals("tree expand 2_2_0_0_true_true", host.transcript().get(host.transcript().size() - 1));
    }

    /**
     * Each search moves the focus to the next match in tree order (entry 903, then entry 902). A
     * search past the last match says the search is done, and a term with no match gives the
     * not-found tip.
     */
    @Test
    public void searchStepsThroughTheMatchesAndSaysWhenDone() {
        Host host = new Host().seed(DATA);
        FormView tree = open(host);
        host.play(tree, "{search: 'Tube'}");
        host.play(tree, "{search: 'Tube'}");
        host.play(tree, "{search: 'Tube'}");
        List<String> seen = host.transcript().stream().filter(l -> l.startsWith("tree focus") || l.startsWith("tip")).collect(Collectors.toList());
        assertEquals("[tree focus 13_3_1_903_false_false M3[Tube], tree focus 13_1_1_902_false_false M3[Tube], tip: 已完成搜索。]", seen.toString());
        host.play(tree, "{search: 'Wheel'}");
        assertTrue(host.transcript().contains("tip: 已完成搜索,没有找到搜索项。"));
    }

    /**
     * The audit item is forwarded to the bill shown beside the tree exactly once. The save item
     * saves that bill (BOM 2) and rebuilds the tree.
     */
    @Test
    public void toolbarRunsTheOperationOnTheShownBillAndASaveRebuildsTheTree() {
        Host host = new Host().seed(DATA);
        FormView tree = open(host);
        host.play(tree, "{node: '2_2_0_0_true_true'}");
        host.play(tree, "{item: 'tblaudit'}");
        assertEquals("the toolbar answers once", 1, host.transcript().stream().filter(l -> l.equals("operation audit")).count());
        host.play(tree, "{item: 'savebtn'}");
        assertTrue(host.transcript().contains("saved pdm_mftbom#2"));
        assertTrue(host.transcript().contains("tree cleared"));
    }

    /**
     * BOM 1 is reseeded with use org 200 and creating org 100, and the tree is opened for org 200.
     * Unaudit is then refused before any operation runs.
     */
    @Test
    public void onlyTheCreatingOrgMayChangeTheBillState() {
        Host host = new Host().seed(DATA).seed("{bos_org: [{id: 200, name: 'Other'}], pdm_mftbom: [{id: 1, number: 'BOM-1', status: 'C', enable: '1',"
                + " createorg: 100, useorg: 200, type: 7, material: 21, materialid: 11, entry: []}]}");
        FormView tree = open(host, 200);
        host.play(tree, "{item: 'tblunaudit'}");
        assertTrue(host.transcript().contains("tip: 当前组织不是基础数据的创建组织反审核失败。"));
        assertFalse(host.transcript().contains("operation unaudit"));
    }

    /**
     * Audit-all saves BOM 1 and BOM 2 in status C, reports success and rebuilds the nodes. It also
     * reopens the root bill, so the root bill appears twice with the first opening.
     */
    @Test
    public void auditAllAuditsEveryBomOfTheTreeAndRefreshes() {
        Host host = new Host().seed(DATA);
        FormView tree = open(host);
        host.play(tree, "{item: 'tblauditall'}");
        assertTrue(host.transcript().contains("saved pdm_mftbom#1"));
        assertEquals("C", host.store().load("pdm_mftbom", 2L).getString("status"));
        assertTrue(host.transcript().contains("success: 全部审核成功"));
        assertTrue("the audited BOM's node turns green", host.transcript().stream().anyMatch(l -> l.endsWith("M2[Frame] #1BA854 under 1_top_0_0_true_true")));
        assertEquals("refresh reopens the root bill", 2,
                host.transcript().stream().filter(l -> l.startsWith("show form pdm_mftbom EDIT InContainer pkId 1")).count());
    }

    /**
     * The bill shown for node 2 is submitted on its own page first, as the second line after the
     * mark. The rest of the tree's BOMs are then saved without saving BOM 2 again.
     */
    @Test
    public void submitAllSubmitsTheShownBillOnItsPageAndTheOtherBomsAtOnce() {
        Host host = new Host().seed(DATA);
        FormView tree = open(host);
        host.play(tree, "{node: '2_2_0_0_true_true'}");
        int at = host.transcript().size();
        host.play(tree, "{item: 'tblsubmitall'}");
        List<String> after = host.transcript().subList(at, host.transcript().size());
        assertEquals("operation submit", after.get(1));
        assertEquals("the shown BOM is not submitted twice", 1, after.stream().filter(l -> l.equals("saved pdm_mftbom#2")).count());
        assertTrue(after.contains("saved pdm_mftbom#1"));
        assertTrue(after.contains("success: 全部提交成功"));
    }

    /**
     * Engineering change needs a selected node. BOM 2 is refused as unaudited. Root BOM 1 is
     * audited, enabled and of type 7, whose isecnupdate is true, so it opens pdm_bom_eco with
     * ids=1.
     */
    @Test
    public void engineeringChangeNeedsAnAuditedBomOfAChangeableType() {
        Host host = new Host().seed(DATA);
        FormView tree = open(host);
        host.play(tree, "{item: 'tblprojectchange'}");
        assertTrue(host.transcript().contains("tip: 请在左侧树形界面选择一条BOM进行工程变更。"));
        host.play(tree, "{node: '2_2_0_0_true_true'}");
        host.play(tree, "{item: 'tblprojectchange'}");
        assertTrue(host.transcript().contains("tip: 进行工程变更的BOM必须是已审核、未禁用、且其BOM类型已设置ECN修改。"));
        host.play(tree, "{node: '1_top_0_0_true_true'}");
        host.play(tree, "{item: 'tblprojectchange'}");
        assertTrue(host.transcript().contains("show form pdm_bom_eco ADDNEW MainNewTabPage params {ids=1}"));
    }

    /**
     * Although node 2 is selected, refresh's next line reopens root bill 1, and then the tree is
     * rebuilt.
     */
    @Test
    public void refreshReopensTheRootAndRebuildsTheTree() {
        Host host = new Host().seed(DATA);
        FormView tree = open(host);
        host.play(tree, "{node: '2_2_0_0_true_true'}");
        host.play(tree, "{item: 'tblrefresh'}");
        int at = host.transcript().indexOf("item tblrefresh");
        assertTrue(host.transcript().get(at + 1).startsWith("show form pdm_mftbom EDIT InContainer pkId 1 in flexchild"));
        assertTrue(host.transcript().subList(at, host.transcript().size()).contains("tree cleared"));
    }

    /** Every BOM of the tree audited, assigned by control strategy 3, with a control view that holds org 100. */
    static final String ASSIGNABLE = "{pdm_mftbom: [{id: 2, number: 'BOM-2', status: 'C', enable: '1', ctrlstrategy: '3', createorg: 100, useorg: 100,"
            + " type: 7, material: 22, materialid: 12, entry: [{id: 903, seq: 1, entrytype: 'A', entrymaterial: 23, entrymaterialid: 13}]}],"
            + " bd_basedataview: [{id: 1, basedata: 'pdm_mftbom', ctrlview: {id: 15, number: 'CV', treetype: '10'}}],"
            + " bos_org_structure: [{id: 1, org: 100, view: 15, isctrlunit: true, name: 'Org'}],"
            + " perm_grant: [{id: 1, user: 5, org: 100, entity: 'pdm_mftbom', permitem: '80513208000000ac'}]}";

    /**
     * Assign needs a clicked node. For node 2 the assign dialog gets that BOM's id and number and
     * org 100. Unassign opens an org picker limited to control units, and the search item opens
     * the assignment query.
     */
    @Test
    public void assignmentOpensTheAssignDialogForTheClickedSubtree() {
        Host host = new Host().seed(DATA).seed(ASSIGNABLE);
        FormView tree = open(host);
        host.play(tree, "{operation: 'tblassign'}");
        assertTrue(host.transcript().contains("tip: 请在左侧树形界面选择一条BOM进行操作。"));
        host.play(tree, "{node: '2_2_0_0_true_true'}");
        host.play(tree, "{operation: 'tblassign'}");
        assertTrue(host.transcript().toString(), host.transcript().stream().anyMatch(l -> l.startsWith("show form fmm_bom_assign_new ADDNEW Modal params")
                && l.contains("ids=[2]") && l.contains("numbers=[BOM-2]") && l.contains("useOrgId=100")));
        host.play(tree, "{operation: 'btn_bd_unassign'}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("show form bos_bd_orgtreelistf7 ADDNEW of bos_org where [structure.isctrlunit = true]")));
        host.play(tree, "{operation: 'tblassign_search'}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("show form bd_assign_query_new ADDNEW Modal params")));
    }

    /**
     * The three refusals are produced in turn: BOM 2 unaudited in DATA, then ASSIGNABLE with the
     * permission grant removed, then the grant restored and the org removed from the control view.
     * Each one cancels tblassign, giving 3 cancellations.
     */
    @Test
    public void assignmentChecksTheBomsTheRightsAndTheControlView() {
        Host host = new Host().seed(DATA);
        FormView tree = open(host);
        host.play(tree, "{node: '2_2_0_0_true_true'}");
        host.play(tree, "{operation: 'tblassign'}");
        assertTrue(host.transcript().contains("error: 未审核的数据不能分配。"));

        host.seed(ASSIGNABLE).store().delete("perm_grant", 1L);
        host.play(tree, "{operation: 'tblassign'}");
        assertTrue(host.transcript().contains("error: 当前组织下无操作权限，禁止操作。"));

        host.seed("{perm_grant: [{id: 1, user: 5, org: 100, entity: 'pdm_mftbom', permitem: '80513208000000ac'}]}").store().delete("bos_org_structure", 1L);
        host.play(tree, "{operation: 'tblassign'}");
        assertTrue(host.transcript().contains("tip: 当前业务组织不在管控视图中。"));
        assertEquals(3, host.transcript().stream().filter(l -> l.equals("operation tblassign cancelled")).count());
    }

    /**
     * The tree caches the creating org and builds a filter on number. The filter search refreshes
     * the BOM list, a row selection refreshes the entry list, and the number link opens that bill
     * in a new tab.
     */
    @Test
    public void theBomListOfTheTreeFollowsItsFilterAndRows() {
        Host host = new Host().seed(DATA);
        FormView tree = open(host);
        assertEquals("100", tree.getPageCache().get("createOrg"));
        assertTrue(host.transcript().contains("filter container filtercontainerap columns [number]"));
        host.play(tree, "{filterSearch: 'filtercontainerap'}");
        assertTrue(host.transcript().contains("list billlistap refreshed where [id = 1]"));
        host.play(tree, "{select: 'billlistap', rows: [2]}");
        assertTrue(host.transcript().contains("list billlistapentry refreshed where [id = 2]"));
        host.play(tree, "{link: 'number', row: 2}");
        assertTrue(host.transcript().contains("show form pdm_mftbom EDIT MainNewTabPage pkId 2"));
    }
}
