/*
 * Project services shared by the project forms and lists.
 */
package kd.pmc.pmpd.business.project;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectHelper {

    /** 协同项目经理信息 */
    private static final String ENTITY_ASSTPJMANAGER = "pmpd_asstpjmanagerinfo";

    /**
     * 组织的默认项目经理：可管理组织含该组织的协同项目经理，没有则返回0。
     */
    public static Long getAutoAsstProjectManager(Long orgId) {
        QFilter filter = new QFilter("mulpjmgorg.fbasedataid", QCP.equals, orgId);
        DynamicObject manager = QueryServiceHelper.queryOne(ENTITY_ASSTPJMANAGER, "id,pjmguser", new QFilter[]{filter});
        return manager == null ? 0L : manager.getLong("pjmguser");
    }
}
