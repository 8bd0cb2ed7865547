/*
 * Validates and supports substitute-material handling on the component entry grid of a BOM form.
 * beforeDoOperation acts as a gate for the delete, add-substitute, delete-substitute and
 * reset-substitute operations. It checks each selected row against the operation key and cancels
 * with a tip at the first row that fails; for delete it also widens the grid selection to the
 * related rows. Multi-selecting materials on a substitute row inserts more substitute rows below
 * it with rising priorities. doAddEntry and onNewReplaceRow fill extra fields on rows that the
 * inherited substitute logic creates, and many helpers (isEcoBom, isReplace, getSelectIndex and
 * others) come from BaseReplacePlanEditPlugin.
 */
package kd.mmc.fmm.formplugin.mftbom;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.mmc.fmm.business.bom.BomReplaceUtils;
import kd.mmc.fmm.common.util.CaptionUtils;

/**
 * Implements AfterF7SelectListener so that it can register itself on the entrymaterial field and
 * react after a multi-select material pick.
 */
public class MFTBOMReplacePlugin extends BaseReplacePlanEditPlugin implements AfterF7SelectListener {
    // 工具栏按钮:删除分录
    public static final String BTN_DEL = "deleteentry";
    // 分录字段 entry
    public static final String BOM_ENTRY = "entry";
    // 分录字段:行号 seq
    public static final String BOM_ENTRY_SEQ = "seq";
    // 分录字段:组件分录:类型 entrytype
    public static final String BOM_ENTRY_ENTRYTYPE = "entrytype";

    /**
     * Runs after every data bind, so the substitute control panels are hidden again each time the
     * form reloads its data.
     */
    @Override
    public void afterBindData(EventObject e) {
        //隐藏页面上无用字段
        hideReplacementField();
    }

    @Override
    public void registerListener(EventObject e) {
        // Calls the base registration first so that listeners registered by
        // BaseReplacePlanEditPlugin stay in place before the material listener is added.
        super.registerListener(e);
        ((BasedataEdit) this.getControl("entrymaterial")).addAfterF7SelectListener(this);//注册物料事件
    }

    /**
     * Dispatches on the source control's key; only entrymaterial is handled, and any other
     * basedata field that reports to this listener is ignored.
     */
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        BasedataEdit basedataEdit = (BasedataEdit) afterF7SelectEvent.getSource();
        if ("entrymaterial".equals(basedataEdit.getKey())) {
            afterMaterialSelect(afterF7SelectEvent);
        }
    }

    /**
     * 弹框物料多选后事件
     *
     * @param afterF7SelectEvent
     */
    private void afterMaterialSelect(AfterF7SelectEvent afterF7SelectEvent) {
        // All reads use the row the F7 was opened from. When that row is not a substitute part,
        // nothing further happens, so extra selected materials create no new rows here.
        IDataModel model = getModel();
        // 当前行索引
        int currentRowIndex = afterF7SelectEvent.getCurrentRowIndex();
        //是否替代件
        boolean isReplacementPart = (boolean) model.getValue("entryisreplace", currentRowIndex);
        if (isReplacementPart) {//只有是替代件才可以
            //获取当前的替代组 和 替代方案
            Long replacementPlanId = (Long) model.getValue("entryreplaceplan_id", currentRowIndex);
            String replacementGroupNo = (String) model.getValue("entryreplacegroup", currentRowIndex);
            //优先级从当前的最大优先级+1开始
            int maxPriority = getMaxPriority(replacementGroupNo);
            // beginInit mutes change events while the new rows are filled; endInit and the
            // explicit updateView that follow are what make the grid show them.
            model.beginInit();
            //循环多选的物料，从第一个开始，获取第二个物料
            for (int i = 1; i < afterF7SelectEvent.getListSelectedRowCollection().size(); i++) {
                // The loop starts at 1 because the first selected material lands in the current
                // row through the F7 itself; each further material goes directly below. For
                // example, with current row 5, three materials and a max priority of 3, rows 6 and
                // 7 are created with priorities 4 and 5.
                int targetRowIndex = currentRowIndex + i;
                // Passes the current row's plan id and group number, so every inserted row belongs
                // to the same substitute plan and group as the row being edited.
                initNewReplaceRow(targetRowIndex, replacementPlanId, replacementGroupNo);
                model.setValue("entryisreplace", true, targetRowIndex);
                model.setValue("reppriority", maxPriority + i, targetRowIndex);
            }
            model.endInit();
            // A refresh is needed because the values above were set while events were muted.
            this.getView().updateView(BOM_ENTRY);
        }
    }

    /**
     * 操作之前事件
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // The base class's operation handling runs before the row checks below.
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String key = operate.getOperateKey();
        // Only these four operation keys are validated here; every other operation passes through
        // this method unchanged.
        if (StringUtils.equals(key, BTN_DEL) || StringUtils.equals(key, "btn_addreplace")
                || StringUtils.equals(key, "btn_delreplace")
                || StringUtils.equals(key, "btn_resetreplace")) {// 操作类型的判断
            IFormView view = this.getView();
            IDataModel model = view.getModel();// 获取模型
            DynamicObjectCollection entryCol = model.getEntryEntity(BOM_ENTRY);// 分录数据集合
            EntryGrid entryGrid = (EntryGrid) this.getControl(BOM_ENTRY);
            // 当前选中分录行
            int[] index = this.getSelectIndex();

            // An empty selection cancels any of the four operations before any row is read.
            if (index.length < 1) {
                e.setCancel(true);
                view.showTipNotification(ResManager.loadKDString("请选择一条组件分录数据。",// Please select one component entry data.
                        "MFTBOMReplacePlugin_35", "mmc-fmm-formplugin", new Object[0]));
                return;
            }

            // The ECO flag is computed once and reused by the delete and add/reset checks inside
            // the loop.
            boolean isEcoBom = isEcoBom();

            // 待替换的替代明细行Key
            Set<String> selMulRepKeys = new HashSet<>(16);
            // 选中的待删除的组件分录
            Set<Integer> delSet = new HashSet<>(16);

            // BOM类型为组件选配且选项控制为单选
            if (index.length > 1 && (StringUtils.equals(key, "btn_addreplace")
                    || StringUtils.equals(key, "btn_resetreplace") || "newreplace".equals(key)) && isOpt()) {
                // For option-controlled BOMs, add or reset with more than one selected row is
                // refused outright, before any per-row check runs.
                e.setCancel(true);
                // 展开的选项子件只允许选中一条，不支持多行替代
                view.showTipNotification(ResManager.loadKDString(
                        "BOM类型为组件选配且选项控制为单选，只允许选择一行分录进行替代处理。",//The BOM type is the component selection and the option control is single selection, and only one row of scores is allowed to replace the processing.
                        "MFTBOMReplacePlugin_47", "mmc-fmm-formplugin", new Object[0]));
                return;
            }

            // Rows are checked in selection order, and most failures cancel and return at once, so
            // the tip names only the first offending row. delSet and selMulRepKeys gather values
            // across all iterations.
            for (int i = 0; i < index.length; i++) {
                DynamicObject entryObj = entryCol.get(index[i]);
                String seq = entryObj.getString(BOM_ENTRY_SEQ);
                String entrytype = entryObj.getString(BOM_ENTRY_ENTRYTYPE);

                String replacementGroupNo = entryObj.getString("entryreplacegroup");
                DynamicObject entryreplaceplan = (DynamicObject) entryObj.get("entryreplaceplan");
                // Delete branch: a row that passes the checks is added to delSet, and rows not
                // refused here are deleted together.
                if (StringUtils.equals(key, BTN_DEL)) {//工具栏删除按钮

                    // ECO变更后的行存在替代方案时，只能通过“替代删除”删除
                    if (isEcoBom && isAfterChange(entryObj)) {
                        // In an ECO document, an after-change row with a substitute group is
                        // refused. An after-change row without a group skips the isReplace check
                        // below and is queued for deletion.
                        if (StringUtils.isNotBlank(replacementGroupNo)) {
                            e.setCancel(true);
                            // 第“%s”行存在替代方案，请通过“替代删除”实施删除。
                            view.showTipNotification(
                                    String.format(ResManager.loadKDString("第“%s”行存在替代方案，请通过“替代删除”实施删除。",
                                    "MFTBOMReplacePlugin_44", "mmc-fmm-formplugin", new Object[0]), seq));
                            return;
                        }
                    } else if (isReplace(entryObj)) { // 删除选中的替代件，提示不允许删除
                        e.setCancel(true);
                        // 第“%s”行是替代件，请通过“替代删除”实施删除。
                        view.showTipNotification(String.format(ResManager
                                .loadKDString("第“%s”行是替代件，请通过“替代删除”实施删除。",
                                "MFTBOMReplacePlugin_41", "mmc-fmm-formplugin", new Object[0]), seq));
                        return;
                    }

                    // 多个分录一起删除
                    delSet.add(index[i]);
                }

                // Checks shared by add and reset: option-type components (entrytype B), rows
                // without material and rows with a non-positive quantity ratio are refused.
                if (StringUtils.equals(key, "btn_addreplace") || StringUtils.equals(key, "btn_resetreplace")) {
                    if ("B".equals(entrytype)) {// 选项类组件不允许设置替代
                        e.setCancel(true);
                        view.showTipNotification(ResManager.loadKDString("选项类组件，不允许设置替代。",
                                "MFTBOMReplacePlugin_50", "mmc-fmm-formplugin", new Object[0]));
                        return;
                    } else {
                        DynamicObject material = (DynamicObject) entryObj.get("entrymaterialid");
                        if (material == null) {// 物料为空不允许设置
                            e.setCancel(true);
                            view.showTipNotification(
                                    String.format(ResManager.loadKDString("组件分录：第“%s”行物料编码为空，不能实施替代。",
                                            "MFTBOMReplacePlugin_51", "mmc-fmm-formplugin", new Object[0]),
                                            seq));
                            return;
                        }

                        // 分子分母不能为0或小于0
                        BigDecimal bomMole = entryObj.getBigDecimal("entryqtynumerator");
                        BigDecimal bomDone = entryObj.getBigDecimal("entryqtydenominator");
                        // Both numerator and denominator must be strictly positive; for example,
                        // 1/0 or 0/1 is rejected.
                        if (bomMole.compareTo(BigDecimal.ZERO) <= 0 || bomDone.compareTo(BigDecimal.ZERO) <= 0) {
                            e.setCancel(true);
                            view.showTipNotification(String.format(ResManager.loadKDString(
                                    "组件分录：第“%s”行分子或分母为0，不允许进行替代。",
                                    "MFTBOMReplacePlugin_49", "mmc-fmm-formplugin", new Object[0]),
                                    seq));
                            return;
                        }

                        if (StringUtils.equals(key, "btn_addreplace")) { // 添加替代
                            // 有替代明细不允许添加替代，做清除替代后重新添加替代
                            if (entryreplaceplan != null) {
                                e.setCancel(true);
                                if (isEcoBom) {
                                    view.showTipNotification(String.format(ResManager.loadKDString(
                                            "组件分录：第“%s”行已经进行了替代设置，请通过“替代删除”后重新实施。",
                                            "MFTBOMReplacePlugin_43", "mmc-fmm-formplugin", new Object[0]),
                                            seq));
                                } else {
                                    view.showTipNotification(String.format(ResManager.loadKDString(
                                            "组件分录：第“%s”行已经进行了替代设置，请通过“重新替代设置”或“替代删除”后重新实施。",
                                            "MFTBOMReplacePlugin_34", "mmc-fmm-formplugin", new Object[0]),
                                            seq));
                                }

                                return;
                            } else {
                                // 没有替代方案但已有替代组，不允许添加替代
                                if (StringUtils.isNotEmpty(replacementGroupNo)) {
                                    e.setCancel(true);
                                    view.showTipNotification(ResManager.loadKDString(
                                            "第{0}行，已进行了“{1}”，请执行“{2}”后再重试。",
                                            "MFTBOMReplacePlugin_60", "mmc-fmm-formplugin", new Object[] {
                                            String.valueOf(seq),
                                            CaptionUtils.getOperationName(this.getModel().getDataEntityType(),"newreplace"),
                                            CaptionUtils.getOperationName(this.getModel().getDataEntityType(),"btn_delreplace") }));
                                    return;
                                }
                            }
                        } else if (StringUtils.equals(key, "btn_resetreplace")) { // 重新替代
                            // 没有替代方案
                            if (entryreplaceplan == null) {
                                // Reset needs an existing plan on the row.
                                e.setCancel(true);
                                view.showTipNotification(String.format(ResManager
                                        .loadKDString("组件分录：第“%s”行没有进行替代(替代方案为空)，不能进行重新替代。",
                                        "MFTBOMReplacePlugin_32", "mmc-fmm-formplugin", new Object[0]), seq));
                                return;
                            }
                            // 替代的物料不能进行重新添加替代
                            if (isReplace(entryObj)) {
                                e.setCancel(true);
                                view.showTipNotification(String.format(ResManager
                                        .loadKDString("组件分录：第“%s”行是替代件，只允许选择主物料数据进行重新替代。",
                                        "MFTBOMReplacePlugin_38", "mmc-fmm-formplugin", new Object[0]), seq));
                                return;
                            }

                            // Each selected row contributes its substitute key; once the set holds
                            // two distinct keys, the selection spans two groups. For example, rows
                            // keyed A, A, B are rejected at the third row.
                            selMulRepKeys.add(getEntryRepKeys(entryObj));
                            // 仅允许同一替代组做重新替代
                            if (selMulRepKeys.size() > 1) {
                                e.setCancel(true);
                                view.showTipNotification(String.format(ResManager.loadKDString(
                                        "组件分录：第“%s”行分录的替代组与其它分录的替代组不一致，请重新选择(每次只允许对一个替代组进行重新替代)。",
                                        "MFTBOMReplacePlugin_39", "mmc-fmm-formplugin", new Object[0]), seq));
                                return;
                            }
                        }

                        // ECO变更单添加和重新替代，只允许操作“新增”或“变更后”的行
                        if (isEcoBom && !isAddOrAfterChange(entryObj)) {
                            // In ECO mode, add and reset accept only rows whose mode is "new" or
                            // "after change", as judged by isAddOrAfterChange.
                            e.setCancel(true);
                            view.showTipNotification(
                                    String.format(ResManager.loadKDString("组件分录：第“%s”行行标识不是“新增”或“变更后”，不能实施替代。",
                                            "MFTBOMReplacePlugin_20", "mmc-fmm-formplugin", new Object[0]), seq));
                            return;
                        }

                    }
                }

                // Substitute-delete branch: every selected row must carry a group number, and ECO
                // documents add row-mode and group checks.
                if (StringUtils.equals(key, "btn_delreplace")) {// 替代删除

                    if (StringUtils.isEmpty(replacementGroupNo)) {
                        e.setCancel(true);
                        view.showTipNotification(String
                                .format(ResManager.loadKDString("组件分录：第“%s”行没有进行替代，不能进行替代删除。",
                                        "MFTBOMReplacePlugin_59", "mmc-fmm-formplugin", new Object[0]), seq));
                        return;
                    }

                    // Same ECO test as isEcoBom above, evaluated again for this branch.
                    if (isEcoBom()) {// ECO替代删除，只允许操作“新增”或“变更后”的行
                        if (!isAddOrAfterChange(entryObj)) {
                            e.setCancel(true);
                            view.showTipNotification(
                                    String.format(ResManager.loadKDString("组件分录：第“%s”行行标识不是“新增”或“变更后”，不能进行替代删除。",
                                            "MFTBOMReplacePlugin_30", "mmc-fmm-formplugin", new Object[0]), seq));
                            return;
                        }

                        // Only after-change rows undergo the group-consistency, substitute-part
                        // and before-change checks; "new" rows pass straight through.
                        if (isAfterChange(entryObj)) {
                            // Shares selMulRepKeys with the reset branch, but only one of the two
                            // branches runs for a given operation key, so the keys never mix.
                            selMulRepKeys.add(getEntryRepKeys(entryObj));
                            // 仅允许同一替代组做删除
                            if (selMulRepKeys.size() > 1) {
                                e.setCancel(true);
                                view.showTipNotification(String.format(ResManager.loadKDString(
                                        "组件分录：第“%s”行分录的替代组与其他分录的替代组不一致，请重新选择。每次只允许对一个替代组进行替代删除。",
                                        "MFTBOMReplacePlugin_42", "mmc-fmm-formplugin", new Object[0]), seq));
                                return;
                            }

                            // 不允许删除替代件
                            if (isReplace(entryObj)) {
                                e.setCancel(true);
                                view.showTipNotification(String.format(ResManager
                                        .loadKDString("组件分录：第“%s”行分录为替代件，不允许删除替代。",
                                        "MFTBOMReplacePlugin_46", "mmc-fmm-formplugin", new Object[0]), seq));
                                return;
                            }

                            // When the matching before-change row already had the same group
                            // number, the substitution existed before this change. Deletion is
                            // then refused if any substitute row of that group is present in the
                            // document.
                            DynamicObject beforeEntryObj = getBeforeEntry(entryObj);
                            String replaceGroupNo = entryObj.getString("entryreplacegroup");
                            if (beforeEntryObj != null
                                    && StringUtils.isNotBlank(beforeEntryObj.getString("entryreplacegroup"))
                                    && beforeEntryObj.getString("entryreplacegroup").equals(replaceGroupNo)) {
                                if (existReplaceEntry(entryObj)) {
                                    e.setCancel(true);
                                    view.showTipNotification(String.format(ResManager
                                                    .loadKDString("组件分录：第“%s”行分录为替代主料，但本变更单已存在相同替代方案的替代料数据，不允许进行替代删除。",
                                                    "MFTBOMReplacePlugin_48", "mmc-fmm-formplugin", new Object[0]),
                                            seq));
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            // getDelReplace returns 1-based row numbers of rows tied to the rows being deleted;
            // subtracting 1 turns them into grid indexes (seq 4 becomes index 3). The set drops
            // duplicates with rows already selected.
            if (StringUtils.equals(key, BTN_DEL)) {// 删除分录，且被删除的分录为需要被替代的分录，把其对应的替代数据也选中删除
                int[] delData = SetToInt(delSet);
                List<Integer> delIndexList = getDelReplace(delData, entryCol);
                for (Integer seq : delIndexList) {
                    delSet.add(seq - 1);
                }
                delData = SetToInt(delSet);
                // delSet is never empty here, because every delete iteration either returns or
                // adds a row. The operation is not cancelled, so it continues with the widened
                // grid selection.
                entryGrid.selectRows(delData, delData[0]);
            }
        }
    }

    /**
     * Appends messages instead of cancelling. All checks run, so one row can produce several
     * messages, and row numbers are shown 1-based (selectRow + 1).
     */
    @Override
    protected void onCheckReplaceNew(int selectRow, String operationName, List<String> errorMsgs) {
        IDataModel model = getModel();
        String componentType = (String) model.getValue("entrytype", selectRow);
        if ("B".equals(componentType)) {// 选项类组件不允许设置替代
            errorMsgs.add(ResManager.loadKDString("第{0}行，“{1}”等于“选项类”的数据不允许进行“{2}”。",
                    "MFTBOMReplacePlugin_54", "mmc-fmm-formplugin",
                    new Object[]{String.valueOf(selectRow + 1),
                            CaptionUtils.getFieldCaption(model.getDataEntityType(), "entrytype"), operationName }));
        }
        // 物料。物料为空不允许设置
        long materialId = (long) model.getValue("entrymaterial_id", selectRow);
        // A material id of 0 means the row has no material selected.
        if (materialId == 0) {
            errorMsgs.add(ResManager.loadKDString("第{0}行，“{1}”为空。",
                    "MFTBOMReplacePlugin_57", "mmc-fmm-formplugin",
                    new Object[]{String.valueOf(selectRow + 1),
                            CaptionUtils.getFieldCaption(model.getDataEntityType(), "entrymaterial") }));
        }
        // In ECO mode only entrymode values A and C pass; every other mode, including null, adds a
        // message.
        if (isEcoBom()) {
            String entryMode = (String) model.getValue("entrymode", selectRow);
            if (!"A".equals(entryMode) && !"C".equals(entryMode)) {
                errorMsgs.add(ResManager.loadKDString("第{0}行，只有“{1}”等于“新增”或者“变更后”才允许进行“{2}”。",
                        "MFTBOMReplacePlugin_58", "mmc-fmm-formplugin",
                        new Object[] {String.valueOf(selectRow + 1),
                                CaptionUtils.getFieldCaption(model.getDataEntityType(), "entrymode"), operationName }));
            }
        }
    }

    /**
     * Does nothing outside ECO documents. Inside, it ends init mode around setting acttime and
     * begins it again before returning.
     */
    @Override
    protected void onNewReplaceRow(int appendRow, int focusRow) {
        // 在添加替代新行上，补充生效时间
        if (isEcoBom()) {
            getModel().endInit();
            // 生效时间
            Date implTime = null;
            // When time is not carried, the time comes from the group's main rows: first the row
            // flagged entryisreplaceplanmm, otherwise the first main row in entry order. If the
            // group has no main row, acttime is set to null.
            if (!BomReplaceUtils.isTimeCarried()) {
                String replacementGroupNo = (String) getModel().getValue("entryreplacegroup", appendRow);
                // 分录数据集合
                DynamicObjectCollection entryEntities = getModel().getEntryEntity(BOM_ENTRY);
                // 同一替代组的主料分录行
                List<DynamicObject> list = entryEntities.stream().filter(entryEntity -> {
                    // The group number is read from the appended row, so the new row must already
                    // hold its group when this runs.
                    boolean isSame = replacementGroupNo.equals(entryEntity.getString("entryreplacegroup"));
                    boolean isReplacementPart = entryEntity.getBoolean("entryisreplace");
                    return isSame && !isReplacementPart;
                }).collect(Collectors.toList());
                // (1)优先取标记为替代方案主料的行的生效时间
                for (DynamicObject entryEntity : list) {
                    if (entryEntity.getBoolean("entryisreplaceplanmm")) {
                        implTime = entryEntity.getDate("entryvaliddate");
                        break;
                    }
                }
                // (2)取替代组中第一个组件行生效时间
                if (implTime == null && !list.isEmpty()) {
                    implTime = list.get(0).getDate("entryvaliddate");
                }

            } else {
                // When time is carried, the focused row's valid date is copied as is.
                implTime = (Date) getModel().getValue("entryvaliddate", focusRow);
            }

            // Sets acttime on the appended row, not on the focus row.
            getModel().setValue("acttime", implTime, appendRow);
            getModel().beginInit();
        }
    }

    /**
     * 是否存在已替代的数据
     * 
     * @param entryObj
     * @return
     */
    private boolean existReplaceEntry(DynamicObject entryObj) {
        // Scans the whole entry for any substitute part in the same group as entryObj. A blank
        // group always yields false.
        String replaceGroup = entryObj.getString("entryreplacegroup");
        if (StringUtils.isBlank(replaceGroup)) {
            return false;
        }
        DynamicObjectCollection entryCol = getModel().getEntryEntity(BOM_ENTRY);
        for (DynamicObject bomEntryObj : entryCol) {
            String replaceGroup2 = bomEntryObj.getString("entryreplacegroup");
            if (replaceGroup.equals(replaceGroup2) && isReplace(bomEntryObj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否是选项控制
     * 
     * @return boolean
     */
    private boolean isEntryOpt() {
        // Returns true only when the BOM type has configtype A, the header material has
        // configproperties "3", and optioncontrol is A; a missing value in any of them gives
        // false.
        IDataModel model = getModel();
        // 物料
        DynamicObject matObj = (DynamicObject) model.getValue("materialid");
        // BOM类型
        Object type = model.getValue("type");
        // 选项控制
        String optionCtl = model.getValue("optioncontrol") == null ? "" : model.getValue("optioncontrol").toString();
        // 是否是选项控制
        boolean isWriteOpt = false;
        // If the type field holds anything other than a DynamicObject, including null, the result
        // stays false.
        if (type instanceof DynamicObject) {
            String configType = ((DynamicObject) type).getString("configtype");
            if ("A".equals(configType) && matObj != null) {
                String configProp = matObj.getString("configproperties");
                if ("3".equals(configProp) && ("A".equals(optionCtl))) {
                    isWriteOpt = true;
                }
            }
        }
        return isWriteOpt;
    }

    /**
     * Fills process sequence, operation number and ECN on the new row at curIndex from the main
     * row, and marks the row as opt when isEntryOpt holds.
     */
    @Override
    public void doAddEntry(IDataModel model, int curIndex, DynamicObject bomEntryMainObj, DynamicObject repObj,
            DynamicObject mainObj, BigDecimal mole, BigDecimal done, int no, boolean isCalculate, int mainIndex,
            boolean isAdvRep, DynamicObject replacePlan) {
        // 从主料分录带出工序相关字段
        String entryprocessseq = bomEntryMainObj.getString("entryprocessseq");
        // 工序号
        String entryoperationnumber = bomEntryMainObj.getString("entryoperationnumber");
        // ECN
        DynamicObject entryecn = bomEntryMainObj.getDynamicObject("entryecn");
        // Values are copied as read, so blank or null fields on the main row are copied as blank
        // or null.
        model.setValue("entryprocessseq", entryprocessseq, curIndex);
        model.setValue("entryoperationnumber", entryoperationnumber, curIndex);
        model.setValue("entryecn", entryecn, curIndex);
        // 选项控制
        if (isEntryOpt()) {
            // 选配
            model.setValue("opt", true, curIndex);
        }
    }

    @Override
    public String getEntryEntity() {
        // Tells the base class which entry holds the component rows.
        return BOM_ENTRY;
    }

    @Override
    public String getEntryFullField() {
        // Gives the full entry path, "pdm_ecobom.entry" in ECO mode and "pdm_mftbom.entry"
        // otherwise.
        return (isEcoBom() ? "pdm_ecobom" : "pdm_mftbom") + "." + BOM_ENTRY;
    }

    /**
     * 隐藏控件面板
     */
    private void hideReplacementField() {
        // When advanced replacement is off, the three control panels are hidden; their keys are
        // the field names with the "_ctrl" suffix, for example "entryrepbynum_ctrl".
        if (!BomReplaceUtils.isAdvanceReplace()) {

            String controlPanelFieldSuffix = "_ctrl";
            getView().setVisible(Boolean.FALSE,
                    new String[] { "entryrepbynum" + controlPanelFieldSuffix, "entrygrouprepclass" + controlPanelFieldSuffix,
                            "entrykittingrepclass" + controlPanelFieldSuffix});
        }
    }
}
