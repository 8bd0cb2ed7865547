/*
 * Checks the BOM list plug-in opened as user 5 in org 100. It covers the cached business org and
 * clear-cache button, the legacy tree and the tree maintenance path through the expand-type
 * picker, and the refusals of that path for control strategy, rights and foreign-org BOMs. It also
 * covers the cost sync log, material master sync, batch change log, auto-assign and the supply org
 * F7 filter. Some tests create base-data control tables through SQL with TABLES, insert strategy
 * rows and then replay TABLES to empty them. DATA, TABLES and list are package-visible so other
 * tests can reuse them.
 */
package kd.mmc.fmm.formplugin.mftbom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class MFTBOMListTest {
    /** User 5 may add, change and view BOMs in org 100; BOM 3 is made by org 200. */
    static final String DATA = MFTBOMTreeListNewPluginTest.DATA.substring(0, MFTBOMTreeListNewPluginTest.DATA.length() - 2)
            + ", {id: 3, number: 'BOM-3', status: 'C', enable: '1', createorg: 200, useorg: 200, type: 7, material: 21, materialid: 11}],"
            + " perm_grant: [{id: 1, user: 5, org: 100, entity: 'pdm_mftbom', permitem: '47156aff000000ac'},"
            + " {id: 2, user: 5, org: 100, entity: 'pdm_mftbom', permitem: '4715a0df000000ac'},"
            + " {id: 3, user: 5, org: 100, entity: 'pdm_mftbom', permitem: '47150e89000000ac'}]}";

    /**
     * Creates three base-data control tables if they are absent and then empties them. Running
     * TABLES again therefore also clears rows a test inserted.
     */
    static final String[] TABLES = {"create table if not exists t_bd_basedataview (fid varchar(20), fctrlview varchar(20), fbasedataid varchar(40))",
            "create table if not exists t_bd_ctrlstrategy (fid varchar(20), fcuid varchar(20), fbasedataviewid varchar(20))",
            "create table if not exists T_BD_CtrlStrategyDetail (fid varchar(20), fentryid varchar(20), fctrlstrategy varchar(5), fcreateorgid varchar(20))",
            "delete from t_bd_basedataview", "delete from t_bd_ctrlstrategy", "delete from T_BD_CtrlStrategyDetail"};

    static FormView list(Host host) {
        // User 5 in org 100; org 100 is the value cached as businessOrg.
        return host.open("pdm_mftbom_list", "{user: 5, org: 100}");
    }

    @Test
    public void listCachesTheBusinessOrgAndShowsClearCache() {
        Host host = new Host().seed(DATA);
        FormView list = list(host);
        assertEquals("100", list.getPageCache().get("businessOrg"));
        assertEquals(true, list.visible("tbl_clearcache"));
    }

    @Test
    public void legacyTreeNeedsOneSelectedBom() {
        Host host = new Host().seed(DATA);
        FormView list = list(host);
        // With nothing selected the result is a tip, and with two BOMs an error. Exactly one BOM
        // opens pdm_treebom with its bomId.
        host.play(list, "{item: 'tbltreeassign'}");
        assertTrue(host.transcript().contains("tip: 请选择要执行的数据。"));
        host.play(list, "{select: 'billlistap', rows: [1, 2]}");
        host.play(list, "{item: 'tbltreeassign'}");
        assertTrue(host.transcript().contains("error: 不支持批量树形维护，请重新选择数据。"));
        host.play(list, "{select: 'billlistap', rows: [1]}");
        host.play(list, "{item: 'tbltreeassign'}");
        assertTrue(host.transcript().contains("show form pdm_treebom ADDNEW MainNewTabPage params {bomId=1}"));
    }

    @Test
    public void treeMaintenanceOpensTheTreeOfTheChosenExpandDefinition() {
        Host host = new Host().seed(DATA).sql(TABLES);
        FormView list = list(host);
        host.play(list, "{select: 'billlistap', rows: [1]}");
        // Tree maintenance first opens the modal expand-type picker for BOM 1. It waits there
        // until selectBomType is closed.
        host.play(list, "{operation: 'tblbomassign'}");
        assertTrue(host.transcript().contains("show form fmm_bom_selecttype ADDNEW Modal params {bomId=1}"));
        // Closing the picker with 50 opens pdm_bom_tree. The parameters carry the business org
        // 100, the hasNew and hasModify flags and expand id 50.
        host.play(list, "{closed: 'selectBomType', data: 50}");
        assertTrue(host.transcript().contains(
                "show form pdm_bom_tree ADDNEW MainNewTabPage params {hasNew=1, bomId=1, businessOrgId=100, hasModify=1, bomExpandId=50}"));
        assertTrue(host.transcript().contains("tree node 1_top_0_0_true_true M1[Bike] #1BA854"));
    }

    @Test
    public void treeMaintenanceIsRefusedWithoutRightsOrOnAnotherOrgsBom() {
        Host host = new Host().seed(DATA).sql(TABLES);
        // The strategy rows make org 200 the creating org for pdm_mftbom. Org 100 may therefore
        // not create this base data, and the operation is cancelled with a tip.
        host.sql("insert into t_bd_basedataview values ('v1', 'cv', 'pdm_mftbom')", "insert into t_bd_ctrlstrategy values ('s1', '200', 'v1')",
                "insert into T_BD_CtrlStrategyDetail values ('s1', 'e1', '1', '200')");
        FormView list = list(host);
        host.play(list, "{select: 'billlistap', rows: [1]}");
        host.play(list, "{operation: 'tblbomassign'}");
        assertTrue(host.transcript().contains("tip: 当前组织不允许创建基础数据，请联系管理员在“基础数据管控策略”控制规则处添加为创建组织。"));
        assertTrue(host.transcript().contains("operation tblbomassign cancelled"));

        // Replaying TABLES empties the strategy rows. Grant 2 is then deleted, so the next attempt
        // fails on missing add/modify rights instead.
        host.sql(TABLES);
        host.store().delete("perm_grant", 2L);
        host.play(list, "{operation: 'tblbomassign'}");
        assertTrue(host.transcript().contains("tip: 无BOM的新增和修改权限，不允许进行打开树形维护。"));

        // A separate host without strategy rows and with all grants. BOM 3 is refused only because
        // org 100 is not its creating org.
        Host other = new Host().seed(DATA).sql(TABLES);
        FormView list2 = list(other);
        other.play(list2, "{select: 'billlistap', rows: [3]}");
        other.play(list2, "{operation: 'tblbomassign'}");
        assertTrue(other.transcript().contains("tip: 当前组织不是BOM的创建组织，不允许树形维护。"));
    }

    @Test
    public void costBomLogListsBomAndChangeOrderSyncs() {
        Host host = new Host().seed(DATA);
        host.play(list(host), "{item: 'costbomlog'}");
        // The cost BOM sync log opens a bos_list of pdm_costbomsynclog limited to the pdm_eco and
        // pdm_mftbom modules.
        assertTrue(host.transcript().contains("show form bos_list ADDNEW of pdm_costbomsynclog where [moduler in [pdm_eco, pdm_mftbom]]"));
    }

    @Test
    public void syncMatFillsMissingMasterMaterials() {
        // BOM 4 has header material 22 with no master (materialid 0). Its first entry has material
        // 23 and no master, and its second entry already has master 11.
        Host host = new Host().seed(DATA).seed("{pdm_mftbom: [{id: 4, number: 'BOM-4', material: 22, materialid: 0,"
                + " entry: [{id: 904, entrymaterial: 23}, {id: 905, entrymaterial: 22, entrymaterialid: 11}]}]}");
        host.play(list(host), "{item: 'syncMat'}");
        // Missing masters are filled from the seeded materials: 22 gives 12 and 23 gives 13. The
        // entry that already has a master keeps 11.
        assertEquals(12L, host.store().load("pdm_mftbom", 4L).getLong("materialid"));
        assertEquals(13L, host.store().load("pdm_mftbom", 4L).getDynamicObjectCollection("entry").get(0).getLong("entrymaterialid"));
        assertEquals("an entry with a master material keeps it", 11L,
                host.store().load("pdm_mftbom", 4L).getDynamicObjectCollection("entry").get(1).getLong("entrymaterialid"));
        assertTrue(host.transcript().contains("message: 操作成功"));
    }

    @Test
    public void batchChangeLogShowsTheLogsOfTheSelectedBoms() {
        Host host = new Host().seed(DATA).seed("{pdm_batchmftbomlog: [{id: 70, logdetailentry: [{bomid: 2}, {bomid: 1}]}, {id: 71, logdetailentry: [{bomid: 9}]}]}");
        FormView list = list(host);
        host.play(list, "{operation: 'batchbomlog'}");
        // With no selection, the log list still opens, but with an empty batchbomlogs list.
        assertTrue(host.transcript().toString(), host.transcript().contains("show form bos_list ADDNEW MainNewTabPage of pdm_batchmftbomlog params {batchbomlogs=[]}"));
        host.play(list, "{select: 'billlistap', rows: [1, 2]}");
        host.play(list, "{operation: 'batchbomlog'}");
        // Selecting BOMs 1 and 2 lists log 70 once, even though it holds detail rows for both. Log
        // 71 only names BOM 9 and is left out.
        assertTrue(host.transcript().contains("show form bos_list ADDNEW MainNewTabPage of pdm_batchmftbomlog params {batchbomlogs=[70]}"));
        host.play(list, "{select: 'billlistap', rows: [3]}");
        host.play(list, "{operation: 'batchbomlog'}");
        // BOM 3 appears in no log detail row, so a tip is shown instead of the list.
        assertTrue(host.transcript().contains("tip: 选择的BOM没有进行变更。"));
    }

    @Test
    public void autoAssignOpensTheStrategyManagement() {
        Host host = new Host().seed(DATA);
        host.play(list(host), "{operation: 'bomautoassign'}");
        // Only the start of the show-form line is checked for the auto-assign strategy list.
        assertTrue(host.transcript().toString(), host.transcript().stream().anyMatch(l -> l.startsWith("show form bos_list ADDNEW MainNewTabPage of fmm_bom_autoassign")));
    }

    @Test
    public void supplyOrgPickersOfferFormalInventoryOrgs() {
        // Org 300 is audited (C) and org 301 is at status A, and both are inventory orgs.
        Host host = new Host().seed(DATA).seed("{bos_org: [{id: 300, status: 'C', fisinventory: true}, {id: 301, status: 'A', fisinventory: true}]}");
        assertEquals(1, host.filterF7(list(host), "entry.entrysupplyorg.id").size());
        // The F7 filter keeps audited inventory orgs only, which leaves just org 300.
        assertTrue(host.transcript().contains("filter F7 entry.entrysupplyorg.id -> bos_org where [status = C, fisinventory = true]: [300]"));
    }
}
