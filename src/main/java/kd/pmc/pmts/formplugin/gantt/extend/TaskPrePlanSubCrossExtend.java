/*
 * Inherits getTaskSubsectionCross from TaskPreSubCrossExtend, which returns at once, so
 * decoratorSubTask adds no sub-intervals.
 */
package kd.pmc.pmts.formplugin.gantt.extend;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;

public class TaskPrePlanSubCrossExtend extends TaskPreSubCrossExtend {

    @Override
    public void decoratorSubTask(GanttTaskModel ganttTaskModel, List<GanttTaskModel> subsectionTasks) {
        super.getTaskSubsectionCross(ganttTaskModel,subsectionTasks);
    }
}
