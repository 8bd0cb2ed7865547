/*
 * List plugin for project change applications. When the donothing operation finishes on a focused
 * row, an unaudited row only raises a tip. A row with status C has its project read back and opens
 * the project change form modally in edit mode, with the project and this page's id passed along.
 * Before the list opens, the pmpd licence is checked against the list's bill form id. If the check
 * fails, the open is cancelled with the check's message.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bd.mpdm.formplugin.license.BaseDataLicenseCheck;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjChangeApplyListPlugin extends AbstractFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt){
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        Object source = evt.getSource();
        // Both the key and the source type are checked, because getListFocusRow is only available
        // on Donothing.
        if (StringUtils.equals("donothing", operateKey) && source instanceof Donothing) {
            ListSelectedRow listFocusRow = ((Donothing) evt.getSource()).getListFocusRow();
            String billStatus = listFocusRow.getBillStatus();
            // Any status other than C, including null, counts as not audited and stops here with a
            // tip.
            if (!StringUtils.equals(billStatus, "C")){
                getView().showTipNotification(ResManager.loadKDString("单据未审核。", "ProjChangeApplyListPlugin_0", "mmc-fmm-formplugin", new Object[0]));
            }else {
                Object primaryKeyValue = listFocusRow.getPrimaryKeyValue();
                // Reads only the project reference of the focused application, found by its
                // primary key.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmpd_changeprojectapply", "id,project", new QFilter[]{new QFilter("id", QCP.equals, primaryKeyValue)});
                Object project = dynamicObject.get("project");
                BillShowParameter formShowParameter = new BillShowParameter();
                formShowParameter.setFormId("pmpd_changeproject");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setStatus(OperationStatus.EDIT);
                //传递的参数
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("project",project);
                // The page id lets the opened change form reach back to this list's page.
                params.put("pageid",this.getPageCache().getPageId());
                // Custom params, page id included, are attached only when the application has a
                // project; the form still opens without them.
                if (project!=null){
                    formShowParameter.setCustomParams(params);
                }
                this.getView().showForm(formShowParameter);
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        ListShowParameter ls = (ListShowParameter)e.getFormShowParameter();
        // Checks the bill form behind the list rather than the list form itself.
        LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense("pmpd", ls.getBillFormId());
        if (!lr.getHasLicense()){
            e.setCancelMessage(lr.getMsg());
            e.setCancelFormShowParameter(lr.getCancelFormShowParameter());
            e.setCancel(true);
        }
    }
}
