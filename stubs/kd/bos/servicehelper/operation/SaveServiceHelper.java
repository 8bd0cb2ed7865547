// Stand-in for the host's save service, on the stand-in store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/**
 * Writes each given record to the current store; save returns the same array it was given.
 */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.current().save(obj);
        }
        return objs;
    }

    public static Object[] save(DynamicObject[] objs, OperateOption option) {
        return save(objs);
    }

    public static void update(DynamicObject obj) {
        Store.current().save(obj);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
