/*
 * Runs the BOM assignment form (fmm_bom_assign_new) over the AssignSeed scenario: a list row is
 * selected, target orgs are picked in the tree and btn_assign is clicked. Assignment is refused
 * with one message listing each failing org when a target org may not use a BOM material, lacks
 * its production info or already holds an identical BOM; otherwise it writes bd_assigndata rows
 * and, with isreload set, replaces the target org's copy of the BOM with one pointing at that
 * org's production info. Outcomes are read from the transcript and the Host's store.
 */
package kd.mmc.fmm.formplugin.mftbom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.FormView;
import standin.Host;

public class AfterDoAssignPluginTest {

    /**
     * Opens the form as use org 1 for pdm_mftbom, selects BOM 1 in the list, then the given org
     * ids, passed as quoted script text.
     */
    private static FormView openAssign(Host host, String orgs) {
        FormView view = host.open("fmm_bom_assign_new", "{params: {useOrgId: 1, entityNumber: 'pdm_mftbom'}}");
        host.play(view, "{select: 'billlistap', rows: [1]}");
        host.play(view, "{select: 'treeviewap', rows: " + orgs + "}");
        return view;
    }

    /**
     * Returns the first message line, or an empty string when none was shown, so tests can compare
     * against an empty string.
     */
    private static String message(Host host) {
        return host.transcript().stream().filter(l -> l.startsWith("message: ")).findFirst().orElse("");
    }

    @Test
    public void assignToAnOrgWithoutMaterialsIsRefused() {
        Host host = AssignSeed.host();
        host.play(openAssign(host, "['1', '2', '3']"), "{click: 'btn_assign'}");
        String message = message(host);
        // Plant B may not use M-C, whose strategy '2' is met only by Plant A's assignment row.
        assertTrue(message.startsWith("message: 分配失败\nBOM001：组织“Plant B”下,不存在可用且审核的物料“[M-C]”。"));
        // Within one org, the missing material is reported before the missing production info.
        assertTrue("production info comes last", message.indexOf("Plant B”下,物料“[M-P]”不存在可用且审核的物料生产信息")
                > message.indexOf("不存在可用且审核的物料“[M-C]”"));
        assertTrue(message.contains("组织“Plant B”下，物料[M-J]不存在可用且审核的可联副产品生产信息。"));
        assertFalse("Plant A is fine", message.contains("Plant A"));
        // The click is cancelled before anything is written, so no assignment rows exist.
        assertTrue(host.transcript().contains("click btn_assign cancelled"));
        assertTrue(host.store().select("bd_assigndata", Arrays.asList()).isEmpty());
    }

    @Test
    public void assignWithoutReloadOnlyAssigns() {
        Host host = AssignSeed.host();
        host.play(openAssign(host, "['1', '2']"), "{click: 'btn_assign'}");
        assertEquals("", message(host));
        List<DynamicObject> assigned = host.store().select("bd_assigndata", Arrays.asList());
        // Org 1 is the BOM's own use org and yields no row; only org 2 gets one.
        assertEquals(1, assigned.size());
        assertEquals(2L, assigned.get(0).getLong("useorg"));
        // Without reload no copy of the BOM is made.
        assertEquals(1, host.store().select("pdm_mftbom", Arrays.asList()).size());
    }

    @Test
    public void reloadRepointsTheCopyToTheOrgsProductionInfo() {
        // BOM 9 is an older org-2 copy of BOM 1, registered in t_pdm_mftbom_r3; the table is
        // created and emptied first so each run starts alike.
        Host host = AssignSeed.host().seed("{pdm_mftbom: [{id: 9, number: 'OLD', createorg: 2, masterid: 1}]}")
                .sql("create table if not exists t_pdm_mftbom_r3 (fid bigint)", "delete from t_pdm_mftbom_r3", "insert into t_pdm_mftbom_r3 values (9)");
        FormView view = openAssign(host, "['2']");
        host.play(view, "{set: 'isreload', value: true}");
        host.play(view, "{click: 'btn_assign'}");

        assertNull("the older copy is gone", host.store().load("pdm_mftbom", 9L));
        DynamicObject copy = host.store().select("pdm_mftbom", Arrays.asList(new QFilter("masterid", "=", 1L))).get(0);
        assertEquals(2L, copy.getLong("createorg"));
        // The copy points at Plant A's production info, 21, 22 and 23, in place of the original's
        // 31, 32 and 33.
        assertEquals(21L, copy.getLong("material"));
        DynamicObject entry = copy.getDynamicObjectCollection("entry").get(0);
        assertEquals(22L, entry.getLong("entrymaterial"));
        // Info 22 has material attribute '10040', so the original entry's jump-level flag '1'
        // becomes '0'.
        assertEquals("purchased material may not jump levels", "0", entry.getString("entryisjumplevel"));
        assertEquals(23L, copy.getDynamicObjectCollection("copentry").get(0).getLong("copentrymaterial"));
        assertEquals("the original stays", 31L, host.store().load("pdm_mftbom", 1L).getLong("material"));
    }

    @Test
    public void reloadKeepsASharedCoProductInfoTheOrgHasNoneOfItsOwnFor() {
        // Reseeding info 23 under org 1 with strategy '5' leaves Plant A no co-product info of its
        // own, so the copy keeps 33 from the original.
        Host host = AssignSeed.host().seed("{bd_materialmftinfo: [{id: 23, masterid: 13, createorg: 1, isjointproduct: true, ctrlstrategy: '5', status: 'C', enable: '1'}]}");
        FormView view = openAssign(host, "['2']");
        host.play(view, "{set: 'isreload', value: true}");
        host.play(view, "{click: 'btn_assign'}");

        DynamicObject copy = host.store().select("pdm_mftbom", Arrays.asList(new QFilter("masterid", "=", 1L))).get(0);
        assertEquals(33L, copy.getDynamicObjectCollection("copentry").get(0).getLong("copentrymaterial"));
    }

    @Test
    public void nothingSelectedIsNotChecked() {
        Host host = AssignSeed.host();
        FormView view = host.open("fmm_bom_assign_new", "{params: {useOrgId: 1, entityNumber: 'pdm_mftbom'}}");
        // No list row is selected, so no check runs and the click goes through uncancelled.
        host.play(view, "{select: 'treeviewap', rows: ['3']}");
        host.play(view, "{click: 'btn_assign'}");
        assertEquals("", message(host));
        assertTrue(host.transcript().contains("click btn_assign"));
    }

    @Test
    public void anOrgThatMayUseNoMaterialAtAllIsReported() {
        // M-P and M-J switch to strategy '2' like M-C, and Plant B has no assignment rows, so it
        // may use none of the three and all appear in one message.
        Host host = AssignSeed.host().seed("{bd_material: [{id: 11, number: 'M-P', createorg: 1, ctrlstrategy: '2', status: 'C', enable: '1'},"
                + "{id: 13, number: 'M-J', createorg: 1, ctrlstrategy: '2', status: 'C', enable: '1'}]}");
        host.play(openAssign(host, "['2', '3']"), "{click: 'btn_assign'}");
        String message = message(host);
        assertTrue(message.contains("组织“Plant B”下,不存在可用且审核的物料“["));
        assertTrue(message.contains("M-P") && message.contains("M-C") && message.contains("M-J"));
    }

    @Test
    public void aSameBomInTheTargetOrgIsRefused() {
        // BOM002 in Plant A has the same material 11 as BOM001, so the whole assignment is
        // refused.
        Host host = AssignSeed.host().seed("{pdm_mftbom: [{id: 2, number: 'BOM002', createorg: 2, materialid: 11}]}");
        host.play(openAssign(host, "['2']"), "{click: 'btn_assign'}");
        assertEquals("message: 分配失败\nBOM001：组织“Plant A”下已存在相同的BOM“BOM002”。", message(host));
    }
}
