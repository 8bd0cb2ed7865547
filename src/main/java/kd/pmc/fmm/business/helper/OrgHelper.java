/*
 * Organisation lookups of project management.
 */
package kd.pmc.fmm.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads bos_org_structure rows and keeps only their org ids; ProjectOrgManageTplHelper turns the
 * resulting set into an id filter.
 */
public class OrgHelper {

    /**
     * 工程管理组织结构中的组织：启用、控制单元、未冻结，且属于 ProjectManageSchemeDefault 视图。
     */
    public static Set<Long> getOrgStructureProject() {
        // All four conditions must hold together, so an org that is disabled, frozen, or not a
        // control unit in this view is left out.
        QFilter filter = new QFilter("org.enable", QCP.equals, Boolean.TRUE)
                .and(new QFilter("isctrlunit", QCP.equals, Boolean.TRUE))
                .and(new QFilter("isfreeze", QCP.equals, Boolean.FALSE))
                .and(new QFilter("view.number", QCP.equals, "ProjectManageSchemeDefault"));
        Set<Long> ids = new HashSet<>();
        // Only the org column is fetched. An org with several matching structure rows is kept
        // once, because the result is a set.
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org", new QFilter[]{filter})) {
            ids.add(row.getLong("org"));
        }
        // The set is empty when no structure row matches.
        return ids;
    }
}
