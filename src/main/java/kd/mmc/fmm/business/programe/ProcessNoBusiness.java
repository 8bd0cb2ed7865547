/*
 * Checks that the process numbers in a collection of process entries are unique and returns a
 * localized message listing each repeated number, or an empty string when none repeat.
 */
package kd.mmc.fmm.business.programe;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 工序号业务
 */
public class ProcessNoBusiness {

	/**
	 * 工序号不能重复
	 *
	 * @return 重复时的提示，没有重复时为空串
	 */
	public String proNoRepeatVal(DynamicObjectCollection processEntries) {
		Set<String> processNos = new HashSet<>(16);
		Set<String> repeated = new LinkedHashSet<>(4);
		for (DynamicObject process : processEntries) {
			String processNo = process.getString("processno");
			// Null and empty numbers are skipped; a number seen three times is listed once, in
			// order of its first repeat, e.g. 10, 20, 10, 10 gives a message naming only 10.
			if (processNo != null && !processNo.isEmpty() && !processNos.add(processNo)) {
				repeated.add(processNo);
			}
		}
		return repeated.isEmpty() ? ""
				: String.format(ResManager.loadKDString("工序号“%s”重复。", "ProcessNoBusiness_0", "mmc-fmm-business"), String.join("、", repeated));
	}
}
