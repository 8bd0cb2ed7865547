/*
 * Tests the check that runs when the assign item on an auto-assign plan page is clicked.
 * AssignSeed.host() supplies plan 5, whose assignment of BOM001 runs into an org problem at Plant
 * B. bar_assign is then cancelled with a failure message, while other toolbar items pass
 * unchecked.
 */
package kd.mmc.fmm.formplugin.mftbom.autoassign;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.mmc.fmm.formplugin.mftbom.AssignSeed;
import standin.FormView;
import standin.Host;

public class AfterDoAutoAssignEditPluginTest {

    @Test
    public void assignOfAPlanWithAnUnfitOrgIsRefused() {
        Host host = AssignSeed.host();
        FormView view = host.open("fmm_bom_autoassign", "{pkId: 5}");
        host.play(view, "{item: 'bar_assign', toolbar: 'tbmain'}");
        assertTrue(host.transcript().contains("item bar_assign cancelled"));
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("message: 分配失败\nBOM001：组织“Plant B”下")));
    }

    /**
     * The detail is reseeded so plan 5 assigns from org 1 with use org 2, and the structure puts
     * org 3 under org 2. With containsub false the assign proceeds. With containsub true the lower
     * org comes into the check and the assign is cancelled.
     */
    @Test
    public void subordinateOrgsAreCheckedOnlyWhenThePlanContainsThem() {
        String plantAOnly = "{bd_autoassignplandetail: [{id: 6, plan: 5, entryentity: [{id: 61, filtercondition: 7, assignorg: 1, containsub: %s, useorg: [2]}]}],"
                + "bos_org_structure: [{id: 91, org: 2, parent: 1, view: 16}, {id: 92, org: 3, parent: 2, view: 16}]}";
        Host host = AssignSeed.host().seed(String.format(plantAOnly, false));
        host.play(host.open("fmm_bom_autoassign", "{pkId: 5}"), "{item: 'bar_assign', toolbar: 'tbmain'}");
        assertTrue(host.transcript().contains("item bar_assign"));

        host = AssignSeed.host().seed(String.format(plantAOnly, true));
        host.play(host.open("fmm_bom_autoassign", "{pkId: 5}"), "{item: 'bar_assign', toolbar: 'tbmain'}");
        assertTrue("Plant B is below Plant A", host.transcript().contains("item bar_assign cancelled"));
    }

    @Test
    public void otherItemsAreNotChecked() {
        Host host = AssignSeed.host();
        host.play(host.open("fmm_bom_autoassign", "{pkId: 5}"), "{item: 'bar_save', toolbar: 'tbmain'}");
        assertFalse(host.transcript().stream().anyMatch(l -> l.startsWith("message: ")));
    }
}
