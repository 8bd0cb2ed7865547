// Replacement for the BOM module's validation service: whether a material (or its production info) uses auxiliary properties.
package kd.bd.sbd.business.pdm.service;

import kd.bos.dataentity.entity.DynamicObject;

public class MFTBomValidateBusiness {
    /** A material's auxiliary property is open when the material uses auxiliary properties; production info answers for its material. */
    public static boolean isAuxpEnable(DynamicObject material, DynamicObject bom, DynamicObject createOrg) {
        DynamicObject master = material == null || material.getDynamicObject("masterid") == null ? material : material.getDynamicObject("masterid");
        return master != null && master.getBoolean("isuseauxpty");
    }

    /** A material that uses auxiliary properties needs one. */
    public static boolean isAuxpMustInput(DynamicObject material, DynamicObject bom, DynamicObject createOrg) {
        return isAuxpEnable(material, bom, createOrg);
    }
}
