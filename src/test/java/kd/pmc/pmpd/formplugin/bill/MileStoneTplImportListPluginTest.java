/*
 * Checks that the partial-import list of milestone templates refuses to open a row, whether by a
 * double-click on the grid or through the number hyperlink.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class MileStoneTplImportListPluginTest {

    @Test
    public void rowsDoNotOpenByDoubleClickOrHyperlink() {
        Host host = new Host().seed("{pmpd_milestonetpl: [{id: 1, number: 'TPL1', status: 'C'}]}");
        FormView list = host.open("pmpd_milestonetpl_partimp_list", "{}");
        host.play(list, "{dblclick: 'billlistap', row: 1}");
        host.play(list, "{dblclick: 'number', row: 1}");
        assertTrue(host.transcript().contains("open row 1 by billlistap cancelled"));
        assertTrue(host.transcript().contains("open row 1 by number cancelled"));
        // Both open attempts are cancelled and no form is shown.
        assertEquals(0, host.transcript().stream().filter(l -> l.startsWith("show form")).count());
    }
}
