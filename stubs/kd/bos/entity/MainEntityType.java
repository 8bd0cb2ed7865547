// Stand-in for the host's entity type: the entity's name and its fields, read from forms/<id>.json; an entry's rows have one too.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.MulBasedataProp;
import standin.Field;

public class MainEntityType extends EntityType implements IDataEntityType, Cloneable {
    private final String name;
    private Map<String, Field> fields = new LinkedHashMap<>();
    private final Map<String, Object> settings = new HashMap<>();

    public MainEntityType(String name) {
        this.name = name;
    }

    /** A type is named by its entity, as conversion plug-ins key the records by it. */
    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String getName() {
        return name;
    }


    /** The stand-in's field list, by field name. */
    public Map<String, Field> fields() {
        return fields;
    }

    /** The stand-in's entity settings from forms/<id>.json: name, alias, appId, newModel. */
    public Map<String, Object> settings() {
        return settings;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(String.valueOf(settings.getOrDefault("name", name)));
    }

    public String getAppId() {
        return (String) settings.get("appId");
    }

    @Override
    public String getAlias() {
        return (String) settings.get("alias");
    }

    /** The stand-in has one database: no entity names a route of its own. */
    @Override
    public String getDBRouteKey() {
        return null;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        fields.forEach((name, field) -> properties.put(name, field.property()));
        return properties;
    }

    /** The fields' properties by field key, the header's first, then those of its entries at any depth; entries are not fields. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        fields.forEach((key, field) -> {
            field.setParent(this);
            if (field.entryType() == null || field.isMulti()) {
                all.put(key, field.property());
            }
        });
        fields.values().stream().filter(field -> field.entryType() != null && !field.isMulti())
                .forEach(field -> field.entryType().getAllFields().forEach(all::putIfAbsent));
        return all;
    }

    /** The entity itself and its entries at any depth, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(name, this);
        fields.values().stream().filter(field -> field.entryType() != null && !field.isMulti())
                .forEach(field -> all.putAll(field.entryType().getAllEntities()));
        return all;
    }

    /** The field of this entity or of one of its entries, at any depth; null when none has it. */
    public Field findField(String fieldName) {
        if (fields.containsKey(fieldName)) {
            return fields.get(fieldName);
        }
        for (Field field : fields.values()) {
            Field found = field.entryType() == null ? null : field.entryType().findField(fieldName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The entry whose rows hold the field (null for a field of this entity itself). */
    public String entryOf(String fieldName) {
        if (fields.containsKey(fieldName)) {
            return null;
        }
        for (Field field : fields.values()) {
            if (field.entryType() != null && field.entryType().findField(fieldName) != null) {
                String inner = field.entryType().entryOf(fieldName);
                return inner == null ? field.getName() : inner;
            }
        }
        return null;
    }

    /** The property of one of the entity's own fields, with its position among them; null when there is none. */
    public DynamicProperty getProperty(String name) {
        if (!fields.containsKey(name)) {
            return null;
        }
        DynamicProperty property = new DynamicProperty();
        property.setName(name);
        property.setOrdinal(new ArrayList<>(fields.keySet()).indexOf(name));
        return property;
    }

    /** The property of a field, or of a field of one of its entries; null when there is none. */
    public IDataEntityProperty findProperty(String name) {
        Field field = findField(name);
        return field == null ? null : field.property();
    }

    /** Adds a multi-select property: its rows are of the property's own type. */
    public void registerCollectionProperty(MulBasedataProp property) {
        fields.put(property.getName(), Field.of(property.getName(), property.getDynamicCollectionItemPropertyType()));
    }

    /** Adds a single-value property: a flag, or a field that keeps what is set. */
    public void registerSimpleProperty(DynamicSimpleProperty property) {
        String type = Boolean.class.equals(property.getPropertyType()) ? "boolean" : "text";
        fields.put(property.getName(), Field.of(property.getName(), type));
    }

    /** A copy with its own field list. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = (MainEntityType) super.clone();
        copy.fields = new LinkedHashMap<>(fields);
        return copy;
    }
}
