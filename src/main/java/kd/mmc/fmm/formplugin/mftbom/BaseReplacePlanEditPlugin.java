/*
 * Links substitution plans from the mpdm_replaceplan list to rows of an entry grid in a BOM,
 * change-order or process-route form, and removes, resets or hand-builds those links. For add and
 * reset, afterDoOperation turns the selection into list filters through getShowParams and opens
 * the plan list. closedCallBack then loads the chosen plan and validates it, deletes the old group
 * first on reset, writes plan and group fields onto the matched rows through updateBomEntry, and
 * appends substitute rows through addRepMaterial and addEntry. Delete runs through delReplace and
 * updateBomEntryForDel, and the new-replace operation is checked in beforeReplaceNew before
 * newReplacement builds a group by hand. The fields percent and isReduction are shared state:
 * getShowParams and isEntryExist share percent, and getRepConfigSet sets isReduction for the
 * fraction-reduction helpers. Subclasses adapt the plugin through the entry and field-name getters
 * and the empty hook methods.
 */
package kd.mmc.fmm.formplugin.mftbom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.bombasedata.RepAdvanceInitConsts;
import kd.bd.mpdm.common.bombasedata.ReplaceUpdateBomUtils;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.business.bom.AbstractReplacePlanUpdateBomExtPlugin;
import kd.mmc.fmm.business.bom.BomReplaceUtils;
import kd.mmc.fmm.business.bom.ext.IReplacePlanUpdateBomExt;
import kd.mmc.fmm.business.bom.ext.ReplacePlanUpdateBomExtPlugin;
import kd.mmc.fmm.business.programe.ProgramBusiness;
import kd.mmc.fmm.common.bom.bean.Fraction;
import kd.mmc.fmm.common.util.CaptionUtils;
import kd.mmc.fmm.common.util.FmmProgrameHelper;
import kd.mmc.fmm.common.util.IDGenerator;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * <p>
 * 替代关系维护基础插件<br>
 * 
 */
public class BaseReplacePlanEditPlugin extends AbstractFormPlugin {
	
	/**
	 * Entity number of the substitution plan; used for the picker list, the plan queries, and as
	 * the entity passed to genLongId when group numbers and source entry ids are generated.
	 */
	public final static String BOM_REPLACE_FORM = "mpdm_replaceplan";
	/**
	 * 按钮增加替代关系
	 */
	public final static String REPLACE_ADD = "btn_addreplace";
	/**
	 * 按钮删除替代关系
	 */
	public final static String REPLACE_DEL = "btn_delreplace";
	/**
	 * 按钮重置替代关系
	 */
	public final static String REPLACE_RESET = "btn_resetreplace";
	/**
	 * The same key "id" is read as the plan primary key in queries and as the row id of grid
	 * entries in getSelectEntryIdSet and setSelectEntryIdSet.
	 */
	public final static String BOM_REPLACE_ID = "id";

	/**
	 * Form ids compared in isEcoBom; only ECOBOM_FORM is tested, which switches on the entry-mode
	 * handling for change orders.
	 */
	public final static String MFTBOM_FORM = "pdm_mftbom";
	public final static String ECOBOM_FORM = "pdm_ecobom";

	/**
	 * 替代组信息表主列表字段:物料
	 */
	public final static String BOM_REPLACE_MAINENTRY_MATERIAL = "masterid";
	/**
	 * 替代组信息子表字段:物料
	 */
	public final static String BOM_REPLACE_MAINENTRY_MATERIALINFO = "material";
	/**
	 * 替代组信息表主列表字段:版本
	 */
	public final static String BOM_REPLACE_MAINENTRY_BOMVERSION = "bomversion";
	/**
	 * 替代组信息表主列表字段:辅助属性
	 */
	public final static String BOM_REPLACE_MAINENTRY_AUXPTY = "auxpty";
	/**
	 * 替代组信息表主列表字段:是否替代物料
	 */
	public final static String BOM_REPLACE_MAINENTRY_ISREPLACE = "isreplace";
	/**
	 * 替代组信息表子列表字段:标准分子
	 */
	public final static String BOM_REPLACE_MAINENTRY_MOLE = "mole";

	/**
	 * 替代组信息表子列表字段:标准分母
	 */
	public final static String BOM_REPLACE_MAINENTRY_DENO = "deno";

	/**
	 * 替代组信息表替代物料列表字段:替代物料
	 */
	public final static String BOM_REPLACE_REPENTRY_REPMATERIAL = "repmasterid";
	/**
	 * 替代组信息表替代物料列表字段:替代物料
	 */
	public final static String BOM_REPLACE_REPENTRY_REPMATERIALINFO = "repmaterial";
	/**
	 * 替代组信息表替代物料列表字段:替代版本
	 */
	public final static String BOM_REPLACE_REPENTRY_REPBOMVERSION = "repbomversion";
	/**
	 * 替代组信息表替代物料列表字段:替代辅助属性
	 */
	public final static String BOM_REPLACE_REPENTRY_REPAUXPTY = "repauxpty";

	/**
	 * 替代组信息表替代物料列表字段:是否主替代
	 */
	public final static String BOM_REPLACE_REPENTRY_REPISREPLACE = "isrep";
	/**
	 * 替代组信息表替代物料列表字段:替代分子
	 */
	public final static String BOM_REPLACE_REPENTRY_REPMOLE = "repmole";
	/**
	 * 替代组信息表替代物料列表字段:替代分母
	 */
	public final static String BOM_REPLACE_REPENTRY_REPDENO = "repdeno";
	/**
	 * 替代组信息表替代物料列表字段:用量类型
	 */
	public final static String BOM_REPLACE_REPENTRY_REPQTYTYPE = "repqtytype";
	/**
	 * 替代组信息表替代物料列表字段:固定报废率
	 */
	public final static String BOM_REPLACE_REPENTRY_REPFIXSCRAP = "repfixscrap";
	/**
	 * 替代组信息表替代物料列表字段:变动报废率
	 */
	public final static String BOM_REPLACE_REPENTRY_REPSCRAPRATE = "repscraprate";

	/**
	 * BOM子列表字段:用量分子
	 */
	public final static String BOM_ENTRY_MOLE = "entryqtynumerator";

	/**
	 * BOM子列表字段:用量分母
	 */
	public final static String BOM_ENTRY_DONE = "entryqtydenominator";
	/**
	 * BOM子列表字段:用量类型
	 */
	public final static String BOM_ENTRY_QTYTYPE = "entryqtytype";

	/**
	 * BOM子列表字段:允许跳阶领料
	 */
	public final static String BOM_ENTRY_JUMPLEVEL = "entryisjumplevel";

	/**
	 * bom 跨组织物料归属
	 */
	public final static String BOM_ENTRY_OWNTYPE = "entryownertype";

	/**
	 * BOM子列表字段:物料编码ID
	 */
	public final static String BOM_ENTRY_MATERIALID = "entrymaterialid";

	/**
	 * BOM子列表字段:物料编码INFO
	 */
	public final static String BOM_ENTRY_MATERIALINFOID = "entrymaterial";
	/**
	 * The "_id" variant reads the raw primary key of the reference without loading the referenced
	 * object.
	 */
	public final static String BOM_ENTRY_MATERIALINFOID_ID = "entrymaterial_id";
	/**
	 * BOM子列表字段:替代方案
	 */
	public final static String BOM_ENTRY_PLAN = "entryreplaceplan";
	/**
	 * newReplacement reads and writes the plan through this raw id field, so it can store a
	 * freshly generated id that has no plan record loaded.
	 */
	public final static String BOM_ENTRY_PLAN_ID = "entryreplaceplan_id";
	/**
	 * BOM子列表字段:是否主替代方案
	 */
	public final static String BOM_ENTRY_PLANMM = "entryisreplaceplanmm";
	/**
	 * BOM子列表字段:优先级
	 */
	public final static String BOM_ENTRY_REPPRIORITY = "reppriority";
	/**
	 * BOM子列表字段:替代方案组号
	 */
	public final static String BOM_ENTRY_REPLACEGROUP = "entryreplacegroup";
	
	/**
	 * BOM子列表字段:是否替代件
	 */
	public final static String BOM_ENTRY_ENTRYISREPLACE = "entryisreplace";

	/**
	 * BOM子列表字段:替代策略
	 */
	public final static String KEY_ENTRY_ENTRYREPLACESTRA = "entryreplacestra";
	/**
	 * BOM子列表字段:替代方式
	 */
	public final static String KEY_ENTRY_ENTRYREPLACEMETHOD = "entryreplacemethod";
	/**
	 * BOM子列表字段:按数量替代
	 */
	public final static String KEY_ENTRY_ENTRYREPBYNUM = "entryrepbynum";
	/**
	 * BOM子列表字段:分录组间替代分类【工序】
	 */
	public final static String KEY_ENTRY_ENTRYGROUPREPCLASS = "entrygrouprepclass";
	/**
	 * BOM子列表字段:分录组内替代分类【套料】
	 */
	public final static String KEY_ENTRY_ENTRYKITTINGREPCLASS = "entrykittingrepclass";

	/**
	 * BOM子列表字段:替代生成比例
	 */
	public final static String KEY_ENTRY_ENTRYREPLACERATIO = "entryreplaceratio";

	/**
	 * BOM子列表字段:按比例替代
	 */
	public final static String KEY_ENTRY_ENTRYBYRATIO = "entrybyratio";

	/**
	 * Reference ratio shared between getShowParams and isEntryExist. getShowParams sets it to zero
	 * before each priority is tested, and the first matching grid row then fixes it, so with
	 * isNeedNum on, every main entry of that priority must give the same ratio.
	 */
	private BigDecimal percent = BigDecimal.ZERO;

	/**
	 * Overwritten each time getRepConfigSet runs. When false, getMultiplyNumber and
	 * getCommomDivisor both return ONE, so computed quantity fractions are written without being
	 * scaled to whole numbers or reduced.
	 */
	public boolean isReduction = true;

	/**
	 * 物料替代方案更新BOM清单扩展插件注册编码
	 */
	public final static String EXT_PLGUIN_NUMBER = "FMM_REPLACEPLAN_UPDATEBOM_EXT";

	/**
	 * Operation key that beforeDoOperation routes to beforeReplaceNew and afterDoOperation routes
	 * to newReplacement.
	 */
	protected static final String OPERATION_NEW_REPLACE = "newreplace";

	/**
	 * Fields copied from the main row onto each new substitute row on change-order forms, so the
	 * substitute row shares the main row's group, reference and dates.
	 */
	private static final String[] ECOBOM_UPDATE_FIELDS = { "entrymode", "entrygroupno", "entryrefno", "acttime", "entryvaliddate", "entryinvaliddate" };

	/**
	 * 同一优先级下的主物料数据集
	 * @param mainEntrys
	 * @return
	 */
	private Map<Integer, List<DynamicObject>> buildPriorityDataSet(DynamicObjectCollection mainEntrys) {
		// Groups main entries by their "priority" value; each list keeps the order the entries
		// have in the collection. Callers use it together with buildPriorityList so that every
		// entry of one priority is tested as a set.
		Map<Integer, List<DynamicObject>> priorityMap = new HashMap<Integer, List<DynamicObject>>(16);
		for (DynamicObject mainEntry : mainEntrys) {
			int priority = mainEntry.getInt("priority");
			List<DynamicObject> list = priorityMap.computeIfAbsent(priority, k -> new ArrayList<DynamicObject>(16));
			list.add(mainEntry);
			priorityMap.put(priority, list);
		}
		return priorityMap;
	}

	/**
	 * 不同优先的主物料优先级列表
	 * @param mainEntrys
	 * @return
	 */
	private List<Integer> buildPriorityList(DynamicObjectCollection mainEntrys) {
		// Sorting before distinct gives ascending unique priorities, so callers always try the
		// lowest number first; priorities 12, 11, 12 give [11, 12].
		return mainEntrys.stream().map(p -> p.getInt("priority")).sorted().distinct().collect(Collectors.toList());
	}

	/**
	 * 是否主物料
	 *
	 * @param replacePlanMMEntry
	 * @param mainList
	 * @param isAdvRep
	 * @param priority
	 * @return
	 */
	private boolean checkIsReplace(DynamicObject replacePlanMMEntry, DynamicObjectCollection mainList, boolean isAdvRep, int priority) {
		// Outside advanced mode the stored isreplace flag is returned as is. In advanced mode an
		// unflagged entry still counts as main when no entry of its priority is flagged, but only
		// if it is the first entry of the whole main list, not merely the first entry of its
		// priority.
		boolean isReplace = replacePlanMMEntry.getBoolean("isreplace");
		if (isAdvRep && !isReplace) {
			for (DynamicObject entry : mainList) {
				if (priority == entry.getInt("priority") && entry.getBoolean("isreplace")) {
					return isReplace;
				}
			}
			// Primary keys are compared as Long objects with equals, so the test is on value, not
			// identity.
			Long entryId = (Long) replacePlanMMEntry.getPkValue();
			Long firstEntryId = (Long) mainList.get(0).getPkValue();
			return entryId.equals(firstEntryId);
		} else {
			return isReplace;
		}
	}

	/**
	 * 得到替代方案替代组中的主物料分录
	 * 
	 * @param mainPlanCol 替代方案里的主物料
	 * @return
	 */
	public DynamicObject getMainMaterialIsReplaceEntry(List<DynamicObject> mainPlanCol, boolean isAdvRep) {
		// Picks the first entry whose isreplace reads as the string "true". In advanced mode an
		// unflagged list falls back to its first element. Otherwise the method returns null, which
		// addRepMaterial turns into a business error naming the plan.
		DynamicObject mainMainObj = null;
		for (int i = 0; i < mainPlanCol.size(); i++) {
			DynamicObject mainObj = mainPlanCol.get(i);
			String isReplace = mainObj.getString(BOM_REPLACE_MAINENTRY_ISREPLACE);
			// 是否替代物料
			if ("true".equals(isReplace)) {
				mainMainObj = mainObj;
				break;
			}
		}
		// 没有数据, 默认取数据第一条为主物料
		if (isAdvRep && mainMainObj == null) {
			return mainPlanCol.get(0);
		} else {
			return mainMainObj;
		}
	}

	/**
	 * 得到主物料ID
	 * 
	 * @param mainEntry
	 * @return
	 */
	public Long getMaterialId(DynamicObject mainEntry) {
		// Returns 0 when no material is set, so an empty main entry can only match grid rows whose
		// material id is also 0.
		DynamicObject material = getMaterial(mainEntry);
		return material == null ? 0 : material.getLong("id");
	}
	/**
	 * 得到主物料
	 * 
	 * @param mainEntry
	 * @return
	 */
	public DynamicObject getMaterial(DynamicObject mainEntry) {
		// The field name depends on the row's entity: "material" for main entries and
		// "repmaterial" for any other entity, so one getter serves both entry types.
		DynamicObject materInfo = mainEntry.getDynamicObject(getMaterialFieldName(mainEntry));
		if(materInfo == null) {
			return null;
		}
		// The id that callers compare is the master material id reached through masterid, not the
		// id of the material row itself.
		return materInfo.getDynamicObject("masterid");
	}
	/**
	 * 得到版本ID
	 * 
	 * @param mainEntry
	 * @return
	 */
	public Long getVersionlId(DynamicObject mainEntry) {
		// A missing version gives 0. Matching code also reads an empty grid version as 0, so two
		// empty versions count as equal.
		DynamicObject version = mainEntry.getDynamicObject(getVersionFieldName(mainEntry));
		Long versionId = 0L;
		if (version != null) {
			versionId = version.getLong("id");
		}
		return versionId;
	}
	/**
	 * 得到辅助属性ID
	 * 
	 * @param mainEntry
	 * @return
	 */
	public long getAuxptyId(DynamicObject mainEntry) {
		DynamicObject auxpty = mainEntry.getDynamicObject(getAuxPtyFieldName(mainEntry));
		Long auxptyId = 0L;
		if (auxpty != null) {
			auxptyId = auxpty.getLong("id");
		}
		return auxptyId;
	}
	
	/**
	 * 得到辅助属性字段名
	 * 
	 * @param mainEntry
	 * @return
	 */
	public String getAuxPtyFieldName(DynamicObject mainEntry) {
		// Any entity other than mainmaterentry is treated as a substitute entry; the version and
		// material name getters below use the same test.
		return "mainmaterentry".equalsIgnoreCase(mainEntry.getDataEntityType().getName()) ? BOM_REPLACE_MAINENTRY_AUXPTY
				: BOM_REPLACE_REPENTRY_REPAUXPTY;
	}
	public String getVersionFieldName(DynamicObject mainEntry) {
		return "mainmaterentry".equalsIgnoreCase(mainEntry.getDataEntityType().getName()) ? BOM_REPLACE_MAINENTRY_BOMVERSION
				: BOM_REPLACE_REPENTRY_REPBOMVERSION;
	}
	public String getMaterialFieldName(DynamicObject mainEntry) {
		return "mainmaterentry".equalsIgnoreCase(mainEntry.getDataEntityType().getName()) ? BOM_REPLACE_MAINENTRY_MATERIALINFO
				: BOM_REPLACE_REPENTRY_REPMATERIALINFO;
	}
	

	/**
	 * 高级分配方式的，参考替代关系带出替代分录
	 *
	 * @param mmEntryColl
	 * @param repEntryColl
	 * @param priority
	 * @param rep2mainMap
	 * @return
	 */
	public DynamicObjectCollection rebuildRepMatEntryColl(DynamicObjectCollection mmEntryColl, DynamicObjectCollection repEntryColl, int priority,
														  Map<Long, DynamicObject> rep2mainMap) {
		// Advanced mode only: clears the plan's substitute collection that was passed in and
		// refills it with one row for each main entry outside the matched priority. Fields are
		// copied through the mapping rows stored in the advanced-init record. rep2mainMap ties
		// each new row id back to its main entry so that addEntry can take the replacement method
		// and classes from that entry.
		repEntryColl.clear();
		// The field mapping comes from the entryentity rows of the cached mpdm_replaceadvanceinit
		// record, so changing that record changes which fields are carried over.
		DynamicObject initData = loadInitData();
		DynamicObjectCollection r2ms = initData.getDynamicObjectCollection("entryentity");
		Set<Long> repeatIdSet = new HashSet<Long>(16);
		for (DynamicObject mainEntry : mmEntryColl) {
			// Entries of the matched priority are the rows being replaced, so they are skipped;
			// with matched priority 1, entries at priorities 2 and 3 become substitute rows.
			if (priority == mainEntry.getInt("priority")) {
				continue;
			}
			// A row is added even when no mapping row applies, so every main entry outside the
			// matched priority produces exactly one substitute row.
			DynamicObject repEntry = repEntryColl.addNew();
			for (DynamicObject r2m : r2ms) {
				String repFieldNumber = r2m.getString("repentryfieldnumber");
				String mainFieldNumber = r2m.getString("mainentryfieldnumber");
				if (StringUtils.isEmpty(repFieldNumber) || StringUtils.isEmpty(mainFieldNumber)) {
					continue;
				}
				repEntry.set(repFieldNumber, mainEntry.get(mainFieldNumber));
			}
			Long srcEntryId = mainEntry.getLong("srcentryid");
            // srcEntryId 为空或重复时重新生成
            if (srcEntryId == null || srcEntryId.equals(0L) || !repeatIdSet.add(srcEntryId)) {
				// Regenerating on zero, null or an id already seen keeps both the row ids and the
				// rep2mainMap keys unique; two entries that share srcentryid 900 leave the second
				// with a new generated id.
				reSetSrcEntryId(mainEntry);
            }
			// The id is read back after any regeneration, so the row id and the map key at the
			// next step always agree.
			repEntry.set("id", mainEntry.get("srcentryid"));
			repEntry.set("seq", mainEntry.get("srcentryseq"));
			// addRepMaterial looks up the map by the substitute row's id, so this key must equal
			// the id just set on the row.
			rep2mainMap.put(mainEntry.getLong("srcentryid"), mainEntry);
		}
		return repEntryColl;
	}

	/**
	 * 重新生成来源分录ID
	 *
	 * @param mainEntry
	 */
	public void reSetSrcEntryId(DynamicObject mainEntry) {
		// The id comes from the plan entity's generator and is written onto the main entry in
		// memory only; nothing here saves it.
		Long id = ORM.create().genLongId(BOM_REPLACE_FORM);
		mainEntry.set("srcentryid",id);
	}

	public DynamicObject loadInitData() {
		// Loads the single advanced-init record, with the fixed id from RepAdvanceInitConsts,
		// through the cache.
		return BusinessDataServiceHelper.loadSingleFromCache(RepAdvanceInitConsts.INITID, "mpdm_replaceadvanceinit");
	}

	
	/**
	 * 同一优先级的替代物料里的主替代件
	 *
	 * @param repEntryCol
	 * @return
	 */
	public Map<Integer, DynamicObject> getRepEntrtPriorityMap(DynamicObjectCollection repEntryCol, boolean isAdvRep) {
		// Maps each substitute priority to its main substitute row. The LinkedHashMap keeps
		// insertion order, and addRepMaterial walks it in that order, so that order decides the
		// order of appended rows. When two rows of one priority are flagged isrep, the later one
		// overwrites the earlier.
		Map<Integer, DynamicObject> repMainObjMap = new LinkedHashMap<Integer, DynamicObject>(16);
		Set<Integer> prioritySet = new HashSet<Integer>(16);
		int size = repEntryCol.size();
		for (int i = 0; i < size; i++) {
			DynamicObject repObj = repEntryCol.get(i);
			int reppriority = repObj.getInt("reppriority");
			prioritySet.add(reppriority);
			if (repObj.getBoolean("isrep")) {
				repMainObjMap.put(reppriority, repObj);
			}
			// Records the original isrep flag as repuseratio (0 when flagged, 999 when not) before
			// the advanced fill-in below. As a result getIsRep still reports a promoted row as not
			// flagged.
			repObj.set("repuseratio", repObj.getBoolean("isrep") ? 0 : 999);
		}
		// Advanced mode promotes the first row of each unflagged priority to main substitute.
		// Those entries are added after the flagged ones, in the HashSet's iteration order.
		if (isAdvRep) {
			for (Integer priority : prioritySet) {
				if (repMainObjMap.get(priority) != null) {
					continue;
				}
				for (int i = 0; i < size; i++) {
					DynamicObject repObj = repEntryCol.get(i);
					int reppriority = repObj.getInt("reppriority");
					if (reppriority == priority) {
						repMainObjMap.put(reppriority, repObj);
						repObj.set("isrep", true);
						break;
					}
				}
			}
		}
		return repMainObjMap;
	}

	/**
	 * 是否主替代件
	 * 
	 * @param repObj
	 * @return
	 */
	public boolean getIsRep(DynamicObject repObj) {
		// Reads the marker set in getRepEntrtPriorityMap, so only rows flagged in the plan itself
		// return true; rows promoted in advanced mode return false.
		return repObj.getInt("repuseratio") != 999;
	}

	public static int[] SetToInt(Set<Integer> allSet) {
		return MMCUtils.SetToInt(allSet);
	}

	public static Set<Integer> IntToSet(int[] datas) {
		Set<Integer> resultSet = new HashSet<>(datas.length);
		for (int dataValue : datas) {
			resultSet.add(dataValue);
		}
		return resultSet;
	}

	/**
	 * 检查替代方案值
	 *
	 * @param id
	 * @return
	 */
	public boolean checkReplacePlanData(Long id) {
		// An empty message from BomReplaceUtils means the plan passes. Otherwise the message is
		// shown as a tip and false stops closedCallBack before anything is written.
		String msg = BomReplaceUtils.checkReplacePlanData(id);
		if (kd.bos.util.StringUtils.isEmpty(msg)) {
			return true;
		} else {
			getView().showTipNotification(msg);
			return false;
		}
	}

	/**
	 * 是否高级分配
	 *
	 * @return
	 */
	public boolean isAdvanceRep() {
		return ReplaceUpdateBomUtils.isAdvanceRep();
	}
	

	/**
	 * 可以替代的优先级，这里可能有多个优先级满足，目前设计为取第一个
	 * 
	 * @param mainPlanCol
	 * @param isNeedVer
	 * @param isNeedAuxp
	 * @param index
	 * @return
	 */
	public int getMatchPriority(DynamicObjectCollection mainPlanCol, boolean isNeedVer, boolean isNeedAuxp, int[] index) {
		// Returns the lowest priority whose main entries all find a selected grid row, or -1. If
		// priority 11 needs materials A and B but only A is selected, and priority 12 needs only
		// A, the result is 12.
		IFormView view = this.getView();
		IDataModel model = view.getModel();
		Map<Integer, List<DynamicObject>> priorityMap = buildPriorityDataSet(mainPlanCol);
		List<Integer> priorityList = buildPriorityList(mainPlanCol);
		for (int priority : priorityList) {
			List<DynamicObject> mainList = priorityMap.get(priority);
			boolean isMatch = true;
			for (DynamicObject mainObj : mainList) {
				if (!isMatchData(model, mainObj, isNeedVer, isNeedAuxp, index)) {
					isMatch = false;
					break;
				}
			}
			if (isMatch) {
				return priority;
			}
		}
		return -1;
	}

	/**
	 * 主物料 是否能与当前行匹配
	 *
	 * @param model      数据模型
	 * @param mainObj    主物料分录
	 * @param isNeedVer  是否考虑版本
	 * @param isNeedAuxp 是否考虑辅助属性
	 * @param index      当前选中分录行号
	 * @return
	 */
	public boolean isMatchData(IDataModel model, DynamicObject mainObj, boolean isNeedVer, boolean isNeedAuxp, int[] index) {
		// Only tests whether getMatchBomEntry found a row; the row itself is not used.
		DynamicObject bomEntryObj = getMatchBomEntry(model, mainObj, isNeedVer, isNeedAuxp, index);
		return bomEntryObj != null;
	}

	/**
	 * 获取匹配的分录
	 *
	 * @param model
	 * @param mainObj
	 * @param isNeedVer
	 * @param isNeedAuxp
	 * @param index
	 * @return
	 */
	private DynamicObject getMatchBomEntry(IDataModel model, DynamicObject mainObj, boolean isNeedVer, boolean isNeedAuxp, int[] index) {
		// Searches only the selected rows and, on change orders, only rows in mode A or C. Version
		// and auxiliary property are compared only when the config asks for them, with empty
		// values read as 0. The first row that matches is returned, and a selected row with no
		// material raises a business error.
		DynamicObjectCollection entryCol = model.getEntryEntity(getEntryEntity());
		boolean isEcoBom = isEcoBom();
		long materialId = getMaterialId(mainObj);
		long version = getVersionlId(mainObj);
		long auxpty = getAuxptyId(mainObj);

		String entryMaterialIdField = getEntryMaterialIdField();
		String entryVersionField = getEntryVersionField();
		String entryAuxField = getEntryAuxField();
		String entrySeqField = getEntrySeqField();
		for (int j = 0; j < index.length; j++) {
			long entryversion = 0;
			DynamicObject entry = entryCol.get(index[j]);
			// Rows outside modes A and C on a change order are left out, so the rows before a
			// change are never matched.
			if ((isEcoBom && !isAddOrAfterChange(entry))) {
				continue;
			}
			DynamicObject entrymaterialObj = (DynamicObject) entry.get(entryMaterialIdField);
			if (null == entrymaterialObj) {
				throw new KDBizException(ResManager.loadKDString("选择分录的物料编码字段数据为空，请检查。", "BaseReplacePlanEditPlugin_01", "mmc-fmm-formplugin", new Object[0]));
			}
			long entrymaterialId = entrymaterialObj == null ? -1 : entrymaterialObj.getLong("id");
			DynamicObject verObj = (DynamicObject) entry.get(entryVersionField);
			if (verObj != null) {
				entryversion = verObj.getLong("id");
			}
			DynamicObject auxproObj = (DynamicObject) entry.get(entryAuxField);
			long entryauxproperty = auxproObj == null ? 0 : (long) auxproObj.getPkValue();
			boolean verFlag = false;
			// With the flag off the version always passes, and with it on a plan entry without a
			// version matches only rows that also have none (0 == 0).
			if (!isNeedVer || (isNeedVer && version == entryversion)) {
				verFlag = true;
			}
			boolean verAuxp = false;
			if (!isNeedAuxp || (isNeedAuxp && auxpty == entryauxproperty)) {
				verAuxp = true;
			}

			// Converts the one-based seq to a row index. closedCallBack renumbers seq through
			// setSeq before matching, so this index points at the row's current position.
			int rowIndex = entry.getInt(entrySeqField) - 1;

			if (materialId == entrymaterialId && verFlag && verAuxp && rowIndex >= 0) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * 得到分录选中行号
	 * 
	 * @return
	 */
	public int[] getSelectIndex() {
		// 得到当前选中分录
		EntryGrid entryGrid = getControl(getEntryEntity());
		// Returns zero-based indexes of the selected rows in the grid named by getEntryEntity.
		return entryGrid.getSelectRows();
	}
	
	/**
	 * Subclasses override this and the field-name getters below to point the shared logic at other
	 * entry entities and fields.
	 */
	public String getEntryEntity() {
		return "entry";
	}

	/**
	 * <p>
	 * 清除BOM子表中的替代信息<br>
	 * 
	 * @param entryObj
	 */
	public void clearBomEntryReplaceInfo(DynamicObject entryObj) {
		// Resets every substitution field of a main row while keeping its material, quantity and
		// substitute flag. Delete and reset use it on main rows that stay while their substitute
		// rows are removed.
		entryObj.set(BOM_ENTRY_PLAN, null);
		entryObj.set(BOM_ENTRY_PLANMM, null);
		entryObj.set(BOM_ENTRY_REPPRIORITY, 0);
		entryObj.set(BOM_ENTRY_REPLACEGROUP, "");
		entryObj.set(KEY_ENTRY_ENTRYREPLACESTRA, "");
	    entryObj.set(KEY_ENTRY_ENTRYREPLACEMETHOD, "");
		entryObj.set(KEY_ENTRY_ENTRYREPBYNUM, false);
		entryObj.set(KEY_ENTRY_ENTRYGROUPREPCLASS, "");
		entryObj.set(KEY_ENTRY_ENTRYKITTINGREPCLASS, "");
		entryObj.set(KEY_ENTRY_ENTRYREPLACERATIO, BigDecimal.ZERO);
		entryObj.set(KEY_ENTRY_ENTRYBYRATIO, false);
	}

	/**
	 * 是否是替代件
	 * 
	 * @param entryObj
	 * @return
	 */
	public boolean isReplace(DynamicObject entryObj) {
		// Reads the flag as a string, so it is true only for a case-insensitive "true".
		String entryisreplace = entryObj.getString(BOM_ENTRY_ENTRYISREPLACE);
		return "true".equalsIgnoreCase(entryisreplace);
	}

	/**
	 * 设置分录序号
	 */
	private void setSeq() {
		// Renumbers seq from 1 in collection order. getMatchBomEntry and updateBomEntry turn seq
		// back into a row index, so seq must match the current order after rows were removed or
		// inserted.
		IFormView view = getView();
		IDataModel model = view.getModel();
		DynamicObjectCollection entryCol = model.getEntryEntity(getEntryEntity());
		String seqField = getEntrySeqField();
		for (int j = 0; j < entryCol.size(); j++) {
			entryCol.get(j).set(seqField, j + 1);
		}
	}

	public String getEntrySeqField() {
		return "seq";
	}

	public String getEntryMaterialIdField() {
		return "entrymaterialid";
	}

	public String getEntryAuxField() {
		return "entryauxproperty";
	}

	public String getEntryVersionField() {
		return "entryversion";
	}

	/**
	 * Entity passed to genLongId when grid rows without an id receive one in getSelectEntryIdSet.
	 */
	public String getEntryFullField() {
		return "fmm_programe.groupentity";
	}

	public String getEntryFixRateField() {
		return "entryfixscrap";
	}
	
	public String getEntryScrapRateField() {
		return "entryscraprate";
	}

	/**
	 * 替代设置信息
	 * 
	 * @return
	 */
	public Map<String, Boolean> getRepConfigSet() {
		// Besides returning the settings, this call sets isReduction. closedCallBack calls it
		// before any quantities are computed, so the reduction helpers see the current setting.
		Map<String, Boolean> retMap = BomReplaceUtils.getRepConfigSet();
		isReduction = retMap.get("isReduction");
		return retMap;
	}

	/**
	 * 是否变更单
	 * 
	 * @return
	 */
	public boolean isEcoBom() {
		// Tests the form id of the view being shown, not the entity of the data.
		String formId = this.getView().getFormShowParameter().getFormId();
		return ECOBOM_FORM.equalsIgnoreCase(formId);
	}

	/**
	 * 是否工艺路线
	 *
	 * @return
	 */
	public boolean isPrograme() {
		String formId = this.getView().getFormShowParameter().getFormId();
		return "fmm_programe".equalsIgnoreCase(formId);
	}

	/**
	 * Entry modes are compared as exact single-letter strings. isAddOrAfterChange accepts A or C,
	 * isAfterChange only C, and isBeforeChange only B.
	 */
	public boolean isAddOrAfterChange(DynamicObject entryObj) {
		String entryMode = entryObj.getString("entrymode");
		return "A".equals(entryMode) || "C".equals(entryMode);
	}

	public boolean isAfterChange(DynamicObject entryObj) {
		String entryMode = entryObj.getString("entrymode");
		return "C".equals(entryMode);
	}

	public boolean isBeforeChange(DynamicObject entryObj) {
		String entryMode = entryObj.getString("entrymode");
		return "B".equals(entryMode);
	}

	/**
	 * <p>
	 * 复制数据功能和替代组号相关<br>
	 * 
	 * @param e
	 */
	@Override
	public void afterCopyData(EventObject e) {
		// Copied rows would still carry the source document's group numbers. Each distinct old
		// group gets one new group number, so rows that shared a group still share one after the
		// copy. Rows without a plan or with a blank group are left as they are.
		super.afterCopyData(e);
		DynamicObjectCollection entrys = this.getModel().getEntryEntity(this.getEntryEntity());
		if (entrys == null || entrys.isEmpty()) {
			return;
		}
		// 原替代组号对应新替代组号
		Map<String, String> oldReplaceMap = new HashMap<String, String>(16);
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			DynamicObject replacePlan = entry.getDynamicObject(BOM_ENTRY_PLAN);
			String replaceGroupNo = entry.getString(BOM_ENTRY_REPLACEGROUP);
			/** 如果替代方案为非空且关联替代方案组号则需要处理 **/
			if ((replacePlan != null) && !kd.bos.util.StringUtils.isEmpty(replaceGroupNo)) {
				// The first row met for an old group generates the new number from its own seq,
				// for example a new id joined with "_3" for row seq 3, and the later rows of that
				// group reuse it.
				String newReplaceNo = oldReplaceMap.get(replaceGroupNo);
				if (kd.bos.util.StringUtils.isEmpty(newReplaceNo)) {
					newReplaceNo = getReplaceGroup(entry);
					oldReplaceMap.put(replaceGroupNo, newReplaceNo);
				}
				entry.set(BOM_ENTRY_REPLACEGROUP, newReplaceNo);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		// New-replace is checked by beforeReplaceNew. Add is checked only on fmm_programe data,
		// where selected groupentity rows already assigned to a process block the operation; every
		// other operation passes through unchanged.
		FormOperate formOperate = (FormOperate) args.getSource();
		String operationKey = formOperate.getOperateKey();
		if (OPERATION_NEW_REPLACE.equals(operationKey)) {
			beforeReplaceNew(args, CaptionUtils.toString(formOperate.getOperateName()));
		} else if (REPLACE_ADD.equals(operationKey)) {
			// 控制分录是否存在工序分配，如果存在则不可替代
			DynamicObject entity = getModel().getDataEntity();
			IDataEntityType dataType = entity == null? null:entity.getDataEntityType();
			String formName = dataType == null? null:dataType.getName();
			// Data of any other entity returns here, so the process-assignment check never runs
			// for BOM or change-order forms.
			if (formName == null || !"fmm_programe".equals(formName)) {
				return;
			}

			// Collects one-based row numbers; a non-empty set cancels the operation and throws an
			// error that lists those rows.
			Set<Integer> unIndexSet = getUnAvailableEntry();
			DynamicObjectCollection entryCol = getModel().getEntryEntity("groupentity");	
			String entryName =  entryCol.getDynamicCollectionItemPropertyType()
					.getDisplayName().toString();
			if (unIndexSet != null && !unIndexSet.isEmpty()) {
				args.setCancel(true);
				throw new KDBizException(String.format(ResManager.loadKDString(
						"%1s分录第%2s行，已进行工序分配，不允许进行替代。","BaseReplacePlanEditPlugin_15",
						"mmc-fmm-formplugin", new Object[0]), entryName, unIndexSet));
			}
		}
	}

	public Set<Integer> getUnAvailableEntry() {
		// Works on the groupentity grid directly, whatever getEntryEntity returns.
		EntryGrid groupEntryGrid = getView().getControl("groupentity");
		int[] rowIndex = groupEntryGrid.getSelectRows();
		DynamicObjectCollection entryCol = getModel().getEntryEntity("groupentity");
		String processValueType = BomReplaceUtils.getProcessValueType();
		Set<Integer> retSet = new HashSet<Integer>(rowIndex.length);
		for (int i = 0; i < rowIndex.length; i ++) {
			int index = rowIndex[i];
			DynamicObject entryObj = entryCol.get(index);
			// A row counts as assigned when proentryid is non-empty and not "0". It is reported
			// only when the configured allocation type does not allow replacing assigned rows.
			String processEntryId = entryObj.getString("proentryid");
			if (StringUtils.isNotEmpty(processEntryId) && !"0".equals(processEntryId) 
					&& !BomReplaceUtils.canBeReplacedByAllocation(processValueType)) {
				// Stored as index plus one, so a selection at index 2 is reported as row 3.
				retSet.add(index + 1);
			}
		}
		return retSet;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Add and reset open the plan picker with filters built from the selection. Delete removes
		// the selected rows' groups unless a change-order row is protected. New-replace builds a
		// manual group. The picker's callback id equals the operation key, which closedCallBack
		// checks.
		IFormView view = getView();
		IDataModel model = view.getModel();
		String entryEntity = getEntryEntity();
		DynamicObjectCollection entryCol = model.getEntryEntity(entryEntity);
		FormOperate operate = (FormOperate) e.getSource();
		String key = operate.getOperateKey();
		EntryGrid entryGrid = getControl(entryEntity);
		int[] index = entryGrid.getSelectRows();
		
		if (StringUtils.equals(key, REPLACE_ADD) || StringUtils.equals(key, REPLACE_RESET)) {// 增加替代关系&重置替代关系

			// getShowParams reads index[0] unconditionally, so this branch expects at least one
			// selected row.
			List<QFilter> qFilters = getShowParams(index, entryCol, key);

			showBomList(qFilters, key);
		} else if (StringUtils.equals(key, REPLACE_DEL)) { // 删除替代关系
			// On a change order, deletion stops without any message when the first grouped
			// after-change row shares its group with its before-change row.
			if (isEcoBom() && isAfterChangeAndReplacePlan(index, entryCol)) {// 变更后行的替代组与变更前行相同, 不允许删除
				return;
			}
			if (delReplace(index, entryCol)) {
			    // The entry cache is refreshed after rows were removed from the collection, so the
			    // model and the view show the same rows.
			    getModel().updateEntryCache(entryCol);
				getView().updateView();
			}
		} else if (OPERATION_NEW_REPLACE.equals(key)) {
			newReplacement();
		}
	}

	private List<QFilter> getShowParams(int[] index, DynamicObjectCollection entryCol, String opKey) {
		/** 获取替代关系设置 **/
		Map<String, Boolean> configMap = getRepConfigSet();
		// The three flags are unboxed straight from the map returned by getRepConfigSet.
		boolean isNeedVer = configMap.get("isNeedVer");
		boolean isNeedAuxp = configMap.get("isNeedAuxp");
		boolean isNeedNum = configMap.get("isNeedNum");
		List<QFilter> qFilters = new ArrayList<>(16);
		// Only the first selected row feeds the database filter; the other selected rows are
		// checked afterwards, plan by plan, through isEntryExist.
		DynamicObject entryObj = entryCol.get(index[0]);
		DynamicObject entrymaterialObj = (DynamicObject) entryObj.get(getEntryMaterialIdField());
		long entrymaterialId = 0;
		long entryversion = 0;
		if (entrymaterialObj != null) {
			entrymaterialId = entrymaterialObj.getLong("id");
		}
		QFilter materialId = new QFilter(
				"mainmaterentry." + BOM_REPLACE_MAINENTRY_MATERIALINFO + "." + BOM_REPLACE_MAINENTRY_MATERIAL, "=", entrymaterialId);

		DynamicObject verObj = (DynamicObject) entryObj.get(getEntryVersionField());
		if (verObj != null) {
			entryversion = verObj.getLong("id");
		}
		QFilter version = new QFilter(
				"mainmaterentry." + BOM_REPLACE_MAINENTRY_BOMVERSION, "=", entryversion);
		DynamicObject auxpro = (DynamicObject) entryObj.get(getEntryAuxField());
		long auxpty = auxpro == null ? 0 : (long) auxpro.getPkValue();
		QFilter auxproperty = new QFilter("mainmaterentry." + BOM_REPLACE_MAINENTRY_AUXPTY, "=", auxpty);
		// 根据是否控制版本/辅助属性，得到qFilters
		QFilter rowFilter = materialId;
		// Version and auxiliary property narrow the query only when the config asks for them,
		// matching the checks in isEntryExist.
		if (isNeedVer) {
			rowFilter = rowFilter.and(version);
		}
		if (isNeedAuxp) {
			rowFilter = rowFilter.and(auxproperty);
		}
		qFilters.add(rowFilter);

		// 查询条件：创建组织可用的替代方案
		DynamicObject orgObj = (DynamicObject) this.getView().getModel().getValue("createorg");
		// Limits plans to those the document's createorg may use, through the platform's base-data
		// filter for the plan entity.
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(BOM_REPLACE_FORM, (Long) orgObj.getPkValue());
		qFilters.add(orgFilter);
		/** 已审核的数据 **/
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");
		qFilters.add(status);
		qFilters.add(enable);

		/** 替代物料列表字段 **/
		DynamicObjectCollection planCol = QueryServiceHelper.query(BOM_REPLACE_FORM,
				BOM_REPLACE_ID + ",repmaterentry.id entryid",
				qFilters.toArray(new QFilter[] {}));
		// 去重, 只需有一条替代方案
		Set<Long> set = new HashSet<>(64);
		Set<Long> optSet = new HashSet<>(64);
		// The query joins substitute entries, so a plan appears once per substitute row. When
		// isOpt is true, any id seen twice is dropped later: ids [5, 5, 8] leave optSet {5} and
		// set {8}. When isOpt is false the set only removes duplicates.
		for (int i = 0; i < planCol.size(); i++) {
			DynamicObject planObj = planCol.get(i);
			long pkId = planObj.getLong(BOM_REPLACE_ID);
			if (!set.add(pkId) && isOpt()) {
				optSet.add(pkId);
			}
		}
		// 选项有替代, 替代方案物料数据大于1, 则去掉
		if (!optSet.isEmpty()) {
			set.removeAll(optSet);
		}
		String fields = "mainmaterentry.priority,mainmaterentry.material,mainmaterentry.bomversion,mainmaterentry.auxpty,mainmaterentry.mole,mainmaterentry.deno";
		// Loads only the main-entry fields of the plans still left, which is all the matching
		// below reads.
		DynamicObject[] planArrayObj = BusinessDataServiceHelper.load(BOM_REPLACE_FORM, fields,
				new QFilter[] { new QFilter("id", "in", set) });
		Set<Long> retIdSet = new HashSet<Long>(100);
		int replaceMMSize;
		// Reset counts the groups of the first selected row's group through getReplaceNoSize; add
		// counts the selected rows. A plan must have exactly that many main entries to be offered.
		if (StringUtils.equals(opKey, REPLACE_RESET)) {
			// 重置只计算非已替代数据内，替代组数
			replaceMMSize = getReplaceNoSize();
		} else {
			replaceMMSize = index.length;
		}
		boolean isAdvRep = isAdvanceRep();
		for (int i = 0; i < planArrayObj.length; i++) {
			// 基准替代物料
			DynamicObject planObj = planArrayObj[i];
			DynamicObjectCollection repMainCol = planObj.getDynamicObjectCollection("mainmaterentry");
            // 主物料分录大小与选择行大小相等
            if (!isAdvRep && repMainCol.size() != replaceMMSize) {
                // Outside advanced mode the whole main list must have that size, and only priority
                // 0 is tried below.
                continue;
            }
            // In advanced mode each priority is an alternative set of main entries, so the size
            // check and the matching run once per priority.
            Map<Integer, List<DynamicObject>> priorityMap = buildPriorityDataSet(repMainCol);
            List<Integer> priorityList = buildPriorityList(repMainCol);
            for (int priority : priorityList) {
                if (!isAdvRep && priority != 0) {
                    continue;
                }
                List<DynamicObject> mainList = priorityMap.get(priority);
    			// In advanced mode the size is compared per priority, so a plan with three entries
    			// at priority 1 and two at priority 2 fits a selection of two rows through
    			// priority 2.
    			if (isAdvRep && mainList.size() != replaceMMSize) {
    				continue;
    			}
                boolean isAdapt = false;
                // Cleared before each priority so that the first matched row of this priority sets
                // the reference ratio for the rest.
                percent = new BigDecimal(0);
                // Every main entry of the priority must find a grid row; the first failure stops
                // the loop and rejects this priority.
                for (DynamicObject repMainObj : mainList) {
                    isAdapt = isEntryExist(repMainObj, isNeedVer, isNeedAuxp, isNeedNum, opKey);
                    if (!isAdapt) {
                        break;
                    }
                }
                // The plan is accepted at the first priority that fits, and the priority loop
                // stops.
                if (isAdapt) {
                    retIdSet.add(Long.parseLong(planObj.getPkValue().toString()));
                    break;
                } else {
                    retIdSet.remove(Long.parseLong(planObj.getPkValue().toString()));
                }
            }

		}

		// The picker always receives exactly one filter: the accepted ids, or a condition that is
		// never true so the list shows nothing.
		List<QFilter> retQFilters = new ArrayList<>();
		if (!retIdSet.isEmpty()) {
			QFilter retQFilter = new QFilter("id", "in", retIdSet);
			retQFilters.add(retQFilter);
		} else {
			QFilter retQFilter = new QFilter("1", "!=", 1);
			retQFilters.add(retQFilter);
		}
		return retQFilters;
	}

	/**
	 * Counts the non-substitute rows in the first selected row's group, counting each groupid
	 * (route forms) or seq (other forms) once and each row with a blank key separately. Keys "a",
	 * "a", "b" and one blank give 3. If the first row has no group, all ungrouped rows are
	 * counted.
	 */
	private int getReplaceNoSize() {
		String entryEntity = getEntryEntity();
		DynamicObjectCollection entryCol = getModel().getEntryEntity(entryEntity);
		// 获取选中行
		EntryGrid entryGrid = getControl(entryEntity);
		int[] index = entryGrid.getSelectRows();
		DynamicObject firstBomEntry = entryCol.get(index[0]);
		String repKeys = getEntryRepKeys(firstBomEntry);
		Set<String> groupIdSet = new HashSet<String>(16);
		int empytGroupRowSize = 0;
		// On forms other than routes seq is unique per row, so every matching row counts once.
		String uniqueKey = isPrograme() ? "groupid" : "seq";
		for (DynamicObject entry : entryCol) {
			if (isReplace(entry)) {
				continue;
			}
			if (repKeys.equals(getEntryRepKeys(entry))) {
				String groupId = entry.getString(uniqueKey);
				if (StringUtils.isBlank(groupId)) {
					empytGroupRowSize++;
					continue;
				}
				groupIdSet.add(groupId);
			}
		}
		// This total takes the place of the selected-row count when plans are matched for a reset.
		return groupIdSet.size() + empytGroupRowSize;
	}

	private boolean isAfterChangeAndReplacePlan(int[] index, DynamicObjectCollection entryCol) {
		// Returns at the first grouped row in mode C: true only if its mode-B counterpart has the
		// same non-blank group number. Selected rows after that one are not examined.
		for (int i = 0; i < index.length; i++) {
			DynamicObject entryObj = entryCol.get(index[i]);
			String replaceGroupNo = entryObj.getString(BOM_ENTRY_REPLACEGROUP);
			if (!StringUtils.isBlank(replaceGroupNo)) {
				if (isAfterChange(entryObj)) {// 变更后行
					// The counterpart is found through a shared entrybomentryid in getBeforeEntry.
					DynamicObject beforeEntryObj = getBeforeEntry(entryObj);
					// 变更前行有相同替代
					return beforeEntryObj != null && StringUtils.isNotBlank(beforeEntryObj.getString(BOM_ENTRY_REPLACEGROUP)) 
							&& beforeEntryObj.getString(BOM_ENTRY_REPLACEGROUP).equals(replaceGroupNo);
				}
			}
		}
		return false;
	}

	public boolean delReplace(int[] index, DynamicObjectCollection entryCol) {
		// Removal works on whole groups; one selected row is enough to clear its entire group.
		Set<String> repSet = getSelectReplaceNo(index, entryCol);
		return delReplaceByKeys(repSet, entryCol);
	}

	public Set<String> getSelectReplaceNo(int[] indexs, DynamicObjectCollection entryCol) {
		// Rows with a blank group are ignored, so a selection of ungrouped rows gives an empty set
		// and nothing is changed.
		Set<String> repSet = new HashSet<String>(16);
		for (int index : indexs) {
			DynamicObject entryObj = entryCol.get(index);
			String replacementGroupNo = entryObj.getString(BOM_ENTRY_REPLACEGROUP);
			if (StringUtils.isBlank(replacementGroupNo)) {
				continue;
			}
			repSet.add(getEntryRepKeys(entryObj));
		}
		return repSet;
	}

	/**
	 * 删除组内数据
	 *
	 * 删除主替代、其它替代
	 *
	 * @param repSet
	 * @param entryCol
	 * @return
	 */
	private boolean delReplaceByKeys(Set<String> repSet, DynamicObjectCollection entryCol) {
		// Rows are first collected and removed afterwards by object, so the indexes used while
		// scanning stay valid.
		List<DynamicObject> retList = updateBomEntryForDel(repSet, entryCol);
		// 删除替代数据
		if (!retList.isEmpty()) {
			// An empty list means only main rows were cleared; the method still returns true.
			for (int m = 0; m < retList.size(); m++) {
				DynamicObject empObj = retList.get(m);
				entryCol.remove(empObj);
			}
		}
		return true;
	}

	/**
	 * 更新被替代数据
	 *
	 * @param repSet   替代组号集合
	 * @param entryCol BOM子表
	 * @return List 需要删除的分录
	 */
	public List<DynamicObject> updateBomEntryForDel(Set<String> repSet, DynamicObjectCollection entryCol) {
		// On change orders only rows in mode A or C are touched. Substitute rows of the given
		// groups are collected for removal, and main rows are cleared in place. On route forms the
		// expanded next-level rows of each group are collected as well. Row indexes in
		// repeatDataSet stop the same row from being listed twice.
		List<DynamicObject> list = new ArrayList<>(64);
		Set<Integer> repeatDataSet = new HashSet<Integer>(64);
		boolean isEcoBom = isEcoBom();
		boolean isPrograme = isPrograme();
		for (int i = 0; i < entryCol.size(); i++) {
			DynamicObject entryObj = entryCol.get(i);
			// 变更单后行数据和新增的数据 && 区分主/替代件 && 替代组号
			if ((isEcoBom && !isAddOrAfterChange(entryObj))) {
				// Rows before a change keep their substitution data, so a change order can still
				// show the original state.
				continue;
			}
			String replacementGroupNo = entryObj.getString(BOM_ENTRY_REPLACEGROUP);
			if (StringUtils.isBlank(replacementGroupNo)) {
				continue;
			}
			String repKeys = getEntryRepKeys(entryObj);
			if (!repSet.contains(repKeys)) {
				continue;
			}
			// 主替代或其它替代
			boolean isReplace = isReplace(entryObj);
			// Substitute rows go, main rows stay without their substitution data.
			if (isReplace) {
				// 替代分录, 删除分录
				if (repeatDataSet.add(i)) {
					list.add(entryObj);
				}

			} else {
				// 清除替代信息
				clearBomEntryReplaceInfo(entryObj);
			}
			// Next-level rows come from getNextBomExpandDataRows, which scans groupentity. This
			// branch runs once per matching row, so the duplicate check below is needed.
			if (isPrograme) {
				// Called with the group key taken before clearBomEntryReplaceInfo, so the key
				// matches other rows of the group that are not cleared yet.
				int[] nextRows = getNextBomExpandDataRows(repKeys);
				if (nextRows == null) {
					continue;
				}
				for (int nextRow : nextRows) {
					//避免重复添加
					if (repeatDataSet.add(nextRow)) {
						list.add(entryCol.get(nextRow));
					}
				}
			}
		}
		return list;
	}

	/**
	 * 检查替代组展开到下一层的数据是否已分配工序
	 * @param repKeyString 
	 * @return 已分配数据对应的行号
	 */
	public String checkNextIsAssignData(String repKeyString) {
		// Returns the one-based row numbers of assigned next-level rows, each followed by a space,
		// for example "5 8 " for indexes 4 and 7; returns an empty string when none is assigned.
		int[] nextRows = getNextBomExpandDataRows(repKeyString);
		StringBuilder errorMsg = new StringBuilder();
		if (nextRows != null && nextRows.length > 0) {
			DynamicObjectCollection entryCol = getGroupEntryColl();
			// 检查第二层有已分配数据时
			for (int rowIndex : nextRows) {
				DynamicObject entryObj = entryCol.get(rowIndex);
				if (isAssisned(entryObj)) {
					// Row numbers are one-based for the message text.
					errorMsg.append((rowIndex + 1)).append(" ");
				}
			}
		}
		return errorMsg.toString();
	}
	
	public boolean isAssisned(DynamicObject entryObj) {
		// Uses the same rule as getUnAvailableEntry: non-empty and not "0".
		String proentryid = entryObj.getString("proentryid");
		return !kd.bos.util.StringUtils.isEmpty(proentryid) && !"0".equals(proentryid);
	}
	
	public DynamicObjectCollection getGroupEntryColl() {
		IFormView view = getView();
		IDataModel model = view.getModel();
		return model.getEntryEntity("groupentity");
	}

	/**
	 * 判断是否 是否下一层BOM的用量追加,如果追加需要一并进行删除
	 * 
	 * @param repKeyString 替代方案关联的替代组号
	 * @return 追加数据行
	 */
	public int[] getNextBomExpandDataRows(String repKeyString) {
		// 获取行
		DynamicObjectCollection entryCol = getGroupEntryColl();
		// Collects the child group ids of every groupentity row in the given group, then lets
		// ProgramBusiness map them to the indexes of rows that belong to those groups. Order
		// follows the returned set's iteration order.
		Set<String> groupEntryIdSet = new HashSet<String>(64);
		ProgramBusiness business = new ProgramBusiness();
		Set<Integer> indexSet = new HashSet<Integer>(64);
		for (DynamicObject entryObj : entryCol) {
			if (!repKeyString.equals(getEntryRepKeys(entryObj))) {
				continue;
			}
			String groupEntryId = FmmProgrameHelper.getCGroupId(entryObj);
			groupEntryIdSet.add(groupEntryId);
		}
		// The result of getJumpChildGroupindex replaces the local set, so the empty set created
		// above only serves as the starting argument.
		indexSet = business.getJumpChildGroupindex(entryCol, groupEntryIdSet, indexSet);
		Integer[] retArray = indexSet.toArray(new Integer[indexSet.size()]);
		return Arrays.stream(retArray).mapToInt(Integer::valueOf).toArray();
	}

	public void showBomList(List<QFilter> qFilters, String key) {
		// Opens the plan list with the prepared filters in place of any default filter.
		ListShowParameter showParams = (ListShowParameter) ShowFormHelper.createShowListForm(BOM_REPLACE_FORM, false);
		ListFilterParameter filterParam = showParams.getListFilterParameter();
		filterParam.setQFilters(qFilters);
		// The operation key becomes the callback action id, which is how closedCallBack tells add
		// from reset.
		CloseCallBack callBack = new CloseCallBack(this, key);
		showParams.setCloseCallBack(callBack);
		getView().showForm(showParams);
	}

	/**
	 * <p>
	 * 判断替代数据是否存在<br>
	 * 
	 * @param repMainObj   主替代件
	 * @param isNeedVer    是否控制版本
	 * @param isNeedAuxp   是否控制辅助属性
	 * @param isNeedNum    是否控制替代数量
	 * @param opKey        操作事件KEY
	 * @return boolean
	 */
	public boolean isEntryExist(DynamicObject repMainObj, boolean isNeedVer, boolean isNeedAuxp, boolean isNeedNum, String opKey) {
		// 获取物料编码FIELD
		String entryEntity = getEntryEntity();
		// For add, looks only at the selected rows. For reset, looks at every non-substitute row
		// in the first selected row's group, since that is the set the reset replaces. The first
		// row that matches material, and version and auxiliary property when required, decides the
		// result.
		DynamicObjectCollection entryCol = getModel().getEntryEntity(entryEntity);
		// 获取选中行
		EntryGrid entryGrid = getControl(entryEntity);
		int[] index = entryGrid.getSelectRows();

		// The plan entry's material, version and auxiliary property are turned into ids, using 0
		// for empty values, to compare with the grid rows.
		DynamicObject repMainMatObj = (DynamicObject) repMainObj.get("material");
		DynamicObject repMainVerObj = (DynamicObject) repMainObj.get("bomversion");
		BigDecimal mole = repMainObj.getBigDecimal("mole");
		BigDecimal deno = repMainObj.getBigDecimal("deno");

		long repMainMatId;
		if (repMainMatObj != null) {
			DynamicObject matObj = (DynamicObject) repMainMatObj.get("masterid");
			repMainMatId = matObj.getLong("id");
		} else {
			repMainMatId = 0;
		}

		long repMainVerId;
		if (repMainVerObj != null) {
			repMainVerId = repMainVerObj.getLong("id");
		} else {
			repMainVerId = 0;
		}

		DynamicObject repMainAuxptyObj = repMainObj.getDynamicObject("auxpty");
		long repMainAuxpty = repMainAuxptyObj == null ? 0 : (long) repMainAuxptyObj.getPkValue();

		// The selection becomes a set so the add test below is a membership check.
		boolean isEcoBom = isEcoBom();
		Set<Integer> selectSeqSet = IntToSet(index);
		DynamicObject firstBomEntry = entryCol.get(index[0]);
		String repKeys = getEntryRepKeys(firstBomEntry);
		String entryMaterialIdField = getEntryMaterialIdField();
		String entryVersionField = getEntryVersionField();
		String entryAuxField = getEntryAuxField();
		for (int i = 0; i < entryCol.size(); i++) {
			DynamicObject bomEntryObj = entryCol.get(i);
			// Add skips unselected rows. Reset skips substitute rows and rows outside the first
			// row's group.
			if (StringUtils.equals(opKey, REPLACE_ADD) ? !selectSeqSet.contains(i) : (isReplace(bomEntryObj) || !repKeys.equals(getEntryRepKeys(bomEntryObj)))) {
				continue;
			}
			DynamicObject entryMatObj = (DynamicObject) bomEntryObj.get(entryMaterialIdField);
			if (entryMatObj == null) {
				continue;
			}
			long entryMatId = entryMatObj.getLong("id");
			// The mode check runs after the material check, but either one alone is enough to skip
			// the row.
			if (isEcoBom && !isAddOrAfterChange(bomEntryObj)) {// 变更单只处理新增行和变更后行
				continue;
			}
			DynamicObject entryVerObj = (DynamicObject) bomEntryObj.get(entryVersionField);
			long entryVerId;
			if (entryVerObj != null) {
				entryVerId = entryVerObj.getLong("id");
			} else {
				entryVerId = 0;
			}
			DynamicObject auxproObj = (DynamicObject) bomEntryObj.get(entryAuxField);
			BigDecimal bomMole = bomEntryObj.getBigDecimal(BOM_ENTRY_MOLE);
			BigDecimal bomDone = bomEntryObj.getBigDecimal(BOM_ENTRY_DONE);
			long entryauxproperty = auxproObj == null ? 0 : (long) auxproObj.getPkValue();
			// 是否控制版本属性
			boolean verFlag = false;
			if (!isNeedVer || (isNeedVer && repMainVerId == entryVerId)) {
				verFlag = true;
			}
			// 是否控制辅助属性
			boolean verAuxp = false;
			if (!isNeedAuxp || (isNeedAuxp && repMainAuxpty == entryauxproperty)) {
				verAuxp = true;
			}
			// 包括版本,辅助属性
			if (repMainMatId == entryMatId && verFlag && verAuxp) {
				// The quantity ratio combines the plan entry's mole and deno with the row's
				// numerator and denominator through MMCUtils; only its equality with the stored
				// reference matters here.
				BigDecimal tmpPercent = MMCUtils.multiplyAndDivide(mole, bomDone, MMCUtils.multiply(deno, bomMole));
				// The first match of a priority stores its ratio. Later main entries must
				// reproduce it: if 0.5 is stored, a later 0.5 passes and 0.25 fails.
				if (percent.compareTo(BigDecimal.ZERO) == 0) {
					percent = tmpPercent;
				}
				// With the quantity check off, a material, version and auxiliary match is enough.
				if (isNeedNum) {
					if (percent.compareTo(tmpPercent) == 0) {
						return true;
					}
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 生成替代组号
	 * 
	 * @param entry
	 * @return
	 */
	public String getReplaceGroup(DynamicObject entry) {
		// Builds a group number from a new long id and the row's seq, for example "123_4" for id
		// 123 and seq 4; the generated id keeps numbers distinct across calls.
		return ORM.create().genLongId(BOM_REPLACE_FORM) + "_" + entry.get(getEntrySeqField());
	}

	/**
	 * 重置选中行
	 *
	 * @param selectEntryIdSet
	 * @return
	 */
	public int[] setSelectEntryIdSet(Set<Long> selectEntryIdSet) {
		DynamicObjectCollection entryCol = getModel().getEntryEntity(getEntryEntity());
		// Finds the rows whose id is in the set, selects them with focus on the first index
		// returned, and returns the indexes. Rows with no id are skipped, which is why
		// getSelectEntryIdSet gives ids to rows before deletions move them.
		Set<Integer> selSet = new HashSet<Integer>(selectEntryIdSet.size());
		for (int j = 0; j < entryCol.size(); j++) {
			DynamicObject entry = entryCol.get(j);
			Long entryId = entry.getLong(BOM_REPLACE_ID);
			if (entryId == null || entryId.equals(0L)) {
				continue;
			}
			if (selectEntryIdSet.contains(entryId)) {
				selSet.add(j);
			}
		}
		// The conversion to an array goes through MMCUtils; the first element becomes the focus
		// row.
		int[] index = SetToInt(selSet);
		if (index != null && index.length > 0) {
			EntryGrid entryGrid = getControl(getEntryEntity());
			entryGrid.selectRows(index, index[0]);
		}
		return index;
	}

	public List<Integer> getDelReplace(int[] indexs, DynamicObjectCollection entryEntities) {
		// Collects the group keys of the selected grouped rows. Main rows of those groups are
		// cleared and redrawn one by one; substitute rows are only reported as one-based row
		// numbers, and removing them is left to the caller.
		Set<String> toBeDeletedReplacementGroupNoSet = Arrays.stream(indexs)
				.mapToObj(entryEntities::get)
				.filter(dynamicObject -> StringUtils.isNotBlank(dynamicObject.getString(BOM_ENTRY_REPLACEGROUP)))
				.map(this::getEntryRepKeys)
				.collect(Collectors.toSet());
		List<Integer> toBeDeletedSeqs = new ArrayList<>(10);
		int entryEntitiesSize = entryEntities.size();
		for (int i = 0; i < entryEntitiesSize; i++) {
			DynamicObject entryEntity = entryEntities.get(i);
			String replacementGroupNo = getEntryRepKeys(entryEntity);
			if (!toBeDeletedReplacementGroupNoSet.contains(replacementGroupNo)) {
				continue;
			}
			// Reads the flag as a boolean, whereas isReplace compares its string form.
			if (entryEntity.getBoolean(BOM_ENTRY_ENTRYISREPLACE)) {
				// 记录删除的替代分录
				toBeDeletedSeqs.add(i + 1);
			} else {
				// 清除替代信息
				clearBomEntryReplaceInfo(entryEntity);
				// Redraws only the cleared row, not the whole grid.
				updateRepByRow(getView(), i);
			}
		}
		return toBeDeletedSeqs;
	}

	public String getEntryRepKeys(DynamicObject entryObj) {
		// Blank and null both become "", so keys compare with equals and can be stored in sets
		// without null checks.
		String replacementGroupNo = entryObj.getString(BOM_ENTRY_REPLACEGROUP);
		if (StringUtils.isBlank(replacementGroupNo)) {
			return "";
		}
		return replacementGroupNo;
	}

	/**
	 * 获取选中分录ID
	 *
	 * @param index
	 * @return
	 */
	public Set<Long> getSelectEntryIdSet(int[] index, String actId) {
		DynamicObjectCollection entryCol = getModel().getEntryEntity(getEntryEntity());
		// Gives an id to every selected row that has none, so rows can be found again after rows
		// are removed or inserted. For reset, every row sharing a group with the selection is
		// added as well, so the whole old group is reselected afterwards.
		Set<Long> idSet = new HashSet<Long>(16);
		ORM orm = ORM.create();
		DynamicObject entry;
		Set<String> repSet = new HashSet<String>(16);
		// closedCallBack first calls this with the add key, which collects only the selected rows,
		// and then with the reset key, which widens the set to whole groups.
		boolean isReset = REPLACE_RESET.equalsIgnoreCase(actId);
		for (int j = 0; j < index.length; j++) {
			entry = entryCol.get(index[j]);
			Long entryId = entry.getLong(BOM_REPLACE_ID);
			// Ids are set on the row in memory; nothing is saved at this point.
			if (entryId == null || entryId.equals(0L)) {
				entryId = genEntryId(orm);
				entry.set(BOM_REPLACE_ID, entryId);
			}
			idSet.add(entryId);
			if (isReset) {
				String repKeys = getEntryRepKeys(entry);
				if (!kd.bos.util.StringUtils.isEmpty(repKeys)) {
					repSet.add(repKeys);
				}
			}
		}
		// 如果是重置, 原来其他已经替代了的要一块重置
		if (isReset && !repSet.isEmpty()) {
			// Scans all rows, including rows that are not selected, so group members elsewhere in
			// the grid are included.
			int size = entryCol.size();
			for (int j = 0; j < size; j++) {
				DynamicObject groupEntryObj = entryCol.get(j);
				if (repSet.contains(getEntryRepKeys(groupEntryObj))) {
					Long entryId = groupEntryObj.getLong(BOM_REPLACE_ID);
					if (entryId == null || entryId.equals(0L)) {
						entryId = genEntryId(orm);
						groupEntryObj.set(BOM_REPLACE_ID, entryId);
					}
					idSet.add(entryId);
				}
			}
		}
		return idSet;

	}

	private Long genEntryId(ORM orm) {
		// Ids come from the entity named by getEntryFullField.
		return ORM.create().genLongId(getEntryFullField());
	}

	/**
	 * 得到物料编码
	 * 
	 * @param materialId
	 * @return
	 */
	private String getMaterialNumber(long materialId) {
		// Used only to build error messages; the material is loaded from cache by id.
		return BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material").getString("number");
	}

	/**
	 * 如果是高级分配，返回Set中的dynamicObject要设置replaceInfo 添加替代物料行
	 * 
	 * @param replacePlan
	 * @param mainPlanCol
	 * @param repPlanCol
	 * @param isCalculate
	 * @param isNeedVer
	 * @param isNeedAuxp
	 * @param replaceGroupNo
	 * @param matchPriority
	 * @return 主物料分录和新增替代物料分录行号
	 */
	private Tuple<DynamicObject, List<Integer>> addRepMaterial(DynamicObject replacePlan, DynamicObjectCollection mainPlanCol,
															   DynamicObjectCollection repPlanCol, boolean isCalculate, boolean isNeedVer, boolean isNeedAuxp,
															   String replaceGroupNo, int matchPriority, boolean isAdvRep, Set<Long> selIdSet, boolean isTimeCarried) {

		// Finds the plan's main entry for the matched priority and the grid row holding that
		// material within the new group. For each substitute priority it then computes the
		// quantity fraction and appends rows through addEntry. It returns the main grid row with
		// the indexes of the rows added, and throws a business error when the plan has no main
		// entry, no substitute or no matching grid row.
		IFormView view = getView();
		IDataModel model = view.getModel();

		// Priority lists come from the plan's main entries; the matched priority must be one of
		// their keys.
		Map<Integer, List<DynamicObject>> mainPlanMap = buildPriorityDataSet(mainPlanCol);

		// 替代方案的number
		String replacePlanNumber = replacePlan.getString("number");

		// In advanced mode a priority with no flagged entry still yields its first entry, so the
		// error below comes up mostly outside advanced mode.
		DynamicObject mainMainObj = getMainMaterialIsReplaceEntry(mainPlanMap.get(matchPriority), isAdvRep);

		// 基准物料是否存在替代主替代数据行
		if (mainMainObj == null) {
			throw new KDBizException(String.format(ResManager.loadKDString(
					"选择的替代方案“%s”中，主物料没有替代主料。", "BaseReplacePlanEditPlugin_02",
					"mmc-fmm-formplugin", new Object[0]), replacePlanNumber));
		}
		long materialId = getMaterialId(mainMainObj);
		long version = getVersionlId(mainMainObj);
		long auxpty = getAuxptyId(mainMainObj);

		BigDecimal mole = mainMainObj.getBigDecimal(BOM_REPLACE_MAINENTRY_MOLE);
		BigDecimal deno = mainMainObj.getBigDecimal(BOM_REPLACE_MAINENTRY_DENO);

		// 同一替代组优先级下的替代物料数据
		Map<Long, DynamicObject> rep2mainMap = new HashMap<>(mainPlanCol.size());
		// Advanced mode replaces the plan's substitute entries with rows built from the other
		// priorities' main entries before anything is read from them.
		if (isAdvRep) {
			repPlanCol = rebuildRepMatEntryColl(mainPlanCol, repPlanCol, matchPriority, rep2mainMap);
		}
		// The substitute priority map also writes repuseratio onto every substitute row, which
		// addEntry later reads through getIsRep.
		Map<Integer, DynamicObject> repPriorityMap = getRepEntrtPriorityMap(repPlanCol, isAdvRep);

		// 替代物料没有替代数据
		if (repPriorityMap.isEmpty()) {
			throw new KDBizException(String.format(ResManager.loadKDString(
					"选择的替代方案“%s”中，替代物料没有替代主料。", "BaseReplacePlanEditPlugin_03",
					"mmc-fmm-formplugin", new Object[0]), replacePlanNumber));
		}

		DynamicObject bomEnrtyMainObj = null;

		// Reads the rows after updateBomEntry has written the group, so the group comparison below
		// can find them.
		DynamicObjectCollection entryCol = model.getEntryEntity(getEntryEntity());
		boolean isEcoBom = isEcoBom();
		boolean isPrograme = isPrograme();
		// 记录主物料行
		int mainIndex = 0;
		String entryMaterialIdField = getEntryMaterialIdField();
		String entryVersionField = getEntryVersionField();
		String entryAuxField = getEntryAuxField();
		getEntrySeqField();
		// 工艺路线：替代组内的第一条数据，或者是替代组内，非替代件中，主替代标记=true的记录
		Tuple<DynamicObject, Integer> mainTuple = null, firstTuple = null;

		// A row qualifies only if its id was captured before any reset deletion, it is in mode A
		// or C on change orders, and its group equals the group just written, ignoring case.
		for (int i = 0; i < entryCol.size(); i++) {

			DynamicObject bomEntryObj = entryCol.get(i);
			long entryId = bomEntryObj.getLong("id");
			// Row ids were given to every selected row beforehand, so new rows without an id never
			// reach this point.
			if (!selIdSet.contains(entryId)) {
				continue;
			}
			if (isEcoBom && !isAddOrAfterChange(bomEntryObj)) {// 变更单只处理新增行和变更后行
				continue;
			}

			// Rows of other groups are skipped, even when their material matches.
			String curReplaceGroupNo = bomEntryObj.getString(BOM_ENTRY_REPLACEGROUP);
			if (curReplaceGroupNo == null || !curReplaceGroupNo.equalsIgnoreCase(replaceGroupNo)) {
				continue;
			}

			long entryversion = 0;
			DynamicObject entrymaterialObj = (DynamicObject) bomEntryObj.get(entryMaterialIdField);

			long entrymaterialId = entrymaterialObj == null ? -1 : entrymaterialObj.getLong("id");
			DynamicObject verObj = (DynamicObject) bomEntryObj.get(entryVersionField);
			if (verObj != null) {
				entryversion = verObj.getLong("id");
			}
			DynamicObject auxproObj = (DynamicObject) bomEntryObj.get(entryAuxField);
			long entryauxproperty = auxproObj == null ? 0 : (long) auxproObj.getPkValue();

			// 是否控制版本属性
			boolean verFlag = false;
			if (!isNeedVer || (isNeedVer && version == entryversion)) {
				verFlag = true;
			}
			// 是否控制辅助属性
			boolean verAuxp = false;
			if (!isNeedAuxp || (isNeedAuxp && auxpty == entryauxproperty)) {
				verAuxp = true;
			}
			// Other forms take the first matching row. Route forms remember the first match and
			// the first non-substitute match flagged as main plan, and use the latter when one
			// exists.
			if (materialId == entrymaterialId && verFlag && verAuxp) {
				if (!isPrograme) {
					bomEnrtyMainObj = bomEntryObj;
					mainIndex = i;
					break;
				} 
				// Only the first match is kept, so later rows of the same material are ignored.
				if (firstTuple == null) {
					firstTuple = new Tuple<>(bomEntryObj, i);
				}
				// Only a non-substitute row that carries the main-plan flag qualifies as the route
				// form's main row.
				if (mainTuple == null && !bomEntryObj.getBoolean(BOM_ENTRY_ENTRYISREPLACE)
						&& bomEntryObj.getBoolean(BOM_ENTRY_PLANMM)) {
					mainTuple = new Tuple<>(bomEntryObj, i);
				}
			}
		}
		
		// On route forms the flagged row takes precedence over the first row met.
		if (isPrograme) {
			if (mainTuple != null) {
				bomEnrtyMainObj = mainTuple.item1;
				mainIndex = mainTuple.item2;
			} else if (firstTuple != null) {
				bomEnrtyMainObj = firstTuple.item1;
				mainIndex = firstTuple.item2;
			}
		}

		// No qualifying row means the plan's main material is missing from the selection; the
		// message names the plan, the material number and the entry caption.
		if (null == bomEnrtyMainObj) {
			String mno = getMaterialNumber(materialId);
			String entryTipName = getEntryTipName();
			throw new KDBizException(String.format(ResManager.loadKDString(
					"选择的替代方案“%1$s”中，主物料“%2$s”在“%3$s”中不存在。",
					"BaseReplacePlanEditPlugin_05", "mmc-fmm-formplugin", new Object[0]),
					replacePlanNumber, mno,
					entryTipName));
		}

		// The substitute quantities are derived from this row's numerator and denominator, so the
		// row must already belong to a group.
		if (null != bomEnrtyMainObj.getString(BOM_ENTRY_REPLACEGROUP)
				&& !"".equals(bomEnrtyMainObj.getString(BOM_ENTRY_REPLACEGROUP))) {
			/** 基准物料用量 **/
			BigDecimal bomMole = bomEnrtyMainObj.getBigDecimal(BOM_ENTRY_MOLE);
			BigDecimal bomDone = bomEnrtyMainObj.getBigDecimal(BOM_ENTRY_DONE);
			String processValueType = BomReplaceUtils.getProcessValueType();
			// 按优先级遍历主替代件
			Iterator<Map.Entry<Integer, DynamicObject>> iterator = repPriorityMap.entrySet().iterator();
			// Counts the rows appended so far; addEntry places each new row that many rows below
			// the last selected row.
			int no = 0;
			List<Integer> addRepMaterialEntryRowList = new ArrayList<>(16);

			// The default is null, so afterAddBomEntry normally goes through the proxy; a subclass
			// can return its own plugin instead.
			Object extPluginObject = getExtPlugin();// 获取扩展插件实例
			// The proxy is created once here and shared by every addEntry call of this run.
			PluginProxy<IReplacePlanUpdateBomExt> newExtPlugin = genExtPluginxy();
			while (iterator.hasNext()) {// 遍历替代物料
				Map.Entry<Integer, DynamicObject> entryMap = iterator.next();
				int priority = entryMap.getKey();
				// 替代方案,repEntryObj中的isrep默认取false, 分配时按优先级取作主替代件
				DynamicObject repMainObj = entryMap.getValue();
				BigDecimal repMainmole = repMainObj.getBigDecimal("repmole");
				BigDecimal repMaindeno = repMainObj.getBigDecimal("repdeno");
				long entryMainId = repMainObj.getLong("id");
				// 先与主物料计算
				Fraction newFraction = MMCUtils.replaceMultiply(repMainmole, bomMole, deno, repMaindeno, bomDone, mole);
				// Holds the main substitute's fraction, which the main substitute row uses and
				// from which the other substitutes of the same priority are scaled.
				BigDecimal newMainMole = newFraction.getMole();
				BigDecimal newMainDone = newFraction.getDone();
				// Walks every substitute row and keeps those at the current priority. The row that
				// is both flagged isrep and the map's main row takes the fraction derived from the
				// grid row; the others are scaled against the main substitute's mole and deno.
				for (int i = 0; i < repPlanCol.size(); i++) {// 遍历替代物料分录
					DynamicObject repObj = repPlanCol.get(i);
					int reppriority = repObj.getInt("reppriority");
					long entryId = repObj.getLong("id");
					if (priority == reppriority) {// 同一优先级
						String isrep = repObj.getString("isrep");
						BigDecimal repmole = repObj.getBigDecimal("repmole");
						BigDecimal repdeno = repObj.getBigDecimal("repdeno");
						int addRow = -1;// 新增的替代行号
						// 主替代件
						if ("true".equals(isrep) && entryMainId == entryId) {
							// Both parts are scaled to whole numbers and reduced by their common
							// divisor; see getMultiplyNumber and getCommomDivisor for a worked
							// case.
							BigDecimal pointNum = getMultiplyNumber(newMainMole, newMainDone);
							newMainMole = MMCUtils.multiply(newMainMole, pointNum);
							newMainDone = MMCUtils.multiply(newMainDone, pointNum);

							// 获得除数初始值
							BigDecimal commomDivisor = getCommomDivisor(newMainMole, newMainDone);

							newMainMole = MMCUtils.divide(newMainMole, commomDivisor);
							newMainDone = MMCUtils.divide(newMainDone, commomDivisor);
							// 新增【替代物料】
							addRow = addEntry(model, bomEnrtyMainObj, repObj,
									rep2mainMap.get(repObj.getLong("id")), newMainMole,
									newMainDone, no, isCalculate, mainIndex, extPluginObject, newExtPlugin, isAdvRep, replacePlan, isTimeCarried, processValueType);
							// Incremented after each append, so consecutive substitutes land on
							// consecutive rows.
							no = no + 1;
						} else {
							// A substitute of the same priority gets the main fraction multiplied
							// by its own repmole and repdeno against the main substitute's pair.
							Fraction repFraction = MMCUtils.replaceMultiplyAndDivide(newMainMole, repmole, repMainmole,
									newMainDone, repdeno, repMaindeno);

							BigDecimal newMole = repFraction.getMole();
							BigDecimal newDone = repFraction.getDone();

							BigDecimal pointNum = getMultiplyNumber(newMole, newDone);
							newMole = MMCUtils.multiply(newMole, pointNum);
							newDone = MMCUtils.multiply(newDone, pointNum);

							// 获得除数初始值
							BigDecimal commomDivisor = getCommomDivisor(newMole, newDone);

							newMole = MMCUtils.divide(newMole, commomDivisor);
							newDone = MMCUtils.divide(newDone, commomDivisor);
							addRow = addEntry(model, bomEnrtyMainObj, repObj,
									rep2mainMap.get(repObj.getLong("id")),
									newMole, newDone, no, isCalculate, mainIndex, extPluginObject, newExtPlugin, isAdvRep, replacePlan, isTimeCarried, processValueType);
							no = no + 1;
						}
						// The appended row index is kept for afterAddRepMaterial.
						if (addRow >= 0) {
							addRepMaterialEntryRowList.add(addRow);
						}
					}

				}
			}
			// closedCallBack passes both parts of the tuple to afterAddRepMaterial.
			return new Tuple<>(bomEnrtyMainObj, addRepMaterialEntryRowList);
		} else {
			String mno = getMaterialNumber(materialId);
			String entryTipName = getEntryTipName();
			throw new KDBizException(String.format(ResManager.loadKDString(
					"选择的替代方案“%1$s”中，主物料“%2$s”在“%3$s”中不存在替代组号。",
					"BaseReplacePlanEditPlugin_06", "mmc-fmm-formplugin", new Object[0]),
					replacePlanNumber, mno, entryTipName));
		}
	}

	/**
	 * Hook that receives the main grid row and the appended row indexes after all substitutes are
	 * added; empty here.
	 */
	public void afterAddRepMaterial(DynamicObject mainRow, List<Integer> addRepMaterialEntryRowList) {}

	/**
	 * closedCallBack calls only the two-argument version.
	 */
	@Deprecated
	public void afterAddRepMaterial(List<Integer> addRepMaterialEntryRowList) {

	}

	/**
	 * Redraws a single grid row rather than the whole view.
	 */
	public void updateRepByRow(IFormView view, int row) {
		view.updateView(getEntryEntity(), row);
	}

	public String getEntryTipName() {
		return ResManager.loadKDString("BOM组件分录", "BaseReplacePlanEditPlugin_04", "mmc-fmm-formplugin", new Object[0]);
	}

	/**
	 * Returning an AbstractReplacePlanUpdateBomExtPlugin here makes afterAddBomEntry call it
	 * instead of the registered proxy.
	 */
	public Object getExtPlugin() {
		return null;
	}

	/**
	 * 获取替代更新BOM扩展插件
	 *
	 * @return
	 */
	public PluginProxy<IReplacePlanUpdateBomExt> genExtPluginxy() {
		// Wraps the default ReplacePlanUpdateBomExtPlugin in a PluginProxy under
		// EXT_PLGUIN_NUMBER, so extensions registered under that number receive the after-update
		// calls.
		return PluginProxy.create(new ReplacePlanUpdateBomExtPlugin(), IReplacePlanUpdateBomExt.class, EXT_PLGUIN_NUMBER, null);
	}

	/**
	 * 计算替代物料时，由于精度原因，分子和分母需要转换成整数型来计算时，用来求乘数
	 *
	 * @param Mole
	 * @param Done
	 * @return
	 */
	private BigDecimal getMultiplyNumber(BigDecimal Mole, BigDecimal Done) {
		// Returns 10 to the power of the larger number of decimals of the two values; mole 0.25
		// and done 1.5 have 2 and 1 decimals, giving 100.
		if (!isReduction) {
			return BigDecimal.ONE;
		}
		// Trailing zeros do not count, so 1.50 has one decimal.
		int moleIndex = getNumberOfPoint(Mole);
		int doneIndex = getNumberOfPoint(Done);
		int tmpIndex = doneIndex;
		if (moleIndex > doneIndex) {
			tmpIndex = moleIndex;
		}

		StringBuilder pointNumStr = new StringBuilder("1");
		for (int num = 0; num < tmpIndex; num++) {
			pointNumStr = pointNumStr.append("0");
		}
		BigDecimal pointNum = new BigDecimal(pointNumStr.toString());

		return pointNum;
	}

	/**
	 * 计算替代物料时，由于精度原因，分子和分母需要转换成整数型来计算时，用来求除数
	 * 
	 * @param num1
	 * @param num2
	 * @return
	 */
	private BigDecimal getCommomDivisor(BigDecimal num1, BigDecimal num2) {
		// Euclid's algorithm on BigDecimal remainders. After scaling, 50 and 125 go (50,125) →
		// (125,50) → (50,25) → (25,0), giving 25, so 50/125 becomes 2/5.
		if (!isReduction) {
			return BigDecimal.ONE;
		}
		// Runs until the remainder is zero, so the inputs are expected to be whole numbers by now,
		// which getMultiplyNumber's scaling provides.
		while (num2.compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal temp = num2;
			num2 = num1.remainder(num2);
			num1 = temp;
		}
		return num1;
	}

	/**
	 * 获取小数点后面的位数
	 * 
	 * @param dec
	 * @return
	 */
	private int getNumberOfPoint(BigDecimal dec) {
		// Trailing zeros are stripped and plain notation is used, so 1.50 becomes "1.5" and 100
		// stays "100" instead of exponent form.
		String str = dec.stripTrailingZeros().toPlainString();
		// No point, or a point at the start, counts as zero decimals.
		int index = str.indexOf('.');
		if (index <= 0) {
			return 0;
		}
		return str.length() - index - 1;
	}


	/**
	 * 可以替代,即使存在高级分配，如果存在基准替代物料，也需要进一步匹配替代件是否可以替代，若不可以，当作普通替代处理
	 * 
	 * @param replacePlanCol
	 * @param isNeedVer
	 * @param isNeedAuxp
	 * @return
	 */
	public boolean validate(DynamicObjectCollection replacePlanCol, boolean isNeedVer, boolean isNeedAuxp) {
		// Works like getMatchPriority, but outside advanced mode only priority 0 is tried, and a
		// failure is reported. The message names the material of the first entry that failed in
		// the first priority tried.
		boolean retFlag = false;
		IFormView view = getView();
		IDataModel model = view.getModel();
		boolean isAdvRep = isAdvanceRep();
		int[] index = getSelectIndex();

		Map<Integer, List<DynamicObject>> priorityMap = buildPriorityDataSet(replacePlanCol);
		List<Integer> priorityList = buildPriorityList(replacePlanCol);

		String mname = "";
		for (int priority : priorityList) {
			// Plans whose main entries all have a priority other than 0 therefore never pass
			// outside advanced mode.
			if (!isAdvRep && priority != 0) {
				continue;
			}
			List<DynamicObject> mainList = priorityMap.get(priority);
			boolean isMatch = true;
			for (DynamicObject obj : mainList) {
				if (!isMatchData(model, obj, isNeedVer, isNeedAuxp, index)) {
					// The number is read from the main entry's material reference to fill the
					// error message.
					String number = obj.getDynamicObject(BOM_REPLACE_MAINENTRY_MATERIALINFO).getString("number");
					if (kd.bos.util.StringUtils.isEmpty(mname)) {
						mname = number;
					}
					isMatch = false;
					break;
				}
			}
			if (isMatch) {
				retFlag = true;
				break;
			}
		}

		// The error notification is shown here, and closedCallBack only stops on false.
		if (!retFlag) {
			view.showErrorNotification(String.format(
					ResManager.loadKDString("您选择的替代方案中主物料“%1$s”在“%2$s”中不存在，不能进行组合替代。",
							"BaseReplacePlanEditPlugin_07", "mmc-fmm-formplugin",
							new Object[0]),
					mname, getEntryTipName()));
		}
		return retFlag;
	}

	private int getMaxSelectIndex(String entryName) {
		// Largest selected row index, or 0 when nothing is selected.
		int retIndex = 0;
		EntryGrid entryGrid = this.getControl(entryName);
		int[] selectIndex = entryGrid.getSelectRows();

		for (int i = 0; i < selectIndex.length; i++) {
			int index = selectIndex[i];
			if (index > retIndex) {
				retIndex = index;
			}
		}
		return retIndex;
	}

	
	private int addEntry(IDataModel model, DynamicObject bomEntryMainObj, DynamicObject repObj, DynamicObject mainObj,
			BigDecimal mole, BigDecimal done, int no, boolean isCalculate, int mainIndex, Object extPluginObject,
			PluginProxy<IReplacePlanUpdateBomExt> newExtPlugin,
			boolean isAdvRep, DynamicObject replacePlan, boolean isTimeCarried, String processValueType) {
		// When calculation is off, the substitute row takes its quantity straight from the plan's
		// repmole and repdeno, and the computed fraction is ignored.
		if (!isCalculate) {
			mole = repObj.getBigDecimal(BOM_REPLACE_REPENTRY_REPMOLE);
			done = repObj.getBigDecimal(BOM_REPLACE_REPENTRY_REPDENO);
		}
		boolean isPrograme = isPrograme();
		// The largest selected index is re-read on every call; with no rows already added it
		// points at the last selected row.
		int maxSelectIndex = getMaxSelectIndex(getEntryEntity());
		maxSelectIndex = maxSelectIndex + no;

		// The code writes to the row after the insertion point; with the last selected index 5 and
		// no = 1, the new row is written at index 7.
		int curIndex = maxSelectIndex + 1;

		// An empty quantity type falls back to "A".
		String entryqtytype = repObj.getString("repqtytype");
		if (kd.bos.util.StringUtils.isEmpty(entryqtytype)) {
			entryqtytype = "A"; // 默认用量类型
		}
		String replaceGroupNo = bomEntryMainObj.getString(BOM_ENTRY_REPLACEGROUP);
		DynamicObject repMaterial = getMaterial(repObj);
		long repmaterialId =  repMaterial == null ?  0 :(long)repMaterial.getPkValue();
		long repBomVerion = getVersionlId(repObj);
		boolean isrep = repObj.getBoolean(BOM_REPLACE_REPENTRY_REPISREPLACE);
		long repauxpty = getAuxptyId(repObj);
		// The plan's primary key is unboxed straight to long.
		long id = (long) replacePlan.getPkValue();
		
		String reppriority = repObj.getString(BOM_ENTRY_REPPRIORITY);

		// bomEntryMainObj是主物料的生失效日期
		Date entryvaliddate = bomEntryMainObj.getDate("entryvaliddate");
		Date entryinvaliddate = bomEntryMainObj.getDate("entryinvaliddate");

		// All following setValue calls target curIndex, taken as the inserted row.
		model.appendEntryRow(this.getEntryEntity(), maxSelectIndex, 1);
		if (!isPrograme) {
			model.setValue("entrytype", "A", curIndex);
		}
		
		model.setValue(BOM_ENTRY_QTYTYPE, entryqtytype, curIndex);
		model.setValue(BOM_ENTRY_ENTRYISREPLACE, "1", curIndex);
		model.setValue(BOM_ENTRY_OWNTYPE, "bos_org", curIndex);
		//工艺路线:取f7给分录
		if(isPrograme) {
			// The route form copies the main row's process and parent fields so the substitute
			// sits at the same place in the route.
			model.setValue("prodtype", bomEntryMainObj.get("prodtype"), curIndex);
			
			// The material is set between beginInit and endInit so its change handlers do not run;
			// name and unit are then set directly.
			model.beginInit();
			model.setValue(BOM_ENTRY_MATERIALINFOID, repmaterialId, curIndex);
			model.endInit(); 
			model.setValue("createtype", "A", curIndex);
			model.setValue("entrydesc", repMaterial == null ? "" : repMaterial.getString("name"), curIndex);
			model.setValue("entryunit", repMaterial == null ? null : repMaterial.get("baseunit"), curIndex);
			model.setValue("entryprono", bomEntryMainObj.get("entryprono"), curIndex);
			model.setValue("prodstage", bomEntryMainObj.get("prodstage"), curIndex);
			model.setValue("groupstatgedesc", bomEntryMainObj.get("groupstatgedesc"), curIndex);
			model.setValue("stage", bomEntryMainObj.get("stage"), curIndex);
			model.setValue("investproduct", bomEntryMainObj.get("investproduct"), curIndex);
			model.setValue("parentmat", bomEntryMainObj.get("parentmat"), curIndex);
			model.setValue("pgroupid", bomEntryMainObj.get("pgroupid"), curIndex);
			model.setValue("parentmatno", bomEntryMainObj.get("parentmatno"), curIndex);
			model.setValue("proentryid", bomEntryMainObj.getString("proentryid"), curIndex);
		} else {
			// 按清单用途设置物料字段
			DynamicObject typeObj = (DynamicObject) model.getValue("type");
			// The type's purpose decides whether the master material id field or the material row
			// field is filled.
			String purpose = typeObj.getString("purpose");
			if ("B".equals(purpose)) {
				model.setValue(BOM_ENTRY_MATERIALID, repmaterialId, curIndex);
			} else {
				long repmaterialInfoId = (long)repObj.getDynamicObject("repmaterial").getPkValue();
				model.setValue(BOM_ENTRY_MATERIALINFOID, repmaterialInfoId, curIndex);
			}
		}
		model.setValue(getEntryVersionField(), repBomVerion, curIndex);
		model.setValue(BOM_ENTRY_PLAN, id, curIndex);
		// Advanced mode marks as main only rows flagged in the plan itself, read through getIsRep;
		// otherwise the plan's isrep flag is copied.
		model.setValue(BOM_ENTRY_PLANMM, isAdvRep ? getIsRep(repObj) : isrep, curIndex);
		model.setValue(BOM_ENTRY_REPLACEGROUP, replaceGroupNo, curIndex);
		model.setValue(getEntryAuxField(), repauxpty, curIndex);
		model.setValue(BOM_ENTRY_MOLE, mole, curIndex);
		model.setValue(BOM_ENTRY_DONE, done, curIndex);
		model.setValue(BOM_ENTRY_REPPRIORITY, reppriority, curIndex);

		// 是否允许跳阶领料
		String entryMaterialAttr = repObj.getDynamicObject(BOM_REPLACE_REPENTRY_REPMATERIALINFO).getString("materialattr");
		// The material attribute is copied, and the jump-level flag is true for only one attribute
		// value, checked in getIsJumpLevel.
		model.setValue("entrymaterialattr", entryMaterialAttr, curIndex);
		// On route forms the jump-level flag is set without firing change handlers.
		if (isPrograme) {
			model.beginInit();
			model.setValue(BOM_ENTRY_JUMPLEVEL, getIsJumpLevel(entryMaterialAttr), curIndex);
			model.endInit();
		} else {
			model.setValue(BOM_ENTRY_JUMPLEVEL, getIsJumpLevel(entryMaterialAttr), curIndex);
		}

		// Fixed and variable scrap rates come from the substitute plan row through the overridable
		// field names.
		model.setValue(getEntryFixRateField(), repObj.get("repfixscrap"), curIndex);
		model.setValue(getEntryScrapRateField(), repObj.get("repscraprate"), curIndex);

		// 替代策略
		model.setValue(KEY_ENTRY_ENTRYREPLACESTRA, replacePlan.get("replacestra"), curIndex);

		// 设置替代方式
		model.setValue(KEY_ENTRY_ENTRYREPLACEMETHOD, isAdvRep ? mainObj.get(KEY_ENTRY_ENTRYREPLACEMETHOD) : replacePlan.get("replacemethod"), curIndex);
		// In advanced mode the replacement method and classes come from the main entry this
		// substitute row was built from; otherwise they come from the plan header or fixed
		// defaults.
		model.setValue(KEY_ENTRY_ENTRYREPBYNUM, isAdvRep ? mainObj.get("repbynum") : false, curIndex);
		model.setValue(KEY_ENTRY_ENTRYGROUPREPCLASS, isAdvRep ? mainObj.get("grouprepclass") : "",
				curIndex);
		model.setValue(KEY_ENTRY_ENTRYKITTINGREPCLASS, isAdvRep ? mainObj.get("kittingrepclass") : "", curIndex);

		model.setValue(KEY_ENTRY_ENTRYREPLACERATIO, repObj.get("repreplaceratio"), curIndex);

		model.setValue(KEY_ENTRY_ENTRYBYRATIO, isAdvRep ? mainObj.get(KEY_ENTRY_ENTRYBYRATIO) : replacePlan.get("byratio"), curIndex);

		// 变更单的分录值处理
		if (isEcoBom()) {
			// Copies the change-order fields from the main row so the new row shares its
			// mode-related values.
			for (String fields : ECOBOM_UPDATE_FIELDS) {
				model.setValue(fields, bomEntryMainObj.get(fields), curIndex);
			}

			// 赋值期间忽略值变更监听
			getPageCache().put("isIgnoreChangeListener", "true");

			// 变更单失效日期取主物料
			model.setValue("entryinvaliddate", entryinvaliddate, curIndex);
			// 变更单生效时间按照替代方案调整
			if (isTimeCarried) {
				setEcoTimeByReplacePlan(model, repObj, curIndex);
			}

			// The valid date follows acttime, which may have just been set from the plan by
			// setEcoTimeByReplacePlan.
			model.setValue("entryvaliddate", model.getValue("acttime", curIndex), curIndex);
			// The page-cache flag is cleared again before the mode is set, so the mode change
			// below runs with listeners active.
			getPageCache().put("isIgnoreChangeListener", "false");
			// The new row is finally set to mode A.
			model.setValue("entrymode", "A", curIndex);
		} else {
			//配置进位方式，取替代方案周期时间
			if(isTimeCarried) {
				// With time carrying on, the substitute uses the plan row's dates; otherwise it
				// copies the main row's dates.
				model.setValue("entryvaliddate", repObj.get("repeffectdate"), curIndex);
				model.setValue("entryinvaliddate", repObj.get("repinvaliddate"), curIndex);
			}else {
				model.setValue("entryvaliddate", entryvaliddate, curIndex);
				model.setValue("entryinvaliddate", entryinvaliddate, curIndex);
			}
		}
		
		//工艺路线复制剩余可分配
		if (isPrograme) {
			// 父工序是已分配,作为副件插入的,设置剩余可分配
			String processEntryId = bomEntryMainObj.getString("proentryid");
			// The process value type decides how allocation fields are set: "B" with an assigned
			// parent process gets zeroed remaining values and a new groupid, "C" copies from the
			// earliest process.
			if (StringUtils.isNotBlank(processEntryId) && "B".equals(processValueType)) {
				model.setValue("tobeassignrate", BigDecimal.ZERO, curIndex);
				model.setValue("assignnumerator", BigDecimal.ZERO, curIndex);
				model.setValue("groupid", String.valueOf(IDGenerator.gen()), curIndex);
				model.setValue("assignrate", model.getValue("fixscrap", curIndex), curIndex);
				model.setValue("qtynumerator", model.getValue("entryqtynumerator", curIndex), curIndex);
				
 			}else if ("C".equals(processValueType)){
				// Nothing is written when the route has no process rows.
				setValueByFirstProcess(model, curIndex);
			}
			
		}

		// The subclass hook runs first, then the extension plugin, both on the finished row.
		doAddEntry(model, curIndex, bomEntryMainObj, repObj, mainObj, mole, done, no, isCalculate, mainIndex, isAdvRep, replacePlan);
		afterAddBomEntry(extPluginObject, model, bomEntryMainObj, repObj, curIndex, newExtPlugin);
		return curIndex;
	}

	private void setValueByFirstProcess(IDataModel model, int curIndex) {
		// Picks the process row with the smallest processno; with 20, 10 and 30 it takes 10.
		DynamicObjectCollection entryEntities = model.getEntryEntity("entryentity");
		// An empty entry collection gives null, which leaves the new row unchanged.
		DynamicObject targetObject = entryEntities.stream()
				.min(Comparator.comparing(dynamicObject -> dynamicObject.getInt("processno")))
				.orElse(null);
		
		// The row is zeroed and given a new groupid, then attached to that process.
		if (targetObject != null) {
			model.setValue("tobeassignrate", BigDecimal.ZERO, curIndex);
			model.setValue("assignnumerator", BigDecimal.ZERO, curIndex);
			model.setValue("groupid", String.valueOf(IDGenerator.gen()), curIndex);
			model.setValue("assignrate", model.getValue("fixscrap", curIndex), curIndex);
			model.setValue("qtynumerator", model.getValue("entryqtynumerator", curIndex), curIndex);

			model.setValue("entryprono", targetObject.get("processno"), curIndex);
			model.setValue("prodstage", targetObject.get("prostatge"), curIndex);
			model.setValue("groupstatgedesc", targetObject.get("prostatgedesc"), curIndex);
			model.setValue("stage", targetObject.get("isstage"), curIndex);
			model.setValue("proentryid", targetObject.get("id"), curIndex);
		}
	}

	/**
	 * 设置生效时间
	 * 
	 * @param model
	 * @param repObj
	 * @param curIndex
	 */
	private void setEcoTimeByReplacePlan(IDataModel model, DynamicObject repObj, int curIndex) {
		// Acts only when the parent view holds a pdm_bom_eco record; otherwise the row keeps the
		// main row's dates.
		IFormView parentView = getView().getParentView();
		if (parentView == null) {
			return;
		}
		IDataModel parentModel = parentView.getModel();
		String entityNumber = parentModel.getDataEntityType().getName();
		// Both date changes below depend on this parent entity check.
		if (!"pdm_bom_eco".equals(entityNumber)) {// 变更单
			return;
		}
		DynamicObject ecnType = (DynamicObject) parentModel.getValue("ecotype");
		// 如果调整生效时间为是
		if (ecnType != null && ecnType.getBoolean("adjustacttime")) {
			// acttime is set inside beginInit and endInit so its change handlers do not run; this
			// happens only when the parent's ecotype has adjustacttime set.
			Object effectiveDate = repObj.get("repeffectdate");// 替代方案生效日期
			model.beginInit();
			model.setValue("acttime", effectiveDate, curIndex);
			model.endInit();
		}
		// 无论是否调整生效时间，均带出替代方案的失效日期
		model.setValue("entryinvaliddate", repObj.get("repinvaliddate"), curIndex);
	}

	/**
	 * Subclass hook that runs once per appended substitute row, before the extension plugin.
	 */
	public void doAddEntry(IDataModel model, int curIndex, DynamicObject bomEntryMainObj, DynamicObject repObj,
						   DynamicObject mainObj, BigDecimal mole, BigDecimal done, int no, boolean isCalculate, int mainIndex, boolean isAdvRep,
						   DynamicObject replacePlan) {}

	/**
	 * 添加分录后
	 * 
	 * @param extPlugin
	 * @param model
	 * @param bomEntryMainObj
	 * @param repObj
	 * @param rowIndex
	 * @param pluginProxy
	 */
	private void afterAddBomEntry(Object extPlugin, IDataModel model, DynamicObject bomEntryMainObj,
			DynamicObject repObj, int rowIndex, PluginProxy<IReplacePlanUpdateBomExt> pluginProxy) {
		// A plugin from getExtPlugin takes precedence, and the proxy runs only when that is null.
		if (extPlugin != null) {
			((AbstractReplacePlanUpdateBomExtPlugin) extPlugin).afterUpdateBom(model, bomEntryMainObj, repObj, rowIndex);
		}
		// 物料替代方案单据
		else if (pluginProxy != null) {
			// Route forms call the programe callback and other forms the BOM callback, each with
			// the new row index.
			boolean isPrograme = isPrograme();
			pluginProxy.callReplace(isPrograme ? p -> {
				p.afterUpdateProgrameByForm(model, bomEntryMainObj, repObj, rowIndex);
				return null;
			} : p -> {
				p.afterUpdateBomByForm(model, bomEntryMainObj, repObj, rowIndex);
				return null;
			});
		}
	}
	
	/**
	 * 是否可选替代
	 * 
	 * @return
	 */
	public boolean isOpt() {
		// Returns true only on plain BOM forms whose type has configtype "A", whose material has
		// configproperties "3" and whose optioncontrol is "A"; in that case getShowParams drops
		// plans with more than one substitute row.
		if (isEcoBom() || isPrograme()) {// 变更单/工艺路线不处理选项替代
			return false;
		}
		// optioncontrol is read through toString with "" for null, so a missing value never equals
		// "A".
		IDataModel model = getModel();
		Object type = model.getValue("type");
		String optionCtl = model.getValue("optioncontrol") == null ? "" : model.getValue("optioncontrol").toString();
		DynamicObject matObj = (DynamicObject) model.getValue("materialid");
		boolean isWriteOpt = false;
		if (type instanceof DynamicObject) {
			String configType = ((DynamicObject) type).getString("configtype");
			// A missing material on the header disables the option rule.
			if ("A".equals(configType) && matObj != null) {
				String configProp = matObj.getString("configproperties");
				// 单据中，配置参数 = A，配置属性 = 3，选项控制 = A.选项， 允许可替代
				if ("3".equals(configProp) && "A".equals(optionCtl)) {
					isWriteOpt = true;
				}
			}
		}
		return isWriteOpt;
	}

	/**
	 * 获取变更前行
	 * 
	 * @param afterEntry
	 *            变更后行
	 * @return
	 */
	public DynamicObject getBeforeEntry(DynamicObject afterEntry) {
		// Finds the mode-B row with the same entrybomentryid as the given row, scanning the model
		// row by row; null when none exists.
		Long bomentryId = (Long) afterEntry.getLong("entrybomentryid");
		String entryentity = getEntryEntity();
		int rowCount = getModel().getEntryRowCount(entryentity);
		for (int i = 0; i < rowCount; i++) {
			DynamicObject entryDO = getModel().getEntryRowEntity(entryentity, i);
			// Only rows before a change are compared.
			if (isBeforeChange(entryDO)) {
				Long bomentryId2 = (Long) entryDO.getLong("entrybomentryid");
				if (bomentryId2.equals(bomentryId)) {
					return entryDO;
				}
			}
		}
		return null;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Acts only when the picker returned rows and an action id; closing the picker without a
		// choice does nothing.
		ListSelectedRowCollection retCol = (ListSelectedRowCollection) e.getReturnData();
		if (retCol == null) {
			return;
		}
		String actID = e.getActionId();
		if (StringUtils.isEmpty(actID)) {
			return;
		}
		// 获取替代关系设置
		Map<String, Boolean> configMap = getRepConfigSet();
		// Settings are read once and shared by the matching and row-building steps.
		boolean isNeedVer = configMap.get("isNeedVer");
		boolean isNeedAuxp = configMap.get("isNeedAuxp");
		boolean isCalculate = configMap.get("isCalculate");
		boolean isTimeCarried = configMap.get("isTimeCarried");
		IFormView view = getView();
		IDataModel model = view.getModel();
		// Only add and reset have further steps here; any other action id does nothing.
		if (REPLACE_ADD.equalsIgnoreCase(actID) || REPLACE_RESET.equalsIgnoreCase(actID)) {
			Long pkId = 0L;
			// The loop keeps overwriting pkId, so with several rows returned the last one is used.
			for (int i = 0; i < retCol.size(); i++) {
				ListSelectedRow row = retCol.get(i);
				pkId = Long.parseLong(row.getPrimaryKeyValue().toString());
			}

			// A failed plan check stops before the grid is changed.
			if (!checkReplacePlanData(pkId))
				return;
			// 得到替代方案
			DynamicObject replacePlan = BusinessDataServiceHelper.loadSingleFromCache(pkId, BOM_REPLACE_FORM);
			// 主物料
			DynamicObjectCollection mainPlanCol = replacePlan.getDynamicObjectCollection("mainmaterentry");
			// 替代物料
			DynamicObjectCollection repPlanCol = replacePlan.getDynamicObjectCollection("repmaterentry");
			// 校验选择的基准物料在原单据中是否存在
			if (!validate(mainPlanCol, isNeedVer, isNeedAuxp)) {
				return;
			}
			// 得到bom所有分录
			String entryEntity = getEntryEntity();
			// Loaded before any deletion; the reset branch refreshes the cache before the
			// collection is used again.
			DynamicObjectCollection entryCol = model.getEntryEntity(entryEntity);
			// 获取选中行
			int[] index = getSelectIndex();
			// Ids of the selected rows are captured before a reset deletes rows, so addRepMaterial
			// can find the main rows after indexes move.
			Set<Long> selIdSet = getSelectEntryIdSet(index, REPLACE_ADD);
			// Reset collects ids of whole old groups, deletes those groups, redraws the grid and
			// reselects the remaining rows by id, so the index array again points at the right
			// rows.
			if (REPLACE_RESET.equalsIgnoreCase(actID)) {
				Set<Long> selGroupIdSet = getSelectEntryIdSet(index, actID);
				if (!delReplace(index, entryCol)) {
					return;
				}
                getModel().updateEntryCache(entryCol);
				getView().updateView(entryEntity);
				// The new index array replaces the old one, which no longer matches after the
				// deletion.
				index = setSelectEntryIdSet(selGroupIdSet);
			}
            boolean isAdvRep = isAdvanceRep();
			// seq is renumbered before matching, because updateBomEntry and getMatchBomEntry turn
			// seq into row indexes.
			setSeq();
			// 匹配到的优先级，先默认取第一个，比如有两个优先级，11和12匹配上，先暂时用11
			int priority = isAdvRep ? getMatchPriority(mainPlanCol, isNeedVer, isNeedAuxp, index) : 0;
			// Returns the new group number, which addRepMaterial uses to find the main row.
			String replaceGroupNo = updateBomEntry(replacePlan, mainPlanCol, isNeedVer, isNeedAuxp, index, priority, isAdvRep);
			Tuple<DynamicObject, List<Integer>> tuple = addRepMaterial(replacePlan, mainPlanCol, repPlanCol,
					isCalculate, isNeedVer, isNeedAuxp, replaceGroupNo, priority, isAdvRep, selIdSet, isTimeCarried);
			// The hook sees the main row and the appended rows before the cache and view are
			// refreshed.
			afterAddRepMaterial(tuple.item1, tuple.item2);
			// The cache is updated before the view is redrawn, and the original selection is
			// restored by id afterwards.
			model.updateCache();
			getView().updateView();
			// The add-time id set is used, so the rows the user selected are the ones highlighted
			// again.
			setSelectEntryIdSet(selIdSet);
		}
	}

	/**
	 * <p>
	 * 更新BOM清单中点击打开替代界面的行信息<br>
	 * 
	 * @param replacePlan
	 * @param mainPlanCol
	 * @param isNeedVer
	 * @param isNeedAuxp
	 * @param index
	 * @param matchPriority
	 * @param isAdvRep
	 * @return
	 */
	public String updateBomEntry(DynamicObject replacePlan, DynamicObjectCollection mainPlanCol, boolean isNeedVer,
			boolean isNeedAuxp, int[] index, int matchPriority, boolean isAdvRep) {
		// For each main entry of the matched priority, finds a selected grid row and writes the
		// plan, group, strategy, method, classes, ratio and priority onto it. The first match
		// generates the group number and later matches reuse it, so all matched rows share one
		// group. Returns "" when nothing matched.
		IFormView view = getView();
		IDataModel model = view.getModel();
		String replaceGroup = "";
		String seqField = getEntrySeqField();

		Set<Integer> updateIndexs = new HashSet<Integer>(16);
		for (int i = 0; i < mainPlanCol.size(); i++) {
			DynamicObject mainObj = mainPlanCol.get(i);
			// 优先级控制
			int priority = mainObj.getInt("priority");
			// Entries of other priorities are ignored; outside advanced mode the matched priority
			// is 0.
			if (priority != matchPriority) {
				continue;
			}
			// Each main entry is matched separately, so one grid row can match more than one main
			// entry with the same material.
			DynamicObject bomEntryObj = getMatchBomEntry(model, mainObj, isNeedVer, isNeedAuxp, index);

			if (bomEntryObj != null) {
				// 是否主替代
				String isReplace = checkIsReplace(mainObj, mainPlanCol, isAdvRep, priority) ? "true" : "false";
				// 生成替代组号
				if (kd.bos.util.StringUtils.isEmpty(replaceGroup)) {
					// The number is derived from the first matched row's seq.
					replaceGroup = getReplaceGroup(bomEntryObj);
				}
				// Relies on seq having been renumbered by setSeq just before.
				int rowIndex = bomEntryObj.getInt(seqField) - 1;

				model.setValue(BOM_ENTRY_PLAN, replacePlan.getPkValue(), rowIndex);
				// Advanced mode copies the stored isreplace flag; otherwise the result of
				// checkIsReplace is stored as "true" or "false".
				model.setValue(BOM_ENTRY_PLANMM, isAdvRep ? mainObj.getBoolean("isreplace") : isReplace, rowIndex);
				model.setValue(BOM_ENTRY_REPLACEGROUP, replaceGroup, rowIndex);
				model.setValue(KEY_ENTRY_ENTRYREPLACESTRA, replacePlan.get("replacestra"), rowIndex);

				model.setValue(KEY_ENTRY_ENTRYREPLACEMETHOD, isAdvRep ? mainObj.get(KEY_ENTRY_ENTRYREPLACEMETHOD) : replacePlan.get("replacemethod"), rowIndex);
				model.setValue(KEY_ENTRY_ENTRYREPBYNUM, isAdvRep ? mainObj.get("repbynum") : false, rowIndex);
				model.setValue(KEY_ENTRY_ENTRYGROUPREPCLASS, isAdvRep ? mainObj.get("grouprepclass") : "", rowIndex);
				model.setValue(KEY_ENTRY_ENTRYKITTINGREPCLASS, isAdvRep ? mainObj.get("kittingrepclass") : "", rowIndex);

				model.setValue(KEY_ENTRY_ENTRYREPLACERATIO, mainObj.get("replaceratio"), rowIndex);
				model.setValue(KEY_ENTRY_ENTRYBYRATIO, isAdvRep ? mainObj.get(KEY_ENTRY_ENTRYBYRATIO) : replacePlan.get("byratio"), rowIndex);
				model.setValue(BOM_ENTRY_REPPRIORITY, mainObj.get("priority"), rowIndex);
				// 记录更新的行号
				updateIndexs.add(rowIndex);
			}
		}
		//更新界面
		afterUpdateBomEntry(updateIndexs);
		// An empty result makes addRepMaterial find no row in the group.
		return replaceGroup;
	}
	
	/**
	 * 子类可通过此扩展，更新行号
	 * @param updateIndexs
	 */
	protected void afterUpdateBomEntry(Set<Integer> updateIndexs) {}

	/**
	 * 是否允许跳阶领料
	 * 
	 * @param materialAttr
	 * @return
	 */
	private boolean getIsJumpLevel(String materialAttr) {
		// True for exactly one materialattr value; every other value, including null, gives false.
		return "10020".equals(materialAttr);
	}

	private void newReplacement() {
		// Uses the last selected row as focus. An ungrouped focus row starts a new group over all
		// selected rows, flagged main at the first selected row. Otherwise the new row joins the
		// focus row's group after its last row. Every new substitute row gets a priority one above
		// the highest in its group.
		EntryGrid entryGrid = getControl(getEntryEntity());
		int[] selectRows = entryGrid.getSelectRows();
		Set<Integer> toBeUpdatedEntryIndexs = Arrays.stream(selectRows)
				.boxed()
				.collect(Collectors.toSet());
		// The last element of the selection is the focus, so the array must not be empty;
		// beforeReplaceNew cancels empty selections.
		int focusRow = selectRows[selectRows.length - 1];
		int appendIndex = focusRow;
		Long replacementPlanId;
		String replacementGroupNo;

		// 生成替代
		IDataModel model = getModel();
		// All values are written in init mode so field change handlers do not run, and the touched
		// rows are redrawn after endInit.
		model.beginInit();
		replacementPlanId = (Long) model.getValue(BOM_ENTRY_PLAN_ID, focusRow);
		replacementGroupNo = (String) model.getValue(BOM_ENTRY_REPLACEGROUP, focusRow);
		// A blank group on the focus row means a new group, with a fresh plan id from ID.genLongId
		// and the next group number from BomReplaceUtils.
		if (StringUtils.isBlank(replacementGroupNo)) {
			// The plan id is only stored on the rows here; no plan record is created.
			replacementPlanId = ID.genLongId();
			replacementGroupNo = BomReplaceUtils.getNextReplacementGroupNo(getModel(), getEntryEntity());
			// 初始化选中行
			for (int selectRow : selectRows) {
				initNewReplaceRow(selectRow, replacementPlanId, replacementGroupNo);
			}
			// The first selected row is flagged main again, on top of the flag initNewReplaceRow
			// already set on every selected row.
			model.setValue(BOM_ENTRY_PLANMM, true, selectRows[0]);
		} else {
			// Searches from the end so the new row goes after the last row of the group; rows 3, 4
			// and 8 in the group put it after row 8.
			DynamicObjectCollection entryEntities = getModel().getEntryEntity(getEntryEntity());
			for (int i = entryEntities.size() - 1; i >= 0; i--) {
				DynamicObject entryEntity = entryEntities.get(i);
				if (replacementGroupNo.equals(entryEntity.getString(BOM_ENTRY_REPLACEGROUP))) {
					appendIndex = i;
					break;
				}
			}
		}
		// 添加新行
		int appendRow = model.appendEntryRow(getEntryEntity(), appendIndex, 1)[0];
		// The appended row gets the same plan id, group and default codes as the group's other
		// rows.
		initNewReplaceRow(appendRow, replacementPlanId, replacementGroupNo);
		// A group with priorities 0, 1 and 2 gives 2, so the new row gets 3; an empty group gives
		// 0 and the new row 1.
		int maxPriority = getMaxPriority(replacementGroupNo);
		model.setValue(BOM_ENTRY_ENTRYISREPLACE, true, appendRow);
		// Priority is stored one above the current maximum, so the new substitute ranks after all
		// existing ones.
		model.setValue(BOM_ENTRY_REPPRIORITY, maxPriority + 1, appendRow);
		toBeUpdatedEntryIndexs.add(appendRow);

		// 更新界面
		afterUpdateBomEntry(toBeUpdatedEntryIndexs);
		onNewReplaceRow(appendRow, focusRow);

		// Init mode ends before the redraw, so the rows are shown with the values written above.
		model.endInit();

		// Redraws only the touched rows, including the new one.
		for (Integer toBeUpdatedEntryIndex : toBeUpdatedEntryIndexs) {
			getView().updateView(getEntryEntity(), toBeUpdatedEntryIndex);
		}

		// Restores the original selection with the original focus row.
		entryGrid.selectRows(selectRows, focusRow);
	}

	/**
	 * Subclass hook that runs inside init mode after the new row is set up.
	 */
	protected void onNewReplaceRow(int appendRow, int focusRow) {

	}

	/**
	 * Stamps the main-plan flag, plan id, group and fixed default codes for method, class,
	 * strategy and kitting class onto a row.
	 */
	protected void initNewReplaceRow(int row, Long replacementPlanId, String replacementGroupNo) {
		getModel().setValue(BOM_ENTRY_PLANMM, true, row);
		getModel().setValue(BOM_ENTRY_PLAN_ID, replacementPlanId, row);
		getModel().setValue(KEY_ENTRY_ENTRYREPLACEMETHOD, "A", row);
		getModel().setValue(KEY_ENTRY_ENTRYGROUPREPCLASS, "A", row);
		getModel().setValue(KEY_ENTRY_ENTRYREPLACESTRA, "1002", row);
		getModel().setValue(KEY_ENTRY_ENTRYKITTINGREPCLASS, "A", row);
		getModel().setValue(BOM_ENTRY_REPLACEGROUP, replacementGroupNo, row);
	}

	/**
	 * Highest reppriority among rows of the group, or 0 when none has one.
	 */
	protected int getMaxPriority(String replacementGroupNo) {
		DynamicObjectCollection entryEntities = getModel().getEntryEntity(getEntryEntity());
		// Rows are matched by exact group number, so a blank group number matches only rows with
		// the same blank value.
		return entryEntities.stream()
				.filter(
						dynamicObject -> replacementGroupNo
								.equals(dynamicObject.getString(BOM_ENTRY_REPLACEGROUP))
				)
				.map(dynamicObject -> dynamicObject.getInt(BOM_ENTRY_REPPRIORITY))
				.max(Integer::compareTo)
				.orElse(0);
	}

	/**
	 * Cancels and shows a tip when nothing is selected. Otherwise collects rule violations and
	 * cancels when there are any, showing one as a tip or all of them joined by line breaks.
	 */
	private void beforeReplaceNew(BeforeDoOperationEventArgs args, String operationName) {
		EntryGrid entryGrid = getControl(getEntryEntity());
		int[] selectRows = entryGrid.getSelectRows();
		int length = selectRows.length;
		// The empty check comes first, because newReplacement and checkReplaceNew read the
		// selection array directly.
		if (length == 0) {
			args.setCancel(true);
			getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BaseReplacePlanEditPlugin_08",
					"mmc-fmm-formplugin", new Object[0]));
			return;
		}
		// Every selected row is checked, so one message can list several rows.
		List<String> errorMsgs = checkReplaceNew(operationName, selectRows);
		if (!errorMsgs.isEmpty()) {
			args.setCancel(true);
			// One error is shown as a tip, several as a single message with a title.
			if (errorMsgs.size() == 1) {
				getView().showTipNotification(errorMsgs.get(0));
			} else {
				String title = ResManager.loadKDString("操作失败", "BaseReplacePlanEditPlugin_09",
						"mmc-fmm-formplugin", new Object[0]);
				String errorMsg = String.join("\n", errorMsgs);
				getView().showMessage(title, errorMsg, MessageTypes.Default);
			}
		}
	}

	/**
	 * Checks each selected row in turn: it must not be a substitute row, must have no plan, must
	 * share one group with the other selected rows, and needs a positive numerator and
	 * denominator. The first rule broken skips the rest for that row. If the selection has a
	 * group, every non-substitute row of that group must be selected too.
	 */
	private List<String> checkReplaceNew(String operationName, int[] selectRows) {
		IDataModel model = getModel();
		String replacementGroupNo;
		replacementGroupNo = "";
		List<String> errorMsgs = new ArrayList<>(10);
		Set<String> replacementGroupNoSet = new HashSet<>(16);
		for (int selectRow : selectRows) {
			// The value is cast straight to boolean.
			boolean isReplacementPart = (boolean) model.getValue(BOM_ENTRY_ENTRYISREPLACE, selectRow);
			if (isReplacementPart) {
				errorMsgs.add(
						ResManager.loadKDString("第{0}行，“{1}”不允许进行“{2}”。",
								"BaseReplacePlanEditPlugin_10",
								"mmc-fmm-formplugin",
								new Object[] {
										String.valueOf(selectRow + 1),
										CaptionUtils.getFieldCaption(model.getDataEntityType(), BOM_ENTRY_ENTRYISREPLACE),
										operationName
								}
						)
				);
				continue;
			}
			// A row that already has a plan is rejected even if its group is blank.
			DynamicObject replacementPlan = (DynamicObject) model.getValue(BOM_ENTRY_PLAN, selectRow);
			if (replacementPlan != null) {
				errorMsgs.add(
						ResManager.loadKDString("第{0}行，“{1}”不为空，不允许进行“{2}”。",
								"BaseReplacePlanEditPlugin_11",
								"mmc-fmm-formplugin",
								new Object[] {
										String.valueOf(selectRow + 1),
										CaptionUtils.getFieldCaption(model.getDataEntityType(), BOM_ENTRY_PLAN),
										operationName
								}
						)
				);
				continue;
			}
			// Holds the group of the last row that reached this point; the whole-group check after
			// the loop uses it.
			replacementGroupNo = (String) model.getValue(BOM_ENTRY_REPLACEGROUP, selectRow);
			// The first distinct group passes and each later distinct group is reported; groups
			// "", "" and "G" flag only the row with "G".
			if (replacementGroupNoSet.add(replacementGroupNo)
					&& (replacementGroupNoSet.size() > 1)){
				errorMsgs.add(
						ResManager.loadKDString("第{0}行，请选择相同“{1}”的数据。",
								"BaseReplacePlanEditPlugin_12",
								"mmc-fmm-formplugin",
								new Object[] {
										String.valueOf(selectRow + 1),
										CaptionUtils.getFieldCaption(model.getDataEntityType(), BOM_ENTRY_REPLACEGROUP)
								}
						)
				);
				continue;
			}
			// Both quantities must be above zero, because the new substitute row takes its ratio
			// from them.
			BigDecimal numerator = (BigDecimal) model.getValue(BOM_ENTRY_MOLE, selectRow);
			BigDecimal denominator = (BigDecimal) model.getValue(BOM_ENTRY_DONE, selectRow);
			if (numerator.compareTo(BigDecimal.ZERO) <= 0 || denominator.compareTo(BigDecimal.ZERO) <= 0) {
				errorMsgs.add(
						ResManager.loadKDString("第{0}行，“{1}”或“{2}”必须大于0才允许进行“{3}”。",
								"BaseReplacePlanEditPlugin_13",
								"mmc-fmm-formplugin",
								new Object[] {
										String.valueOf(selectRow + 1),
										CaptionUtils.getFieldCaption(model.getDataEntityType(), BOM_ENTRY_MOLE),
										CaptionUtils.getFieldCaption(model.getDataEntityType(), BOM_ENTRY_DONE),
										operationName
								}
						)
				);
			}
			// Subclass hook for extra row checks; it is not reached for rows rejected by a check
			// that skips ahead.
			onCheckReplaceNew(selectRow, operationName, errorMsgs);
		}
		// Runs only when the row checks passed and the selection belongs to an existing group; a
		// selection without a group starts a new group and needs no completeness check.
		if (StringUtils.isNotBlank(replacementGroupNo) && errorMsgs.isEmpty()) {
			Set<Integer> selectRowSet = Arrays.stream(selectRows)
					.boxed()
					.collect(Collectors.toSet());
			DynamicObjectCollection entryEntities = model.getEntryEntity(getEntryEntity());
			int entryEntitiesSize = entryEntities.size();
			for (int i = 0; i < entryEntitiesSize; i++) {
				DynamicObject entryEntity = entryEntities.get(i);
				// On change orders, mode-B rows are outside this rule.
				if (isEcoBom() && "B".equals(entryEntity.getString("entrymode"))) {
					continue;
				}
				// Only non-substitute rows must be in the selection; substitute rows of the group
				// may be left out.
				boolean flag = replacementGroupNo.equals(entryEntity.getString(BOM_ENTRY_REPLACEGROUP))
						&& !entryEntity.getBoolean(BOM_ENTRY_ENTRYISREPLACE);
				if (flag && !selectRowSet.contains(i)) {
					errorMsgs.add(
							ResManager.loadKDString("请选择相同“{0}”下所有非“{1}”的数据。",
									"BaseReplacePlanEditPlugin_14",
									"mmc-fmm-formplugin",
									new Object[] {
											CaptionUtils.getFieldCaption(model.getDataEntityType(), BOM_ENTRY_REPLACEGROUP),
											CaptionUtils.getFieldCaption(model.getDataEntityType(), BOM_ENTRY_ENTRYISREPLACE)
									}
							)
					);
					// One missing row is enough; the message is added once and the scan stops.
					break;
				}
			}
		}
		return errorMsgs;
	}

	/**
	 * Subclass hook that may add messages to the shared list for one selected row.
	 */
	protected void onCheckReplaceNew(int selectRow, String operationName, List<String> errorMsgs) {

	}
}
