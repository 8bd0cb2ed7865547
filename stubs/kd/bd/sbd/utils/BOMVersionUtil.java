// Replacement for the master-data module's BOM version helper: the default version rule of a type, as the route version helper reads it.
package kd.bd.sbd.utils;

import kd.bd.mpdm.common.route.ProcessRouteVersionUtils;
import kd.bos.dataentity.entity.DynamicObject;

public class BOMVersionUtil {
    /** The enabled default version rule of a type (A: BOMs, C: recipes), or null. */
    public static DynamicObject getDefaultVersionRule(String type) {
        return ProcessRouteVersionUtils.getDefaultVersionRule(type);
    }
}
