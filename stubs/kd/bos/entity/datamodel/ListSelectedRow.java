// Stand-in for the host's selected list row: the record's primary key and the list columns the callers read.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private String number;
    private String name;
    private String billStatus;
    private long mainOrgId;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    /** A row of a list whose entry rows can be selected: the record's key and the entry row's. */
    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue) {
        this(primaryKeyValue);
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    /** A row picked (or not) on a list; the stand-in's picked rows are those handed over. */
    public ListSelectedRow(Object primaryKeyValue, Boolean selected) {
        this(primaryKeyValue);
    }

    /** The stand-in list's row, with its number, name, bill status and main org. */
    public ListSelectedRow(Object primaryKeyValue, String number, String name, String billStatus, long mainOrgId) {
        this(primaryKeyValue);
        this.number = number;
        this.name = name;
        this.billStatus = billStatus;
        this.mainOrgId = mainOrgId;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public long getMainOrgId() {
        return mainOrgId;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    /** The stand-in's lists select no sub-entry rows, so there is no sub-entry key to keep. */
    public void setSubEntryPrimaryKeyValue(Object subEntryPrimaryKeyValue) {
    }

    public String getBillStatus() {
        return billStatus;
    }
}
