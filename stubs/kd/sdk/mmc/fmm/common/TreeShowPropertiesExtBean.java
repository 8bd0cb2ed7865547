// Stand-in for the manufacturing SDK's bean of one extra BOM tree property: its field, caption, visibility and value.
package kd.sdk.mmc.fmm.common;

public class TreeShowPropertiesExtBean {
    private String fieldKey;
    private String fieldName;
    private Boolean visible;
    private Object fieldValue;

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Boolean getVisible() {
        return visible;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }
}
