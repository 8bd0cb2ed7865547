// Replacement for the master-data module's route version helper: version rules are bd_bomversionrule_new rows in the store.
package kd.bd.mpdm.common.route;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProcessRouteVersionUtils {
    /** The enabled default version rule of a type (B: process routes), or null. */
    public static DynamicObject getDefaultVersionRule(String type) {
        return BusinessDataServiceHelper.loadSingle("bd_bomversionrule_new", "id,number",
                new QFilter[] {new QFilter("type", "=", type), new QFilter("isdefault", "=", true), new QFilter("enable", "=", true)});
    }
}
