/*
 * Edits the human and equipment resource allocation of one task in a modal form and steps through
 * the tasks listed in the parent Gantt view. On open, afterCreateNewData reads the task and
 * project IDs from custom parameters. initData then loads the task's entries into the two grids,
 * and initColIndex caches the ordered task ID list in the page cache as JSON. Before OK, confirmOp
 * checks every row and cancels the click with tips. If nothing was cancelled, save rewrites the
 * task's entry collections, saves the task, then creates or merges its pmts_task_pre bill.
 * Time-rule dialogs return through closedCallBack, and hmRuleChange/eqRuleChange spread the
 * computed rule periods over the matching rows.
 */
package kd.pmc.pmts.formplugin.bill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmc.fmm.business.pojo.PeriodOp;
import kd.pmc.fmm.business.pojo.RuleOp;
import kd.pmc.pmts.business.helper.ResourceCalHelper;
import kd.pmc.pmts.common.enums.HsTypeEnum;

public class TaskRsAllocationEditPlugin extends AbstractFormPlugin {

    /**
     * One static ORM shared by all instances; save uses it only to fetch the dynamic types of the
     * task's two entry entities, so the rows it builds match the task schema.
     */
    private static ORM orm = ORM.create();

    /**
     * Needs both custom parameters. When either is missing the form stays empty and no "taskids"
     * cache is written, so previous/next later find nothing to step through.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The task ID arrives as a String and is parsed below, so a non-numeric value throws
        // NumberFormatException; projectid must already be a Long or the cast fails.
        String taskid = (String) this.getView().getFormShowParameter().getCustomParam("curtaskid");
        Long projectid = (Long) this.getView().getFormShowParameter().getCustomParam("projectid");
        if (taskid == null || projectid == null) {
            return;
        }
        long curtaskid = Long.parseLong(taskid);
        // Stored in the model so nextTask and previousTask can read the project back when they
        // re-run initColIndex.
        this.getModel().setValue("projectid", String.valueOf(projectid));
        initData(curtaskid);
        initColIndex(projectid, curtaskid);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click only dispatches on these three keys; beforeClick sees the same sources.
        this.addClickListeners("previoustask", "nexttask", "btnok");
    }

    @Override
    public void click(EventObject evt) {
        // For btnok this runs after beforeClick; save is reached only when confirmOp did not
        // cancel the event.
        super.click(evt);
        Object obj = evt.getSource();
        String btnKey = "";
        // Any source that is not a Button leaves the key empty and falls to the default branch.
        if (obj instanceof Button) {
            btnKey = ((Button) obj).getKey();
        }
        switch (btnKey) {
            case "previoustask":
                previousTask();
                break;
            case "nexttask":
                nextTask();
                break;
            case "btnok":
                save();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Casts the source to Control; all registered click sources are buttons, so the cast holds
        // for them.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                confirmOp(evt);
                break;
            default:
                break;
        }
    }

    /**
     * Checks both grids in one pass each. The 1-based row numbers for each kind of error are
     * collected into a joiner that uses a full-width comma. Every non-empty joiner then shows its
     * own tip and cancels the click, so several tips can appear together. Example: rows 2 and 5
     * lack equipment, so one tip lists "2，5".
     */
    private void confirmOp(BeforeClickEvent args) {
        StringJoiner stringJoiner = new StringJoiner("，");
        StringJoiner sjEquipment = new StringJoiner("，");
        StringJoiner sjeqBeDate = new StringJoiner("，");
        StringJoiner sjeqEnDate = new StringJoiner("，");
        StringJoiner sjeqAfDate = new StringJoiner("，");
        StringJoiner sjqty = new StringJoiner("，");
        String key = ((Control) args.getSource()).getKey();
        // Only the OK button is checked; any other key leaves the click untouched.
        if (!StringUtils.equals(key, "btnok")) {
            return;
        }
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection eqentry = dataEntity.getDynamicObjectCollection("equipmententry");
        for (int i = 0; i < eqentry.size(); i++) {
            DynamicObject entry = eqentry.get(i);
            // A row without an equipment reference is reported and skipped, so its quantity and
            // dates are not checked until the equipment is filled in.
            DynamicObject dynamicObject = entry.getDynamicObject("equipmentnum");
            if (Objects.isNull(dynamicObject)) {
                sjEquipment.add(String.valueOf(i + 1));
                continue;
            }
            // The available quantity is read from the referenced equipment object. Example:
            // canuseqty 3 with demandqty 4 lists the row as over capacity. A demandqty of 0 is
            // reported as missing but passes the capacity test.
            int canuseqty = dynamicObject.getInt("canuseqty");
            int demandqty = entry.getInt("demandqty");
            if (demandqty == 0) {
                sjqty.add(String.valueOf(i + 1));
            }
            if (demandqty > canuseqty) {
                stringJoiner.add(String.valueOf(i + 1));
            }
            Date demandbegindate = entry.getDate("demandbegindate");
            Date demandenddate = entry.getDate("demandenddate");
            if (Objects.isNull(demandbegindate)) {
                sjeqBeDate.add(String.valueOf(i + 1));
            }
            if (Objects.isNull(demandenddate)) {
                sjeqEnDate.add(String.valueOf(i + 1));
            }
            // Uses strict after, so equal begin and end dates pass; only a begin later than the
            // end is reported.
            if (!Objects.isNull(demandbegindate) && !Objects.isNull(demandenddate)) {
                if (demandbegindate.after(demandenddate)) {
                    sjeqAfDate.add(String.valueOf(i + 1));
                }
            }
        }
        // Each message template takes the joined row list as its single %1$s argument.
        if (sjEquipment.length() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("设备资源分配第%1$s行分录需填写设备编码。", "TaskRsAllocationEditPlugin_2", "mmc-fmm-formplugin"), sjEquipment.toString()));
            args.setCancel(true);
        }
        if (sjqty.length() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("设备资源分配第%1$s行分录需填写需求数量。", "TaskRsAllocationEditPlugin_14", "mmc-fmm-formplugin"), sjqty.toString()));
            args.setCancel(true);
        }
        if (sjeqBeDate.length() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("设备资源分配第%1$s行分录需填写需求开始日期。", "TaskRsAllocationEditPlugin_3", "mmc-fmm-formplugin"), sjeqBeDate.toString()));
            args.setCancel(true);
        }
        if (sjeqEnDate.length() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("设备资源分配第%1$s行分录需填写需求结束日期。", "TaskRsAllocationEditPlugin_4", "mmc-fmm-formplugin"), sjeqEnDate.toString()));
            args.setCancel(true);
        }
        if (stringJoiner.length() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("设备资源分配第%1$s行分录需求数量需小于等于设备可用数量。", "TaskRsAllocationEditPlugin_5", "mmc-fmm-formplugin")
                    , stringJoiner.toString()));
            args.setCancel(true);
        }
        if (sjeqAfDate.length() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("设备资源分配第%1$s行分录需求开始日期须早于需求结束日期。", "TaskRsAllocationEditPlugin_6", "mmc-fmm-formplugin")
                    , sjeqAfDate.toString()));
            args.setCancel(true);
        }

        //人力资源
        StringJoiner husjType = new StringJoiner("，");
        StringJoiner husjQty = new StringJoiner("，");
        StringJoiner huExist = new StringJoiner("，");
        StringJoiner groupExist = new StringJoiner("，");
        StringJoiner hudabeExist = new StringJoiner("，");
        StringJoiner hudaenExist = new StringJoiner("，");
        StringJoiner huAfDate = new StringJoiner("，");
        StringJoiner huqty = new StringJoiner("，");
        DynamicObjectCollection huentry = dataEntity.getDynamicObjectCollection("entryentity");

        // Gathers the primary keys of resource groups referenced by type "C" rows, so all group
        // capacities come back in one query rather than one per row.
        Set<Object> groupIds = huentry.stream().filter(t -> StringUtils.equals("C", t.getString("hstype"))
                && !Objects.isNull(t.getDynamicObject("manresourcegroup")))
                .map(t -> t.getDynamicObject("manresourcegroup").getPkValue()).collect(Collectors.toSet());
        //key为人员组ID，value为可用数量，用于判断人员组容量不足的情况
        Map<Object, Integer> res = new HashMap<>();
        // Queries id and canuseqty of the collected groups; try-with-resources closes the DataSet
        // even if reading a row fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet("querygroup", "mpdm_manresourcegroup", "id,canuseqty", new QFilter[]{new QFilter("id", "in", groupIds)}, null)) {
            //加载人员组及容量
            for (Row d : ds) {
                // The capacity check below looks rows up with getPkValue(), so these keys must
                // equal the rows' primary key values for a group to be found.
                res.put(d.get("id"), d.getInteger("canuseqty"));
            }
        }

        // Human rows are checked by type: empty type, user row, or group row, then dates for every
        // typed row that was not skipped.
        for (int i = 0; i < huentry.size(); i++) {
            DynamicObject entry = huentry.get(i);
            String type = entry.getString("hstype");
            // A row with no type is reported once, and its person, group and date fields are not
            // checked.
            if (StringUtils.isEmpty(type)) {
                husjType.add(String.valueOf(i + 1));
            } else {
                // Type "A" needs a user; every other non-empty type goes to the group branch and
                // needs manresourcegroup.
                if (StringUtils.equals("A", type)) {
                    DynamicObject human = entry.getDynamicObject("hsusersys");
                    if (Objects.isNull(human)) {
                        huExist.add(String.valueOf(i + 1));
                    }
                } else {
                    DynamicObject human = entry.getDynamicObject("manresourcegroup");
                    if (Objects.isNull(human)) {
                        groupExist.add(String.valueOf(i + 1));
                        // A row missing its group skips the date checks through continue, so it
                        // reports only the missing group.
                        continue;
                    } else {
                        // A demand of 0 is reported as missing. Capacity is compared only for
                        // groups returned by the query. Example: canuseqty 2 with demandperson 3
                        // lists the row.
                        int demand = entry.getInt("demandperson");
                        if (demand == 0) {
                            huqty.add(String.valueOf(i + 1));
                        }
                        if (res.containsKey(human.getPkValue())) {
                            Integer useqty = res.get(human.getPkValue());
                            if (useqty < entry.getInt("demandperson")) {
                                husjQty.add(String.valueOf(i + 1));
                            }
                        }
                    }
                }

                // Reached by user rows and by group rows that have a group; both dates are
                // required, and the begin must not be after the end.
                Date demandbegdate = entry.getDate("demandbegdate");
                Date demandendate = entry.getDate("demandendate");
                if (Objects.isNull(demandbegdate)) {
                    hudabeExist.add(String.valueOf(i + 1));
                }
                if (Objects.isNull(demandendate)) {
                    hudaenExist.add(String.valueOf(i + 1));
                }
                if (!Objects.isNull(demandbegdate) && !Objects.isNull(demandendate)) {
                    if (demandbegdate.after(demandendate)) {
                        huAfDate.add(String.valueOf(i + 1));
                    }
                }
            }
        }
        // Human tips come in a fixed order after the equipment tips; each one cancels the click on
        // its own.
        if (husjType.length() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("人力资源分配第%1$s行分录需填写类型字段。", "TaskRsAllocationEditPlugin_7", "mmc-fmm-formplugin"),
                    husjType.toString()));
            args.setCancel(true);
        }
        if (huExist.length() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("人力资源分配第%1$s行分录需填写人员。", "TaskRsAllocationEditPlugin_8", "mmc-fmm-formplugin"),
                    huExist.toString()));
            args.setCancel(true);
        }
        if (huqty.length() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("人力资源分配第%1$s行分录需填写需求人数。", "TaskRsAllocationEditPlugin_15", "mmc-fmm-formplugin"),
                    huqty.toString()));
            args.setCancel(true);
        }

        if (hudabeExist.length() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("人力资源分配第%1$s行分录需填写需求开始日期字段。", "TaskRsAllocationEditPlugin_9", "mmc-fmm-formplugin"),
                    hudabeExist.toString()));
            args.setCancel(true);
        }
        if (hudaenExist.length() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("人力资源分配第%1$s行分录需填写需求结束日期。", "TaskRsAllocationEditPlugin_10", "mmc-fmm-formplugin"),
                    hudaenExist.toString()));
            args.setCancel(true);
        }
        if (groupExist.length() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("人力资源分配第%1$s行分录需填写人力资源组。", "TaskRsAllocationEditPlugin_11", "mmc-fmm-formplugin"),
                    groupExist.toString()));
            args.setCancel(true);
        }
        if (huAfDate.length() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("人力资源分配第%1$s行分录需求开始日期须早于需求结束日期。", "TaskRsAllocationEditPlugin_12", "mmc-fmm-formplugin")
                    , huAfDate.toString()));
            args.setCancel(true);
        }
        if (husjQty.length() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("人力资源分配第%1$s行分录需求人数需小于等于人力资源组可用数量。", "TaskRsAllocationEditPlugin_13", "mmc-fmm-formplugin")
                    , husjQty.toString()));
            args.setCancel(true);
        }
    }


    /**
     * Runs for every entry grid, but only handles rows added to the human grid, using the index of
     * the first added row.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if (!e.getEntryProp().getName().equals("entryentity") || e.getRowDataEntities().length <= 0) {
            return;
        }
        int rowindex = e.getRowDataEntities()[0].getRowIndex();
        // Passing "" as the old value means changeHsType returns early only when the default type
        // is itself empty. Otherwise the row's role and user fields get the enable state that
        // matches its type.
        changeHsType("", this.getModel().getValue("hstype", rowindex), rowindex);
    }

    private void save() {
        // Relies on initData having set taskid; a null value would throw on toString.
        Long taskid = Long.parseLong(this.getModel().getValue("taskid").toString());
        // 获取人力资源分录对象
        DynamicObjectCollection entryEntityColl = this.getModel().getEntryEntity("entryentity");
        // 获取设备资源分录对象
        DynamicObjectCollection equipmentEntry = this.getModel().getEntryEntity("equipmententry");
        // 获取当前任务
        MainEntityType type = MetadataServiceHelper.getDataEntityType("pmts_task");
        // Loads the full task. If it no longer exists, save returns without saving or showing any
        // message.
        DynamicObject currTask = BusinessDataServiceHelper.loadSingle(taskid, type);
        if (currTask == null) {
            return;
        }
        // 获取任务的人力资源分录
        DynamicObjectCollection dynColl = currTask.getDynamicObjectCollection("hmresourcesentity");
        // 清空历史数据
        dynColl.clear();
        // 创建人力资源分录实体
        DynamicObjectType entityType = (DynamicObjectType) orm.getDataEntityType("pmts_task.hmresourcesentity");

        // planhours is rewritten only when the grid collection exists; the task's human entries
        // were already cleared above in either case.
        if (entryEntityColl != null) {
            // 遍历人力资源分录，添加新数据
            BigDecimal bg = new BigDecimal(0);
            // Each grid row becomes a fresh entry of the task's entity type. bg adds both time
            // fields of every row. Example: rows (2, 3) and (1, 0) give planhours 6. A null
            // BigDecimal in either field makes add throw NullPointerException.
            for (int i = 0; i < entryEntityColl.size(); i++) {
                DynamicObject dyn = new DynamicObject(entityType);
                dyn.set("hsmain", entryEntityColl.get(i).getString("hsmain"));
                dyn.set("hsplanabilitytime", entryEntityColl.get(i).getBigDecimal("hsplanabilitytime"));
                dyn.set("hsplanneedtime", entryEntityColl.get(i).getBigDecimal("hsplanneedtime"));
                bg = bg.add(entryEntityColl.get(i).getBigDecimal("hsplanabilitytime"));
                bg = bg.add(entryEntityColl.get(i).getBigDecimal("hsplanneedtime"));
                // Reference fields are copied by ID through "x.id" paths, so the new entry points
                // at the same role, user, group and rule records.
                dyn.set("hsrole", entryEntityColl.get(i).getString("hsrole.id"));
                dyn.set("hstype", entryEntityColl.get(i).getString("hstype"));
                dyn.set("hsusersys", entryEntityColl.get(i).getLong("hsusersys.id"));
                dyn.set("manresourcegroup", entryEntityColl.get(i).getLong("manresourcegroup.id"));
                dyn.set("demandperson", entryEntityColl.get(i).getLong("demandperson"));
                dyn.set("demandbegdate", entryEntityColl.get(i).getDate("demandbegdate"));
                dyn.set("demandendate", entryEntityColl.get(i).getDate("demandendate"));
                dyn.set("hmrule", entryEntityColl.get(i).getLong("hmrule.id"));
                dyn.set("hmresourceid", entryEntityColl.get(i).getLong("hmresourceid"));
                // 沿用原分录ID
                Long entryId = entryEntityColl.get(i).getLong("entryid");
                // Reusing the grid's entryid keeps each entry's identity across the
                // clear-and-rebuild. The pre-bill merge below matches these IDs through
                // pssrcentryid. Rows with ID 0 receive new IDs when saved.
                if (!Objects.isNull(entryId) && entryId != 0) {
                    dyn.set("id", entryId);
                }
                dynColl.add(dyn);
            }
            // planhours reflects only the rows now in the grid, because the old entries were
            // cleared first.
            currTask.set("planhours", bg);
        }

        // 清空历史数据
        DynamicObjectCollection eqColl = currTask.getDynamicObjectCollection("equipmententry");
        // The equipment entries are cleared even when the grid collection is null, in which case
        // the task is saved with none.
        eqColl.clear();
        // 创建设备资源分录实体
        DynamicObjectType eqEntityType = (DynamicObjectType) orm.getDataEntityType("pmts_task.equipmententry");
        // 遍历设备资源分录，添加新数据
        if (equipmentEntry != null) {
            // Builds equipment entries the same way as human entries, with references copied by
            // ID.
            for (int i = 0; i < equipmentEntry.size(); i++) {
                DynamicObject dyn = new DynamicObject(eqEntityType);
                dyn.set("equipmentnum", equipmentEntry.get(i).getLong("equipmentnum.id"));
                dyn.set("demandqty", equipmentEntry.get(i).getInt("demandqty"));
                dyn.set("demandenddate", equipmentEntry.get(i).getDate("demandenddate"));
                dyn.set("demandbegindate", equipmentEntry.get(i).getDate("demandbegindate"));
                dyn.set("eqrule", equipmentEntry.get(i).getLong("eqrule.id"));
                dyn.set("eqresourceid", equipmentEntry.get(i).getLong("eqresourceid"));
                Long entryId = equipmentEntry.get(i).getLong("eqentryid");
                // Reusing eqentryid lets the equipment merge below match pre-bill rows through
                // eqsrcentryid.
                if (!Objects.isNull(entryId) && entryId != 0) {
                    dyn.set("id", entryId);
                }
                eqColl.add(dyn);
            }
        }
        // 保存任务
        SaveServiceHelper.save(new DynamicObject[]{currTask});
        //查询预发布单，如果不存在则下推生成
        Object pkValue = currTask.getPkValue();
        // A pre-publication bill is linked to its task through srcid holding the task's primary
        // key.
        QFilter qFilter = new QFilter("srcid", "=", pkValue);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("pmts_task_pre", qFilter.toArray());
        // With no linked bill, one is created by pushing the just-saved task through the fixed
        // conversion rule; otherwise the existing bill's entries are merged.
        if (Objects.isNull(bill)) {
            List<ListSelectedRow> selectedRowList = new ArrayList<>();
            // The push selects exactly one source row: the task's own primary key.
            ListSelectedRow listSelectedRow = new ListSelectedRow(pkValue, Boolean.TRUE);
            listSelectedRow.setPrimaryKeyValue(pkValue);
            selectedRowList.add(listSelectedRow);
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber("pmts_task");
            pushArgs.setTargetEntityNumber("pmts_task_pre");
            pushArgs.setHasRight(true);
            //下推规则ID;
            pushArgs.setRuleId("2216187238784443392");
            // The conversion report is built and autosave is on, so the pushed bill is already
            // persisted before its plan end date is adjusted below.
            pushArgs.setBuildConvReport(true);
            pushArgs.setSelectedRows(selectedRowList);
            pushArgs.setAutoSave(true);
            ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
            // Only a successful push sets bill. On failure the messages are shown and save returns,
            // so only the task is saved and no sysbillresource operation runs.
            if (!result.isSuccess()) {
                StringBuilder errorMsg = new StringBuilder().append(result.getMessage());
                for (SourceBillReport billReport : result.getBillReports()) {
                    errorMsg.append(billReport.getFailMessage());
                }
                this.getView().showErrorNotification(errorMsg.toString());
                return;
            } else {
                // Target objects are reloaded with their references filled through
                // BusinessDataServiceHelper.loadRefence, so fields can be read and changed before
                // the second save.
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
                IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                    public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                        BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
                    }
                };
                List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
                // 计划结束日期设为当天23:59:59
                for (DynamicObject targetTask : targetData) {
                    // Moves each plan end to 23:59:59.000 of the same calendar day in the default
                    // time zone; for example, a value of 08:30 becomes 23:59:59.000 on that day. A
                    // null stays null.
                    Date planEndDate = targetTask.getDate("planenddate");
                    if (null != planEndDate) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(planEndDate);
                        calendar.set(Calendar.HOUR_OF_DAY, 23);
                        calendar.set(Calendar.MINUTE, 59);
                        calendar.set(Calendar.SECOND, 59);
                        calendar.set(Calendar.MILLISECOND, 0);
                        planEndDate = calendar.getTime();
                    }
                    // Written back on the loaded object; the change is persisted by the save
                    // below.
                    targetTask.set("planenddate", planEndDate);
                }
                // Only the first pushed bill is kept; with one selected source row the push yields
                // the bill for this task.
                bill = targetData.get(0);
            }
        } else {
            // Merge path: the bill's human entries are rebuilt from the task's current entries,
            // keeping the publish metadata of rows already published.
            DynamicObjectCollection preHuEntry = bill.getDynamicObjectCollection("hmresourcesentity");
            //有源分录ID且发布状态为B的预发布分录，按源分录ID索引
            Map<Object, DynamicObject> preEntryMap = preHuEntry.stream().filter(t -> Objects.nonNull(t.get("pssrcentryid")) && StringUtils.equals("B", t.getString("publishtype"))).collect(Collectors.toMap(t -> t.get("pssrcentryid"), t -> t));
            // Rows with publishtype "A" are keyed by their own primary key and are carried over
            // unchanged. toMap throws IllegalStateException on a duplicate key, so each
            // pssrcentryid must appear once among "B" rows.
            Map<Object, DynamicObject> unPublishEntry = preHuEntry.stream().filter(t -> StringUtils.equals("A", t.getString("publishtype"))).collect(Collectors.toMap(t -> t.getPkValue(), t -> t));
            // New rows record the current user as both publisher and operator.
            Long currentUserId = UserServiceHelper.getCurrentUserId();
            // These are the task entries just saved, so their primary keys are the reused or newly
            // assigned IDs.
            DynamicObjectCollection curHuEntry = currTask.getDynamicObjectCollection("hmresourcesentity");
            // Cleared only after both maps were built; the maps still hold the old entry objects,
            // so their values stay readable below.
            preHuEntry.clear();
            /**
             * @description
             * for本质是对于每一行判断如果预发布中不存在则新增，存在则沿用之前的预发布分录,利用pssrcentryid进行判断
             * 预发布分录用pssrcentryid记录分录ID
             */
            for (DynamicObject curEntry : curHuEntry) {
                // One bill row for every task entry, in the task's order.
                DynamicObject newentry = preHuEntry.addNew();
                Object curId = curEntry.getPkValue();
                // A matching "B" row keeps its operation and publish metadata and its own primary
                // key, so that row is updated in place rather than replaced.
                if (preEntryMap.containsKey(curId)) {
                    DynamicObject preEntry = preEntryMap.get(curId);
                    newentry.set("optype", preEntry.get("optype"));
                    newentry.set("optime", preEntry.get("optime"));
                    newentry.set("publishtime", preEntry.get("publishtime"));
                    newentry.set("publishtype", preEntry.get("publishtype"));
                    newentry.set("publishuser", preEntry.get("publishuser"));
                    newentry.set("opuser", preEntry.get("opuser"));
                    newentry.set("id", preEntry.getPkValue());
                } else {
                    // Unmatched task entries become new "B" rows stamped with the current time and
                    // user.
                    newentry.set("optype", "B");
                    newentry.set("optime", new Date());
                    newentry.set("publishtime", new Date());
                    newentry.set("publishtype", "B");
                    newentry.set("publishuser", currentUserId);
                    newentry.set("opuser", currentUserId);
                }
                //以下为行上原本的值
                newentry.set("pssrcentryid", curId);
                // Business fields always come from the task entry, overwriting the previous values
                // even on matched rows.
                newentry.set("hstype", curEntry.get("hstype"));
                newentry.set("hsusersys", curEntry.get("hsusersys"));
                newentry.set("manresourcegroup", curEntry.get("manresourcegroup"));
                newentry.set("demandperson", curEntry.get("demandperson"));
                newentry.set("hsmain", curEntry.get("hsmain"));
                newentry.set("hsplanabilitytime", curEntry.get("hsplanabilitytime"));
                newentry.set("hsplanneedtime", curEntry.get("hsplanneedtime"));
                newentry.set("demandbegdate", curEntry.get("demandbegdate"));
                newentry.set("demandendate", curEntry.get("demandendate"));
            }
            /**
             * @description
             * 以下把发布状态为A的预发布分录复制回去
             */
            for (Map.Entry<Object, DynamicObject> entry : unPublishEntry.entrySet()) {
                // "A" rows are appended after the task-derived rows, copied whole with their own
                // key and source ID, and are not refreshed from the task. Example: the bill had
                // X("B", source 1), Y("A") and Z("B", source 9), and the task now has entries 1
                // and 2. The rebuild gives X's row updated from entry 1, a new "B" row for entry
                // 2, then Y; Z is dropped.
                DynamicObject newentry = preHuEntry.addNew();
                DynamicObject preEntry = entry.getValue();
                newentry.set("optype", preEntry.get("optype"));
                newentry.set("optime", preEntry.get("optime"));
                newentry.set("publishtime", preEntry.get("publishtime"));
                newentry.set("publishtype", preEntry.get("publishtype"));
                newentry.set("publishuser", preEntry.get("publishuser"));
                newentry.set("opuser", preEntry.get("opuser"));
                newentry.set("id", preEntry.getPkValue());
                newentry.set("pssrcentryid", preEntry.get("pssrcentryid"));
                newentry.set("hstype", preEntry.get("hstype"));
                newentry.set("hsusersys", preEntry.get("hsusersys"));
                newentry.set("manresourcegroup", preEntry.get("manresourcegroup"));
                newentry.set("demandperson", preEntry.get("demandperson"));
                newentry.set("hsmain", preEntry.get("hsmain"));
                newentry.set("hsplanabilitytime", preEntry.get("hsplanabilitytime"));
                newentry.set("hsplanneedtime", preEntry.get("hsplanneedtime"));
                newentry.set("demandbegdate", preEntry.get("demandbegdate"));
                newentry.set("demandendate", preEntry.get("demandendate"));
            }


            //设备资源
            DynamicObjectCollection preEqEntry = bill.getDynamicObjectCollection("equipmententry");
            // Equipment merge: the same scheme, keyed on eqsrcentryid with publishtype1, including
            // the toMap rule on duplicate source IDs.
            Map<Object, DynamicObject> preEqEntryMap = preEqEntry.stream().filter(t -> Objects.nonNull(t.get("eqsrcentryid")) && StringUtils.equals("B", t.getString("publishtype1"))).collect(Collectors.toMap(t -> t.get("eqsrcentryid"), t -> t));
            // Unpublished equipment rows are kept by their own primary key, as on the human side.
            Map<Object, DynamicObject> unEqPublishEntry = preEqEntry.stream().filter(t -> StringUtils.equals("A", t.getString("publishtype1"))).collect(Collectors.toMap(t -> t.getPkValue(), t -> t));
            // The task's saved equipment entries drive the rebuild; clearing follows map
            // construction for the same reason as above.
            DynamicObjectCollection curEqEntry = currTask.getDynamicObjectCollection("equipmententry");
            preEqEntry.clear();
            /**
             * @description
             * for本质是对于每一行判断如果预发布中不存在则新增，存在则沿用之前的预发布分录,利用eqsrcentryid进行判断
             * 预发布分录用eqsrcentryid记录分录ID
             */
            for (DynamicObject curEntry : curEqEntry) {
                // One equipment row is created for every task entry, in task order.
                DynamicObject newentry = preEqEntry.addNew();
                Object curId = curEntry.getPkValue();
                // A matching "B" row keeps its *1 metadata fields and its primary key.
                if (preEqEntryMap.containsKey(curId)) {
                    DynamicObject preEntry = preEqEntryMap.get(curId);
                    newentry.set("optype1", preEntry.get("optype1"));
                    newentry.set("optime1", preEntry.get("optime1"));
                    newentry.set("publishtime1", preEntry.get("publishtime1"));
                    newentry.set("publishtype1", preEntry.get("publishtype1"));
                    newentry.set("publishuser1", preEntry.get("publishuser1"));
                    newentry.set("opuser1", preEntry.get("opuser1"));
                    newentry.set("id", preEntry.getPkValue());
                } else {
                    // New equipment rows are marked "B" with the current time and user.
                    newentry.set("optype1", "B");
                    newentry.set("optime1", new Date());
                    newentry.set("publishtime1", new Date());
                    newentry.set("publishtype1", "B");
                    newentry.set("publishuser1", currentUserId);
                    newentry.set("opuser1", currentUserId);

                }
                //以下为行上原本的值
                newentry.set("eqsrcentryid", curId);
                // Equipment, quantity and dates are always taken from the task entry.
                newentry.set("equipmentnum", curEntry.get("equipmentnum"));
                newentry.set("demandqty", curEntry.get("demandqty"));
                newentry.set("demandbegindate", curEntry.get("demandbegindate"));
                newentry.set("demandenddate", curEntry.get("demandenddate"));
            }
            /**
             * @description
             * 以下把发布状态为A的预发布分录复制回去
             */
            for (Map.Entry<Object, DynamicObject> entry : unEqPublishEntry.entrySet()) {
                // Unpublished "A" equipment rows are appended unchanged after the task-derived
                // rows.
                DynamicObject newentry = preEqEntry.addNew();
                DynamicObject preEntry = entry.getValue();
                newentry.set("optype1", preEntry.get("optype1"));
                newentry.set("optime1", preEntry.get("optime1"));
                newentry.set("publishtime1", preEntry.get("publishtime1"));
                newentry.set("publishtype1", preEntry.get("publishtype1"));
                newentry.set("publishuser1", preEntry.get("publishuser1"));
                newentry.set("opuser1", preEntry.get("opuser1"));
                newentry.set("id", preEntry.getPkValue());
                newentry.set("eqsrcentryid", preEntry.get("eqsrcentryid"));
                newentry.set("equipmentnum", preEntry.get("equipmentnum"));
                newentry.set("demandqty", preEntry.get("demandqty"));
                newentry.set("demandbegindate", preEntry.get("demandbegindate"));
                newentry.set("demandenddate", preEntry.get("demandenddate"));
            }
        }

        // Saves the pushed or merged bill, then runs its sysbillresource operation by primary key
        // with default options.
        if (Objects.nonNull(bill)) {
            SaveServiceHelper.save(new DynamicObject[]{bill});
            OperationServiceHelper.executeOperate("sysbillresource", "pmts_task_pre", new Object[]{bill.getPkValue()}, OperateOption.create());
        }

        // Shown once the task has been saved, unless the push of a new pre-bill failed.
        this.getView().showSuccessNotification(ResManager.loadKDString("资源分配成功。", "TaskRsAllocationEditPlugin_0", "mmc-fmm-formplugin"));
    }


    /**
     * Steps forward through the cached list using colindex from the model; nothing happens without
     * a cache or at the last index.
     */
    private void nextTask() {
        String idJson = this.getPageCache().get("taskids");
        List<Long> ids = null;
        if (StringUtils.isNotEmpty(idJson)) {
            ids = JSONObject.parseArray(idJson, Long.class);
            int colindex = Integer.parseInt(this.getModel().getValue("colindex").toString());
            if (colindex != ids.size() - 1) {
                colindex = colindex + 1;
                Long taskid = ids.get(colindex);
                Long projectid = Long.parseLong(this.getModel().getValue("projectid").toString());
                // initColIndex runs first to store the new index and set button visibility, then
                // initData reloads the grids. Example: ids [11, 22, 33] at colindex 1 load task
                // 33, store 2 and hide nexttask.
                initColIndex(projectid, taskid);
                this.initData(taskid);

            }
        }
    }

    /**
     * Mirror of nextTask: steps back one position unless colindex is already 0.
     */
    private void previousTask() {
        String idJson = this.getPageCache().get("taskids");
        List<Long> ids = null;
        if (StringUtils.isNotEmpty(idJson)) {
            ids = JSONObject.parseArray(idJson, Long.class);
            int colindex = Integer.parseInt(this.getModel().getValue("colindex").toString());
            if (colindex != 0) {
                colindex = colindex - 1;
                Long taskid = ids.get(colindex);
                Long projectid = Long.parseLong(this.getModel().getValue("projectid").toString());
                initColIndex(projectid, taskid);
                this.initData(taskid);
            }
        }
    }

    /**
     * Builds the task list from the Gantt view on the first call and caches it as JSON. Later
     * calls reuse the cache, so navigation follows the order of that first call. The task's
     * position then decides which of the four buttons are shown, with the "bak" buttons taking the
     * place of the hidden ones.
     */
    private void initColIndex(long projectid, long curtaskid) {
        List<Long> ids = null;
        String idJson = this.getPageCache().get("taskids");
        if (StringUtils.isNotEmpty(idJson)) {
            ids = JSONObject.parseArray(idJson, Long.class);
        } else {
            ids = getAllTask();
            // With no tasks an error is shown and colindex is left unset.
            if (ids == null || ids.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前项目无任务。", "TaskRsAllocationEditPlugin_1", "mmc-fmm-formplugin"));
                return;
            }
            idJson = JSONObject.toJSONString(ids);
            this.getPageCache().put("taskids", idJson);
        }
        int colindex = ids.indexOf(curtaskid);
        // With a single task, index 0 is also the last index; the first branch wins and leaves
        // nexttask visible. nextTask then does nothing because colindex equals size - 1.
        if (colindex == 0) {
            this.getView().setVisible(false, new String[]{"previoustask", "nexttaskbak"});
            this.getView().setVisible(true, new String[]{"nexttask", "previoustaskbak"});
        } else if (colindex == ids.size() - 1) {
            this.getView().setVisible(true, new String[]{"previoustask", "nexttaskbak"});
            this.getView().setVisible(false, new String[]{"nexttask", "previoustaskbak"});
        } else {
            this.getView().setVisible(true, new String[]{"previoustask", "nexttask"});
            this.getView().setVisible(false, new String[]{"nexttaskbak", "previoustaskbak"});
        }
        // Stores the index in the model so the navigation methods can read it back.
        this.getModel().setValue("colindex", colindex);
    }

    /**
     * Reads the parent list view's Gantt rows from GanttBigObjectCache under its page ID and key
     * "dataList". It keeps rows whose entity flag contains "pmts_task" and parses their objId as a
     * long, in Gantt order.
     */
    private List<Long> getAllTask() {
        ListView listView = (ListView) this.getView().getParentView();
        List<GanttRowDataModel> ganttTaskModels = (List<GanttRowDataModel>) GanttBigObjectCache.get(listView.getPageId(), "dataList");
        List<Long> ids = new ArrayList<>(16);
        for (GanttRowDataModel ganttModel : ganttTaskModels) {
            String entityFlag = ganttModel.getEntityFlag();
            // Rows with a null flag are skipped first, so contains is never called on null.
            if (Objects.isNull(entityFlag) || !ganttModel.getEntityFlag().contains("pmts_task")) {
                continue;
            }
            // objId must be numeric or parseLong throws NumberFormatException.
            ids.add(Long.parseLong(ganttModel.getObjId()));
        }
        return ids;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is used; its row index identifies the grid row.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int line = changeData.getRowIndex();

        // Dispatches on the changed field. User and role choices set the type, and the type then
        // sets which fields are enabled.
        switch (e.getProperty().getName()) {
            case "hstype":
                changeHsType(oldValue, newValue, line);
                break;
            case "hsrole":
                changeRole(oldValue, newValue, line);
                break;
            case "hsusersys":
                changeUser(oldValue, newValue, line);
                break;
            case "hmrule":
                hmRuleChange(changeData);
                break;
            case "eqrule":
                eqRuleChange(changeData);
                break;

            default:
                break;
        }
    }

    /**
     * Adapts the change event to the row-based recompute, which is shared with the rule dialog's
     * close callback.
     */
    private void eqRuleChange(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        eqRuleChange(rowIndex);
    }

    /**
     * Same adapter for the human grid's rule field.
     */
    private void hmRuleChange(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        hmRuleChange(rowIndex);
    }

    /**
     * Picking a user locks the role field on that row and sets type "A". Clearing the user changes
     * neither the lock nor the type.
     */
    private void changeUser(Object oldValue, Object newValue, int line) {
        if (newValue != null) {
            this.getView().setEnable(false, line, new String[]{"hsrole"});
            this.getModel().setValue("hstype", "A", line);
        }

    }

    /**
     * Picking a role locks the user field on that row and sets type "B"; clearing it leaves the
     * row as it is.
     */
    private void changeRole(Object oldValue, Object newValue, int line) {
        if (newValue != null) {
            this.getView().setEnable(false, line, new String[]{"hsusersys"});
            this.getModel().setValue("hstype", "B", line);
        }

    }

    /**
     * Returns early when the old and new types are equal, ignoring case. A role type enables
     * hsrole and clears the user; a user type does the reverse. Any other type leaves the enable
     * state and the values untouched.
     */
    private void changeHsType(Object oldValue, Object newValue, int line) {
        if (oldValue != null && newValue != null && oldValue.toString().equalsIgnoreCase(newValue.toString())) {
            return;
        }
        if (HsTypeEnum.ROLE.getValue().equals(newValue)) {
            this.getView().setEnable(true, line, new String[]{"hsrole"});
            this.getView().setEnable(false, line, new String[]{"hspicture", "hsusersys"});
            this.getModel().setValue("hsusersys", null, line);
        } else if (HsTypeEnum.USER.getValue().equals(newValue)) {
            this.getView().setEnable(false, line, new String[]{"hsrole"});
            this.getView().setEnable(true, line, new String[]{"hspicture", "hsusersys"});
            this.getModel().setValue("hsrole", null, line);
        }
    }

    /**
     * Sets taskid, fills the header fields, then rebuilds both grids from flattened queries that
     * return one row for each entry.
     */
    private void initData(long curtaskid) {
        this.getModel().setValue("taskid", curtaskid);
        DynamicObjectCollection taskDynColl = getTask(curtaskid);
        // An empty result means the task was not found, so the header and human grid keep their
        // previous contents.
        if (!taskDynColl.isEmpty()) {
            this.getModel().setValue("tasknumber", taskDynColl.get(0).getString("number"));
            this.getModel().setValue("taskname", taskDynColl.get(0).getString("name"));
            this.getModel().setValue("planstarttime", taskDynColl.get(0).getDate("planstartdate"));
            this.getModel().setValue("planendtime", taskDynColl.get(0).getDate("planenddate"));
            this.getModel().setValue("keyresourcedemand", taskDynColl.get(0).getBoolean("keyresourcedemand"));
            // Clears the grid before refilling so that stepping between tasks never leaves rows
            // from the previous task.
            deleteEntryAllRow("entryentity");
            // A null type on the first row is taken to mean the task has no human entries, leaving
            // the grid empty.
            if (taskDynColl.get(0).getString("hmresourcesentity.hstype") != null) {
                this.getModel().batchCreateNewEntryRow("entryentity", taskDynColl.size());
                int size = taskDynColl.size();
                for (int i = 0; i < size; i++) {
                    this.getModel().setValue("entryid", taskDynColl.get(i).getLong("hmresourcesentity.id"), i);
                    this.getModel().setValue("hsmain", taskDynColl.get(i).getString("hmresourcesentity.hsmain"), i);
                    this.getModel().setValue("hsplanabilitytime", taskDynColl.get(i).getBigDecimal("hmresourcesentity.hsplanabilitytime"), i);
                    this.getModel().setValue("hsplanneedtime", taskDynColl.get(i).getBigDecimal("hmresourcesentity.hsplanneedtime"), i);
                    this.getModel().setValue("hsrole", taskDynColl.get(i).getString("hmresourcesentity.hsrole"), i);
                    this.getModel().setValue("hstype", taskDynColl.get(i).getString("hmresourcesentity.hstype"), i);
                    // "" as the old value forces the enable state for this row to follow its
                    // loaded type.
                    changeHsType("", taskDynColl.get(i).getString("hmresourcesentity.hstype"), i);
                    this.getModel().setValue("hsusersys", taskDynColl.get(i).getLong("hmresourcesentity.hsusersys"), i);
                    this.getModel().setValue("manresourcegroup", taskDynColl.get(i).getLong("hmresourcesentity.manresourcegroup"), i);
                    this.getModel().setValue("demandperson", taskDynColl.get(i).getLong("hmresourcesentity.demandperson"), i);
                    this.getModel().setValue("demandbegdate", taskDynColl.get(i).getDate("hmresourcesentity.demandbegdate"), i);
                    this.getModel().setValue("demandendate", taskDynColl.get(i).getDate("hmresourcesentity.demandendate"), i);
                    // Init mode around the rule and resource IDs keeps the rule value from raising
                    // propertyChanged. Without it, hmRuleChange would recompute dates and insert
                    // or delete rows in the middle of loading.
                    this.getModel().beginInit();
                    this.getModel().setValue("hmrule", taskDynColl.get(i).getLong("hmresourcesentity.hmrule"), i);
                    this.getModel().setValue("hmresourceid", taskDynColl.get(i).getLong("hmresourcesentity.hmresourceid"), i);
                    this.getModel().endInit();
                }
            }
        }

        // The equipment grid is cleared only when the query returns rows.
        DynamicObjectCollection taskEquipment = getTaskEquipment(curtaskid);
        if (!taskEquipment.isEmpty()) {
            deleteEntryAllRow("equipmententry");
            // An equipment ID of 0 on the first row means no equipment entries, so the grid stays
            // empty.
            if (taskEquipment.get(0).getLong("equipmententry.equipmentnum") == 0) {
                return;
            }
            this.getModel().batchCreateNewEntryRow("equipmententry", taskEquipment.size());
            int size = taskEquipment.size();
            for (int i = 0; i < size; i++) {
                this.getModel().setValue("eqentryid", taskEquipment.get(i).getLong("equipmententry.id"), i);
                this.getModel().setValue("equipmentnum", taskEquipment.get(i).getLong("equipmententry.equipmentnum"), i);
                this.getModel().setValue("demandqty", taskEquipment.get(i).getInt("equipmententry.demandqty"), i);
                this.getModel().setValue("demandbegindate", taskEquipment.get(i).getDate("equipmententry.demandbegindate"), i);
                this.getModel().setValue("demandenddate", taskEquipment.get(i).getDate("equipmententry.demandenddate"), i);
                // Init mode again keeps the rule value from starting eqRuleChange during loading.
                this.getModel().beginInit();
                this.getModel().setValue("eqrule", taskEquipment.get(i).getLong("equipmententry.eqrule"), i);
                this.getModel().setValue("eqresourceid", taskEquipment.get(i).getLong("equipmententry.eqresourceid"), i);
                this.getModel().endInit();
            }
        }
    }


    /**
     * Deletes rows 0 through size - 1 in one call; an empty grid is left alone.
     */
    private void deleteEntryAllRow(String entryEntity) {
        int size = this.getModel().getEntryRowCount(entryEntity);
        if (size == 0) {
            return;
        }
        int line[] = new int[size];
        for (int i = 0; i < size; i++) {
            line[i] = i;
        }
        this.getModel().deleteEntryRows(entryEntity, line);
    }

    /**
     * Joins the header fields with the human entry fields, so the result has one row for each
     * entry, with the header values repeated.
     */
    private DynamicObjectCollection getTask(Long taskid) {
        String selectFields = getSelects("number", "name", "planstartdate", "planenddate", "keyresourcedemand",
                "hmresourcesentity",
                "hmresourcesentity.id",
                "hmresourcesentity.hsmain",
                "hmresourcesentity.hsplanabilitytime",
                "hmresourcesentity.hsplanneedtime",
                "hmresourcesentity.hsrole",
                "hmresourcesentity.hstype",
                "hmresourcesentity.hsusersys",
                "hmresourcesentity.manresourcegroup",
                "hmresourcesentity.demandperson",
                "hmresourcesentity.demandbegdate",
                "hmresourcesentity.demandendate",
                "hmresourcesentity.hmrule",
                "hmresourcesentity.hmresourceid");
        QFilter idsQFilter = new QFilter("id", "=", taskid);
        DynamicObjectCollection task = QueryServiceHelper.query("pmts_task", selectFields, new QFilter[]{idsQFilter});
        return task;
    }

    /**
     * Same flattened query for the equipment entries; initData reads only the entry fields from
     * it.
     */
    private DynamicObjectCollection getTaskEquipment(Long taskid) {
        String selectFields = getSelects("number", "name", "planstartdate", "planenddate",
                "equipmententry.id",
                "equipmententry.equipmentnum",
                "equipmententry.demandqty",
                "equipmententry.demandbegindate",
                "equipmententry.demandenddate",
                "equipmententry.eqrule",
                "equipmententry.eqresourceid");
        QFilter idsQFilter = new QFilter("id", "=", taskid);
        DynamicObjectCollection task = QueryServiceHelper.query("pmts_task", selectFields, new QFilter[]{idsQFilter});
        return task;
    }

    /**
     * Joins the names with commas by appending a comma after each one and dropping the last.
     * Example: ("a", "b") gives "a,b". A null or empty argument returns null.
     */
    private static String getSelects(String... vals) {
        if (vals != null && vals.length > 0) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < vals.length; ++i) {
                sb.append(vals[i]);
                sb.append(',');
            }
            return sb.substring(0, sb.length() - 1);
        } else {
            return null;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Only the two time-rule operations are handled; each opens the rule dialog for the
        // focused row of its grid.
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "hmtimeruleset":
                hmEimeRuleSet();
                break;
            case "eqtimeruleset":
                eqTimeRuleSet();
                break;
            default:
                break;
        }

    }

    /**
     * 人力资源设置时间规则
     */
    private void hmEimeRuleSet() {
        // Needs a focused human row; with none, no dialog opens.
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        if (row < 0) {
            return;
        }
        // Reads the row's current hmrule reference, if any.
        DynamicObject rule = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "hmrule", row);
        Map<String, Object> para = new HashMap<>(16);
        para.put("formId", "fmm_resourcescheme");
        if (Objects.nonNull(rule)) {
            // pkId is passed only when the row already has a rule, so the dialog opens on that
            // rule; otherwise it opens without one.
            para.put("pkId", String.valueOf(rule.getPkValue()));
        }
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(para);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("status", "A");
        // The action ID "hmsourceshow" routes the dialog's return to hmsourceCloseCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "hmsourceshow"));
        this.getView().showForm(formShowParameter);
    }

    private void eqTimeRuleSet() {
        // The equipment counterpart: opens the same rule form for the focused equipment row's
        // eqrule, and it returns through "eqsourceshow".
        int row = this.getModel().getEntryCurrentRowIndex("equipmententry");
        if (row < 0) {
            return;
        }
        DynamicObject rule = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "eqrule", row);
        Map<String, Object> para = new HashMap<>(16);
        para.put("formId", "fmm_resourcescheme");
        if (Objects.nonNull(rule)) {
            para.put("pkId", String.valueOf(rule.getPkValue()));
        }
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(para);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("status", "A");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "eqsourceshow"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cls) {
        super.closedCallBack(cls);
        // Routes dialog results by the action ID set when the form was opened.
        String actionId = cls.getActionId();
        Object returnData = cls.getReturnData();
        switch (actionId) {
            case "hmsourceshow":
                hmsourceCloseCallBack(returnData);
                break;
            case "eqsourceshow":
                eqsourceCloseCallBack(returnData);
                break;
            default:
                break;
        }

    }

    private void hmsourceCloseCallBack(Object returnData) {

        // A return value that is not a Map, as when the dialog closes without data, is ignored.
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> map = (Map<String, Object>) returnData;
        Object value = map.get("pkValue");
        // Uses the row focused when the dialog closes, which is assumed to be the row that opened
        // it.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        // The rule is set only when pkValue is a Long. isChange must be the string "true"; a
        // Boolean true does not match.
        if (value instanceof Long) {
            this.getModel().setValue("hmrule", value, rowIndex);
        }
        Object isChange = map.get("isChange");
        if (Objects.equals(isChange, "true")) {
            hmRuleChange(rowIndex);
        }
    }

    /**
     * Recomputes the demand dates of every row that shares this rule or this resource, inserting
     * or deleting rows so that each period gets exactly one row.
     */
    private void hmRuleChange(int rowIndex) {

        DynamicObject rule = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "hmrule", rowIndex);
        if (Objects.isNull(rule)) {
            return;
        }
        String type = DynamicObjDataUtil.getDataModelStringData(this.getModel(), "hstype", rowIndex);
        // The resource is the user for type "A", the group for type "C", and null for any other
        // type.
        DynamicObject resource = getHmResourceByRowIndex(rowIndex, type);
        // Periods come from the rule applied to the form's planstarttime and planendtime.
        List<PeriodOp> periodOps = calMainProgress(this.getModel().getDataEntity(), rule);
        DynamicObjectCollection hmEntrys = this.getModel().getEntryEntity("entryentity");

        /**
         * @description
         * 以下逻辑为先遍历查询需要更改的行,随行更改分录时间
         */
        List<Integer> sameRuleEntrys = new ArrayList<>(16);
        // Collects rows that have a rule and either share its key or hold the same resource (by
        // id). Rows without a rule or without a resource match by their rule only.
        for (int i = 0; i < hmEntrys.size(); i++) {
            DynamicObject hmEntry = hmEntrys.get(i);
            DynamicObject eqRule = hmEntry.getDynamicObject("hmrule");
            if (Objects.isNull(eqRule)) {
                continue;

            }
            Object ruleId = eqRule.getPkValue();
            String hmtype = hmEntry.getString("hstype");
            DynamicObject hmResourceByRowIndex = getHmResourceByRowIndex(i, hmtype);
            // The edited row always matches itself, so the list of matching rows is never empty.
            if (Objects.equals(ruleId, rule.getPkValue()) || resource != null && hmResourceByRowIndex != null && Objects.equals(hmResourceByRowIndex.getPkValue(), resource.getPkValue())) {
                sameRuleEntrys.add(i);
            }

        }

        /**
         * @description
         * 需要更改的行足够更改,否则需向下新增
         */
        this.getModel().beginInit();
        // seq tracks the last row written; inserted rows go directly after it.
        int seq = 0;
        for (int i = 0; i < periodOps.size(); i++) {
            PeriodOp periodOp = periodOps.get(i);
            // Period i goes to the i-th matching row; extra periods each insert a copy of the last
            // written row. Example: matching rows [1, 4] with three periods write rows 1 and 4,
            // then insert row 5 as a copy of row 4.
            if (sameRuleEntrys.size() > i) {
                seq = sameRuleEntrys.get(i);
            } else {
                //不足够则新增，新增行在seq行的下一行，先把seq行的字段复制到该行上，然后再修改时间信息
                //更改seq值,下次循环根据seq+1获取行
                int newRowIndex = this.getModel().insertEntryRow("entryentity", seq + 1);
                // Copies every field except id and seq, including hmrule, so the new row belongs
                // to the same rule and resource.
                DataEntityPropertyCollection properties = hmEntrys.getDynamicObjectType().getProperties();
                for (IDataEntityProperty property : properties) {
                    if (StringUtils.equals(property.getName(), "id")
                            || StringUtils.equals(property.getName(), "seq")) {
                        continue;
                    }
                    Object tempt = this.getModel().getValue(property.getName(), seq);
                    this.getModel().setValue(property.getName(), tempt, newRowIndex);
                }
                seq = newRowIndex;

            }
            // Only the demand dates differ from row to row; every other copied field comes from
            // the source row.
            this.getModel().setValue("demandbegdate", periodOp.getBeginDate(), seq);
            this.getModel().setValue("demandendate", periodOp.getEndDate(), seq);
        }
        /**
         * @description
         * 若后面还有多余行，则删除
         */
        if (periodOps.size() < sameRuleEntrys.size()) {
            // Reached only when nothing was inserted, so the indexes collected earlier are still
            // valid. Example: three matching rows and one period delete the second and third rows.
            ArrayList<Integer> needDeleteRows = new ArrayList<>(16);
            for (int i = periodOps.size(); i < sameRuleEntrys.size(); i++) {
                needDeleteRows.add(sameRuleEntrys.get(i));
            }

            int[] intArray = needDeleteRows.stream().mapToInt(Integer::intValue).toArray();
            this.getModel().deleteEntryRows("entryentity", intArray);

        }
        // updateView refreshes the whole view after the batch of edits made in init mode.
        this.getModel().endInit();
        this.getView().updateView();
    }


    /**
     * A null form entity gives an empty period list. The start and end labels must be set before
     * setTimeByLabel, which reads those fields from the form entity to fix each rule's time span.
     */
    private List<PeriodOp> calMainProgress(DynamicObject bill, DynamicObject rule) {
        List<PeriodOp> periodOps = new ArrayList<>(16);
        if (Objects.isNull(bill)) {
            return periodOps;
        }
        List<RuleOp> ruleOps = ResourceCalHelper.getRuleOpByRule(rule);
        // When no rule is given, the default rules are used instead of rules read from it.
        if (Objects.isNull(rule)) {
            ruleOps = ResourceCalHelper.getDefaultRules();
        }
        for (RuleOp ruleOp : ruleOps) {
            ruleOp.setStartTimeLabel("planstarttime");
            ruleOp.setEndTimeLabel("planendtime");
        }
        for (RuleOp ruleOp : ruleOps) {
            ruleOp.setTimeByLabel(bill);
        }
        // calMultiPeriod turns the timed rules into the list of demand periods, one for each
        // target row.
        periodOps = ResourceCalHelper.calMultiPeriod(ruleOps);
        return periodOps;
    }

    /**
     * Picks the row's resource field by type: user for "A", group for "C", and null otherwise.
     */
    private DynamicObject getHmResourceByRowIndex(int rowIndex, String type) {
        DynamicObject resource = null;

        if (StringUtils.equals(type, "A")) {
            resource = (DynamicObject) this.getModel().getValue("hsusersys", rowIndex);
        } else if (StringUtils.equals(type, "C")) {
            resource = (DynamicObject) this.getModel().getValue("manresourcegroup", rowIndex);
        }
        return resource;
    }

    /**
     * Handles the equipment dialog's return the same way as the human one: the rule is set only
     * from a Long pkValue, and the recompute runs only when isChange is the string "true".
     */
    private void eqsourceCloseCallBack(Object returnData) {
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> map = (Map<String, Object>) returnData;
        Object value = map.get("pkValue");
        int rowIndex = this.getModel().getEntryCurrentRowIndex("equipmententry");
        if (value instanceof Long) {
            this.getModel().setValue("eqrule", value, rowIndex);
        }

        Object isChange = map.get("isChange");
        if (Objects.equals(isChange, "true")) {
            eqRuleChange(rowIndex);
        }
    }

    /**
     * Equipment version of hmRuleChange. The resource is always the row's equipment, with no type,
     * and the periods are written to demandbegindate and demandenddate.
     */
    private void eqRuleChange(int rowIndex) {

        DynamicObject rule = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "eqrule", rowIndex);
        if (Objects.isNull(rule)) {
            return;
        }
        DynamicObject resource = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "equipmentnum", rowIndex);
        List<PeriodOp> periodOps = calMainProgress(this.getModel().getDataEntity(), rule);
        DynamicObjectCollection eqEntrys = this.getModel().getEntryEntity("equipmententry");

        /**
         * @description
         * 以下逻辑为先遍历查询需要更改的行,随行更改分录时间
         */
        List<Integer> sameRuleEntrys = new ArrayList<>(16);
        for (int i = 0; i < eqEntrys.size(); i++) {
            DynamicObject eqEntry = eqEntrys.get(i);
            DynamicObject eqRule = eqEntry.getDynamicObject("eqrule");
            if (Objects.isNull(eqRule)) {
                continue;

            }
            Object ruleId = eqRule.getPkValue();
            DynamicObject eqResourceByRowIndex = eqEntry.getDynamicObject("equipmentnum");
            // Matches rows sharing the rule key or the same equipment (by id); rows without a
            // rule are skipped.
            if (Objects.equals(ruleId, rule.getPkValue()) || resource != null && eqResourceByRowIndex != null && Objects.equals(eqResourceByRowIndex.getPkValue(), resource.getPkValue())) {
                sameRuleEntrys.add(i);
            }

        }

        /**
         * @description
         * 需要更改的行足够更改,否则需向下新增
         */
        this.getModel().beginInit();
        int seq = 0;
        // Distributes the periods over the matching rows as on the human side, inserting copies
        // when periods outnumber rows.
        for (int i = 0; i < periodOps.size(); i++) {
            PeriodOp periodOp = periodOps.get(i);
            if (sameRuleEntrys.size() > i) {
                seq = sameRuleEntrys.get(i);
            } else {
                //不足够则新增，新增行在seq行的下一行，先把seq行的字段复制到该行上，然后再修改时间信息
                //更改seq值,下次循环根据seq+1获取行
                int newRowIndex = this.getModel().insertEntryRow("equipmententry", seq + 1);
                DataEntityPropertyCollection properties = eqEntrys.getDynamicObjectType().getProperties();
                for (IDataEntityProperty property : properties) {
                    if (StringUtils.equals(property.getName(), "id")
                            || StringUtils.equals(property.getName(), "seq")) {
                        continue;
                    }
                    Object tempt = this.getModel().getValue(property.getName(), seq);
                    this.getModel().setValue(property.getName(), tempt, newRowIndex);
                }
                seq = newRowIndex;

            }
            this.getModel().setValue("demandbegindate", periodOp.getBeginDate(), seq);
            this.getModel().setValue("demandenddate", periodOp.getEndDate(), seq);
        }
        /**
         * @description
         * 若后面还有多余行，则删除
         */
        if (periodOps.size() < sameRuleEntrys.size()) {
            // Surplus matching rows are deleted only when there were no insertions, so the stored
            // indexes still point at the right rows.
            ArrayList<Integer> needDeleteRows = new ArrayList<>(16);
            for (int i = periodOps.size(); i < sameRuleEntrys.size(); i++) {
                needDeleteRows.add(sameRuleEntrys.get(i));
            }

            int[] intArray = needDeleteRows.stream().mapToInt(Integer::intValue).toArray();
            this.getModel().deleteEntryRows("equipmententry", intArray);

        }
        // Leaves init mode and refreshes the view so the rewritten dates and any added or removed
        // rows appear.
        this.getModel().endInit();
        this.getView().updateView();
    }

}
