package kd.mmc.fmm.business.bom;

import kd.bd.mpdm.common.bombasedata.ReplaceUpdateBomUtils;

/**
 * BOM替代工具类
 */
public class BomReplaceUtils {

    /**
     * 是否启用高级替代
     */
    public static boolean isAdvanceReplace() {
        return ReplaceUpdateBomUtils.isAdvanceRep();
    }
}
