/*
 * Covers the assistant project manager form: its user picker keeps users whose usertype is '1',
 * its org picker keeps project-management orgs, and a record referenced by a project locks the
 * manager and org fields. Records 5 and 6 differ only in that project 7 refers to 5.
 */
package kd.pmc.pmpd.formplugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class AsstProjectManagerInfoPluginTest {
    private static final String DATA = "{bos_user: [{id: 1, usertype: '1'}, {id: 2, usertype: '2'}],"
            + " bos_org: [{id: 10}, {id: 11}],"
            + " bos_org_structure: [{id: 1, org: {id: 10, enable: true}, isctrlunit: true, isfreeze: false, view: {id: 1, number: 'ProjectManageSchemeDefault'}}],"
            + " pmpd_asstprojectmanager: [{id: 5, number: 'A-5', pjmguser: 1, createorg: 10}, {id: 6, number: 'A-6', pjmguser: 1, createorg: 10}],"
            + " pmpd_project: [{id: 7, pmpd_asstprojectmanager: {id: 5}}]}";

    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    public void managerPickerOffersUsersOfTypeOne() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmpd_asstprojectmanager", "{}");
        // User 2 has usertype '2' and is dropped.
        assertEquals(List.of(1L), ids(host.f7(view, "pjmguser")));
    }

    @Test
    public void orgPickerOffersTheProjectManagementOrgs() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmpd_asstprojectmanager", "{}");
        // Org 11 has no structure row in the project-management view, so only 10 is offered.
        assertEquals(List.of(10L), ids(host.f7(view, "mulpjmgorg")));
    }

    @Test
    public void aReferencedRecordLocksManagerAndOrg() {
        Host host = new Host().seed(DATA);
        FormView used = host.open("pmpd_asstprojectmanager", "{pkId: 5}");
        assertEquals(false, used.enabled("pjmguser"));
        assertEquals(false, used.enabled("createorg"));
        FormView free = host.open("pmpd_asstprojectmanager", "{pkId: 6}");
        // For an unreferenced record no enabled state is set at all, so the view reports null
        // rather than true.
        assertNull(free.enabled("pjmguser"));
    }
}
