/*
 * After the savestandardtask operation succeeds, this plugin collects the rows the user ticked in
 * the Gantt view. It reloads each one as a WBS, task or milestone record and hands the three
 * groups to SaveStandardTaskUtils.saveStandardTask. The row list is read from GanttBigObjectCache
 * under the page id and the key dataList, so it must already be cached for this page when the
 * operation finishes.
 */
package kd.pmc.pmts.formplugin.list;

import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmts.common.model.SaveStandardTaskModel;
import kd.pmc.pmts.common.util.SaveStandardTaskUtils;

public class GanntSaveStandardTaskPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers click handling on toolbar toolbarap1; itemClick here only passes the event to
        // the base class, and the saving happens in afterDoOperation.
        this.addItemClickListeners("toolbarap1");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Acts only when the operation key matches and the operation reported success, so a failed
        // or different operation saves nothing.
        if (StringUtils.equals("savestandardtask", args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            SaveStandardTaskModel allSelectedDatas = getAllSelectedDatas();
            // All three groups are empty when no selected row is flagged pmts_wbs or pmts_task,
            // since rows with other flags are ignored; the user then gets a tip and nothing is
            // saved.
            if (allSelectedDatas.getWbsCol().isEmpty() && allSelectedDatas.getTaskCol().isEmpty() && allSelectedDatas.getMileCol().isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "GanntSaveStandardTaskPlugin_0", "mmc-fmm-formplugin", new Object[0]));
                return;
            }
            SaveStandardTaskUtils.saveStandardTask(allSelectedDatas);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "GanntSaveStandardTaskPlugin_1", "mmc-fmm-formplugin", new Object[0]));
        }
    }


    /**
     * Walks every cached Gantt row and keeps the selected ones. For each, it loads a fresh record
     * by objId with the field list SaveStandardTaskUtils gives for that entity, so each selected
     * row costs one loadSingle call.
     */
    private SaveStandardTaskModel getAllSelectedDatas() {
        List<GanttRowDataModel> allList = (List<GanttRowDataModel>) GanttBigObjectCache.get(this.getView().getPageId(), "dataList");
        DynamicObjectCollection wbsCol = new DynamicObjectCollection();
        DynamicObjectCollection taskCol = new DynamicObjectCollection();
        DynamicObjectCollection mileCol = new DynamicObjectCollection();
        for (GanttRowDataModel ganttRowDataModel : allList) {
            if (ganttRowDataModel.getIsSelect()) {
                String objId = ganttRowDataModel.getObjId();
                if (StringUtils.equals(ganttRowDataModel.getEntityFlag(), "pmts_wbs")) {
                    DynamicObject wbs = BusinessDataServiceHelper.loadSingle(objId, "pmts_wbs", SaveStandardTaskUtils.getWbsFields());
                    wbsCol.add(wbs);
                } else if (StringUtils.equals(ganttRowDataModel.getEntityFlag(), "pmts_task")) {
                    DynamicObject task = BusinessDataServiceHelper.loadSingle(objId, "pmts_task", SaveStandardTaskUtils.getTaskFields());
                    String scheduletype = task.getString("scheduletype");
                    // Schedule types 3 and 4 go to the milestone group; for example, a task with
                    // scheduletype 3 lands in mileCol, while one with 1 or an empty value lands in
                    // taskCol.
                    if (StringUtils.equals("3", scheduletype) || StringUtils.equals("4", scheduletype)) {
                        mileCol.add(task);
                    } else {
                        taskCol.add(task);
                    }

                }
            }
        }
        return new SaveStandardTaskModel(wbsCol, taskCol, mileCol);
    }
}
