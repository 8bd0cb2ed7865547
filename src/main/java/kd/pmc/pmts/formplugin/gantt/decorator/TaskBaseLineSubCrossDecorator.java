/*
 * Deprecated baseline variant of the sub-cross decorator. It overrides both sub-task hooks with
 * empty bodies, so it neither decorates sub-tasks nor collects subsection crosses.
 */
package kd.pmc.pmts.formplugin.gantt.decorator;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;

@Deprecated
public class TaskBaseLineSubCrossDecorator extends TaskSubCrossDecorator {

    @Override
    public void decoratorSubTask(GanttTaskModel ganttTaskModel, List<GanttTaskModel> subsectionTaskList) {

    }

    @Override
    public void getTaskSubsectionCross(GanttTaskModel ganttTaskModel, List<GanttTaskModel> subsectionTaskList) {
    }
}
