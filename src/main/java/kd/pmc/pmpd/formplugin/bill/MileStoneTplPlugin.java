/*
 * Runs the edit form of a milestone planning template. Its tree entry holds milestone (A), WBS (B)
 * and task (C) rows, and the form keeps the predecessor and successor links between those rows
 * consistent in both directions. The header field structure limits which row types may be chosen,
 * and changing it after rows exist asks for confirmation before the tree is emptied. In
 * single-link mode each row stores one front task and one post task, as text plus an entry id, and
 * every edit on one side is mirrored onto the partner row. In multi-task mode a row's
 * pretasksubentry list is mirrored into the posttasksubentry list of each chosen predecessor. Row
 * ids become current positions through getEntryRows, and values needed across events are kept in
 * the page cache under keys such as lasttype, wbsname, wbsrow, delete and
 * deleteentry_prev_select_fronttaskidnew.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmpd.common.util.MileStoneTplUtils;

/**
 * 里程碑编制模板编辑插件
 * 
 */
public class MileStoneTplPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * 类型参数
     */
    protected static Map<String, LocaleString> ITEMSCAPTION = new HashMap<>();

    // 标准类型
    static {
        // Codes A, B and C are the biztype values used throughout the plugin: A rows carry
        // milestonename, B rows carry wbsname and may have children, and C rows carry taskname.
        // initEntryBizType builds the biztype drop-down from this map.
        ITEMSCAPTION.put("A", ResManager.getLocaleString("里程碑", "MileStoneTplPlugin_12", "mmc-fmm-formplugin"));
        ITEMSCAPTION.put("B", ResManager.getLocaleString("WBS", "MileStoneTplPlugin_9", "mmc-fmm-formplugin"));
        ITEMSCAPTION.put("C", ResManager.getLocaleString("任务", "MileStoneTplPlugin_13", "mmc-fmm-formplugin"));
    }

    /**
     * 注册的事件监听器
     * 
     */
    @Override
    public void registerListener(EventObject e) {
        // Row clicks on the tree drive entryRowClick, which re-locks fields for the clicked row.
        // Clicks on the text fields below are routed to beforeClick, which opens the task picker
        // for fronttask, posttask and fronttasknew.
        super.registerListener(e);

        // 表格行点击事件
        EntryGrid entryGrid = this.getControl("treeentryentity");
        entryGrid.addRowClickListener(this);

        // 前置任务文本框
        TextEdit fronttask = this.getControl("fronttask");
        fronttask.addClickListener(this);

        // 后置任务文本框
        TextEdit posttask = this.getControl("posttask");
        posttask.addClickListener(this);

        TextEdit fronttasknew = this.getControl("fronttasknew");
        fronttasknew.addClickListener(this);

        TextEdit posttasknew = this.getControl("posttasknew");
        posttasknew.addClickListener(this);

        // 标准里程碑基础资料
        BasedataEdit standardMile = this.getControl("standardmile");
        // The F7 listeners let beforeF7Select narrow the lists shown for standardmile and
        // standardtask before they open.
        standardMile.addBeforeF7SelectListener(this);

        // 标准任务基础资料
        BasedataEdit standardTask = this.getControl("standardtask");

        standardTask.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }
    
    /**
     * Switches between the two link layouts. Single mode shows the one-to-one front fields and
     * hides the flexpanelap_task panel; multi-task mode does the reverse.
     */
    private void setMulTaskModelShow(boolean isMilestoneMulTask) {
        if(!isMilestoneMulTask) {
            this.getView().setVisible(false, "flexpanelap_task");
            this.getView().setVisible(true, "fronttask","frontrelation","frontdelay");

        }else {
            this.getView().setVisible(true, "flexpanelap_task");
            this.getView().setVisible(false, "fronttask","frontrelation","frontdelay");

        }
        
    }
    /**
     * 数据绑定后事件
     * 
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Expands the whole tree so every level is visible. It then rebuilds the biztype choices
        // from the saved structure and picks the link layout from
        // MileStoneTplUtils.isMilestoneMulTask.
        TreeEntryGrid entryGrid = this.getControl("treeentryentity");
        entryGrid.setCollapse(false);
        this.initEntryBizType();
        
        boolean isMilestoneMulTask = MileStoneTplUtils.isMilestoneMulTask();
        setMulTaskModelShow(isMilestoneMulTask);
        
    }

    /**
     * 字段回传前事件
     * 
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String key = e.getKey();

        // 模板结构框字段
        if ("structure".equals(key)) {
            this.showConfirmWhenStructureChanged(e, key);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        // 模板结构框字段
        if ("structure".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 选择了确认，此时传ctx中保存的值
                String customVaule = messageBoxClosedEvent.getCustomVaule();
                // Setting the value now fires propertyChanged for structure, which runs
                // groupChanged and empties the tree.
                this.getModel().setValue("structure", customVaule);
            } else {
                // Any other answer redraws the field, so the client shows the unchanged model
                // value again.
                this.getView().updateView("structure");
            }
        }
    }

    /**
     * 属性值改变监听器
     * 
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 获取改变的属性
        String name = e.getProperty().getName();

        // 获取改变的信息
        ChangeData changeData = e.getChangeSet()[0];
        // Only the first change record is read. For subentry fields such as fronttaskidnew, its
        // row index points into the subentry, so the multi-task helpers find the tree row through
        // the current row index instead.
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();

        int rowIndex = changeData.getRowIndex();

        if (StringUtils.equals("biztype", name)) {
            // Fields are re-locked and the old type's data is cleared first. The new type is then
            // remembered so the next inserted row defaults to it.
            this.bizTypeChanged(oldValue, newValue, rowIndex);
            // 记录最后的业务类型
            this.setLastEntryType(newValue.toString());
        } else if (StringUtils.equals("wbsname", name)) {
            this.wbsNameChanged(oldValue, newValue, rowIndex);

        } else if (StringUtils.equals("milestonename", name)) {
            this.mileStoneNameChanged(oldValue, newValue, rowIndex);

        } else if (StringUtils.equals("taskname", name)) {
            this.taskNameChanged(oldValue, newValue, rowIndex);

        } else if (StringUtils.equals("fronttask", name)) {
            // Clearing a front task must also clear the partner's back link, because the old front
            // row's posttask pointed at this row. Example: row 2 had fronttaskid 11 at row 0;
            // blanking row 2 empties posttask and posttaskid on row 0, then zeroes fronttaskid
            // here.
            if (StringUtils.isBlank(newValue)) {
                Object oldId = this.getModel().getValue("fronttaskid", rowIndex);
                Integer oldRow = this.getEntryRows().get(oldId.toString());
                // Skips a link that points back to this same row, and a position that no longer
                // exists in the tree.
                if (oldRow != null && oldRow != rowIndex && oldRow.intValue() < this.getModel().getEntryRowCount("treeentryentity")) {
                    // 置空原记录后置
                    this.getModel().setValue("posttaskid", 0L, oldRow.intValue());
                    this.getModel().setValue("posttask", null, oldRow.intValue());
                }
                this.getModel().setValue("fronttaskid", 0, rowIndex);

            }

        } else if (StringUtils.equals("posttask", name)) {
            // Mirror of the fronttask case: the old post row loses its fronttask link before this
            // row's posttaskid is zeroed.
            if (StringUtils.isBlank(newValue)) {
                Object oldId = this.getModel().getValue("posttaskid", rowIndex);
                Integer oldRow = this.getEntryRows().get(oldId.toString());
                if (oldRow != null && oldRow != rowIndex && oldRow.intValue() < this.getModel().getEntryRowCount("treeentryentity")) {
                    // 清除数据
                    this.getModel().setValue("fronttaskid", 0L, oldRow.intValue());
                    this.getModel().setValue("fronttask", null, oldRow.intValue());
                }
                this.getModel().setValue("posttaskid", 0, rowIndex);

            }

        } else if (StringUtils.equals("wbstype", name)) {
            // wbstype belongs only to WBS rows, so a value set on any other type is cleared again.
            String bizType = (String) this.getModel().getValue("biztype", rowIndex);
            if (!StringUtils.equals("B", bizType)) {
                this.getModel().setValue("wbstype", null, rowIndex);
            }

        } else if (StringUtils.equals("structure", name)) {
            this.groupChanged();

        } else if (StringUtils.equals("standardmile", name)) {
            // Picking a standard milestone fills milestonename from its name, falling back to its
            // number when the name is empty. That set in turn fires the milestonename branch.
            DynamicObject standardMile = (DynamicObject)getModel().getValue("standardmile",rowIndex);
            if(standardMile!=null) {
                String rowName = StringUtils.isEmpty(standardMile.getString("name"))? standardMile.getString("number"):standardMile.getString("name");
                this.getModel().setValue("milestonename", rowName,rowIndex);
            }

        } else if (StringUtils.equals("standardtask", name)) {

            // The standard task's name goes into wbsname on a WBS row and into taskname on any
            // other type. taskNameChanged then blanks taskname again unless the row is a task.
            DynamicObject standardTask = (DynamicObject)getModel().getValue("standardtask",rowIndex);
            if(standardTask!=null) {
                String bizType = getBizType(rowIndex);
                String rowName = StringUtils.isEmpty(standardTask.getString("name"))? standardTask.getString("number"):standardTask.getString("name");
                if(StringUtils.equals("B", bizType)) {
                    this.getModel().setValue("wbsname", rowName,rowIndex);
                }
                else {
                    this.getModel().setValue("taskname", rowName,rowIndex);
                } 
            }
        //如果改变了前置任务关系或延迟，那么后置任务延迟同步
        }else if(StringUtils.equals("frontrelation", name)||StringUtils.equals("frontdelay", name)) {
            // Keeps the relation and delay on the front row's post side equal to this row's front
            // side.
            this.updatePostTask(rowIndex);
        //如果改变了后置任务关系或延迟，那么前置任务延迟同步    
        }else if(StringUtils.equals("postrelation", name)||StringUtils.equals("postdelay", name)) {
            this.updateFrontTask(rowIndex);
        }

        // 多前置任务模式下的前置任务明细字段
        switch (name) {
            case "fronttasknew":
                // There is no break after this case, so a change of fronttasknew always continues
                // into the fronttaskidnew handling with the text old and new values. A blank text
                // first zeroes fronttaskidnew, which raises its own change event.
                if (StringUtils.isBlank(newValue)) {
                    this.getModel().setValue("fronttaskidnew", 0, rowIndex);
                }
            case "fronttaskidnew":
                // 前置任务分录Id变化，同步调整后置任务明细
                Set<Object> oldValueSet = new HashSet<>(16);
                oldValueSet.add(oldValue);
                Set<Object> newValueSet = new HashSet<>(16);
                newValueSet.add(newValue);
                this.frontTaskEntryIdNewChanged(oldValueSet, newValueSet, rowIndex);
                break;
            case "frontrelationnew":// 关系和延期 单行去改
            case "frontdelaynew":
                // Relation and delay are copied to the one matching posttasksubentry row of the
                // chosen predecessor.
                this.updatePostTaskNew(oldValue, newValue, rowIndex);
                break;
        }
    }

    /**
     * 前置任务改变后，移除旧前置任务中的后置任务明细，并在新前置任务中添加
     *
     * @param rowIndex
     */
    private void frontTaskEntryIdNewChanged(Set<Object> oldFrontTaskEntryIdObjSet, Set<Object> newValueObj,
                                            int rowIndex) {
        // The tree row comes from the current row rather than rowIndex, which is a subentry
        // position. entryId is the successor whose back references are maintained.
        int row = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", row);
        Long entryId = (Long)entry.getLong("id");

        // Old references are removed before new ones are added, so re-selecting the same
        // predecessor ends with exactly one reference. afterSubFrontEntryDeleteRow passes null for
        // the new ids to request removal only.
        if (CollectionUtils.isNotEmpty(newValueObj)) {

            Map<String, Integer> entryRowsMap = this.getEntryRows();

            this.removePoskTaskSubEntry(oldFrontTaskEntryIdObjSet, entryId);

            this.addPostTaskSubEntry(newValueObj, entry, entryRowsMap);
        } else {
            //选空 批量删除后置任务引用
            this.removePoskTaskSubEntry(oldFrontTaskEntryIdObjSet, entryId);
        }

    }

    /**
     * 前置任务改动，后置任务及后置任务明细做调整
     *
     * @param newValueObj
     * @param entry
     * @param entryRowsMap
     */
    private void addPostTaskSubEntry(Set<Object> newValueObj, DynamicObject entry, Map<String, Integer> entryRowsMap) {
        // Does nothing unless there are ids, a successor row and a position map. For each
        // predecessor id found in the map, the successor is appended to that row's
        // posttasksubentry only when no existing subentry already carries its id, so the list
        // never holds duplicates.
        if (CollectionUtils.isNotEmpty(newValueObj) && null != entry && null != entryRowsMap) {
            Long entryId = (Long)entry.getLong("id");
            for (Object newValue : newValueObj) {
                String selectEntryId = String.valueOf(newValue);
                // Ids that match no tree row, such as 0 after a clear, are skipped.
                Integer frontRow = entryRowsMap.get(selectEntryId);
                if (null != frontRow) {
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity",
                            frontRow);
                    DynamicObjectCollection newRowposttasksubentrys = entryRowEntity
                            .getDynamicObjectCollection("posttasksubentry");

                    Set<Long> posttaskidnewSet = new HashSet<>(16);
                    for (DynamicObject newRowposttasksubentry : newRowposttasksubentrys) {
                        posttaskidnewSet.add((Long)newRowposttasksubentry.getLong("posttaskidnew"));
                    }

                    if (!posttaskidnewSet.contains(entryId)) {
                        DynamicObject addedNew = newRowposttasksubentrys.addNew();
                        // The shown name prefers taskname and falls back to milestonename,
                        // covering the two types that can be linked.
                        String taskName = StringUtils.isEmpty(entry.getString("taskname")) ? entry.getString("milestonename") : entry.getString("taskname");
                        addedNew.set("posttasknew", taskName);
                        addedNew.set("posttaskidnew", entry.getPkValue());

                    }
                }
            }
            // The subentry was changed directly on the data object, so the grid is refreshed
            // explicitly.
            this.getView().updateView("posttasksubentry");
        }

    }

    /**
     * 后置任务关系引用删除(旧前置任务的posttasksubentry中posttaskidnew为当前分录的，删除)
     *
     * @param oldFrontTaskEntryIdObjSet
     * @param entryId
     */
    private void removePoskTaskSubEntry(Set<Object> oldFrontTaskEntryIdObjSet, Long entryId) {
        // Scans every tree row whose id is in the given set and drops the posttasksubentry rows
        // whose posttaskidnew equals entryId. Example: removing successor 11 from predecessor 22
        // deletes the subentry on row 22 that holds 11.
        if (CollectionUtils.isNotEmpty(oldFrontTaskEntryIdObjSet)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection treeentrys = dataEntity
                    .getDynamicObjectCollection("treeentryentity");
            //前置任务遍历
            for (DynamicObject treeentry : treeentrys) {
                //前置的id
                Long aLong = (Long)treeentry.getLong("id");
                if (oldFrontTaskEntryIdObjSet.contains(aLong)) {// 旧的前置任务
                    // Matches are collected first and removed after the loop, so the loop never
                    // walks a collection it is shrinking.
                    Set<DynamicObject> removePostTaskSubEntrySet = new HashSet<DynamicObject>(16);
                    DynamicObjectCollection posttasksubentrys = treeentry
                            .getDynamicObjectCollection("posttasksubentry");
                    for (DynamicObject oldRowPosttasksubentry : posttasksubentrys) {
                        Long aaLong = (Long)oldRowPosttasksubentry.getLong("posttaskidnew");
                        if (aaLong.equals(entryId)) {
                            removePostTaskSubEntrySet.add(oldRowPosttasksubentry);
                        }
                    }
                    if (removePostTaskSubEntrySet.size() > 0) {
                        posttasksubentrys.removeAll(removePostTaskSubEntrySet);
                    }
                }
            }
            // The direct edits on the data entity are pushed into the model cache so later reads
            // see them.
            this.getModel().updateCache();
        }
    }

    /**
     * 如果改变了前置任务关系或延迟，那么后置任务延迟同步
     *
     * @param rowIndex
     */
    private void updatePostTaskNew(Object oldValue, Object newValue, int rowIndex) {
        // Finds the predecessor chosen in the current pretasksubentry row, then locates that
        // predecessor's tree row. It copies this subentry's relation and delay into the
        // predecessor's posttasksubentry row that points back at the current tree row. postRow
        // therefore holds the predecessor's position.
        int row = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", row);
        Long entryId = (Long)entry.getLong("id");

        Object value = this.getModel().getValue("fronttaskidnew", rowIndex);
        if (value != null) {
            Integer postRow = this.getEntryRows().get(value.toString());
            if (postRow != null) {
                Object relation = this.getModel().getValue("frontrelationnew", rowIndex);
                Object delay = this.getModel().getValue("frontdelaynew", rowIndex);

                DynamicObject postEntry = this.getModel().getEntryRowEntity("treeentryentity",
                        postRow);
                DynamicObjectCollection posttasksubentrys = postEntry
                        .getDynamicObjectCollection("posttasksubentry");

                for (DynamicObject posttasksubentry : posttasksubentrys) {
                    Long fronttaskidnew = (Long)posttasksubentry.getLong("posttaskidnew");
                    if (fronttaskidnew.equals(entryId)) {
                        posttasksubentry.set("postrelationnew", relation);
                        posttasksubentry.set("postdelaynew", delay);
                    }
                }
                this.getView().updateView("posttasksubentry");
            }
        }

    }

    /**
     * Copies the four front fields and four post fields between a row's single-link fields and row
     * 0 of the subentry owning each matching "new" field. Type A copies single into subentry, type
     * B copies back, and other codes do nothing. The copies sit between beginInit and endInit, so
     * they are made as initialization rather than as edits.
     */
    private void synEntryDateOne2One(int rowIndex, String type) {
        Set<String> copyFieldsFrontMap = new HashSet<>(16);
        copyFieldsFrontMap.add("fronttask");
        copyFieldsFrontMap.add("fronttaskid");
        copyFieldsFrontMap.add("frontrelation");
        copyFieldsFrontMap.add("frontdelay");

        Set<String> copyFieldsPostMap = new HashSet<>(16);
        copyFieldsPostMap.add("posttask");
        copyFieldsPostMap.add("posttaskid");
        copyFieldsPostMap.add("postrelation");
        copyFieldsPostMap.add("postdelay");

        switch (type) {
            case "A":
                this.getModel().beginInit();
                for (String s : copyFieldsFrontMap) {
                    this.getModel().setValue(s + "new", this.getModel().getValue(s, rowIndex), 0, rowIndex);
                }
                for (String s : copyFieldsPostMap) {
                    this.getModel().setValue(s + "new", this.getModel().getValue(s, rowIndex), 0, rowIndex);
                }
                this.getModel().endInit();
                break;
            case "B":
                this.getModel().beginInit();
                for (String s : copyFieldsFrontMap) {
                    this.getModel().setValue(s, this.getModel().getValue(s + "new", 0, rowIndex), rowIndex);
                }
                for (String s : copyFieldsPostMap) {
                    this.getModel().setValue(s, this.getModel().getValue(s + "new", 0, rowIndex), rowIndex);
                }
                this.getModel().endInit();
                break;
        }

    }

    /**
     * 表格行点击事件监听器
     * 
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Clicks on other grids are ignored, and row -1 means no data row was hit.
        Control source = (Control)evt.getSource();
        String key = source.getKey();

        // 表格
        if (StringUtils.equals("treeentryentity", key)) {
            int row = evt.getRow();
            if (row == -1) {
                return;
            }

            String bizType = (String)this.getModel().getValue("biztype", row);
            // Field locks are set per row, so they are re-applied to the clicked row from its
            // type.
            this.setLockFields(bizType, row);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
            // biztype stays editable only when TreeEntryProp.canDeleteTreeEntryRows accepts this
            // single row; otherwise the type is locked.
            boolean isChild = TreeEntryProp.canDeleteTreeEntryRows(entryEntity, new int[] {row});
            this.getView().setEnable(isChild, row, "biztype");
        }
    }

    /**
     * 操作执行前事件
     * 
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();

        // Standard entry operations go to before-handlers, and insertentry can be cancelled there.
        if (StringUtils.equals("insertentry", operateKey)) {
            this.beforeInsertEntry(args);
        } else if (StringUtils.equals("newentry", operateKey)) {
            this.beforeNewEntry(args);
        } else if (StringUtils.equals("deleteentry", operateKey)) {
            this.beforeDeleteEntry(args);
        }

        switch (operateKey) {
            case "deleteentry_prev":
                // 把删除前置任务的ID记录一下 拼接字符串
                Set<Long> selectSet = new HashSet<>(16);
                EntryGrid entryGrid = this.getView().getControl("pretasksubentry");

                for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
                    int index = entryGrid.getSelectRows()[i];
                    DynamicObject entryDym = this.getModel().getEntryRowEntity("pretasksubentry", index);
                    if (null != entryDym) {
                        selectSet.add((Long)entryDym.getLong("fronttaskidnew"));
                    }
                }
                String joinInfo = String.join(",",
                        selectSet.stream().map(String::valueOf).toArray(String[]::new));
                this.getPageCache().put("deleteentry_prev_select_fronttaskidnew", joinInfo);

                break;
            case "newentry_prev":
                this.dealPreTask(args);
                break;
        }
    }

    private void dealPreTask(BeforeDoOperationEventArgs args) {
        // 是否选中一行“模版明细”
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        // Adding a predecessor needs exactly one selected tree row. A null selection leaves the
        // operation alone, and any other count cancels it with a tip.
        int[] selectRows = entryGrid.getSelectRows();
        // 未选中
        if (Objects.isNull(selectRows)) {
            return;
        }
        // 未选中一行
        if (selectRows.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行“模板明细”。",
                    "MileStoneTplPlugin_15", "mmc-fmm-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // 取最后一行
        int selectRow = selectRows[selectRows.length - 1];
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        DynamicObject entry = entryEntity.get(selectRow);
        // 类型
        String bizType = entry.getString("biztype");
        // WBS不能分配前置任务
        if (StringUtils.equals(bizType, "B")) {
            this.getView().showTipNotification(ResManager.loadKDString("WBS无法分配前置任务。", "MileStoneTplPlugin_16",
                    "mmc-fmm-formplugin", new Object[0]));

            args.setCancel(true);
        }
    }

    /**
     * 新增行添加监听器
     * 
     */
    @Override
    public void beforeAddRow(BeforeAddRowEventArgs e) {
        super.beforeAddRow(e);
    }

    /**
     * 后置事件监听
     * 
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // insertentry and deleteentry read what their before-handlers put in the page cache.
        // insert builds its row here, with no before step.
        if (StringUtils.equals("insertentry", operateKey)) {
            this.afterInsertEntry(args);
        } else if (StringUtils.equals("newentry", operateKey)) {
            this.afterNewEntry(args);
        } else if (StringUtils.equals("deleteentry", operateKey)) {
            this.afterDeleteEntry(args);
        } else if (StringUtils.equals("insert", operateKey)) {
            this.afterInsertRow(args);
        }

        switch (operateKey) {
            case "deleteentry_prev":
                // Removes the current row from the posttasksubentry of each deleted predecessor.
                this.afterSubFrontEntryDeleteRow(args);
                break;
        }
    }

    private void afterSubFrontEntryDeleteRow(AfterDoOperationEventArgs args) {
        // A missing or blank cache entry means no predecessor ids were captured, so nothing is
        // done.
        String s = this.getPageCache().get("deleteentry_prev_select_fronttaskidnew");
        if (StringUtils.isNotBlank(s)) {
            String[] parts = s.split(",");
            Set<Object> selectSet = new HashSet<>(16);
            for (String part : parts) {
                selectSet.add( Long.valueOf(part));
            }
            // No new ids are given, so only back references to the current tree row are removed.
            this.frontTaskEntryIdNewChanged(selectSet, null, 0);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        // 点击事件
        Control source = (Control)evt.getSource();
        String key = source.getKey();

        // 前置任务和后置任务
        Set<String> set = new HashSet<>(16);
        set.add("fronttask");
        set.add("posttask");
        set.add("fronttasknew");

        if (set.contains(key)) {
            // 任务选择界面
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("pmpd_select_task");

            // The picker receives only eligible rows, as name and entryid pairs built by
            // createParams.
            List<Map<String, Object>> params = this.createParams();

            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
            formShowParameter.setCustomParam("params", params);

            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();

        // 前置任务和后置任务
        if (StringUtils.equals("fronttask", actionId) || StringUtils.equals("posttask", actionId)) {
            Map returnData = (Map)evt.getReturnData();
            if (returnData == null) {
                return;
            }
            String name = (String)returnData.get("name");
            // entryid, sent to the picker as a long, is read as text and used directly as a getEntryRows key.
            String id = String.valueOf(returnData.get("entryid"));

            int row = this.getModel().getEntryCurrentRowIndex("treeentryentity");
            DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", row);

            if ("fronttask".equals(actionId)) {
                // 后置任务Id
                Long postTaskId = (Long)this.getModel().getValue("posttaskid", row);
                // A task already set as this row's successor cannot also be its predecessor, so
                // the tip is shown and nothing changes.
                if (StringUtils.equals(postTaskId.toString(), id)) {
                    // 判断后置任务是否相同
                    this.getView().showTipNotification(ResManager.loadKDString("后置任务不可与前置任务相同。",
                            "MileStoneTplPlugin_6", "mmc-fmm-formplugin", new Object[0]));
                    return;
                }
                // The previous front row drops its post link when it still points at this row.
                Object prevFrontId = this.getModel().getValue("fronttaskid", row);
                Integer prevFrontRow = this.getEntryRows().get(prevFrontId.toString());
                if (prevFrontRow != null && prevFrontRow != row && String.valueOf(
                        this.getModel().getValue("posttaskid", prevFrontRow.intValue())).equals(entry.getPkValue().toString())) {
                    this.getModel().setValue("posttaskid", 0L, prevFrontRow.intValue());
                    this.getModel().setValue("posttask", null, prevFrontRow.intValue());
                }
                this.getModel().setValue("fronttask", name, row);
                // 前置任务Id
                this.getModel().setValue("fronttaskid", id, row);

                // Example: row 0 (id 11) picks id 22 at row 1 as its front task. If row 1's
                // posttaskid was 33 at row 2, row 2's fronttask is cleared. Row 1 then gets row
                // 0's name as posttask and 11 as posttaskid.
                Integer frontRow = this.getEntryRows().get(id);
                if (frontRow != null) {
                    Object oldId = this.getModel().getValue("posttaskid", frontRow.intValue());
                    Integer oldRow = this.getEntryRows().get(oldId.toString());
                    // A stale back link on another row is cleared; if it already points to this
                    // row, there is nothing to clear.
                    if (oldRow != null && oldRow != row) {
                        // 清除数据
                        this.getModel().setValue("fronttaskid", 0L, oldRow.intValue());
                        this.getModel().setValue("fronttask", null, oldRow.intValue());
                    }

                    String taskName = StringUtils.isEmpty(entry.getString("taskname"))
                            ? entry.getString("milestonename")
                            : entry.getString("taskname");
                    // 后置任务名称
                    this.getModel().setValue("posttask", taskName, frontRow.intValue());
                    // 后置任务Id
                    this.getModel().setValue("posttaskid", entry.getPkValue(), frontRow.intValue());
                }

            } else {
                // 前置任务Id
                Long frontTaskId = (Long)this.getModel().getValue("fronttaskid", row);

                // The same check in reverse: the chosen successor must differ from this row's
                // predecessor.
                if (StringUtils.equals(frontTaskId.toString(), id)) {
                    // 判断后置任务是否相同
                    this.getView().showTipNotification(ResManager.loadKDString("后置任务不可与前置任务相同。",
                            "MileStoneTplPlugin_7", "mmc-fmm-formplugin", new Object[0]));
                    return;
                }
                this.getModel().setValue("posttask", name, row);
                this.getModel().setValue("posttaskid", id, row);

                // Mirror of the front case: the chosen successor's old predecessor loses its link,
                // and the successor points back here.
                Integer postRow = this.getEntryRows().get(id);
                if (postRow != null) {
                    Object oldId = this.getModel().getValue("fronttaskid", postRow.intValue());
                    Integer oldRow = this.getEntryRows().get(oldId.toString());
                    if (oldRow != null && oldRow != row) {
                        // 清除数据
                        this.getModel().setValue("posttaskid", 0L, oldRow.intValue());
                        this.getModel().setValue("posttask", null, oldRow.intValue());
                    }
                    String taskName = StringUtils.isEmpty(entry.getString("taskname"))
                            ? entry.getString("milestonename")
                            : entry.getString("taskname");
                    // 前置任务名称
                    this.getModel().setValue("fronttask", taskName, postRow.intValue());

                    // 前置任务Id
                    this.getModel().setValue("fronttaskid", entry.getPkValue(), postRow.intValue());
                }
            }
        }
        // fronttasknew
        else if (StringUtils.equals("fronttasknew", actionId)) {
            Map returnData = (Map)evt.getReturnData();
            if (returnData == null) {
                return;
            }
            String selectEntryName = (String)returnData.get("name");
            // In a multi-task pick, the chosen id is rejected when this row already lists it as a
            // successor in posttasksubentry. Otherwise it is written into the current
            // pretasksubentry row, and the resulting fronttaskidnew change updates the
            // predecessor's successor list.
            String selectEntryId = String.valueOf(returnData.get("entryid"));
            //获取当前行后置任务明细，其中含前置任务信息
            int row = this.getModel().getEntryCurrentRowIndex("treeentryentity");
            DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", row);
            DynamicObjectCollection posttasksubentrys = entry
                    .getDynamicObjectCollection("posttasksubentry");
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject posttasksubentry : posttasksubentrys) {
                set.add((Long)posttasksubentry.getLong("posttaskidnew"));
            }
            //重复选择前置任务
            if (set.contains(Long.parseLong(selectEntryId))) {
                this.getView().showTipNotification(ResManager.loadKDString("后置任务不可与前置任务相同。",
                        "MileStoneTplPlugin_6", "mmc-fmm-formplugin", new Object[0]));
                return;
            }
            // The values go to the current pretasksubentry row.
            int subRow = this.getModel().getEntryCurrentRowIndex("pretasksubentry");
            this.getModel().setValue("fronttasknew", selectEntryName, subRow);
            this.getModel().setValue("fronttaskidnew", selectEntryId, subRow);

        }
    }

    /**
     * 前置任务关系或延迟改变时，同步更新后置任务
     * 
     * @param rowIndex
     */
    private void updatePostTask(int rowIndex) {
        // 前置任务Id
        Object value = this.getModel().getValue("fronttaskid", rowIndex);
        // An id with no matching tree row finds no position, so nothing is copied.
        if (value != null) {
            Integer row = this.getEntryRows().get(value.toString());
            if (row != null) {
                Object relation = this.getModel().getValue("frontrelation", rowIndex);
                Object delay = this.getModel().getValue("frontdelay", rowIndex);
                // Writing to the partner's post fields fires the postrelation/postdelay branch on
                // that row.
                this.getModel().setValue("postrelation", relation, row.intValue());
                this.getModel().setValue("postdelay", delay, row.intValue());
            }
        }

    }

    /**
     * 后置任务关系或延迟改变时，同步更新前置任务
     * 
     * @param rowIndex
     */
    private void updateFrontTask(int rowIndex) {
        // 后置任务Id
        Object value = this.getModel().getValue("posttaskid", rowIndex);
        if (value != null) {
            // Mirror of updatePostTask: the successor row's front relation and delay follow this
            // row's post side.
            Integer row = this.getEntryRows().get(value.toString());
            if (row != null) {
                Object relation = this.getModel().getValue("postrelation", rowIndex);
                Object delay = this.getModel().getValue("postdelay", rowIndex);
                this.getModel().setValue("frontrelation", relation, row.intValue());
                this.getModel().setValue("frontdelay", delay, row.intValue());

            }
        }
    }

    /**
     * 获取所有条目的行号
     */
    private Map<String, Integer> getEntryRows() {
        // Maps each tree row's primary key, as a string, to its current position. The map is built
        // fresh on every call because inserts and deletes shift positions. String keys let ids
        // from callbacks and from getValue(...).toString() look up alike.
        Map<String, Integer> entryRows = new HashMap<>(8);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            entryRows.put(entryEntity.get(i).getPkValue().toString(), i);
        }

        return entryRows;
    }

    /**
     * 添加行事件监听器
     * 
     */
    private void afterInsertRow(AfterDoOperationEventArgs args) {

        // Handles the insert operation; with an empty tree there is no current row to attach to.
        int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");

        if (entryRowCount == 0) {
            return;
        }

        // 当前行
        int rowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");

        // 如果是根节点
        long pid = (long)this.getModel().getValue("pid", rowIndex);
        // pid 0 marks a root row. For a root, the new row is added with appendEntryRow at the
        // current row. Otherwise the parent's position is looked up by pid and batchInsertEntryRow
        // adds one row there.
        if (pid == 0) {
            // 如果选中根节点，直接新增
            int[] newRowIndex = this.getModel().appendEntryRow("treeentryentity", rowIndex, 1);
            this.getModel().setValue("biztype", this.getLastEntryType(), newRowIndex[0]);
            this.setLockFields(this.getLastEntryType(), newRowIndex[0]);

        } else {
            // 否则增加子节点
            Map<String, Integer> entryRows = this.getEntryRows();

            Integer parentRow = entryRows.get(Long.toString(pid));
            int[] newRowIndex = this.getModel().batchInsertEntryRow("treeentryentity", parentRow, 1);

            // The new row records the parent WBS name in its parent field and takes the last used
            // biztype as its type.
            this.getModel().setValue("parent", this.getModel().getValue("wbsname", parentRow), newRowIndex[0]);
            this.getModel().setValue("biztype", this.getLastEntryType(), newRowIndex[0]);

            this.setLockFields(this.getLastEntryType(), newRowIndex[0]);

        }
    }

    /**
     * 前置事件--增行
     */
    private void beforeInsertEntry(BeforeDoOperationEventArgs args) {
        // Guards insertentry: more than one selected row, or a non-WBS current row, cancels it.
        // Neither check returns, so both tips may show, and the parent name and row are cached
        // either way for afterInsertEntry.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");

        EntryGrid entryGrid = this.getControl("treeentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("无法批量增加子节点。", "MileStoneTplPlugin_4",
                    "mmc-fmm-formplugin", new Object[0]));

            args.setCancel(true);
        }

        // 当前行
        int entryCurrentRowIndex = rowIndex;

        // 当前行的业务类型
        String bizType = (String)this.getModel().getValue("biztype", entryCurrentRowIndex);
        if (!StringUtils.equals("B", bizType)) {
            this.getView().showTipNotification(ResManager.loadKDString("只有WBS才能增加子节点。", "MileStoneTplPlugin_0",
                    "mmc-fmm-formplugin", new Object[0]));

            args.setCancel(true);
        }

        String value = (String)this.getModel().getValue("wbsname", entryCurrentRowIndex);
        this.getPageCache().put("wbsname", value);
        // The row index is stored as text because the page cache holds strings; afterInsertEntry
        // parses it back to reselect this parent.
        this.getPageCache().put("wbsrow", Integer.toString(rowIndex));
    }

    /**
     * 前置事件--新行
     */

    private void beforeNewEntry(BeforeDoOperationEventArgs args) {

    }

    /**
     * 前置事件--删除
     */
    private void beforeDeleteEntry(BeforeDoOperationEventArgs args) {
        // The current row's id is kept so clearRelationsInfos can drop single-mode links that
        // point at it once the row is gone.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
        this.getPageCache().put("delete", rowEntity.getPkValue().toString());
    }

    /**
     * 后置监听--加行
     */
    private void afterInsertEntry(AfterDoOperationEventArgs args) {
        // After the insert, the new child row is current. It gets the cached parent name, the last
        // type and that type's field locks.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        this.getModel().setValue("parent", this.getPageCache().get("wbsname"), rowIndex);

        this.setLockFields(this.getLastEntryType(), rowIndex);
        this.getModel().setValue("biztype", this.getLastEntryType(), rowIndex);

        String wbsRowStr = this.getPageCache().get("wbsrow");
        EntryGrid entryGrid = this.getControl("treeentryentity");
        // Selection moves back to the parent WBS row recorded before the insert.
        entryGrid.selectRows(Integer.parseInt(wbsRowStr));
    }

    /**
     * 后置监听--新行
     */
    private void afterNewEntry(AfterDoOperationEventArgs args) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        // New rows default to the structure's type.
        setNewRow(rowIndex);
    }

    /**
     * 后置监听--删除
     */
    private void afterDeleteEntry(AfterDoOperationEventArgs args) {
        this.clearRelationsInfos();

    }

    /**
     * 清空关联信息
     */
    private void clearRelationsInfos() {
        // After a deletion, every remaining row whose fronttask or posttask id equals the deleted
        // id has that link blanked and its id zeroed; subentry lists are not touched here.
        // Example: deleting id 22 clears fronttask on a row with fronttaskid 22.
        String delete = this.getPageCache().get("delete");
        if (StringUtils.isEmpty(delete)) {
            return;
        }
        long deleteId = Long.parseLong(delete);
        int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
        for (int i = 0; i < entryRowCount; i++) {
            long frontTaskId = (long)this.getModel().getValue("fronttaskid", i);
            long postTaskId = (long)this.getModel().getValue("posttaskid", i);
            if (frontTaskId == deleteId) {
                this.getModel().setValue("fronttask", null, i);
                this.getModel().setValue("fronttaskid", 0, i);
            }
            if (postTaskId == deleteId) {
                this.getModel().setValue("posttask", null, i);
                this.getModel().setValue("posttaskid", 0, i);
            }
        }
    }

    /**
     * 业务类型发生改变
     * 
     * @param oldValue
     * @param newValue
     * @param rowIndex
     */
    private void bizTypeChanged(Object oldValue, Object newValue, int rowIndex) {
        // Locks follow the new type, and fields owned only by the old type are then blanked. A and
        // C both own tasktype, so a change from A to C clears it as well.
        this.setLockFields((String)newValue, rowIndex);

        if (StringUtils.equals("A", (String)oldValue)) {
            this.getModel().setValue("milestonename", null, rowIndex);
            this.getModel().setValue("tasktype", null, rowIndex);
            this.getModel().setValue("standardmile", null, rowIndex);

        } else if (StringUtils.equals("B", (String)oldValue)) {
            this.getModel().setValue("wbsname", null, rowIndex);
            this.getModel().setValue("wbstype", null, rowIndex);

        } else if (StringUtils.equals("C", (String)oldValue)) {
            this.getModel().setValue("taskname", null, rowIndex);
            this.getModel().setValue("tasktype", null, rowIndex);
            this.getModel().setValue("standardtask", null, rowIndex);

        }

        // Milestone rows get plan period and plan finish set to 0.
        if (StringUtils.equals("A", (String)newValue)) {
            this.getModel().setValue("planperiod", 0, rowIndex);
            this.getModel().setValue("planfinish", 0, rowIndex);

        }
    }

    /**
     * WBS名称发生改变
     * 
     * @param oldValue
     * @param newValue
     * @param rowIndex
     */
    private void wbsNameChanged(Object oldValue, Object newValue, int rowIndex) {

        // The name is kept only on WBS rows; on any other type, it and wbstype are blanked again.
        String bizType = (String)this.getModel().getValue("biztype", rowIndex);
        if (!StringUtils.equals("B", bizType)) {
            this.getModel().setValue("wbsname", null, rowIndex);
            this.getModel().setValue("wbstype", null, rowIndex);
            return;
        }

        DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
        long pkValue = (long)entry.getPkValue();
        Map<Long, Set<TreeEntry>> relationMap = this.getRelationMap();

        // Children of this WBS copy its new name into their parent field, using positions from
        // getRelationMap.
        Set<TreeEntry> childs = relationMap.get(pkValue);
        if (childs != null) {
            for (TreeEntry child : childs) {
                this.getModel().setValue("parent", newValue, child.getRow());
            }
        }

        // Links on other rows that show this row's name are renamed too.
        this.nameChanged(newValue, pkValue);

    }

    /**
     * 里程碑名称发生改变
     * 
     * @param oldValue
     * @param newValue
     * @param rowIndex
     */
    private void mileStoneNameChanged(Object oldValue, Object newValue, int rowIndex) {

        String bizType = (String)this.getModel().getValue("biztype", rowIndex);
        // A milestonename set on a non-milestone row is blanked, along with tasktype.
        if (!StringUtils.equals("A", bizType)) {
            this.getModel().setValue("milestonename", null, rowIndex);
            this.getModel().setValue("tasktype", null, rowIndex);
            return;
        }

        DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
        long pkValue = (long)entry.getPkValue();

        this.nameChanged(newValue, pkValue);
    }

    /**
     * 任务名称发生改变
     * 
     * @param oldValue
     * @param newValue
     * @param rowIndex
     */
    private void taskNameChanged(Object oldValue, Object newValue, int rowIndex) {

        String bizType = (String)this.getModel().getValue("biztype", rowIndex);
        // taskname is kept only on task rows; otherwise it is blanked along with tasktype.
        if (!StringUtils.equals("C", bizType)) {
            this.getModel().setValue("taskname", null, rowIndex);
            this.getModel().setValue("tasktype", null, rowIndex);
            return;
        }

        DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
        long pkValue = (long)entry.getPkValue();

        this.nameChanged(newValue, pkValue);

    }

    /**
     * 各种名称发生改变后触发事件
     * 
     * @param name
     * @param pkValue
     */
    private void nameChanged(Object name, long pkValue) {
        // In multi-task mode, every pretasksubentry and posttasksubentry row whose id equals
        // pkValue takes the new name, set directly on the data objects rather than through the
        // model. In single mode, rows whose fronttask or posttask id equals pkValue are renamed
        // through the model.
        boolean milestoneMulTask = MileStoneTplUtils.isMilestoneMulTask();
        if(milestoneMulTask) {
            DynamicObjectCollection treeentrys = this.getModel().getEntryEntity("treeentryentity");
            for (DynamicObject treeentry : treeentrys) {
                DynamicObjectCollection pretasksubentrys = treeentry.getDynamicObjectCollection("pretasksubentry");
                for (DynamicObject pretasksubentry : pretasksubentrys) {
                    Long aLong = (Long)pretasksubentry.getLong("fronttaskidnew");
                    if(aLong.equals(pkValue)) {
                        pretasksubentry.set("fronttasknew", name);
                    }
                }
                DynamicObjectCollection posttasksubentrys = treeentry.getDynamicObjectCollection("posttasksubentry");
                for (DynamicObject posttasksubentry : posttasksubentrys) {
                    Long aLong = (Long)posttasksubentry.getLong("posttaskidnew");
                    if(aLong.equals(pkValue)) {
                        posttasksubentry.set("posttasknew", name);
                    }
                }
            }
        }
        else {
            // Example: rows 3 and 5 both have fronttaskid 11. Renaming entry 11 sets fronttask on
            // rows 3 and 5 to the new name.
            Map<Long, List<TreeEntry>> frontTasks = this.getAllFrontTasks();
            Map<Long, List<TreeEntry>> postTasks = this.getAllPostTasks();

            if (!frontTasks.isEmpty()) {
                List<TreeEntry> treeEntries = frontTasks.get(pkValue);
                if (treeEntries != null && !treeEntries.isEmpty()) {
                    treeEntries.forEach(treeEntry -> 
                        this.getModel().setValue("fronttask", name, treeEntry.getRow())
                    );
                }
            }

            if (!postTasks.isEmpty()) {
                List<TreeEntry> treeEntries = postTasks.get(pkValue);
                if (treeEntries != null && !treeEntries.isEmpty()) {
                    treeEntries.forEach(treeEntry -> 
                        this.getModel().setValue("posttask", name, treeEntry.getRow())
                    );
                }
            }

        }
    }

    /**
     * 获取所有前置任务
     * 
     * @return
     */
    private Map<Long, List<TreeEntry>> getAllFrontTasks() {
        // Groups row positions by the front task id they hold, skipping 0, which means no link.
        // Each list is created on first use and stored back with put.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        Map<Long, List<TreeEntry>> frontMap = new HashMap<>(8);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);

            // 前置任务
            long frontTaskId = (long)entry.get("fronttaskid");
            if (frontTaskId != 0) {
                List<TreeEntry> treeEntries = frontMap.get(frontTaskId);
                if (treeEntries == null) {
                    treeEntries = new ArrayList<>(8);
                }
                TreeEntry treeEntry = new TreeEntry();
                treeEntry.setRow(i);
                treeEntries.add(treeEntry);
                frontMap.put(frontTaskId, treeEntries);
            }
        }

        return frontMap;
    }

    /**
     * 获取所有后置任务
     * 
     * @return
     */
    private Map<Long, List<TreeEntry>> getAllPostTasks() {
        // Groups row positions by posttaskid the same way, again skipping 0.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        Map<Long, List<TreeEntry>> postMap = new HashMap<>(8);

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);

            // 后置任务
            long postTaskId = (long)entry.get("posttaskid");
            if (postTaskId != 0) {
                List<TreeEntry> treeEntries = postMap.get(postTaskId);
                if (treeEntries == null) {
                    treeEntries = new ArrayList<>(8);
                }
                TreeEntry treeEntry = new TreeEntry();
                treeEntry.setRow(i);
                treeEntries.add(treeEntry);
                postMap.put(postTaskId, treeEntries);
            }
        }

        return postMap;
    }

    /**
     * 创建选择窗口参数
     * 
     * @return
     */
    private List<Map<String, Object>> createParams() {
        // Builds the picker's candidates: every tree row except the current one, and in multi-task
        // mode also except its existing predecessors. WBS rows are skipped, A rows offer
        // milestonename, C rows offer taskname, and rows with an empty name are left out.
        List<Map<String, Object>> params = new ArrayList<>(8);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");

        int rowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
        long selectId = (long)entryRowEntity.getPkValue();

        Set<Long>compareSet = new HashSet<>(16);
        boolean milestoneMulTask = MileStoneTplUtils.isMilestoneMulTask();
        if(milestoneMulTask) {
            DynamicObjectCollection pretasksubentrys = entryRowEntity.getDynamicObjectCollection("pretasksubentry");
            //待移除的前置任务ID
            for (DynamicObject pretasksubentry : pretasksubentrys) {
                long pretaskId = (long)pretasksubentry.get("fronttaskidnew");
                compareSet.add(pretaskId);
            }
        }
        
        for (DynamicObject entry : entryEntity) {
            long entryId = (long)entry.getPkValue();
            // Any biztype other than A, B or C leaves the name empty and so adds nothing.
            if (entryId != selectId&&!compareSet.contains(entryId)) {
                String bizType = entry.getString("biztype");
                String name = "";
                if (StringUtils.equals("A", bizType)) {
                    name = entry.getString("milestonename");

                } else if (StringUtils.equals("B", bizType)) {
                    continue;
                } else if (StringUtils.equals("C", bizType)) {
                    name = entry.getString("taskname");
                }

                if (StringUtils.isNotEmpty(name)) {
                    Map<String, Object> param = new HashMap<>(2);
                    param.put("name", name);
                    // entryid is put as the long primary key.
                    param.put("entryid", entryId);
                    params.add(param);
                }
            }
        }

        return params;
    }

    /**
     * 根据业务类型锁定字段
     * 
     * @param bizType
     * @param rowIndex
     */
    private void setLockFields(String bizType, int rowIndex) {
        // Each type enables its own name, type and standard fields and disables the others'. WBS
        // rows also cannot take front or post tasks. An unknown or null type changes nothing.
        if (StringUtils.equals("A", bizType)) {
            this.getView().setEnable(Boolean.TRUE, rowIndex, "milestonename", "fronttask", "posttask","standardmile");
            this.getView().setEnable(Boolean.FALSE, rowIndex, "wbsname", "wbstype", "taskname", "tasktype","standardtask");

        } else if (StringUtils.equals("B", bizType)) {
            this.getView().setEnable(Boolean.TRUE, rowIndex, "wbsname", "wbstype","standardtask");
            this.getView().setEnable(Boolean.FALSE, rowIndex, "milestonename", "taskname", "tasktype", "fronttask",
                    "posttask","standardmile");

        } else if (StringUtils.equals("C", bizType)) {
            this.getView().setEnable(Boolean.TRUE, rowIndex, "taskname", "tasktype", "fronttask", "posttask","standardtask");
            this.getView().setEnable(Boolean.FALSE, rowIndex, "milestonename", "wbsname", "wbstype","standardmile");
        }
    }

    /**
     * 获取父子级对应关系
     * 
     * @return
     */
    private Map<Long, Set<TreeEntry>> getRelationMap() {
        // Maps each parent id to its child rows. Root rows (pid 0) get an empty set, and other
        // rows are added under their pid with id and position. TreeEntry has no equals or
        // hashCode, so every entry added stays distinct in the set.
        Map<Long, Set<TreeEntry>> relationtMap = new LinkedHashMap<>(8);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            long pkValue = (long)entry.getPkValue();
            long pid = (long)entry.get("pid");
            // 表示根节点
            if (pid == 0) {
                relationtMap.put(pkValue, new HashSet<>(8));
            } else {
                Set<TreeEntry> childIds = relationtMap.get(pid);
                if (childIds == null) {
                    childIds = new HashSet<>(8);
                }
                TreeEntry treeEntry = new TreeEntry();
                treeEntry.setId(pkValue);
                treeEntry.setRow(i);
                childIds.add(treeEntry);

                relationtMap.put(pid, childIds);
            }
        }

        return relationtMap;
    }

    /**
     * 检查当前行的名称是否为空
     * 
     * @return
     */
    private boolean checkNameIsNull() {
        // Reports whether the current row's name field for its type is empty, showing a tip that
        // names the field with a 1-based row number. It returns false when there is no current
        // row. Example: an empty wbsname at row index 2 shows row 3.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        if (entryCurrentRowIndex == -1) {
            return false;
        }

        String bizType = this.getBizType(entryCurrentRowIndex);

        TextEdit field = new TextEdit();
        BasedataEdit standard = new BasedataEdit();
        if (StringUtils.equals("A", bizType)) {
            field = this.getControl("milestonename");
            standard = this.getControl("standardmile");

        } else if (StringUtils.equals("B", bizType)) {
            field = this.getControl("wbsname");
            standard = this.getControl("standardtask");

        } else if (StringUtils.equals("C", bizType)) {
            field = this.getControl("taskname");
            standard = this.getControl("standardtask");

        } 

        String name = (String)this.getModel().getValue(field.getKey(), entryCurrentRowIndex);
        if (StringUtils.isEmpty(name)) {
            String type = (String)this.getModel().getValue("type");
            LocaleString displayName = field.getProperty().getDisplayName();
            // When the header field type is B, the tip uses the standard field's caption instead.
            if(StringUtils.equals("B", type)) {
                displayName = standard.getProperty().getDisplayName();
            }
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("请填写第%1$s行%2$s。", "MileStoneTplPlugin_11",
                            "mmc-fmm-formplugin", new Object[0]),
                    entryCurrentRowIndex+1, displayName));
            return true;
        }

        return false;
    }

    /**
     * 模板结构发生改变
     */
    private void groupChanged() {
        // All tree rows are dropped before the choices change, since existing rows may hold types
        // the new structure no longer offers.
        this.getModel().deleteEntryData("treeentryentity");
        this.initEntryBizType();
    }

    /**
     * 初始化下拉框
     */
    private void initEntryBizType() {
        
        String structure = (String)this.getModel().getValue("structure");
        // With no structure, the current choices are left untouched.
        if (StringUtils.isEmpty(structure)) {
            return;
        }
        ComboEdit bizType = this.getControl("biztype");
        List<ComboItem> list = new ArrayList<>(8);
        // Structure D allows all three types, with WBS as the default for new rows. Any other
        // structure allows only its own code, which becomes the default. advconbaritemap2 is
        // enabled for D and B only.
        if (StringUtils.equals("D", structure)) {
            for (Map.Entry<String, LocaleString> entry : ITEMSCAPTION.entrySet()) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(entry.getValue());
                comboItem.setValue(entry.getKey());
                comboItem.setId(entry.getKey());
                list.add(comboItem);
            }
            bizType.setComboItems(list);

            this.setLastEntryType("B");//默认增加WBS
            this.getView().setEnable(Boolean.TRUE, "advconbaritemap2");

        } else {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(ITEMSCAPTION.get(structure));
            comboItem.setValue(structure);
            comboItem.setId(structure);
            list.add(comboItem);

            bizType.setComboItems(list);

            this.setLastEntryType(structure);
            if (StringUtils.equals("B", structure)) {
                this.getView().setEnable(Boolean.TRUE, "advconbaritemap2");

            } else {
                this.getView().setEnable(Boolean.FALSE, "advconbaritemap2");
            }
        }

    }

    /**
     * 新增行类型值
     * 
     * @param row
     */
    private void setNewRow(int row) {
        // 设置单据类型
        String type = (String)this.getModel().getValue("structure");
        // Without a structure, the row's type is left unset.
        if(StringUtils.isEmpty(type)) {
            return;
        }
        // A mixed D template starts new rows as WBS.
        if (StringUtils.equals("D", type)) {
            type = "B";
        }
        this.getModel().setValue("biztype", type);

        // 设置锁定指定字段
        this.setLockFields(type, row);
    }

    /**
     * 基础资料选择前事件监听器
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        // standardmile lists are opened on fmm_standardmilestone. standardtask lists are filtered
        // on their own biztype: C for WBS rows and A otherwise.
        if (StringUtils.equals("standardmile", name)) {
            ListShowParameter billShowParameter = (ListShowParameter) event.getFormShowParameter();
            billShowParameter.setBillFormId("fmm_standardmilestone");// 指定某种类型的里程碑标准

        }else if (StringUtils.equals("standardtask", name)) {
            ListShowParameter billShowParameter = (ListShowParameter) event.getFormShowParameter();
            // event.getRow may be negative; getBizType turns that into an empty type, which leads
            // to the A filter.
            String bizType = getBizType(event.getRow()); 
            if(StringUtils.equals("B", bizType)) {
                billShowParameter.getListFilterParameter().getQFilters().add((new QFilter("biztype","=", "C")));// 指定任务类型
            }
            else {
                billShowParameter.getListFilterParameter().getQFilters().add((new QFilter("biztype","=", "A")));// 指定里程碑类型

            }
        }
        
    }
    
    /**
     * 放入最后的业务类型信息
     * 
     * @param entryType
     */
    private void setLastEntryType(String entryType) {
        // lasttype lives in the page cache, so it persists between requests of the same page. It
        // is set by initEntryBizType and on each biztype change, and read whenever rows are added.
        this.getPageCache().put("lasttype", entryType);
    }

    /**
     * 获取最后的业务类型信息
     * 
     * @return
     */
    private String getLastEntryType() {
        // Returns null until initEntryBizType or a biztype change has stored a value.
        return this.getPageCache().get("lasttype");
    }

    /**
     * 获取业务类型
     * 
     * @param row
     * @return
     */
    private String getBizType(int row) {
        // A negative row yields an empty string instead of reading the model, so callers' type
        // comparisons simply fail.
        if(row >=0) {
            return (String)this.getModel().getValue("biztype", row);
        }
        
        return "";
    }

    
    /**
     * 模板结构发生改变时弹确认框
     * @param e
     * @param key
     */
    private void showConfirmWhenStructureChanged(BeforeFieldPostBackEvent e, String key) {
        // With no rows there is nothing to lose, so the postback proceeds and the change applies
        // at once.
        int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
        if (entryRowCount == 0) {
            return;
        }

        // 取消本次回传，确认后再赋值
        e.setCancel(true);
        // The pending value is passed to the confirm box as a string custom value, and
        // confirmCallBack sets it on Yes.
        this.getView().showConfirm(ResManager.loadKDString("切换“模板结构”将清空“模板明细”，是否切换？", "MileStoneTplPlugin_14",
                "mmc-fmm-formplugin", new Object[0]), "", MessageBoxOptions.OKCancel,
                ConfirmTypes.Default, new ConfirmCallBackListener(key, this), null,
                String.valueOf(e.getValue()));
    }

    /**
     * 树节点内部类
     * 
     */
    static class TreeEntry {
        /**
         * id
         */
        private long id;

        /**
         * 行号
         */
        private int row;

        /**
         * Holds a tree row's primary key and position. getAllFrontTasks and getAllPostTasks set
         * only the row, while getRelationMap sets both.
         */
        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public int getRow() {
            return row;
        }

        public void setRow(int row) {
            this.row = row;
        }

    }

}
