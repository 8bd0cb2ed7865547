/*
 * Lenient conversions for values read from forms and queries: null, blank or non-numeric input
 * turns into null, a caller default or zero instead of throwing.
 */
package kd.mmc.fmm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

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

    /**
     * 转为长整数，基础资料取主键，空值或非数字返回null
     */
    public static Long toLong(Object value) {
        return toLong(value, null);
    }

    /**
     * 转为长整数，基础资料取主键，空值或非数字返回缺省值
     */
    public static Long toLong(Object value, Long defaultValue) {
        // A base-data object is reduced to its primary key first, so a DynamicObject and its id
        // convert alike.
        Object raw = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (raw == null || raw.toString().trim().isEmpty()) {
            return defaultValue;
        }
        try {
            // Parsing through BigDecimal accepts decimals and exponents and drops the fraction,
            // e.g. "12.7" gives 12 and "1E3" gives 1000.
            return new BigDecimal(raw.toString().trim()).longValue();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 转为数值，空值或非数字返回0
     */
    public static BigDecimal toBigDecimal(Object value) {
        // Surrounding spaces are trimmed and the scale is kept, so " 3.50 " gives 3.50.
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
