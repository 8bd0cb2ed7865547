/*
 * Deprecated abstract base for sub-cross decorators. It holds a Gantt component set through
 * setGanttDecorator and declares decoratorSubTask for subclasses. The label, cross-label and
 * subsection hooks are empty and may be overridden.
 */
package kd.pmc.pmts.formplugin.gantt.decorator;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttComponent;

@Deprecated
public abstract class TaskSubCrossDecorator {
    /**
     * Stays null until setGanttDecorator is called, so getComponent returns null before that call.
     */
    private AbstractGanttComponent component = null;

    public void setGanttDecorator(AbstractGanttComponent mComponent) {
        this.component = mComponent;
    }

    public AbstractGanttComponent getComponent() {
        return component;
    }

    public abstract void decoratorSubTask(GanttTaskModel ganttTaskModel, List<GanttTaskModel> subsectionTaskList);

    public void setGanttLabel(GanttTaskModel ganttTaskModel) {
    }

    public void setCrossLableToNull(GanttTaskModel ganttTaskModel) {
    }

    public void getTaskSubsectionCross(GanttTaskModel ganttTaskModel, List<GanttTaskModel> subsectionTaskList) {
    }
}
