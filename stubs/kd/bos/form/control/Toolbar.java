// Stand-in for the host's toolbar: holds the item-click listeners that plug-ins register.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> listeners = new ArrayList<>();

    /** A listener hears each click once, however often it is added. */
    public void addItemClickListener(ItemClickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public List<ItemClickListener> getItemClickListeners() {
        return listeners;
    }
}
