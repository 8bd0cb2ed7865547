package kd.mmc.fmm.common.util;

/**
 * 类型转换工具类
 */
public class ConvertUtils {

    /**
     * 转为文本，空值返回null
     */
    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }
}
