/*
 * Maintains an entry list of task resource rows and their demand begin and end dates, writing
 * those dates back to task tables. When the form opens, task ids passed in the custom parameter
 * "taskids" fill the rows through PmtsResourceHelper.queryNoDataTask. Before the "savedata" and
 * "confirm" operations, date checks on the current row or on all rows can cancel the operation.
 * After those operations, the dates go out as direct SQL updates on the "scm" route, to the
 * equipment table or the hs table depending on each row's type. "querybytask" copies the chosen
 * task's planned start and end dates into the current row.
 */
package kd.pmc.pmts.formplugin.bill;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.common.helper.PmtsResourceHelper;

/**
 * @Description 资源异常清单表单插件
 */
public class ResourceCheckEditPlugin extends AbstractFormPlugin {


    /**
     * Routes checks by operation key; any other key passes through unchecked. A check stops the
     * operation by calling args.setCancel(true).
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        switch (operateKey) {
            case "savedata": {
                saveDataBeforeOp(args);
                break;
            }
            case "confirm": {
                confirmBeforeOp(args);
                break;
            }
            default:
                break;
        }


    }

    /**
     * Checks every entry row and collects 1-based row numbers for each kind of problem, joined
     * with a full-width comma. For example, if rows 2 and 5 lack a start date, the text "2，5" goes
     * into the message. Each non-empty list shows its own tip and cancels, so all three tips can
     * appear at once. Equal begin and end dates pass, because only after() is rejected.
     */
    private void confirmBeforeOp(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("resexceptionentry");

        StringJoiner beNot = new StringJoiner("，");
        StringJoiner enNot = new StringJoiner("，");
        StringJoiner dateNot = new StringJoiner("，");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            Date begindate = entry.getDate("demandbegindate");
            Date enddate = entry.getDate("demandenddate");
            if (Objects.isNull(begindate)) {
                beNot.add(String.valueOf(i + 1));
            }
            if (Objects.isNull(enddate)) {
                enNot.add(String.valueOf(i + 1));
            }
            // The order is checked only when both dates exist, so a row missing a date is reported
            // only in a missing-date list.
            if (Objects.nonNull(begindate) && Objects.nonNull(enddate) && begindate.after(enddate)) {
                dateNot.add(String.valueOf(i + 1));

            }
        }
        if (beNot.length() > 0) {
            getView().showTipNotification(String.format(ResManager.loadKDString("资源异常清单第%1$s行分录请填入需求开始日期。", "ResourceCheckEditPlugin_4", "mmc-fmm-formplugin"), beNot));
            args.setCancel(true);
        }
        if (enNot.length() > 0) {
            getView().showTipNotification(String.format(ResManager.loadKDString("资源异常清单第%1$s行分录请填入需求结束日期。", "ResourceCheckEditPlugin_5", "mmc-fmm-formplugin"), enNot));
            args.setCancel(true);
        }
        if (dateNot.length() > 0) {
            getView().showTipNotification(String.format(ResManager.loadKDString("资源异常清单第%1$s行分录需求开始日期须早于需求结束日期。", "ResourceCheckEditPlugin_6", "mmc-fmm-formplugin"), dateNot));
            args.setCancel(true);
        }
    }

    /**
     * Applies the same three checks to the current entry row only, so its messages carry no row
     * number.
     */
    private void saveDataBeforeOp(BeforeDoOperationEventArgs args) {
        int rowIndex = getModel().getEntryCurrentRowIndex("resexceptionentry");
        Date endDate = (Date) getModel().getValue("demandenddate", rowIndex);
        Date beginDate = (Date) getModel().getValue("demandbegindate", rowIndex);

        if (Objects.isNull(beginDate)) {
            getView().showTipNotification(ResManager.loadKDString("请填入需求开始日期。", "ResourceCheckEditPlugin_0", "mmc-fmm-formplugin"));
            args.setCancel(true);
        }
        if (Objects.isNull(endDate)) {
            getView().showTipNotification(ResManager.loadKDString("请填入需求结束日期。", "ResourceCheckEditPlugin_1", "mmc-fmm-formplugin"));
            args.setCancel(true);
        }
        if (!Objects.isNull(endDate) && !Objects.isNull(beginDate) && beginDate.after(endDate)) {
            getView().showTipNotification(ResManager.loadKDString("需求开始日期须早于需求结束日期。", "ResourceCheckEditPlugin_2", "mmc-fmm-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Runs the write-back or lookup for the matching key once the operation has been carried out.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        switch (operateKey) {
            case "querybytask": {
                queryDataOp();
                break;
            }
            case "savedata": {
                saveDataOp();
                break;
            }
            case "confirm": {
                confirmOp();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Splits every row by type. Rows whose type equals "mpdm_equipment" go to eqList, and all
     * others, including a null type, go to hsList. Each array holds begin date, end date, entryid,
     * which matches the placeholder order of both update statements.
     */
    private void confirmOp() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("resexceptionentry");
        List<Object[]> hsList = new ArrayList<>(16);
        List<Object[]> eqList = new ArrayList<>(16);
        for (DynamicObject entry : entrys) {
            String type = entry.getString("type");
            Date beginDate = entry.getDate("demandbegindate");
            Date endDate = entry.getDate("demandenddate");
            Object entryid = entry.get("entryid");
            Object[] tempt = {beginDate, endDate, entryid};
            if (Objects.equals(type, "mpdm_equipment")) {
                eqList.add(tempt);
            } else {
                hsList.add(tempt);
            }
        }
        String husql = "update t_pmts_task_hs set fdemandbegdate = ?,fdemandendate = ? where fentryid = ?";
        String eqsql = "update t_pmts_task_eqall set fdemandbegindate = ?,fdemandenddate = ? where fentryid = ?";
        // A batch runs only when its list has rows, so an empty entry list issues no SQL.
        if (!hsList.isEmpty()) {
            DB.executeBatch(new DBRoute("scm"), husql, hsList);
        }
        if (!eqList.isEmpty()) {
            DB.executeBatch(new DBRoute("scm"), eqsql, eqList);
        }
    }

    /**
     * Single-row form of confirmOp: it picks the table the same way by type and runs one update
     * for the current row's entryid.
     */
    private void saveDataOp() {
        int rowIndex = getModel().getEntryCurrentRowIndex("resexceptionentry");
        Object endDate = getModel().getValue("demandenddate", rowIndex);
        Object beginDate = getModel().getValue("demandbegindate", rowIndex);
        Object entryId = getModel().getValue("entryid", rowIndex);
        Object type = getModel().getValue("type", rowIndex);


        DBRoute scm = new DBRoute("scm");
        String husql = "update t_pmts_task_hs set fdemandbegdate = ?,fdemandendate = ? where fentryid = ?";
        // Objects.equals compares the raw field value with the string. Only a value equal to
        // "mpdm_equipment" switches to the equipment table; anything else, null included, updates
        // t_pmts_task_hs.
        if (Objects.equals(type, "mpdm_equipment")) {
            husql = "update t_pmts_task_eqall set fdemandbegindate = ?,fdemandenddate = ? where fentryid = ?";
        }
        DB.execute(scm, husql, new Object[]{beginDate, endDate, entryId});


    }

    /**
     * Looks up the pmts_task whose id equals the row's tasknumber value and reads only the first
     * result. If nothing matches, the row's dates stay as they were. The try-with-resources block
     * closes the DataSet.
     */
    private void queryDataOp() {
        int rowIndex = getModel().getEntryCurrentRowIndex("resexceptionentry");
        Object tasknumber = getModel().getValue("tasknumber", rowIndex);

        try (DataSet ds = QueryServiceHelper.queryDataSet("querytask", "pmts_task", "id,planstartdate,planenddate", new QFilter[]{new QFilter("id", "=", tasknumber)}, null);) {

            if (ds.hasNext()) {
                Row next = ds.next();
                getModel().setValue("demandbegindate", next.getDate("planstartdate"), rowIndex);
                getModel().setValue("demandenddate", next.getDate("planenddate"), rowIndex);
            }
        }
    }

    /**
     * Reads "taskids" as a JSONArray. If it is absent or empty, the entry is left as created.
     * Collecting into a set drops duplicate ids before the lookup.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        JSONArray res = (JSONArray) getView().getFormShowParameter().getCustomParam("taskids");
        if (Objects.isNull(res) || res.isEmpty()) {
            return;
        }
        Set<Object> taskid = res.stream().collect(Collectors.toSet());
        //初始化分录
        initdata(taskid);

    }

    /**
     * Clears the existing rows, then appends one row for each resource under each task key.
     * rowIndex keeps counting across tasks: task A with two resources and task B with one fill
     * rows 0 and 1 for A, then row 2 for B. Row order follows the iteration order of the returned
     * map.
     */
    private void initdata(Set<Object> taskIds) {
        if (taskIds.isEmpty()) {
            return;
        }
        Map<Object, Set<Map<String, Object>>> res = PmtsResourceHelper.queryNoDataTask(taskIds);


        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection exentrys = dataEntity.getDynamicObjectCollection("resexceptionentry");
        exentrys.clear();
        int rowIndex = 0;
        for (Map.Entry<Object, Set<Map<String, Object>>> entrys : res.entrySet()) {
            Object key = entrys.getKey();
            Set<Map<String, Object>> resources = entrys.getValue();

            for (Map<String, Object> resource : resources) {
                // addNew appends to the collection directly. The following setValue calls reach
                // that new row through the running index, which lines up because the collection
                // was cleared first.
                exentrys.addNew();
                getModel().setValue("tasknumber", key, rowIndex);
                getModel().setValue("number", resource.get("number"), rowIndex);
                getModel().setValue("name", resource.get("name"), rowIndex);
                getModel().setValue("type", resource.get("type"), rowIndex);
                getModel().setValue("entryid", resource.get("entryid"), rowIndex);
                getModel().setValue("resourcenumber", resource.get("resourcenumber"), rowIndex);
                getModel().setValue("resourcename", resource.get("resourcename"), rowIndex);
                getModel().setValue("demandbegindate", resource.get("demandbegindate"), rowIndex);
                getModel().setValue("demandenddate", resource.get("demandenddate"), rowIndex);
                rowIndex++;
            }

        }

    }
}
