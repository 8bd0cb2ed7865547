/*
 * Base for predecessor sub-interval extensions: subclasses choose the behaviour in
 * decoratorSubTask, and the default query adds nothing.
 */
package kd.pmc.pmts.formplugin.gantt.extend;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;

/**
 * 前置任务子区间扩展
 */
public abstract class TaskPreSubCrossExtend  {


    /**
     * Receives the parent task and the list that new sub-tasks are added to.
     */
    public abstract void decoratorSubTask(GanttTaskModel ganttTaskModel, List<GanttTaskModel> subsectionTasks);

    /**
     * 子区间查询，默认不生成子区间
     */
    public void getTaskSubsectionCross(GanttTaskModel ganttTaskModel, List<GanttTaskModel> subsectionTasks) {
        return;
    }
}
