/*
 * Value helpers for task forms. They find the day-one task's start for a project version and copy
 * a gantt list's project and plan type filters into a new task model. They also turn a time unit's
 * calrate into milliseconds and fill in a missing plan start or end from a duration in seconds.
 * The methods share no state and can be called in any order.
 */
package kd.pmc.pmts.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmts.common.util.DateUtil;

/**
 * 任务取值帮助类
 */
public class PmtsTaskValueHelper {

    /**
     * 项目在该版本（0 为当前版本）中设为第一天（isdayone）的任务的计划开始时间；没有时为 null
     */
    public static Date queryDayOneDate(long projectId, Long versionId) {
        // Only project and isdayone are filtered in the query; the version is matched in the loop
        // below.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("pmts_task", "planstartdate,version",
                new QFilter[] {new QFilter("projectnum.id", "=", projectId), new QFilter("isdayone", "=", true)});
        for (DynamicObject task : tasks) {
            // versionId must not be null, since it is unboxed for this comparison. The first task
            // in load order whose version matches wins.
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
        // parentListView must be a list view, since it is cast here.
        ControlFilters filters = ((IListView) parentListView).getControlFilters();
        List<Object> project = filters.getFilter("projectnum.id");
        if (project != null && !project.isEmpty()) {
            // Only the first filter value is used, parsed as a long id from its string form.
            model.setItemValueByID("projectnum", Long.parseLong(project.get(0).toString()));
        }
        List<Object> planType = filters.getFilter("plantype.id");
        if (planType != null && !planType.isEmpty()) {
            model.setItemValueByID("plantype", Long.parseLong(planType.get(0).toString()));
        }
    }

    /**
     * 时间单位每单位的毫秒数（mpdm_timeunit 的 calrate 为秒数）；没有时间单位时为 null
     */
    public static BigDecimal getUnit(DynamicObject durationUnit) {
        if (durationUnit == null) {
            return null;
        }
        // For example, calrate 3600 gives 3600000.
        return BigDecimal.valueOf(durationUnit.getLong("calrate") * 1000L);
    }

    /**
     * 计划开始、完成时间（键 planstartdate、planenddate）：缺一个时按工期秒数由另一个推出；都没有时为空
     */
    public static Map<String, Date> getStartEndDate(Date start, Date end, long seconds) {
        Map<String, Date> dates = new HashMap<>(4);
        // The map is empty, not null, when both dates are missing.
        if (start == null && end == null) {
            return dates;
        }
        // For example, end 10:00 with 3600 seconds gives start 09:00. When both dates are given
        // they are kept and seconds is ignored.
        dates.put("planstartdate", start == null ? DateUtil.reduceSecond(end, seconds) : start);
        dates.put("planenddate", end == null ? DateUtil.addSecond(start, seconds) : end);
        return dates;
    }
}
