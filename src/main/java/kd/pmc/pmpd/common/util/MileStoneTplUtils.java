/*
 * Milestone template settings shared by the template forms.
 */
package kd.pmc.pmpd.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class MileStoneTplUtils {

    /**
     * 里程碑模板是否多前置任务模式：项目管理应用参数 ismilestonemultask（当前组织），未设置为单前置模式。
     */
    public static boolean isMilestoneMulTask() {
        // Finds the business app numbered pmpd, because the app parameter is stored under that
        // app's id.
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter[] {new QFilter("number", "=", "pmpd")});
        // Without that app, the single-predecessor mode applies.
        if (bizApp == null) {
            return false;
        }
        // The parameter is read from the cache for this app and the current request's org, so
        // different orgs can get different modes.
        Object mulTask = SystemParamServiceHelper.loadAppParameterFromCache(
                new AppParam(bizApp.getString("id"), RequestContext.get().getOrgId()), "ismilestonemultask");
        // Only a Boolean TRUE counts; null, a missing key or any other value gives false.
        return Boolean.TRUE.equals(mulTask);
    }
}
