/*
 * Checks the WBS owner picker. With a project chosen it lists only members of that project's team,
 * and with no project, or a project with no team, it lists every user. Changing the project clears
 * the owner already chosen. TEAM and ids are package-visible and shared with
 * TaskResponsibleF7SelectPluginTest.
 */
package kd.pmc.pmts.formplugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class WbsResponsibleFilterPluginTest {
    /**
     * Users 1 to 3 exist, but only 1 and 3 are in project 7's team; project 8 has no team record.
     */
    static final String TEAM = "{bos_user: [{id: 1}, {id: 2}, {id: 3}], pmpd_project: [{id: 7}, {id: 8}],"
            + " pmpd_projectteam: [{id: 70, pmpdproject: 7, entryentity: [{subentryentity: [{enterprisehmresposys: 1}, {enterprisehmresposys: 3}]}]}]}";

    static List<Object> ids(List<DynamicObject> rows) {
        // Keeps the picker's row order, so assertions compare ordered lists of primary keys.
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    public void ownerPickerOffersTheProjectTeam() {
        Host host = new Host().seed(TEAM);
        FormView view = host.open("pmts_wbs", "{}");
        host.play(view, JSON.parseObject("{set: 'projectnum', value: 7}"));
        assertEquals(List.of(1L, 3L), ids(host.f7(view, "responspersonsys")));
    }

    @Test
    public void projectWithoutTeamOrNoProjectLeavesThePickerOpen() {
        Host host = new Host().seed(TEAM);
        FormView view = host.open("pmts_wbs", "{}");
        // All three users listed means no team filter was applied.
        assertEquals(3, host.f7(view, "responspersonsys").size());
        host.play(view, JSON.parseObject("{set: 'projectnum', value: 8}"));
        assertEquals(3, host.f7(view, "responspersonsys").size());
    }

    @Test
    public void changingTheProjectClearsTheOwner() {
        Host host = new Host().seed(TEAM);
        FormView view = host.open("pmts_wbs", "{}");
        host.play(view, JSON.parseObject("{set: 'projectnum', value: 7}"));
        host.play(view, JSON.parseObject("{set: 'responspersonsys', value: 1}"));
        host.play(view, JSON.parseObject("{set: 'projectnum', value: 8}"));
        assertNull(view.getModel().getValue("responspersonsys"));
    }
}
