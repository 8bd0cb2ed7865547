// Stand-in for the host's list column: its key, the entity (bill or entry) it belongs to and the field path it shows.
package kd.bos.entity.datamodel;

public class ListField {
    private String key;
    private String listFieldKey;
    private String entityName;
    private String fieldName;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
