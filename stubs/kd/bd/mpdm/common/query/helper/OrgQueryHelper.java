// Replacement for the master-data module's org query helper: orgs are bos_org rows in the store.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgQueryHelper {
    /** The first org that meets the filters, or null. */
    public static DynamicObject getSingleDataCacheByQFilter(QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle("bos_org", "id,number,name", filters);
    }

    /** The org with that id, or null. */
    public static DynamicObject getDataCacheByID(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, "bos_org");
    }
}
