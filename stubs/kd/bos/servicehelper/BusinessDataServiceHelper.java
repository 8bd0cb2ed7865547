// Stand-in for the host's record loading service, on the stand-in store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Store;

public class BusinessDataServiceHelper {
    /** Whole records by primary key; the stand-in loads every property, not only the selected ones. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        // No cache is kept: every call reads the store afresh, where the host serves repeated
        // loads from its cache.
        for (DynamicObject row : Store.current().select(entityName, Arrays.asList(filters))) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return loadFromCache(pks, Meta.type(entityName));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, MainEntityType type) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : load(pks, type)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.current().load(type.getName(), pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.current().select(entityName, Arrays.asList(filters)).toArray(new DynamicObject[0]);
    }

    /** The records that meet the filters, sorted by orderBy ("field [asc|desc], …"). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.current().select(entityName, Arrays.asList(filters));
        QueryServiceHelper.sort(rows, orderBy, UnaryOperator.identity());
        return rows.toArray(new DynamicObject[0]);
    }

    /** The first record that meets the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return Store.current().select(entityName, Arrays.asList(filters)).stream().findFirst().orElse(null);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /** The stand-in's records hold their referred records already: nothing to load. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }

    /** A new record of the entity, not yet stored. */
    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject obj = new DynamicObject(Meta.type(entityName));
        obj.set("id", 0L);
        obj.getDataEntityType().fields().forEach((name, field) -> obj.set(name, field.initial()));
        return obj;
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.current().load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return Store.current().load(type.getName(), pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return Store.current().load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.current().load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /**
     * selectProperties is ignored here, as in each overload that takes it: the whole stored record
     * comes back, where the host loads only the named properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Store.current().load(entityName, pk);
    }
}
