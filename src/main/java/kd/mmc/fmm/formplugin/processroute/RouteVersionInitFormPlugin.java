/*
 * Base of the forms that start the route version initialisation: the fmm app parameter form and
 * the process route list. createJobAndLock marks each organisation's initialisation as running
 * (its fmm_routeversioninit row, with the version rules and the operation that started it), so
 * that RouteOldVsersionInitUtils refuses a second start and reports the organisation as running
 * until the initialisation job sets the row to finished.
 */
package kd.mmc.fmm.formplugin.processroute;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.fmm.common.util.RouteOldVsersionInitUtils;

/**
 * 工艺路线版本初始化 基类
 */
public class RouteVersionInitFormPlugin extends AbstractFormPlugin {

    /**
     * 创建初始化任务并锁定组织
     * @param orgIds 组织id
     * @param ruleIds 原版本归并规则id，逗号分割；“0”表示默认规则
     * @param opKey 发起的操作
     */
    protected void createJobAndLock(Set<Long> orgIds, String ruleIds, String opKey) {
        for (Long orgId : orgIds) {
            DynamicObject initRow = BusinessDataServiceHelper.loadSingle(RouteOldVsersionInitUtils.INIT_ENTITY, "id,org,status,ruleid,opkey",
                    new QFilter[] {new QFilter("org", "=", orgId)});
            if (initRow == null) {
                initRow = new DynamicObject(new MainEntityType(RouteOldVsersionInitUtils.INIT_ENTITY));
                initRow.set("id", 0L);
                initRow.set("org", orgId);
            }
            initRow.set("status", RouteOldVsersionInitUtils.STATUS_RUNNING);
            initRow.set("ruleid", ruleIds);
            initRow.set("opkey", opKey);
            SaveServiceHelper.save(new DynamicObject[] {initRow});
        }
    }
}
