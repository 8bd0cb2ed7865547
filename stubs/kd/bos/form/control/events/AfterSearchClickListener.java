// Stand-in for the host's filter-container search listener.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
    void click(SearchClickEvent event);
}
