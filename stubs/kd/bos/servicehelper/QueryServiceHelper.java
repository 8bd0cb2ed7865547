// Stand-in for the host's query service: flat rows of the selected fields ("a.b alias"), on the stand-in store.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        MainEntityType rowType = new MainEntityType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : Store.current().select(entityName, Arrays.asList(filters))) {
            DynamicObject out = new DynamicObject(rowType);
            for (String field : selectFields.split(",")) {
                String[] parts = field.trim().split("\\s+");
                Object value = row.get(parts[0]);
                out.set(parts[parts.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            result.add(out);
        }
        return result;
    }

    /** The first row of query, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.current().select(entityName, Arrays.asList(filters)).isEmpty();
    }
}
