// Stand-in for another module's decorator of a gantt group row, configured by class name in the gantt's metadata.
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

public abstract class AbstractGroupDecorator {
    /** Makes the group row's gantt model; the base adds nothing. */
    public void createGanttModel() {
    }
}
