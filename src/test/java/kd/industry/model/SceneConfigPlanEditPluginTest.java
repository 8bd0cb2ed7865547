/*
 * Drives the scene configuration plan form through Host, which seeds records, opens forms, replays
 * scripted events and keeps a transcript that the assertions search. The seeded data gives flow
 * node c1 one base configuration form and one scene parameter, and gives node c2 neither, so each
 * test picks a node and checks what the plan shows for it. Child forms are found through
 * page-cache keys made of a cell id and a form id. Saved choices are read back from a
 * Base64-serialized map of ScenParamConfig keyed by cell id and scene parameter id.
 */
package kd.industry.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.industry.model.bean.ScenParamConfig;
import standin.FormView;
import standin.Host;

public class SceneConfigPlanEditPluginTest {
    /**
     * Library 1 links c1 to process node 21, whose base configuration 41 targets pdm_mftbom with a
     * required material defaulting to 40. Scene parameter 31 has one type B entry for app fmm,
     * which bos_parampublish maps to fmm_appparam, and one type A entry giving pdm_mftbom status
     * C. Group 62 belongs to parameter 99, so it must not show up for c1.
     */
    private static final String DATA = "{bos_org: [{id: 1}, {id: 2}], bd_materialmftinfo: [{id: 40}],"
            + " fmm_processplanlib: [{id: 1, nodedata_tag: '{\"c1\": {\"selectname\": \"投料\"}}', entryentity: ["
            + "{id: 11, nodeid: 'c1', processnodeid: 21, sceneparam: [{fbasedataid: 31}]}, {id: 12, nodeid: 'c2', processnodeid: 22, sceneparam: []}]}],"
            + " fmm_processplannode: [{id: 21, configobj: [{fbasedataid: {id: 41}}]}, {id: 22, configobj: []}],"
            + " fmm_baseconfigdef: [{id: 41, configobj: {id: 51, number: 'pdm_mftbom', name: '物料清单'},"
            + " entryentity: [{fieldtag: 'material', defaultvaluetxt_tag: '40', mustinputble: true}]}],"
            + " fmm_sceneparam: [{id: 31, name: '路由版本', entryentity: ["
            + "{id: 1, scenegroup: {id: 61}, configtype: 'B', configobjstr: 'fmm', fieldtag: 'isopenrouteversion', defaultvaluetxt_tag: 'true'},"
            + " {id: 2, scenegroup: {id: 61}, configtype: 'A', configobjstr: 'pdm_mftbom', fieldtag: 'status', defaultvaluetxt_tag: 'C'}]}],"
            + " fmm_scenegroup: [{id: 61, sceneparamid: 31, isdefault: true}, {id: 62, sceneparamid: 99}],"
            + " bos_parampublish: [{id: 1, appid: 'fmm', formid: 'fmm_appparam'}]}";

    /**
     * Opens a new plan and sets library 1; every other helper and most tests start from this
     * state.
     */
    private static FormView plan(Host host) {
        FormView view = host.open("fmm_sceneconfigplan", "{}");
        host.play(view, "{set: 'processplanlib', value: 1}");
        return view;
    }

    /**
     * The same flowchart select event with an empty argument clears the selection instead.
     */
    private static FormView selectNode(Host host, String cellId) {
        FormView view = plan(host);
        host.play(view, "{form: 'fmm_processplanlib', custom: 'flowchart', event: 'select', args: '" + cellId + "'}");
        return view;
    }

    /**
     * The page cache stores the child page id under keys such as c1_pdm_mftbom, and the view
     * resolves that id to the child form.
     */
    private static IFormView child(FormView view, String cacheKey) {
        return view.getView(view.getPageCache().get(cacheKey));
    }

    /**
     * Reads scenparamconfigxml_tag, which holds the whole map in Base64; a key such as c1_31
     * returns null when that node and parameter have no entry.
     */
    @SuppressWarnings("unchecked")
    private static ScenParamConfig config(FormView view, String key) {
        String tag = (String) view.getModel().getValue("scenparamconfigxml_tag");
        return ((Map<String, ScenParamConfig>) SerializationUtils.deSerializeFromBase64(tag)).get(key);
    }

    /**
     * Choosing the library embeds the flowchart, shows one label per base configuration and opens
     * each configuration form with the base values already applied, here material 40.
     */
    @Test
    public void choosingALibraryShowsItsFlowAndOneConfigPanelPerNode() {
        Host host = new Host().seed(DATA);
        FormView view = plan(host);
        assertTrue(host.transcript().contains("show form fmm_processplanlib VIEW InContainer pkId 1 in flowmageconainer"));
        assertEquals(true, view.visible("flowmageconainer"));
        assertTrue(host.transcript().contains("text labelap1 = 物料清单"));
        IFormView config = child(view, "c1_pdm_mftbom");
        assertNotNull(config);
        assertEquals(40L, ((DynamicObject) config.getModel().getValue("material")).getPkValue());
        // The custom parameters of the opened form carry the node's selectname taken from the
        // library's nodedata_tag.
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("show form pdm_mftbom ADDNEW InContainer in flexpanelap1")
                && l.contains("\"selectNodeName\":\"投料\"")));
        assertEquals("true", view.getPageCache().get("checkDataChange"));

        // Clearing the library hides both the flowchart container and the configuration container.
        host.play(view, "{set: 'processplanlib', value: null}");
        assertEquals(false, view.visible("flowmageconainer"));
        assertEquals(false, view.visible("configinfocontainer"));
    }

    /**
     * For c1, the single scene parameter fills slot 0 with a value combining cell c1, parameter 31
     * and slot index 0, while slot 1 stays empty.
     */
    @Test
    public void selectingANodeShowsItsPanelsAndSceneParameters() {
        Host host = new Host().seed(DATA);
        FormView view = selectNode(host, "c1");
        assertEquals("c1", view.getModel().getValue("selectcellid"));
        assertEquals(true, view.visible("configinfocontainer"));
        assertEquals(true, view.visible("flexpanelap1"));
        assertEquals(true, view.visible("scenepanelap0"));
        assertEquals("c1_31_0", view.getModel().getValue("node_param0"));
        assertNull(view.getModel().getValue("node_param1"));

        host.play(view, "{form: 'fmm_processplanlib', custom: 'flowchart', event: 'select', args: ''}");
        assertEquals(false, view.visible("configinfocontainer"));
    }

    /**
     * c2 has no configuration objects, so the container shows but its first configuration panel
     * stays hidden.
     */
    @Test
    public void selectingANodeWithoutConfigurationShowsNoConfigPanel() {
        Host host = new Host().seed(DATA);
        FormView view = selectNode(host, "c2");
        assertEquals(true, view.visible("configinfocontainer"));
        assertEquals(false, view.visible("flexpanelap1"));
    }

    /**
     * The slot caption is the scene parameter's name, and the group lookup lists only groups whose
     * sceneparamid is 31, so 62 is filtered out; an entry for c1_31 exists before any group is
     * chosen.
     */
    @Test
    public void aSceneParameterSlotNamesItsGroupAndNarrowsItsLookup() {
        Host host = new Host().seed(DATA);
        FormView view = selectNode(host, "c1");
        assertTrue(host.transcript().contains("caption scengroup_0 = 路由版本"));
        assertEquals(List.of(61L), host.f7(view, "scengroup_0").stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertNotNull(config(view, "c1_31"));
    }

    /**
     * Choosing group 61 opens fmm_appparam into the nested panel and pushes each entry's default:
     * true onto the app parameter, and C onto the status of the already open pdm_mftbom form.
     */
    @Test
    public void aSceneGroupOpensItsParameterFormsAndFillsTheBaseConfigs() {
        Host host = new Host().seed(DATA);
        FormView view = selectNode(host, "c1");
        host.play(view, "{set: 'scengroup_0', value: 61}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("show form fmm_appparam ADDNEW InContainer in scenepanelap00")));
        assertEquals(true, view.visible("scenepanelap00"));
        assertEquals(true, child(view, "c1_fmm_appparam").getModel().getValue("isopenrouteversion"));
        assertEquals("C", child(view, "c1_pdm_mftbom").getModel().getValue("status"));

        // Clearing the group hides the nested panels again.
        host.play(view, "{set: 'scengroup_0', value: null}");
        assertEquals(false, view.visible("scenepanelap00"));
        assertEquals(false, view.visible("scenepanelap43"));
    }

    /**
     * Saving gathers the chosen organisations, the group and the fields edited on the app
     * parameter form into the c1_31 entry; the edited value is stored as the text false, not as a
     * Boolean.
     */
    @Test
    public void savingStoresTheSceneConfiguration() {
        Host host = new Host().seed(DATA);
        FormView view = selectNode(host, "c1");
        host.play(view, "{set: 'orgfield0', value: [1, 2]}");
        host.play(view, "{set: 'scengroup_0', value: 61}");
        host.play(view, "{form: 'fmm_appparam', set: 'isopenrouteversion', value: false}");
        host.play(view, "{operation: 'save'}");
        ScenParamConfig config = config(view, "c1_31");
        assertEquals(61L, config.getScengroupId());
        assertEquals(List.of(1L, 2L), config.getOrgfields());
        assertEquals(1, config.getEntrys().size());
        assertEquals("fmm_appparam", config.getEntrys().get(0).getParamEntityId());
        assertEquals("false", config.getEntrys().get(0).getFieldSettings().get("isopenrouteversion"));
    }

    /**
     * Status A with a change triggers the save prompt on close, while the same steps with status C
     * close without it.
     */
    @Test
    public void closingAsksAboutChangesOnlyForANewPlanThatChanged() {
        Host host = new Host().seed(DATA);
        FormView view = plan(host);
        host.play(view, "{set: 'status', value: 'A'}");
        host.play(view, "{close: true}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("asks to save changes")));

        Host audited = new Host().seed(DATA);
        FormView other = plan(audited);
        audited.play(other, "{set: 'status', value: 'C'}");
        audited.play(other, "{close: true}");
        assertFalse(audited.transcript().stream().anyMatch(l -> l.startsWith("asks to save changes")));
    }
}
