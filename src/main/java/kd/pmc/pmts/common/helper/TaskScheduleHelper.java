/*
 * Supplies the gantt data source that describes pmts_task together with its predecessor and
 * successor task entries.
 */
package kd.pmc.pmts.common.helper;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttDataSource;
import kd.bos.cache.ThreadCache;

/**
 * 任务进度计划帮助类：任务甘特图的数据源（任务实体及其前置、后置任务分录）
 */
public class TaskScheduleHelper {

    /**
     * 任务甘特图的数据源：后置任务分录 postpositiontaskentry（后置任务 postpositiontask，任务关系 taskrelationtwo），
     * 前置任务分录 prepositiontaskentry（前置任务 prepositiontask，任务关系 taskrelation）；同一线程内缓存
     */
    public static GanttDataSource getDataSourceIntoCache() {
        // ThreadCache keys the source by this name, so repeated calls on one thread share one
        // instance instead of building a new one.
        return ThreadCache.get("pmts_task_gantt_datasource", () -> new GanttDataSource("pmts_task", "postpositiontaskentry",
                "postpositiontask", "taskrelationtwo", "prepositiontaskentry", "prepositiontask", "taskrelation"));
    }
}
