// Stand-in for the host's delete service, on the stand-in store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class DeleteServiceHelper {
    public static int delete(MainEntityType type, Object[] pks) {
        for (Object pk : pks) {
            Store.current().delete(type.getName(), pk);
        }
        return pks.length;
    }

    /** Deletes the stored records that meet the filters. */
    public static int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = Store.current().select(entityName, Arrays.asList(filters));
        rows.forEach(row -> Store.current().delete(entityName, row.getPkValue()));
        return rows.size();
    }
}
