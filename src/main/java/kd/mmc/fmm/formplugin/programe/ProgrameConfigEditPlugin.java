/*
 * Form plugin for the formula parameter settings. On a new record it fills createorg and israte
 * from the JSON passed in the show parameter "data". Whenever createorg changes, it loads that
 * organisation's settings to refresh israte. propertyChanged sends each changed row to a private
 * handler, which calls updateConfigParams.
 */
package kd.mmc.fmm.formplugin.programe;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.fmm.business.programe.ProgrameConfigBusness;

/**
 * 产品配方参数设置编辑插件
 */
public class ProgrameConfigEditPlugin extends AbstractFormPlugin {


    /**
     * 新建数据时，根据传入的参数设置缺省值
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        // The caller passes its defaults as a JSON object; without one, the form keeps its own
        // defaults.
        JSONObject dataObj = (JSONObject)getView().getFormShowParameter().getCustomParam("data");
        if(dataObj == null){
            return;
        }
        Object pkId = dataObj.get("id");
        long orgId=dataObj.getLong("orgId");
        boolean isRate=dataObj.getBoolean("isRate");
        // Defaults apply only when no id was passed, so an existing record opened here keeps its
        // stored values.
        if(pkId == null){// 新增数据，设置新增数据的缺省值

            getModel().setValue("createorg",orgId);
            getModel().setValue("israte",isRate);
        }
    }
    /**
     * 属性值改变时逐行处理
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeDatas = e.getChangeSet();
        // A change set can carry several rows; each one is handled separately with its own old
        // value, new value and row index.
        for (ChangeData changeData : changeDatas) {
            Object oldVal = changeData.getOldValue();
            Object newVal = changeData.getNewValue();
            int index = changeData.getRowIndex();
            propertyChanged(propertyName, oldVal, newVal, index);
        }
    }

    /**
     * <p>
     * 处理实体数据改变事件:
     * <ul>
     *     <li>【创建组织】字段发生改变时，根据该组织的参数设置更新“israte”字段</li>
     * </ul>
     * </p>
     *
     * @param propertyName,属性名称
     * @param oldVal,改变前的值
     * @param newVal,改变后的值
     * @param index,实体数据改变的行号
     */
    private void propertyChanged(String propertyName, Object oldVal, Object newVal, int index) {

        ProgrameConfigBusness business = new ProgrameConfigBusness();
        if ("createorg".equals(propertyName)) {
            // 【配置】创建组织ID
            DynamicObject orgObj = newVal == null ? null : (DynamicObject) newVal;
            long orgId = orgObj == null ? 0 : orgObj.getLong("id");
            // 【实体】获取创建组织对应的参数设置
            DynamicObject configObj = orgObj == null ? null : business.getOrgParams(orgId);
            // 【主页面】更新视图数据
            this.updateConfigParams(configObj);
        }
    }

    /**
     * <p>参数视图数据赋值</p>
     *
     * @param configObj,该组织的参数设置实体
     */
    private void updateConfigParams(final DynamicObject configObj) {
        IDataModel dm = getModel();
        IFormView fv = getView();
        if(configObj == null){
            dm = getModel();
            dm.setValue("israte", false);
        }else{
            // When settings are found, israte is copied in between beginInit and endInit, and the
            // view is then refreshed explicitly.
            dm.beginInit();
            dm.setValue("israte", configObj.get("israte"));
            dm.endInit();
            //刷新视图
            fv.updateView();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        if ("save".equals(opKey)) {
        }
    }
}
