// Stand-in for the host's filter container: its context holds the client's query filters.
package kd.bos.filter;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private final Context context = new Context();

    public Context getContext() {
        return context;
    }

    /** The container's filter state. */
    public static class Context {
        private final FilterParameter clientQueryFilterParameter = new FilterParameter(null, null);

        public FilterParameter getClientQueryFilterParameter() {
            return clientQueryFilterParameter;
        }
    }
}
