/*
 * Tests the same assignment check from the auto-assign plan list. Assign with plan 5 selected is
 * cancelled with the failure message, and with no selection it runs with no check.
 */
package kd.mmc.fmm.formplugin.mftbom.autoassign;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.mmc.fmm.formplugin.mftbom.AssignSeed;
import standin.FormView;
import standin.Host;

public class AfterDoAutoAssignListPluginTest {

    @Test
    public void assignOfTheSelectedPlansIsRefused() {
        Host host = AssignSeed.host();
        FormView list = host.open("fmm_bom_autoassign_list", "{}");
        host.play(list, "{select: 'billListAp', rows: [5]}");
        host.play(list, "{item: 'tbl_assign'}");
        assertTrue(host.transcript().contains("item tbl_assign cancelled"));
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("message: 分配失败\nBOM001：组织“Plant B”下")));
    }

    /**
     * With no rows selected the item runs and no message is shown.
     */
    @Test
    public void withNoSelectionNothingIsChecked() {
        Host host = AssignSeed.host();
        host.play(host.open("fmm_bom_autoassign_list", "{}"), "{item: 'tbl_assign'}");
        assertTrue(host.transcript().contains("item tbl_assign"));
        assertFalse(host.transcript().stream().anyMatch(l -> l.startsWith("message: ")));
    }
}
