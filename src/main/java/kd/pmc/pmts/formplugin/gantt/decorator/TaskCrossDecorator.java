/*
 * Deprecated decorator that delegates model creation to its parent. Its setGanttLabel accepts a
 * task model and leaves it unchanged.
 */
package kd.pmc.pmts.formplugin.gantt.decorator;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttDecorator;

@Deprecated
public class TaskCrossDecorator extends AbstractGanttDecorator {

    @Override
    public void createGanttModel() {
        super.createGanttModel();
    }

    public void setGanttLabel(GanttTaskModel ganttTaskModel) {
    }
}
