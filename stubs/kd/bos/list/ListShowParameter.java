// Stand-in for the host's parameters of a list (or an F7 picker) to show.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect;
    private boolean lookUp;
    private String selectedEntity;

    /** A list shows in the host's list form unless another is set. */
    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /** Whether the list is shown to pick rows (an F7). */
    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    /** The stand-in lists every record, so whether approved ones are shown does not matter. */
    public void setShowApproved(boolean showApproved) {
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** The entry whose rows the list picks. */
    public void setSelectedEntity(String selectedEntity) {
        this.selectedEntity = selectedEntity;
    }
}
