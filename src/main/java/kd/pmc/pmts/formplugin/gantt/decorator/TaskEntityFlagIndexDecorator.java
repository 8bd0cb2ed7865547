/*
 * Deprecated resource decorator that builds the model through its parent and then calls an empty
 * decorateMethod, so the result stays as the parent built it.
 */
package kd.pmc.pmts.formplugin.gantt.decorator;

import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractResourceDecorator;

@Deprecated
public class TaskEntityFlagIndexDecorator extends AbstractResourceDecorator {
    @Override
    public void createGanttModel() {
        super.createGanttModel();
        decorateMethod();
    }

    private void decorateMethod() {
    }
}
