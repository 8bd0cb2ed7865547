/*
 * Exercises the scene group dialog opened from a scene parameter. The parent passes the parameter
 * id, and a save is refused when another group of the same parameter is already the default. A
 * successful save hands the saved record back and closes the dialog.
 */
package kd.industry.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class ScenegroupEditPluginTest {
    /**
     * Group 1 is already the default of parameter 5; group 2 belongs to parameter 6, which has no
     * default.
     */
    private static final String DATA = "{fmm_scenegroup: [{id: 1, sceneparamid: 5, isdefault: true}, {id: 2, sceneparamid: 6, isdefault: false}]}";
    private static final String TIP = "tip: 该场景参数定义已存在默认场景类别，无法重复设置。";

    @Test
    public void theSceneParameterIsPresetAsUnchangedData() {
        Host host = new Host();
        // The parameter key is spelled senceparamid while the field is sceneparamid; the preset
        // value must not mark the model as changed.
        FormView view = host.open("fmm_scenegroup", "{params: {senceparamid: 5}}");
        assertEquals(5L, view.getModel().getValue("sceneparamid"));
        assertFalse(view.getModel().getDataChanged());

        // Without that parameter the field stays null.
        FormView bare = host.open("fmm_scenegroup", "{}");
        assertNull(bare.getModel().getValue("sceneparamid"));
    }

    /**
     * A new group for parameter 5 marked default clashes with group 1, so the tip is shown, the
     * save is cancelled and the dialog stays open.
     */
    @Test
    public void aSecondDefaultForTheSameSceneParameterIsRefused() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("fmm_scenegroup", "{params: {senceparamid: 5}}");
        host.play(view, "{set: 'isdefault', value: true}");
        host.play(view, "{operation: 'save'}");
        assertTrue(host.transcript().contains(TIP));
        assertTrue(host.transcript().contains("operation save cancelled"));
        assertFalse(view.isClosed());
    }

    @Test
    public void theDefaultMaySaveAgainAndOtherParametersAreFree() {
        Host host = new Host().seed(DATA);
        // Re-saving group 1, the existing default, must not count as a clash with itself.
        host.play(host.open("fmm_scenegroup", "{pkId: 1}"), "{operation: 'save'}");
        FormView other = host.open("fmm_scenegroup", "{pkId: 2}");
        host.play(other, "{set: 'isdefault', value: true}");
        host.play(other, "{operation: 'save'}");
        assertFalse(host.transcript().contains(TIP));
        assertEquals(true, host.store().load("fmm_scenegroup", 2L).get("isdefault"));
    }

    @Test
    public void theSavedRecordGoesBackToTheParent() {
        Host host = new Host();
        FormView view = host.open("fmm_scenegroup", "{params: {senceparamid: 7}}");
        host.play(view, "{set: 'name', value: 'G'}");
        host.play(view, "{operation: 'save'}");
        // The returned object carries the new id and parameter 7 from the opening parameters.
        DynamicObject returned = (DynamicObject) view.returnData();
        assertTrue(returned.getLong("id") != 0L);
        assertEquals(7L, returned.get("sceneparamid"));
        assertTrue(view.isClosed());
    }

    @Test
    public void aFailedSaveKeepsTheDialogOpen() {
        Host host = new Host();
        FormView view = host.open("fmm_scenegroup", "{}");
        // A failed save returns nothing and leaves the dialog open.
        host.play(view, "{operation: 'save', success: false}");
        assertNull(view.returnData());
        assertFalse(view.isClosed());
    }
}
