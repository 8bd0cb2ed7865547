/*
 * Opens the project change log list (pmpd_pchangelog) for projects picked in a list or for the
 * change project shown in a bill form, after first checking the user's organization permission on
 * the change log entity. When the "changelog" toolbar item is clicked, itemClick builds a list
 * show parameter. It passes that parameter to validateOrgPermission, which may attach a
 * "useorgIdFilter" custom parameter, and then adds a project number filter before opening bos_list
 * in a new main tab. After the "changelogdetail" operation runs, afterDoOperation opens the
 * current row's log record read-only in a modal window.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ProjectChangeLogListPlugin extends AbstractFormPlugin {
    public static final String KEY_BILLLISTTAP = "billlistap";

    public static final String KEY_MAINBAR = "tbmain";
    public static final String PROJECT = "pmpd_project";
    public static final String PROJECTCHANGELIST = "tree_bos_list";

    public static final String PROJECTCHANGE = "pmpd_changeproject";



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbars are registered so the same "changelog" item is handled whichever toolbar
        // the form uses.
        addItemClickListeners(KEY_MAINBAR);
        this.addItemClickListeners("toolbarap");
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getOperationKey();
        if (StringUtils.equals("changelog",key)) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // This is the parameter's own filter list, so QFilters added to it later restrict the
            // list that opens.
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            IFormView view = getView();
            String entityId = view.getEntityId();
            // The permission check runs before the selection is read; an empty selection passes it
            // and then stops at the size check below.
            boolean organ = validateOrgPermission(listShowParameter, filters, entityId);
            if (!organ) {
                this.getView().showMessage(ResManager.loadKDString("无\"项目变更日志\"查看权，请联系管理员。",
                        "ProjectChangeLogListPlugin_1", "mmc-fmm-formplugin"));
                return;
            }
            if (view instanceof ListView) {
                BillList billList = (BillList)this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // With no rows selected nothing opens and no message is shown.
                if(selectedRows.size()<1){
                    return;
                }
                // For example, selecting two rows numbered A and B gives the array {A, B}, which
                // is used as the value set of an "in" filter.
                String[] projectNumbers = new String[selectedRows.size()];
                for (int i = 0; i < selectedRows.size(); i++) {
                    ListSelectedRow listSelectedRow = selectedRows.get(i);
                    String number = listSelectedRow.getNumber();
                    projectNumbers[i] = number;
                }
                // Logs are matched on pcnumber when the list shows change projects and on pnumber
                // for any other list.
                if(StringUtils.equals(((ListView) view).getEntityTypeId(), PROJECTCHANGE)){
                    QFilter qFilter = new QFilter("pcnumber", "in", projectNumbers);
                    // The exists query avoids opening an empty log list; the user gets a tip
                    // instead.
                    if(!QueryServiceHelper.exists("pmpd_pchangelog",new QFilter[]{qFilter})){
                        this.getView().showTipNotification(ResManager.loadKDString("无变更日志。",
                                "ProjectChangeLogListPlugin_0", "mmc-fmm-formplugin"));
                        return;
                    }
                    filters.add(qFilter);
                }else{
                    QFilter qFilter = new QFilter("pnumber", "in", projectNumbers);
                    if(!QueryServiceHelper.exists("pmpd_pchangelog",new QFilter[]{qFilter})){
                        this.getView().showTipNotification(ResManager.loadKDString("无变更日志。",
                                "ProjectChangeLogListPlugin_0", "mmc-fmm-formplugin"));
                        return;
                    }
                    filters.add(qFilter);
                }
                listShowParameter.setFormId("bos_list");
                listShowParameter.setBillFormId("pmpd_pchangelog");
                view.showForm(listShowParameter);
            } else if(view instanceof BaseView || view instanceof BillView){
                MainEntityType mainEntityType = getModel().getDataEntityType();
                if(StringUtils.equals(mainEntityType.getName(), PROJECTCHANGE)) {
                    String pnumber = (String) getModel().getValue("number");
                    filters.add(new QFilter("pcnumber", "=", pnumber));
                    listShowParameter.setFormId("bos_list");
                    listShowParameter.setBillFormId("pmpd_pchangelog");
                    view.showForm(listShowParameter);
                }
            }
        }
    }

    /**
     * Returns false when the user lacks the change log permission. As a side effect it may store
     * the permitted organization ids on the show parameter under "useorgIdFilter".
     */
    private boolean validateOrgPermission(ListShowParameter listShowParameter, List<QFilter> filters, String entityId) {
        if (this.getView() instanceof ListView) {
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            List<Long> entryOrgValues = new ArrayList<>();
            List<Long> entryKeyValues = new ArrayList<>();
            Iterator iterator = selectedRows.iterator();
            while(iterator.hasNext()){
                ListSelectedRow listSelectedRow = (ListSelectedRow)iterator.next();
                Object entryPrimaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                // Organizations are collected without duplicates, so three rows from orgs 10, 10
                // and 20 give [10, 20].
                long orgId = listSelectedRow.getMainOrgId();
                if (!entryOrgValues.contains(orgId)) {
                    entryOrgValues.add(orgId);
                }
                PermissionServiceHelper.clearAllCache();
                Long userId = Long.parseLong(RequestContext.get().getUserId());
                String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
                String permItemId = "47150e89000000ac";
                Iterator i = entryOrgValues.iterator();
                while (i.hasNext()) {
                    Long produceOrgId = (Long)i.next();
                    // These are the organizations where the user holds the given permission item
                    // for pmpd_pchangelog in the form's business app.
                    List<Long> allPermissionOrgs =
                            PermissionServiceHelper.getAllPermissionOrgs(userId, appId, "pmpd_pchangelog", permItemId);
                    if (!allPermissionOrgs.contains(produceOrgId)) {
                        // A missing permission on any selected row's organization fails the whole
                        // check, whatever the order of the rows.
                        return false;
                    }
                }
                entryKeyValues.add(Long.parseLong(String.valueOf(entryPrimaryKeyValue)));
            }
            // The checked organizations are handed to the opened list as a custom parameter.
            listShowParameter.setCustomParam("useorgIdFilter", entryOrgValues);
            return true;
        } else {
            // The use organization is checked first and the create organization is the fallback;
            // if neither is set the check passes and no organization parameter is set.
            DynamicObject org = (DynamicObject)this.getModel().getValue("useorg");
            if (org == null) {
                org = (DynamicObject)this.getModel().getValue("createorg");
                if (org == null) {
                    return true;
                }
            }
            Object orgPkValue = org.getPkValue();
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
            String permItemId = "47150e89000000ac";
            long produceOrgId = Long.parseLong(orgPkValue.toString());
            int checkPermission =
                    PermissionServiceHelper.checkPermission(userId, produceOrgId, appId, "pmpd_pchangelog", permItemId);
            // Only a checkPermission result of 1 lets the user through.
            if (checkPermission != 1) {
                return false;
            } else {
                List<String> orgPkValues = new ArrayList<>();
                orgPkValues.add(orgPkValue.toString());
                // In this branch the id is stored as a String, while the list branch stores Long
                // values.
                listShowParameter.setCustomParam("useorgIdFilter", orgPkValues);
                return true;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("changelogdetail".equals(operateKey)) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRow lsr = billList.getCurrentSelectedRowInfo();
            // Without a current row or its primary key there is nothing to open.
            if (lsr == null || lsr.getPrimaryKeyValue() == null) {
                return;
            }
            //弹出单据跳转页面
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(lsr.getPrimaryKeyValue());
            billShowParameter.setFormId("pmpd_pchangelog");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // VIEW status opens the log record read-only.
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }
}
