// Stand-in for the host's record loading service, on the stand-in store.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Store;

public class BusinessDataServiceHelper {
    /** Whole records by primary key; the stand-in loads every property, not only the selected ones. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : Store.current().select(entityName, Arrays.asList(filters))) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    /** The first record that meets the filters, or null. */
    /** Whole records that meet the filters. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return Store.current().select(entityName, Arrays.asList(filters)).stream().findFirst().orElse(null);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /** A new record of the entity, not yet stored. */
    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject obj = new DynamicObject(Meta.type(entityName));
        obj.set("id", 0L);
        return obj;
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.current().load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.current().load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Store.current().load(entityName, pk);
    }
}
