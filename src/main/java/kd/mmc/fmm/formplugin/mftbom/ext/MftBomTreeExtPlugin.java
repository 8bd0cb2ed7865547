/*
 * Implements the BOM tree SDK extension but adds no extra tree display properties:
 * getTreeShowPropertiesExt returns null.
 */
package kd.mmc.fmm.formplugin.mftbom.ext;

import java.util.List;

import kd.sdk.mmc.fmm.IMftBomTreeBizSdkExt;
import kd.sdk.mmc.fmm.common.TreeShowPropertiesExtBean;

public class MftBomTreeExtPlugin implements IMftBomTreeBizSdkExt {

    @Override
    public List<TreeShowPropertiesExtBean> getTreeShowPropertiesExt() {
        return null;
    }
}
