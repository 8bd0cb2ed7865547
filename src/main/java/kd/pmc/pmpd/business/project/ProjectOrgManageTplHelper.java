/*
 * Organisations that project management may manage.
 */
package kd.pmc.pmpd.business.project;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.pmc.fmm.business.helper.OrgHelper;

public class ProjectOrgManageTplHelper {

    /**
     * 可管理组织的过滤条件：工程管理组织结构中的组织。
     */
    public static QFilter getAllManageOrgFilter() {
        // The org structure is queried on each call, so the filter reflects the enabled, unfrozen
        // control units of the ProjectManageSchemeDefault view at that moment.
        return new QFilter("id", QCP.in, OrgHelper.getOrgStructureProject());
    }
}
