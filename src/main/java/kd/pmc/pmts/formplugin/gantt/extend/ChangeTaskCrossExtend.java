/*
 * Replaces a task's plan and baseline gantt crosses with per-subsection crosses built by the
 * matching TaskSubCrossExtend subclass. Other cross types, and tasks without subsections, stay as
 * they are. setComponent must be called before decorateMethod.
 */
package kd.pmc.pmts.formplugin.gantt.extend;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.gantt.enums.GanttCrossTypeEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.TaskComponent;

/**
 * @Description 任务横道扩展：有分段（subsectionentry）的任务，计划横道按分段计划时间、基准横道按分段基准时间拆成子区间
 *
 */
public class ChangeTaskCrossExtend {

    private TaskComponent component = null;

    public void setComponent(TaskComponent component) {
        this.component = component;
    }

    /**
     * 子区间替换原横道；没有子区间的横道不变
     */
    public void decorateMethod() {
        if (component.getDynobj().getDynamicObjectCollection("subsectionentry").isEmpty()) {
            return;
        }
        List<GanttTaskModel> tasks = component.getGanttTaskModel();
        List<GanttTaskModel> crosses = new ArrayList<>(tasks.size());
        for (GanttTaskModel task : tasks) {
            // Plan crosses use TaskPlanSubCrossExtend and target crosses use
            // TaskBaseLineSubCrossExtend; any other type gets none and is kept.
            TaskSubCrossExtend subCrossExtend = GanttCrossTypeEnum.PLAN.getValue().equals(task.getCrossType()) ? new TaskPlanSubCrossExtend()
                    : GanttCrossTypeEnum.TARGET.getValue().equals(task.getCrossType()) ? new TaskBaseLineSubCrossExtend() : null;
            List<GanttTaskModel> subsectionTasks = new ArrayList<>(10);
            if (subCrossExtend != null) {
                subCrossExtend.setGanttDecorator(component);
                subCrossExtend.decoratorSubTask(task, subsectionTasks);
            }
            // A cross whose extension produced nothing, e.g. because all its subsections lack
            // dates, stays in its original position.
            crosses.addAll(subsectionTasks.isEmpty() ? List.of(task) : subsectionTasks);
        }
        // Refilled in place after the loop, so the list is not changed while it is iterated and
        // the component keeps the same list object.
        tasks.clear();
        tasks.addAll(crosses);
    }
}
