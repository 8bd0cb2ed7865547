/*
 * Covers the formula edit form fmm_programe. Choosing a product material loads its BOM into
 * component rows (groupentity). Choosing a production line builds process rows (entryentity).
 * Components are then assigned to processes through the fmm_programassign and fmm_programunassign
 * dialogs. Value edits are checked against bounds and duplicates, with the old value kept on
 * refusal. Destructive changes (BOM, product, line, jump level, quantity type, stage flag, submit
 * with unassigned rows) go through a confirm whose callback the test answers. DATA, withMaterial,
 * withRoute and components are package-visible because ProgramUnAssignEditPluginTest builds on
 * them.
 */
package kd.mmc.fmm.formplugin.programe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Host;

public class ProgrameEditPluginTest {
    /**
     * Material 100 has two BOMs in org 1: 900 of type 11 with Frame 1/1 and Wheel 2/1, and 920 of
     * type 12. Expand config 5 lists only type 11, so 900 is the one picked. BOM 910 gives Frame
     * (200) the child Kit (400).
     */
    static final String DATA = "{bos_org: [{id: 1, fisinventory: true}], bd_measureunits: [{id: 7}],"
            + " bd_material: [{id: 100, number: 'M100', name: 'Bike', baseunit: 7, createorg: 1}, {id: 200, name: 'Frame', baseunit: 7},"
            + " {id: 300, name: 'Wheel', baseunit: 7}, {id: 400, name: 'Kit', baseunit: 7}],"
            + " bd_materialmftinfo: [{id: 40, masterid: 400, useorg: 1, status: 'C', enable: '1', materialattr: '10020'}],"
            + " mpdm_bomtype: [{id: 11}, {id: 12}], mpdm_bomexpandconfig: [{id: 5, entryentity: [{bomtype: 11}]}],"
            + " mpdm_materialplan: [{id: 60, material: 100, createorg: 1, status: 'C', enable: '1', yield: 0.9}],"
            + " pdm_mftbom: [{id: 900, materialid: 100, useorg: 1, type: 11, enable: '1', status: 'C', headoutputpercent: 100, yieldrate: 0.98,"
            + " entry: [{id: 901, entrymaterialid: 200, entryunit: 7, entryqtytype: 'A', entryqtynumerator: 1, entryqtydenominator: 1},"
            + " {id: 902, entrymaterialid: 300, entryunit: 7, entryqtytype: 'A', entryqtynumerator: 2, entryqtydenominator: 1}]},"
            + " {id: 910, materialid: 200, useorg: 1, type: 11, enable: '1', status: 'C',"
            + " entry: [{id: 911, entrymaterialid: 400, entryunit: 7, entryqtytype: 'A', entryqtynumerator: 3, entryqtydenominator: 1}]},"
            + " {id: 920, materialid: 100, useorg: 1, type: 12, enable: '1', status: 'C', entry: []}]}";

    /** A new formula of org 1 with expand config 5 and the given product material. */
    static FormView withMaterial(Host host, long material) {
        // Org and expand config are set before the material because the BOM load needs both.
        // Without them the loadbom test gets a tip and a cancelled operation.
        FormView view = host.open("fmm_programe", "{}");
        host.play(view, "{set: 'createorg', value: 1}");
        host.play(view, "{set: 'expandconfig', value: 5}");
        host.play(view, "{set: 'material', value: " + material + "}");
        return view;
    }

    static DynamicObjectCollection components(FormView view) {
        return view.getModel().getEntryEntity("groupentity");
    }

    @Test
    public void firstMaterialLoadsItsDefaultBom() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        // 900 wins over 920 because 920's type 12 is not in config 5. The yield rate 0.98 is taken
        // from the BOM, not from material plan 60's 0.9.
        assertEquals(900L, view.getModel().getDataEntity().getLong("bom"));
        assertEquals(7L, view.getModel().getDataEntity().getLong("baseunit"));
        assertEquals("0.98", view.getModel().getValue("yieldrate").toString());
        DynamicObjectCollection rows = components(view);
        assertEquals(2, rows.size());
        DynamicObject wheel = rows.get(1);
        assertEquals(300L, wheel.getLong("entrymaterial"));
        assertEquals("Wheel", wheel.getString("entrydesc"));
        // BOM-loaded rows get createtype "B". The open quantity to assign starts at the BOM
        // quantity, 2/1 for Wheel.
        assertEquals("B", wheel.getString("createtype"));
        assertEquals(0, wheel.getBigDecimal("assignnumerator").compareTo(new java.math.BigDecimal(2)));
        assertTrue(host.transcript().contains("success: 加载成功。"));
    }

    private static final String ROUTE = "{mpdm_processstage: [{id: 31, name: 'Cut'}, {id: 32, name: 'Weld'}, {id: 33, name: 'Paint'}],"
            + " mpdm_workcentre: [{id: 70, processentry: [{processno: '10', processstage: 31, processdesc: 'Cut'},"
            + " {processno: '20', processstage: 32, processdesc: 'Weld', parentprocessno: '10', isstage: true},"
            + " {processno: '30', processstage: 33, processdesc: 'Paint', ismilestone: true}]}]}";

    /** A formula with its BOM loaded and the process rows of line 70. */
    static FormView withRoute(Host host) {
        // Seeding here adds the route data to the host before the formula is built.
        host.seed(ROUTE);
        FormView view = withMaterial(host, 100);
        host.play(view, "{set: 'proroute', value: 70}");
        return view;
    }

    @Test
    public void productionLineBuildsTheProcessRows() {
        Host host = new Host().seed(DATA);
        FormView view = withRoute(host);
        DynamicObjectCollection processes = view.getModel().getEntryEntity("entryentity");
        assertEquals(3, processes.size());
        assertEquals("20", processes.get(1).getString("processno"));
        assertEquals(32L, processes.get(1).getLong("prostatge"));
        assertEquals("10", processes.get(1).getString("parentprocessno"));
        assertEquals(true, processes.get(1).getBoolean("isstage"));
        // The process unit is copied from the material's base unit 7. A nonzero id is set at once
        // so assignments can refer to the row before saving.
        assertEquals(7L, processes.get(0).getLong("probaseunit"));
        assertEquals(true, processes.get(0).getLong("id") != 0L);
    }

    @Test
    public void viewSetUpLocksLoadedRowsAndShowsRatiosForARateOrg() {
        // With a rate config for org 1, the saved and reopened formula locks the BOM-loaded
        // material field, and shows the prorate column as visible and required.
        Host host = new Host().seed(DATA).seed("{fmm_proparamsconfig: [{id: 8, createorg: 1, israte: true}]}");
        FormView view = withMaterial(host, 100);
        host.play(view, "{operation: 'save'}");
        FormView stored = host.open("fmm_programe", "{pkId: " + view.getModel().getDataEntity().getPkValue() + "}");
        assertEquals(false, stored.enabled("entrymaterial[1]"));
        assertEquals(true, stored.visible("prorate"));
        assertEquals(true, stored.mustInput("prorate"));
        assertEquals(false, stored.visible("advcontoolbarap2"));
    }

    @Test
    public void bomLookupListsTheMaterialsBomsOfTheConfiguredTypes() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        // The BOM lookup lists only BOM 900, because 920's type is outside the configured types.
        assertEquals(1, host.f7(view, "bom").size());
        host.play(view, "{select: 'groupentity', rows: [0]}");
        assertEquals(1, host.f7(view, "entrymaterial").size());
    }

    @Test
    public void virtualMaterialIsRefusedAndTheOldOneStays() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        // Material 400 has mft info that makes it refused as a product. The tip is shown and
        // material 100 stays.
        host.play(view, "{set: 'material', value: 400}");
        assertTrue(host.transcript().contains("tip: “物料属性”等于“虚拟件”时不允许维护配方。"));
        assertEquals(100L, view.getModel().getDataEntity().getLong("material"));
    }

    @Test
    public void newBomAsksThenReplacesTheLoadedRows() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        host.play(view, "{set: 'bom', value: 910}");
        // Confirm lines read "confirm [callbackId] message". The callback id is cut out and played
        // back so the answer reaches the right handler.
        String confirm = host.transcript().stream().filter(l -> l.startsWith("confirm [")).findFirst().get();
        assertTrue(confirm.endsWith("修改“BOM”，将清空加载的物料信息，是否切换。"));
        String callBack = confirm.substring("confirm [".length(), confirm.indexOf("] "));
        host.play(view, new com.alibaba.fastjson.JSONObject().fluentPut("confirm", callBack).fluentPut("result", "Yes"));
        // Yes replaces rather than appends: BOM 910's single Kit row is the only component left.
        assertEquals(1, components(view).size());
        assertEquals(400L, components(view).get(0).getLong("entrymaterial"));
    }

    @Test
    public void answeringNoKeepsTheOldBom() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        host.play(view, "{set: 'bom', value: 910}");
        String confirm = host.transcript().stream().filter(l -> l.startsWith("confirm [")).findFirst().get();
        // Offset 9 is the length of "confirm [", the same cut as above. No leaves the BOM and both
        // loaded rows in place.
        host.play(view, new com.alibaba.fastjson.JSONObject().fluentPut("confirm", confirm.substring(9, confirm.indexOf("] ")))
                .fluentPut("result", "No"));
        assertEquals(900L, view.getModel().getDataEntity().getLong("bom"));
        assertEquals(2, components(view).size());
    }

    @Test
    public void duplicateProcessNumberIsRefused() {
        Host host = new Host().seed(DATA);
        FormView view = withRoute(host);
        // '10' already belongs to row 0, so row 2 keeps 30. Row 1's parent still points at 10.
        host.play(view, "{set: 'processno', value: '10', row: 2}");
        assertTrue(host.transcript().contains("tip: 工序号“10”重复。"));
        assertEquals("30", String.valueOf(view.getModel().getValue("processno", 2)));
        assertEquals("10", view.getModel().getValue("parentprocessno", 1));
    }

    @Test
    public void renumberedProcessRenamesItsChildrenParent() {
        Host host = new Host().seed(DATA);
        FormView view = withRoute(host);
        // Renumbering process 10 to 15 is carried into its child row 1's parentprocessno.
        host.play(view, "{set: 'processno', value: '15', row: 0}");
        assertEquals("15", view.getModel().getValue("parentprocessno", 1));
    }

    @Test
    public void processNumberNeedsAProductionLine() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        // add_pro succeeds without a production line, but entering a process number on that row is
        // refused and left null.
        host.play(view, "{operation: 'add_pro'}");
        host.play(view, "{set: 'processno', value: '50', row: 0}");
        assertTrue(host.transcript().contains("tip: 请填写生产线。"));
        assertEquals(null, view.getModel().getValue("processno", 0));
    }

    @Test
    public void stageSwitchedOffAsksAndNoSwitchesItBack() {
        Host host = new Host().seed(DATA);
        FormView view = withRoute(host);
        host.play(view, "{set: 'isstage', value: false, row: 1}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.endsWith("关闭阶段将清空对应工序活动明细数据，请确认是否继续。")));
        // This confirm's callback id is itself a JSON string, with callBackId del_active.
        // Answering No puts isstage back to true.
        host.play(view, "{confirm: '{\\\"callBackId\\\":\\\"del_active\\\"}', result: 'No'}");
        assertEquals(true, view.getModel().getValue("isstage", 1));
    }

    @Test
    public void emptyOwnerTypeIsRefusedAndSupplierSetsIssueMode() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        host.play(view, "{set: 'entryownertype', value: 'bd_supplier', row: 0}");
        // Owner type bd_supplier sets issue mode code '11040'. Clearing the owner type is refused,
        // and the supplier value is restored.
        assertEquals("11040", view.getModel().getValue("entryissuemode", 0));
        host.play(view, "{set: 'entryownertype', value: null, row: 0}");
        assertTrue(host.transcript().contains("tip: 第1行，供应方式不允许为空。"));
        assertEquals("bd_supplier", view.getModel().getValue("entryownertype", 0));
    }

    @Test
    public void coProductTypeBackflushesAndNewMaterialTakesItsUnitAndWastage() {
        // Material plan 61 (masterid 300) gives Wheel a wastage rate of 0.05. The row's scraprate
        // is later expected to take that value.
        Host host = new Host().seed(DATA).seed("{mpdm_materialplan: [{id: 61, material: 100, masterid: 300, status: 'C', enable: '1', wastagerate: 0.05}]}");
        FormView view = withMaterial(host, 100);
        host.play(view, "{operation: 'add_group'}");
        // prodtype 'A' sets issue mode '11040' and 'D' sets '11010'. Picking material 300 then
        // fills the unit 7 and the wastage rate 0.05 on the new row.
        host.play(view, "{set: 'prodtype', value: 'A', row: 2}");
        assertEquals("11040", view.getModel().getValue("entryissuemode", 2));
        host.play(view, "{set: 'prodtype', value: 'D', row: 2}");
        assertEquals("11010", view.getModel().getValue("entryissuemode", 2));
        host.play(view, "{set: 'entrymaterial', value: 300, row: 2}");
        assertEquals(7L, components(view).get(2).getLong("entryunit"));
        assertEquals("0.05", view.getModel().getValue("scraprate", 2).toString());
    }

    @Test
    public void zeroDenominatorIsRefusedBeforeItReachesTheModel() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        // A denominator of 0 is refused before it reaches the model, so the BOM value 1 stays.
        host.play(view, "{set: 'entryqtydenominator', value: 0, row: 0}");
        assertTrue(host.transcript().contains("tip: “entryqtydenominator”必须大于0。"));
        assertEquals("1", view.getModel().getValue("entryqtydenominator", 0).toString());
    }

    @Test
    public void numeratorSyncsWhatIsLeftToAssign() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        // Nothing is assigned yet, so the open quantity follows the new numerator: 5 to assign.
        host.play(view, "{set: 'entryqtynumerator', value: 5, row: 1}");
        assertEquals("5", view.getModel().getValue("assignnumerator", 1).toString());
    }

    @Test
    public void stageQuantitySyncsWhatIsLeftToAssign() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        // 'C' makes row 0 stepped. The first stage added ends at batch quantity 1, and its
        // numerator 4 is copied into the stage's open quantity.
        host.play(view, "{set: 'entryqtytype', value: 'C', row: 0}");
        host.play(view, "{operation: 'add_stage'}");
        assertEquals("1", view.getModel().getValue("batchendqty", 0).toString());
        host.play(view, "{set: 'stagenumerator', value: 4, row: 0}");
        assertEquals("4", view.getModel().getValue("assignstagenumerator", 0).toString());
    }

    @Test
    public void addingAProcessNeedsAMaterial() {
        Host host = new Host().seed(DATA);
        // With no material on the form, add_pro is cancelled with a tip.
        FormView view = host.open("fmm_programe", "{}");
        host.play(view, "{operation: 'add_pro'}");
        assertTrue(host.transcript().contains("tip: 请填写产品编码。"));
        assertTrue(host.transcript().contains("operation add_pro cancelled"));
    }

    @Test
    public void newProcessRowsTakeTheNextNumberAndAnId() {
        Host host = new Host().seed(DATA);
        FormView view = withRoute(host);
        // Numbers step by 10 from the last row, 30 to 40. The new row takes unit 7 and gets a
        // nonzero id at once.
        host.play(view, "{operation: 'add_pro'}");
        assertEquals("40", String.valueOf(view.getModel().getValue("processno", 3)));
        assertEquals(7L, view.getModel().getEntryEntity("entryentity").get(3).getLong("prounit"));
        assertTrue(view.getModel().getEntryEntity("entryentity").get(3).getLong("id") != 0L);
    }

    @Test
    public void deletingAProcessClearsItsChildrensParent() {
        Host host = new Host().seed(DATA);
        FormView view = withRoute(host);
        host.play(view, "{select: 'entryentity', rows: [0]}");
        // Deleting process 10 leaves 20 and 30. Former row 1 (20) moves to index 0 with its parent
        // cleared to "".
        host.play(view, "{operation: 'del_pro'}");
        assertEquals(2, view.getModel().getEntryEntity("entryentity").size());
        assertEquals("", view.getModel().getValue("parentprocessno", 0));
    }

    @Test
    public void loadBomWithoutSelectionReloadsTheHeadBom() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        // With no selection, loadbom reloads the head BOM, and the row count stays 2 rather than
        // doubling. Two selected rows are refused.
        host.play(view, "{operation: 'loadbom'}");
        assertEquals(2, components(view).size());
        host.play(view, "{select: 'groupentity', rows: [0, 1]}");
        host.play(view, "{operation: 'loadbom'}");
        assertTrue(host.transcript().contains("tip: 只能选中一行数据进行加载。"));
    }

    @Test
    public void loadBomChecks() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        // Row 0 is not a jump-level row, so it cannot be loaded. A blank form lacks a material and
        // expand config and cancels loadbom.
        host.play(view, "{select: 'groupentity', rows: [0]}");
        host.play(view, "{operation: 'loadbom'}");
        assertTrue(host.transcript().contains("tip: 非跳层件不能进行数据加载。"));
        FormView empty = host.open("fmm_programe", "{}");
        host.play(empty, "{operation: 'loadbom'}");
        assertTrue(host.transcript().contains("tip: 请填写物料编码和BOM展开设置。"));
        assertTrue(host.transcript().contains("operation loadbom cancelled"));
    }

    @Test
    public void jumpLevelRowLoadsItsChildBomBelowIt() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        // Turning on jump level for Frame loads BOM 910 below it. Kit is appended at index 2 with
        // createtype "B", and its pgroupid equals Frame's cgroupid.
        host.play(view, "{set: 'entryisjumplevel', value: true, row: 0}");
        assertEquals(3, components(view).size());
        DynamicObject child = components(view).get(2);
        assertEquals(400L, child.getLong("entrymaterial"));
        assertEquals("B", child.getString("createtype"));
        assertEquals(components(view).get(0).getString("cgroupid"), child.getString("pgroupid"));
    }

    @Test
    public void bomLoadedRowsAreNotDeletedButOwnRowsAre() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        // Row 1 came from the BOM, so it is kept with a tip. The manually added row at index 2 is
        // deletable, which brings the count back to 2.
        host.play(view, "{select: 'groupentity', rows: [1]}");
        host.play(view, "{operation: 'del_group'}");
        assertTrue(host.transcript().contains("tip: 第“2”行为BOM加载数据，不能删除。"));
        host.play(view, "{operation: 'add_group'}");
        host.play(view, "{select: 'groupentity', rows: [2]}");
        host.play(view, "{operation: 'del_group'}");
        assertEquals(2, components(view).size());
    }

    @Test
    public void deletingAStageRow() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        // Two stages end at batch quantities 1 and 2. Deleting the first leaves the second, which
        // still ends at 2.
        host.play(view, "{set: 'entryqtytype', value: 'C', row: 0}");
        host.play(view, "{operation: 'add_stage'}");
        host.play(view, "{operation: 'add_stage'}");
        host.play(view, "{select: 'stageentity', rows: [0]}");
        host.play(view, "{operation: 'del_stage'}");
        assertEquals(1, view.getModel().getEntryEntity("stageentity").size());
        assertEquals("2", view.getModel().getValue("batchendqty", 0).toString());
    }

    @Test
    public void submitWithUnassignedComponentsAsksAndYesSubmitsAndRefreshes() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        // Rows 1 and 2 are unassigned, so submit is cancelled behind a Yes/No confirm with
        // callback submit_checkassigndata. Yes reruns submit and refresh, and the record gains an
        // id.
        host.play(view, "{operation: 'submit'}");
        assertTrue(host.transcript().contains("confirm [submit_checkassigndata] YesNo: 第1,2行组件未分配到工序，是否继续提交？"));
        assertTrue(host.transcript().contains("operation submit cancelled"));
        host.play(view, "{confirm: 'submit_checkassigndata', result: 'Yes'}");
        assertTrue(host.transcript().contains("operation submit"));
        assertTrue(host.transcript().contains("operation refresh"));
        assertTrue(view.getModel().getDataEntity().getLong("id") != 0L);
    }

    /** Assigns all of component row 1 (Frame) to the process row 0 (10, Cut), as fmm_programassign returns it. */
    private static FormView assigned(Host host) {
        // Reuses the assignment payload of ProgramUnAssignEditPluginTest.opened: groupseq 1 with
        // quantity 1 is linked to the id of process row 0.
        FormView view = withRoute(host);
        Object processId = view.getModel().getEntryEntity("entryentity").get(0).getPkValue();
        host.play(view, "{operation: 'pro_assign'}");
        host.play(view, "{closed: 'pro_assign', data: '[{groupseq: 1, qtynumerator: 1, assignfixscrap: 0, proRate: 0, groupId: \\'G1\\',"
                + " prostatgeId: 31, isstage: false, id: " + processId + ", processno: \\'10\\', prostatgedesc: \\'Cut\\', stageEntry: []}]'}");
        return view;
    }

    @Test
    public void assignmentMovesTheComponentToTheProcess() {
        Host host = new Host().seed(DATA);
        FormView view = assigned(host);
        // pro_assign opens fmm_programassign as a modal with a data parameter. On close, Frame
        // takes process number 10, the process id as a string in proentryid, and quantity 1.
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("show form fmm_programassign VIEW Modal params {data=")));
        DynamicObjectCollection rows = components(view);
        assertEquals(2, rows.size());
        DynamicObject frame = rows.get(1);
        assertEquals(200L, frame.getLong("entrymaterial"));
        assertEquals("10", frame.getString("entryprono"));
        assertEquals(String.valueOf(view.getModel().getEntryEntity("entryentity").get(0).getPkValue()), frame.getString("proentryid"));
        assertEquals("1", frame.getBigDecimal("qtynumerator").toString());
    }

    @Test
    public void cancellingTheAssignmentGivesTheComponentBack() {
        Host host = new Host().seed(DATA);
        FormView view = assigned(host);
        host.play(view, "{operation: 'pro_unassign'}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("show form fmm_programunassign VIEW Modal params {data=")));
        // The cancel payload uses groupseq 2 for the same Frame row. Giving back quantity 1 clears
        // proentryid and restores the open quantity 1 without adding a row.
        host.play(view, "{closed: 'pro_unassign', data: '{dataArray: [{groupseq: 2, qtynumerator: 1, assignfixscrap: 0, cancerprorate: 0,"
                + " groupId: \\'G1\\', stageEntry: []}]}'}");
        DynamicObjectCollection rows = components(view);
        assertEquals(2, rows.size());
        assertEquals(200L, rows.get(1).getLong("entrymaterial"));
        assertEquals(null, rows.get(1).get("proentryid"));
        assertEquals("1", rows.get(1).getBigDecimal("assignnumerator").toString());
    }

    @Test
    public void assignedProcessCannotBeDeleted() {
        Host host = new Host().seed(DATA);
        FormView view = assigned(host);
        // Process 10 holds Frame's assignment, so del_pro is refused and all three rows stay.
        host.play(view, "{select: 'entryentity', rows: [0]}");
        host.play(view, "{operation: 'del_pro'}");
        assertTrue(host.transcript().contains("tip: 第“1”行工序已经被分配，不能删除。"));
        assertEquals(3, view.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    public void stageProcessPicksItsParentProcess() {
        Host host = new Host().seed(DATA);
        FormView view = withRoute(host);
        host.play(view, "{select: 'entryentity', rows: [1]}");
        // Clicking parentprocessno on stage row 1 opens fmm_parent_productline with sourceType
        // programe. The close callback key is 'parentProcessno', spelled differently from the
        // field, and its data '30' becomes the parent.
        host.play(view, "{click: 'parentprocessno'}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("show form fmm_parent_productline ADDNEW Modal params {sourceType=programe, entity=[{id=")));
        host.play(view, "{closed: 'parentProcessno', data: '30'}");
        assertEquals("30", view.getModel().getValue("parentprocessno", 1));
    }

    @Test
    public void copyGivesTheProcessRowsNewIds() {
        Host host = new Host().seed(DATA);
        FormView view = withRoute(host);
        Object firstId = view.getModel().getEntryEntity("entryentity").get(0).getPkValue();
        // Copying opens a new fmm_programe. Its three process rows get fresh ids instead of
        // reusing the source's.
        host.play(view, "{operation: 'copy'}");
        FormView copy = host.last("fmm_programe");
        Object copiedId = copy.getModel().getEntryEntity("entryentity").get(0).getPkValue();
        assertEquals(3, copy.getModel().getEntryEntity("entryentity").size());
        assertTrue(!firstId.equals(copiedId));
    }

    @Test
    public void copyLinksAssignedComponentsToTheCopiedProcessRows() {
        Host host = new Host().seed(DATA);
        FormView view = assigned(host);
        // The copied Frame row's proentryid is rewritten to the copied process row's id, so the
        // assignment stays linked inside the copy.
        host.play(view, "{operation: 'copy'}");
        FormView copy = host.last("fmm_programe");
        Object copiedId = copy.getModel().getEntryEntity("entryentity").get(0).getPkValue();
        assertEquals(String.valueOf(copiedId), components(copy).get(1).getString("proentryid"));
    }

    @Test
    public void steppedRowShowsItsStagePageAndComboFollowsJumpLevel() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        // The stage page is visible only while the selected row is stepped: hidden for row 1,
        // shown for row 0. The quantity-type combo offers three items.
        host.play(view, "{set: 'entryqtytype', value: 'C', row: 0}");
        host.play(view, "{select: 'groupentity', rows: [1]}");
        assertEquals(false, view.visible("groustageppage"));
        host.play(view, "{select: 'groupentity', rows: [0]}");
        assertEquals(true, view.visible("groustageppage"));
        kd.bos.form.field.ComboEdit combo = view.getControl("entryqtytype");
        assertEquals(3, combo.getComboItems().size());
    }

    @Test
    public void expiryBeforeEffectiveDateIsRefused() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        // An expiry earlier than the effective date is refused and left null.
        host.play(view, "{set: 'validate', value: '2026-03-01'}");
        host.play(view, "{set: 'invalidate', value: '2026-01-01'}");
        assertTrue(host.transcript().contains("tip: 生效时间必须大于失效时间。"));
        assertEquals(null, view.getModel().getValue("invalidate"));
    }

    @Test
    public void assignedAmountsBoundTheStandardOnes() {
        Host host = new Host().seed(DATA).seed("{fmm_proparamsconfig: [{id: 8, createorg: 1, israte: true}]}");
        FormView view = assigned(host);
        // Frame has 1 assigned, so a standard numerator of 0 is refused and stays 1. A ratio of 50
        // is accepted, but -1 is refused and 50 remains.
        host.play(view, "{set: 'entryqtynumerator', value: 0, row: 1}");
        assertTrue(host.transcript().contains("tip: 此分录行修改后用量小于已分配用量，不允许修改。"));
        assertEquals("1", view.getModel().getValue("entryqtynumerator", 1).toString());
        host.play(view, "{set: 'entryprorate', value: 50, row: 0}");
        host.play(view, "{set: 'entryprorate', value: -1, row: 0}");
        assertTrue(host.transcript().contains("tip: 标准产出比例不能少于该组件已分配产出比例之和，不允许修改。"));
        assertEquals("50", view.getModel().getValue("entryprorate", 0).toString());
    }

    @Test
    public void fullyAssignedRowIsNotDeleted() {
        Host host = new Host().seed(DATA);
        FormView view = assigned(host);
        // Frame is fully assigned, so deleting it is refused; this tip uses ASCII quotes, unlike
        // the others.
        host.play(view, "{select: 'groupentity', rows: [1]}");
        host.play(view, "{operation: 'del_group'}");
        assertTrue(host.transcript().contains("tip: 第\"2\"行为分配数据，不能删除。"));
        assertEquals(2, components(view).size());
    }

    @Test
    public void steppedRowWithoutStagesCannotBeAssigned() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        // A stepped row with no stage rows blocks pro_assign, with a tip and a cancelled
        // operation.
        host.play(view, "{set: 'entryqtytype', value: 'C', row: 0}");
        host.play(view, "{operation: 'pro_assign'}");
        assertTrue(host.transcript().contains("tip: 第1行组件为阶梯用量，请录入阶梯用量。"));
        assertTrue(host.transcript().contains("operation pro_assign cancelled"));
    }

    /** Answers the confirm shown last with the given result. */
    private static void answer(Host host, FormView view, String result) {
        // reduce keeps the last confirm line, so an earlier confirm in the same transcript is not
        // answered by mistake.
        String confirm = host.transcript().stream().filter(l -> l.startsWith("confirm [")).reduce((a, b) -> b).get();
        host.play(view, new com.alibaba.fastjson.JSONObject().fluentPut("confirm", confirm.substring(9, confirm.indexOf("] ")))
                .fluentPut("result", result));
    }

    @Test
    public void replacedMaterialAsksThenLoadsTheNewMaterialsBom() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        // Changing the product from 100 to 200 asks first. Yes loads 200's BOM 910, leaving Kit as
        // the only component.
        host.play(view, "{set: 'material', value: 200}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.endsWith("修改“产品编码”，将清空加载的物料信息，是否切换。")));
        answer(host, view, "Yes");
        assertEquals(910L, view.getModel().getDataEntity().getLong("bom"));
        assertEquals(1, components(view).size());
        assertEquals(400L, components(view).get(0).getLong("entrymaterial"));
    }

    /** Line ids are as long as the host's, which the confirm's callback carries as a long. */
    @Test
    public void newProductionLineAsksThenRebuildsTheProcessRows() {
        Host host = new Host().seed(DATA).seed("{mpdm_workcentre: [{id: 7100000000001, processentry: [{processno: '5', processstage: 33}]}]}");
        FormView view = withRoute(host);
        host.play(view, "{set: 'proroute', value: 7100000000001}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.endsWith("修改“生产线”，将清空工序以及物料信息，是否修改。")));
        answer(host, view, "Yes");
        assertEquals(1, view.getModel().getEntryEntity("entryentity").size());
        assertEquals("5", String.valueOf(view.getModel().getValue("processno", 0)));
    }

    @Test
    public void versionedMaterialGetsAFormulaVersionAndAnEditableVersionField() {
        // Material 500 has versions enabled, so the formula gets version "M500-V1". The version
        // field is editable and its lookup lists one version.
        Host host = new Host().seed(DATA).seed("{bd_material: [{id: 500, number: 'M500', baseunit: 7, isenablematerialversion: true}]}");
        FormView view = withMaterial(host, 500);
        DynamicObject version = (DynamicObject) view.getModel().getValue("version");
        assertEquals("M500-V1", version.getString("number"));
        assertEquals(true, view.enabled("version"));
        assertEquals(1, host.f7(view, "version").size());
    }

    @Test
    public void jumpLevelOffAsksThenDropsTheChildren() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        // Switching jump level off asks first. Yes drops the loaded Kit child and returns to the
        // two BOM rows.
        host.play(view, "{set: 'entryisjumplevel', value: true, row: 0}");
        host.play(view, "{set: 'entryisjumplevel', value: false, row: 0}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.endsWith("修改跳层，将清空加载的组件信息，请确认切换？")));
        answer(host, view, "Yes");
        assertEquals(2, components(view).size());
    }

    @Test
    public void leavingSteppedQuantityAsksThenDropsTheStages() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        host.play(view, "{set: 'entryqtytype', value: 'C', row: 0}");
        host.play(view, "{operation: 'add_stage'}");
        host.play(view, "{set: 'entryqtytype', value: 'A', row: 0}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.endsWith("修改后的“用量类型”非阶梯用量，将删除阶梯信息，请确认是否修改。")));
        // No keeps 'C' and the stage row. A later switch to 'B' answered Yes deletes every stage.
        answer(host, view, "No");
        assertEquals("C", view.getModel().getValue("entryqtytype", 0));
        assertEquals(1, view.getModel().getEntryEntity("stageentity").size());
        host.play(view, "{set: 'entryqtytype', value: 'B', row: 0}");
        answer(host, view, "Yes");
        assertEquals(0, view.getModel().getEntryEntity("stageentity").size());
    }
}
