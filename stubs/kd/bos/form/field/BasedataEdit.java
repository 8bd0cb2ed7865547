// Stand-in for the host's base-data (F7) field control: the before-F7 listeners that plug-ins register, and its F7 condition.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();
    private QFilter qFilter;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return listeners;
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterListeners.add(listener);
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterListeners;
    }

    /** The F7 picker offers only the records that meet this condition. */
    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }
}
