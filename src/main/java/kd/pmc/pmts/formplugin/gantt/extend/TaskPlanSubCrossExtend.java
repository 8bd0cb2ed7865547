/*
 * Builds plan sub-intervals with the inherited getTaskSubsectionCross, which, unlike in the
 * baseline variants, is not overridden here.
 */
package kd.pmc.pmts.formplugin.gantt.extend;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;

public class TaskPlanSubCrossExtend extends TaskSubCrossExtend{

    @Override
    public void decoratorSubTask(GanttTaskModel ganttTaskModel,List<GanttTaskModel> subsectionTasks){
        super.getTaskSubsectionCross(ganttTaskModel,subsectionTasks);
    }
}
