/*
 * Hooks gantt model creation, and here delegates entirely to the base class's createGanttModel.
 */
package kd.pmc.pmts.formplugin.gantt;

import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttDecorator;

public class TaskPreResourceDecorator  extends AbstractGanttDecorator {

	@Override
	public void createGanttModel() {
		super.createGanttModel();
		
		this.getComponent().getGanttTaskModel();
		this.getComponent().getDynobj();
		
	}

}
