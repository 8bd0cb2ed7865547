/*
 * Drives the org parameter form fmm_bizorgparamset through a Host seeded with orgs, route-replace
 * entities, stored parameter rows and permission grants. Each test builds a Host with its own
 * grants and opens the form for one org. It then plays field changes or the saveparam operation
 * and reads back the form model, the Host transcript and the fmm_orgparamset store. The cases
 * cover loading, saving to chosen orgs, apply-to-all, refusals and the org lookup.
 */
package kd.mmc.fmm.formplugin.orgparam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.FormView;
import standin.Host;

public class OrgParamSetTplFromPluginTest {
    private static final String FORM = "fmm_bizorgparamset";
    /**
     * Orgs 1 to 3 are production orgs and org 4 is not. Org 2 already has three rows on this form,
     * and org 3 has one row on other_form only. The string stops inside the perm_grant array,
     * which host closes after appending the grants.
     */
    private static final String DATA = "{bos_org: [{id: 1, name: '一厂', fisproduce: true}, {id: 2, name: '二厂', fisproduce: true},"
            + " {id: 3, name: '三厂', fisproduce: true}, {id: 4, name: '门店', fisproduce: false}],"
            + " bos_entityobject: [{id: 'mpdm_routereplace'}, {id: 'mpdm_routereplace2'}],"
            + " perm_permitem: [{id: '0=KX5+QVF5+R', name: '参数设置'}],"
            + " fmm_orgparamset: [{id: 50, org: 2, entityid: 'fmm_bizorgparamset', number: 'routereplaceentity', value: 'mpdm_routereplace2'},"
            + " {id: 51, org: 2, entityid: 'fmm_bizorgparamset', number: 'applyallorg', value: 'false'},"
            + " {id: 52, org: 2, entityid: 'fmm_bizorgparamset', number: 'oldparam', value: 'x'},"
            + " {id: 60, org: 3, entityid: 'other_form', number: 'applyallorg', value: 'false'}],"
            + " perm_grant: [";
    /**
     * A grant with no org field. The tests rely on it allowing saves for every org.
     */
    private static final String ALL_ORGS = "{id: 1, user: 9, entity: 'fmm_bizorgparamset', permitem: '0=KX5+QVF5+R'}";

    private static Host host(String grants) {
        return new Host().seed(DATA + grants + "]}");
    }

    private static FormView open(Host host, long org) {
        // The orgparam param picks the org whose stored rows fill the form when it opens.
        return host.open(FORM, "{user: 9, params: {orgparam: " + org + "}}");
    }

    /** The stored parameters of an org on the form, as number=value. */
    private static List<String> stored(Host host, long org, String form) {
        return host.store().select("fmm_orgparamset", List.of(new QFilter("org", "=", org), new QFilter("entityid", "=", form)))
                .stream().map(row -> row.get("number") + "=" + row.get("value")).sorted().collect(Collectors.toList());
    }

    private static List<Object> mulOrgs(FormView view) {
        // Turns the mulorg multi-select value into the primary keys of its fbasedataid objects.
        return ((List<?>) view.getModel().getValue("mulorg")).stream()
                .map(row -> ((DynamicObject) ((DynamicObject) row).get("fbasedataid")).getPkValue()).collect(Collectors.toList());
    }

    @Test
    public void loadsTheOrgsStoredParametersAsTypedValues() {
        Host host = host(ALL_ORGS);
        FormView view = open(host, 2);
        // The stored text mpdm_routereplace2 comes back as a base-data object, and the text
        // 'false' comes back as a boolean.
        assertEquals("mpdm_routereplace2", ((DynamicObject) view.getModel().getValue("routereplaceentity")).getPkValue());
        assertEquals(false, view.getModel().getValue("applyallorg"));
        assertEquals(List.of(2L), mulOrgs(view));

        // applyallorg is set to true first, so the org switch can be seen to reset it to false.
        host.play(view, "{set: 'applyallorg', value: true}");
        // Org 1 has no stored rows, so switching to it loads mpdm_routereplace and false and makes
        // mulorg hold org 1 alone.
        host.play(view, "{set: 'org', value: 1}");
        assertEquals("an org without rows gets the defaults", "mpdm_routereplace",
                ((DynamicObject) view.getModel().getValue("routereplaceentity")).getPkValue());
        assertEquals(false, view.getModel().getValue("applyallorg"));
        assertEquals(List.of(1L), mulOrgs(view));
    }

    @Test
    public void savesAddsChangedAndDropsStaleRowsForEveryAuthorizedOrg() {
        Host host = host(ALL_ORGS);
        FormView view = open(host, 1);
        // Targets orgs 1 and 2 while the form still holds the defaults loaded for org 1.
        host.play(view, "{set: 'mulorg', value: [1, 2]}");
        host.play(view, "{operation: 'saveparam'}");
        assertTrue(host.transcript().contains("success: 保存成功。"));
        // Org 1 had no rows, so both values are added.
        assertEquals(List.of("applyallorg=false", "routereplaceentity=mpdm_routereplace"), stored(host, 1, FORM));
        assertEquals(List.of("applyallorg=false", "routereplaceentity=mpdm_routereplace"), stored(host, 2, FORM));
        // Row 52 holds oldparam, which this save does not write, so it is deleted as stale for org
        // 2.
        assertTrue(host.transcript().contains("deleted fmm_orgparamset#52"));
        // Row 51 already holds applyallorg=false. Only row 50, whose value changes, is written for
        // org 2.
        assertFalse("the unchanged applyallorg row of org 2 is not saved again", host.transcript().contains("saved fmm_orgparamset#51"));
        // Org 3 was not in mulorg, so nothing is written for it.
        assertEquals(List.of(), stored(host, 3, FORM));
    }

    @Test
    public void applyToAllOrgsFillsTheOtherProductionOrgsOfThisFormOnly() {
        Host host = host(ALL_ORGS);
        FormView view = open(host, 1);
        host.play(view, "{set: 'applyallorg', value: true}");
        host.play(view, "{operation: 'saveparam'}");
        // applyallorg fills the other production orgs even though mulorg holds only org 1. Unlike
        // the mulorg save above, org 2 keeps its oldparam row here.
        assertEquals(List.of("applyallorg=true", "oldparam=x", "routereplaceentity=mpdm_routereplace"), stored(host, 2, FORM));
        assertEquals(List.of("applyallorg=true", "routereplaceentity=mpdm_routereplace"), stored(host, 3, FORM));
        // Org 3's row on another form keeps its value.
        assertEquals(List.of("applyallorg=false"), stored(host, 3, "other_form"));
        // Org 4 is not a production org and gets nothing.
        assertEquals(List.of(), stored(host, 4, FORM));
    }

    @Test
    public void saveNeedsAnAuthorizedOrgAndPermissionOnEveryTarget() {
        Host host = host(ALL_ORGS);
        FormView view = open(host, 1);
        // An empty mulorg brings the "org is empty" tip and cancels the operation.
        host.play(view, "{set: 'mulorg', value: []}");
        host.play(view, "{operation: 'saveparam'}");
        assertTrue(host.transcript().toString(), host.transcript().contains("tip: 保存失败，组织为空。"));
        assertTrue(host.transcript().contains("operation saveparam cancelled"));

        // A Host with no grants: the tip names org 1 and the permission item.
        host = host("");
        view = open(host, 1);
        host.play(view, "{operation: 'saveparam'}");
        assertTrue(host.transcript().contains("tip: 无组织“一厂”的“参数设置”权限。"));
        assertTrue(host.transcript().contains("operation saveparam cancelled"));

        // This grant covers org 1 only. With targets 1 and 2 the whole save is cancelled, and not
        // even org 1 gets rows.
        host = host("{id: 1, user: 9, org: 1, entity: 'fmm_bizorgparamset', permitem: '0=KX5+QVF5+R'}");
        view = open(host, 1);
        host.play(view, "{set: 'mulorg', value: [1, 2]}");
        host.play(view, "{operation: 'saveparam'}");
        assertTrue(host.transcript().contains("operation saveparam cancelled"));
        assertEquals(List.of(), stored(host, 1, FORM));
    }

    @Test
    public void authorizedOrgsArePickedFromProductionOrgs() {
        Host host = host(ALL_ORGS);
        FormView view = open(host, 1);
        // The F7 lookup for mulorg lists production orgs 1 to 3 and leaves out org 4.
        List<DynamicObject> rows = host.f7(view, "mulorg");
        assertEquals(List.of(1L, 2L, 3L), rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }
}
