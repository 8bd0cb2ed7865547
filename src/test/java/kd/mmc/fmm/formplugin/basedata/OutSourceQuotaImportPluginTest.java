/*
 * Replays imports of outsourcing quota bills and checks the transcript for each bill's outcome.
 * Procedures are accepted only from organisations that the bill's organisation reaches through a
 * 02 relation, and only when enabled. The quota category falls back to the default when missing,
 * and a named category must exist and be enabled. Errors are gathered per row and cancel only
 * their own bill, so the import goes on with the next bill.
 */
package kd.mmc.fmm.formplugin.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class OutSourceQuotaImportPluginTest {
    /**
     * Org 1 reaches org 2 with view type 02 and org 3 with 01; P1 is enabled in org 2, P2 belongs
     * to org 3 and P3 is disabled. Category 002 adds the procedure dimension, 001 is the default
     * and OFF is disabled.
     */
    private static final String DATA = "{bos_org: [{id: 1, number: 'O1'}],"
            + " bos_org_biz_relation: [{id: 1, fromorg: 1, toorg: 2, toviewtype: '02'}, {id: 2, fromorg: 1, toorg: 3, toviewtype: '01'}],"
            + " mpdm_workprocedure: [{id: 1, number: 'P1', useorg: 2, enable: true}, {id: 2, number: 'P2', useorg: 3, enable: true},"
            + " {id: 3, number: 'P3', useorg: 2, enable: false}],"
            + " fmm_quotacategory: [{id: 1, number: 'GXWWPE-001', isdefault: true, enable: true, condimensionjson: '[\"material\"]'},"
            + " {id: 2, number: 'GXWWPE-002', isdefault: false, enable: true, condimensionjson: '[\"material\",\"procedure\"]'},"
            + " {id: 3, number: 'OFF', isdefault: false, enable: false, condimensionjson: '[]'}]}";
    private static final String ORG = "org: {importprop: 'number', number: 'O1'}";

    /**
     * Returns the whole transcript as one string so each assertion can match substrings and print
     * it on failure.
     */
    private static String importBills(String bills) {
        Host host = new Host().seed(DATA);
        FormView view = host.open("fmm_outsourcequota", "{}");
        host.play(view, "{import: [" + bills + "]}");
        return String.join("\n", host.transcript());
    }

    private static String procedure(String number) {
        return "procedure: {importprop: 'number', number: '" + number + "'}";
    }

    /**
     * P1 belongs to org 2, reached through the 02 relation, so the bill passes with its procedure
     * intact.
     */
    @Test
    public void preloadedProceduresOfThePurchaseOrgsAreAccepted() {
        String shown = importBills("{" + ORG + ", quotacategory: {importprop: 'number', number: 'GXWWPE-002'},"
                + " entryentity: [{" + procedure("P1") + "}]}");
        assertTrue(shown, shown.contains("import bill 0: {")
                && shown.contains("procedure={importprop=number, number=P1}"));
    }

    @Test
    public void missingCategoryBecomesTheDefaultAndProceduresAreCleared() {
        // With no category the default 001 is filled in and the procedure is cleared to null, so
        // P2 raises no error here.
        String shown = importBills("{" + ORG + ", entryentity: [{" + procedure("P2") + "}]}");
        assertTrue(shown, shown.contains("quotacategory={importprop=number, number=GXWWPE-001}"));
        assertTrue(shown, shown.contains("procedure=null"));
    }

    @Test
    public void procedureOutsideThePurchaseOrgsOrDisabledIsRefused() {
        // P2 fails because org 3 is linked only through 01 and P3 because it is disabled, and both
        // rows are reported together.
        String shown = importBills("{" + ORG + ", quotacategory: {importprop: 'number', number: 'GXWWPE-002'},"
                + " entryentity: [{" + procedure("P2") + "}, {" + procedure("P3") + "}]}");
        assertTrue(shown, shown.contains("import bill 0 cancelled: [row 0: 工序“P2”不是采购组织已审核可用的工序,"
                + " row 1: 工序“P3”不是采购组织已审核可用的工序]"));
    }

    @Test
    public void procedureQuotaNeedsAProcedureOnEveryEntry() {
        // Category 002 carries the procedure dimension, so the empty second row cancels the bill.
        String shown = importBills("{" + ORG + ", quotacategory: {importprop: 'number', number: 'GXWWPE-002'},"
                + " entryentity: [{" + procedure("P1") + "}, {}]}");
        assertTrue(shown, shown.contains("import bill 0 cancelled: [row 1: 配额类型为工序委外配额时，工序必须录入。]"));
    }

    @Test
    public void disabledCategoryAndReversedDatesCancelOnlyTheirBill() {
        // Bill 0 names the disabled category, bill 1 has an effect date one day after its expiry
        // date, and bill 2 has its dates in order, so only the first two are cancelled.
        String shown = importBills("{" + ORG + ", quotacategory: {importprop: 'number', number: 'OFF'}},"
                + " {" + ORG + ", entryentity: [{effectdate: '2019-01-01', expirydate: '2018-12-31'}]},"
                + " {" + ORG + ", entryentity: [{effectdate: '2018-01-01', expirydate: '2018-12-31'}]}");
        assertTrue(shown, shown.contains("import bill 0 cancelled: [row 0: 配额类型不存在或已禁用，无法导入。]"));
        assertTrue(shown, shown.contains("import bill 1 cancelled: [row 0: 生效日期须小于失效日期。]"));
        assertTrue(shown, shown.contains("import bill 2: {"));
    }

    @Test
    public void billWithoutOrgDoesNotStopTheImport() {
        String shown = importBills("{entryentity: []}, {" + ORG + ", entryentity: [{" + procedure("P1") + "}]}");
        // The first bill has no organisation, yet both bills reach the import line, giving a count
        // of 2.
        assertEquals(shown, 2, shown.split("import bill \\d: \\{").length - 1);
    }
}
