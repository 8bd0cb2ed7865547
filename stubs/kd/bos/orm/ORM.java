// Stand-in for the host's object-relational mapper: new records of an entity, entity types, and queries.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Meta;
import standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** The type of an entity, or of one of its entries named entity.entry (a data object type, as entry rows have). */
    public MainEntityType getDataEntityType(String name) {
        String[] parts = name.split("\\.");
        MainEntityType type = Meta.type(parts[0]);
        return parts.length == 1 ? type : new DynamicObjectCollection(type.findField(parts[1]).entryType()).getDynamicObjectType();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /** A new record of the type, its fields at their initial values. */
    public DynamicObject newDynamicObject(MainEntityType type) {
        DynamicObject obj = new DynamicObject(type);
        type.fields().forEach((name, field) -> obj.set(name, field.initial()));
        return obj;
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

    public long[] genLongIds(String entityName, int count) {
        return ID.genLongIds(count);
    }
}
