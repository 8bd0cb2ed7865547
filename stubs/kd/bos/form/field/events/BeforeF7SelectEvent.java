// Stand-in for the host's before-F7 event: the field, the picker's list parameters and the custom conditions.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private ListShowParameter formShowParameter;
    private boolean cancel;
    private int row = -1;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, ListShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** The entry row whose field is picked; -1 for a header field. */
    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(ListShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public void addCustomQFilter(QFilter filter) {
        formShowParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /** The custom conditions become these. */
    public void setCustomQFilters(List<QFilter> filters) {
        formShowParameter.getListFilterParameter().getQFilters().clear();
        formShowParameter.getListFilterParameter().getQFilters().addAll(filters);
    }
}
