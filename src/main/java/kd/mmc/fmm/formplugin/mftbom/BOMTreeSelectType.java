/*
 * Drives a dialog where the user picks a BOM expand definition (bomtype) for the BOM whose id
 * arrives as the custom parameter bomId. At bind time it preselects one fixed definition, but only
 * when that definition qualifies for the BOM's type. The F7 lookup on the field is narrowed to
 * definitions that contain that type. Confirming with btnok is cancelled when nothing is chosen or
 * when the chosen definition has no type entries. A successful confirm hands the chosen id back to
 * the parent view.
 */
package kd.mmc.fmm.formplugin.mftbom;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BOMTreeSelectType extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control may be absent from the layout, so the listener is attached only when it
        // exists; without the listener, beforeF7Select would never narrow the lookup.
        BasedataEdit bomtype = this.getControl("bomtype");
        if (bomtype != null) {
            bomtype.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 指定的BOM展开定义已审核、可用且包含当前BOM的类型时，默认选中该展开定义
        if (pp01HasEnable()) {
            // When the check fails nothing is set, so the field keeps whatever value it was bound
            // with.
            getModel().setValue("bomtype", 1637711947497568256L);
        }
        getView().updateView("bomtype");
    }

    /**
     * Loads the BOM named by bomId and takes its type id, then asks whether the fixed definition
     * id has an entry with that type, status "C" and enable "1". Returns false when no BOM matches
     * bomId.
     */
    private boolean pp01HasEnable() {
        Object bomId = getView().getFormShowParameter().getCustomParam("bomId");
        DynamicObject query = BusinessDataServiceHelper.loadSingle("pdm_mftbom", "type,materialid", new QFilter[]{new QFilter("id", "=", bomId)});
        if (query != null) {
            DynamicObject type = query.getDynamicObject("type");
            long typeId = type.getLong("id");
            return QueryServiceHelper.exists("mpdm_bomexpandconfig", new QFilter[]{new QFilter("entryentity.bomtype", "=", typeId)
                    .and(new QFilter("id", "=", 1637711947497568256L).and(new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"))))});
        }
        return false;
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        // Only the confirm operation is validated; the return after the first cancel keeps the
        // entry check below from reading a null selection.
        if ("btnok".equals(source.getOperateKey())) {
            DynamicObject bomtype = (DynamicObject) getModel().getValue("bomtype");
            if (bomtype == null) {
                String s = ResManager.loadKDString("请选择BOM展开定义。", "BOMTreeSelectType_0", "mmc-fmm-formplugin", new Object[0]);
                getView().showTipNotification(s);
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection entryentity = bomtype.getDynamicObjectCollection("entryentity");
            if (entryentity.isEmpty()) {
                String s = ResManager.loadKDString("当前BOM展开定义无BOM类型，请重新选择BOM展开定义。", "BOMTreeSelectType_1", "mmc-fmm-formplugin", new Object[0]);
                getView().showTipNotification(s);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        // Runs only after btnok succeeded, which beforeDoOperation allows only with a non-null
        // bomtype, so reading its id here has a value.
        if ("btnok".equals(operateKey) && eventArgs.getOperationResult().isSuccess()) {
            DynamicObject bomtype = (DynamicObject) getModel().getValue("bomtype");
            // 获取选择的 BOM 展开定义的 ID。
            long BomTypeId = bomtype.getLong("id");
            // 将选中的 BOM 展开定义的 ID 返回给父页面
            getView().returnDataToParent(BomTypeId);
            // 设置返回数据
            getView().setReturnData(BomTypeId);

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        IDataEntityProperty property = event.getProperty();
        String name = property.getName();
        if ("bomtype".equals(name)) {
            Object bomId = getView().getFormShowParameter().getCustomParam("bomId");
            // The same lookup as in pp01HasEnable, and the filter uses the same type id, so a
            // preselected definition is always one this list still offers.
            DynamicObject query = BusinessDataServiceHelper.loadSingle("pdm_mftbom", "type,materialid", new QFilter[]{new QFilter("id", "=", bomId)});
            // 只显示包含当前BOM类型的展开定义；BOM不存在时不加过滤
            if (query != null) {
                DynamicObject type = query.getDynamicObject("type");
                event.addCustomQFilter(new QFilter("entryentity.bomtype", "=", type.getLong("id")));

            }

        }
    }

}
