/*
 * Exercises the resource scheme bill form through Host: the status param it is opened with decides
 * whether it can be edited, and a save hands the record's key and a changed flag back to the
 * caller before closing. Each test builds its own Host and seeds fmm_resourcescheme where needed.
 * It then opens a FormView, replays events with play, and reads control state, return data and the
 * stored record.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class ResourceSchemeBillEditTest {

    @Test
    public void onlyDraftsCanBeEdited() {
        // Status 'C' locks the time entry and both toolbar items and hides the button panel;
        // enabled and visible read false only because the form set them so.
        FormView audited = new Host().open("fmm_resourcescheme", "{params: {status: 'C'}}");
        assertEquals(false, audited.enabled("timebillentry"));
        assertEquals(false, audited.enabled("advconbaritemap"));
        assertEquals(false, audited.enabled("advconbaritemap1"));
        assertEquals(false, audited.visible("buttonap"));

        FormView draft = new Host().open("fmm_resourcescheme", "{params: {status: 'A'}}");
        // For a draft both read null, meaning the form never set the control's state, so it keeps
        // its default.
        assertNull(draft.enabled("timebillentry"));
        assertNull(draft.visible("buttonap"));
    }

    @Test
    public void saveReturnsTheRuleAndWhetherItChanged() {
        Host host = new Host().seed("{fmm_resourcescheme: [{id: 5, name: 'Day shift'}]}");
        FormView changed = host.open("fmm_resourcescheme", "{pkId: 5, params: {status: 'A'}}");
        host.play(changed, "{set: 'name', value: 'Night shift'}");
        host.play(changed, "{operation: 'save'}");
        assertEquals(Map.of("pkValue", 5L, "isChange", "true"), changed.returnData());
        assertTrue(changed.isClosed());
        assertEquals("Night shift", host.store().load("fmm_resourcescheme", 5L).get("name"));

        // Reopening record 5 loads the name saved above and saves it with no edit, so isChange is
        // "false" while pkValue still comes back.
        FormView unchanged = host.open("fmm_resourcescheme", "{pkId: 5, params: {status: 'A'}}");
        host.play(unchanged, "{operation: 'save'}");
        assertEquals(Map.of("pkValue", 5L, "isChange", "false"), unchanged.returnData());
    }

    @Test
    public void aFailedSaveKeepsTheFormOpen() {
        Host host = new Host().seed("{fmm_resourcescheme: [{id: 5, name: 'Day shift'}]}");
        FormView view = host.open("fmm_resourcescheme", "{pkId: 5, params: {status: 'A'}}");
        // With success false the save fails, so nothing is returned and the view stays open.
        host.play(view, "{operation: 'save', success: false}");
        assertNull(view.returnData());
        assertFalse(view.isClosed());
    }
}
