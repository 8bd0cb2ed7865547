// Stand-in for the host's after-bind-data listener of a control.
package kd.bos.form.events;

public interface AfterBindDataListener {
    void afterBindData(AfterBindDataEvent event);
}
