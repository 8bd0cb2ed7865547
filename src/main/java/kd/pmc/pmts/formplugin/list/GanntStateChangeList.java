/*
 * Runs status-change operations on the rows selected in the Gantt view when a toolbar item with
 * one of six supported keys is clicked. Selected rows are read from GanttBigObjectCache under the
 * page id and key dataList and split into task ids and WBS ids. The item key, lowercased, is then
 * executed as an operation on pmts_task first and on pmts_wbs second. The first batch that returns
 * error text stops the sequence and its messages are shown; a success notice appears only when no
 * batch did.
 */
package kd.pmc.pmts.formplugin.list;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class GanntStateChangeList extends AbstractListPlugin {
    /**
     * Toolbar item keys that trigger a status change; matching is case-sensitive, and the key is
     * lowercased before it is run, so item PASS_S executes operation pass_s.
     */
    private static final Set<String> SUPPORTED_OPERATE_KEYS = new HashSet<>(Arrays.asList("PASS_S", "ONGOING_S", "BUSINESSCLOSURE_S", "FINANCIALCLOSURE_S", "SUSPEND_S", "QUIT_S"));


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap1");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operateKey = evt.getItemKey();
        if (StringUtils.isNotEmpty(operateKey) && SUPPORTED_OPERATE_KEYS.contains(operateKey)) {
            // The map holds only non-empty sets, so an empty map means no selected row is flagged
            // pmts_wbs or pmts_task.
            Map<String, Set<Long>> allSelectedDatas = getAllSelectedDatas();
            if (allSelectedDatas.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "GanntSaveStandardTaskPlugin_0", "mmc-fmm-formplugin", new Object[0]));
                return;
            }
            Set<Long> taskIds = allSelectedDatas.get("taskIds");
            if (taskIds != null && !taskIds.isEmpty()) {
                //执行对应状态操作
                OperationResult result = OperationServiceHelper.executeOperate(operateKey.toLowerCase(), "pmts_task", taskIds.toArray(), OperateOption.create());
                String errmsg = getErrMsg(result);
                if (StringUtils.isNotEmpty(errmsg)) {
                    this.getView().showErrorNotification(errmsg);
                    return;
                }
            }
            Set<Long> wbsIds = allSelectedDatas.get("wbsIds");
            if (wbsIds != null && !wbsIds.isEmpty()) {
                //执行对应状态操作
                OperationResult result = OperationServiceHelper.executeOperate(operateKey.toLowerCase(), "pmts_wbs", wbsIds.toArray(), OperateOption.create());
                String errmsg = getErrMsg(result);
                if (StringUtils.isNotEmpty(errmsg)) {
                    this.getView().showErrorNotification(errmsg);
                    return;
                }
            }
            // Reached only when neither batch produced error text, including when one of the id
            // sets is absent.
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaskPreBarPlugin_5", "mmc-fmm-formplugin", new Object[0]));
        }

    }

    /**
     * Builds error text from a failed result by gathering every error or validation message plus
     * the result's own message. A HashSet removes duplicates, so messages are joined with no
     * separator and in no fixed order. A null or successful result gives an empty string, as does
     * a failed result carrying no messages; callers read an empty string as no error.
     */
    private String getErrMsg(OperationResult result) {
        if (result != null && !result.isSuccess()) {
            Set<String> errorMessages = new HashSet<>(4);
            StringBuilder errmsg = new StringBuilder();
            if (result.getAllErrorOrValidateInfo() != null) {
                for (IOperateInfo iOperateInfo : result.getAllErrorOrValidateInfo()) {
                    errorMessages.add(iOperateInfo.getMessage());
                }
            }

            if (result.getMessage() != null) {
                errorMessages.add(result.getMessage());
            }

            errorMessages.forEach(errmsg::append);
            return errmsg.toString();
        }
        return "";
    }

    /**
     * Collects ids of selected rows by entity flag; each objId must parse as a long or
     * Long.parseLong throws NumberFormatException. The sets drop repeated ids, and the keys wbsIds
     * and taskIds are put only when their set is non-empty.
     */
    private Map<String, Set<Long>> getAllSelectedDatas() {
        List<GanttRowDataModel> allList = (List<GanttRowDataModel>) GanttBigObjectCache.get(this.getView().getPageId(), "dataList");
        Map<String, Set<Long>> selectData = new HashMap<>(4);
        Set<Long> wbsIds = new HashSet<>(4);
        Set<Long> taskIds = new HashSet<>(4);
        for (GanttRowDataModel ganttRowDataModel : allList) {
            if (ganttRowDataModel.getIsSelect()) {
                String objId = ganttRowDataModel.getObjId();
                if (StringUtils.equals(ganttRowDataModel.getEntityFlag(), "pmts_wbs")) {
                    wbsIds.add(Long.parseLong(objId));
                } else if (StringUtils.equals(ganttRowDataModel.getEntityFlag(), "pmts_task")) {
                    taskIds.add(Long.parseLong(objId));
                }
            }
        }

        if (!wbsIds.isEmpty()) {
            selectData.put("wbsIds", wbsIds);
        }
        if (!taskIds.isEmpty()) {
            selectData.put("taskIds", taskIds);
        }
        return selectData;
    }
}
