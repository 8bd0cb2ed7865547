/*
 * Opens the purchase quota list and checks the quota category filter through the transcript. Only
 * categories whose quotasrcentity is fmm_purquota become options and the default, so category 7
 * for fmm_outsourcequota is left out.
 */
package kd.mmc.fmm.formplugin.basedata;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Host;

public class PurQuotaListFiliterPluginTest {

    private Host openList() {
        Host host = new Host().seed("{fmm_quotacategory: ["
                + "{id: 2096512425539935232, name: 'Purchase', quotasrcentity: 'fmm_purquota'},"
                + "{id: 7, name: 'Outsourcing', quotasrcentity: 'fmm_outsourcequota'}]}");
        host.open("fmm_purquota_list", "{}");
        return host;
    }

    @Test
    public void categoryFilterDefaultsToThePurchaseCategory() {
        // The filter is multi-select and defaults to the purchase category id from the seed.
        assertTrue(openList().transcript().stream().anyMatch(l -> l.startsWith("filter pmquotacategory.id multi default 2096512425539935232 ")));
    }

    @Test
    public void categoryChoicesAreThoseOfPurchaseQuotas() {
        assertTrue(openList().transcript().stream().anyMatch(l -> l.endsWith(" options [2096512425539935232]")));
    }
}
