// Stand-in for the host's selected-items list control: the items it shows and its remove listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveListener;
import standin.FormView;

public class F7SelectedList extends Control {
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    /** The listeners of one item's remove, or of the remove of all. */
    public List<F7SelectedListRemoveListener> getRemoveListeners(boolean all) {
        return all ? removeAllListeners : removeListeners;
    }

    /** Shows the items. */
    public void addItems(List<ValueTextItem> items) {
        ((FormView) view).say("selected list " + getKey() + " " + items.stream().map(i -> i.getValue() + " " + i.getText())
                .collect(Collectors.toList()));
    }
}
