/*
 * Checks the project change application form. Without a licence its open is cancelled and returns
 * null. Past that check, the form's project picker offers only projects marked changeneedapply.
 * The second test opens another bill and wires the plug-in by hand, with setView before
 * registerListener so the listener binds to that view.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class ProjChangeApplyEditPluginTest {

    @Test
    public void openIsRefusedWithoutLicence() {
        Host host = new Host();
        assertNull(host.open("pmpd_changeprojectapply", "{}"));
        assertTrue(host.transcript().get(0).startsWith("open pmpd_changeprojectapply cancelled: "));
    }

    @Test
    public void projectPickerOffersProjectsThatNeedAnApplication() {
        Host host = new Host().seed("{pmpd_project: [{id: 1, changeneedapply: true}, {id: 2, changeneedapply: false}]}");
        // behind the licence check: the events after preOpenForm, on a bill with the same project field
        FormView view = host.open("test_bill", "{}");
        ProjChangeApplyEditPlugin plugin = new ProjChangeApplyEditPlugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        // Project 2 has changeneedapply false, so only id 1 is offered.
        List<Object> ids = host.f7(view, "project").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(List.of(1L), ids);
    }
}
