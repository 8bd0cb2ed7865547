/*
 * Holds form-side helpers for the recipe's process rows (entryentity) and component rows
 * (groupentity); a component row can own stage rows (stageentity). Component rows that share a
 * groupid form one group, and the rows with a process id are its assigned parts. getAssignedSum
 * totals those parts, and syncEntryQty, isQtyEnableChange and isProRateEnableChange weigh a row's
 * standard figures against that total. A stage row copied onto other components is linked back
 * through stagesourceid, which getAssignedStages and deleteRelationStage follow. loadBom flattens
 * one BOM level into JSON rows, and getMaterial and getQtyEntry index those rows.
 */
package kd.mmc.fmm.business.programe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.business.query.helper.BomQueryHelper;
import kd.mmc.fmm.common.util.ConvertUtils;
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
		// Each call gathers rows whose pgroupid is in groupIds and then recurses with their child
		// group ids. indexSet.add returns false for an index already found, so such a row adds no
		// child ids. Every deeper call therefore has at least one new row, and the depth is at
		// most the row count plus one, even with cyclic links. Example: rows 2 and 3 have parent
		// G1 and children G2 and G3, and row 5 has parent G2; then {G1} gives {2,3,5}.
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

	/**
	 * 创建组织是否按产出比例维护配方（组织的配方参数设置）
	 */
	public boolean isProRate(DynamicObject createOrg) {
		if (createOrg == null) {
			return false;
		}
		DynamicObject params = new ProgrameConfigBusness().getOrgParams(createOrg.getLong("id"));
		// A missing settings record for the org counts as not maintained by rate.
		return params != null && params.getBoolean("israte");
	}

	/**
	 * 用量类型的选项：跳层组件不能用阶梯用量
	 */
	public List<ComboItem> getComboItems(boolean isJumpLevel) {
		List<ComboItem> items = new ArrayList<>(3);
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("变动", "ProgramBusiness_0", "mmc-fmm-business")), "A"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("固定", "ProgramBusiness_1", "mmc-fmm-business")), "B"));
		// ProgrameBatchUtils.getEnumString calls this with false, so all three values are
		// available when it turns a stored value into its caption.
		if (!isJumpLevel) {
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("阶梯", "ProgramBusiness_2", "mmc-fmm-business")), "C"));
		}
		return items;
	}

	/**
	 * 联副产品（生产类型D）的物料
	 */
	public Set<Long> getEntryUnionMat(DynamicObjectCollection groupEntries) {
		return getEntryMat(groupEntries, "D");
	}

	/**
	 * 投入物料（生产类型A、B）的物料
	 */
	public Set<Long> getEntryStuffMat(DynamicObjectCollection groupEntries) {
		return getEntryMat(groupEntries, "A", "B");
	}

	/**
	 * A row counts when it has a material and its prodtype equals any of the given types. The
	 * result is a set, so a material used on several rows appears once.
	 */
	private Set<Long> getEntryMat(DynamicObjectCollection groupEntries, String... prodTypes) {
		Set<Long> matIds = new HashSet<>(16);
		for (DynamicObject entry : groupEntries) {
			DynamicObject material = entry.getDynamicObject("entrymaterial");
			for (String prodType : prodTypes) {
				if (material != null && prodType.equals(entry.getString("prodtype"))) {
					matIds.add(material.getLong("id"));
				}
			}
		}
		return matIds;
	}

	/**
	 * 工序行的值同步到分配到该工序的组件行
	 */
	public void syncProStage(IFormView view, IDataModel model, String groupField, Object value, int processRow) {
		DynamicObject process = model.getEntryRowEntity("entryentity", processRow);
		DynamicObjectCollection groupEntries = model.getEntryEntity("groupentity");
		for (int i = 0; i < groupEntries.size(); i++) {
			// A component row matches when its proentryid text equals the process row's primary
			// key as text. A null process row changes nothing.
			if (process != null && String.valueOf(process.getPkValue()).equals(groupEntries.get(i).getString("proentryid"))) {
				model.setValue(groupField, value, i);
			}
		}
	}

	/**
	 * 生产线中该工序映射的工序：阶段、里程碑
	 */
	public DynamicObject getProRouteProcess(DynamicObject createOrg, DynamicObject proRoute, DynamicObject proStage) {
		if (proRoute == null || proStage == null) {
			return null;
		}
		for (DynamicObject process : getProRouteProcess(proRoute.getLong("id"), createOrg)) {
			// proNum holds the process-stage key set by the overload below, and the first match is
			// returned.
			if (proStage.getPkValue().equals(process.get("proNum"))) {
				return process;
			}
		}
		return null;
	}

	/**
	 * 生产线的工序：工序号、工序映射、描述、上级工序号、阶段、里程碑
	 */
	public DynamicObjectCollection getProRouteProcess(long proRouteId, DynamicObject org) {
		// Builds an in-memory type with six simple properties, so callers get route processes in a
		// fixed, small shape. stage and milestone default to false.
		MainEntityType processType = new MainEntityType("processentry");
		processType.registerSimpleProperty(new DynamicSimpleProperty("procNo", String.class, null));
		processType.registerSimpleProperty(new DynamicSimpleProperty("proNum", Object.class, null));
		processType.registerSimpleProperty(new DynamicSimpleProperty("proDesc", String.class, null));
		processType.registerSimpleProperty(new DynamicSimpleProperty("parentProNo", String.class, null));
		processType.registerSimpleProperty(new DynamicSimpleProperty("stage", Boolean.class, Boolean.FALSE));
		processType.registerSimpleProperty(new DynamicSimpleProperty("milestone", Boolean.class, Boolean.FALSE));
		DynamicObjectCollection processes = new DynamicObjectCollection(processType);
		DynamicObject proRoute = BusinessDataServiceHelper.loadSingle(proRouteId, "mpdm_workcentre");
		// A route that does not load gives an empty collection, not null.
		if (proRoute == null) {
			return processes;
		}
		for (DynamicObject entry : proRoute.getDynamicObjectCollection("processentry")) {
			DynamicObject process = processes.addNew();
			DynamicObject stage = entry.getDynamicObject("processstage");
			process.set("procNo", entry.getString("processno"));
			// proNum stays null when the route entry has no process stage.
			process.set("proNum", stage == null ? null : stage.getPkValue());
			process.set("proDesc", entry.getString("processdesc"));
			process.set("parentProNo", entry.getString("parentprocessno"));
			process.set("stage", entry.getBoolean("isstage"));
			process.set("milestone", entry.getBoolean("ismilestone"));
		}
		return processes;
	}

	/**
	 * 失效时间不早于生效时间（任一为空时不校验）
	 */
	public boolean validateVal(Date validate, Date invalidate) {
		// Only an invalid date strictly before the valid date fails, so equal instants pass.
		return validate == null || invalidate == null || !invalidate.before(validate);
	}

	/**
	 * 组件行带出物料在创建组织下的生产信息：物料属性
	 */
	public void setMatInfo(IFormView view, IDataModel model, DynamicObject entryMaterial, int row) {
		DynamicObject org = (DynamicObject) model.getValue("createorg");
		// No lookup runs when the material or the create org is missing, and the attribute is then
		// cleared. The filter limits manufacturing info to the material's master id and to the
		// data the org may use.
		DynamicObject mftInfo = entryMaterial == null || org == null ? null
				: BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo", new QFilter[] {
						new QFilter("masterid", "=", entryMaterial.getPkValue()),
						BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", org.getLong("id")) });
		model.setValue("entrymaterialattr", mftInfo == null ? null : mftInfo.get("materialattr"), row);
	}

	/**
	 * 分配到工序的同组组件行的合计
	 */
	private BigDecimal getAssignedSum(DynamicObjectCollection groupEntries, String groupId, String field) {
		BigDecimal sum = BigDecimal.ZERO;
		for (DynamicObject entry : groupEntries) {
			String proEntryId = entry.getString("proentryid");
			// Only rows of the same non-empty groupid that have a real process id count, and a
			// null field value adds zero. Example: group rows of 3 (assigned), 2 (assigned) and 5
			// (unassigned) sum to 5.
			if (groupId != null && !groupId.isEmpty() && groupId.equals(entry.getString("groupid"))
					&& proEntryId != null && !proEntryId.isEmpty() && !"0".equals(proEntryId)) {
				sum = sum.add(entry.getBigDecimal(field) == null ? BigDecimal.ZERO : entry.getBigDecimal(field));
			}
		}
		return sum;
	}

	/**
	 * 标准用量分子不能少于同组已分配的用量
	 */
	public boolean isQtyEnableChange(IFormView view, IDataModel model, int row) {
		DynamicObject entry = model.getEntryRowEntity("groupentity", row);
		BigDecimal assigned = getAssignedSum(model.getEntryEntity("groupentity"), entry.getString("groupid"), "qtynumerator");
		// Example: with an assigned sum of 5, a standard of 4 gives false and a standard of 5
		// gives true.
		return entry.getBigDecimal("entryqtynumerator").compareTo(assigned) >= 0;
	}

	/**
	 * 标准产出比例不能少于同组已分配的产出比例
	 */
	public boolean isProRateEnableChange(BigDecimal proRate, IFormView view, IDataModel model, int row) {
		DynamicObject entry = model.getEntryRowEntity("groupentity", row);
		BigDecimal assigned = getAssignedSum(model.getEntryEntity("groupentity"), entry.getString("groupid"), "assignentryprorate");
		// A null rate counts as zero, so it passes only when the assigned sum is zero or less.
		return (proRate == null ? BigDecimal.ZERO : proRate).compareTo(assigned) >= 0;
	}

	/**
	 * 标准用量、附损、产出比例改变后，待分配的数量为它减去同组已分配的部分
	 */
	public void syncEntryQty(IFormView view, IDataModel model, String field, BigDecimal value, int row) {
		DynamicObject entry = model.getEntryRowEntity("groupentity", row);
		DynamicObjectCollection groupEntries = model.getEntryEntity("groupentity");
		String groupId = entry.getString("groupid");
		BigDecimal newValue = value == null ? BigDecimal.ZERO : value;
		// The pending value is the new standard value minus the group's assigned total. Example:
		// standard 10 with assigned parts of 3 and 2 gives assignnumerator 5. Field names not
		// listed here change nothing.
		switch (field) {
			case "entryqtynumerator":
				model.setValue("assignnumerator", newValue.subtract(getAssignedSum(groupEntries, groupId, "qtynumerator")), row);
				break;
			case "entryqtydenominator":
				// The denominator is not split among processes, so it is copied unchanged to both
				// the pending and the assigned denominator.
				model.setValue("assigndenominator", newValue, row);
				model.setValue("qtydenominator", newValue, row);
				break;
			case "fixscrap":
				// The scrap input pairs the pending field tobeassignrate with the assigned field
				// assignrate.
				model.setValue("tobeassignrate", newValue.subtract(getAssignedSum(groupEntries, groupId, "assignrate")), row);
				break;
			case "entryprorate":
				model.setValue("unassignentryprorate", newValue.subtract(getAssignedSum(groupEntries, groupId, "assignentryprorate")), row);
				break;
			default:
				break;
		}
	}

	/**
	 * 当前组件的阶梯行改变后，待分配的数量为它减去已分配到工序的部分
	 */
	public void syncStageEntryQty(IFormView view, IDataModel model, int stageRow, BigDecimal oldQty) {
		DynamicObject stage = model.getEntryRowEntity("stageentity", stageRow);
		BigDecimal assigned = BigDecimal.ZERO;
		BigDecimal assignedFix = BigDecimal.ZERO;
		// Totals the numerator and fixed amounts over every copy of this stage row on all
		// component rows.
		for (DynamicObject copy : getAssignedStages(model, stage)) {
			assigned = assigned.add(copy.getBigDecimal("assignedstagenumerator"));
			assignedFix = assignedFix.add(copy.getBigDecimal("assginedstagefixscrap"));
		}
		// Example: stagenumerator 8 with copies holding 3 and 2 gives assignstagenumerator 3. The
		// denominator is copied unchanged.
		model.setValue("assignstagenumerator", stage.getBigDecimal("stagenumerator").subtract(assigned), stageRow);
		model.setValue("assginstagedenominator", stage.getBigDecimal("stagedenominator"), stageRow);
		model.setValue("assginstagefixscrap", stage.getBigDecimal("stagefixscrap").subtract(assignedFix), stageRow);
	}

	/**
	 * 阶梯行的批量、固定与损耗同步到它分配出去的阶梯行
	 */
	public void syncAssinedStageEntryQty(IFormView view, IDataModel model, int stageRow) {
		DynamicObject stage = model.getEntryRowEntity("stageentity", stageRow);
		for (DynamicObject copy : getAssignedStages(model, stage)) {
			// Only these five fields are pushed to the copies; each copy keeps its own numerator
			// and fixed amounts.
			for (String field : new String[] { "batchstartqty", "batchendqty", "isstagefix", "stagescraprate", "stagedenominator" }) {
				copy.set(field, stage.get(field));
			}
		}
	}

	/**
	 * 由该阶梯行分配出去的阶梯行（stagesourceid指向它）
	 */
	private List<DynamicObject> getAssignedStages(IDataModel model, DynamicObject stage) {
		List<DynamicObject> copies = new ArrayList<>(4);
		for (DynamicObject entry : model.getEntryEntity("groupentity")) {
			// Every component row is searched, the owner included. Each row contributes at most
			// one copy, because getStageEntryObj returns the first match.
			DynamicObject copy = stage == null ? null : getStageEntryObj(entry, String.valueOf(stage.getPkValue()), "stagesourceid");
			if (copy != null) {
				copies.add(copy);
			}
		}
		return copies;
	}

	/**
	 * 删除阶梯行时一并删除由它分配出去的阶梯行
	 */
	public void deleteRelationStage(IDataModel model, DynamicObject stageRow) {
		for (DynamicObject entry : model.getEntryEntity("groupentity")) {
			// At most one copy per component row is removed: the first stage row whose
			// stagesourceid matches.
			DynamicObject copy = getStageEntryObj(entry, String.valueOf(stageRow.getPkValue()), "stagesourceid");
			if (copy != null) {
				entry.getDynamicObjectCollection("stageentity").remove(copy);
			}
		}
	}

	/**
	 * 阶梯用量的组件须有阶梯行，且每行批量起始数小于终止数
	 *
	 * @return 提示，校验通过时为空串
	 */
	public String stageEntryVal(DynamicObject groupRow) {
		// Only usage type C is checked; any other type passes with empty text.
		if (!"C".equals(groupRow.getString("entryqtytype"))) {
			return "";
		}
		DynamicObjectCollection stages = groupRow.getDynamicObjectCollection("stageentity");
		if (stages.isEmpty()) {
			return String.format(ResManager.loadKDString("第%s行组件为阶梯用量，请录入阶梯用量。", "ProgramBusiness_3", "mmc-fmm-business"),
					groupRow.get("seq"));
		}
		for (DynamicObject stage : stages) {
			// Stage rows are checked in order, and the first failure returns its message. Equal
			// start and end values fail, e.g. 100 and 100.
			if (stage.getBigDecimal("batchstartqty").compareTo(stage.getBigDecimal("batchendqty")) >= 0) {
				return String.format(ResManager.loadKDString("第%s行组件的阶梯用量批量起始数须小于批量终止数。", "ProgramBusiness_4", "mmc-fmm-business"),
						groupRow.get("seq"));
			}
		}
		return "";
	}

	/**
	 * 已分配组件的工序行ID
	 */
	public Set<Long> getAssignPro(IDataModel model) {
		Set<Long> proEntryIds = new HashSet<>(16);
		for (DynamicObject entry : model.getEntryEntity("groupentity")) {
			Long proEntryId = ConvertUtils.toLong(entry.getString("proentryid"));
			// A null or 0 proentryid means unassigned and is skipped.
			if (proEntryId != null && proEntryId != 0L) {
				proEntryIds.add(proEntryId);
			}
		}
		return proEntryIds;
	}

	/**
	 * 同组中已分配到该工序的组件行
	 *
	 * @return 行的序号（从1起），没有时为0
	 */
	public int getSameAssign(JSONObject assignData, String groupId, DynamicObjectCollection groupEntries) {
		String proEntryId = assignData.getString("id");
		for (int i = 0; i < groupEntries.size(); i++) {
			DynamicObject entry = groupEntries.get(i);
			if (groupId != null && groupId.equals(entry.getString("groupid")) && proEntryId != null
					&& proEntryId.equals(entry.getString("proentryid"))) {
				// The result is the index plus one, so 0 is free to mean no match. The first
				// matching row wins.
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * 阶梯行是否都已分配完（数量字段都不大于0）
	 */
	public boolean isAllStageEntryAssigned(DynamicObject groupRow, String qtyField) {
		// An empty stage list counts as fully assigned.
		for (DynamicObject stage : groupRow.getDynamicObjectCollection("stageentity")) {
			if (stage.getBigDecimal(qtyField).compareTo(BigDecimal.ZERO) > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 组件行中字段值为该文本的阶梯行，没有时为null
	 */
	public DynamicObject getStageEntryObj(DynamicObject groupRow, String idText, String matchField) {
		if (groupRow == null || idText == null) {
			return null;
		}
		for (DynamicObject stage : groupRow.getDynamicObjectCollection("stageentity")) {
			// Both sides are compared as text, so a numeric key matches its string form.
			if (idText.equals(String.valueOf(stage.get(matchField)))) {
				return stage;
			}
		}
		return null;
	}

	/**
	 * 同组的待分配行（未关联工序）
	 *
	 * @return 行号，没有时为-1
	 */
	public int getToBeAssignedGroup(DynamicObjectCollection groupEntries, String groupId) {
		for (int i = 0; i < groupEntries.size(); i++) {
			DynamicObject entry = groupEntries.get(i);
			String proEntryId = entry.getString("proentryid");
			// The first row of the group with no process id wins.
			if (groupId != null && groupId.equals(entry.getString("groupid"))
					&& (proEntryId == null || proEntryId.isEmpty() || "0".equals(proEntryId))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 创建方式为该值的组件行号
	 */
	public int[] getSeqByCreateType(DynamicObjectCollection groupEntries, String createType) {
		List<Integer> rows = new ArrayList<>(groupEntries.size());
		for (int i = 0; i < groupEntries.size(); i++) {
			if (createType.equals(groupEntries.get(i).getString("createtype"))) {
				rows.add(i);
			}
		}
		// The result holds zero-based row indexes in ascending order, and is empty when nothing
		// matches.
		return rows.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * 追加行的位置：最后一行之后
	 */
	public int getMaxIndex(DynamicObjectCollection groupEntries) {
		// An empty collection gives -1.
		return groupEntries.size() - 1;
	}

	/**
	 * 按BOM展开一层：指定BOM，或物料在组织下按展开设置的BOM类型取的BOM。每个BOM分录一行，
	 * 基础资料为主键，另有组件物料entrymaterialId、BOM分录ID entry_Id、BOM id、父项物料materialId、上级用量pcommonused和阶梯用量qtyentry。
	 *
	 * @return BOM分录数据，没有BOM时为null
	 */
	public JSONArray loadBom(long orgId, long matId, long verId, long expandConfigId, long auxpId, BigDecimal qty, long bomId) {
		DynamicObject bom;
		// A given bomId skips the lookup. Otherwise the material, the org and the expansion config
		// must all exist; the version and auxiliary property load separately and may come back
		// empty.
		if (bomId != 0L) {
			bom = BusinessDataServiceHelper.loadSingle(bomId, "pdm_mftbom");
		} else {
			DynamicObject material = BusinessDataServiceHelper.loadSingle(matId, "bd_material");
			DynamicObject config = BusinessDataServiceHelper.loadSingle(expandConfigId, "mpdm_bomexpandconfig");
			if (material == null || orgId == 0L || config == null) {
				return null;
			}
			bom = BomQueryHelper.getBomFromCache(material, orgId, BusinessDataServiceHelper.loadSingle(verId, "bd_bomversion_new"),
					FmmProgrameHelper.getBomTypeIdSet(config), BusinessDataServiceHelper.loadSingle(auxpId, "bd_auxproperty"), 0L,
					null, null, null, null, new Date(), "", "");
		}
		if (bom == null) {
			return null;
		}
		JSONArray rows = new JSONArray();
		for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
			JSONObject row = new JSONObject();
			// Every entry field is copied through toJson first. The fixed keys written afterwards
			// overwrite any same-named field.
			entry.values().forEach((name, value) -> row.put(name, toJson(value)));
			DynamicObject entryMaterial = entry.getDynamicObject("entrymaterialid");
			// When entrymaterialid is empty, the master of entrymaterial is used instead.
			if (entryMaterial == null && entry.getDynamicObject("entrymaterial") != null) {
				entryMaterial = entry.getDynamicObject("entrymaterial").getDynamicObject("masterid");
			}
			row.put("entrymaterialId", entryMaterial == null ? null : entryMaterial.getPkValue());
			row.put("entry_Id", entry.getPkValue());
			// id is overwritten with the BOM key, so the entry's own key is kept only under
			// entry_Id.
			row.put("id", bom.getPkValue());
			row.put("materialId", ConvertUtils.toLong(bom.get("materialid")));
			// The caller's qty is stored unchanged on every row.
			row.put("pcommonused", qty);
			rows.add(row);
		}
		return rows;
	}

	/** BOM分录的值转为展开数据：基础资料为主键，子分录为行数据 */
	private static Object toJson(Object value) {
		// A nested collection becomes an array of objects, recursing into each value, so
		// sub-entries such as qtyentry keep their rows.
		if (value instanceof DynamicObjectCollection) {
			JSONArray rows = new JSONArray();
			for (DynamicObject row : (DynamicObjectCollection) value) {
				JSONObject json = new JSONObject();
				row.values().forEach((name, v) -> json.put(name, toJson(v)));
				rows.add(json);
			}
			return rows;
		}
		// A reference value is reduced to its primary key; a plain value passes through as is.
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}

	/**
	 * 展开数据的组件物料，按物料ID
	 */
	public Map<Object, DynamicObject> getMaterial(JSONArray bomRows) {
		Set<Object> matIds = new LinkedHashSet<>(16);
		for (int i = 0; i < bomRows.size(); i++) {
			// LinkedHashSet drops duplicate material ids and keeps them in first-seen order.
			matIds.add(bomRows.getJSONObject(i).getLong("entrymaterialId"));
		}
		return BusinessDataServiceHelper.loadFromCache(matIds.toArray(), "bd_material");
	}

	/**
	 * 展开数据的阶梯用量，按BOM分录ID
	 */
	public Map<Long, Set<JSONObject>> getQtyEntry(JSONArray bomRows) {
		Map<Long, Set<JSONObject>> qtyMap = new HashMap<>(16);
		for (int i = 0; i < bomRows.size(); i++) {
			JSONObject bomRow = bomRows.getJSONObject(i);
			JSONArray qtyRows = bomRow.getJSONArray("qtyentry");
			for (int j = 0; qtyRows != null && j < qtyRows.size(); j++) {
				// Rows without qtyentry are skipped. Stage rows are grouped under their BOM entry
				// id in insertion order, and identical stage objects collapse into one because
				// JSONObject compares by content.
				qtyMap.computeIfAbsent(bomRow.getLong("entry_Id"), k -> new LinkedHashSet<>()).add(qtyRows.getJSONObject(j));
			}
		}
		return qtyMap;
	}

	/**
	 * 下一个工序号：最大的数字工序号加10
	 */
	public int getNextProNo(DynamicObjectCollection processEntries) {
		int max = 0;
		for (DynamicObject process : processEntries) {
			String processNo = process.getString("processno");
			// Only numbers of 1 to 9 digits count, which keeps parseInt within int range, and text
			// such as "10A" is ignored. Example: 10, 20 and 15 give 30; with no numeric number the
			// result is 10.
			if (processNo != null && processNo.matches("\\d{1,9}")) {
				max = Math.max(max, Integer.parseInt(processNo));
			}
		}
		return max + 10;
	}

	/**
	 * 阶梯行的最大批量终止数，没有时为0
	 */
	public BigDecimal getMaxEndQty(DynamicObjectCollection stageEntries) {
		// Starting at zero means all-negative end quantities also give 0.
		BigDecimal max = BigDecimal.ZERO;
		for (DynamicObject stage : stageEntries) {
			max = max.max(stage.getBigDecimal("batchendqty"));
		}
		return max;
	}

	/**
	 * 同组各组件行阶梯行的最大批量终止数，没有时为0
	 */
	public BigDecimal getAssignStageMaxEndQty(DynamicObjectCollection groupEntries, String groupId) {
		BigDecimal max = BigDecimal.ZERO;
		for (DynamicObject entry : groupEntries) {
			// Every row of the group is scanned, the row being edited included.
			if (groupId.equals(entry.getString("groupid"))) {
				max = max.max(getMaxEndQty(entry.getDynamicObjectCollection("stageentity")));
			}
		}
		return max;
	}
}
