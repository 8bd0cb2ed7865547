/*
 * Checks the BOM import on the pdm_mftbom form. Each test seeds shared master data and its own
 * rows into a Host, opens the form and plays one import event holding one or more bill maps. It
 * then searches the joined transcript. A prepared bill shows its filled fields, such as version
 * ids, scrap rate, the coproduct flag and replacement defaults. A refused bill shows one "import
 * bill N cancelled: [...]" line listing every error found for it, each tagged with a row number.
 * One refused bill does not keep the other bills in the same import from being prepared.
 */
package kd.mmc.fmm.formplugin.mftbom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class BomImportPlugInTest {
    /**
     * Shared seed: audited org O1, three materials with base unit PCS, and BOM type T1, which is
     * versioned under rule R1 and has isinsloc false. It also holds version V001 named V1 for M-P
     * under R1, and a material plan for M-C in org 1 with wastage rate 0.05. The tests expect that
     * rate as the component scrap rate.
     */
    private static final String DATA = "{bos_org: [{id: 1, number: 'O1', status: 'C', enable: '1'}],"
            + "bd_material: [{id: 11, number: 'M-P', status: 'C', enable: '1', baseunit: {id: 1, number: 'PCS'}},"
            + "  {id: 12, number: 'M-C', status: 'C', enable: '1', baseunit: {id: 1, number: 'PCS'}},"
            + "  {id: 13, number: 'M-J', status: 'C', enable: '1', baseunit: {id: 1, number: 'PCS'}}],"
            + "mpdm_bomtype: [{id: 41, number: 'T1', status: 'C', enable: '1', isinsloc: false, isversion: true, versionrule: 51}],"
            + "bd_bomversionrule_new: [{id: 51, number: 'R1', isdefault: '1'}],"
            + "bd_bomversion_new: [{id: 61, number: 'V001', name: 'V1', type: 'A', status: 'C', enable: '1',"
            + "  material: {id: 11, number: 'M-P'}, bomversionrule: {id: 51, number: 'R1'}}],"
            + "mpdm_materialplan: [{id: 71, masterid: {id: 12, number: 'M-C'}, useorg: 1, wastagerate: 0.05}]}";
    /**
     * Header fields that pass the header checks: org O1, type T1, product M-P. Tests append a
     * version or entries, or rebuild the header without one of these fields to force a refusal.
     */
    private static final String HEAD = "createorg: {number: 'O1'}, type: {number: 'T1'}, materialid: {number: 'M-P'}";
    /**
     * Smallest component row that passes the component checks: entry type A with material M-C.
     * Dropping entrytype yields "请填写组件类型".
     */
    private static final String COMPONENT = "entrytype: 'A', entrymaterialid: {number: 'M-C'}";

    /**
     * DATA is seeded before the test's own rows. The form opens with empty parameters, and all
     * bills go into a single import event in argument order, so N in "import bill N" is the
     * zero-based argument position. Transcript lines are joined with newlines so a failed
     * assertion prints everything that was shown.
     */
    private static String importBills(String data, String... bills) {
        Host host = new Host().seed(DATA).seed(data);
        FormView view = host.open("pdm_mftbom", "{}");
        host.play(view, "{import: [" + String.join(",", bills) + "]}");
        return String.join("\n", host.transcript());
    }

    @Test
    public void importPreparesVersionsAndReplacementFields() {
        // Version name V1 with rule R1 from type T1 resolves to version 61. The empty entryversion
        // ends with id 0. The replace group is a single space, so the import drops entryrepbynum
        // and entryreplaceplan from the bill.
        String shown = importBills("{}", "{" + HEAD + ", version: {name: 'V1'},"
                + " entry: [{" + COMPONENT + ", entryreplacegroup: ' ', entryrepbynum: true, entryreplaceplan: {number: 'RP'}, entryversion: {}}]}");
        // The lookaheads let id and importprop appear in any order inside the same braces. The
        // leading space stops " version=" from matching inside "entryversion=".
        assertTrue(shown, Pattern.compile(" version=\\{(?=[^}]*id=61)(?=[^}]*importprop=id)").matcher(shown).find());
        assertTrue(shown, Pattern.compile("entryversion=\\{(?=[^}]*id=0)(?=[^}]*importprop=id)").matcher(shown).find());
        assertFalse(shown, shown.contains("entryrepbynum=") || shown.contains("entryreplaceplan="));
    }

    @Test
    public void eachBillIsCheckedAndCompleted() {
        // The first bill passes: the scrap rate is taken from the material plan (0.05), and its
        // copentry row sets iscoproduct=true. The second bill has status C and unknown material
        // M-X. Its status error is tagged row 0, and the component error is tagged row 1 for the
        // first entry row.
        String shown = importBills("{}", "{" + HEAD + ", entry: [{" + COMPONENT + ", entryunit: {number: 'PCS'}}],"
                + " copentry: [{copentrymaterialid: {number: 'M-J'}, copentryvaliddate: '2024-01-01 00:00:00', copentryinvaliddate: '2025-01-01 00:00:00'}]}",
                "{status: 'C', " + HEAD + ", entry: [{entrytype: 'A', entrymaterialid: {number: 'M-X'}}]}");
        assertTrue(shown, shown.contains("entryscraprate=0.05") && shown.contains("iscoproduct=true"));
        assertTrue(shown, shown.contains("import bill 1 cancelled: [row 0: 只能导入“暂存”状态的数据。, row 1: 组件M-X未找到审核可用的物料。]"));
    }

    @Test
    public void replacementDefaultsFollowTheAdvancedSetting() {
        // One component in replace group '1' that asks for by-quantity replacement, group class B
        // and entryisreplaceplanmm true. The same bill is imported with and without the advanced
        // replacement setting.
        String grouped = "{" + HEAD + ", entry: [{" + COMPONENT + ", entryreplacegroup: '1', entryrepbynum: true,"
                + " entrygrouprepclass: 'B', entryisreplaceplanmm: true}]}";
        // With no mpdm_replaceadvanceinit row, entryrepbynum becomes false and the group class
        // falls back to A. The kitting class is A, and entryisreplaceplanmm stays true.
        String off = importBills("{}", grouped);
        assertTrue(off, off.contains("entryrepbynum=false") && off.contains("entrygrouprepclass=A")
                && off.contains("entrykittingrepclass=A") && off.contains("entryisreplaceplanmm=true"));
        // With an enabled advanced-setting row, entryrepbynum and class B are kept. The kitting
        // class is still A, but entryisreplaceplanmm becomes false.
        String on = importBills("{mpdm_replaceadvanceinit: [{id: 1, enable: true}]}", grouped);
        assertTrue(on, on.contains("entryrepbynum=true") && on.contains("entrygrouprepclass=B")
                && on.contains("entrykittingrepclass=A") && on.contains("entryisreplaceplanmm=false"));
    }

    @Test
    public void headerAndVersionMistakesAreRefused() {
        // Three bills: one without type, one asking for version name V9, which does not exist, and
        // one with product M-Q, which is not seeded. The V9 message joins product, version name
        // and rule R1 taken from type T1.
        String shown = importBills("{}", "{createorg: {number: 'O1'}, materialid: {number: 'M-P'}}",
                "{" + HEAD + ", version: {name: 'V9'}}", "{createorg: {number: 'O1'}, type: {number: 'T1'}, materialid: {number: 'M-Q'}}");
        assertTrue(shown, shown.contains("import bill 0 cancelled: [row 0: 请填写bom类型。"));
        assertTrue(shown, shown.contains("import bill 1 cancelled: [row 0: 不存在\"产品编码M-P+版本号V9+版本规则R1\"对应的版本号。]"));
        assertTrue(shown, shown.contains("import bill 2 cancelled: [row 0: 产品编码M-Q未找到审核可用的物料。]"));
    }

    @Test
    public void componentRulesAreChecked() {
        // Five bills, each breaking one component rule. They are: a missing entry type; stepped
        // quantity (C) on a jump-level part; steps 0–10 and 5–20, which overlap on 5–10; a setup
        // entry under type T1, which has isinsloc false; and a valid date later than the invalid
        // date. The stepped-overlap and setup errors are tagged row 0, while the entry-type,
        // jump-level and date errors are tagged row 1.
        String shown = importBills("{}", "{" + HEAD + ", entry: [{entrymaterialid: {number: 'M-C'}}]}",
                "{" + HEAD + ", entry: [{" + COMPONENT + ", entryqtytype: 'C', entryisjumplevel: true}]}",
                "{" + HEAD + ", entry: [{" + COMPONENT + ", entryqtytype: 'C', qtyentry: [{rowNum: 1, qtyentrybatchstartqty: 0, qtyentrybatchendqty: 10},"
                        + " {rowNum: 2, qtyentrybatchstartqty: 5, qtyentrybatchendqty: 20}]}]}",
                "{" + HEAD + ", entry: [{" + COMPONENT + ", setupentry: [{position: 'P1'}]}]}",
                "{" + HEAD + ", entry: [{" + COMPONENT + ", entryvaliddate: '2025-01-01 00:00:00', entryinvaliddate: '2024-01-01 00:00:00'}]}");
        assertTrue(shown, shown.contains("import bill 0 cancelled: [row 1: 请填写组件类型。]"));
        assertTrue(shown, shown.contains("import bill 1 cancelled: [row 1: 组件为跳层件，“用量类型”不能为“阶梯”。]"));
        assertTrue(shown, shown.contains("import bill 2 cancelled: [row 0: 阶梯用量批量数据重叠。]"));
        assertTrue(shown, shown.contains("import bill 3 cancelled: [row 0: BOM类型不支持安装位置，不能导入安装位置信息。]"));
        assertTrue(shown, shown.contains("import bill 4 cancelled: [row 1: 组件生效时间应小于失效时间。]"));
    }

    @Test
    public void coProductDatesAreRequiredAndOrdered() {
        // The first coproduct has no valid date. The second has equal valid and invalid dates and
        // is still refused, because the valid date must be strictly earlier.
        String shown = importBills("{}", "{" + HEAD + ", copentry: [{copentrymaterialid: {number: 'M-J'}, copentryinvaliddate: '2025-01-01 00:00:00'}]}",
                "{" + HEAD + ", copentry: [{copentrymaterialid: {number: 'M-J'}, copentryvaliddate: '2025-01-01 00:00:00', copentryinvaliddate: '2025-01-01 00:00:00'}]}");
        assertTrue(shown, shown.contains("import bill 0 cancelled: [row 0: 联副产品分录第1行“生效时间”不能为空。]"));
        assertTrue(shown, shown.contains("import bill 1 cancelled: [row 0: 联副产品生效时间必须小于失效时间。]"));
    }

    @Test
    public void aBillWithoutTypeStillLetsTheOthersBePrepared() {
        // Bill 0 is refused for its missing type. Bill 1 still has entryreplaceplan removed for
        // its blank group, so preparing later bills goes on after a refusal.
        String shown = importBills("{}", "{createorg: {number: 'O1'}, materialid: {number: 'M-P'}}",
                "{" + HEAD + ", entry: [{" + COMPONENT + ", entryreplacegroup: ' ', entryreplaceplan: {number: 'RP'}}]}");
        assertFalse(shown, shown.contains("entryreplaceplan="));
    }

    @Test
    public void aLaterStepWithoutBatchEndIsReported() {
        // Step 1 ends at 10 and step 2 starts at 10 with no end. The error reported is the empty
        // start/end message, not an overlap.
        String shown = importBills("{}", "{" + HEAD + ", entry: [{" + COMPONENT + ", entryqtytype: 'C', qtyentry: [{rowNum: 1, qtyentrybatchstartqty: 0, qtyentrybatchendqty: 10},"
                + " {rowNum: 2, qtyentrybatchstartqty: 10}]}]}");
        assertTrue(shown, shown.contains("import bill 0 cancelled: [row 0: 批量开始/批量结束不能为空。]"));
    }

    @Test
    public void aCoProductBillWithoutCreatingOrgIsChecked() {
        // There is no createorg, yet the coproduct date check still runs on the copentry row and
        // reports the empty valid date.
        String shown = importBills("{}", "{type: {number: 'T1'}, materialid: {number: 'M-P'}, copentry: [{copentrymaterialid: {number: 'M-J'}}]}");
        assertTrue(shown, shown.contains("import bill 0 cancelled: [row 0: 联副产品分录第1行“生效时间”不能为空。]"));
    }
}
