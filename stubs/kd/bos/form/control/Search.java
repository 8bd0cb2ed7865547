// Stand-in for the host's search box: holds the Enter listeners that plug-ins register.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    public List<SearchEnterListener> getEnterListeners() {
        return listeners;
    }
}
