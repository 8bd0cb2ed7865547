package kd.mmc.fmm.business.programe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 配方自动分配工具
 */
public class ProgramAutoAssignUtils {

	/**
	 * 提交时检查还有待分配用量、未分配到工序的组件行
	 *
	 * @return 确认提示，都已分配时为空串
	 */
	public static String checkAutoAssignBySubmit(DynamicObjectCollection groupEntries) {
		List<String> rows = new ArrayList<>(4);
		for (DynamicObject entry : groupEntries) {
			String proEntryId = entry.getString("proentryid");
			BigDecimal toAssign = entry.getBigDecimal("assignnumerator");
			if ((proEntryId == null || proEntryId.isEmpty() || "0".equals(proEntryId))
					&& toAssign != null && toAssign.compareTo(BigDecimal.ZERO) > 0) {
				rows.add(String.valueOf(entry.get("seq")));
			}
		}
		return rows.isEmpty() ? ""
				: String.format(ResManager.loadKDString("第%s行组件未分配到工序，是否继续提交？", "ProgramAutoAssignUtils_0", "mmc-fmm-business"),
						String.join(",", rows));
	}
}
