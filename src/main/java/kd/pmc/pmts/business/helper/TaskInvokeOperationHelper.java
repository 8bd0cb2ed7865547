package kd.pmc.pmts.business.helper;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 任务列表（甘特图）操作调用帮助类：按列表选中的任务、WBS打开对应界面或执行操作
 */
public class TaskInvokeOperationHelper {

    /**
     * 快速复制：以选中的任务或WBS为复制源打开快速定义界面，关闭后刷新甘特图
     */
    public static void InvokeFastdefinedCopyOperation(AbstractListPlugin plugin, DynamicObject data, Map<String, Object> para) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("pmts_wbs".equals(data.getDataEntityType().getName()) ? "pmts_wbs_insert" : "pmts_task_insert");
        showParameter.setPkId(data.getPkValue());
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getCustomParams().putAll(para);
        showParameter.setCustomParam("operation", "fastdefinedcopy");
        showParameter.setCustomParam("ganttPageId", plugin.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "close"));
        plugin.getView().showForm(showParameter);
    }
}
