/*
 * Opens the resource list mpdm_resource_list as user 7 under a chosen login org and checks how the
 * use-org filter is built. Its options are the orgs where user 7 holds a grant on mpdm_resource,
 * that have the fisproduce property tied to org function '05' for that entity, and that are
 * enabled in org view 16. The org in effect is kept in the page cache as the create and verify
 * org.
 */
package kd.pmc.pmts.formplugin.gantt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class GanttListMainOrgPluginTest {
    /** User 7 may view resources in orgs 1, 2 and 3; orgs 1, 2 and 4 are production orgs; org 3 is disabled in the view. */
    private static final String SEED = "{perm_grant: [{id: 1, user: 7, org: 1, entity: 'mpdm_resource', permitem: '47150e89000000ac'},"
            + "  {id: 2, user: 7, org: 2, entity: 'mpdm_resource', permitem: '47150e89000000ac'},"
            + "  {id: 3, user: 7, org: 3, entity: 'mpdm_resource', permitem: '47150e89000000ac'}],"
            + " bos_org: [{id: 1, name: 'HQ', fisproduce: true}, {id: 2, name: 'Plant', fisproduce: true}, {id: 3, name: 'Shop'},"
            + "  {id: 4, name: 'Other', fisproduce: true}],"
            + " bos_org_structure: [{id: 11, org: {id: 1}, view: {id: 16}, isctrlunit: true, enable: true},"
            + "  {id: 12, org: {id: 2}, view: {id: 16}, isctrlunit: true, enable: true}, {id: 13, org: {id: 3}, view: {id: 16}, isctrlunit: true, enable: false},"
            + "  {id: 14, org: {id: 4}, view: {id: 16}, isctrlunit: true, enable: true}, {id: 15, org: {id: 2}, view: {id: 17}, isctrlunit: true, enable: true}],"
            + " bd_basedataview: [{id: 1, basedata: 'mpdm_resource', useorgfunc: '05'}], bos_org_function: [{id: 1, number: '05', property: 'fisproduce'}],"
            + " mpdm_resource: [{id: 50, number: 'R1', useorg: 1}]}";

    private static FormView open(Host host, long org) {
        return host.seed(SEED).open("mpdm_resource_list", "{user: 7, org: " + org + "}");
    }

    @Test
    public void useOrgChoicesArePermittedEnabledOrgsOfTheFunction() {
        Host host = new Host();
        host.play(open(host, 2), "{filterF7: 'useorg.name'}");
        // Org 3 is granted but disabled in view 16, and org 4 has fisproduce but no grant, so the
        // options are [1, 2] with login org 2 as the default; the org F7 applies the same id list.
        assertTrue(host.transcript().contains("filter useorg.name single required default 2 options [1, 2]"));
        assertTrue(host.transcript().contains("filter F7 useorg.name -> bos_org where [id in [1, 2]]: [1, 2]"));
    }

    @Test
    public void loginOrgIsTheDefaultWhenAllowedElseTheFirst() {
        Host host = new Host();
        FormView view = open(host, 2);
        // Login org 2 is among the options, so it is cached as both the create and the verify org.
        assertEquals("2", view.getPageCache().get("createOrg"));
        assertEquals("2", view.getPageCache().get("verifyOrg"));
        assertEquals("useorg", view.getPageCache().get("mainOrgField"));
        assertEquals("[\"useorg.name\"]", view.getPageCache().get("needFilterFields"));
        // Login org 4 is not among the options, so the first option, org 1, is used instead.
        FormView other = open(new Host(), 4);
        assertEquals("1", other.getPageCache().get("createorg"));
    }

    @Test
    public void searchedOrgIsRemembered() {
        Host host = new Host();
        FormView view = open(host, 2);
        // Picking org 1 in the filter replaces the cached org 2 under both keys, and the filter
        // itself is stored under customfilter.
        host.play(view, "{filter: 'useorg.name', value: ['1']}");
        assertEquals("1", view.getPageCache().get("createOrg"));
        assertEquals("1", view.getPageCache().get("verifyOrg"));
        assertTrue(view.getPageCache().get("customfilter").contains("useorg.name"));
    }
}
