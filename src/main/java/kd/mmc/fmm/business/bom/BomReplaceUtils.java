/*
 * Supports material replacement on BOMs and recipe (programe) entries: it reads the replacement
 * settings record, validates a replacement plan, works out manual group numbers and groups
 * selected entries by a BOM-plus-replacement-group key. queryBomKeyGroup and getReplacePlanMap
 * both go through groupByKey, which queries BOM or recipe entries by id and, outside the add case,
 * widens each key to its whole group. getReplacePlanMap then keeps, for each key, the approved and
 * enabled plans whose main materials pair one-to-one with the key's non-replacement rows. Several
 * lookups take a caller-owned map that serves as a per-call cache of loaded records.
 */
package kd.mmc.fmm.business.bom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.bombasedata.ReplacePlanConsts;
import kd.bd.mpdm.common.bombasedata.ReplaceUpdateBomUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.business.programe.ProgramBusiness;

/**
 * 替代方案工具：替代设置、替代方案的校验与匹配、BOM分录按替代组分组
 */
public class BomReplaceUtils {
	private static final String REPLACE_PLAN = "mpdm_replaceplan";
	private static final String BOM = "pdm_mftbom";
	private static final String PROGRAME = "fmm_programe";
	/** 配方物料分录查询字段，别名即调用方读取的列名；bomid、entrymaterialid、auxpropertyid供替代组分组与方案匹配 */
	private static final String PROGRAME_ENTRY_FIELDS = "id programeid,id bomid,groupentity.id entryid,groupentity.seq entryseq,"
			+ "groupentity.entryreplaceplan entryreplaceplan,groupentity.entryreplacegroup entryreplacegroup,groupentity.proentryid proentryId,"
			+ "groupentity.prodtype prodtype,groupentity.entrymaterial entrymaterial,groupentity.entrymaterial entrymaterialid,"
			+ "groupentity.entryversion entryversion,groupentity.entryauxproperty entryauxproperty,groupentity.entryauxproperty auxpropertyid,"
			+ "groupentity.entryqtynumerator entryqtynumerator,groupentity.entryqtydenominator entryqtydenominator,"
			+ "groupentity.entryisreplace entryisreplace,groupentity.bomentryid bomentryid,groupentity.createtype createtype,"
			+ "groupentity.qtynumerator qtynumerator,groupentity.reppriority reppriority,groupentity.pgroupid pgroupid,groupentity.cgroupid cgroupid";
	/** BOM分录查询字段，别名即调用方读取的列名 */
	private static final String BOM_ENTRY_FIELDS = "id bomid,entry.id entryid,entry.seq entryseq,entry.entryreplaceplan entryreplaceplan,"
			+ "entry.entrytype entrytype,entry.entryreplacegroup entryreplacegroup,entry.entrymaterialid entrymaterialid,"
			+ "entry.entryversion entryversion,entry.entryauxproperty auxpropertyid,entry.entryisreplace entryisreplace,"
			+ "entry.entryqtynumerator entryqtynumerator,entry.entryqtydenominator entryqtydenominator,entry.reppriority reppriority";

	/**
	 * 替代设置（mpdm_bomrepconfig）：是否控制版本、辅助属性、替代数量，是否计算用量、时间进位、约分
	 */
	public static Map<String, Boolean> getRepConfigSet() {
		// Every flag falls back to false when the settings record is absent, so a missing record
		// behaves like one with all options off.
		DynamicObject config = getRepConfig();
		Map<String, Boolean> retMap = new HashMap<>(8);
		retMap.put("isNeedVer", config != null && config.getBoolean("entryver"));
		retMap.put("isNeedAuxp", config != null && config.getBoolean("auxproperties"));
		retMap.put("isNeedNum", config != null && config.getBoolean("numrate"));
		retMap.put("isCalculate", config != null && config.getBoolean("iscalculate"));
		retMap.put("isTimeCarried", config != null && config.getBoolean("istimecarried"));
		retMap.put("isReduction", config != null && config.getBoolean("isreduction"));
		return retMap;
	}

	private static DynamicObject getRepConfig() {
		// The settings are a single record with the fixed id ReplacePlanConsts.BOMREPCONFIGID,
		// read through the data cache.
		return BusinessDataServiceHelper.loadSingleFromCache(ReplacePlanConsts.BOMREPCONFIGID, "mpdm_bomrepconfig");
	}

	/** 是否高级替代：与替代方案更新BOM的设置同一来源 */
	public static boolean isAdvanceReplace() {
		return ReplaceUpdateBomUtils.isAdvanceRep();
	}

	/** 生效时间是否取替代方案的时间 */
	public static boolean isTimeCarried() {
		// getRepConfigSet always fills this key, so unboxing the Boolean cannot throw.
		return getRepConfigSet().get("isTimeCarried");
	}

	/**
	 * 已分配工序的分录替代后的取值方式：A 不允许替代，B 清零剩余可分配并生成新组，C 取最早工序
	 */
	public static String getProcessValueType() {
		DynamicObject config = getRepConfig();
		String type = config == null ? null : config.getString("processvaluetype");
		// An unset or empty value counts as 'A', so without a settings record, entries with
		// allocated processes cannot be replaced.
		return StringUtils.isEmpty(type) ? "A" : type;
	}

	/** 已分配工序的分录是否允许替代（按替代设置的取值方式） */
	public static boolean canBeReplacedByAllocation() {
		return canBeReplacedByAllocation(getProcessValueType());
	}

	/** 已分配工序的分录是否允许替代 */
	public static boolean canBeReplacedByAllocation(String processValueType) {
		// Only 'B' and 'C' allow replacement; null or any other text does not.
		return "B".equals(processValueType) || "C".equals(processValueType);
	}

	/**
	 * 校验替代方案：存在、已审核可用、有主物料（非高级替代时还要有替代物料）
	 *
	 * @return 空为通过，否则为提示信息
	 */
	public static String checkReplacePlanData(Long planId) {
		DynamicObject plan = BusinessDataServiceHelper.loadSingleFromCache(planId, REPLACE_PLAN);
		if (plan == null) {
			return ResManager.loadKDString("替代方案不存在，请刷新后重新选择。", "BomReplaceUtils_1", "mmc-fmm-business");
		}
		String number = plan.getString("number");
		// Status 'C' and the enable flag must both hold; failing either gives the same message.
		if (!"C".equals(plan.getString("status")) || !plan.getBoolean("enable")) {
			return String.format(ResManager.loadKDString("替代方案“%s”不是已审核可用的数据。", "BomReplaceUtils_2", "mmc-fmm-business"), number);
		}
		// With advanced replacement, an empty replacement-material entry is accepted; otherwise
		// both entries must be non-empty.
		if (plan.getDynamicObjectCollection("mainmaterentry").isEmpty()
				|| (!isAdvanceReplace() && plan.getDynamicObjectCollection("repmaterentry").isEmpty())) {
			return String.format(ResManager.loadKDString("替代方案“%s”没有主物料或替代物料。", "BomReplaceUtils_3", "mmc-fmm-business"), number);
		}
		// Success is the empty string, never null.
		return "";
	}

	/**
	 * 下一个手工替代组号：分录中数字组号的最大值加一
	 */
	public static String getNextReplacementGroupNo(IDataModel model, String entryKey) {
		// E.g. existing groups '1', '3' and a generated 'G_2' give a maximum of 3 and the next
		// number '4'; with no numeric groups the result is '1'.
		return transformReplacementNo(getMaxReplacementGroupNo(model, entryKey) + 1);
	}

	/**
	 * 分录中数字替代组号的最大值，没有时为0
	 */
	public static int getMaxReplacementGroupNo(IDataModel model, String entryKey) {
		int max = 0;
		for (DynamicObject entry : model.getEntryEntity(entryKey)) {
			String groupNo = entry.getString("entryreplacegroup");
			// At most nine digits keeps Integer.parseInt from overflowing; numbers with other
			// characters, such as the 'id_seq' numbers queryBomKeyGroup generates, are ignored.
			if (groupNo != null && groupNo.matches("\\d{1,9}")) {
				max = Math.max(max, Integer.parseInt(groupNo));
			}
		}
		return max;
	}

	/**
	 * 分录中已使用的替代组号
	 */
	public static Set<String> getAllReplacementGroupNo(IDataModel model, String entryKey) {
		Set<String> groupNos = new HashSet<>(16);
		for (DynamicObject entry : model.getEntryEntity(entryKey)) {
			String groupNo = entry.getString("entryreplacegroup");
			// Blank numbers are skipped, but kept numbers are not trimmed, so ' 1' and '1' count
			// as different.
			if (groupNo != null && !groupNo.trim().isEmpty()) {
				groupNos.add(groupNo);
			}
		}
		return groupNos;
	}

	/**
	 * 替代组号的文本
	 */
	public static String transformReplacementNo(int groupNo) {
		return String.valueOf(groupNo);
	}

	public static Set<Long> convertObjToSet(Object[] ids) {
		// Each element goes through toString and Long.valueOf, so a null element or non-numeric
		// text throws; duplicates collapse and input order is kept.
		return Arrays.stream(ids).map(id -> Long.valueOf(id.toString())).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	public static boolean isNullSet(Set<?> set) {
		return set == null || set.isEmpty();
	}

	public static boolean isNullLong(Long value) {
		// Zero is treated the same as null.
		return value == null || value.equals(0L);
	}

	/**
	 * 组件选配且选项控制为单选的BOM
	 */
	public static Set<Long> getOptBomIdSet(Set<Long> bomIds) {
		Set<Long> optIds = new HashSet<>(16);
		// Loads type and materialid with each BOM so the nested type.configtype and
		// materialid.configproperties can be read below.
		for (DynamicObject bom : BusinessDataServiceHelper.load(BOM, "type,materialid,optioncontrol", new QFilter[] { new QFilter("id", "in", bomIds) })) {
			if ("A".equals(bom.getString("type.configtype")) && "3".equals(bom.getString("materialid.configproperties"))
					&& "A".equals(bom.getString("optioncontrol"))) {
				optIds.add(bom.getLong("id"));
			}
		}
		return optIds;
	}

	/** BOM与替代组组成的Key，不含“,”“ ”“[”“]”，可经Set.toString()往返 */
	public static String getBomKeys(Long bomId, String replaceGroup) {
		// E.g. BOM 100 with group '2' gives '100_2'; a blank group gives '100_', so all ungrouped
		// entries of one BOM share a key.
		return bomId + "_" + (StringUtils.isNotBlank(replaceGroup) ? replaceGroup : "");
	}

	/** 解析Set.toString()的文本，如“[1, 2]” */
	public static Set<String> ParseStringToSet(String text) {
		Set<String> set = new LinkedHashSet<>(16);
		if (StringUtils.isEmpty(text)) {
			return set;
		}
		// Brackets are removed, the rest is split on commas and each item trimmed: '[100_2, 100_]'
		// gives {'100_2', '100_'}, and blank items are dropped.
		for (String item : text.replace("[", "").replace("]", "").split(",")) {
			if (StringUtils.isNotBlank(item)) {
				set.add(item.trim());
			}
		}
		return set;
	}

	public static Set<Long> ParseStringToLongSet(String text) {
		// Every item must be numeric, or Long.valueOf throws NumberFormatException.
		return ParseStringToSet(text).stream().map(Long::valueOf).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * 按分录ID查询BOM分录，列：bomid, entryid, entryseq, entryreplaceplan, entrytype, entryreplacegroup, entrymaterialid,
	 * entryversion, auxpropertyid, entryisreplace, entryqtynumerator, entryqtydenominator, reppriority
	 */
	public static DynamicObjectCollection queryBomEntryById(Set<Long> entryIds) {
		return QueryServiceHelper.query(BOM, BOM_ENTRY_FIELDS, new QFilter[] { new QFilter("entry.id", "in", entryIds) });
	}

	/** 一张BOM中一个替代组的全部分录 */
	private static DynamicObjectCollection queryBomGroupEntry(Long bomId, String replaceGroup) {
		return QueryServiceHelper.query(BOM, BOM_ENTRY_FIELDS,
				new QFilter[] { new QFilter("id", "=", bomId), new QFilter("entry.entryreplacegroup", "=", replaceGroup) });
	}

	public static String getBomNumberFromCache(Long bomId, Map<Long, DynamicObject> cache) {
		return getFromCache(BOM, bomId, cache).getString("number");
	}

	public static boolean getBomIsEnableFromCache(Long bomId, Map<Long, DynamicObject> cache) {
		return getFromCache(BOM, bomId, cache).getBoolean("enable");
	}

	public static String getProgrameNumberFromCache(Long programeId, Map<Long, DynamicObject> cache) {
		return getFromCache(PROGRAME, programeId, cache).getString("number");
	}

	public static boolean getProgrameIsEnableFromCache(Long programeId, Map<Long, DynamicObject> cache) {
		return getFromCache(PROGRAME, programeId, cache).getBoolean("enable");
	}

	/** 联产品（A）或副产品（B） */
	public static boolean isCoProductOrByProduct(String prodType) {
		return "A".equals(prodType) || "B".equals(prodType);
	}

	/**
	 * 按分录ID查询配方物料分录，列：programeid, entryid, entryseq, entryreplaceplan, entryreplacegroup, proentryId, prodtype,
	 * entrymaterial, entryversion, entryauxproperty, entryqtynumerator, entryqtydenominator, entryisreplace, bomentryid, createtype
	 */
	public static DynamicObjectCollection queryProgrameGroupEntryById(Set<Long> entryIds) {
		return QueryServiceHelper.query(PROGRAME, PROGRAME_ENTRY_FIELDS, new QFilter[] { new QFilter("groupentity.id", "in", entryIds) });
	}

	/** 一张配方中一个替代组的全部物料分录 */
	private static DynamicObjectCollection queryProgrameGroupEntry(Long programeId, String replaceGroup) {
		return QueryServiceHelper.query(PROGRAME, PROGRAME_ENTRY_FIELDS,
				new QFilter[] { new QFilter("id", "=", programeId), new QFilter("groupentity.entryreplacegroup", "=", replaceGroup) });
	}

	/** 替代组的替代件存在已分配数量 */
	public static boolean isExistsDistrQty(Long programeId, String replaceGroup) {
		// True when any replacement row of the group has a positive qtynumerator; null quantities
		// count as none.
		return queryProgrameGroupEntry(programeId, replaceGroup).stream()
				.anyMatch(e -> e.getBoolean("entryisreplace") && e.getBigDecimal("qtynumerator") != null && e.getBigDecimal("qtynumerator").signum() > 0);
	}

	/** 替代组的分录全部由BOM加载（有BOM分录且非手工新增） */
	public static boolean isFullFromBom(Long programeId, String replaceGroup) {
		DynamicObjectCollection rows = queryProgrameGroupEntry(programeId, replaceGroup);
		// An empty group gives false, since allMatch alone is true for no rows; a row fails if its
		// BOM entry id is 0 or its createtype is 'A'.
		return !rows.isEmpty() && rows.stream().allMatch(e -> e.getLong("bomentryid") != 0L && !"A".equals(e.getString("createtype")));
	}

	/**
	 * 替代组分录的BOM展开下级（各层）中已分配工序的分录行号，以“,”分隔；没有时为空
	 */
	public static String checkNextBomExpandDataIsAssigned(Long programeId, String replaceGroup) {
		DynamicObjectCollection all = QueryServiceHelper.query(PROGRAME, PROGRAME_ENTRY_FIELDS, new QFilter[] { new QFilter("id", "=", programeId) });
		// The child-group ids of the group's rows seed the search; a null group finds none and the
		// result is an empty string.
		Set<String> parents = all.stream().filter(e -> replaceGroup != null && replaceGroup.equals(e.getString("entryreplacegroup")))
				.map(e -> e.getString("cgroupid")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
		// getJumpChildGroupindex returns positions in all, so all::get maps them back to rows;
		// rows with a non-blank proentryId other than '0' are kept and their sequence numbers
		// joined, e.g. '5,7'.
		return new ProgramBusiness().getJumpChildGroupindex(all, parents, new LinkedHashSet<>()).stream().map(all::get)
				.filter(e -> StringUtils.isNotBlank(e.getString("proentryId")) && !"0".equals(e.getString("proentryId")))
				.map(e -> e.getString("entryseq")).collect(Collectors.joining(","));
	}

	public static String getMaterialNumberFromCache(Long materialId, Map<Long, DynamicObject> cache) {
		DynamicObject material = getFromCache("bd_material", materialId, cache);
		// A missing material yields an empty string instead of null.
		return material == null ? "" : material.getString("number");
	}

	private static DynamicObject getFromCache(String entity, Long id, Map<Long, DynamicObject> cache) {
		// computeIfAbsent stores nothing when the load returns null, so a missing id is loaded
		// again on every call; the map is keyed by id alone, so each map should serve one entity
		// type.
		return cache.computeIfAbsent(id, k -> BusinessDataServiceHelper.loadSingleFromCache(k, entity));
	}

	/**
	 * 按Key（BOM+替代组）分组分录，并给出各Key的替代组号与分录的优先级
	 *
	 * @param bomEntryIds       选择的分录
	 * @param opKey             新增时每个Key生成新的替代组号；重新替代、删除时取替代组的全部分录与原组号
	 * @param replaceGroupNoMap 出参：Key → 替代组号
	 * @param priorityMap       出参：分录ID → 优先级
	 * @param bizType           bom 或 programe（配方物料分录）
	 * @return Key → 分录ID
	 */
	public static Map<String, Set<Long>> queryBomKeyGroup(Set<Long> bomEntryIds, String opKey, Map<String, String> replaceGroupNoMap,
			Map<Long, Integer> priorityMap, String bizType) {
		// Only the add button creates new group numbers; any other opKey reuses the groups'
		// existing numbers.
		boolean isAdd = "btn_addreplace".equals(opKey);
		Map<String, Set<Long>> keyGroupMap = new LinkedHashMap<>(16);
		for (Map.Entry<String, List<DynamicObject>> group : groupByKey(bomEntryIds, isAdd, bizType).entrySet()) {
			Set<Long> entryIds = new LinkedHashSet<>(16);
			for (DynamicObject entry : group.getValue()) {
				entryIds.add(entry.getLong("entryid"));
				// Priorities are recorded for every row of each group, which outside add mode
				// includes group members that were not selected.
				priorityMap.put(entry.getLong("entryid"), entry.getInt("reppriority"));
			}
			DynamicObject first = group.getValue().get(0);
			// A new number joins a freshly generated id with the first row's sequence, e.g. id G
			// and sequence 3 give 'G_3'.
			replaceGroupNoMap.put(group.getKey(), isAdd ? ORM.create().genLongId(REPLACE_PLAN) + "_" + first.getInt("entryseq")
					: first.getString("entryreplacegroup"));
			keyGroupMap.put(group.getKey(), entryIds);
		}
		return keyGroupMap;
	}

	/**
	 * Key → 分录：新增时为所选分录；重新替代、删除时为替代组的全部分录
	 */
	private static Map<String, List<DynamicObject>> groupByKey(Set<Long> entryIds, boolean isAdd, String bizType) {
		// Any bizType other than 'programe', including null, is handled as a BOM.
		boolean isBom = !"programe".equals(bizType);
		Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(16);
		for (DynamicObject entry : isBom ? queryBomEntryById(entryIds) : queryProgrameGroupEntryById(entryIds)) {
			// For recipe rows the bomid column holds the recipe's own id, through its alias in
			// PROGRAME_ENTRY_FIELDS, so the key is recipe plus group.
			String key = getBomKeys(entry.getLong("bomid"), entry.getString("entryreplacegroup"));
			if (isAdd) {
				groups.computeIfAbsent(key, k -> new ArrayList<>(16)).add(entry);
			} else if (!groups.containsKey(key)) {
				groups.put(key, new ArrayList<>(isBom ? queryBomGroupEntry(entry.getLong("bomid"), entry.getString("entryreplacegroup"))
						: queryProgrameGroupEntry(entry.getLong("bomid"), entry.getString("entryreplacegroup"))));
			}
		}
		return groups;
	}

	/**
	 * 每个Key（BOM+替代组）可用的替代方案：组织可用、已审核可用，且某一优先级（非高级替代时为0）的主物料与Key的主料分录一一对应
	 *
	 * @param isAdd 新增为所选分录；重新替代为替代组中的非替代件
	 */
	public static Map<String, Set<Long>> getReplacePlanMap(Long orgId, Set<Long> bomEntryIds, boolean isAdd, String bizType) {
		Map<String, Boolean> config = getRepConfigSet();
		boolean isAdvRep = isAdvanceReplace();
		// Plans usable by the organization, with status C and enabled, are loaded once and tested
		// against every key.
		DynamicObject[] plans = BusinessDataServiceHelper.load(REPLACE_PLAN, "id,mainmaterentry", new QFilter[] {
				BaseDataServiceHelper.getBaseDataFilter(REPLACE_PLAN, orgId), new QFilter("status", "=", "C"), new QFilter("enable", "=", "1") });
		Map<String, Set<Long>> planMap = new LinkedHashMap<>(16);
		for (Map.Entry<String, List<DynamicObject>> group : groupByKey(bomEntryIds, isAdd, bizType).entrySet()) {
			// Only non-replacement rows are compared with a plan's main materials.
			List<DynamicObject> mainRows = group.getValue().stream().filter(e -> !e.getBoolean("entryisreplace")).collect(Collectors.toList());
			Set<Long> planIds = new LinkedHashSet<>(16);
			for (DynamicObject plan : plans) {
				if (isMatchPlan(plan.getDynamicObjectCollection("mainmaterentry"), mainRows, config, isAdvRep)) {
					planIds.add(plan.getLong("id"));
				}
			}
			planMap.put(group.getKey(), planIds);
		}
		return planMap;
	}

	private static boolean isMatchPlan(DynamicObjectCollection mainEntries, List<DynamicObject> rows, Map<String, Boolean> config, boolean isAdvRep) {
		// Main materials are grouped by priority, and each priority is tried as a separate set.
		Map<Integer, List<DynamicObject>> priorityMap = mainEntries.stream().collect(Collectors.groupingBy(e -> e.getInt("priority")));
		for (Map.Entry<Integer, List<DynamicObject>> priority : priorityMap.entrySet()) {
			// Without advanced replacement only priority 0 is tried; sizes must be equal, so a
			// plan with main materials M1 and M2 never matches a key holding only M1.
			if ((isAdvRep || priority.getKey() == 0) && priority.getValue().size() == rows.size()
					&& isMatchRows(priority.getValue(), rows, config)) {
				return true;
			}
		}
		return false;
	}

	/** 每个主物料都对应一行不同的分录（物料，及按设置的版本、辅助属性） */
	private static boolean isMatchRows(List<DynamicObject> mainEntries, List<DynamicObject> rows, Map<String, Boolean> config) {
		List<DynamicObject> left = new ArrayList<>(rows);
		for (DynamicObject main : mainEntries) {
			// A row matches on material master id, plus version and auxiliary property when the
			// settings require them.
			DynamicObject row = left.stream().filter(r -> r.getLong("entrymaterialid") == main.getLong("material.masterid")
					&& (!config.get("isNeedVer") || r.getLong("entryversion") == main.getLong("bomversion"))
					&& (!config.get("isNeedAuxp") || r.getLong("auxpropertyid") == main.getLong("auxpty"))).findFirst().orElse(null);
			if (row == null) {
				return false;
			}
			// Removing the matched row forces duplicates onto distinct rows: main materials M1, M1
			// against rows M1, M2 fail on the second M1.
			left.remove(row);
		}
		return true;
	}
}
