// Stand-in for the host's org service: an org function's flag property on bos_org, from its bos_org_function row (number, property).
package kd.bos.servicehelper.org;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class OrgServiceHelper {
    public static String getOrgBizPro(String orgFunc) {
        List<DynamicObject> rows = Store.current().select("bos_org_function", Collections.singletonList(new QFilter("number", "=", orgFunc)));
        return rows.isEmpty() ? null : rows.get(0).getString("property");
    }
}
