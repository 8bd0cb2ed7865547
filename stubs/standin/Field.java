// The stand-in host's field of a form's entity, from forms/<id>.json: its name, type and referred entity.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public final class Field implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String refEntity;
    private final MainEntityType entryType;

    /** type is text, number, decimal, date, boolean, combo, or basedata:&lt;entity&gt;. */
    Field(String name, String type) {
        this.name = name;
        this.type = type.startsWith("basedata:") ? "basedata" : type;
        this.refEntity = type.startsWith("basedata:") ? type.substring("basedata:".length()) : null;
        this.entryType = null;
    }

    /** An entry: its rows are records of entryType. */
    Field(String name, MainEntityType entryType) {
        this.name = name;
        this.type = "entry";
        this.refEntity = null;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String refEntity() {
        return refEntity;
    }

    /** The row type of an entry, or null for any other field. */
    public MainEntityType entryType() {
        return entryType;
    }

    /** The stand-in carries no column names. */
    @Override
    public String getAlias() {
        return null;
    }

    /** A new record's value of this field. */
    public Object initial() {
        switch (type) {
            case "boolean":
                return Boolean.FALSE;
            case "decimal":
                return BigDecimal.ZERO;
            case "entry":
                return new DynamicObjectCollection(entryType);
            default:
                return null;
        }
    }

    /** The value as the field holds it: a referred record is looked up in the store by its id. */
    Object convert(Object value, Store store) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        switch (type) {
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || Boolean.parseBoolean(value.toString());
            case "number":
                return Long.valueOf(value.toString());
            case "decimal":
                return new BigDecimal(value.toString());
            case "date":
                return value instanceof Date ? value : date(value.toString());
            case "basedata":
                return store.load(refEntity, value);
            default:
                return value;
        }
    }

    /** A date as a scenario writes it: yyyy-MM-dd, or yyyy-MM-dd HH:mm:ss. */
    private static Date date(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
