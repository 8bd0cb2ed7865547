/*
 * Checks the plugin that shapes a base-data form from a JSON list of field settings passed as the
 * settingparam form parameter. Each entry names a field and may give a default, a lock or a
 * required flag, and only listed fields stay visible. When the form has a createorg field, a
 * multi-select copy named mulcreateorg is added to headpanel and filled from the
 * semicolon-separated default. A missing settingparam is reported as an error.
 */
package kd.industry.model.cust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.MulBasedataEdit;
import standin.FormView;
import standin.Host;

public class ConfigCustPluginTest {
    private static final String DATA = "{bos_org: [{id: 1}, {id: 2}], bd_materialmftinfo: [{id: 40}]}";
    /**
     * createorg lists ids 1 and 2 and is locked, material defaults to 40 and is required, status
     * defaults to A, and number uses a plain defaultvalue rather than a _tag value.
     */
    private static final String SHOW = "{custPlugins: ['kd.industry.model.cust.ConfigCustPlugin'], params: {settingparam: '{\"baseDataConfigs\": ["
            + "{\"fieldtag\": \"createorg\", \"defaultvalue_tag\": \"1;2\", \"islock\": true},"
            + " {\"fieldtag\": \"material\", \"defaultvalue_tag\": \"40\", \"mustinputble\": true},"
            + " {\"fieldtag\": \"status\", \"defaultvalue_tag\": \"A\"}, {\"fieldtag\": \"number\", \"defaultvalue\": \"BOM-1\"}]}'}}";

    @Test
    public void theCreatingOrgGetsAMandatoryMultiSelectCopy() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pdm_mftbom", SHOW);
        // The copy is a MulBasedataEdit and required; its rows keep the order of the list, so 1;2
        // gives ids 1 then 2.
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("add control mulcreateorg to headpanel")));
        assertTrue(view.getControl("mulcreateorg") instanceof MulBasedataEdit);
        assertEquals(true, view.mustInput("mulcreateorg"));
        DynamicObjectCollection orgs = (DynamicObjectCollection) view.getModel().getValue("mulcreateorg");
        assertEquals(List.of(1L, 2L), orgs.stream().map(r -> r.get("fbasedataid_id")).collect(Collectors.toList()));
    }

    /**
     * The original createorg is hidden and disabled, material stays enabled but required, status
     * is not required, and unlisted controls such as querycondition and titleapanel are hidden
     * while headpanel remains.
     */
    @Test
    public void onlyTheConfiguredFieldsAreShownLockedRequiredAndDefaulted() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pdm_mftbom", SHOW);
        assertEquals(true, view.visible("material"));
        assertEquals(true, view.visible("headpanel"));
        assertEquals(false, view.visible("createorg"));
        assertEquals(false, view.visible("querycondition"));
        assertEquals(false, view.visible("titleapanel"));
        assertEquals(false, view.enabled("createorg"));
        assertEquals(true, view.enabled("material"));
        assertEquals(true, view.mustInput("material"));
        assertEquals(false, view.mustInput("status"));
        assertEquals(40L, ((DynamicObject) view.getModel().getValue("material")).getPkValue());
        assertEquals("A", view.getModel().getValue("status"));
        assertEquals("BOM-1", view.getModel().getValue("number"));
    }

    @Test
    public void aFormWithoutCreatingOrgGetsNoCopy() {
        Host host = new Host();
        // fmm_appparam has no createorg, so no control is added; even with an empty settings
        // object the unlisted remark is hidden.
        FormView view = host.open("fmm_appparam", "{custPlugins: ['kd.industry.model.cust.ConfigCustPlugin'], params: {settingparam: '{}'}}");
        assertFalse(host.transcript().stream().anyMatch(l -> l.startsWith("add control")));
        assertEquals(false, view.visible("remark"));
    }

    @Test
    public void theFormNeedsItsSettings() {
        Host host = new Host();
        host.open("pdm_mftbom", "{custPlugins: ['kd.industry.model.cust.ConfigCustPlugin']}");
        // Without settingparam the plugin only logs the error.
        assertTrue(host.transcript().contains("error: baseconfig_param is null"));
    }
}
