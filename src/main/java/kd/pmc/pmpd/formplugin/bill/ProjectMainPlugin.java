/*
 * Asks for confirmation when a project is marked as main for a device that already has a main
 * project, and on Yes clears the flag on that other project and saves it at once. propertyChanged
 * starts the flow, showMainConfirm uses getMainProjectId to decide whether another main project
 * exists, and confirmCallBack either demotes that project or resets ismain on the current bill.
 */
package kd.pmc.pmpd.formplugin.bill;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.util.ProjectUtils;

public class ProjectMainPlugin extends AbstractBillPlugIn {

    private static final String ISMAIN = "ismain";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (StringUtils.equals(ISMAIN, name)) {
            // Only setting the flag to true needs a check; clearing it, including the reset done
            // on No, passes straight through.
            boolean isMain = (boolean) this.getModel().getValue(ISMAIN);
            if (isMain) {
                showMainConfirm();
            }
        }
    }

    private void showMainConfirm() {
        DynamicObject devices = (DynamicObject)this.getModel().getValue("devices");
        // No device, or a main project id of 0, means there is nothing to replace, so the flag
        // stays set without a prompt.
        if (devices == null || getMainProjectId() == 0L) {
            return;
        }
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(ISMAIN, this);
        this.getView().showConfirm(ResManager.loadKDString("当前检修设备已经存在主项目，更新主项目后无法撤回，是否继续?", "ProjectMainPlugin_0", "mmc-fmm-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBackListener);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (StringUtils.equals(ISMAIN, callBackId)) {
            if (MessageBoxResult.Yes == event.getResult()) {
                long mainProjectId = getMainProjectId();
                // Only ismain is loaded and saved, so the other project's remaining fields are not
                // changed, and this save happens before the current bill is saved.
                DynamicObject mainProject = BusinessDataServiceHelper.loadSingle(mainProjectId, "pmpd_project", ISMAIN);
                mainProject.set(ISMAIN, false);
                SaveServiceHelper.save(new DynamicObject[] {mainProject});
            } else {
                // Resetting the flag to false fires propertyChanged again, which stops at the
                // isMain check without a new prompt.
                this.getModel().setValue(ISMAIN, Boolean.FALSE);
            }

        }
    }

    /**
     * Returns the id that ProjectUtils gives for the current bill and its device, or 0 when no
     * device is set.
     */
    private long getMainProjectId() {
        DynamicObject devices = (DynamicObject)this.getModel().getValue("devices");

        if (devices != null) {
            Object devicesPkValue = devices.getPkValue();
            Object projectId = this.getModel().getDataEntity().getPkValue();
            return ProjectUtils.getMainProject(projectId, devicesPkValue);
        }
        return 0L;
    }
}
