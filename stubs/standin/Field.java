// The stand-in host's field of a form's entity, from forms/<id>.json: its name, type and referred entity.
package standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class Field implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String refEntity;

    /** type is text, number, boolean, combo, or basedata:&lt;entity&gt;. */
    Field(String name, String type) {
        this.name = name;
        this.type = type.startsWith("basedata:") ? "basedata" : type;
        this.refEntity = type.startsWith("basedata:") ? type.substring("basedata:".length()) : null;
    }

    @Override
    public String getName() {
        return name;
    }

    public String refEntity() {
        return refEntity;
    }

    /** A new record's value of this field. */
    Object initial() {
        return "boolean".equals(type) ? Boolean.FALSE : null;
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
            case "basedata":
                return store.load(refEntity, value);
            default:
                return value;
        }
    }
}
