/*
 * Checks the project change bill. Without a licence it does not open. Past that check, the plug-in
 * is built by hand on a test bill of the same entity and its events are called directly.
 * afterBindData locks conentpanel while a status A draft has no project number. afterCreateNewData
 * draws the project named in the custom params through a fixed conversion rule, copying fields by
 * the rule's field map, taking one lock per drawn project and caching its attachments without
 * duplicate uids. Without the rule it reports an error and copies nothing.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.EventObject;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class ProjectChangeEditPluginTest {
    /**
     * The rule maps number to pnumber and copies name and createorg across. The two attachments of
     * project 1 share uid u1.
     */
    private static final String DATA = "{bos_org: [{id: 100}], pmpd_project: [{id: 1, number: 'P1', name: 'Boiler', createorg: 100}],"
            + " botp_convertrule: [{id: 1373966951746897920, fieldmap: [{target: 'pnumber', source: 'number'}, {target: 'name', source: 'name'},"
            + " {target: 'createorg', source: 'createorg'}]}],"
            + " bos_attachment: [{id: 1, entity: 'pmpd_project', billid: 1, panel: 'attachmentpanel', uid: 'u1', name: 'plan.pdf'},"
            + " {id: 2, entity: 'pmpd_project', billid: 1, panel: 'attachmentpanel', uid: 'u1', name: 'plan.pdf'}]}";

    @Test
    public void changeBillIsRefusedWithoutLicence() {
        Host host = new Host();
        assertNull(host.open("pmpd_changeproject", "{}"));
        assertTrue(host.transcript().get(0).startsWith("open pmpd_changeproject cancelled: "));
    }

    /** Behind the licence check: a new change bill of the same entity, with the plug-in's events after preOpenForm. */
    private static ProjectChangeEditPlugin behindTheCheck(FormView view) {
        ProjectChangeEditPlugin plugin = new ProjectChangeEditPlugin();
        plugin.setView(view);
        return plugin;
    }

    @Test
    public void draftWithoutProjectNumberLocksTheContent() {
        Host host = new Host();
        FormView view = host.open("pmpd_changeproject_test", "{}");
        ProjectChangeEditPlugin plugin = behindTheCheck(view);
        // Status A with no pnumber locks the panel. Once pnumber is set, the second bind unlocks
        // it.
        view.getModel().setValue("status", "A");
        plugin.afterBindData(new EventObject(view));
        view.getModel().setValue("pnumber", "P1");
        plugin.afterBindData(new EventObject(view));
        assertTrue(host.transcript().containsAll(java.util.List.of("enable conentpanel = false", "enable conentpanel = true")));
    }

    @Test
    public void projectIsDrawnIntoTheChangeBillWithItsAttachments() {
        // wholeconvert in the change bill's parameters selects whole-bill conversion.
        Host host = new Host().seed(DATA).seed("{bos_billparameter: [{id: 1, entity: 'pmpd_changeproject', wholeconvert: true}]}");
        FormView view = host.open("pmpd_changeproject_test", "{}");
        // afterCreateNewData reads the project id from the custom params, so it must be put there
        // first.
        view.getFormShowParameter().getCustomParams().put("project", 1L);
        behindTheCheck(view).afterCreateNewData(new EventObject(view));
        assertEquals("P1", view.getModel().getValue("pnumber"));
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("createorg")).getPkValue());
        // whole-bill conversion draws the project once: one lock
        assertEquals(1, host.transcript().stream().filter(l -> l.startsWith("saved botp_datamutex#")).count());
        // The attachments are cached under TampAttCache plus the page id. The two seeded rows
        // share uid u1, yet it occurs once: a single occurrence splits the text into two pieces,
        // and 2 minus 1 gives 1.
        String cached = view.getPageCache().get("TampAttCache" + view.getPageCache().getPageId());
        assertEquals(1, cached.split("u1", -1).length - 1);
        // The form also carries ReleaseConvertDataMutexPlugin among its custom plug-ins.
        assertTrue(view.getFormShowParameter().custPlugins().contains("kd.bos.form.plugin.botp.ReleaseConvertDataMutexPlugin"));
    }

    @Test
    public void withoutRuleTheReportShowsAndNothingIsDrawn() {
        Host host = new Host().seed("{pmpd_project: [{id: 1, number: 'P1'}]}");
        FormView view = host.open("pmpd_changeproject_test", "{}");
        view.getFormShowParameter().getCustomParams().put("project", 1L);
        behindTheCheck(view).afterCreateNewData(new EventObject(view));
        // Without the rule row, the error names the rule id and pnumber stays null.
        assertTrue(host.transcript().contains("error: no conversion rule 1373966951746897920"));
        assertNull(view.getModel().getValue("pnumber"));
    }
}
