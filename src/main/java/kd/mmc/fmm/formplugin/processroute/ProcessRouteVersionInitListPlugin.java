/*
 * Drives the initialization of old process route versions per business organization through a
 * chain of modal forms. The versioninit operation opens an organization selector seeded with the
 * list's creating organization. The selection becomes an org id set; organizations already
 * initialized or still running are removed and reported, and the user may confirm continuing with
 * the rest. The remaining ids go to a version rule selector, and its returned rule ids and org ids
 * are passed to createJobAndLock from the parent class. The page cache carries the filtered ids
 * across the confirm dialog.
 */
package kd.mmc.fmm.formplugin.processroute;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.common.util.RouteOldVsersionInitUtils;

/**
 * 生产工艺路线旧版本初始化 插件类
 *
 */
public class ProcessRouteVersionInitListPlugin extends RouteVersionInitFormPlugin {

    private static final String OP_INIT = "versioninit";//初始化操作

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // Nothing here cancels the operation; it only opens the organization selector, and the
        // flow continues in closedCallBack.
        if (OP_INIT.equals(operateKey)) {//初始化
            Long bizOrgId = getBizOrgId();//创建组织
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("pdm_routeversionorgsel");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this, "versioninit_selectorg"));
            Map<String, Object> params = new HashMap<>(16);
            params.put("bizorgid", bizOrgId == null ? "0" : String.valueOf(bizOrgId));
            fsp.setCustomParams(params);
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("versioninit_selectorg".equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) event.getReturnData();
            if (data != null) {
                String isAllOrg = (String) data.get("isallorg");//对所有业务单元进行初始化：1是，0否
                String selectOrgids = (String) data.get("selectorgids");//已选中的业务单元id 逗号分割（isAllOrg=0时不为空）
                // A missing isallorg or a null selectorgids ends the flow without any message.
                if (isAllOrg == null || "".equals(isAllOrg) || selectOrgids == null) {
                    return;
                }
                Set<Long> orgIdSet = RouteOldVsersionInitUtils.getOrgIdSet(isAllOrg, selectOrgids);//根据isAllOrg、selectOrgids获取到组织id的set集合
                if (orgIdSet == null || orgIdSet.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("未获取到业务组织数据，无法进行初始化。", "ProcessRouteVersionInitListPlugin_01", "mmc-fmm-formplugin", new Object[0]));
                    return;
                }
                Set<Long> newOrgIdSet = new HashSet<>(16);
                // checkData fills newOrgIdSet in place with the organizations that may still be
                // initialized and returns the message for those left out.
                String checkMsg = checkData(orgIdSet, newOrgIdSet, actionId);
                // When no organization is usable, only the message is shown and the flow stops.
                if (newOrgIdSet.isEmpty()) {
                    if (!StringUtils.isEmpty(checkMsg)) {
                        this.getView().showTipNotification(checkMsg);
                    }
                } else {
                    if (!StringUtils.isEmpty(checkMsg)) {
                        // The set is cached as its toString text, for example "[3, 7]", because
                        // confirmCallBack reads it back after the user answers. openVersionRuleF7
                        // receives this same text format on both paths.
                        getPageCache().put("newOrgIdSet", newOrgIdSet.toString());
                        ConfirmCallBackListener listener = new ConfirmCallBackListener("sureorgdatas", this);
                        String msg = String.format(ResManager.loadKDString("%1$s继续对其他组织进行初始化操作吗？", "ProcessRouteVersionInitListPlugin_04", "mmc-fmm-formplugin", new Object[0]), checkMsg);
                        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, listener);
                    } else {
                        // When every selected organization is usable, the confirmation is skipped
                        // and the rule selector opens directly.
                        openVersionRuleF7(newOrgIdSet.toString());
                    }
                }

            }
        }
        // Second step of the chain: the version rule selector's return starts the initialization.
        if ("pdm_routeversionsel".equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) event.getReturnData();
            if (data != null) {
                String ruleid = (String) data.get("ruleid");//原版本归并规则id，逗号分割
                String orgids = (String) data.get("orgids");//要进行初始化的组织id，逗号分割
                // ruleid is passed on as the comma-separated string received; only the org ids are
                // parsed into a set.
                dealInitData(RouteOldVsersionInitUtils.ParseStringToLongSet(orgids), ruleid, OP_INIT);
            }
        }
    }

    /**
     * 版本规则F7弹窗选择
     */
    public void openVersionRuleF7(String orgIds) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pdm_routeversionsel");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "pdm_routeversionsel"));
        Map<String, Object> params = new HashMap<>(16);
        // orgIds is forwarded as given, in the Set toString form produced by closedCallBack.
        params.put("orgids", orgIds);
        fsp.setCustomParams(params);
        this.getView().showForm(fsp);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("sureorgdatas".equals(callBackId)) {//部分组织校验未通过，确认是否继续对其他组织进行初始化
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Any answer other than Yes ends the flow without initializing anything.
            if (MessageBoxResult.Yes.equals(result)) {
                String newOrgIdSet = getPageCache().get("newOrgIdSet");
                openVersionRuleF7(newOrgIdSet);
            }
        }
    }

    /**
     * @return 验证提示信息
     * @descript 对待校验的组织id进行校验
     */
    public String checkData(Set<Long> orgIdSet, Set<Long> newOrgIdSet, String opKey) {
        //验证数据状态，组织初始化状态为执行中、结束状态
        StringBuilder checkMsg = new StringBuilder();
        // Example: orgIdSet {1, 2, 3} with 1 finished and 2 running gives newOrgIdSet {3} and a
        // message holding both sentences. The caller must supply newOrgIdSet as an empty, mutable
        // set.
        Set<Long> orgIdSetA = RouteOldVsersionInitUtils.getEndInitStatusOrgId(orgIdSet);//组织已完成初始化。
        Set<Long> orgIdSetB = RouteOldVsersionInitUtils.getIsRunningStatusOrgId(orgIdSet);//组织数据正在执行初始化。
        if (!orgIdSetA.isEmpty()) {
            String orgNames = RouteOldVsersionInitUtils.getOrgNames(orgIdSetA);
            checkMsg.append(String.format(ResManager.loadKDString("组织“%1$s”已完成初始化，不允许重复执行。", "ProcessRouteVersionInitListPlugin_02", "mmc-fmm-formplugin", new Object[0]), orgNames));
        }
        if (!orgIdSetB.isEmpty()) {
            String orgNames = RouteOldVsersionInitUtils.getOrgNames(orgIdSetB);
            checkMsg.append(String.format(ResManager.loadKDString("组织“%1$s”已在执行中，不允许进行操作。",
                    "ProcessRouteVersionInitListPlugin_03", "mmc-fmm-formplugin", new Object[0]), orgNames));
        }
        // An organization in both groups is named in both messages and excluded once.
        for (Long id : orgIdSet) {
            if (!orgIdSetA.contains(id) && !orgIdSetB.contains(id)) {
                newOrgIdSet.add(id);
            }
        }
        return checkMsg.toString();

    }

    /**
     * @descript 处理初始化数据
     */
    public void dealInitData(Set<Long> orgIdSet, String ruleid, String opKey) {
        //新建专门的任务对数据进行批量操作
        createJobAndLock(orgIdSet, ruleid, opKey);

    }

    /**
     * 获取创建组织
     */
    private Long getBizOrgId() {
        // The creating organization id is read under createOrg from the view's page cache service.
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        String createOrg = pageCache.get("createOrg");
        // A missing createOrg gives null, and the selector then gets "0"; a non-numeric value
        // makes Long.parseLong throw NumberFormatException.
        return StringUtils.isEmpty(createOrg) ? null : Long.parseLong(createOrg);
    }
}
