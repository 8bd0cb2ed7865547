// Stand-in for the manufacturing SDK's BOM tree extension point: extra properties the BOM tree shows.
package kd.sdk.mmc.fmm;

import java.util.List;

import kd.sdk.mmc.fmm.common.TreeShowPropertiesExtBean;

public interface IMftBomTreeBizSdkExt {
    List<TreeShowPropertiesExtBean> getTreeShowPropertiesExt();
}
