// Stand-in for the host's report column of one field.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Keeps each setting it is given, but only the freeze and hide flags can be read back.
 */
public class ReportColumn extends AbstractReportColumn {
    private boolean freeze;
    private boolean hide;
    private String fieldType;
    private CellStyle style;
    private LocaleString width;
    private boolean needFormat;

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setStyle(CellStyle style) {
        this.style = style;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setNeedFormat(boolean needFormat) {
        this.needFormat = needFormat;
    }
}
