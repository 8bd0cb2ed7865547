// Stand-in for the host's progress bar: a scenario's progress action polls it; what it shows is printed.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;
import standin.FormView;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public List<ProgresssListener> getProgressListeners() {
        return listeners;
    }

    public void setPercent(int percent, String text) {
        ((FormView) view).say("progress " + getKey() + " " + percent + "% " + text);
    }

    public void start() {
        ((FormView) view).say("progress " + getKey() + " started");
    }

    /** The stand-in's bar runs only when the scenario polls it. */
    public void run(boolean run) {
    }
}
