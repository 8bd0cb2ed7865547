/*
 * Backs the edit dialog for a scene group record. Before binding, it presets the scene parameter
 * id from the caller's "senceparamid" parameter. On save, it refuses to mark a second record as
 * default for the same scene parameter. After a successful save, it gives the entity an id if it
 * lacks one, hands it back to the parent view and closes the dialog.
 */
package kd.industry.model;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScenegroupEditPlugin extends AbstractFormPlugin {

    public static final String SAVE = "save";

    /**
     * 绑定数据事件 | binding data
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter FormShowParameter = this.getView().getFormShowParameter();

        Object customParam = FormShowParameter.getCustomParam("senceparamid");
        // The preset is skipped when the parameter is absent or equals Long zero, so the field
        // keeps its own value.
        if (customParam != null && !customParam.equals(0L)) {
            // The setValue is wrapped in beginInit/endInit and the model is then flagged as
            // unchanged. The preset therefore loads as initial data and the form does not count as
            // edited.
            this.getModel().beginInit();
            this.getModel().setValue("sceneparamid", customParam);
            this.getModel().endInit();
            this.getModel().setDataChanged(false);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // get the current operational entity | 获取当前操作
        FormOperate source = (FormOperate)e.getSource();
        // get the current operational's key of entity | 获取当前操作的key
        String operateKey = source.getOperateKey();
        // Only the "save" operation is checked; every other operation passes through untouched.
        if (StringUtils.equals(SAVE, operateKey)) {
            // get the data of entity | 获取数据实体
            DynamicObject bill = this.getModel().getDataEntity();
            // get the data of sceneparamid | 获取数据实体上的场景参数Id
            long  sceneParam = bill.getLong("sceneparamid");
            // get the data of isdefault | 获取数据实体上的默认标识
            boolean isDefault = bill.getBoolean("isdefault");
            // Uniqueness is checked only when this record claims the default flag. The record's
            // own primary key is excluded from the query, so re-saving the current default does
            // not count as a duplicate.
            if(isDefault){
               // the filter of sceneparamid is equal sceneParam | 设置场景参数id等于当前的场景参数
                 QFilter filter = new QFilter("sceneparamid", "=", sceneParam);
                // the filter of id isn't equal to bill.getPkValue() | 设置id不等于数据实体的id
                 filter.and(new QFilter("id", "!=", bill.getPkValue()));
                // the filter of isdefault  equals "1" | 设置默认标识等于1
                 filter.and(new QFilter("isdefault", "=", "1"));
                // get result of exists | 获取查询结果
                 boolean exists = QueryServiceHelper.exists("fmm_scenegroup", filter.toArray());
                // boolean is true | 如果为真
                 if (exists) {
                       // show tip notification | 显示提示信息
                     this.getView().showTipNotification(ResManager.loadKDString("该场景参数定义已存在默认场景类别，无法重复设置。", "ScenegroupEditPlugin_0", "mmc-fmm-formplugin", new Object[0]));
                        // set cancel | 设置取消
                     e.setCancel(true);
                }

            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult operationResult = e.getOperationResult();
        boolean success = operationResult.isSuccess();
        // A failed operation returns here, so the dialog stays open and nothing is passed to the
        // parent.
        if (!success) {return;}
        // get operation key | 获取操作key
        String operateKey = e.getOperateKey();
        if (StringUtils.equals(SAVE, operateKey)) {
            // get data entity | 获取数据实体
            DynamicObject bill = this.getModel().getDataEntity();
            // get string id | 获取id
            String id = bill.getString("id");

            // An empty id or "0" means the entity has no key yet. A fresh id is drawn from the
            // "t_fmm_scenegroup" sequence, so the parent always receives a non-zero id.
            if(StringUtils.isEmpty(id) || StringUtils.equals(id,"0")) {
                    long l = DB.genLongId("t_fmm_scenegroup");
                    bill.set("id",l);
            }

            // The whole entity goes back to the parent view before closing, so the parent receives
            // the edited data, including any id generated above.
            this.getView().returnDataToParent(bill);
            this.getView().close();

        }
    }

    /**
     * Only delegates to the base class; closing adds no behaviour of its own.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }
}
