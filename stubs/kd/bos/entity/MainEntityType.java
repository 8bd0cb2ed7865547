// Stand-in for the host's entity type: the entity's name and its fields, read from forms/<id>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.Field;

public class MainEntityType {
    private final String name;
    private final Map<String, Field> fields = new LinkedHashMap<>();

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The stand-in's field list, by field name. */
    public Map<String, Field> fields() {
        return fields;
    }
}
