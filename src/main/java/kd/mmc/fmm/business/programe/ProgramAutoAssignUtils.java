/*
 * Finds recipe component rows that still have a positive quantity to assign but no process row.
 * checkAutoAssignBySubmit turns their seq values into a prompt shown before submit.
 * autoAssignBySubmit moves each such row onto a process row. Both methods use the same test:
 * proentryid is null, empty or "0", and assignnumerator is above zero. For the same rows, every
 * row the check reports is one the assignment step would move.
 */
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
			// Example: proentryid "0" with assignnumerator 2.5 is listed; proentryid "1001", or
			// assignnumerator 0 or null, is skipped.
			if ((proEntryId == null || proEntryId.isEmpty() || "0".equals(proEntryId))
					&& toAssign != null && toAssign.compareTo(BigDecimal.ZERO) > 0) {
				rows.add(String.valueOf(entry.get("seq")));
			}
		}
		return rows.isEmpty() ? ""
				: String.format(ResManager.loadKDString("第%s行组件未分配到工序，是否继续提交？", "ProgramAutoAssignUtils_0", "mmc-fmm-business"),
						String.join(",", rows));
	}

	/**
	 * 已提交、已审核的配方新增组件后自动分配：未分配到工序且有待分配用量的组件行，分配到指定工序；
	 * 未指定时材料（生产类型D）分配到第一道工序，其余分配到最后一道工序
	 */
	public static void autoAssignBySubmit(DynamicObject programe, DynamicObject matchedProcessRow) {
		DynamicObjectCollection processEntries = programe.getDynamicObjectCollection("entryentity");
		if (processEntries.isEmpty()) {
			return;
		}
		DynamicObject first = processEntries.get(0);
		// first and last both start at row 0 and end at the rows with the smallest and largest
		// processno. The comparisons are strict, so on a tie the earlier row is kept. Example:
		// processno 30, 10, 20 gives first 10 and last 30.
		DynamicObject last = processEntries.get(0);
		for (DynamicObject process : processEntries) {
			first = process.getInt("processno") < first.getInt("processno") ? process : first;
			last = process.getInt("processno") > last.getInt("processno") ? process : last;
		}
		for (DynamicObject entry : programe.getDynamicObjectCollection("groupentity")) {
			String proEntryId = entry.getString("proentryid");
			BigDecimal toAssign = entry.getBigDecimal("assignnumerator");
			if ((proEntryId != null && !proEntryId.isEmpty() && !"0".equals(proEntryId)) || toAssign == null
					|| toAssign.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			// A supplied matchedProcessRow takes every pending row, whatever its prodtype.
			DynamicObject process = matchedProcessRow != null ? matchedProcessRow : "D".equals(entry.getString("prodtype")) ? first : last;
			entry.set("proentryid", process.getString("id"));
			entry.set("entryprono", process.getString("processno"));
			entry.set("prodstage", process.get("prostatge"));
			entry.set("groupstatgedesc", process.get("prostatgedesc"));
			// The pending quantity and rate become the assigned ones, and then the pending fields
			// are zeroed, so a repeat call skips this row.
			entry.set("qtynumerator", toAssign);
			entry.set("assignrate", entry.get("tobeassignrate"));
			entry.set("assignnumerator", BigDecimal.ZERO);
			entry.set("tobeassignrate", BigDecimal.ZERO);
		}
	}
}
