// Stand-in for the host's base-data reference check: whether any stored record refers to a record.
package kd.bos.servicehelper.basedata;

import standin.Store;

public class BaseDataReferenceHelper {
    public static boolean isReferenced(String entityName, Object pk) {
        return !Store.current().referrers(entityName, pk).isEmpty();
    }
}
