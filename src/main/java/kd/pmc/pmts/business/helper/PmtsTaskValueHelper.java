package kd.pmc.pmts.business.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 任务取值帮助类
 */
public class PmtsTaskValueHelper {

    /**
     * 项目在该版本（0 为当前版本）中设为第一天（isdayone）的任务的计划开始时间；没有时为 null
     */
    public static Date queryDayOneDate(long projectId, Long versionId) {
        DynamicObject[] tasks = BusinessDataServiceHelper.load("pmts_task", "planstartdate,version",
                new QFilter[] {new QFilter("projectnum.id", "=", projectId), new QFilter("isdayone", "=", true)});
        for (DynamicObject task : tasks) {
            if (task.getLong("version") == versionId) {
                return task.getDate("planstartdate");
            }
        }
        return null;
    }
}
