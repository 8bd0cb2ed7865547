/*
 * Project lookups shared by the project forms.
 */
package kd.pmc.pmpd.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectUtils {

    /**
     * 检修设备的另一个主项目：返回其id，没有则返回0。
     */
    public static long getMainProject(Object projectId, Object devicePk) {
        QFilter filter = new QFilter("devices", QCP.equals, devicePk)
                .and(new QFilter("ismain", QCP.equals, Boolean.TRUE))
                .and(new QFilter("id", "!=", projectId));
        DynamicObjectCollection rows = QueryServiceHelper.query("pmpd_project", "id", new QFilter[]{filter});
        return rows.isEmpty() ? 0L : rows.get(0).getLong("id");
    }
}
