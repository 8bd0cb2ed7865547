package kd.mmc.fmm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 配方单助手
 */
public class FmmProgrameHelper {
	/**
	 * 组件分录的子组ID（展开下一层BOM时，下一层分录的pgroupid指向它）；没有时生成并记在分录上
	 */
	public static String getCGroupId(DynamicObject groupEntry) {
		String cGroupId = groupEntry.getString("cgroupid");
		if (StringUtils.isEmpty(cGroupId)) {
			cGroupId = String.valueOf(IDGenerator.gen());
			groupEntry.set("cgroupid", cGroupId);
		}
		return cGroupId;
	}
}
