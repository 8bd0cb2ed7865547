/*
 * Deprecated group decorator that only delegates Gantt model creation to its abstract parent.
 */
package kd.pmc.pmts.formplugin.gantt.decorator;

import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGroupDecorator;

@Deprecated
public class GroupDecorator extends AbstractGroupDecorator {
    @Override
    public void createGanttModel() {
        super.createGanttModel();
    }
}
