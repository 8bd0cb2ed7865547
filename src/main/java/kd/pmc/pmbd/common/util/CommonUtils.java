/*
 * Common checks of project base data.
 */
package kd.pmc.pmbd.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.basedata.BaseDataReferenceHelper;

public class CommonUtils {

    /**
     * 校验基础资料是否已被引用：返回被引用数据的提示，未被引用时返回空串。
     */
    public static String validateBaseRef(DynamicObject[] objs) {
        StringBuilder message = new StringBuilder();
        for (DynamicObject obj : objs) {
            // Objects without a primary key are skipped before the lookup. The entity name comes
            // from each object's own type, so an array of mixed types is checked type by type.
            if (obj.getPkValue() != null && BaseDataReferenceHelper.isReferenced(obj.getDataEntityType().getName(), obj.getPkValue())) {
                // One message is appended per referenced object, with no separator, formatted with
                // its number field.
                message.append(ResManager.loadKDString("%s 已被引用。", "CommonUtils_0", "pmc-pmbd-common", obj.get("number")));
            }
        }
        // An empty string means nothing was referenced or the array was empty.
        return message.toString();
    }
}
