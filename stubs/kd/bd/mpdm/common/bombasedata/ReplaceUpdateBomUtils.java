// Replacement of another module's replace-plan helper: whether advanced replacement is on, read from the store.
package kd.bd.mpdm.common.bombasedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReplaceUpdateBomUtils {
    /** Advanced replacement is on when the mpdm_replaceadvanceinit record says so (field enable). */
    public static boolean isAdvanceRep() {
        DynamicObject init = BusinessDataServiceHelper.loadSingleFromCache(RepAdvanceInitConsts.INITID, "mpdm_replaceadvanceinit");
        return init != null && init.getBoolean("enable");
    }
}
