/*
 * General helpers for manufacturing code: null-tolerant reads from data objects and models, small
 * list and set helpers, BigDecimal arithmetic whose results have their trailing zeros stripped,
 * and building a field list from entity metadata. The replace methods return a Fraction instead of
 * dividing, so no precision is lost until the caller divides.
 */
package kd.mmc.fmm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.mmc.fmm.common.bom.bean.Fraction;

/**
 * 制造通用工具类
 */
public class MMCUtils {
    /** 除法保留的小数位数 */
    private static final int SCALE = 10;

    /**
     * 取数据对象的字段文本，对象或值为空时返回空串
     */
    public static String getDynamicObjectStringData(DynamicObject obj, String field) {
        // A field whose value is null also gives empty text, not the string "null".
        if (obj == null || obj.get(field) == null) {
            return "";
        }
        return obj.getString(field);
    }

    /**
     * 取数据对象的基础资料字段，对象为空时返回空
     */
    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String field) {
        return obj == null ? null : obj.getDynamicObject(field);
    }

    /**
     * 取模型字段（分录字段取指定行）的基础资料值
     */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String field, int row) {
        // The cast fails when the field's value is not a DynamicObject.
        return (DynamicObject) model.getValue(field, row);
    }

    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static int[] SetToInt(Set<Integer> allSet) {
        // Returns the values in ascending order, e.g. {5, 1, 3} gives [1, 3, 5]; a null element
        // fails on unboxing.
        return allSet.stream().mapToInt(Integer::intValue).sorted().toArray();
    }

    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        return plain(a.multiply(b));
    }

    public static BigDecimal divide(BigDecimal a, BigDecimal b) {
        // Ten decimal places with half-up rounding, then trailing zeros removed: 1/3 gives
        // 0.3333333333 and 10/4 gives 2.5; a zero divisor throws ArithmeticException.
        return plain(a.divide(b, SCALE, RoundingMode.HALF_UP));
    }

    /** a·b/c */
    public static BigDecimal multiplyAndDivide(BigDecimal a, BigDecimal b, BigDecimal c) {
        return divide(a.multiply(b), c);
    }

    /** 分子 = a·b·c，分母 = d·e·f */
    public static Fraction replaceMultiply(BigDecimal a, BigDecimal b, BigDecimal c, BigDecimal d, BigDecimal e, BigDecimal f) {
        // Example: a, b, c = 2, 3, 4 and d, e, f = 1, 5, 6 give 24/30, which is not reduced.
        return new Fraction(plain(a.multiply(b).multiply(c)), plain(d.multiply(e).multiply(f)));
    }

    /** (a·b/c)/(d·e/f)，以分子 a·b·f、分母 c·d·e 表示，不做除法 */
    public static Fraction replaceMultiplyAndDivide(BigDecimal a, BigDecimal b, BigDecimal c, BigDecimal d, BigDecimal e, BigDecimal f) {
        // Multiplying both parts by c·f clears the inner divisions: with 2, 3, 4 and 1, 5, 6 the
        // value (6/4)/(5/6) becomes 36/20.
        return new Fraction(plain(a.multiply(b).multiply(f)), plain(c.multiply(d).multiply(e)));
    }

    /** 去掉末尾的0，整数不用科学计数法 */
    private static BigDecimal plain(BigDecimal value) {
        BigDecimal stripped = value.stripTrailingZeros();
        // stripTrailingZeros turns 100 into 1E+2 (scale -2), so the scale is reset to 0 to give
        // 100 back.
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }

    public static boolean isEmptyString(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * 实体单据头与分录 entryKey 的全部字段，逗号分隔，用作查询字段
     */
    public static String getAllFields(String entity, String entryKey) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> fields = new ArrayList<>();
        for (Map.Entry<String, IDataEntityProperty> e : type.getAllFields().entrySet()) {
            // The property's parent tells whether the field sits on the header or on an entry.
            String parent = e.getValue().getParent().getName();
            // Header fields are added by key, fields of entryKey are prefixed as entryKey.field,
            // and fields of other entries are left out; the order follows the metadata map.
            if (type.getName().equals(parent)) {
                fields.add(e.getKey());
            } else if (entryKey != null && entryKey.equals(parent)) {
                fields.add(entryKey + "." + e.getKey());
            }
        }
        return String.join(",", fields);
    }
}
