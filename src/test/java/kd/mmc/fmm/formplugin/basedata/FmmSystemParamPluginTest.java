/*
 * Tests the system parameter form's route version switch for organisation 1. Ticking the switch
 * first checks existing routes that have versions and the organisation's fmm_routeversioninit
 * record, then asks for confirmation. Yes saves the switch and starts the initialisation, and No
 * unticks it. The seeded route list is left open so each test can add routes and further entities,
 * and storedSwitch reads the saved value back from the app parameter cache.
 */
package kd.mmc.fmm.formplugin.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import standin.FormView;
import standin.Host;

public class FmmSystemParamPluginTest {
    /**
     * App fmm has id 10, and the default enabled type B version rule supplies RV-B to the prompt.
     */
    private static final String DATA = "{bos_org: [{id: 1, name: '一厂'}], bos_devportal_bizapp: [{id: 10, number: 'fmm', orgfunc: '01'}],"
            + " bd_bomversionrule_new: [{id: 1, number: 'RV-B', type: 'B', isdefault: true, enable: true}],"
            + " pdm_route: [{id: 1, number: 'R1', createorg: 1, status: 'A'}";
    /**
     * The prompt names organisation 1 and rule RV-B, so it changes if either seed changes.
     */
    private static final String PROMPT = "confirm [isopenrouteversion] YesNo: 您勾选了“工艺路线版本管理”，将对当前组织“一厂”"
            + "对应的工艺路线按照默认版本规则“RV-B”进行初始化操作，并且本参数设置将自动保存，确定执行吗？";

    /** The data with more routes, closed by "]", and more entities. */
    private static Host host(String more) {
        // The appended brace closes the whole seed, so the argument must itself end the route
        // list.
        return new Host().seed(DATA + more + "}");
    }

    private static FormView tick(Host host) {
        FormView view = host.open("fmm_sysparam", "{params: {orgid: 1}}");
        host.play(view, "{set: 'isopenrouteversion', value: true}");
        return view;
    }

    /**
     * Looks up app id 10, the id of fmm in the seed, for organisation 1; null means nothing was
     * saved.
     */
    private static Object storedSwitch() {
        AppParam param = new AppParam();
        param.setAppId("10");
        param.setOrgId(1L);
        return SystemParamServiceHelper.loadAppParameterFromCache(param).get("isopenrouteversion");
    }

    @Test
    public void yesSavesTheSwitchAndStartsTheInitialisation() {
        Host host = host("]");
        FormView view = tick(host);
        assertTrue(host.transcript().toString(), host.transcript().contains(PROMPT));
        host.play(view, "{confirm: 'isopenrouteversion', result: 'Yes'}");
        assertEquals(true, storedSwitch());
        // Yes creates an initialisation record with status 1 and operation key
        // openRtVersionSystemParam, and the box stays ticked.
        DynamicObject init = host.store().load("fmm_routeversioninit", 100002L);
        assertEquals("1", init.get("status"));
        assertEquals("openRtVersionSystemParam", init.get("opkey"));
        assertEquals(true, view.getModel().getValue("isopenrouteversion"));
    }

    @Test
    public void noUnticksTheBoxAndSavesNothing() {
        Host host = host("]");
        FormView view = tick(host);
        host.play(view, "{confirm: 'isopenrouteversion', result: 'No'}");
        assertEquals(false, view.getModel().getValue("isopenrouteversion"));
        // No leaves the cache without a value and writes no save line.
        assertEquals(null, storedSwitch());
        assertFalse(host.transcript().toString(), host.transcript().toString().contains("saved"));
    }

    @Test
    public void validationModeChangeDropsTheCachedMode() {
        Host host = host("]");
        FormView view = host.open("fmm_sysparam", "{params: {orgid: 1}}");
        host.play(view, "{set: 'repvalidemode', value: 'B'}");
        // The cached validation mode is keyed per organisation, here fmm_repvalidemode_1, and is
        // removed when the mode changes.
        assertTrue(host.transcript().contains("cache mmc-fmm-sysparamcache: removed fmm_repvalidemode_1"));
    }

    @Test
    public void oldRoutesNeedTheirInitialisationFinishedFirst() {
        // Route R2 already has version V1, so organisation 1 needs an initialisation record before
        // the switch can be ticked.
        String oldRoute = ", {id: 2, number: 'R2', createorg: 1, version: 'V1'}";
        Host host = host(oldRoute + "]");
        FormView view = tick(host);
        assertTrue(host.transcript().contains("tip: 您勾选了“工艺路线版本管理”，但当前组织“一厂”还未进行版本初始化，请先在工艺路线维护列表进行初始化操作。"));
        assertEquals(false, view.getModel().getValue("isopenrouteversion"));

        // With init status 1 a different tip blocks the switch; status 2 lets it reach the prompt.
        host = host(oldRoute + "], fmm_routeversioninit: [{id: 1, org: 1, status: '1'}]");
        view = tick(host);
        assertTrue(host.transcript().contains("tip: 您勾选了“工艺路线版本管理”，但当前组织“一厂”正在初始化执行中，请等待完成后再设置。"));
        assertEquals(false, view.getModel().getValue("isopenrouteversion"));

        host = host(oldRoute + "], fmm_routeversioninit: [{id: 1, org: 1, status: '2'}]");
        tick(host);
        assertTrue(host.transcript().contains(PROMPT));
    }

    @Test
    public void repeatedVersionNameStopsTheSwitch() {
        // Two R1 routes share version V1, so the switch is refused even though init status 2 would
        // allow it.
        Host host = host(", {id: 2, number: 'R1', createorg: 1, status: 'A', version: 'V1'}, {id: 3, number: 'R1', createorg: 1, version: 'V1'}"
                + "], fmm_routeversioninit: [{id: 1, org: 1, status: '2'}]");
        FormView view = tick(host);
        assertTrue(host.transcript().contains("tip: 工艺路线“R1”存在重复的版本名称“V1”，无法初始化。"));
        assertEquals(false, view.getModel().getValue("isopenrouteversion"));
    }

    @Test
    public void switchAlreadyStoredAsksNothing() {
        // When the stored value is already true, ticking asks nothing and the box stays on.
        Host host = host("], bos_appparameter: [{id: 1, appid: '10', org: 1, isopenrouteversion: true}]");
        FormView view = tick(host);
        assertFalse(host.transcript().toString(), host.transcript().toString().contains("confirm"));
        assertEquals(true, view.getModel().getValue("isopenrouteversion"));
    }
}
