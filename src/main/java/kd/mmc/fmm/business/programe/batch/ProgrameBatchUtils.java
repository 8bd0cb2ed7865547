/*
 * Offers stateless static helpers used when a batch change is applied to recipes. They copy
 * sub-entry rows between collections, label fields and enum values for display, and read unit
 * precision for quantity fields. They also compare auxiliary properties and fill material data on
 * a new component row. getEnumString reuses ProgramBusiness.getComboItems, so batch labels match
 * the recipe form's options.
 */
package kd.mmc.fmm.business.programe.batch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.business.programe.ProgramBusiness;

/**
 * 产品配方批量修改工具
 */
public class ProgrameBatchUtils {

    /**
     * 将变更行的子分录（工序活动、阶梯信息）逐行复制到配方行的子分录，取两边都有的属性
     */
    public static void addQtyEntry(DynamicObjectCollection target, DynamicObjectCollection source) {
        // Each source row gets one new target row. Only properties that also exist on the target
        // are copied, and id is skipped so every new row keeps its own key. The property list
        // comes from the source collection's type.
        for (DynamicObject sourceRow : source) {
            DynamicObject targetRow = target.addNew();
            for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
                String name = property.getName();
                if (!"id".equals(name) && targetRow.containsProperty(name)) {
                    targetRow.set(name, sourceRow.get(name));
                }
            }
        }
    }

    /**
     * 字段标识 → 显示名称，只取要显示的字段；没有显示名称时取标识
     */
    public static Map<String, String> getPropertiesName(DataEntityPropertyCollection properties, Set<String> fields) {
        Map<String, String> names = new HashMap<>(16);
        for (IDataEntityProperty property : properties) {
            if (fields.contains(property.getName())) {
                // A null display name falls back to the key. Requested fields that are not
                // properties here are absent from the map.
                names.put(property.getName(), property.getDisplayName() == null ? property.getName() : property.getDisplayName().getLocaleValue());
            }
        }
        return names;
    }

    /**
     * 辅助属性的显示文本：名称，没有名称时取编码
     */
    public static String getAuxPropStr(DynamicObject auxProp) {
        String name = auxProp.getString("name");
        // A null or empty name falls back to the number.
        return name == null || name.isEmpty() ? auxProp.getString("number") : name;
    }

    /**
     * 数量字段的精度取其计量单位的精度：用量取组件单位，工序数量取工序单位；没有时为null
     */
    public static Object getExtInfo(String changeType, DynamicObject changeRow, String field) {
        String unitField = null;
        // The three component quantity fields use entryunit and the two process fields use
        // prounit; any other field gives null. Example: count with a prounit precision of 2 gives
        // 2.
        if ("entryqtynumerator".equals(field) || "entryqtydenominator".equals(field) || "fixscrap".equals(field)) {
            unitField = "entryunit";
        } else if ("probaseqty".equals(field) || "count".equals(field)) {
            unitField = "prounit";
        }
        // A row without the unit property, or with no unit or no precision, also gives null.
        DynamicObject unit = unitField == null || !changeRow.containsProperty(unitField) ? null : changeRow.getDynamicObject(unitField);
        return unit == null || unit.get("precision") == null ? null : unit.getInt("precision");
    }

    /**
     * 枚举字段的显示文本：用量类型取下拉项名称；其余取存储值
     */
    public static String getEnumString(String field, String storedValue) {
        if ("entryqtytype".equals(field)) {
            // Only entryqtytype is translated, with all three options A, B and C available. An
            // unknown value, or any other field, returns the stored value unchanged.
            List<ComboItem> items = new ProgramBusiness().getComboItems(false);
            for (ComboItem item : items) {
                if (item.getValue().equals(storedValue)) {
                    return item.getCaption().getLocaleValue();
                }
            }
        }
        return storedValue;
    }

    /**
     * 辅助属性相同：都为空，或是同一个
     */
    public static boolean compareAuxty(DynamicObject changeAux, DynamicObject rowAux) {
        if (changeAux == null || rowAux == null) {
            // When either side is null, they match only if both are null.
            return changeAux == rowAux;
        }
        // Keys are compared as text, so the same key held as different number types still matches.
        return String.valueOf(changeAux.getPkValue()).equals(String.valueOf(rowAux.getPkValue()));
    }

    /**
     * 新增组件行带出物料信息：计量单位取物料基本单位，物料属性取配方创建组织下的生产信息
     */
    public static void setMatInfo(DynamicObject programe, DynamicObject newGroupRow) {
        DynamicObject material = newGroupRow.getDynamicObject("entrymaterial");
        DynamicObject org = programe.getDynamicObject("createorg");
        // Without a material the row is left untouched, and no unit is set either.
        if (material == null) {
            return;
        }
        // The unit is set even when the org is missing; the attribute is cleared when no
        // manufacturing info is found.
        newGroupRow.set("entryunit", material.get("baseunit"));
        DynamicObject mftInfo = org == null ? null : BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo", new QFilter[] {
                new QFilter("masterid", "=", material.getPkValue()), BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", org.getLong("id")) });
        newGroupRow.set("entrymaterialattr", mftInfo == null ? null : mftInfo.get("materialattr"));
    }
}
