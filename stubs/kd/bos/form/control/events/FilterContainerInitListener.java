// Stand-in for the host's filter-container init listener.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent event);
}
