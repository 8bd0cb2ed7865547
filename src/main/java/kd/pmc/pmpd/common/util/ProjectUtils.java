/*
 * Project lookups shared by the project forms.
 */
package kd.pmc.pmpd.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProjectUtils {

    /**
     * 检修设备的另一个主项目：返回其id，没有则返回0。
     */
    public static long getMainProject(Object projectId, Object devicePk) {
        // Selects projects that list the device and are flagged main, excluding the given project
        // itself.
        QFilter filter = new QFilter("devices", QCP.equals, devicePk)
                .and(new QFilter("ismain", QCP.equals, Boolean.TRUE))
                .and(new QFilter("id", "!=", projectId));
        DynamicObjectCollection rows = QueryServiceHelper.query("pmpd_project", "id", new QFilter[]{filter});
        // When several projects match, the first row's id is returned; 0 when none match.
        return rows.isEmpty() ? 0L : rows.get(0).getLong("id");
    }

    /**
     * 记录项目计划是否已发布：项目projectId与planProjectId的发布标记isrelease。
     */
    public static void updateProjectRelease(long projectId, long planProjectId, boolean released) {
        // Both ids are loaded in one query. If they are equal, only one record is loaded and
        // updated, and an id with no record is skipped.
        DynamicObject[] projects = BusinessDataServiceHelper.load("pmpd_project", "id,isrelease",
                new QFilter[]{new QFilter("id", "in", new Long[]{projectId, planProjectId})});
        for (DynamicObject project : projects) {
            project.set("isrelease", released);
        }
        // All loaded projects are saved in one call; the array is empty when neither id exists.
        SaveServiceHelper.save(projects);
    }
}
