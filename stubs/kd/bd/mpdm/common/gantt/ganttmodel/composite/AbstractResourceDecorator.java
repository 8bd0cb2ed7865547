// Stand-in for another module's decorator of a gantt resource (left) row, configured by class name in the gantt's metadata.
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

public abstract class AbstractResourceDecorator {
    /** Makes the row's gantt model; the base adds nothing. */
    public void createGanttModel() {
    }
}
