/*
 * Opens tasks through the Host harness and checks, from the transcript, whether the task form
 * embeds a bos_list of sfc_mromanuftech_pmc in flexpanelap, filtered to the work-order operation
 * rows whose srcbillid is that task.
 */
package kd.pmc.pmts.formplugin.bill;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Host;

public class TaskShowOrderPluginTest {
    private static final String DATA = "{pmts_task: [{id: 21, number: 'T21'}, {id: 22, number: 'T22'}],"
            + " sfc_mromanuftech: [{id: 90, billno: 'MO1', oprentryentity: [{id: 901, srcbillid: 21}, {id: 902, srcbillid: 23}, {id: 903, srcbillid: 21}]}]}";

    @Test
    public void theTaskShowsItsWorkOrderOperationsInThePanel() {
        Host host = new Host().seed(DATA);
        host.open("pmts_task", "{pkId: 21}");
        // Only 901 and 903 may appear in the filter, because 902 belongs to another task.
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("show form bos_list") && l.contains("in flexpanelap")
                && l.contains("of sfc_mromanuftech_pmc where [oprentryentity.id in [901, 903]]")));
    }

    @Test
    public void aTaskWithoutWorkOrdersShowsNoList() {
        Host host = new Host().seed(DATA);
        host.open("pmts_task", "{pkId: 22}");
        assertFalse(host.transcript().stream().anyMatch(l -> l.contains("sfc_mromanuftech_pmc")));
    }
}
