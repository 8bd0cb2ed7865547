/*
 * Localised names for material attribute codes: getName compares the given code with the code of
 * each of the two constants and returns the matching resource text.
 */
package kd.mmc.fmm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 物料属性
 */
public enum MaterialAttrEnum {
    /** 虚拟件 */
    VIRTUAL("10020"),
    /** 外购 */
    PURCHASED("10040");

    private final String code;

    MaterialAttrEnum(String code) {
        this.code = code;
    }

    /**
     * 物料属性编码对应的名称；未知编码原样返回
     */
    public static String getName(String code) {
        if (VIRTUAL.code.equals(code)) {
            return ResManager.loadKDString("虚拟件", "MaterialAttrEnum_0", "mmc-fmm-common");
        }
        if (PURCHASED.code.equals(code)) {
            return ResManager.loadKDString("外购", "MaterialAttrEnum_1", "mmc-fmm-common");
        }
        // An unknown or null code is returned unchanged, so callers get the raw code rather than
        // an error.
        return code;
    }
}
