/*
 * Checks two actions of the pdm_route_list list by reading the Host transcript. The COSTROUTELOG
 * item opens the pdm_costbomsynclog list filtered to the pdm_eco and pdm_route modules. The
 * paramset operation opens fmm_bizorgparamset as a modal form with one org id in its orgparam
 * param.
 */
package kd.mmc.fmm.formplugin.processroute;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class FMMProcessRouteListPluginTest {
    /**
     * Each test appends the org id and the closing brace to this prefix.
     */
    private static final String SHOWN = "show form fmm_bizorgparamset ADDNEW Modal params {orgparam=";

    @Test
    public void costLogItemOpensTheRouteAndEcoSyncLog() {
        Host host = new Host();
        FormView list = host.open("pdm_route_list", "{}");
        host.play(list, "{item: 'COSTROUTELOG'}");
        assertTrue(host.transcript().toString(),
                host.transcript().contains("show form bos_list ADDNEW of pdm_costbomsynclog where [moduler in [pdm_eco, pdm_route]]"));
    }

    @Test
    public void paramSetOpensTheOrgParametersOfTheFilteredOrg() {
        Host host = new Host();
        FormView list = host.open("pdm_route_list", "{}");
        // With two org ids in the filter, the first one, 7, is passed.
        host.play(list, "{filter: 'useorg.id', value: ['7', '8']}");
        host.play(list, "{operation: 'paramset'}");
        assertTrue(host.transcript().toString(), host.transcript().contains(SHOWN + "7}"));
    }

    @Test
    public void verifiedOrgComesBeforeTheFilter() {
        Host host = new Host();
        FormView list = host.open("pdm_route_list", "{}");
        host.play(list, "{filter: 'useorg.id', value: ['7']}");
        // A verifyOrg value in the page cache is used ahead of the filter value 7.
        list.getPageCache().put("verifyOrg", "9");
        host.play(list, "{operation: 'paramset'}");
        assertTrue(host.transcript().toString(), host.transcript().contains(SHOWN + "9}"));
    }

    @Test
    public void withoutANumericOrgTheFormGetsZero() {
        Host host = new Host();
        FormView list = host.open("pdm_route_list", "{}");
        // The first call has no filter and the second has a non-numeric one. Both pass 0, so the
        // same line must appear exactly twice.
        host.play(list, "{operation: 'paramset'}");
        host.play(list, "{filter: 'useorg.id', value: ['abc']}");
        host.play(list, "{operation: 'paramset'}");
        assertTrue(host.transcript().toString(), host.transcript().stream().filter(l -> l.equals(SHOWN + "0}")).count() == 2);
    }
}
