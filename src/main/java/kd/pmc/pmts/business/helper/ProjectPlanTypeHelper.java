/*
 * Clears the released flag of edited tasks so their plan has to be released again; tasks that are
 * not released are neither loaded nor saved.
 */
package kd.pmc.pmts.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 项目计划类型帮助类
 */
public class ProjectPlanTypeHelper {

    /**
     * 计划中的任务被编辑：已发布（releasestatus 为 1）的任务改为未发布（0），待计划重新发布
     */
    public static void projectPlanTypeTaskEdit(List<Object> taskIds) {
        DynamicObject[] tasks = BusinessDataServiceHelper.load("pmts_task", "releasestatus",
                new QFilter[] {new QFilter("id", "in", taskIds), new QFilter("releasestatus", "=", "1")});
        for (DynamicObject task : tasks) {
            task.set("releasestatus", "0");
        }
        // The save call is skipped when none of the ids was released.
        if (tasks.length > 0) {
            SaveServiceHelper.save(tasks);
        }
    }
}
