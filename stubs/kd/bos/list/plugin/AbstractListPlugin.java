// Stand-in for the host's list plug-in base: the list's filter, toolbar, row and data events, each a no-op here.
package kd.bos.list.plugin;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListRowClickEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements ItemClickListener {
    public ControlFilters getControlFilters() {
        return ((IListView) getView()).getControlFilters();
    }

    /** The main orgs of the records selected in the list control billlistap, each once. */
    public List<Long> getSelectedMainOrgIds() {
        BillList list = getControl("billlistap");
        return list.getSelectedRows().stream().map(ListSelectedRow::getMainOrgId).distinct().collect(Collectors.toList());
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    /** The user searches with the list's filter. */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    /** The list's own filter, as it loads its rows. */
    public void setFilter(SetFilterEvent e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void hyperLinkClick(ListHyperLinkClickEvent e) {
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
    }
}
