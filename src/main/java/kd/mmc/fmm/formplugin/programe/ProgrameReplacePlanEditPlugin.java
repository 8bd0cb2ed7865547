/*
 * Acts as the edit-form plugin for the material-information entry "groupentity" of a programme
 * form. It plugs this entry's keys and rules into the shared replacement-plan logic of
 * BaseReplacePlanEditPlugin. Before the delete-row, new-replacement, replacement-delete and
 * reset-replacement operations, it checks every selected row and cancels with a tip at the first
 * rule a row breaks. For row deletion it widens the selection to linked replacement rows and their
 * BOM-expanded child rows. After the base class updates or adds rows, it copies replacement fields
 * to rows that share a group id. For jump-level replacement rows it loads child BOM rows and fills
 * their process and stage fields according to the configured process value type.
 */
package kd.mmc.fmm.formplugin.programe;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.mmc.fmm.business.bom.BomReplaceUtils;
import kd.mmc.fmm.business.programe.ProgramBusiness;
import kd.mmc.fmm.common.util.CaptionUtils;
import kd.mmc.fmm.common.util.FmmProgrameHelper;
import kd.mmc.fmm.common.util.IDGenerator;
import kd.mmc.fmm.formplugin.mftbom.BaseReplacePlanEditPlugin;

/**
 * 方案-物料分录信息-替代计划
 */
public class ProgrameReplacePlanEditPlugin extends BaseReplacePlanEditPlugin {
	/**
	 * Key of the material-information entry; getEntryEntity returns it, so the base class's entry
	 * handling works on this entry.
	 */
	public static final String GROUPENTRY = "groupentity";
	/**
	 * Operation key for deleting rows; beforeDoOperation and getOpName both test against it.
	 */
	public final static String BTN_DEL = "del_group";
	/**
	 * Process value type, fetched on the first call of onCheckReplaceNew and then reused;
	 * beforeDoOperation and setChildData read a fresh value into locals instead.
	 */
	private String processValueType = null;

	@Override
	public void afterBindData(EventObject e) {
		// The base class binds first; only then are the advanced-replacement columns hidden, if
		// that feature is off.
		super.afterBindData(e);
		hideReplacementColumn();
	}

	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		super.beforeFieldPostBack(e);
		String key = e.getKey();
		// Only changes to the product type are intercepted here; every other field gets only the
		// base-class handling.
		if ("prodtype".equals(key)) {
			beforeProductionTypeChanged(e);
		}
	}

	private void beforeProductionTypeChanged(BeforeFieldPostBackEvent e) {
		// Zero-based row of the edited cell; the tip shows rowIndex + 1 because users count rows
		// from one.
		int rowIndex = e.getRowIndex();

		// 如果已实施替代操作,需要先将替代操作删除之后才允许进行产品类型修改
		String replaceGroupNo = (String) this.getModel().getValue("entryreplacegroup", rowIndex);
		// A non-blank replacement group means a replacement already exists on this row, so the
		// product type is locked; a blank or null group lets the change through.
		if (StringUtils.isNotBlank(replaceGroupNo)) {
			e.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString(
					"物料信息分录：第“{0}”行存在替代信息，不允许修改“产品类型”。", "ProgrameReplacePlanEditPlugin_19", "mmc-fmm-formplugin",
					new Object[] { rowIndex + 1 }));
			// 如果前面取消了，后续界面数据不会自动还原为旧数据，所以增加如下代码进行还原
			this.getView().updateView("prodtype", rowIndex);
		}
	}

	/**
	 * 单据体按钮处理
	 * 
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		String key = operate.getOperateKey();
		LocaleString operateName = operate.getOperateName();
		// Falls back to the raw operation key when the operation has no localized name; the
		// product-type tip shows this text.
		String operationName = operateName == null ? key : operateName.getLocaleValue();
		// Only these four entry operations are checked; any other operation passes through with
		// just the base-class handling.
		if (StringUtils.equals(key, BTN_DEL)
				|| StringUtils.equals(key, "btn_addreplace") || StringUtils.equals(key, "btn_delreplace")
				|| StringUtils.equals(key, "btn_resetreplace")) {

			IFormView view = getView();
			view.getModel();
			DynamicObjectCollection entryCol = getGroupEntryColl();
			EntryGrid entryGrid = (EntryGrid) this.getControl(GROUPENTRY);
			// Selected positions index straight into entryCol, so both must follow the same entry
			// order.
			int[] index = getSelectIndex();
			// With no row selected, each of the four operations is cancelled.
			if (index.length < 1) {
				e.setCancel(true);
				view.showTipNotification(ResManager.loadKDString("请选择一条物料信息分录数据。",
						"ProgrameReplacePlanEditPlugin_01", "mmc-fmm-formplugin", new Object[0]));
				return;
			}
			// Collects the replacement-group key of each row selected for a reset; a second
			// distinct key cancels, because a reset handles one group at a time.
			Set<String> selMulRepKeys = new HashSet<>(16);
			// Zero-based indices of the rows to delete; it is filled only for the delete-row
			// operation.
			Set<Integer> delSet = new HashSet<>(16);
			// Read once per operation, so every selected row is judged against the same setting.
			String processValueType = BomReplaceUtils.getProcessValueType();
			// Rows are checked in selection order. The first failed check cancels the whole
			// operation and returns, so only one tip is shown and later rows are never checked.
			for (int i = 0; i < index.length; i++) {
				DynamicObject entryObj = entryCol.get(index[i]);
				// 行号
				String seq = entryObj.getString("seq");
				// 获取替代方案字段
				DynamicObject entryreplaceplan = (DynamicObject) entryObj.get("entryreplaceplan");
				// 删行
				if (StringUtils.equals(key, BTN_DEL)) {
					// 如果是替代件，不允许删除
					if (isReplace(entryObj)) {
						e.setCancel(true);
						view.showTipNotification(String.format(
								ResManager.loadKDString("第“%s”行是替代件，请通过“替代删除”实施删除。",
										"ProgrameReplacePlanEditPlugin_02", "mmc-fmm-formplugin", new Object[0]),
								seq));
						return;
					}

					// Ordinary rows are queued for deletion; replacement rows were rejected just
					// above.
					delSet.add(index[i]);
				}

				// 新替代或者重新替代
				if (StringUtils.equals(key, "btn_addreplace") || StringUtils.equals(key, "btn_resetreplace")) {
					DynamicObject material = (DynamicObject) entryObj.get("entrymaterial");
					if (material == null) {
						e.setCancel(true);
						view.showTipNotification(String.format(ResManager.loadKDString("物料信息分录：第“%s”行物料编码为空，不能实施替代。",
								"ProgrameReplacePlanEditPlugin_03", "mmc-fmm-formplugin", new Object[0]), seq));
						return;
					}

					// 只允许“产品类型”为“D-材料”进行替代操作
					String productionType = entryObj.getString("prodtype");
					// Any product type other than "D" blocks new or reset replacement, and so does
					// a missing one.
					if (!"D".equals(productionType)) {
						e.setCancel(true);
						view.showTipNotification(
								String.format(
										ResManager.loadKDString("物料信息分录：第“%1$s”行，只允许选择产品类型为“材料”的数据进行%2$s。",
												"ProgrameReplacePlanEditPlugin_18", "mmc-fmm-formplugin", new Object[0]),
										seq, operationName));
						return;
					}

					BigDecimal bomMole = entryObj.getBigDecimal("entryqtynumerator");
					BigDecimal bomDone = entryObj.getBigDecimal("entryqtydenominator");
					// Both standard quantities must be strictly positive; for example, numerator 2
					// with denominator 0 cancels the operation.
					if (bomMole.compareTo(BigDecimal.ZERO) <= 0 || bomDone.compareTo(BigDecimal.ZERO) <= 0) {
						e.setCancel(true);
						view.showTipNotification(String.format(
								ResManager.loadKDString("物料信息分录：第“%s”行“标准用量：分子”或“标准用量：分母”为0，不允许进行替代。",
										"ProgrameReplacePlanEditPlugin_04", "mmc-fmm-formplugin", new Object[0]),
								seq));
						return;
					}

					// 【新替代】或【重新替代】如果已分配则不允许进行替代操作
					if ((StringUtils.equals(key, "btn_addreplace")
							|| StringUtils.equals(key, "btn_resetreplace"))) {
						// A row already assigned to a process blocks replacement only when the
						// process value type forbids replacement after allocation.
						if (isAssisned(entryObj) && !BomReplaceUtils.canBeReplacedByAllocation(processValueType)) {
							e.setCancel(true);
							view.showTipNotification(String.format(
									ResManager.loadKDString("物料信息分录：第“%s”行已进行工序分配，不允许进行替代。",
											"ProgrameReplacePlanEditPlugin_06", "mmc-fmm-formplugin", new Object[0]),
									seq));
							return;
						}
					}

					if (StringUtils.equals(key, "btn_addreplace")) {
						String replacementGroupNo = entryObj.getString("entryreplacegroup");
						// A new replacement needs an empty group. The tip depends on whether a
						// plan is set: with a plan the user is pointed to reset or delete, without
						// one to the delete operation whose caption CaptionUtils reads from the
						// entity.
						if (StringUtils.isNotEmpty(replacementGroupNo)) {
							e.setCancel(true);
							if (entryreplaceplan != null) {
								view.showTipNotification(String.format(
										ResManager.loadKDString("物料信息分录：第“%s”行已经进行了替代设置，请通过“重新替代设置”或“替代删除”后重新实施。",
												"ProgrameReplacePlanEditPlugin_05", "mmc-fmm-formplugin",
												new Object[0]),
										seq));
							} else {
								view.showTipNotification(ResManager.loadKDString("第{0}行，已进行了“{1}”，请执行“{2}”后再重试。",
										"ProgrameReplacePlanEditPlugin_20", "mmc-fmm-formplugin",
										new Object[] { String.valueOf(seq),
												CaptionUtils.getOperationName(getModel().getDataEntityType(),
														"newreplace"),
												CaptionUtils.getOperationName(getModel().getDataEntityType(),
														"btn_delreplace") }));
							}
							return;
						}
					} else if (StringUtils.equals(key, "btn_resetreplace")) {
						// A reset needs an existing replacement plan and has to start from the
						// main material row, not from a replacement row.
						if (entryreplaceplan == null) {
							e.setCancel(true);
							view.showTipNotification(String.format(
									ResManager.loadKDString("物料信息分录：第“%s”行没有进行替代(替代方案为空)，不能进行重新替代。",
											"ProgrameReplacePlanEditPlugin_07", "mmc-fmm-formplugin", new Object[0]),
									seq));
							return;
						}
						if (isReplace(entryObj)) {
							e.setCancel(true);
							view.showTipNotification(String.format(
									ResManager.loadKDString("物料信息分录：第“%s”行是替代件，只允许选择主物料数据进行重新替代。",
											"ProgrameReplacePlanEditPlugin_08", "mmc-fmm-formplugin", new Object[0]),
									seq));
							return;
						}

						// For example, two selected main rows with group keys K1 and K1 pass,
						// while K1 and K2 cancel at the second row.
						String repKeys = getEntryRepKeys(entryObj);
						selMulRepKeys.add(repKeys);
						if (selMulRepKeys.size() > 1) {
							e.setCancel(true);
							view.showTipNotification(String.format(ResManager.loadKDString(
									"物料信息分录：第“%s”行分录的替代组与其它分录的替代组不一致，请重新选择(每次只允许对一个替代组进行重新替代)。",
									"ProgrameReplacePlanEditPlugin_09", "mmc-fmm-formplugin", new Object[0]), seq));
							return;
						}
					}
				}

				// 替代删除
				if (StringUtils.equals(key, "btn_delreplace")) {
					// Every row selected for replacement deletion must belong to a non-empty
					// replacement group.
					String replacementGroupNo = entryObj.getString("entryreplacegroup");

					// 判断是否做过了替代
					if (StringUtils.isEmpty(replacementGroupNo)) {
						e.setCancel(true);
						view.showTipNotification(String.format(
								ResManager.loadKDString("物料信息分录：第“%s”行没有进行替代，不能进行替代删除。",
										"ProgrameReplacePlanEditPlugin_21", "mmc-fmm-formplugin", new Object[0]),
								seq));
						return;
					}
				}

				// 替代删除或重新替代
				if (StringUtils.equals(key, "btn_delreplace") || StringUtils.equals(key, "btn_resetreplace")) {

					// 获取已选择数据的替代组
					String repKeys = getEntryRepKeys(entryObj);
					// Only rows that carry a BOM entry id and a createtype other than "A" can come
					// wholly from a BOM replacement. isFullFromBom then rejects the group if every
					// one of its rows is like that.
					if (!isNullBomEntryId(entryObj) && !"A".equals(entryObj.getString("createtype"))) {

						// 如果未展开下级数据，则需要判断当前物料是否来源于BOM替代
						if (isFullFromBom(getEntryRepKeys(entryObj))) {
							e.setCancel(true);
							view.showTipNotification(String.format(
									ResManager.loadKDString("物料信息分录：第“%1$s”行来源于BOM替代，不允许进行%2$s。",
											"ProgrameReplacePlanEditPlugin_13", "mmc-fmm-formplugin", new Object[0]),
									seq, getOpName(key)));
							return;
						}

					}


					// When allocation forbids replacement, checkNextIsAssignData returns text
					// naming the assigned BOM-expanded child rows of the group; any non-empty text
					// cancels.
					if (!BomReplaceUtils.canBeReplacedByAllocation(processValueType)) {
						// 如果未展开下级数据，则需要判断当前替代组，之后所有BOM展开子行是否已分配
						String chkNextMsg = checkNextIsAssignData(repKeys);
						if (!kd.bos.util.StringUtils.isEmpty(chkNextMsg)) {
							e.setCancel(true);
							view.showTipNotification(String.format(
									ResManager.loadKDString(
											"物料信息分录：第“%1$s”行对应的BOM展开子行“%2$s”存在已分配的数据，不允许进行%3$s。",
											"ProgrameReplacePlanEditPlugin_16", "mmc-fmm-formplugin", new Object[0]),
									seq, chkNextMsg, getOpName(key)));
							return;
						}
					}
				}
			}

			// 因为重新替代前已对多分录时做了限制，所以认为只有一个元素。
			// 删行多选允许跨替代组,如果需要删除其中一行的情况,则需对BOM展开项进行二次判断,防止一些不必要的问题
			if (StringUtils.equals(key, BTN_DEL)) {
				// 将selset转换为数组表
				int[] delData = SetToInt(delSet);
				// 需要小心操作，因为删除行之后，会导致下一行服用当前选择的行
				// 用来收集当前行之下的行号
				Set<Integer> delNextRowSet = new HashSet<>(16);
				// 在选择的基础上，增加直接关联的替代项, 计算出影响的行号
				List<Integer> delIndexList = getDelReplace(delData, entryCol);
				for (Integer seq : delIndexList) {
					delNextRowSet.add(seq - 1);
				}

				// 遍历副本，循环中会向集合追加行号
				for (int delRow : new HashSet<>(delNextRowSet)) {
					DynamicObject entryObj = entryCol.get(delRow);
					// 如果未展开下级数据，则需要判断当前替代组，之后所有BOM展开子行都将删除
					int[] nextRows = getNextBomExpandDataRows(this.getEntryRepKeys(entryObj));
					if (nextRows != null && nextRows.length > 0) {
						// The set merges duplicates, so a child reached from two groups is deleted
						// once.
						delNextRowSet.addAll(IntToSet(nextRows));
					}
				}
				delNextRowSet.addAll(delSet);
				delData = SetToInt(delNextRowSet);
				if (delData.length > 0) {
					// The operation is not cancelled; it goes on with the widened selection, and
					// delData[0] becomes the focused row.
					entryGrid.selectRows(delData, delData[0]);
				}
			} else if (StringUtils.equals(key, "btn_delreplace")) {
				// Replacement-group keys of the selected rows; the scan below checks every row of
				// these groups, whether selected or not.
				Set<String> repSet = getSelectReplaceNo(index, entryCol);
				// Reads the allocation rule through the no-argument overload, unlike the per-row
				// checks above, which pass processValueType.
				boolean canBeReplacedByAllocation = BomReplaceUtils.canBeReplacedByAllocation();
				// 校验所选替代组中的替代行是否已经分配
				for (int i = 0; i < entryCol.size(); i++) {
					DynamicObject entryObj = entryCol.get(i);
					String replacementGroupNo = entryObj.getString("entryreplacegroup");
					if (StringUtils.isBlank(replacementGroupNo)) {
						continue;
					}
					// Blocks deletion when a replacement row in a selected group has a positive
					// allocated numerator and allocation forbids replacement; a numerator of zero
					// passes. The tip shows i + 1 as the row.
					if (repSet.contains(getEntryRepKeys(entryObj)) && isReplace(entryObj) && !canBeReplacedByAllocation
							&& entryObj.getBigDecimal("qtynumerator").compareTo(BigDecimal.ZERO) > 0
					// 已结转可能导致分配为0的情况
					) {
						e.setCancel(true);
						view.showTipNotification(
								String.format(
										ResManager.loadKDString("物料信息分录：第“%s”行替代料已经进行分配，不允许进行替代删除。",
												"ProgrameReplacePlanEditPlugin_12", "mmc-fmm-formplugin", new Object[0]),
										i + 1));
						return;
					}
				}
			}
		}
	}

	@Override
	protected void onCheckReplaceNew(int selectRow, final String operationName, List<String> errorMsgs) {
		IDataModel model = this.getModel();
		if (processValueType == null) {
			processValueType = BomReplaceUtils.getProcessValueType();
		}
		// 根据“物料信息分录”的“工序版本”字段值，可判断BOM展开子行所属指定工序（即“工序版本”字段值为空为未进行分配的数据）；
		String processEntryId = (String) model.getValue("proentryid", selectRow);
		// 不允许为已工序分配的BOM展开子
		if (StringUtils.isNotEmpty(processEntryId) && !"0".equals(processEntryId)) {
			if (!BomReplaceUtils.canBeReplacedByAllocation(processValueType)) {
				errorMsgs.add(ResManager.loadKDString("第{0}行，已进行工序分配，不允许进行“{1}”。",
						"ProgrameReplacePlanEditPlugin_26", "mmc-fmm-formplugin",
						new Object[] { String.valueOf(selectRow + 1), operationName }));
			}
		}
		String productionType = (String) model.getValue("prodtype", selectRow);
		// 只允许选择 “产品类型”为D-材料 的数据进行替代操作；
		if (!"D".equals(productionType)) {
			errorMsgs.add(ResManager.loadKDString("第{0}行，只有“{1}”等于“材料”的数据才允许进行“{2}”。",
					"ProgrameReplacePlanEditPlugin_27", "mmc-fmm-formplugin",
					new Object[] { String.valueOf(selectRow + 1),
							CaptionUtils.getFieldCaption(this.getModel().getDataEntityType(), "prodtype"),
							operationName }));
		}
		// 物料不能为空
		long materialId = (long) model.getValue("entrymaterial_id", selectRow);
		// A material id of zero means no material is set on the row.
		if (materialId == 0) {
			errorMsgs.add(ResManager.loadKDString("第{0}行，“{1}”为空。",
					"ProgrameReplacePlanEditPlugin_28", "mmc-fmm-formplugin",
					new Object[] { String.valueOf(selectRow + 1),
							CaptionUtils.getFieldCaption(this.getModel().getDataEntityType(), "entrymaterial") }));
		}
	}

	/**
	 * True when the BOM entry id is null, empty or "0", meaning the row is not linked to a BOM
	 * entry.
	 */
	public boolean isNullBomEntryId(DynamicObject entryObj) {
		String bomEntryId = entryObj.getString("bomentryid");
		if (bomEntryId == null || "".equals(bomEntryId) || "0".equals(bomEntryId)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true only when no row of the group lacks a BOM entry id or has createtype "A". A key
	 * that matches no row also returns true.
	 */
	public boolean isFullFromBom(String repKeyString) {
		DynamicObjectCollection entryCol = getGroupEntryColl();
		for (int i = 0; i < entryCol.size(); i++) {
			DynamicObject entryObj = entryCol.get(i);
			// 找到需要查找的替代组
			if (repKeyString.equals(getEntryRepKeys(entryObj))) {
				// 只要存在BOM展开行，即判定为非全部来自于BOM替代
				if (isNullBomEntryId(entryObj) || "A".equals(entryObj.getString("createtype"))) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * 更新后处理BOM展开物料相关字段
	 * 
	 * @param updateIndexs 更新的行
	 */
	@Override
	protected void afterUpdateBomEntry(Set<Integer> updateIndexs) {
		super.afterUpdateBomEntry(updateIndexs);

		// 将更新的父母间行的“组ID”和“行号”保存到集合中
		Map<String, Integer> groupMap = new HashMap<>(16);
		DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(this.getEntryEntity());
		// 遍历所有行
		int entryEntitiesSize = entryEntities.size();
		for (int index = 0; index < entryEntitiesSize; index++) {
			// 只判断更新的父母行
			if (updateIndexs.contains(index)) {
				DynamicObject entryEntity = entryEntities.get(index);
				String groupId = entryEntity.getString("groupid");
				if (!StringUtils.isBlank(groupId)) {
					groupMap.put(groupId, index);
				}
			}
		}

		// Example: row 3 was updated with group G and row 7 also has group G, so row 7 receives
		// row 3's replacement fields and 7 is added to updateIndexs.
		int entryEntitiesSize1 = entryEntities.size();
		// 遍历所有未更新的父母行
		for (int index = 0; index < entryEntitiesSize1; index++) {
			// 1、父母行没有被更新
			// 2、该行存在“组ID”
			// 3、该行的“组ID”刚好等于更新的其中一个父母行的“组ID”
			// 则进行赋值
			if (!updateIndexs.contains(index)) {
				DynamicObject entryEntity = entryEntities.get(index);
				String groupId = entryEntity.getString("groupid");
				Integer replacedIndex = groupMap.get(groupId);
				if (replacedIndex != null) {
					DynamicObject replacedEntryEntity = entryEntities.get(replacedIndex);

					this.getModel().setValue("entryisreplaceplanmm", replacedEntryEntity.get("entryisreplaceplanmm"),
							index);
					this.getModel().setValue("entryreplaceplan", replacedEntryEntity.get("entryreplaceplan"), index);
					this.getModel().setValue("entryreplacegroup", replacedEntryEntity.get("entryreplacegroup"), index);
					this.getModel().setValue("entryisreplace", replacedEntryEntity.get("entryisreplace"), index);
					this.getModel().setValue("reppriority", replacedEntryEntity.get("reppriority"), index);
					this.getModel().setValue("entryreplacestra", replacedEntryEntity.get("entryreplacestra"), index);
					this.getModel().setValue("entryreplacemethod", replacedEntryEntity.get("entryreplacemethod"),
							index);
					this.getModel().setValue("entryrepbynum", replacedEntryEntity.get("entryrepbynum"), index);
					this.getModel().setValue("entrygrouprepclass", replacedEntryEntity.get("entrygrouprepclass"), index);
					this.getModel().setValue("entrykittingrepclass",
							replacedEntryEntity.get("entrykittingrepclass"), index);
					this.getModel().setValue("entryreplaceratio", replacedEntryEntity.get("entryreplaceratio"), index);
					this.getModel().setValue("entrybyratio", replacedEntryEntity.get("entrybyratio"), index);

					// Changes the caller's set, so the caller also sees the copied rows as
					// updated.
					updateIndexs.add(index);
				}
			}
		}
	}

	/**
	 * 添加数据
	 * 
	 * @param model          数据模型
	 * @param curIndex       当前插入行的前一行索引
	 * @param bomEntryMainObj 树形层级记录
	 * @param repObj         替代组记录
	 * @param mainObj        主物料记录
	 * @param mole           用量分子
	 * @param done           用量分母
	 * @param no             BOM行号
	 * @param isCalculate    是否需要乘父项物料
	 */
	@Override
	public void doAddEntry(IDataModel model, int curIndex, DynamicObject bomEntryMainObj, DynamicObject repObj,
			DynamicObject mainObj, BigDecimal mole, BigDecimal done, int no, final boolean isCalculate, int mainIndex,
			boolean isAdvRep, DynamicObject replacePlan) {
		// Passes every argument through unchanged; this plugin adds nothing here.
		super.doAddEntry(model, curIndex, bomEntryMainObj, repObj, mainObj, mole, done, no, isCalculate, mainIndex,
				isAdvRep, replacePlan);
	}

	@Override
	public String getEntryEntity() {
		return GROUPENTRY;
	}

	@Override
	public String getEntryMaterialIdField() {
		return "entrymaterial";
	}

	@Override
	public String getEntryAuxField() {
		return "entryauxproperty";
	}

	@Override
	public String getEntryVersionField() {
		return "entryversion";
	}

	/**
	 * Full path in entity.entry form for the material-information entry.
	 */
	@Override
	public String getEntryFullField() {
		return "fmm_programe.groupentity";
	}

	@Override
	public String getEntryFixRateField() {
		return "fixscrap";
	}

	@Override
	public String getEntryScrapRateField() {
		return "scraprate";
	}

	@Override
	public String getEntryTipName() {
		// Localized caption that the base class can use to name this entry in its tips.
		return ResManager.loadKDString("物料信息分录", "ProgrameReplacePlanEditPlugin_11", "mmc-fmm-formplugin",
				new Object[0]);
	}

	/**
	 * 选择主物料之后需要重新展开子项，因为在其它地方会清除掉
	 */
	@Override
	public void afterAddRepMaterial(DynamicObject mainRow, List<Integer> addRepMaterialEntryRowList) {
		super.afterAddRepMaterial(mainRow, addRepMaterialEntryRowList);
		// If the list is ascending, working from the last row back means child rows inserted below
		// one row do not shift the rows still to be handled.
		int size = addRepMaterialEntryRowList.size();
		if (size > 0) {
			IDataModel model = this.getModel();
			DynamicObjectCollection groupEntryCol = model.getEntryEntity(GROUPENTRY);
			for (int i = size - 1; i >= 0; i--) {
				int rowIndex = addRepMaterialEntryRowList.get(i);
				DynamicObject groupoObj = groupEntryCol.get(rowIndex);
				boolean isJumpLevel = groupoObj.getBoolean("entryisjumplevel");
				boolean isReplace = groupoObj.getBoolean("entryisreplace");

				// 判断是否跳阶, 并且是替代件才需要展开
				if (isJumpLevel && isReplace) {
					// 父项物料id
					String groupEntryId = FmmProgrameHelper.getCGroupId(groupoObj);
					DynamicObject entryMat = groupoObj.getDynamicObject("entrymaterial");
					DynamicObject entryVer = groupoObj.getDynamicObject("entryversion");
					DynamicObject auxpObj = groupoObj.getDynamicObject("entryauxproperty");
					String createType = groupoObj.getString("createtype");
					// Quantity per parent is numerator divided by denominator at ten decimals,
					// rounded half up; for example, 1/3 gives 0.3333333333.
					BigDecimal entryQty = groupoObj.getBigDecimal("entryqtynumerator")
							.divide(groupoObj.getBigDecimal("entryqtydenominator"), 10, RoundingMode.HALF_UP);
					loadChildBom(entryMat, entryVer, auxpObj, groupEntryId, "entryLoad", entryQty,
							createType, rowIndex, mainRow);
				}

			}

			// 刷新缓存
			this.getModel().updateCache();
			this.getView().updateView(GROUPENTRY);
		}
	}

	/**
	 * 维护BOM展开子
	 * 
	 * @param fv        当前表单视图
	 * @param dm        数据模型
	 * @param dataArray bom参数
	 * @param index     插入的行索引
	 * @param matMap    物料
	 * @param loadType  类型
	 * @param prodtype
	 */
	public void insertGroupEntryData(IFormView fv, IDataModel dm, JSONArray dataArray, int index,
			Map<Object, DynamicObject> matMap, String loadType, String groupEntryId, String prodtype,
			String investproduct, String createType) {

		// 委托ProgrameLoadBomPlugin进行插入计算值
		ProgrameLoadBomPlugin boms = new ProgrameLoadBomPlugin();
		// A new ProgrameLoadBomPlugin is created on each call and works on the view and model
		// passed in.
		boms.insertGroupEntryData(fv, dm, dataArray, index, matMap, loadType,
				groupEntryId, prodtype, investproduct, createType);
	}

	/**
	 * 根据父物料加载子项BOM
	 *
	 * @param matObj
	 * @param verObj
	 * @param auxpObj
	 * @param groupEntryId 父物料组id
	 * @param createType
	 */
	private void loadChildBom(DynamicObject matObj, DynamicObject verObj, DynamicObject auxpObj,
			String groupEntryId, String loadType, BigDecimal qty, String createType, int rowIndex,
			DynamicObject mainRow) {

		IFormView fv = this.getView();
		IDataModel dm = this.getModel();
		// 获取物料展开基础信息
		DynamicObject orgObj = (DynamicObject) dm.getValue("createorg");
		DynamicObject expandconfigObj = (DynamicObject) dm.getValue("expandconfig");

		// A null organisation, material, version, auxiliary property or expand configuration
		// becomes id 0 before loadBom is called.
		long orgId = orgObj == null ? 0 : (orgObj).getLong("id");
		long matId = matObj == null ? 0 : (matObj).getLong("id");
		long verId = verObj == null ? 0 : (verObj).getLong("id");
		long auxpId = auxpObj == null ? 0 : (auxpObj).getLong("id");
		long configId = expandconfigObj == null ? 0 : (expandconfigObj).getLong("id");

		// 调用业务展开BOM方法
		ProgramBusiness business = new ProgramBusiness();
		int index = rowIndex;

		JSONArray dataArray = business.loadBom(orgId, matId, verId, configId, auxpId, qty, 0);
		// A null or empty expansion returns early and leaves the model untouched.
		if (dataArray == null || dataArray.isEmpty()) {
			return;
		}

		// 调用业务获取物料Map
		Map<Object, DynamicObject> matMap = business.getMaterial(dataArray);

		// The child rows are inserted and their fields copied between beginInit and endInit, so
		// the model is in init mode for the whole batch.
		dm.beginInit();
		// 维护BOM展开数据
		insertGroupEntryData(fv, dm, dataArray, index, matMap, loadType, groupEntryId, "D", "A", createType);

		// 拷贝主物料重要字段
		setChildData(mainRow, index, dataArray);
		// 数据初始化完毕
		dm.endInit();
	}

	private void setChildData(DynamicObject mainRow, int index, JSONArray dataArray) {
		// Fields are copied only when allocation allows replacement. The children are taken to sit
		// at rows index + 1 to index + dataArray.size(), one per element; for example, index 4
		// with three elements fills rows 5, 6 and 7.
		if (BomReplaceUtils.canBeReplacedByAllocation()) {
			String processValueType = BomReplaceUtils.getProcessValueType();
			DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(GROUPENTRY);

			for (int i = 1; i <= dataArray.size(); i++) {
				DynamicObject entryEntity = entryEntities.get(index + i);
				entryEntity.set("entryprono", mainRow.get("entryprono"));

				// 阶段
				entryEntity.set("prodstage", mainRow.get("prodstage"));
				entryEntity.set("groupstatgedesc", mainRow.get("groupstatgedesc"));
				entryEntity.set("stage", mainRow.get("stage"));

				// 用来标识BOM展开子行归属于BOM父项行的产品类型
				entryEntity.set("prodtype", mainRow.get("prodtype"));

				entryEntity.set("investproduct", mainRow.get("investproduct"));

				// 用来标识BOM展开子行归属于BOM父项行物料
				entryEntity.set("parentmat", mainRow.get("parentmat"));
				entryEntity.set("parentmatno", mainRow.get("parentmatno"));

				// 工序分配数据
				String processEntryId = mainRow.getString("proentryid");
				entryEntity.set("proentryid", processEntryId);

				// 实施B方案
				if (StringUtils.isNotBlank(processEntryId) && "B".equals(processValueType)) {
					entryEntity.set("tobeassignrate", BigDecimal.ZERO); // 比例=0
					entryEntity.set("assignnumerator", BigDecimal.ZERO); // 分配数量=0
					entryEntity.set("groupid", String.valueOf(IDGenerator.gen()));
					// 工序行用量 = 标准用量 * (1+损耗率)
					entryEntity.set("assignrate", entryEntity.get("fixscrap"));
					// 主物料用量 = 标准用量 * (1+损耗率)
					entryEntity.set("qtynumerator", entryEntity.get("entryqtynumerator"));
				}

				// 实施C方案
				else if ("C".equals(processValueType)) {
					// 按工序行号最小的工序设置阶段、工序版本、工序行号，分配数和比例均设置为0
					setValueByFirstProcess(entryEntity);
				}
			}
		}
	}


	// 获取最小行号的分录
	private void setValueByFirstProcess(DynamicObject newEntry) {
		// Reads the process entry "entryentity". With no rows, min yields null and the child stays
		// as it is; among equal process numbers the first row wins.
		DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("entryentity");
		DynamicObject targetObject = entryEntities.stream()
				.min(Comparator.comparing(dynamicObject -> dynamicObject.getInt("processno")))
				.orElse(null);
		if (targetObject != null) {
			newEntry.set("stage", targetObject.get("isstage")); // 阶段
			newEntry.set("proentryid", targetObject.get("id")); // 工序版本
			newEntry.set("prodstage", targetObject.get("prostatge")); // 制程阶段编码
			newEntry.set("entryprono", targetObject.get("processno")); // 工序行号
			newEntry.set("groupstatgedesc", targetObject.get("prostatgedesc")); // 制程阶段描述
			newEntry.set("tobeassignrate", BigDecimal.ZERO); // 比例=0
			newEntry.set("assignnumerator", BigDecimal.ZERO); // 分配数量=0
			newEntry.set("groupid", String.valueOf(IDGenerator.gen()));
			// 工序行用量 = 标准用量 * (1+损耗率)
			newEntry.set("assignrate", newEntry.get("fixscrap"));
			// 主物料用量 = 标准用量 * (1+损耗率)
			newEntry.set("qtynumerator", newEntry.get("entryqtynumerator"));
		}
	}

	/**
	 * Maps an operation key to its localized name for tips; any other key gives an empty string.
	 */
	private String getOpName(String opNumber) {
		if (StringUtils.equals(opNumber, "btn_delreplace")) {
			return ResManager.loadKDString("替代删除", "ProgrameReplacePlanEditPlugin_15", "mmc-fmm-formplugin",
					new Object[0]);
		} else if (StringUtils.equals(opNumber, "btn_resetreplace")) {
			return ResManager.loadKDString("重新替代", "ProgrameReplacePlanEditPlugin_14", "mmc-fmm-formplugin",
					new Object[0]);
		} else if (StringUtils.equals(opNumber, BTN_DEL)) {
			return ResManager.loadKDString("删行", "ProgrameReplacePlanEditPlugin_17", "mmc-fmm-formplugin",
					new Object[0]);
		}
		return "";
	}

	private void hideReplacementColumn() {
		// The three advanced-replacement columns are shown only when advanced replacement is on.
		if (!BomReplaceUtils.isAdvanceReplace()) {
			this.getView().setVisible(Boolean.FALSE, "entryrepbynum", "entrygrouprepclass",
					"entrykittingrepclass");
		}
	}

}
