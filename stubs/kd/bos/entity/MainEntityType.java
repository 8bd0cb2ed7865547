// Stand-in for the host's entity type: the entity's name and its fields, read from forms/<id>.json.
package kd.bos.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import standin.Field;

public class MainEntityType implements IDataEntityType {
    private final String name;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final Map<String, Object> settings = new HashMap<>();

    public MainEntityType(String name) {
        this.name = name;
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
        properties.putAll(fields);
        return properties;
    }
}
