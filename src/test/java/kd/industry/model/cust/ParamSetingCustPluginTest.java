/*
 * Checks the plugin that pre-fills an app parameter form from the settingparam JSON and shows only
 * the configured fields and the panels around them. A field key may carry an entry prefix, as in
 * entry.defaultorg, and defaults come from defaultvalue_tag or from defaultvalue.
 */
package kd.industry.model.cust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class ParamSetingCustPluginTest {
    /**
     * defaultorg is given as entry.defaultorg and is still read back as defaultorg; nosuchfield
     * has no match on the form and must not break opening.
     */
    private static final String SHOW = "{custPlugins: ['kd.industry.model.cust.ParamSetingCustPlugin'], params: {settingparam: '"
            + "{\"baseDataConfigs\": [{\"fieldtag\": \"isopenrouteversion\", \"defaultvalue_tag\": \"true\"},"
            + " {\"fieldtag\": \"entry.defaultorg\", \"defaultvalue_tag\": \"1\"}, {\"fieldtag\": \"remark\", \"defaultvalue\": \"R\"},"
            + " {\"fieldtag\": \"nosuchfield\"}]}'}}";

    @Test
    public void theConfiguredDefaultsArePreFilled() {
        Host host = new Host().seed("{bos_org: [{id: 1}]}");
        FormView view = host.open("fmm_appparam", SHOW);
        assertEquals(true, view.getModel().getValue("isopenrouteversion"));
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("defaultorg")).getPkValue());
        assertEquals("R", view.getModel().getValue("remark"));
        // repvalidemode is not configured, so it keeps no value.
        assertNull(view.getModel().getValue("repvalidemode"));
    }

    @Test
    public void onlyTheConfiguredFieldsAndTheirPanelsAreShown() {
        Host host = new Host().seed("{bos_org: [{id: 1}]}");
        FormView view = host.open("fmm_appparam", SHOW);
        assertEquals(true, view.visible("isopenrouteversion"));
        assertEquals(true, view.visible("defaultorg"));
        // routepanel and paramspanel are shown because they contain configured fields.
        assertEquals(true, view.visible("routepanel"));
        assertEquals(true, view.visible("paramspanel"));
        assertEquals(false, view.visible("repvalidemode"));
    }

    @Test
    public void theFormNeedsItsSettings() {
        Host host = new Host();
        FormView view = host.open("fmm_appparam", "{custPlugins: ['kd.industry.model.cust.ParamSetingCustPlugin']}");
        assertTrue(host.transcript().contains("error: baseconfig_param is null"));
        // Without settings the visibility of remark is never set, so it reads null rather than
        // false.
        assertNull(view.visible("remark"));
    }
}
