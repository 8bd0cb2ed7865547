// Stand-in for the host's object-relational mapper: new records of an entity.
package kd.bos.orm;

import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public long genLongId(String entityName) {
        return Store.current().newId();
    }

    public long genLongId(MainEntityType type) {
        return Store.current().newId();
    }

    public long[] genLongIds(MainEntityType type, int count) {
        return ID.genLongIds(count);
    }
}
