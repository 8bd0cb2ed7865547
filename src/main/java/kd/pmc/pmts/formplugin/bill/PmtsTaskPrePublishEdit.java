/*
 * Builds the publish list for resource-demand changes that the current user must publish, and
 * guards and completes the "publish" operation. When new data is created, it loads pmts_task_pre
 * records, keeps each source entry whose publish type is "A" and whose operator is the current
 * user, pairs it with the before-dates of the type "B" entry that has the same source entry id,
 * and writes all rows to the entry grid in one batch. Before publish, it checks whether each row's
 * source entry still exists as a non-"B" entry under the same task. If only some rows are affected
 * it asks the user to confirm, and a Yes reruns publish with the "afterconfirm" option set; if
 * every sourced row is affected it shows an error and cancels. After publish, it refreshes the
 * parent view's Gantt chart and shows a success message.
 */
package kd.pmc.pmts.formplugin.bill;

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
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmc.pmts.business.helper.TaskPreHelper;

import org.apache.commons.lang3.StringUtils;

public class PmtsTaskPrePublishEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Each map is one grid row; the maps are built by queryTaskPreInfo, one for each matching
        // type "A" source entry.
        List<Map<String, Object>> dataMapList = queryTaskPreInfo();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getView().getModel();
        // The grid is filled in init mode between beginInit and endInit, and updateView then
        // redraws the entry control so the new rows are shown.
        model.beginInit();
        // Existing rows are cleared first, so the grid holds only the rows just queried and
        // reopening the form does not duplicate them.
        model.deleteEntryData("entryentity");
        // The order of the addField calls fixes the column order, and every addRow array below
        // must give its values in exactly that order; adding or moving a field means changing both
        // places.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        //操作类型
        vs.addField("optype", new Object[0]);
        //项目
        vs.addField("projectid", new Object[0]);
        //资源
        vs.addField("mpdmresource", new Object[0]);
        //修改前开始时间
        vs.addField("startdatebefore", new Object[0]);
        //开始时间
        vs.addField("startdateafter", new Object[0]);
        //修改前完成时间
        vs.addField("enddatebefore", new Object[0]);
        //完成时间
        vs.addField("enddateafter", new Object[0]);
        //来源任务节点
        vs.addField("tasksourceentryid", new Object[0]);
        //来源节点
        vs.addField("entrysourceid", new Object[0]);
        //任务ID
        vs.addField("taskid", new Object[0]);
        //节点ID
        vs.addField("entryid", new Object[0]);
        //任务编码
        vs.addField("tasknumber", new Object[0]);
        //任务名称
        vs.addField("taskname", new Object[0]);
        //来源任务
        vs.addField("sourcetaskid", new Object[0]);
        //来源节点ID
        vs.addField("sourceentryid", new Object[0]);
        //资源类型
        vs.addField("resourcetype", new Object[0]);
        //来源编码
        vs.addField("sourcenumber", new Object[0]);
        //来源名称
        vs.addField("sourcename", new Object[0]);
        //资源类型为人员
        vs.addField("userid", new Object[0]);
        //资源类型为人力资源组
        vs.addField("resourcemanresourcegroup", new Object[0]);
        //资源类型为设备
        vs.addField("equipmentid", new Object[0]);
        for (Map<String, Object> row : dataMapList) {

            // Reference values are reduced to their ids, and a missing reference becomes 0L rather
            // than null, so every id column always gets a number.
            Long projectnumId = null == row.get("projectnum") ? 0L : ((DynamicObject) row.get("projectnum")).getLong("id");
            Long mpdmresourceid = null == row.get("mpdmresourceid") ? 0L : ((DynamicObject) row.get("mpdmresourceid")).getLong("id");
            Long resourcemanresourcegroup = null == row.get("resourcemanresourcegroup") ? 0L : ((DynamicObject) row.get("resourcemanresourcegroup")).getLong("id");
            Long userid = null == row.get("userid") ? 0L : ((DynamicObject) row.get("userid")).getLong("id");
            Long equipmentid = null == row.get("equipmentid") ? 0L : ((DynamicObject) row.get("equipmentid")).getLong("id");

            // Map keys are renamed on the way into the grid: optype2 goes to optype,
            // begindatebefore to startdatebefore, resourcedemandbegindate to startdateafter, and
            // the header "id" to taskid.
            vs.addRow(new Object[]{row.get("optype2"),
                    projectnumId,
                    mpdmresourceid,
                    row.get("begindatebefore"),
                    row.get("resourcedemandbegindate"),
                    row.get("enddatebefore"),
                    row.get("resourcedemandenddate"),
                    row.get("tasksourceentryid"),
                    row.get("entrysourceid"),
                    row.get("id"),
                    row.get("entryid"),
                    row.get("tasknumber"),
                    row.get("taskname"),
                    row.get("sourcetaskid"),
                    row.get("sourceentryid"),
                    row.get("resourcetype"),
                    row.get("sourcenumber"),
                    row.get("sourcename"),
                    userid,
                    resourcemanresourcegroup,
                    equipmentid
            });
        }
        // All rows are created in one call rather than one row at a time.
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
    }


    /**
     * Returns one map for each source entry that has publishtype2 "A" and opuser2 equal to the
     * current user, holding the entry's fields, its header's id, number, name, srcid and project,
     * and the before-dates taken from its type "B" partner entry.
     */
    private List<Map<String, Object>> queryTaskPreInfo() {
        List<Map<String, Object>> result = new ArrayList<>(10);
        String entityname = "pmts_task_pre";
        // The filters use entry fields, so they choose which headers are loaded; entries are
        // checked again one by one in the loop below.
        QFilter qFilter = new QFilter("sourceentryentity.publishtype2", "=", "A");
        //过滤出当前登录用户
        Long currentUserId = UserServiceHelper.getCurrentUserId();
        qFilter.and("sourceentryentity.opuser2.id", "=", currentUserId);

        String selectProperties = "srcid,id,number,name,projectnum,sourceentryentity.tasksourceentryid,sourceentryentity.resourcetype,sourceentryentity.entrysourceid,sourceentryentity.resourcedemandbegindate,sourceentryentity.resourcedemandenddate,sourceentryentity.optype2,sourceentryentity.publishtype2,sourceentryentity.mpdmresourceid,sourceentryentity.opuser2,sourceentryentity.sourceentryid,sourceentryentity.resourcetype,sourceentryentity.userid,sourceentryentity.resourcemanresourcegroup,sourceentryentity.equipmentid,sourceentryentity.sourcenumber,sourceentryentity.sourcename";
        // Loads only the listed properties of pmts_task_pre, under both filters.
        DynamicObject[] loads = BusinessDataServiceHelper.load(entityname, selectProperties, qFilter.toArray());
        for (DynamicObject load : loads) {
            // The primary key is cast to Long and later becomes the row's taskid.
            Long id = (Long) load.getPkValue();
            // 任务编码
            String number = load.getString("number");
            // 任务名称
            String name = load.getString("name");
            // 来源任务
            Long sourcetaskid = load.getLong("srcid");
            // 项目
            DynamicObject projectnum = load.getDynamicObject("projectnum");
            DynamicObjectCollection sourceentrys = load.getDynamicObjectCollection("sourceentryentity");
            // key:sourceentryId,map:key:需求开始、需求完成,value:实际值
            Map<Long, Map<String, Object>> srcEntryInfo = new HashMap<>(16);
            // 遍历分录中发布方式为B的，用其需求开始结束时间作为来源节点修改前的开始和完成时间
            for (DynamicObject sourceentry : sourceentrys) {
                // 发布方式
                String publishtype2 = sourceentry.getString("publishtype2");
                // 来源节点
                Long srcEntryId = sourceentry.getLong("sourceentryid");
                // Only type "B" entries give before-dates. Because put overwrites, when two "B"
                // entries share a sourceentryid the last one in the collection wins.
                if (StringUtils.equals("B", publishtype2)) {
                    // The map is keyed by sourceentryid. For example, a "B" entry with
                    // sourceentryid 7 that begins on D1 and ends on D2 stores D1 and D2 under key
                    // 7.
                    Map<String, Object> map = srcEntryInfo.computeIfAbsent(srcEntryId, k -> new HashMap<>(16));
                    map.put("begindatebefore", sourceentry.get("resourcedemandbegindate"));
                    map.put("enddatebefore", sourceentry.get("resourcedemandenddate"));
                }
            }
            // 遍历分录
            for (DynamicObject sourceentry : sourceentrys) {
                // 操作人
                DynamicObject opuser2 = sourceentry.getDynamicObject("opuser2");
                // 发布方式
                String publishtype2 = sourceentry.getString("publishtype2");
                // The operator is compared by id, and a null operator skips the entry instead of
                // failing on getLong.
                if (StringUtils.equals("A", publishtype2) && null != opuser2) {
                    if (currentUserId.equals(opuser2.getLong("id"))) {
                        Map<String, Object> tempMap = new HashMap<>(16);
                        tempMap.put("id", id);
                        tempMap.put("projectnum", projectnum);
                        tempMap.put("tasksourceentryid", sourceentry.get("tasksourceentryid"));
                        tempMap.put("resourcetype", sourceentry.get("resourcetype"));
                        tempMap.put("entrysourceid", sourceentry.get("entrysourceid"));
                        tempMap.put("resourcedemandbegindate", sourceentry.get("resourcedemandbegindate"));
                        tempMap.put("resourcedemandenddate", sourceentry.get("resourcedemandenddate"));
                        tempMap.put("optype2", sourceentry.get("optype2"));
                        tempMap.put("publishtype2", sourceentry.get("publishtype2"));
                        tempMap.put("mpdmresourceid", sourceentry.get("mpdmresourceid"));
                        tempMap.put("opuser2", sourceentry.get("opuser2"));
                        // Here entryid is the source entry's own id; sourceentryid, stored below,
                        // is the id of the entry it came from.
                        tempMap.put("entryid", sourceentry.get("id"));
                        // 任务编码
                        tempMap.put("tasknumber", number);
                        // 任务名称
                        tempMap.put("taskname", name);
                        // 来源任务
                        tempMap.put("sourcetaskid", sourcetaskid);
                        // 来源节点
                        Long sourceentryid = sourceentry.getLong("sourceentryid");
                        tempMap.put("sourceentryid", sourceentryid);
                        Date begindatebefore = null;
                        Date enddatebefore = null;
                        // Continuing the example, an "A" entry with sourceentryid 7 gets D1 and D2
                        // as its before-dates. If no "B" entry has that id, both before-dates stay
                        // null.
                        Map<String, Object> map = srcEntryInfo.get(sourceentryid);
                        if (null != map) {
                            begindatebefore = (Date) map.get("begindatebefore");
                            enddatebefore = (Date) map.get("enddatebefore");
                        }
                        //修改前开始时间
                        tempMap.put("begindatebefore", begindatebefore);
                        //修改前完成时间
                        tempMap.put("enddatebefore", enddatebefore);

                        tempMap.put("resourcetype", sourceentry.get("resourcetype"));
                        tempMap.put("sourcenumber", sourceentry.get("sourcenumber"));
                        tempMap.put("sourcename", sourceentry.get("sourcename"));
                        tempMap.put("userid", sourceentry.get("userid"));
                        tempMap.put("resourcemanresourcegroup", sourceentry.get("resourcemanresourcegroup"));
                        tempMap.put("equipmentid", sourceentry.get("equipmentid"));
                        result.add(tempMap);
                    }
                }
            }
        }
        return result;
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // A null operation source gives an empty key, which matches no case.
        String key = op != null ? op.getOperateKey() : "";
        if (key.equals("publish")){
            // 1. 确定按钮控制
            this.btnOkCheck(args);
        }
    }
    // 确定按钮控制
    private void btnOkCheck(BeforeDoOperationEventArgs e) {
        // 来源分录已被删除
        Map<String, Object> map = checkDeleteEntryInfo();
        // An empty resultInfo means every sourced row still exists, so publish goes ahead
        // unchanged.
        String checkDeleteEntryInfo = (String)map.get("resultInfo");
        if (StringUtils.isNotEmpty(checkDeleteEntryInfo)) {
            String tipType = (String)map.get("tipType");
            // Type "A" means some rows are still valid and the user may confirm; type "B" means
            // every sourced row is invalid and publish is blocked.
            switch(tipType) {
                case "A":
                    FormOperate source = (FormOperate)e.getSource();
                    RefObject<String> afterConfirm = new RefObject();
                    // The "afterconfirm" variable is set only by confirmCallBack. When it is
                    // present, the user has already answered Yes, so the prompt is skipped and
                    // publish continues.
                    if (!source.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                        // The callback id must match the string that confirmCallBack checks, or
                        // the answer is never handled.
                        ConfirmCallBackListener listener = new ConfirmCallBackListener("checkDeleteEntryInfo", this);
                        this.getView().showConfirm(checkDeleteEntryInfo, MessageBoxOptions.YesNo, listener);
                        // The first publish attempt is always cancelled while the question is
                        // shown; it is started again only from the callback.
                        e.setCancel(true);
                        return;
                    }
                    break;
                case "B":
                    // When every row is invalid, only an error is shown and publish is cancelled,
                    // with no confirm step.
                    this.getView().showErrorNotification(checkDeleteEntryInfo);
                    e.setCancel(true);
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("checkDeleteEntryInfo".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Answering No, or closing the dialog, does nothing, so the earlier cancel stands.
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption operateOption = OperateOption.create();
                // This option is what lets btnOkCheck skip the prompt when publish is invoked
                // again.
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation("publish", operateOption);
            }
        }

    }

    /**
     * 来源分录已被删除
     */
    private Map<String, Object> checkDeleteEntryInfo() {
        // The result always holds both keys. resultInfo is empty when nothing is missing, and
        // tipType defaults to "A".
        Map<String, Object> result = new HashMap<>(16);
        String resultInfo = "";
        String tipType = "A";
        // 来源节点id
        Set<Long> sourceentryidSet = new HashSet<>(16);
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entryentity) {
            Long sourceentryid = entry.getLong("sourceentryid");
            // Rows with a null or zero sourceentryid have no source to check. They are never
            // counted as missing, so one such row stops tipType from becoming "B".
            if (null != sourceentryid && !sourceentryid.equals(0L)) {
                sourceentryidSet.add(sourceentryid);
            }
        }
        String taskPreEntityName = "pmts_task_pre";
        String selectProperties = "id,sourceentryentity.sourceentryid";
        QFilter qFilter = new QFilter("sourceentryentity.sourceentryid", "in", sourceentryidSet);
        // Only entries whose publish type is not "B" count as still present.
        qFilter.and("sourceentryentity.publishtype2", "not in", "B");
        Set<String> exitsSet = new HashSet<>(16);
        DataSet dataSet = QueryServiceHelper
                .queryDataSet(
                        this.getClass().getName() + "_query" + taskPreEntityName,
                        taskPreEntityName, selectProperties, qFilter.toArray(), null);
        // Holds any failure from the iteration so that the finally block can close the DataSet
        // without hiding that failure.
        Throwable e = null;

        try {
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                Long sourceentryid = row.getLong("sourceentryentity.sourceentryid");
                // The key joins the header id and the sourceentryid, so a source entry that still
                // exists under a different task does not count. For example, task 100 with source
                // entry 7 gives "100-7".
                String uuid = id + "-" + sourceentryid;
                exitsSet.add(uuid);
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (dataSet != null) {
                // If iteration failed, an error during close is attached to the original exception
                // as suppressed; otherwise a close error is thrown normally.
                if (e != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    dataSet.close();
                }
            }

        }
        // 当前分录物理已被删除
        Set<String> deleteResourceSet = new HashSet<>(16);
        int count = 0;
        for (DynamicObject entry : entryentity) {
            Long taskid = entry.getLong("taskid");
            Long sourceentryid = entry.getLong("sourceentryid");
            if (null != sourceentryid && !sourceentryid.equals(0L)) {
                String uuid = taskid + "-" + sourceentryid;
                // A row whose task and source key was not found is counted, and its source name is
                // collected.
                if (!exitsSet.contains(uuid)) {
                    count++;
                    deleteResourceSet.add(entry.getString("sourcename"));
                }
            }
        }
        String combinInfo = "";
        // If every row is missing, publish is blocked. For example, with 3 rows and all 3 missing,
        // tipType is "B"; with 3 rows and 1 missing, tipType stays "A" and the confirm question is
        // added to the message. An empty grid also gives "B", but resultInfo then stays empty, so
        // nothing is shown.
        if (count == entryentity.size()) {
            tipType = "B";
        } else {
            combinInfo = ResManager.loadKDString("请确认是否发布", "PmtsTaskPrePublishEdit_1", "mmc-fmm-formplugin", new Object[0]);
            combinInfo = "，" + combinInfo;
        }
        if (!CollectionUtils.isEmpty(deleteResourceSet)) {
            // The names come from a HashSet, so duplicate names appear once and their order is not
            // fixed.
            String resourceNames = deleteResourceSet.stream().collect(Collectors.joining(","));
            // The first argument fills the resource names and the second adds the optional confirm
            // question; in the blocked case that second part is empty.
            resultInfo = String.format(ResManager.loadKDString("资源%1$s已被删除%2$s。", "PmtsTaskPrePublishEdit_2", "mmc-fmm-formplugin", new Object[0]), resourceNames, combinInfo);
        }
        result.put("resultInfo", resultInfo);
        result.put("tipType", tipType);
        return result;
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // The refresh and the success message run only when the operation has succeeded.
        if (null != operationResult && operationResult.isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            // 刷新父页面甘特图并提示发布成功
            if (StringUtils.equals("publish", operateKey)) {
                IFormView parentView = this.getView().getParentView();
                // The parent's Gantt chart is refreshed so it shows the published changes, and the
                // success message is then shown on the parent view.
                TaskPreHelper.ganttRefresh(parentView);
                parentView.showSuccessNotification(
                        ResManager.loadKDString("发布成功。", "PmtsTaskPrePublishEdit_0", "mmc-fmm-formplugin", new Object[0]));
            }
        }
    }
}
