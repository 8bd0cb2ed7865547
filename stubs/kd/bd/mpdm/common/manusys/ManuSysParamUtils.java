// Replacement for the manufacturing system parameters: the mpdm app parameters of the root organisation.
package kd.bd.mpdm.common.manusys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ManuSysParamUtils {

    /** Whether a task must name its WBS: the mpdm app parameter wtomustinput. */
    public static boolean isWtoMustInputEnabled() {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter[] {new QFilter("number", "=", "mpdm")});
        return app != null && Boolean.TRUE.equals(SystemParamServiceHelper.loadAppParameterFromCache(
                new AppParam(app.getString("id"), OrgUnitServiceHelper.getRootOrgId()), "wtomustinput"));
    }
}
