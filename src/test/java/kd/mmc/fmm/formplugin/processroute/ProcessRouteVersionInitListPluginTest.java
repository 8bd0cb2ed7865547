/*
 * Walks the versioninit flow of pdm_route_list. The org selector returns the chosen orgs, and orgs
 * that already have init rows are reported as blocked. The remaining orgs go to the rule selector
 * pdm_routeversionsel, and closing that selector writes fmm_routeversioninit rows. selectOrgs
 * plays the operation and the selector close; each test then checks the transcript or the store.
 */
package kd.mmc.fmm.formplugin.processroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class ProcessRouteVersionInitListPluginTest {
    /**
     * Org 1 has an init row in status '2' and org 2 one in status '1'; the messages treat them as
     * finished and in progress. Org 5 is not a production org.
     */
    private static final String DATA = "{bos_org: [{id: 1, name: '一厂', fisproduce: true}, {id: 2, name: '二厂', fisproduce: true},"
            + " {id: 3, name: '三厂', fisproduce: true}, {id: 4, name: '四厂', fisproduce: true}, {id: 5, name: '门店', fisproduce: false}],"
            + " fmm_routeversioninit: [{id: 1, org: 1, status: '2'}, {id: 2, org: 2, status: '1'}]}";

    private static FormView selectOrgs(Host host, String isAllOrg, String orgIds) {
        FormView view = host.open("pdm_route_list", "{}");
        host.play(view, "{operation: 'versioninit'}");
        // The close data carries isallorg and the comma-separated selectorgids exactly as the
        // caller gives them.
        host.play(view, "{closed: 'versioninit_selectorg', data: {isallorg: '" + isAllOrg + "', selectorgids: '" + orgIds + "'}}");
        return view;
    }

    @Test
    public void initialisesTheOrgsLeftAfterTheConfirm() {
        Host host = new Host().seed(DATA);
        // With isallorg '1' the production orgs 1 to 4 are taken and org 5 is left out. Orgs 1 and
        // 2 are blocked by their init rows, which leaves 3 and 4.
        FormView view = selectOrgs(host, "1", "");
        assertTrue(host.transcript().contains("show form pdm_routeversionorgsel ADDNEW Modal params {bizorgid=0}"));
        // Both blocked orgs are listed in one YesNo confirm that asks whether to go on with the
        // other orgs.
        assertTrue(host.transcript().contains("confirm [sureorgdatas] YesNo: 组织“一厂”已完成初始化，不允许重复执行。"
                + "组织“二厂”已在执行中，不允许进行操作。继续对其他组织进行初始化操作吗？"));
        host.play(view, "{confirm: 'sureorgdatas', result: 'Yes'}");
        assertTrue(host.transcript().contains("show form pdm_routeversionsel ADDNEW Modal params {orgids=[3, 4]}"));
        // Closing the rule selector with rules 7,8 writes one row per org. In this Host the new
        // ids are 100001 and 100002, and the second row belongs to org 4.
        host.play(view, "{closed: 'pdm_routeversionsel', data: {ruleid: '7,8', orgids: '[3, 4]'}}");
        assertEquals("1", host.store().load("fmm_routeversioninit", 100001L).get("status"));
        assertEquals(4L, host.store().load("fmm_routeversioninit", 100002L).getLong("org"));
        assertEquals("7,8", host.store().load("fmm_routeversioninit", 100002L).get("ruleid"));
    }

    @Test
    public void freshOrgsGoStraightToTheRuleSelector() {
        Host host = new Host().seed(DATA);
        // Explicitly chosen orgs with no init rows skip the confirm.
        selectOrgs(host, "0", "3,4");
        assertFalse(host.transcript().toString(), host.transcript().toString().contains("confirm"));
        assertTrue(host.transcript().contains("show form pdm_routeversionsel ADDNEW Modal params {orgids=[3, 4]}"));
    }

    @Test
    public void noOrgLeftOnlyTellsWhy() {
        Host host = new Host().seed(DATA);
        // When every chosen org is blocked, only a tip is shown and the rule selector never opens.
        selectOrgs(host, "0", "1,2");
        assertTrue(host.transcript().contains("tip: 组织“一厂”已完成初始化，不允许重复执行。组织“二厂”已在执行中，不允许进行操作。"));
        assertFalse(host.transcript().toString(), host.transcript().toString().contains("pdm_routeversionsel"));

        host = new Host().seed(DATA);
        // An empty explicit selection gets the "no business org data" tip.
        selectOrgs(host, "0", "");
        assertTrue(host.transcript().contains("tip: 未获取到业务组织数据，无法进行初始化。"));
    }
}
