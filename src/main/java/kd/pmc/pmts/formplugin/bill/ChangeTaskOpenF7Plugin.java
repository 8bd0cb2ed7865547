/*
 * Lets the user pick tasks from a multi-select pmts_task list and copies each picked task into a
 * pair of entryentity rows, the first marked change type "0" and the second "1". A click on
 * tasknumber opens the list, filtered by the form's project and plan type and excluding the task
 * number in the first row of every existing pair. The closed callback tagged "tasknumber" queries
 * the picked tasks and writes them into rows. Every task occupies two adjacent rows, so the
 * exclusion loop steps by two and the fill always writes index and index+1 or two new rows.
 */
package kd.pmc.pmts.formplugin.bill;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 变更任务选择F7
 **/
public class ChangeTaskOpenF7Plugin extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final TextEdit control = (TextEdit) this.getControl("tasknumber");
        control.addClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // The same listener handles clicks on any registered control, so the key picks out the
        // task number field.
        final String key = ((Control) evt.getSource()).getKey();
        if ("tasknumber".equals(key)) {
            openF7();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("tasknumber".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // A cancelled or empty selection leaves the rows untouched.
            if (returnData == null || returnData.isEmpty()) {
                return;
            }
            //回填分录
            fillDates(returnData);

        }
    }

    private void fillDates(ListSelectedRowCollection returnData) {
        // The current row is where the first picked task goes; its taskid is read before any write
        // so it can decide whether that row already holds a task.
        int index = getModel().getEntryCurrentRowIndex("entryentity");
        Object taskValue = getModel().getValue("taskid", index);
        long taskid = taskValue == null ? 0L : (Long) taskValue;
        Object[] pks = returnData.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", pks);
        String temp ="id,number,name,scheduletype,planarea,plantime,durationunit,planstartdate,planenddate";
        DynamicObjectCollection datas = QueryServiceHelper.query("pmts_task", temp, new QFilter[]{qFilter});
        for (int i = 0; i < datas.size(); i++) {
            DynamicObject dynamicObject = datas.get(i);
            // When the current row already has a taskid, the first task overwrites it and the row
            // below, and resetting taskid sends every later task to new row pairs. Example: the
            // current row is 2 with a taskid and three tasks are picked; rows 2 and 3 get the
            // first task, and the next two each get two new rows.
            if (taskid!=0) {
                this.setListValue(dynamicObject, index, index+1);
                getModel().setValue("taskid",dynamicObject.get("id"),index);
                getModel().setValue("taskid",dynamicObject.get("id"),index+1);
                taskid=0;
            } else if (i == 0) {
                // With no taskid on the current row, the first task fills the current row plus one
                // newly created row, and both get the task id; later tasks each get two new rows.
                int[] entryentities = getModel().batchCreateNewEntryRow("entryentity", 1);
                this.setListValue(dynamicObject, index, entryentities[0]);
                getModel().setValue("taskid",dynamicObject.get("id"),index);
                getModel().setValue("taskid",dynamicObject.get("id"),entryentities[0]);
            } else {
                int[] entryentities = getModel().batchCreateNewEntryRow("entryentity", 2);
                this.setListValue(dynamicObject, entryentities[0], entryentities[1]);
                getModel().setValue("taskid",dynamicObject.get("id"),entryentities[0]);
                getModel().setValue("taskid",dynamicObject.get("id"),entryentities[1]);
            }
        }
        // The entry grid is refreshed once, after all rows are written.
        getView().updateView("entryentity");
    }

    private void openF7() {
        final ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pmts_task", true);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "tasknumber"));
        // The project and plan type filters are each added only when the field is set, so an empty
        // field widens the list.
        DynamicObject proplantype = (DynamicObject) getModel().getValue("proplantype");
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        DynamicObject pronumber = (DynamicObject) this.getModel().getValue("pronumber");
        if (pronumber != null) {
            qFilters.add(new QFilter("projectnum.id", "=", pronumber.getPkValue()));
        }
        // 计划类型
        if (proplantype != null) {
            qFilters.add(new QFilter("plantype", "=", proplantype.getPkValue()));
        }
        // 排除分录中已选的任务（每两行为一组）
        int rowCount = getModel().getEntryRowCount("entryentity");
        // Steps by two because each task fills a pair of rows; only the row at index i, the first
        // of its pair, supplies a task number to exclude.
        for (int i = 0; i < rowCount; i=i+2) {
            DynamicObject entryEntity = this.getModel().getEntryEntity("entryentity", i,i+1)[0];
            qFilters.add(new QFilter("number", "!=", entryEntity.get("tasknumber")));
        }
        // The callback id "tasknumber" routes the selection back to closedCallBack.
        this.getView().showForm(listShowParameter);
    }

    /**
     * Writes the same task values into both rows of a pair; only the change type differs, "0" on
     * index1 and "1" on index2.
     */
    private void setListValue(DynamicObject data,int index1,int index2) {
        // 任务编号
        getModel().setValue("tasknumber", data.get("number"), index1);
        getModel().setValue("tasknumber", data.get("number"), index2);
        // 任务名称
        getModel().setValue("taskname", data.get("name"), index1);
        getModel().setValue("taskname", data.get("name"), index2);
        // 排程类型
        getModel().setValue("scheduletype", data.get("scheduletype"), index1);
        getModel().setValue("scheduletype", data.get("scheduletype"), index2);
        // 计划工作量
        getModel().setValue("planingarea", data.get("planarea"), index1);
        getModel().setValue("planingarea", data.get("planarea"), index2);
        // 工期
        getModel().setValue("plainingtime", data.get("plantime"), index1);
        getModel().setValue("plainingtime", data.get("plantime"), index2);
        // 工期单位
        getModel().setValue("timeunit", data.get("durationunit"), index1);
        getModel().setValue("timeunit", data.get("durationunit"), index2);
        // 开始时间
        getModel().setValue("starttime", data.get("planstartdate"), index1);
        getModel().setValue("starttime", data.get("planstartdate"), index2);
        // 完成时间
        getModel().setValue("finnishtime", data.get("planenddate"), index1);
        getModel().setValue("finnishtime", data.get("planenddate"), index2);
        //变更类型
        getModel().setValue("changestype", "0", index1);
        getModel().setValue("changestype", "1", index2);

        // The first row is disabled for all copied fields plus change source, reason and remarks;
        // the second row keeps task name, planned work, duration and dates editable while task
        // number, schedule type and unit are locked.
        boolean bool = false;
        this.getView().setEnable(bool, index1, new String[]{"taskname", "scheduletype", "plainingtime", "planingarea", "timeunit", "starttime", "finnishtime", "changesource", "changereason", "remarks"});
        this.getView().setEnable(bool, index2, new String[]{"tasknumber", "scheduletype", "timeunit"});


    }
}
