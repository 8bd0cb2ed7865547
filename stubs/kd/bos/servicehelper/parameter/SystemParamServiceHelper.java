// Stand-in for the host's parameter service: an app's parameters of an org are a bos_appparameter row (appid, org, one value per parameter).
package kd.bos.servicehelper.parameter;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        List<DynamicObject> rows = Store.current().select("bos_appparameter",
                Arrays.asList(new QFilter("appid", "=", param.getAppId()), new QFilter("org", "=", param.getOrgId())));
        return rows.isEmpty() ? null : rows.get(0).get(key);
    }
}
