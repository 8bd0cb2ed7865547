package kd.pmc.pmts.business.helper;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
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

    /**
     * 新建甘特图任务时，按甘特图列表的项目、计划类型过滤值给任务赋值
     */
    public static void setFilterValueToGanttTask(IDataModel model, IFormView parentListView) {
        ControlFilters filters = ((IListView) parentListView).getControlFilters();
        List<Object> project = filters.getFilter("projectnum.id");
        if (project != null && !project.isEmpty()) {
            model.setItemValueByID("projectnum", Long.parseLong(project.get(0).toString()));
        }
        List<Object> planType = filters.getFilter("plantype.id");
        if (planType != null && !planType.isEmpty()) {
            model.setItemValueByID("plantype", Long.parseLong(planType.get(0).toString()));
        }
    }
}
