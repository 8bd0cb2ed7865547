/*
 * Deprecated plan variant of the sub-cross decorator whose sub-task hook is empty, leaving each
 * task model untouched.
 */
package kd.pmc.pmts.formplugin.gantt.decorator;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;

@Deprecated
public class TaskPlanSubCrossDecorator extends TaskSubCrossDecorator {

    @Override
    public void decoratorSubTask(GanttTaskModel ganttTaskModel, List<GanttTaskModel> subsectionTaskList) {
    }
}
