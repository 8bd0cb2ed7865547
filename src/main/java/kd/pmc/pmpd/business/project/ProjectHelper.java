/*
 * Project services shared by the project forms and lists.
 */
package kd.pmc.pmpd.business.project;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProjectHelper {

    /** 协同项目经理信息 */
    private static final String ENTITY_ASSTPJMANAGER = "pmpd_asstprojectmanager";

    /**
     * 组织的默认项目经理：可管理组织含该组织的协同项目经理，没有则返回0。
     */
    public static Long getAutoAsstProjectManager(Long orgId) {
        // Matches managers whose multi-select manageable-org field contains orgId.
        QFilter filter = new QFilter("mulpjmgorg.fbasedataid", QCP.equals, orgId);
        // Only one row is used, even if several managers cover the org.
        DynamicObject manager = QueryServiceHelper.queryOne(ENTITY_ASSTPJMANAGER, "id,pjmguser", new QFilter[]{filter});
        // Returns 0, not null, when no manager covers the org; the value is the pjmguser id, not
        // the manager record's id.
        return manager == null ? 0L : manager.getLong("pjmguser");
    }

    /**
     * 同步基础资料项目到项目：每个bd_project生成或更新同id的项目（编码、名称、创建组织）。
     */
    public static OperationResult syncSysProject(Set<Object> ids) {
        // The result starts as successful with no ids; each synced bd_project id is added in the
        // loop.
        OperationResult result = new OperationResult(null, true);
        // Ids with no bd_project record are not loaded, so they never reach the success ids.
        for (DynamicObject bdProject : BusinessDataServiceHelper.load("bd_project", "id,number,name,createorg",
                new QFilter[]{new QFilter("id", QCP.in, ids)})) {
            // Both records share one primary key, so the project is looked up by the bd_project
            // id.
            DynamicObject project = BusinessDataServiceHelper.loadSingle(bdProject.getPkValue(), "pmpd_project");
            if (project == null) {
                project = BusinessDataServiceHelper.newDynamicObject("pmpd_project");
                // A new project reuses the bd_project id, so later syncs update this same record.
                // Status A is set only on creation, so an existing project keeps its status.
                project.set("id", bdProject.getPkValue());
                project.set("status", "A");
            }
            // Number, name and create org are overwritten on every sync, for new and existing
            // projects alike.
            project.set("number", bdProject.get("number"));
            project.set("name", bdProject.get("name"));
            project.set("createorg", bdProject.get("createorg"));
            // Each project is saved on its own inside the loop; the save result is not inspected
            // before the id is counted as successful.
            SaveServiceHelper.save(new DynamicObject[]{project});
            result.getSuccessPkIds().add(bdProject.getPkValue());
        }
        return result;
    }
}
