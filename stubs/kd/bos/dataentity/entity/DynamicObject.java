// Stand-in for the host's data object: values by property name, dotted paths and <field>_id through referred objects.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import standin.Field;
import standin.Store;

/**
 * Keeps values in a map in the order they were set; a read falls back from a stored name to a
 * dotted path through referred objects, then to <field>_id as the referred object's key, and
 * otherwise gives null.
 */
public class DynamicObject extends DataEntityBase {
    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    /** An object of no declared entity. */
    public DynamicObject() {
        this(new MainEntityType(""));
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
        }
        return null;
    }

    /** The value at a property's position: the primary key comes first. */
    public Object get(int index) {
        // Index 2 reads the second field in the type's field map order, so values set under names
        // outside the type's fields cannot be reached by index.
        return index == 0 ? getPkValue() : get(new java.util.ArrayList<>(type.fields().keySet()).get(index - 1));
    }

    /** Setting <field>_id of a base-data field refers the field to that stored record. */
    public void set(String name, Object value) {
        Field ref = name.endsWith("_id") ? type.fields().get(name.substring(0, name.length() - 3)) : null;
        if (ref != null && ref.refEntity() != null) {
            values.put(ref.getName(), Store.current().load(ref.refEntity(), value));
        } else {
            values.put(name, value);
        }
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.fields().containsKey(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // A missing value reads as 0 and a referred object as its key; text such as "1.5" throws
        // NumberFormatException.
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public MainEntityType getDynamicObjectType() {
        return type;
    }

    public Date getDate(String name) {
        return TypeUtils.castToDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof LocaleString ? (LocaleString) value : new LocaleString(value == null ? null : value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** An entry the record holds no rows of yet is an empty one. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Field entry = type.fields().get(name);
        if (get(name) == null && entry != null && entry.entryType() != null) {
            values.put(name, entry.initial());
        }
        return (DynamicObjectCollection) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : new BigDecimal(value.toString());
    }

    /** The stand-in's view of the stored values, in the order they were set. */
    public Map<String, Object> values() {
        return values;
    }
}
