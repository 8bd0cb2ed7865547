// Stand-in for the host's delete service, on the stand-in store.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import standin.Store;

public class DeleteServiceHelper {
    public static int delete(MainEntityType type, Object[] pks) {
        for (Object pk : pks) {
            Store.current().delete(type.getName(), pk);
        }
        return pks.length;
    }
}
