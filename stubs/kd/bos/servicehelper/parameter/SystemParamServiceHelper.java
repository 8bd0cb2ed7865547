// Stand-in for the host's parameter service: an app's parameters of an org are a bos_appparameter row (appid, org, one value per parameter).
package kd.bos.servicehelper.parameter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class SystemParamServiceHelper {
    private static final List<String> KEYS = Arrays.asList("id", "appid", "org");

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        DynamicObject row = row(param);
        return row == null ? null : row.get(key);
    }

    /** The app's parameters of the org, by parameter number; empty when none are stored. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> params = new HashMap<>();
        DynamicObject row = row(param);
        if (row != null) {
            row.values().forEach((name, value) -> {
                if (!KEYS.contains(name)) {
                    params.put(name, value);
                }
            });
        }
        return params;
    }

    /** Stores the given parameter values of the app and org, keeping the others. */
    public static void saveAppParameter(AppParam param, Map<String, Object> params) {
        DynamicObject row = row(param);
        if (row == null) {
            row = new DynamicObject(new MainEntityType("bos_appparameter"));
            row.set("id", 0L);
            row.set("appid", param.getAppId());
            row.set("org", param.getOrgId());
        }
        params.forEach(row::set);
        Store.current().save(row);
    }

    /** A bill's parameters: its bos_billparameter row (entity, one value per parameter); empty when none is stored. */
    public static Map<String, Object> loadBillParameterObjectFromCache(String entityNumber) {
        Map<String, Object> params = new HashMap<>();
        Store.current().select("bos_billparameter", Arrays.asList(new QFilter("entity", "=", entityNumber))).forEach(row ->
                row.values().forEach((name, value) -> {
                    if (!"id".equals(name) && !"entity".equals(name)) {
                        params.put(name, value);
                    }
                }));
        return params;
    }

    private static DynamicObject row(AppParam param) {
        List<DynamicObject> rows = Store.current().select("bos_appparameter",
                Arrays.asList(new QFilter("appid", "=", param.getAppId()), new QFilter("org", "=", param.getOrgId())));
        return rows.isEmpty() ? null : rows.get(0);
    }
}
