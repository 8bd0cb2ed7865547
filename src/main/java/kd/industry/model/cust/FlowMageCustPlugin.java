/*
 * On a custom event from the flow chart, writes the event argument (the selected node id) into the
 * parent form's selectcellid field and sends the parent's form actions; it does nothing when the
 * view has no parent.
 */
package kd.industry.model.cust;

import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 流程图界面插件：把用户在流程图上选择的节点带回父界面的selectcellid
 */
public class FlowMageCustPlugin extends AbstractFormPlugin {

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        //选择的节点id
        parentView.getModel().setValue("selectcellid", e.getEventArgs());
        this.getView().sendFormAction(parentView);
    }
}
