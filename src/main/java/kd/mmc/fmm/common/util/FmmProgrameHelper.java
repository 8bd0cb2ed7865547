/*
 * Fills a programe's component entries from expanded BOM rows held as fastjson objects. Component
 * rows are linked into a tree by ids: each row gets a child group id (cgroupid), generated once,
 * and its pgroupid is set to a parent value the caller supplies. Quantities are scaled by the
 * parent usage (pcommonused), both for the standard numerator and for each stage row copied from
 * the BOM's stage quantities. The BOM-type checks read the allowed types from the entries of the
 * expand configuration.
 */
package kd.mmc.fmm.common.util;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;

/**
 * 配方单助手
 */
public class FmmProgrameHelper {
	/**
	 * 组件分录的子组ID（展开下一层BOM时，下一层分录的pgroupid指向它）；没有时生成并记在分录上
	 */
	public static String getCGroupId(DynamicObject groupEntry) {
		String cGroupId = groupEntry.getString("cgroupid");
		// An id is generated only when the field is empty and is written back onto the row, so
		// repeated calls return the same value.
		if (StringUtils.isEmpty(cGroupId)) {
			cGroupId = String.valueOf(IDGenerator.gen());
			groupEntry.set("cgroupid", cGroupId);
		}
		return cGroupId;
	}

	/**
	 * BOM展开数据中跳层组件的BOM分录ID
	 */
	public static Set<String> getJumpEntry(JSONArray bomRows) {
		Set<String> jumpEntryIds = new HashSet<>(16);
		for (int i = 0; i < bomRows.size(); i++) {
			JSONObject bomRow = bomRows.getJSONObject(i);
			// Boolean.TRUE.equals treats a missing or null flag as not jump level.
			if (Boolean.TRUE.equals(bomRow.getBoolean("entryisjumplevel"))) {
				// Ids are stored as text; a row without entry_Id adds the string "null".
				jumpEntryIds.add(String.valueOf(bomRow.get("entry_Id")));
			}
		}
		return jumpEntryIds;
	}

	/**
	 * 组件的标准用量分子：BOM分子乘以上级用量
	 */
	public static BigDecimal getNewFz(JSONObject bomRow) {
		// Missing or non-numeric values become 0: numerator 2 with parent usage 3 gives 6, while a
		// missing parent usage gives 0.
		return ConvertUtils.toBigDecimal(bomRow.get("entryqtynumerator"))
				.multiply(ConvertUtils.toBigDecimal(bomRow.get("pcommonused")));
	}

	/**
	 * 设置组件分录的父组ID（上级跳层组件的子组ID）和子组ID
	 *
	 * @return 来源：BOM分录ID
	 */
	public static String setCpGroupId(DynamicObject groupRow, JSONObject bomRow, Set<String> jumpEntryIds, String parentGroupEntryId) {
		// A null parent leaves pgroupid as it was.
		if (parentGroupEntryId != null) {
			groupRow.set("pgroupid", parentGroupEntryId);
		}
		// Called for its side effect of making sure the row has a cgroupid for its children to
		// point at.
		getCGroupId(groupRow);
		return String.valueOf(bomRow.get("entry_Id"));
	}

	/**
	 * 按BOM分录的阶梯用量生成组件分录的阶梯用量行，用量乘以上级用量，待分配数等于用量
	 */
	public static void addStageEntry(Map<Long, Set<JSONObject>> qtyMap, long bomEntryId, DynamicObject groupRow, BigDecimal pCommonUsed) {
		Set<JSONObject> qtyRows = qtyMap.get(bomEntryId);
		// A BOM entry with no stage quantities adds no rows.
		if (qtyRows == null) {
			return;
		}
		// A missing parent usage counts as 1, so the BOM's stage quantities are used unchanged.
		BigDecimal parentQty = pCommonUsed == null ? BigDecimal.ONE : pCommonUsed;
		DynamicObjectCollection stageRows = groupRow.getDynamicObjectCollection("stageentity");
		for (JSONObject qtyRow : qtyRows) {
			DynamicObject stage = stageRows.addNew();
			// Example: qtynumerator 2 with parent usage 3 gives 6, for both stagenumerator and
			// assignstagenumerator.
			BigDecimal numerator = ConvertUtils.toBigDecimal(qtyRow.get("qtynumerator")).multiply(parentQty);
			// Each stage row gets a fresh id.
			stage.set("id", ID.genLongId());
			stage.set("batchstartqty", ConvertUtils.toBigDecimal(qtyRow.get("batchstartqty")));
			stage.set("batchendqty", ConvertUtils.toBigDecimal(qtyRow.get("batchendqty")));
			stage.set("isstagefix", Boolean.TRUE.equals(qtyRow.getBoolean("isstagefix")));
			stage.set("stagenumerator", numerator);
			stage.set("stagedenominator", ConvertUtils.toBigDecimal(qtyRow.get("qtydenominator")));
			stage.set("stagefixscrap", ConvertUtils.toBigDecimal(qtyRow.get("fixscrap")));
			stage.set("stagescraprate", ConvertUtils.toBigDecimal(qtyRow.get("scraprate")));
			// The assign fields start equal to the stage values, so the whole quantity is still to
			// be allocated.
			stage.set("assignstagenumerator", numerator);
			stage.set("assginstagedenominator", stage.get("stagedenominator"));
			stage.set("assginstagefixscrap", stage.get("stagefixscrap"));
		}
	}

	/**
	 * BOM的类型是否在BOM展开设置的BOM类型中
	 */
	public static boolean checkBomTypeValid(DynamicObject bom, DynamicObject expandConfig) {
		DynamicObject type = bom.getDynamicObject("type");
		// A BOM without a type is never valid; the type set is rebuilt from the configuration on
		// each call.
		return type != null && getBomTypeIdSet(expandConfig).contains(type.getLong("id"));
	}

	/**
	 * BOM展开设置的BOM类型
	 */
	public static Set<Long> getBomTypeIdSet(DynamicObject expandConfig) {
		Set<Long> typeIds = new HashSet<>(16);
		for (DynamicObject entry : expandConfig.getDynamicObjectCollection("entryentity")) {
			DynamicObject type = entry.getDynamicObject("bomtype");
			// Entries without a BOM type are skipped, so no null id enters the set.
			if (type != null) {
				typeIds.add(type.getLong("id"));
			}
		}
		return typeIds;
	}
}
