// Stand-in for the host's combo field control: the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import standin.FormView;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    /** The user sees the choices the combo now offers. */
    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        if (view != null) {
            ((FormView) view).say("combo " + getKey() + " items " + comboItems.stream().map(ComboItem::getValue).collect(Collectors.toList()));
        }
    }
}
