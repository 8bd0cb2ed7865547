// Stand-in for the host's listener of an item removed from a selected-items list (or all of them).
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    void RemoveClick(F7SelectedListRemoveEvent event);
}
