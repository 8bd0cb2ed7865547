/*
 * Checks how the report method code drives the reportbystd box on the task type form. 1009 ticks
 * and enables it, 1008 clears and disables it while it stays visible, 1010 also hides it, and 1011
 * leaves it alone.
 */
package kd.mmc.fmm.formplugin.basedata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class TaskTypeDefEditPluginTest {

    @Test
    public void reportMethodDrivesReportByStd() {
        Host host = new Host();
        FormView view = host.open("fmm_tasktypedef", "{}");

        host.play(view, "{set: 'reportmethod', value: '1009'}");
        assertEquals(true, view.getModel().getValue("reportbystd"));
        assertEquals(true, view.enabled("reportbystd"));
        assertEquals(true, view.visible("reportbystd"));

        host.play(view, "{set: 'reportmethod', value: '1008'}");
        assertEquals(false, view.getModel().getValue("reportbystd"));
        assertEquals(false, view.enabled("reportbystd"));
        assertEquals(true, view.visible("reportbystd"));

        host.play(view, "{set: 'reportmethod', value: '1010'}");
        assertEquals(false, view.getModel().getValue("reportbystd"));
        assertEquals(false, view.enabled("reportbystd"));
        assertEquals(false, view.visible("reportbystd"));

        // Counting transcript lines shows that 1011 adds only the line of the set itself.
        int shown = host.transcript().size();
        host.play(view, "{set: 'reportmethod', value: '1011'}");
        assertEquals("any other code changes nothing but the code itself", shown + 1, host.transcript().size());
    }
}
