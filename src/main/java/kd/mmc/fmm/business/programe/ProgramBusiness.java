package kd.mmc.fmm.business.programe;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mmc.fmm.common.util.FmmProgrameHelper;

/**
 * 配方单业务
 */
public class ProgramBusiness {
	/**
	 * 跳层展开的下级分录行号：父组ID在groupIds中的分录，以及它们再展开的各层分录
	 *
	 * @param groupEntries 组件分录
	 * @param groupIds     上级分录的子组ID
	 * @param indexSet     已找到的行号，结果加入其中
	 * @return 行号集合
	 */
	public Set<Integer> getJumpChildGroupindex(DynamicObjectCollection groupEntries, Set<String> groupIds, Set<Integer> indexSet) {
		Set<String> childGroupIds = new HashSet<>(16);
		for (int i = 0; i < groupEntries.size(); i++) {
			DynamicObject entry = groupEntries.get(i);
			String pGroupId = entry.getString("pgroupid");
			if (pGroupId != null && groupIds.contains(pGroupId) && indexSet.add(i)) {
				childGroupIds.add(FmmProgrameHelper.getCGroupId(entry));
			}
		}
		return childGroupIds.isEmpty() ? indexSet : getJumpChildGroupindex(groupEntries, childGroupIds, indexSet);
	}
}
