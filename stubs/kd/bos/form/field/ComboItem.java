// Stand-in for the host's choice of a combo or a common filter column.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private LocaleString caption;
    private String value;
    private String id;

    public ComboItem() {
    }

    public ComboItem(String value) {
        this(null, value);
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }
}
