/*
 * Checks that the task form limits both its header owner picker and its row resource picker to the
 * chosen project's team, and that changing the project clears every person picked. TEAM and ids
 * are shared with WbsResponsibleFilterPluginTest, so project 7's team is users 1 and 3 out of
 * users 1 to 3.
 */
package kd.pmc.pmts.formplugin.base;

import static kd.pmc.pmts.formplugin.base.WbsResponsibleFilterPluginTest.TEAM;
import static kd.pmc.pmts.formplugin.base.WbsResponsibleFilterPluginTest.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import standin.FormView;
import standin.Host;

public class TaskResponsibleF7SelectPluginTest {

    @Test
    public void headerAndResourcePickersOfferTheProjectTeam() {
        Host host = new Host().seed(TEAM);
        FormView view = host.open("pmts_task", "{}");
        host.play(view, JSON.parseObject("{set: 'projectnum', value: 7}"));
        // Both pickers offer only users 1 and 3, the members of project 7's team, and leave out
        // user 2.
        assertEquals(List.of(1L, 3L), ids(host.f7(view, "responspersonsys")));
        assertEquals(List.of(1L, 3L), ids(host.f7(view, "hsusersys")));
    }

    @Test
    public void changingTheProjectClearsThePeopleOnEveryRow() {
        Host host = new Host().seed(TEAM);
        FormView view = host.open("pmts_task", "{}");
        view.getModel().createNewEntryRow("hmresourcesentity");
        view.getModel().createNewEntryRow("hmresourcesentity");
        host.play(view, JSON.parseObject("{set: 'projectnum', value: 7}"));
        host.play(view, JSON.parseObject("{set: 'responspersonsys', value: 1}"));
        host.play(view, JSON.parseObject("{set: 'hsusersys', value: 1, row: 0}"));
        host.play(view, JSON.parseObject("{set: 'hsusersys', value: 3, row: 1}"));
        // Switching to project 8, which has no team, empties the header owner and the person on
        // both rows, not only the row last edited.
        host.play(view, JSON.parseObject("{set: 'projectnum', value: 8}"));
        assertNull(view.getModel().getValue("responspersonsys"));
        assertNull(view.getModel().getValue("hsusersys", 0));
        assertNull(view.getModel().getValue("hsusersys", 1));
    }
}
