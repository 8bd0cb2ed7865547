// Stand-in for the host's data mutex: a held lock is a bos_datamutex row (dataobjid, entitykey, operationkey, groupid) in the store.
package kd.bos.mutex;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Store;

public class DataMutex implements AutoCloseable {
    private static final String LOCKS = "bos_datamutex";

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Each request's lock by its dataObjId: true when taken now, false when someone holds it. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> request : requests) {
            boolean free = held(request).isEmpty();
            if (free) {
                DynamicObject lock = BusinessDataServiceHelper.newDynamicObject(LOCKS);
                lock.set("dataobjid", request.get("dataObjId"));
                lock.set("entitykey", request.get("entityKey"));
                lock.set("operationkey", request.get("operationKey"));
                lock.set("groupid", request.get("groupId"));
                Store.current().save(lock);
            }
            result.put(String.valueOf(request.get("dataObjId")), free);
        }
        return result;
    }

    public void batchRelease(List<Map<String, Object>> requests) {
        requests.forEach(request -> held(request).forEach(lock -> Store.current().delete(LOCKS, lock.getPkValue())));
    }

    private static List<DynamicObject> held(Map<String, Object> request) {
        return Store.current().select(LOCKS, Arrays.asList(new QFilter("dataobjid", "=", String.valueOf(request.get("dataObjId"))),
                new QFilter("entitykey", "=", request.get("entityKey")), new QFilter("groupid", "=", request.get("groupId"))));
    }

    @Override
    public void close() {
    }
}
