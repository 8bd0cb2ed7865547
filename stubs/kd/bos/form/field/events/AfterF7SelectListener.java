// Stand-in for the host's listener of a closed F7 picker.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent event);
}
