/*
 * Tests check that each device keeps only one main project on the pmpd_project form. Setting
 * ismain when another project of the same device is already main is expected to ask a YesNo
 * question. Yes clears the other project's stored flag; No puts the field back to false. P1 is
 * main for device 10, P2 shares device 10, and P3 is alone on device 11.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class ProjectMainPluginTest {
    private static final String DATA = "{pmpd_device: [{id: 10}, {id: 11}], pmpd_project: ["
            + "{id: 1, devices: 10, ismain: true}, {id: 2, devices: 10, ismain: false}, {id: 3, devices: 11, ismain: false}]}";
    /**
     * The prompt is compared with contains, so it must match character for character, including
     * the final question mark.
     */
    private static final String PROMPT = "confirm [ismain] YesNo: 当前检修设备已经存在主项目，更新主项目后无法撤回，是否继续?";

    @Test
    public void yesMovesTheMainFlagFromTheOtherProject() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmpd_project", "{pkId: 2}");
        host.play(view, "{set: 'ismain', value: true}");
        assertTrue(host.transcript().contains(PROMPT));
        host.play(view, "{confirm: 'ismain', result: 'Yes'}");
        assertEquals(false, host.store().load("pmpd_project", 1L).get("ismain"));
        assertEquals(true, view.getModel().getValue("ismain"));
    }

    @Test
    public void noKeepsTheOtherMainProject() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmpd_project", "{pkId: 2}");
        host.play(view, "{set: 'ismain', value: true}");
        host.play(view, "{confirm: 'ismain', result: 'No'}");
        assertEquals(false, view.getModel().getValue("ismain"));
        assertEquals(true, host.store().load("pmpd_project", 1L).get("ismain"));
    }

    @Test
    public void noPromptWithoutAnotherMainProjectForTheDevice() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmpd_project", "{pkId: 3}");
        // P3 has no rival on device 11, and P1 is the main project itself, so neither turning P3
        // on nor turning P1 off and on again may raise the prompt.
        host.play(view, "{set: 'ismain', value: true}");
        FormView own = host.open("pmpd_project", "{pkId: 1}");
        host.play(own, "{set: 'ismain', value: false}");
        host.play(own, "{set: 'ismain', value: true}");
        assertFalse(host.transcript().contains(PROMPT));
    }
}
