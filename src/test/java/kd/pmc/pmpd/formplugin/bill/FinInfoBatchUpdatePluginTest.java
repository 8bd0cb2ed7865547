/*
 * Checks the batch-update dialog for finance fields of projects or WBS: it writes the chosen
 * accounting org, currency, exchange-rate table and fee carry method to the given ids, passes
 * values down to related WBS and tasks, and returns success or a failure message to its parent.
 * The dialog helper opens it for an entity and an id list, fills all four fields and clicks OK.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class FinInfoBatchUpdatePluginTest {
    /**
     * Project 1 already has org 101 and currency 2, project 2 has none. WBS 31 belongs to project
     * 1 and 32 has org 101; tasks 41 to 43 hang on WBS 31 to 33, and bd_wbs 33 holds org 101
     * though pmts_wbs 33 does not.
     */
    private static final String DATA = "{bos_org: [{id: 100}, {id: 101}], bd_currency: [{id: 1}, {id: 2}], bd_exratetable: [{id: 5}],"
            + " pmpd_project: [{id: 1, accountorg: 101, currency: 2, isinvoice: true, costcarrymethod: 'B'}, {id: 2}],"
            + " bd_project: [{id: 1, isinvoice: true}, {id: 2}],"
            + " pmts_wbs: [{id: 31, projectnum: 1}, {id: 32, accountingorg: {id: 101}}, {id: 33}],"
            + " bd_wbs: [{id: 31, projectnum: 1}, {id: 33, accountingorg: {id: 101}}], pmts_task: [{id: 41, wbs: 31}, {id: 42, wbs: 32}, {id: 43, wbs: 33}]}";

    private static Host dialog(String entity, String ids) {
        // the material requirement tables are no form's: they stay on H2
        Host host = new Host().seed(DATA).sql("create table if not exists t_pmts_materialreqlist (fwbsid bigint, faccountorgid bigint)",
                "create table if not exists t_pmts_matreqlist_detail (fentrywbsid bigint, faccountorgid bigint)");
        // The ids text is spliced as given into the params, so "[]" passes an empty list.
        FormView view = host.open("fmm_batchupdfield", "{params: {entitynumber: '" + entity + "', ids: " + ids + "}}");
        host.play(view, "{set: 'accountorg', value: 100}");
        host.play(view, "{set: 'currency', value: 1}");
        host.play(view, "{set: 'exratetable', value: 5}");
        host.play(view, "{set: 'feecarrymethod', value: 'A'}");
        host.play(view, "{click: 'btnok'}");
        return host;
    }

    @Test
    public void projectsTakeTheFinanceInfoAndTheirWbsTheCurrency() {
        Host host = dialog("pmpd_project", "[1, 2]");
        // For projects the invoice field is hidden and currency is required.
        assertTrue(host.transcript().containsAll(List.of("visible isinvoice = false", "mustinput currency = true", "return to parent: success",
                "close fmm_batchupdfield")));
        DynamicObject kept = host.store().load("pmpd_project", 1L);
        // Project 1 keeps its existing org 101 and currency 2, while the exchange table and fee
        // method are overwritten.
        assertEquals(101L, kept.getLong("accountorg"));
        assertEquals(2L, kept.getLong("currency"));
        assertEquals(5L, kept.getLong("exratetable"));
        assertEquals("A", kept.get("feecarrymethod"));
        // the dialog hides isinvoice and costcarrymethod for projects: they stay
        assertEquals(true, kept.get("isinvoice"));
        assertEquals("B", kept.get("costcarrymethod"));
        // Project 2 had no org and takes 100, and its bd_project copy takes currency 1.
        assertEquals(100L, host.store().load("pmpd_project", 2L).getLong("accountorg"));
        assertEquals(1L, host.store().load("bd_project", 2L).getLong("currency"));
        // project 1's WBS take the project's currency and the dialog's exchange rate table
        for (String wbs : List.of("pmts_wbs", "bd_wbs")) {
            // Both fields are read into one list so they are compared together.
            assertEquals(List.of(2L, 5L), List.of(host.store().load(wbs, 31L).getLong("currency"), host.store().load(wbs, 31L).getLong("exratetable")));
        }
        // WBS 32 has no projectnum, so its currency is never set and reads 0.
        assertEquals(0L, host.store().load("pmts_wbs", 32L).getLong("currency"));
    }

    @Test
    public void wbsWithoutAnOrgTakeItDownToTheirTasks() {
        Host host = dialog("pmts_wbs", "[31, 32]");
        // For WBS the currency field is hidden and not required.
        assertTrue(host.transcript().containsAll(List.of("visible currency = false", "mustinput currency = false", "return to parent: success")));
        assertEquals(100L, host.store().load("pmts_wbs", 31L).getLong("accountingorg"));
        // WBS 31 had no org and takes 100, while WBS 32 keeps its 101.
        assertEquals(101L, host.store().load("pmts_wbs", 32L).getLong("accountingorg"));
        assertEquals(100L, host.store().load("bd_wbs", 31L).getLong("accountingorg"));
        // Task 41 under WBS 31 takes the new org; task 42 under WBS 32, which already had one,
        // stays at 0.
        assertEquals(100L, host.store().load("pmts_task", 41L).getLong("accountorg"));
        assertEquals(0L, host.store().load("pmts_task", 42L).getLong("accountorg"));
    }

    @Test
    public void wbsWhoseBaseCopyHasAnOrgStillTakeItDownToTheirTasks() {
        Host host = dialog("pmts_wbs", "[33]");
        // Only the bd_wbs copy of WBS 33 has an org, and task 43 still receives the dialog's org.
        assertEquals(100L, host.store().load("pmts_task", 43L).getLong("accountorg"));
    }

    @Test
    public void noIdsTipsAndAFailureIsReturned() {
        Host host = dialog("pmpd_project", "[]");
        // Empty ids give a tip and leave the dialog open.
        assertTrue(host.transcript().contains("tip: 未找到需要更新的数据。"));
        assertFalse(host.transcript().contains("close fmm_batchupdfield"));
        Host failed = new Host().seed(DATA);
        FormView view = failed.open("fmm_batchupdfield", "{params: {entitynumber: 'pmts_wbs', ids: [31]}}");
        // OK with no field filled returns a message that starts with the batch-update failure
        // prefix.
        failed.play(view, "{click: 'btnok'}");
        assertTrue(failed.transcript().stream().anyMatch(l -> l.startsWith("return to parent: 批量更新失败：")));
    }
}
