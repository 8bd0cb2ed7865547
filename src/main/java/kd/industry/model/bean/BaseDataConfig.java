/*
 * Holds one field's configuration as a mutable bean with no checks: its tag, name, type, visible,
 * required and locked flags, default value, default-value tag and description.
 * EntityControlUtils.setDefaultValue reads the tag and the two default-value fields to write a
 * default into a form model.
 */
package kd.industry.model.bean;

/**
 * 基础资料字段配置：字段标识、名称、类型、可见、必录、锁定、默认值
 */
public class BaseDataConfig {
    /**
     * Either a plain field key or an entry-qualified tag such as 'entryentity.qty';
     * EntityControlUtils keeps only the segment after the last dot.
     */
    private String fieldtag;
    private String fieldname;
    private String fieldtype;
    private boolean visible;
    private boolean mustinputble;
    private boolean islock;
    /**
     * Default for every field type other than basedata, multi-select basedata, combo and checkbox,
     * written to the model as the raw string.
     */
    private String defaultvalue;
    /**
     * For basedata fields this holds an id, and for multi-select basedata ids separated by ';',
     * both parsed with Long.parseLong, so non-numeric text throws; combo and checkbox fields
     * receive it unparsed.
     */
    private String defaultvalue_tag;
    private String fielddesc;

    public String getFieldtag() {
        return fieldtag;
    }

    public void setFieldtag(String fieldtag) {
        this.fieldtag = fieldtag;
    }

    public String getFieldname() {
        return fieldname;
    }

    public void setFieldname(String fieldname) {
        this.fieldname = fieldname;
    }

    public String getFieldtype() {
        return fieldtype;
    }

    public void setFieldtype(String fieldtype) {
        this.fieldtype = fieldtype;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getMustinputble() {
        return mustinputble;
    }

    public void setMustinputble(boolean mustinputble) {
        this.mustinputble = mustinputble;
    }

    public boolean getIslock() {
        return islock;
    }

    public void setIslock(boolean islock) {
        this.islock = islock;
    }

    public String getDefaultvalue() {
        return defaultvalue;
    }

    public void setDefaultvalue(String defaultvalue) {
        this.defaultvalue = defaultvalue;
    }

    public String getDefaultvalue_tag() {
        return defaultvalue_tag;
    }

    public void setDefaultvalue_tag(String defaultvalue_tag) {
        this.defaultvalue_tag = defaultvalue_tag;
    }

    public String getFielddesc() {
        return fielddesc;
    }

    public void setFielddesc(String fielddesc) {
        this.fielddesc = fielddesc;
    }
}
