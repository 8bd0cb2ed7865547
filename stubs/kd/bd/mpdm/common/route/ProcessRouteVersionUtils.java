// Replacement for the master-data module's route version helper: version rules are bd_bomversionrule_new rows in the store;
// an org manages route versions when its fmm app parameter isopenrouteversion is on.
package kd.bd.mpdm.common.route;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ProcessRouteVersionUtils {
    /** The enabled default version rule of a type (B: process routes), or null. */
    public static DynamicObject getDefaultVersionRule(String type) {
        return BusinessDataServiceHelper.loadSingle("bd_bomversionrule_new", "id,number",
                new QFilter[] {new QFilter("type", "=", type), new QFilter("isdefault", "=", true), new QFilter("enable", "=", true)});
    }

    /** Whether the org manages route versions: its fmm app parameter isopenrouteversion. */
    public static boolean isRouteVsersion(Long orgId) {
        String appId = BizAppServiceHelp.getAppIdByAppNumber("fmm");
        return appId != null && Boolean.TRUE.equals(SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(appId, orgId), "isopenrouteversion"));
    }
}
