/*
 * Checks that a new project template takes its project manager from the assistant manager record
 * that lists its org. Org 100 is listed for user 5, so opening with org 100 sets pjmanagersys to
 * user 5. Switching createorg to 101, which no record lists, clears the field.
 */
package kd.pmc.pmpd.formplugin.tpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class ProjectTplPluginTest {
    private static final String DATA = "{bos_org: [{id: 100}, {id: 101}], bos_user: [{id: 5}],"
            + " pmpd_asstprojectmanager: [{id: 1, pjmguser: 5, mulpjmgorg: [{fbasedataid: 100}]}]}";

    @Test
    public void newTemplateTakesItsOrgsProjectManagerAndAnOrgWithoutOneClearsIt() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmpd_projecttpl", "{org: 100}");
        assertEquals(5L, ((DynamicObject) view.getModel().getValue("pjmanagersys")).getPkValue());
        host.play(view, "{set: 'createorg', value: 101}");
        assertNull(view.getModel().getValue("pjmanagersys"));
    }
}
