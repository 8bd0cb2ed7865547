// Stand-in for the host's filter container on a form: its client query filters, and the listeners of its init, search and binding.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.AfterBindDataListener;

/**
 * Records listeners in the order they are added but calls none of them itself; the context holds
 * one filter parameter built with null arguments.
 */
public class FilterContainer extends Control {
    private final Context context = new Context();
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<AfterSearchClickListener> searchClickListeners = new ArrayList<>();
    private final List<AfterBindDataListener> afterBindDataListeners = new ArrayList<>();

    public Context getContext() {
        return context;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(AfterSearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    public void addAfterBindDataListener(AfterBindDataListener listener) {
        afterBindDataListeners.add(listener);
    }

    public List<FilterContainerInitListener> getInitListeners() {
        return initListeners;
    }

    public List<AfterSearchClickListener> getSearchClickListeners() {
        return searchClickListeners;
    }

    public List<AfterBindDataListener> getAfterBindDataListeners() {
        return afterBindDataListeners;
    }

    /** The container's filter state. */
    public static class Context {
        private final FilterParameter clientQueryFilterParameter = new FilterParameter(null, null);

        public FilterParameter getClientQueryFilterParameter() {
            return clientQueryFilterParameter;
        }
    }
}
