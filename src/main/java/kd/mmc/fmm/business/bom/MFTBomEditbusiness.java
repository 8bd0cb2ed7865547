/*
 * Gives the product-material filter for a BOM type; it returns null, meaning no restriction, for
 * every type.
 */
package kd.mmc.fmm.business.bom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 制造BOM编辑的业务规则
 */
public class MFTBomEditbusiness {

    /**
     * BOM类型对产品物料的限制条件；BOM类型不限制物料时为 null
     */
    public static QFilter getMaterialIdFilter(DynamicObject bomType) {
        return null;
    }
}
