// The stand-in host's field of a form's entity, from forms/<id>.json: its name, type and referred entity.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.TextProp;

public final class Field implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String refEntity;
    private final MainEntityType entryType;
    /** A new record's value given by the metadata, or null. */
    private final Object defaultValue;
    /** The type whose fields hold this one, once it is known. */
    private MainEntityType parent;

    /**
     * type is text, multilang (a multilingual text, an OrmLocaleValue), number, long (a whole number that starts at 0), integer (an int that
     * starts at 0), decimal, date, boolean, combo, basedata:&lt;entity&gt;, or mulbasedata:&lt;entity&gt; (rows whose fbasedataid refers to the entity); a text, combo or decimal may end with =value, its default.
     */
    Field(String name, String type) {
        int eq = type.indexOf('=');
        this.defaultValue = eq < 0 ? null : type.startsWith("decimal") ? new BigDecimal(type.substring(eq + 1)) : type.substring(eq + 1);
        type = eq < 0 ? type : type.substring(0, eq);
        int colon = type.indexOf(':');
        this.name = name;
        this.type = colon < 0 ? type : type.substring(0, colon);
        this.refEntity = colon < 0 ? null : type.substring(colon + 1);
        this.entryType = "mulbasedata".equals(this.type) ? new MainEntityType(name) : null;
        if (entryType != null) {
            entryType.fields().put("fbasedataid", new Field("fbasedataid", "basedata:" + refEntity));
        }
    }

    public static Field of(String name, String type) {
        return new Field(name, type);
    }

    public static Field of(String name, MainEntityType entryType) {
        return new Field(name, entryType);
    }

    /** An entry: its rows are records of entryType. */
    Field(String name, MainEntityType entryType) {
        this.name = name;
        this.type = "entry";
        this.refEntity = null;
        this.entryType = entryType;
        this.defaultValue = null;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The field's type: text, number, decimal, date, boolean, combo, basedata or entry. */
    public String type() {
        return type;
    }

    /** The metadata has no captions: a field is shown by its name. */
    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public String refEntity() {
        return refEntity;
    }

    /** The row type of an entry, or null for any other field. */
    public MainEntityType entryType() {
        return entryType;
    }

    @Override
    public MainEntityType getParent() {
        return parent;
    }

    public void setParent(MainEntityType parent) {
        this.parent = parent;
    }

    /** The stand-in carries no column names. */
    @Override
    public String getAlias() {
        return null;
    }

    /** Whether the field holds several referred records. */
    public boolean isMulti() {
        return "mulbasedata".equals(type);
    }

    /** A new record's value of this field. */
    public Object initial() {
        if (defaultValue != null) {
            return defaultValue;
        }
        switch (type) {
            case "boolean":
                return Boolean.FALSE;
            case "decimal":
                return BigDecimal.ZERO;
            case "long":
                return 0L;
            case "integer":
                return 0;
            case "multilang":
                return new OrmLocaleValue(null);
            case "entry":
                return new DynamicObjectCollection(entryType);
            case "mulbasedata":
                return new MulBasedataDynamicObjectCollection(entryType);
            default:
                return null;
        }
    }

    /** The host's property object of this field, by its type. */
    public IDataEntityProperty property() {
        DynamicProperty property;
        switch (type) {
            case "basedata":
                property = new BasedataProp();
                ((BasedataProp) property).setBaseEntityId(refEntity);
                break;
            case "mulbasedata":
                // an attachment field is a multi-select of bd_attachment records
                property = "bd_attachment".equals(refEntity) ? new AttachmentProp(name, new DynamicObjectCollection(entryType).getDynamicObjectType())
                        : new MulBasedataProp(name, null);
                ((MulBasedataProp) property).setBaseEntityId(refEntity);
                break;
            case "entry":
                property = new EntryProp();
                ((EntryProp) property).setDynamicCollectionItemPropertyType(new DynamicObjectCollection(entryType).getDynamicObjectType());
                break;
            case "combo":
                property = new ComboProp();
                break;
            case "boolean":
                property = new BooleanProp();
                break;
            case "text":
                property = new TextProp();
                break;
            case "decimal":
                property = new DecimalProp();
                break;
            default:
                return this;
        }
        property.setName(name);
        property.setDisplayName(new LocaleString(name));
        property.setParent(parent);
        return property;
    }

    /** The value as the field holds it: a referred record is looked up in the store by its id. */
    Object convert(Object value, Store store) {
        if (value == null && ("boolean".equals(type) || "decimal".equals(type) || "multilang".equals(type))) {
            // a flag, an amount or a multilingual text set to nothing reads as false, 0 or no text, as the host's fields do
            return initial();
        }
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        switch (type) {
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || Boolean.parseBoolean(value.toString());
            case "text":
                return value instanceof CharSequence ? value.toString() : value;
            case "multilang":
                return value instanceof OrmLocaleValue ? value : new OrmLocaleValue(value.toString());
            case "number":
            case "long":
                return Long.valueOf(value.toString());
            case "integer":
                return Integer.valueOf(value.toString());
            case "decimal":
                return new BigDecimal(value.toString());
            case "date":
                return value instanceof Date ? value : date(value.toString());
            case "basedata":
                return store.load(refEntity, value);
            case "mulbasedata":
                if (value instanceof MulBasedataDynamicObjectCollection) {
                    return value;
                }
                DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(entryType);
                if (value instanceof DynamicObjectCollection) {
                    rows.addAll((DynamicObjectCollection) value);
                    return rows;
                }
                for (Object id : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
                    rows.addNew().set("fbasedataid", store.load(refEntity, id));
                }
                return rows;
            default:
                return value;
        }
    }

    /** A date as a scenario writes it: yyyy-MM-dd, or yyyy-MM-dd HH:mm:ss. */
    static Date date(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
