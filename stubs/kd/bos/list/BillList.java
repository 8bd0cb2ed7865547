// Stand-in for the host's bill list control: the rows the user selected, on its list or on the form it is placed on.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import standin.FormView;

public class BillList extends Control {
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    /** The entity the list shows. */
    public String getEntityId() {
        return view.getEntityId();
    }

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ListUserOption listUserOption = new ListUserOption();
    private final FilterParameter clientQueryFilterParameter = new FilterParameter(null, null);
    private final FilterParameter queryFilterParameter = new FilterParameter(null, null);
    private FilterParameter filterParameter;
    private QFilter filter;
    private String entryEntity;

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public FilterParameter getFilterParameter() {
        if (filterParameter == null) {
            filterParameter = new FilterParameter(null, null);
        }
        return filterParameter;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public void refreshData() {
        refresh();
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** The filter a plug-in set, which the list's rows meet, or null. */
    public QFilter filter() {
        return filter;
    }

    /** Shows the list again under its filters. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(clientQueryFilterParameter.getQFilters());
        filters.addAll(queryFilterParameter.getQFilters());
        if (filterParameter != null) {
            filters.addAll(filterParameter.getQFilters());
        }
        if (filter != null) {
            filters.add(filter);
        }
        ((FormView) view).say("list " + getKey() + (entryEntity == null ? "" : " of " + entryEntity) + " refreshed where " + filters);
    }

    public void clearSelection() {
        ((FormView) view).say("list " + getKey() + " selection cleared");
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return rowClickListeners;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : selectedRows;
    }

    /** The row the user selected last, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    /**
     * The entry whose rows the list shows one by one: the one a plug-in set, else that of the first column of the metadata's
     * columns naming an entry field, or "".
     */
    public String getEntryEntity() {
        if (entryEntity != null) {
            return entryEntity;
        }
        JSONArray columns = ((FormView) view).metadata().getJSONArray("columns");
        MainEntityType type = EntityMetadataCache.getDataEntityType(getEntityId());
        return columns == null ? "" : columns.stream().map(String::valueOf).filter(c -> c.contains(".")).map(c -> c.substring(0, c.indexOf('.')))
                .filter(c -> type.findField(c) != null && type.findField(c).entryType() != null).findFirst().orElse("");
    }

    public ListUserOption getListUserOption() {
        return listUserOption;
    }
}
