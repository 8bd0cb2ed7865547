// Stand-in for the host's list row click listener.
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent evt) {
    }
}
