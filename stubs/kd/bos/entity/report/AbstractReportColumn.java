// Stand-in for the host's report column: its key and caption.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractReportColumn {
    private String fieldKey;
    private LocaleString caption;
    private boolean hideSingleColumnRow;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setHideSingleColumnRow(boolean hideSingleColumnRow) {
        this.hideSingleColumnRow = hideSingleColumnRow;
    }
}
