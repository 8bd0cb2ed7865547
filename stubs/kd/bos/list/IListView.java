// Stand-in for the host's list view.
package kd.bos.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    IListModel getListModel();

    ListSelectedRowCollection getSelectedRows();

    ControlFilters getControlFilters();

    String getBillFormId();
}
