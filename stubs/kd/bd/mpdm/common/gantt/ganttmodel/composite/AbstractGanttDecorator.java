// Stand-in for another module's gantt decorator: wraps a component, configured by class name in the gantt's metadata.
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

public abstract class AbstractGanttDecorator {
    private AbstractGanttComponent component;

    public AbstractGanttComponent getComponent() {
        return component;
    }

    public void setComponent(AbstractGanttComponent component) {
        this.component = component;
    }

    public void createGanttModel() {
        component.createGanttModel();
    }

    /** A builder for the ids a decorator puts together. */
    protected StringBuilder getStrBuilder() {
        return new StringBuilder(16);
    }
}
