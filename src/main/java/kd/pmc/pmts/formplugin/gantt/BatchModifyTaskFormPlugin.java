/*
 * Lets a user edit, in one grid, every task of a WBS node, with one grid row per predecessor link,
 * and then writes those edits back to the task records. When the form opens it fills the
 * "entryentity" grid from a task query. Adding a row copies the row above it. Editing a head field
 * copies the new value to every row with the same task id. The predecessor lookup hides the task
 * itself and any predecessors already chosen for it. On "op_confirm" the rows are checked first;
 * then, in a new transaction, the tasks are loaded, rewritten and saved, and
 * SimpleTaskCaculateHelper checks cycles and recomputes dates. Rows are grouped by task id using
 * seq, so a row's index is always seq minus one.
 */
package kd.pmc.pmts.formplugin.gantt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmts.business.helper.SimpleTaskCaculateHelper;
import kd.pmc.pmts.common.util.DateCalUtils;

/**
 * Registers itself as the F7 listener, so beforeF7Select can narrow the predecessor lookup.
 */
public class BatchModifyTaskFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Passed as the algorithm key to QueryServiceHelper.queryDataSet in afterCreateNewData, which
     * ties that query to this class's name.
     */
    private static final String algoKey = BatchModifyTaskFormPlugin.class.getName();

    /**
     * Used as the resource project only for the two calendar-range messages; other message loads
     * in this class repeat the same literal inline.
     */
    private static final String SYS_TYPE = "mmc-fmm-formplugin";

    @Override
    public void registerListener (EventObject e){
        super.registerListener(e);

        // If the form has no such control, getControl returns null, registration is skipped and
        // beforeF7Select never filters the lookup.
        BasedataEdit prePositionTask = this.getControl("prepositiontask");
        if (prePositionTask != null){
            prePositionTask.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so a batch change to several rows pushes
        // only the first new value.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // Only the head fields from getHeadFieldsList are spread across rows; predecessor fields
        // stay per row.
        if(getHeadFieldsList().contains(name)) {
            updateEntryFields(name, newValue, changeData.getRowIndex());
        }
    }
    /**
     * Reads the task id of the given row and looks up all rows with that id in the
     * seq-based map. It then writes the value into each of them. For example, if rows 0 and 2 both
     * hold task 101, editing plantime on row 2 also sets row 0.
     */
    private void updateEntryFields(String name, Object newValue, int rowIndex) {
        IDataModel model = this.getModel();

        // 获取当前修改的行的TaskId
        Long curModifTaskId = (Long) model.getValue("taskid", rowIndex);
        Map<Long, Set<Integer>> taskIdToRowIndex = getTaskIdToRowIndexMap();
        //同一TaskId的所有行都同步修改
        Set<Integer> curModifEntryRows = taskIdToRowIndex.getOrDefault(curModifTaskId, new HashSet<>());
        for (Integer curModifEntryRow : curModifEntryRows) {
            model.setValue(name, newValue, curModifEntryRow);
        }
    }

    /**
     * 获取单据头编辑时所需要同步修改的字段集合
     * @return
     */
    private List<String> getHeadFieldsList(){
        // Builds a new anonymous ArrayList subclass on every call. prepositiontask, taskrelation
        // and predelayed are not in it, so those can differ between rows of one task while all
        // other listed fields are kept equal.
        return new ArrayList<String>(){
            {
                add("name");
                add("number");
                add("durationunit");
                add("plantime");
                add("responsorg");
                add("responspersonsys");
                add("planstartdate");
                add("planenddate");
            }
        };
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The WBS id and project id arrive as strings in the form's custom parameters;
        // param_project must be present and numeric for Long.parseLong to succeed.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String wbsId = (String)customParams.get("param_wbs");
        String project = (String)customParams.get("param_project");
        this.getModel().setValue("projectnum", Long.parseLong(project));

        if(StringUtils.isNotBlank(wbsId)) {
            // The prepositiontaskentry fields are flattened into the row set, so a task with two
            // predecessor entries gives two rows with the same id. Those two rows become two grid
            // rows. Ordering by createtime keeps a stable grid order.
            DataSet taskDS = QueryServiceHelper.queryDataSet(algoKey, "pmts_task",
                    "id,name,number,durationunit,responsorg,responspersonsys,plantime,prepositiontaskentry,prepositiontaskentry.prepositiontask as prepositiontask,prepositiontaskentry.taskrelation as taskrelation,prepositiontaskentry.predelayed as predelayed,planstartdate,planenddate,createtime",
                    new QFilter[]{new QFilter("wbs", "=", Long.parseLong(wbsId))}, "createtime");
            try {
                //获取含分段分录的任务标识
                QFilter qFilter = new QFilter("wbs", "=", Long.parseLong(wbsId));
                // A non-zero subsectionentry.id selects tasks that have at least one subsection entry;
                // their primary keys are collected in objects for setModelValues.
                qFilter.and("subsectionentry.id", "!=", 0L);
                List<Object> objects = QueryServiceHelper.queryPrimaryKeys("pmts_task", new QFilter[]{qFilter}, null, -1);
                // Each DataSet row becomes exactly one new grid row, at the index returned by
                // createNewEntryRow.
                for (Row task:taskDS){
                    int entryRow = this.getModel().createNewEntryRow("entryentity");
                    setModelValues(task, entryRow, objects);
                }
            } finally {
                taskDS.close();
            }
        }
    }

    /**
     * 设置默认值
     * @param task
     * @param entryRow
     */
    private void setModelValues(Row task, int entryRow, List<Object> objects) {
        // True when the task id is among the keys of tasks with subsection entries; for those rows
        // the plantime cell is locked below.
        boolean containSub = objects.contains(task.get("id"));
        this.getModel().setValue("taskid", task.get("id"), entryRow);
        this.getModel().setValue("name", task.get("name"), entryRow);
        this.getModel().setValue("number", task.get("number"), entryRow);
        this.getModel().setValue("durationunit", task.get("durationunit"), entryRow);
        this.getModel().setValue("plantime", task.get("plantime"), entryRow);
        if (containSub){
            // Locks only this row's plantime cell, so the duration of a task with subsections
            // cannot be edited in this grid.
            getView().setEnable(Boolean.FALSE, entryRow, "plantime");
        }
        // The predecessor fields are filled per row from the flattened entry columns, one link per
        // grid row.
        this.getModel().setValue("prepositiontask", task.get("prepositiontask"), entryRow);
        this.getModel().setValue("taskrelation", task.get("taskrelation"), entryRow);
        this.getModel().setValue("predelayed", task.get("predelayed"), entryRow);
        this.getModel().setValue("planstartdate", task.get("planstartdate"), entryRow);
        this.getModel().setValue("planenddate", task.get("planenddate"), entryRow);
        this.getModel().setValue("responsorg", task.get("responsorg"), entryRow);
        this.getModel().setValue("responspersonsys", task.get("responspersonsys"), entryRow);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        int row = evt.getRow();
        DynamicObject projectnum = (DynamicObject)this.getModel().getValue("projectnum");
        // Only the prepositiontask lookup is filtered; other F7 fields open unfiltered.
        if("prepositiontask".equals(name))
        {
            if (projectnum != null )
            {
                // Limits candidates to tasks of the form's project, when a project is set.
                evt.addCustomQFilter(new QFilter("projectnum", "=", projectnum.getPkValue()));
            }
            // The task id of the row whose lookup is opening is the first id to exclude, so a task
            // cannot be its own predecessor.
            long taskId = (Long) this.getModel().getValue("taskid", row);
            List<Long> notEqualIdList = new ArrayList<>(16);
            notEqualIdList.add(taskId);
            int size = this.getModel().getEntryEntity("entryentity").size();
            // Scans the other rows of the same task and excludes their chosen predecessors, so one
            // predecessor cannot be picked twice for one task. For example, if task 7 sits on rows
            // 0 and 1 and row 0 already has predecessor 5, opening the lookup on row 1 filters out
            // ids 7 and 5.
            for (int i = 0; i < size; i++) {
                if (row != i){
                    long entryTaskId = (long) this.getModel().getValue("taskid", i);
                    DynamicObject preDyn = (DynamicObject) this.getModel().getValue("prepositiontask", i);
                    if (taskId == entryTaskId && preDyn != null){
                        notEqualIdList.add(preDyn.getLong("id"));
                    }
                }
            }
             // The exclusion list always holds at least the task's own id, so the "not in" filter
             // is never empty.
             QFilter filter2 = new QFilter("id", "not in", notEqualIdList);
             evt.addCustomQFilter(filter2);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // The decision below uses the indexes of the rows being deleted.
        int[] rowIndexs = e.getRowIndexs();
        IDataModel model = this.getModel();
        if(rowIndexs != null && rowIndexs.length > 0) {
            // 获取分录实体中的所有行
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            // 创建一个Map，用于存储taskId到行索引的映射，按照TaskId分组预处理数据，提高查询效率
            Map<Long, Set<Integer>> taskIdToRowIndex = new HashMap<>(4);
            // 填充taskIdToRowIndex映射
            for (DynamicObject entryObj : entryEntity) {
                // seq is 1-based, so subtracting one gives the row index used everywhere else in
                // this class.
                Long taskId = entryObj.getLong("taskid");
                // 如果taskId已经存在于Map中，则直接将当前行索引添加到对应的Set中
                // 如果taskId不存在，则创建一个新的Set并将当前行索引添加到其中
                taskIdToRowIndex
                        .computeIfAbsent(taskId, k -> new HashSet<>(2))
                        .add(entryObj.getInt("seq") - 1);
            }
            Set<Integer> deleteRows = new HashSet<>(rowIndexs.length);
            for (int deleteRow : rowIndexs) {
                deleteRows.add(deleteRow);
            }
            boolean keepRows = false;
            for (int rowIndex : rowIndexs) {
                // 获取当前修改的行的TaskId
                Long curModifTaskId = entryEntity.get(rowIndex).getLong("taskid");
                // A task reached here has at least one row, since its id comes from the grid.
                Set<Integer> rows = taskIdToRowIndex.get(curModifTaskId);
                // When the selected rows cover every row of a task, those rows are kept, because each
                // task needs at least one row to be written back. Instead their predecessor fields are
                // cleared and the delete is cancelled with a tip, so "deleting" the last row of a task
                // only removes its predecessor link.
                if (deleteRows.containsAll(rows)){
                    this.getModel().setValue("prepositiontask", null, rowIndex);
                    this.getModel().setValue("taskrelation", null, rowIndex);
                    this.getModel().setValue("predelayed", null, rowIndex);
                    keepRows = true;
                }
            }
            if (keepRows){
                this.getView().showTipNotification(ResManager.loadKDString("删除失败，当前任务不存在前置任务。", "BatchModifyTaskFormPlugin_6", "mmc-fmm-formplugin",new Object[0]));
                e.setCancel(true);
            }
        }


    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        IDataModel model = this.getModel();
        int insertRow = e.getRowDataEntities()[0].getRowIndex();
        // The new row copies the row directly above it, or the row below it when inserted at the
        // top; with no other row there is nothing to copy.
        int parentRow = insertRow > 0 ? insertRow - 1 : insertRow + 1;
        if (parentRow >= model.getEntryRowCount("entryentity")) {
            return;
        }
        // Copies only the task's own fields. The predecessor fields are left empty, so the new row
        // is ready for another predecessor link of the same task.
        model.setValue("taskid", model.getValue("taskid", parentRow), insertRow);
        model.setValue("name", model.getValue("name", parentRow), insertRow);
        model.setValue("number", model.getValue("number", parentRow), insertRow);
        model.setValue("durationunit", model.getValue("durationunit", parentRow), insertRow);
        model.setValue("plantime", model.getValue("plantime", parentRow), insertRow);
        // One exists query per added row repeats the subsection check from afterCreateNewData, so
        // the copied plantime stays locked for tasks that have subsections.
        QFilter qFilter = new QFilter("id", "=", model.getValue("taskid", parentRow));
        qFilter.and("subsectionentry.id", "!=", 0L);
        boolean exists = QueryServiceHelper.exists("pmts_task", new QFilter[]{qFilter});
        if (exists){
            getView().setEnable(Boolean.FALSE, insertRow, "plantime");
        }
        model.setValue("planstartdate", model.getValue("planstartdate", parentRow), insertRow);
        model.setValue("planenddate", model.getValue("planenddate", parentRow), insertRow);
        model.setValue("responsorg", model.getValue("responsorg", parentRow), insertRow);
        model.setValue("responspersonsys", model.getValue("responspersonsys", parentRow), insertRow);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Only op_confirm is validated. Cancelling here stops the operation, so afterDoOperation's
        // save path runs only when every row passes.
        if ("op_confirm".equals(operateKey)) {
            //在保存之前校验一下此次修改的数据
            if(!validateEntries()) {
                args.setCancel(true);
            }
        }
    }

    /**
     * 校验此次修改
     */
    private boolean validateEntries() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Map<Long, Set<Integer>> taskIdToRowIndex = getTaskIdToRowIndexMap();

        // Stops at the first failing row, so only one tip is shown per confirm.
        for (int i = 0; i < entryEntity.size(); i++) {
            if (!validateEntryRow(taskIdToRowIndex, entryEntity, i)) {
                return false; // 如果任何一行验证失败，立即返回false
            }
        }
        return true; // 如果所有行都通过了验证，则返回true
    }

    /**
     * 按TaskId分组分录行索引
     * @return
     */
    private Map<Long, Set<Integer>> getTaskIdToRowIndexMap() {
        // Rebuilt from the grid on each call, so it always reflects current rows after adds and
        // deletes.
        IDataModel model = this.getModel();
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            // 创建一个Map，用于存储taskId到行索引的映射，按照TaskId分组预处理数据
            Map<Long, Set<Integer>> taskIdToRowIndex = new HashMap<>(4);
            // 填充taskIdToRowIndex映射
            for (DynamicObject entryObj : entryEntity) {
                Long taskId = entryObj.getLong("taskid");
                taskIdToRowIndex.computeIfAbsent(taskId, k -> new HashSet<>())
                        .add(entryObj.getInt("seq") - 1);
            }
            return taskIdToRowIndex;
    }

    /**
     * 校验单行
     * @param taskIdToRowIndex
     * @param entryEntity
     * @param rowIndex
     * @return
     */
    private boolean validateEntryRow(Map<Long, Set<Integer>> taskIdToRowIndex,
                                     DynamicObjectCollection entryEntity, int rowIndex) {
        DynamicObject rowObj = entryEntity.get(rowIndex);
        Long taskId = rowObj.getLong("taskid");
        // getOrDefault guards against a task id missing from the map, giving an empty set that
        // counts as a single row.
        Set<Integer> rows = taskIdToRowIndex.getOrDefault(taskId, new HashSet<>());

        DynamicObject prepositionTask = (DynamicObject) this.getModel().getValue("prepositiontask", rowIndex);
        String taskRelation = (String) this.getModel().getValue("taskrelation", rowIndex);
        BigDecimal preDelayed = (BigDecimal) this.getModel().getValue("predelayed", rowIndex);

        // 如果当前TaskId只有一行且前置任务、任务关系和前置任务延时都为空，则跳过后续验证
        if (rows.size() <= 1 && prepositionTask == null && StringUtils.isEmpty(taskRelation) &&
                bigDecIsBlank(preDelayed)) {
            return true;
        }
        return validateRequiredFields(rowIndex, prepositionTask, taskRelation, preDelayed);
    }

    /**
     * 是否为空
     * @param num
     * @return
     */
    public static boolean bigDecIsBlank(BigDecimal num) {
        // A null delay counts as blank, as does any zero value.
        if (num == null) {
            return true;
        }
        //判断两个数是否相等
        return bigDecEquals(num, BigDecimal.ZERO);
    }

    /**
     * Uses compareTo rather than equals, so 0.00 and 0 count as equal, where equals would compare
     * scale too. Two nulls are equal; one null and one value are not.
     */
    public static boolean bigDecEquals(BigDecimal num1, BigDecimal num2) {
        if (num1 == null && num2 == null){
            return true;
        }else if (num1 != null && num2 != null){
            return  num1.compareTo(num2) == 0;
        }else {
            return false;
        }
    }

    /**
     * 验证必填字段
     * @param rowIndex
     * @param prepositionTask
     * @param taskRelation
     * @param preDelayed
     * @return
     */
    private boolean validateRequiredFields(int rowIndex, DynamicObject prepositionTask,
                                           String taskRelation, BigDecimal preDelayed) {
        // The predecessor is checked before the relation, so the tip names the first missing
        // field. predelayed is never required.
        if (prepositionTask == null) {
            showValidationError(rowIndex, ResManager.loadKDString("前置任务", "BatchModifyTaskFormPlugin_0", "mmc-fmm-formplugin",new Object[0]));
            return false;
        }
        if (StringUtils.isEmpty(taskRelation)) {
            showValidationError(rowIndex, ResManager.loadKDString("任务关系", "BatchModifyTaskFormPlugin_1", "mmc-fmm-formplugin",new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 字段校验异常
     * @param rowIndex
     * @param fieldName
     */
    private void showValidationError(int rowIndex, String fieldName) {
        // Adds one to the index so the message shows 1-based rows. %1$s is the row number and %2$s
        // the field label; for example, rowIndex 0 with a missing predecessor reports row 1.
        String message = String.format(ResManager.loadKDString("请填写第“%1$s”行“%2$s”。",
                "BatchModifyTaskFormPlugin_3", "mmc-fmm-formplugin",new Object[0]), rowIndex + 1, fieldName);
        this.getView().showTipNotification(message);
    }

    /**
     * 将界面数据按照TaskID分组
     * @param entryEntity
     * @return
     */
    private Map<Long, Set<DynamicObject>> getTaskIdToRowObjMap(DynamicObjectCollection entryEntity) {
        // 创建一个Map，用于存储taskId到行对象的映射Set
        Map<Long, Set<DynamicObject>> taskIdToRowObj = new HashMap<>(4);
        // 填充taskIdToRowObj映射
        for (DynamicObject entryObj : entryEntity) {
            // Groups whole row objects by task id; these sets drive both the task load and the
            // write-back in afterDoOperation.
            Long taskId = entryObj.getLong("taskid");
            taskIdToRowObj.computeIfAbsent(taskId,k -> new HashSet<>()).add(entryObj);
        }
        return taskIdToRowObj;
    }

    /**
     * 加载任务工作簿
     * @param taskIds
     * @return
     */
    private DynamicObject[] loadTasks(Set<Long> taskIds) {
        // Loads only the listed properties. The list must cover every property written in
        // updateTaskHeaderFields and updateTaskEntryFields, and the predecessor entry, or those
        // writes have no target.
        return BusinessDataServiceHelper.load("pmts_task",
                "id,name,number,projectnum,planstartdate,planenddate,durationunit,plantime,modifier,"
                        + "modifytime,responsorg,responspersonsys,prepositiontaskentry,"
                        + "prepositiontaskentry.prepositiontask,prepositiontaskentry.taskrelation,prepositiontaskentry.predelayed",
                new QFilter[] {new QFilter("id", "in", taskIds)});
    }

    /**
     * 修改任务工作簿
     * 同一个任务ID同步修改，仅需要同步其他字段
     * @param taskObj
     * @param rowObjs
     */
    private void updateTaskObject(DynamicObject taskObj, Set<DynamicObject> rowObjs) {
        // Any row can serve for the header, because updateEntryFields keeps the head fields equal
        // across rows of one task. All rows are needed for the predecessor entry.
        if(!rowObjs.isEmpty()) {
            //取一行作为模板填充
            DynamicObject rowObj = rowObjs.iterator().next();
            //填充任务字段头
            updateTaskHeaderFields(taskObj, rowObj);
            //填充前置任务分录
            updateTaskEntryFields(taskObj, rowObjs);
        }
    }

    /**
     * 修改任务工作簿对象的表头，默认同一个任务ID同步修改
     * @param taskObj
     * @param rowObj
     */
    private void updateTaskHeaderFields(DynamicObject taskObj, DynamicObject rowObj) {
        // Name, number, durationunit, responsorg, responspersonsys, plantime and the plan dates are
        // written back from the grid.
        Date oldStartDate = taskObj.getDate("planstartdate");
        Date newStartDate = rowObj.getDate("planstartdate");
        boolean startChanged = oldStartDate == null ? newStartDate != null
                : newStartDate == null || oldStartDate.getTime() != newStartDate.getTime();
        taskObj.set("name", rowObj.get("name"));
        taskObj.set("number", rowObj.get("number"));
        taskObj.set("durationunit", rowObj.get("durationunit"));
        taskObj.set("responsorg", rowObj.get("responsorg"));
        taskObj.set("planstartdate", rowObj.get("planstartdate"));
        taskObj.set("planenddate", rowObj.get("planenddate"));
        // 责任人
        taskObj.set("responspersonsys", rowObj.get("responspersonsys"));
        // 计划用时、重新计算计划完成时间
        BigDecimal bigDecimal = rowObj.getBigDecimal("plantime");
        // The end date is recomputed only when plantime or the start date differs from the stored
        // value. It uses the row's start date, the project calendar pjcale and the project's create
        // org. If the calculation returns null, the row's end date is kept.
        if(bigDecimal.compareTo(taskObj.getBigDecimal("plantime")) != 0 || startChanged) {
            DynamicObject projectDyn = (DynamicObject) this.getModel().getValue("projectnum");
            taskObj.set("plantime", rowObj.get("plantime"));
            if(projectDyn != null ){
                Long caleId = projectDyn.getLong("pjcale.id");
                Long createOrgId = projectDyn.getLong("createorg.id");
                Date endDate = DateCalUtils.calEndTimeByCalendar(rowObj.getDate("planstartdate"),rowObj.getBigDecimal("plantime"),null,caleId,createOrgId);
                if(endDate != null){
                    taskObj.set("planenddate", endDate);
                }
            }
        }
        //修改人和时间
        taskObj.set("modifier", RequestContext.get().getCurrUserId());
        taskObj.set("modifytime", new Date());
    }

    /**
     * 修改任务工作簿的前置任务分录
     * 将页面数据填充回工作簿对象
     * @param taskObj
     * @param rowObjs
     */
    private void updateTaskEntryFields(DynamicObject taskObj, Set<DynamicObject> rowObjs) {
        // The entry type is read before clearing, so new rows can be created with the same type.
        DynamicObjectCollection entryColl = taskObj.getDynamicObjectCollection("prepositiontaskentry");
        DynamicObjectType dynamicObjectType = entryColl.getDynamicObjectType();
        //清空原分录
        entryColl.clear();
        for (DynamicObject obj : rowObjs) {
            //只有有前置任务才添加分录行
            if (obj.get("prepositiontask") != null) {
                DynamicObject entryRowObj = new DynamicObject(dynamicObjectType);
                entryRowObj.set("prepositiontask", obj.get("prepositiontask"));
                entryRowObj.set("taskrelation", obj.get("taskrelation"));
                entryRowObj.set("predelayed", obj.get("predelayed"));
                //填充行
                entryColl.add(entryRowObj);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Reached only after beforeDoOperation let op_confirm through, so every row has passed
        // validateEntries.
        if ("op_confirm".equals(operateKey)) {
            //点击确定修改
            IDataModel model = this.getModel();
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            Map<Long, Set<DynamicObject>> taskIdToRowObj = getTaskIdToRowObjMap(entryEntity);
            if (!taskIdToRowObj.isEmpty()) {
                //保存
                // 在独立事务中执行
                TXHandle txHandle = TX.requiresNew();
                try {
                    DynamicObject[] taskObjs = loadTasks(taskIdToRowObj.keySet());
                    // The clone is taken before updateTaskObject changes the task, so it keeps the
                    // stored state for comparison.
                    CloneUtils cloneUtils = new CloneUtils(false,false);
                    List<Long> updateByDayOneList  = new ArrayList<>(16);
                    for (DynamicObject taskObj : taskObjs) {
                        DynamicObject clone = (DynamicObject)cloneUtils.clone(taskObj);
                        Long taskId = taskObj.getLong("id");
                        Set<DynamicObject> rowObjs = taskIdToRowObj.get(taskId);
                        updateTaskObject(taskObj, rowObjs);
                        //前置任务全部删除时需要从第一天开始重新算时间
                        if (CollectionUtils.isEmpty(taskObj.getDynamicObjectCollection("prepositiontaskentry")) && CollectionUtils.isNotEmpty(clone.getDynamicObjectCollection("prepositiontaskentry"))){
                            updateByDayOneList.add(taskObj.getLong("id"));
                        }
                        // Receives both the updated task and its pre-edit clone, so it can compare
                        // old and new values.
                        SimpleTaskCaculateHelper.updateReleationTask(taskObj, clone);
                    }
                    // All tasks are saved in one call, so the cycle check and the later reloads
                    // see the new predecessor links.
                    SaveServiceHelper.save(taskObjs);
                    // 计算循环依赖的关系
                    for (DynamicObject taskObj : taskObjs) {
                        // The cycle check runs on every saved task; an exception here rolls the
                        // whole save back.
                        SimpleTaskCaculateHelper.checkCycle(taskObj);
                    }

                    // 收集不在本次修改范围内的前置任务
                    Map<Long, List<Long>> preMap = new HashMap<>(10);
                    for (Map.Entry<Long, Set<DynamicObject>> longSetEntry : taskIdToRowObj.entrySet()) {
                        // For each edited task, collects the distinct non-zero predecessor ids
                        // from its grid rows; tasks without any are left out of preMap.
                        List<Long> collect = longSetEntry.getValue().stream().map(x -> x.getLong("prepositiontask.id")).filter(x -> x != 0L).distinct().collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(collect)){
                            preMap.put(longSetEntry.getKey(), collect);
                        }
                    }
                    List<Long> upPreList = new ArrayList<>(16);
                    // Keeps only predecessors that are not edited tasks with predecessors of their
                    // own. For example, with A preceded by B and B by C, B is a key of preMap and
                    // is skipped, while C is added. A predecessor shared by two tasks is added
                    // twice.
                    for (List<Long> value : preMap.values()) {
                        for (Long aLong : value) {
                            if (!preMap.containsKey(aLong)){
                                upPreList.add(aLong);
                            }
                        }
                    }
                    if (CollectionUtils.isNotEmpty(updateByDayOneList)){
                        // Tasks that lost all their predecessors are handled by updateDateByDayOne
                        // below, so they are taken out of the caculateNewTask list.
                        upPreList.removeAll(updateByDayOneList);
                    }
                    if (CollectionUtils.isNotEmpty(upPreList)){
                        QFilter qFilter = new QFilter("id", "in", upPreList);
                        qFilter.and(new QFilter("prepositiontaskentry.prepositiontask", "!=", 0L));
                        // Returns one row per predecessor entry of each collected task, so the
                        // grouping below has one key per task that still has predecessors.
                        DynamicObjectCollection query = QueryServiceHelper.query("pmts_task", "id, prepositiontaskentry.prepositiontask pretask",
                                new QFilter[]{qFilter});
                        Map<Long, List<DynamicObject>> upMap = query.stream().collect(Collectors.groupingBy(x -> x.getLong("id")));
                        // Each collected task that has predecessors of its own is replaced by the
                        // first predecessor in query order. For example, C with predecessors D and
                        // E is swapped for D, while a task with no predecessors stays as it is.
                        upPreList.removeAll(upMap.keySet());
                        for (List<DynamicObject> value : upMap.values()) {
                            upPreList.add(value.get(0).getLong("pretask"));
                        }
                    }

                    // 校验节点时间
                    DynamicObject projectDyn = (DynamicObject) getModel().getValue("projectnum");
                    if (projectDyn != null) {
                        Long caleId = projectDyn.getLong("pjcale.id");
                        DynamicObject calendarObj = QueryServiceHelper.queryOne("mpdm_calendar", "startdate, enddate",
                                new QFilter[]{new QFilter("id", "=", caleId)});
                        if (calendarObj != null) {
                            Date startDate = calendarObj.getDate("startdate");
                            Date endDate = calendarObj.getDate("enddate");
                            if (startDate != null && endDate != null) {
                                for (DynamicObject taskObj : taskObjs) {
                                    // Every edited task is checked.
                                    if (taskIdToRowObj.containsKey(taskObj.getLong("id"))) {
                                        Date startDate1 = taskObj.getDate("planstartdate");
                                        // A date before the calendar start or after the calendar
                                        // end fails, with both bounds inclusive. The exception is
                                        // caught below, which rolls back the save and passes the
                                        // message on to the page.
                                        if (startDate1 != null && (startDate.compareTo(startDate1) > 0 || endDate.compareTo(startDate1) < 0)) {
                                            throw new KDBizException(
                                                    ResManager.loadKDString("“%s”的“计划开始时间”超出日历范围。", "BatchModifyTaskFormPlugin_4", SYS_TYPE, new Object[]{taskObj.getString("number")}));
                                        }
                                        Date endDate1 = taskObj.getDate("planenddate");
                                        if (endDate1 != null && (startDate.compareTo(endDate1) > 0 || endDate.compareTo(endDate1) < 0)) {
                                            throw new KDBizException(
                                                    ResManager.loadKDString("%1$s：计划完成日期超出日历范围。", "BatchModifyTaskFormPlugin_5", SYS_TYPE, new Object[]{taskObj.getString("number")}));
                                        }
                                    }
                                }
                            }
                        }
                    }

                    //更新后置任务时间
                    if (CollectionUtils.isNotEmpty(updateByDayOneList)) {
                        // Tasks are reloaded from the database after saving, rather than reusing
                        // the in-memory objects, so the date helper works on the stored state.
                        DynamicObject[] load = BusinessDataServiceHelper.load(updateByDayOneList.toArray(new Long[updateByDayOneList.size()]),
                                EntityMetadataCache.getDataEntityType("pmts_task"));
                        for (DynamicObject dynamicObject : load) {
                            SimpleTaskCaculateHelper.updateDateByDayOne(dynamicObject);
                        }
                    }
                    if (CollectionUtils.isNotEmpty(upPreList)) {
                        // Each remaining upPreList id is reloaded and recalculated. An id listed
                        // twice appears in the array twice.
                        DynamicObject[] load = BusinessDataServiceHelper.load(upPreList.toArray(new Long[upPreList.size()]),
                                EntityMetadataCache.getDataEntityType("pmts_task"));
                        for (DynamicObject dynamicObject : load) {
                            SimpleTaskCaculateHelper.caculateNewTask(dynamicObject);
                        }
                    }

                } catch (Exception ex) {
                    // Rolls back the save and all later updates, then rethrows so the page shows
                    // the error.
                    txHandle.markRollback();
                    //抛出异常给页面提示
                    throw ex;
                } finally {
                    if (txHandle != null) {
                        txHandle.close();
                    }
                }
            }
            //让模型数据变为未修改，否则页面会提示数据修改
            model.setDataChanged(false);
        }

    }
}
