/*
 * Guards list operations on pmts_task that mark or unmark a milestone as its project's first day.
 * Both entry points first call getSelectedMilestone, which needs exactly one selected row whose
 * scheduletype is 3 or 4; otherwise it shows a tip and cancels the operation through args. Setting
 * clears isdayone on every task of the same project before setting it on the selected milestone,
 * so one flag per project is left. Cancelling clears the flag only on a milestone that has it.
 */
package kd.pmc.pmts.business.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 里程碑第一天：把列表选中的里程碑设为项目的第一天（isdayone，每个项目只有一个），或取消
 */
public class MileStoneSetDayHelper {

    /**
     * 第一天置为里程碑日期
     */
    public static void beforeSetDay(IFormView view, BeforeDoOperationEventArgs args) {
        DynamicObject milestone = getSelectedMilestone(view, args);
        if (milestone == null) {
            return;
        }
        // 同一项目原来的第一天取消
        DynamicObject[] dayOnes = BusinessDataServiceHelper.load("pmts_task", "id,isdayone",
                new QFilter[] {new QFilter("projectnum.id", "=", milestone.getDynamicObject("projectnum").getPkValue()), new QFilter("isdayone", "=", true)});
        for (DynamicObject dayOne : dayOnes) {
            dayOne.set("isdayone", false);
        }
        SaveServiceHelper.save(dayOnes);
        milestone.set("isdayone", true);
        // Saved after the clearing save; in the other order the clear would overwrite the new flag
        // of the same record.
        SaveServiceHelper.save(new DynamicObject[] {milestone});
    }

    /**
     * 取消第一天置为里程碑日期
     */
    public static void beforeCancelDayOne(IFormView view, BeforeDoOperationEventArgs args) {
        DynamicObject milestone = getSelectedMilestone(view, args);
        if (milestone == null) {
            return;
        }
        if (!milestone.getBoolean("isdayone")) {
            cancel(view, args, ResManager.loadKDString("所选里程碑不是项目第一天。", "MileStoneSetDayHelper_2", "mmc-pmts-business"));
            return;
        }
        milestone.set("isdayone", false);
        SaveServiceHelper.save(new DynamicObject[] {milestone});
    }

    /**
     * 列表只选中一个里程碑（进度类型3、4）时返回它，否则提示并取消操作
     */
    private static DynamicObject getSelectedMilestone(IFormView view, BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectedRows = ((IListView) view).getSelectedRows();
        if (selectedRows.size() != 1) {
            cancel(view, args, ResManager.loadKDString("请选择一个里程碑。", "MileStoneSetDayHelper_0", "mmc-pmts-business"));
            return null;
        }
        DynamicObject task = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(), "pmts_task");
        String scheduleType = task.getString("scheduletype");
        if (!"3".equals(scheduleType) && !"4".equals(scheduleType)) {
            cancel(view, args, ResManager.loadKDString("只有里程碑才能设为项目第一天。", "MileStoneSetDayHelper_1", "mmc-pmts-business"));
            return null;
        }
        return task;
    }

    /**
     * Setting cancel stops the operation; when every check passes args is left untouched and the
     * operation proceeds.
     */
    private static void cancel(IFormView view, BeforeDoOperationEventArgs args, String message) {
        view.showTipNotification(message);
        args.setCancel(true);
    }
}
