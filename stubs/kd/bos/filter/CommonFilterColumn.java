// Stand-in for the host's common (quick) list filter column with its choices.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private final List<ComboItem> comboItems = new ArrayList<>();
    private boolean multi = true;
    private boolean mustInput;
    private MainEntityType entityType;
    private String type;

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public LocaleString getCaption() {
        return new LocaleString(getFieldName());
    }

    /** The list's entity, as the host sets it. */
    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public String getKey() {
        return getFieldName();
    }

    /** The field's type (basedata for a referred record, else text), as the host sets it. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
