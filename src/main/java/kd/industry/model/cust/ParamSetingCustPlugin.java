/*
 * Configures a form from a JSON "settingparam". When new data is created, each configuration
 * entry's default is applied through EntityControlUtils.setDefaultValue. After binding, every
 * control is hidden and only the configured fields and their parent containers are shown again.
 * Both hooks throw a business exception when the parameter is missing. Unlike ConfigCustPlugin, no
 * lock or mandatory flags are applied.
 */
package kd.industry.model.cust;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.ControlAp;
import kd.industry.model.bean.BaseDataConfig;
import kd.industry.model.bean.EntitySetingParam;
import kd.mmc.fmm.business.industry.model.EntityControlUtils;

public class ParamSetingCustPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //展示可见字段
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("settingparam");
        if (customParam == null) {
            throw new KDBizException(new ErrorCode("baseconfig_param null error", "baseconfig_param is null"));
        }

        DynamicObject dataEntity = this.getModel().getDataEntity();
        MainEntityType dataEntityType = (MainEntityType) dataEntity.getDataEntityType();
        String entityTypeName = dataEntityType.getName();
        List<ControlAp<?>> allControlAp = EntityControlUtils.getControlApByEntityId(entityTypeName);
        //将所有字段设置成不可见
        EntityControlUtils.setAllContrlVisbleFalse(this.getView(), entityTypeName, allControlAp);
        EntitySetingParam setingParam = SerializationUtils.fromJsonString(customParam.toString(), EntitySetingParam.class);
        List<BaseDataConfig> baseDataConfigs = setingParam.getBaseDataConfigs();
        Set<String> allShowContrl = new HashSet<>(baseDataConfigs.size() * 3);

        for (BaseDataConfig baseDataConfig : baseDataConfigs) {
            String fieldtag = baseDataConfig.getFieldtag();
            //是否可见
            if (fieldtag.indexOf(".") > 0) {
                String[] split = StringUtils.split(fieldtag, ".");
                fieldtag = split[split.length - 1];
            }
            ControlAp<?> contrl = EntityControlUtils.findContrl(allControlAp,  fieldtag);
            // Tags with no matching control in the layout are ignored.
            if (contrl == null) {
                continue;
            }
            // Adds the control and its parent containers to the set, so nested fields become
            // reachable.
            EntityControlUtils.findParentContrl(allControlAp, contrl, allShowContrl);
        }
        //是否可见
        if (allShowContrl.size() > 0) {
            this.getView().setVisible(true, allShowContrl.toArray(new String[0]));
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("settingparam");
        if (customParam == null) {
            throw new KDBizException(new ErrorCode("baseconfig_param null error", "baseconfig_param is null"));
        }

        EntitySetingParam setingParam = SerializationUtils.fromJsonString(customParam.toString(), EntitySetingParam.class);
        List<BaseDataConfig> baseDataConfigs = setingParam.getBaseDataConfigs();
        // Each entry is passed as it stands. Dotted tags are not shortened here, unlike in
        // afterBindData.
        for (BaseDataConfig baseDataConfig : baseDataConfigs) {
            EntityControlUtils.setDefaultValue(this.getModel(), baseDataConfig);
        }
    }
}
