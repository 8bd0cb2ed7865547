/*
 * Handles a resource-scheme bill opened as a child form. The entry grid and toolbar items are
 * locked unless the form was opened with status "A". On save, the plugin records whether the bill
 * changed, returns the bill's key and that flag to the parent, and closes. The before-save hook
 * writes the "ischange" page-cache entry and afterDoOperation reads it, so the flag relies on both
 * hooks running for the same save.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ResourceSchemeBillEdit extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object status = customParams.get("status");
        // Objects.equals also covers a missing status parameter, so a null status locks the form
        // like any value other than "A".
        if (!Objects.equals("A", status)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"timebillentry"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"advconbaritemap"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"advconbaritemap1"});

            this.getView().setVisible(Boolean.FALSE, new String[]{"buttonap"});

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey) && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()) {
            DynamicObject bill = this.getModel().getDataEntity(true);
            Map<String, Object> params = new HashMap<>(16);
            params.put("pkValue", bill.getPkValue());
            params.put("isChange", this.getPageCache().get("ischange"));
            // The parent receives pkValue and isChange, where isChange is the cached string "true"
            // or "false".
            this.getView().returnDataToParent(params);
            this.getView().close();
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only "save" is intercepted here, and every other operation passes through unchanged.
        switch (operateKey) {
            case "save":
                this.saveBeforeDoOperation(args);
                break;
            default:
                break;
        }
    }

    private void saveBeforeDoOperation(BeforeDoOperationEventArgs args) {
        // The bill counts as changed only when the model reports changed data and the change
        // description is non-blank. Otherwise "false" is written, which overwrites any "true" left
        // from an earlier save.
        if (this.getModel().getDataChanged() && StringUtils.isNotBlank(this.getModel().getChangeDesc())) {
            this.getPageCache().put("ischange", "true");
        } else {
            this.getPageCache().put("ischange", "false");
        }
    }
}
