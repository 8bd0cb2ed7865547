package kd.mmc.fmm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 制造通用工具类
 */
public class MMCUtils {

    /**
     * 取数据对象的字段文本，对象或值为空时返回空串
     */
    public static String getDynamicObjectStringData(DynamicObject obj, String field) {
        if (obj == null || obj.get(field) == null) {
            return "";
        }
        return obj.getString(field);
    }
}
