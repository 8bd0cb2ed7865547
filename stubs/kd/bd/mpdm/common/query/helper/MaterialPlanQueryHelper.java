// Replacement for the master-data module's material plan query helper: plans are mpdm_materialplan rows in the store.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialPlanQueryHelper {
    /** The first material plan that meets the filters, or null. */
    public static DynamicObject getSingleDataCacheByQFilter(QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle("mpdm_materialplan", filters);
    }
}
