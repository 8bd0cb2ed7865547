/*
 * Checks the list plugin's main-org filter on the project list: it must be a single, required
 * choice whose options are the same project orgs the edit picker allows. Creating a new project is
 * blocked with an error when no org can be chosen.
 */
package kd.pmc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class OrgListPluginTest {

    @Test
    public void mainOrgFilterIsOneRequiredProjectOrg() {
        Host host = new Host().seed(OrgEditPluginTest.ORGS);
        FormView list = host.open("pmpd_project_list", "{}");
        assertTrue(host.transcript().contains("filter createorg.id single required options [100]"));
        // The scheme's filter list is also limited to the number field.
        assertTrue(host.transcript().contains("scheme filters [number]"));
        assertEquals(Arrays.asList(100L), OrgEditPluginTest.ids(host.filterF7(list, "createorg.id")));

        // With org 100 selectable, the new button goes through without being cancelled.
        host.play(list, "{item: 'tblnew'}");
        assertTrue(host.transcript().contains("item tblnew"));
    }

    @Test
    public void newIsBlockedWhenNoOrgCanBeChosen() {
        Host host = new Host().seed("{bos_org: [{id: 200, name: 'Admin'}]}");
        FormView list = host.open("pmpd_project_list", "{}");
        host.play(list, "{item: 'tblnew'}");
        // Org 200 is the only org and has no structure row, so the filter has no value and the new
        // item is cancelled after the error.
        assertTrue(host.transcript().contains("error: 因为createorg.id为空值无法新增。"));
        assertTrue(host.transcript().contains("item tblnew cancelled"));
    }
}
