/*
 * Feeds route bills into the import of the pdm_route form and reads the Host transcript. There
 * each bill is printed either with its completed fields or as cancelled with its list of errors.
 * importRoutes builds a fresh Host for each call, adds any extra seeds, plays one import with the
 * given option and returns the transcript as one string. The tests cover version-name lookup,
 * filling of units and process rows, header and sequence rules, and activity defaults.
 */
package kd.mmc.fmm.formplugin.processroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import org.junit.Before;
import org.junit.Test;

import kd.mmc.fmm.common.constants.RouteConst;
import standin.FormView;
import standin.Host;

public class RouteImportPlugInTest {
    /**
     * Only org 1 has isopenrouteversion set, under the app numbered fmm. The three V1 versions of
     * rule R1 differ in scope: 70 belongs to material M1, 71 to group G1, and 72 to neither.
     */
    private static final String DATA = "{bos_org: [{id: 1, number: 'O1', name: '一厂'}, {id: 2, number: 'O2', name: '二厂'}],"
            + " bos_devportal_bizapp: [{id: 10, number: 'fmm'}], bos_appparameter: [{id: 1, appid: '10', org: 1, isopenrouteversion: true}],"
            + " bd_material: [{id: 5, number: 'M1', status: 'C', enable: true, baseunit: {id: 7, number: 'PCS', name: '件'}}],"
            + " bd_materialcontrolgroup: [{id: 6, number: 'G1', status: 'C', enable: true}],"
            + " bd_bomversion_new: ["
            + "{id: 70, name: 'V1', type: 'B', status: 'C', enable: true, material: {id: 5, number: 'M1'}, materialgroup: 0, bomversionrule: {number: 'R1'}},"
            + "{id: 71, name: 'V1', type: 'B', status: 'C', enable: true, material: 0, materialgroup: {id: 6, number: 'G1'}, bomversionrule: {number: 'R1'}},"
            + "{id: 72, name: 'V1', type: 'B', status: 'C', enable: true, material: 0, materialgroup: 0, bomversionrule: {number: 'R1'}}]}";
    /**
     * Header shared by most bills: route RT1 created by org O1, given by number and name.
     */
    private static final String HEAD = "number: 'RT1', createorg: {number: 'O1', name: '一厂'}, ";
    /**
     * One process sequence row, so that bills not about sequences pass the sequence rules.
     */
    private static final String SEQ = ", entryentity: [{processseq: '1'}]";

    /** The import fills the other lookup maps anew for each batch; versions stay from one batch to the next. */
    @Before
    public void clearVersions() {
        RouteConst.routeVerMap.clear();
    }

    private static String importRoutes(String bills, String option, String... seeds) {
        Host host = new Host().seed(DATA);
        for (String seed : seeds) {
            host.seed(seed);
        }
        FormView view = host.open("pdm_route", "{}");
        // OrderedField keeps each object's keys in the order written, and the option object is
        // passed through as is.
        host.play(view, JSON.parseObject("{import: [" + bills + "], option: " + option + "}", Feature.OrderedField));
        // Transcript lines are joined with newlines, so one contains check can match inside any
        // single printed line.
        return String.join("\n", host.transcript());
    }

    @Test
    public void versionNamesResolveInTheirMaterialGroupOrGeneralScope() {
        String version = "routeversion: {name: 'V1'}, routeversionrule: {number: 'R1'}, processentry: [{operationdesc: 'd'}]" + SEQ;
        String shown = importRoutes("{" + HEAD + "processtype: 'A', material: {number: 'M1'}, " + version + "},"
                + " {" + HEAD + "processtype: 'B', unit: {number: 'PCS'}, materialgroup: {number: 'G1'}, " + version + "},"
                + " {" + HEAD + "processtype: 'C', unit: {number: 'PCS'}, " + version + "},"
                + " {number: 'RT2', createorg: {number: 'O2', name: '二厂'}, processtype: 'C', unit: {number: 'PCS'}, version: {name: 'old'}, "
                + version + "}", "{}");
        // Bill 0 has material M1 and takes version 70. Bills 1 and 2 take 71 through group G1 and
        // 72 with neither, and each version is marked importprop=id.
        assertTrue(shown, shown.contains("import bill 0: {") && shown.contains("routeversion={name=V1, id=70, importprop=id}"));
        assertTrue(shown, shown.contains("routeversion={name=V1, id=71, importprop=id}"));
        assertTrue(shown, shown.contains("routeversion={name=V1, id=72, importprop=id}"));
        // Bill 3 comes from O2, which has no route version switch, so routeversion,
        // routeversionrule and version disappear from the printed bill.
        assertTrue("an org without route versions drops the version columns",
                shown.contains("import bill 3: {number=RT2, createorg={number=O2, name=二厂}, processtype=C, unit={number=PCS}, processentry="));
    }

    /** The work centre is given by number in one process row and by name in the other. */
    @Test
    public void completesUnitsProcessRowsAndDropsRepeatedSequences() {
        // The extra seed adds operation OP1, control strategy ST1 with machining type A, and work
        // centre WC1, which uses ST1 and has one activity row ACT1.
        String shown = importRoutes("{" + HEAD + "processtype: 'A', material: {number: 'M1'},"
                + " processentry: [{operation: {number: 'OP1'}, workcenter: {number: 'WC1'}}, {operationdesc: 'd', workcenter: {name: '一车间'}}],"
                + " entryentity: [{processseq: '1'}, {processseq: '1'}, {processseq: '2', processseqtype: 'B'}]}", "{importtype: 'new'}",
                "{mpdm_workprocedure: [{id: 20, number: 'OP1', name: '车削'}],"
                + " mpdm_proctrlstrategy: [{id: 30, number: 'ST1', name: '策略', machiningtype: 'A'}],"
                + " mpdm_workcentre: [{id: 40, number: 'WC1', name: '一车间', processstrategy: 30, processactivetable: [{processqty: 2,"
                + " processnumber: {number: 'ACT1', name: '加工', processstage: 'S1'}}]}]}");
        // The header unit is filled from the base unit of material M1.
        assertTrue(shown, shown.contains("unit={number=PCS, name=件}"));
        // The first process row takes its description from OP1's name, takes the material unit as
        // head and operation unit, and takes its strategy and machining type from WC1.
        assertTrue(shown, shown.contains("operationdesc=车削, headunit={number=PCS, name=件}, operationunit={number=PCS, name=件},"
                + " oprctrlstrategy={number=ST1, name=策略}, machiningtype=A, actentryentity=[{"));
        // The second row names WC1 only by its name and still gets the same values.
        assertTrue(shown, shown.contains("{operationdesc=d, workcenter={name=一车间}, headunit={number=PCS, name=件},"
                + " operationunit={number=PCS, name=件}, oprctrlstrategy={number=ST1, name=策略}, machiningtype=A, actentryentity=[{"));
        // Activity rows come from WC1's activity table: the activity, its stage, and its quantity
        // as baseqty.
        assertTrue(shown, shown.contains("activity={number=ACT1, name=加工}") && shown.contains("activtyprocessstage=S1")
                && shown.contains("baseqty=2"));
        // The second row with sequence 1 is dropped as a repeat, while sequence 2 keeps its type.
        assertTrue(shown, shown.contains("entryentity=[{processseq=1}, {processseq=2, processseqtype=B}]"));
    }

    /** RT1 is under an open change in org O1; RT2's change is audited, so it is done. */
    @Test
    public void headerRulesCancelTheRoute() {
        String shown = importRoutes("{" + HEAD + "processtype: 'A', processentry: [{operationdesc: 'd'}]" + SEQ + "},"
                + " {number: 'RT3', createorg: {number: 'O1', name: '一厂'}, ismainprocess: true, routereplacenum: 'R01', processtype: 'B',"
                + " processentry: [{}]" + SEQ + "},"
                + " {number: 'RT2', createorg: {number: 'O1', name: '一厂'}, processtype: 'A', processentry: [{operationdesc: 'd'}]" + SEQ + "}",
                "{}", "{pdm_route: [{id: 80, number: 'RT1', createorg: 1}, {id: 81, number: 'RT2', createorg: 1}],"
                + " pdm_eco: [{id: 90, status: 'B', route: {number: 'RT1', createorg: {number: 'O1'}}},"
                + " {id: 91, status: 'C', route: {number: 'RT2', createorg: {number: 'O1'}}}]}");
        // Bill 0 (RT1) is refused while change 90 is still open.
        assertTrue(shown, shown.contains("import bill 0 cancelled: [请先完成工艺路线“编码：RT1”的工程变更，再进行操作。]"));
        // Bill 2 (RT2) goes through, since its change 91 is done.
        assertTrue(shown, shown.contains("import bill 2: {number=RT2"));
        // Bill 1 collects every error at once: a main route with a replacement number, a type-B
        // route with no base unit, and a process row with neither description nor code.
        assertTrue(shown, shown.contains("import bill 1 cancelled: [主工艺路线不允许录入替代号。, row 0: 工艺路线为物料组或通用时，必须导入基本单位。,"
                + " 请录入“工序说明”或“工序编码”。]"));
    }

    @Test
    public void aRouteUnderChangeIsRefusedForAnOrgGivenByNumberAlone() {
        // Here createorg has only a number and no name, and the open change is still found.
        String shown = importRoutes("{number: 'RT1', createorg: {number: 'O1'}, processtype: 'A', processentry: [{operationdesc: 'd'}]" + SEQ + "}",
                "{}", "{pdm_route: [{id: 80, number: 'RT1', createorg: 1}], pdm_eco: [{id: 90, status: 'B', route: {number: 'RT1', createorg: {number: 'O1'}}}]}");
        assertTrue(shown, shown.contains("import bill 0 cancelled: [请先完成工艺路线“编码：RT1”的工程变更，再进行操作。]"));
    }

    @Test
    public void blankActivityCellsTakeTheWorkCentresActivityAndFormulas() {
        // An activity cell with an empty number counts as blank and is filled from WC1's first
        // activity, together with its two formulas.
        String shown = importRoutes("{" + HEAD + "processtype: 'A', material: {number: 'M1'},"
                + " processentry: [{operationdesc: 'd', workcenter: {number: 'WC1'}, actentryentity: [{activity: {number: ''}}]}]" + SEQ + "}", "{}",
                "{mpdm_workcentre: [{id: 40, number: 'WC1', name: '一车间', processactivetable: [{processqty: 2, processnumber: {number: 'ACT1', name: '加工'},"
                + " activeformula: {number: 'F1', name: '实际'}, reportformula: {number: 'F2', name: '报工'}}]}]}");
        // activeformula fills standardformula and reportformula fills standardformula1. The
        // activity keeps the number only.
        assertTrue(shown, shown.contains("activity={number=ACT1}") && shown.contains("standardformula={number=F1, name=实际}")
                && shown.contains("standardformula1={number=F2, name=报工}"));
    }

    @Test
    public void sequenceRowsMustFollowTheSequenceRules() {
        // Main sequence 1 has a reference. Sequence 2 of type C refers to 3 rather than the main
        // 1. Sequence 3 has no type. Row x has a non-numeric number, output 0 and input 12345.
        String shown = importRoutes("{" + HEAD + "processtype: 'C', unit: {number: 'PCS'}, processentry: [{operationdesc: 'd'}],"
                + " entryentity: [{processseq: '1', reference: '2'}, {processseq: '2', processseqtype: 'C', reference: '3'},"
                + " {processseq: '3'}, {processseq: 'x', processseqtype: 'B', output: '0', input: '12345'}]}", "{}");
        // All messages come in one entry in row order. Row x's output and input errors come before
        // its number error.
        assertTrue(shown, shown.contains("import bill 0 cancelled: [主序列“参照序列”、“并行关系”、“转入工序”、“转出工序”必须为空，请修改。"
                + "“序列类型”为替代序列，其“参照序列”必须是主序列“1”，请修改。工序序列分录序列“3”，序列类型不能为空，请修改。"
                + "工序序列“x”下转出工序“0”不合法，请输入4位或4位以内的正整数。"
                + "工序序列“x”下转入工序“12345”不合法，请输入4位或4位以内的正整数。工序序列的序列号“x”不合法，请输入正整数。]"));
    }

    @Test
    public void versionNameNeedsARuleAndAKnownVersion() {
        // Bill 0 names version V1 without a rule. Bill 1 names V2, which no BOM version of M1
        // under R1 carries.
        String shown = importRoutes("{" + HEAD + "processtype: 'A', material: {number: 'M1'}, routeversion: {name: 'V1'},"
                + " processentry: [{operationdesc: 'd'}]" + SEQ + "},"
                + " {" + HEAD + "processtype: 'A', material: {number: 'M1'}, routeversion: {name: 'V2'}, routeversionrule: {number: 'R1'},"
                + " processentry: [{operationdesc: 'd'}]" + SEQ + "}", "{}");
        assertTrue(shown, shown.contains("import bill 0 cancelled: [row 0: 工艺路线版本规则为空，无法按工艺路线版本名称导入。]"));
        assertTrue(shown, shown.contains("import bill 1 cancelled: [row 0: 不存在“物料加版本号加版本规则”对应的版本号。]"));
    }
}
