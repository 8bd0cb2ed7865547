/*
 * Bill plugin for the project change application form. Before the form opens, it checks the pmpd
 * licence for the form id. When no licence is held, the open is cancelled and the check's message
 * and replacement form are used. While editing, it limits the project picker to projects whose
 * changeneedapply flag is true.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.util.EventObject;

import kd.bd.mpdm.formplugin.license.BaseDataLicenseCheck;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class ProjChangeApplyEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * 注册项目字段的F7选择监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The form must contain a base data field keyed project, since the control is cast without
        // a type check.
        BasedataEdit b = (BasedataEdit) this.getControl("project");
        b.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, "project")) {
            // Only projects flagged as needing a change application can be picked.
            QFilter qFilter = new QFilter("changeneedapply", QCP.equals, true);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        BillShowParameter bsp = (BillShowParameter)e.getFormShowParameter();
        // The licence is checked for this bill's form id under the pmpd app code.
        LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense("pmpd", bsp.getFormId());
        if (!lr.getHasLicense()){
            e.setCancelMessage(lr.getMsg());
            e.setCancelFormShowParameter(lr.getCancelFormShowParameter());
            e.setCancel(true);
        }
    }

}
