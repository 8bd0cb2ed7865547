/*
 * Drives imports into the fmm_programe form through a Host seeded with one organization, materials
 * M100 and M200, a material plan for M100 with a yield of 0.9, and a BOM B900 whose product is
 * M200. Each test plays its bills as one 'new' import and then reads the Host's transcript. A test
 * looks either for the printed bill, with ids resolved, or for the cancellation line that lists
 * that bill's row errors.
 */
package kd.mmc.fmm.formplugin.programe;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class ProgrameImportPluginTest {
    /**
     * Material plan 60 belongs to material 100, so 0.9 is the yield a bill for M100 can fall back
     * to. BOM 900 is tied to material 200, not to M100, and the BOM test relies on that mismatch.
     */
    private static final String DATA = "{bos_org: [{id: 1, number: 'O1', status: 'C', enable: '1'}],"
            + " bd_material: [{id: 100, number: 'M100', createorg: 1, useorg: 1, status: 'C', enable: '1'},"
            + " {id: 200, number: 'M200', createorg: 1, useorg: 1, status: 'C', enable: '1'}],"
            + " mpdm_materialplan: [{id: 60, masterid: 100, createorg: 1, useorg: 1, status: 'C', enable: '1', yield: 0.9}],"
            + " pdm_mftbom: [{id: 900, number: 'B900', materialid: 200}]}";

    /**
     * Each call builds a fresh Host, so tests share no store state. It opens an empty form and
     * joins all given bills into one import array, and callers judge the outcome from the
     * transcript alone.
     */
    private static Host imported(String bills) {
        Host host = new Host().seed(DATA);
        FormView view = host.open("fmm_programe", "{}");
        host.play(view, "{import: [" + bills + "], option: {importtype: 'new'}}");
        return host;
    }

    @Test
    public void importFillsIdsAndYieldAndDropsSystemAndReplacementFields() {
        Host host = imported("{createorg: {number: 'O1'}, material: {number: 'M100'}, groupentity: [{entrymaterial: {number: 'M200'},"
                + " entryreplacegroup: '', reppriority: 1, bomentryid: 5}]}");
        // Falls back to an empty string when no such line exists, so the assertion fails and shows
        // an empty message instead of throwing.
        String line = host.transcript().stream().filter(l -> l.startsWith("import bill 0: ")).findFirst().orElse("");
        // The bill gave no yield, so 0.9 comes from M100's material plan. The printed group row
        // holds only its replacement group and its material, with id 200 resolved; reppriority and
        // bomentryid do not appear in it.
        assertTrue(line, line.contains("createorg={number=O1, id=1}") && line.contains("yieldrate=0.9")
                && line.contains("groupentity=[{entryreplacegroup=, entrymaterial={number=M200, id=200}}]"));
    }

    @Test
    public void anImportedYieldIsKeptWhenAnotherBillTakesTheDefault() {
        Host host = imported("{createorg: {number: 'O1'}, material: {number: 'M100'}, yieldrate: 1},"
                + " {createorg: {number: 'O1'}, material: {number: 'M100'}}");
        String first = host.transcript().stream().filter(l -> l.startsWith("import bill 0: ")).findFirst().orElse("");
        String second = host.transcript().stream().filter(l -> l.startsWith("import bill 1: ")).findFirst().orElse("");
        // Bill 0's explicit yield of 1 must survive even though bill 1 in the same import falls
        // back to the plan's 0.9.
        assertTrue(first, first.contains("yieldrate=1") && !first.contains("yieldrate=0.9"));
        assertTrue(second, second.contains("yieldrate=0.9"));
    }

    @Test
    public void headVersionNeedsVersionManagement() {
        Host host = imported("{createorg: {number: 'O1'}, material: {number: 'M100'}, yieldrate: 1, version: {name: 'V1'}}");
        assertTrue(host.transcript().contains("import bill 0 cancelled: [row 0: 组织“O1”未启用产品配方版本号管理，且物料“M100”未启用版本管理，不能录入版本号。]"));
    }

    @Test
    public void parentProcessNumberMustBeWhole() {
        Host host = imported("{createorg: {number: 'O1'}, material: {number: 'M100'}, yieldrate: 1,"
                + " entryentity: [{processno: '10', parentprocessno: '1x'}]}");
        // The cancellation line carries two bracketed error lists; this message sits in the first
        // and the second stays empty.
        assertTrue(host.transcript().contains("import bill 0 cancelled: [row 0: “上一级工序号”请录入整数。][]"));
    }

    @Test
    public void processNumberNeedsAGroupIdAndStageSourceIsRefused() {
        Host host = imported("{createorg: {number: 'O1'}, material: {number: 'M100'}, yieldrate: 1,"
                + " groupentity: [{entrymaterial: {number: 'M200'}, entryprono: '10', stageentity: [{stagesourceid: 'S1'}]}]}");
        assertTrue(host.transcript().contains("import bill 0 cancelled: [row 0: “工序号”不为空，请录入对应的“分配组ID”。,"
                + " row 0: “来源阶梯ID”不允许导入。][]"));
    }

    @Test
    public void bomMustBelongToTheProduct() {
        Host host = imported("{createorg: {number: 'O1'}, material: {number: 'M100'}, yieldrate: 1, bom: {number: 'B900'}}");
        // Here the first list is empty and the message sits in the second: the bill's product is
        // M100 while B900 belongs to M200.
        assertTrue(host.transcript().contains("import bill 0 cancelled: [][row 0: “产品编码”与“BOM”中的“产品编码”不一致，请调整。]"));
    }

    /** M100 keeps versions; formula rule R1 is the default, and V1 is its version of M100. */
    private static final String VERSIONS = "{bd_bomversionrule_new: [{id: 1, number: 'R1', type: 'C', isdefault: true, enable: true}],"
            + " bd_bomversion_new: [{id: 81, number: 'V-1', name: 'V1', material: {id: 100, number: 'M100'}, type: 'C',"
            + " bomversionrule: {id: 1, number: 'R1'}, status: 'C', enable: '1'}]}";

    @Test
    public void versionNamesAreFoundByTheDefaultRule() {
        // Adds the default formula version rule R1 and version V1 of M100, then turns on material
        // versioning for M100 in the store before the form opens.
        Host host = new Host().seed(DATA).seed(VERSIONS);
        kd.bos.dataentity.entity.DynamicObject material = host.store().load("bd_material", 100L);
        material.set("isenablematerialversion", true);
        host.store().save(material);
        FormView view = host.open("fmm_programe", "{}");
        host.play(view, "{import: [{createorg: {number: 'O1'}, material: {number: 'M100'}, yieldrate: 1, version: {name: 'V1'}},"
                + " {createorg: {number: 'O1'}, material: {number: 'M100'}, yieldrate: 1, version: {name: 'V9'}},"
                + " {createorg: {number: 'O1'}, material: {number: 'M100'}, yieldrate: 1,"
                + " groupentity: [{entrymaterial: {number: 'M200'}, entryversion: {name: 'V1'}}]}], option: {importtype: 'new'}}");
        String first = host.transcript().stream().filter(l -> l.startsWith("import bill 0: ")).findFirst().orElse("");
        // Bill 0 finds V1 by name through the default rule and is printed with id 81 and
        // importprop=id. Bill 1 names V9, which no seeded version has, and bill 2 names a version
        // on a component row, where a different rule lookup fails.
        assertTrue(host.transcript() + "", first.contains("importprop=id") && first.contains("id=81"));
        assertTrue(host.transcript() + "", host.transcript().contains("import bill 1 cancelled: [row 0: 根据产品编码、产品配方默认版本规则未找到对应的版本号。]"));
        assertTrue(host.transcript() + "", host.transcript().contains("import bill 2 cancelled: [row 0: 未设置BOM的默认版本规则，不能录入版本号。]"));
    }
}
