/*
 * Backs the recipe process assign and unassign screens: it cascades row checks to jump-expanded
 * child rows, converts row-index arrays to and from comma text, and builds the JSON handed back to
 * the parent form. Row indexes picked per material row are kept in the page cache as comma text
 * under the row's id; getSelectEntry reads them back through stringToArray.
 */
package kd.mmc.fmm.business.programe;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.mmc.fmm.common.util.FmmProgrameHelper;

/**
 * 配方工序分配、取消分配界面的业务
 */
public class ProgramAssignBusiness {

	/**
	 * 勾选（或取消勾选）物料行时，联动勾选（或取消）其跳层展开的下级物料行
	 */
	public void setChildGroupChecked(EntryGrid grid, long userId, int row, IFormView view, IDataModel model) {
		DynamicObjectCollection groupEntries = model.getEntryEntity(grid.getEntryKey());
		DynamicObject groupObj = model.getEntryRowEntity(grid.getEntryKey(), row);
		if (groupObj == null) {
			return;
		}
		// Children are found from the clicked row's child-group id and come back as row positions,
		// kept sorted in a TreeSet.
		Set<Integer> children = new ProgramBusiness().getJumpChildGroupindex(groupEntries,
				Collections.singleton(FmmProgrameHelper.getCGroupId(groupObj)), new TreeSet<>());
		Set<Integer> selected = Arrays.stream(grid.getSelectRows()).boxed().collect(Collectors.toCollection(TreeSet::new));
		if (children.isEmpty()) {
			return;
		}
		// The clicked row's own state decides the cascade: with row 2 checked, children {3, 4} and
		// selection {0, 2}, the result is {0, 2, 3, 4}; unchecking row 2 removes 3 and 4.
		if (selected.contains(row)) {
			selected.addAll(children);
		} else {
			selected.removeAll(children);
		}
		// The clicked row is passed as the focus row.
		grid.selectRows(selected.stream().mapToInt(Integer::intValue).toArray(), row);
	}

	/** 行号数组的文本，如“0,2” */
	public String intArrayToString(int[] rows) {
		// E.g. [0, 2] gives '0,2', and null gives ''.
		return rows == null ? "" : Arrays.stream(rows).mapToObj(String::valueOf).collect(Collectors.joining(","));
	}

	/** intArrayToString的文本转回行号数组，空文本为空数组 */
	public int[] stringToArray(String text) {
		if (text == null || text.trim().isEmpty()) {
			return new int[0];
		}
		// Inverse of intArrayToString: '0, 2' gives [0, 2]; a non-numeric item throws
		// NumberFormatException.
		return Arrays.stream(text.split(",")).map(String::trim).mapToInt(Integer::parseInt).toArray();
	}

	/** 行号的文本集合 */
	public Set<String> arrayToSet(int[] rows) {
		return rows == null ? new LinkedHashSet<>() : Arrays.stream(rows).mapToObj(String::valueOf).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * 已分配的阶梯：来源阶梯行ID、分配用量、分配固定损耗
	 */
	public JSONArray getAssignStageEntry(DynamicObjectCollection preStageEntries) {
		// Each stage row becomes one object with its id and its preassigned quantity and fixed
		// scrap.
		JSONArray stageArray = new JSONArray();
		for (DynamicObject stage : preStageEntries) {
			JSONObject obj = new JSONObject();
			obj.put("stageEntryId", stage.getString("id"));
			obj.put("assignQty", stage.getBigDecimal("preassignqtynum"));
			obj.put("assignFixRate", stage.getBigDecimal("preassginstagefixscrap"));
			stageArray.add(obj);
		}
		return stageArray;
	}

	/**
	 * 取消分配：选中的已分配物料行及缓存中勾选的阶梯（页面缓存键为物料行ID）返回给配方
	 *
	 * @return 有数据返回时为true
	 */
	public boolean getSelectEntry(IFormView view, IDataModel model, String opKey) {
		EntryGrid grid = view.getControl("groupentity");
		int[] rows = grid.getSelectRows();
		if (rows.length == 0) {
			view.showTipNotification(ResManager.loadKDString("请选择需要取消分配的物料数据。", "ProgramAssignBusiness_0", "mmc-fmm-business"));
			return false;
		}
		// Page-cache values are comma-separated stage row indexes keyed by the material row id.
		Map<String, String> stageSelected = view.getPageCache().getAll();
		DynamicObjectCollection groupEntries = model.getEntryEntity("groupentity");
		JSONArray dataArray = new JSONArray();
		for (int row : rows) {
			DynamicObject groupObj = groupEntries.get(row);
			JSONObject data = new JSONObject();
			data.put("groupseq", groupObj.get("groupseq"));
			// The cancel quantity is sent under the key qtynumerator.
			data.put("qtynumerator", groupObj.getBigDecimal("cancernum"));
			data.put("assignfixscrap", groupObj.getBigDecimal("assignfixscrap"));
			data.put("cancerprorate", groupObj.getBigDecimal("cancerprorate"));
			data.put("groupId", groupObj.getString("groupid"));
			JSONArray stageArray = new JSONArray();
			DynamicObjectCollection stageEntries = groupObj.getDynamicObjectCollection("stageentity");
			// A material row with no cache entry gives null, which stringToArray turns into no
			// stages.
			for (int stageRow : stringToArray(stageSelected.get(groupObj.getString("id")))) {
				// The cached indexes must still be valid positions in this row's stage entries, or
				// get throws.
				DynamicObject stage = stageEntries.get(stageRow);
				JSONObject stageObj = new JSONObject();
				stageObj.put("stageEntryId", stage.getString("id"));
				// Returns the stage's unassigned quantity and fixed scrap under the same keys
				// getAssignStageEntry uses.
				stageObj.put("assignQty", stage.getBigDecimal("unassignqty"));
				stageObj.put("assignFixRate", stage.getBigDecimal("unassginfixscrap"));
				stageArray.add(stageObj);
			}
			data.put("stageEntry", stageArray);
			dataArray.add(data);
		}
		JSONObject retObj = new JSONObject();
		retObj.put("dataArray", dataArray);
		// All selected rows go back to the parent in one object under dataArray.
		view.returnDataToParent(retObj);
		return true;
	}
}
