/*
 * Helpers for the industry-model configuration form: reading a form's control layout, hiding
 * controls, finding a control and its chain of containers, and moving values between a data model
 * and a BaseDataConfig. Field tags may be entry-qualified ('entry.field'), and getValue and
 * setDefaultValue both cut them to the last segment through lastTag before touching the model.
 */
package kd.mmc.fmm.business.industry.model;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.ControlAp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.industry.model.bean.BaseDataConfig;

/**
 * 行业模型配置界面的控件与字段工具
 */
public class EntityControlUtils {

    /**
     * 取表单布局的所有控件
     */
    public static List<ControlAp<?>> getControlApByEntityId(String formId) {
        return MetadataServiceHelper.getFormMetadata(formId).getItems();
    }

    /**
     * 将所有控件设置成不可见
     */
    public static void setAllContrlVisbleFalse(IFormView view, String entityId, List<ControlAp<?>> allControlAp) {
        // Hides every control in the list in one call, by key; entityId plays no part.
        view.setVisible(false, allControlAp.stream().map(ControlAp::getKey).toArray(String[]::new));
    }

    /**
     * 按标识查找控件，找不到返回null
     */
    public static ControlAp<?> findContrl(List<ControlAp<?>> allControlAp, String key) {
        for (ControlAp<?> controlAp : allControlAp) {
            // Keys compare case-insensitively and the first match wins.
            if (StringUtils.equalsIgnoreCase(key, controlAp.getKey())) {
                return controlAp;
            }
        }
        return null;
    }

    /**
     * 收集控件及其所有上级容器的标识
     */
    public static void findParentContrl(List<ControlAp<?>> allControlAp, ControlAp<?> contrl, Set<String> allShowContrl) {
        ControlAp<?> current = contrl;
        // The loop stops when a key is already in the set, which also ends cycles, or when no
        // control carries the parent id, i.e. at the top.
        while (current != null && allShowContrl.add(current.getKey())) {
            String parentId = current.getParentId();
            current = null;
            for (ControlAp<?> controlAp : allControlAp) {
                // The loop does not break, so if several controls share the parent id the last one
                // is used.
                if (parentId != null && StringUtils.equalsIgnoreCase(parentId, controlAp.getId())) {
                    current = controlAp;
                }
            }
        }
    }

    /**
     * 取字段值的文本：基础资料取id，多选基础资料取以;分隔的id，分录字段取当前行
     */
    public static String getValue(IDataModel model, String fieldTag) {
        // 'entryentity.qty' is read as 'qty', which the model resolves on its current entry row.
        Object value = model.getValue(lastTag(fieldTag));
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof DynamicObjectCollection) {
            // Each row of a multi-select basedata value holds the referenced id under
            // fbasedataid_id; ids 1 and 2 give '1;2', and an empty selection gives ''.
            return ((DynamicObjectCollection) value).stream().map(row -> String.valueOf(row.get("fbasedataid_id")))
                    .collect(Collectors.joining(";"));
        }
        return value == null ? null : value.toString();
    }

    /**
     * 按字段类型写入配置的默认值：基础资料取默认值标识的id，多选基础资料取以;分隔的id，
     * 下拉和复选框取默认值标识，其他字段取默认值
     */
    public static void setDefaultValue(IDataModel model, BaseDataConfig baseDataConfig) {
        String fieldtag = lastTag(baseDataConfig.getFieldtag());
        // A tag the entity type does not know leaves the model untouched.
        IDataEntityProperty property = model.getDataEntityType().findProperty(fieldtag);
        if (property == null) {
            return;
        }
        String valueTag = baseDataConfig.getDefaultvalue_tag();
        if (property instanceof BasedataProp) {
            if (StringUtils.isNotBlank(valueTag)) {
                // A blank tag leaves the field unchanged; non-numeric text throws
                // NumberFormatException.
                model.setValue(fieldtag, Long.parseLong(valueTag));
            }
        } else if (property instanceof MulBasedataProp) {
            if (StringUtils.isNotBlank(valueTag)) {
                // '1;2' becomes [1L, 2L]; an empty segment such as in '1;;2' throws.
                String[] ids = valueTag.split(";");
                Object[] pks = new Object[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    pks[i] = Long.parseLong(ids[i]);
                }
                model.setValue(fieldtag, pks);
            }
        } else if (property instanceof ComboProp || property instanceof BooleanProp) {
            // Written even when the tag is blank, unlike the basedata branches.
            model.setValue(fieldtag, valueTag);
        } else {
            model.setValue(fieldtag, baseDataConfig.getDefaultvalue());
        }
    }

    /**
     * 分录字段标识（分录.字段）取最后一段
     */
    private static String lastTag(String fieldTag) {
        String[] split = StringUtils.split(fieldTag, ".");
        // E.g. 'entryentity.qty' gives 'qty' and 'qty' stays 'qty'.
        return split[split.length - 1];
    }
}
