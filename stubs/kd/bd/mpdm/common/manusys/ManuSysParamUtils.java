// Replacement for the manufacturing system parameters: the mpdm app parameters of the root organisation.
package kd.bd.mpdm.common.manusys;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ManuSysParamUtils {

    /** Whether a task must name its WBS: the mpdm app parameter wtomustinput. */
    public static boolean isWtoMustInputEnabled() {
        String appId = BizAppServiceHelp.getAppIdByAppNumber("mpdm");
        return appId != null && Boolean.TRUE.equals(SystemParamServiceHelper.loadAppParameterFromCache(
                new AppParam(appId, OrgUnitServiceHelper.getRootOrgId()), "wtomustinput"));
    }
}
