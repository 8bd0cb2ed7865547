/*
 * Checks the organisation filter the edit plugin puts on F7 pickers: a project's main-org picker
 * offers only enabled, unfrozen control units of the project-management view, while a bill without
 * a main org gets no filter. ORGS is shared with the list-plugin test.
 */
package kd.pmc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class OrgEditPluginTest {
    /** Only org 100 is an enabled, unfrozen control unit of the project-management view. */
    static final String ORGS = "{bos_org: [{id: 100, name: 'Project'}, {id: 200, name: 'Admin'}, {id: 300, name: 'Frozen'}, {id: 400, name: 'Disabled'}],"
            + " bos_org_structure: ["
            + "{id: 1, org: {id: 100, enable: true}, isctrlunit: true, isfreeze: false, view: {number: 'ProjectManageSchemeDefault'}},"
            + "{id: 2, org: {id: 200, enable: true}, isctrlunit: true, isfreeze: false, view: {number: 'AdminDefault'}},"
            + "{id: 3, org: {id: 300, enable: true}, isctrlunit: true, isfreeze: true, view: {number: 'ProjectManageSchemeDefault'}},"
            + "{id: 4, org: {id: 400, enable: false}, isctrlunit: true, isfreeze: false, view: {number: 'ProjectManageSchemeDefault'}}]}";

    /**
     * Reduces picker rows to their primary keys, so results compare as plain id lists.
     */
    static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    public void mainOrgPickerOffersProjectOrgsOnly() {
        Host host = new Host().seed(ORGS);
        FormView view = host.open("pmpd_project", "{}");
        // Org 200 belongs to another view, 300 is frozen and 400 is disabled, so only 100 passes.
        assertEquals(Arrays.asList(100L), ids(host.f7(view, "createorg")));
    }

    @Test
    public void billWithoutMainOrgGetsNoFilter() {
        Host host = new Host().seed("{pmpd_project: [{id: 1}, {id: 2}]}");
        FormView view = host.open("test_bill", "{}");
        // The plugin is attached to test_bill by hand and its listeners are registered, so the
        // project picker opens with it active; both seeded projects still come back, which shows
        // no filter was added.
        OrgEditPlugin plugin = new OrgEditPlugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        assertEquals(Arrays.asList(1L, 2L), ids(host.f7(view, "project")));
    }
}
