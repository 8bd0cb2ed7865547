/*
 * Finds documents linked to a source bill from a list view: reading the project from the list's
 * filters, finding target-bill entry rows whose srcbillid points at a bill, and turning string ids
 * into longs. getSourceBillEntryIds returns strings that stringToLong can convert.
 */
package kd.pmc.pmts.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 关联单据工具类
 */
public class BindOrderUtils {

    /**
     * 页面过滤条件中的项目（projectnum.id，多选时取第一个）；没有时为 0
     */
    public static long getProjectId(IFormView view) {
        // Needs a view opened with a ListShowParameter; the first filter on projectnum.id decides,
        // and later ones are ignored.
        for (QFilter filter : ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters()) {
            if ("projectnum.id".equals(filter.getProperty())) {
                // A multi-select filter holds a List, e.g. [1001, 1002] gives 1001; a single value
                // is used directly.
                Object value = filter.getValue() instanceof List ? ((List<?>) filter.getValue()).get(0) : filter.getValue();
                return Long.parseLong(value.toString());
            }
        }
        return 0L;
    }

    /**
     * 源单为该单据（分录行的 srcbillid）的目标单分录行 id
     */
    public static List<String> getSourceBillEntryIds(String pk, String entityNumber) {
        List<String> entryIds = new ArrayList<>();
        List<String> selects = new ArrayList<>();
        QFilter filter = null;
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            // Only entry properties whose row type has a srcbillid field count; each adds a select
            // column and an OR'd filter term.
            if (property instanceof EntryProp && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties().containsKey("srcbillid")) {
                selects.add(property.getName() + ".srcbillid");
                QFilter entryFilter = new QFilter(property.getName() + ".srcbillid", QCP.equals, pk);
                filter = filter == null ? entryFilter : filter.or(entryFilter);
            }
        }
        // An entity without such entries yields an empty list without running a query.
        if (filter == null) {
            return entryIds;
        }
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityNumber, "id," + String.join(",", selects), new QFilter[]{filter})) {
            // Walks every collection-valued property of each loaded bill and compares srcbillid as
            // a string, so a Long 123 matches pk "123".
            for (IDataEntityProperty property : bill.getDataEntityType().getProperties()) {
                Object value = bill.get(property.getName());
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        if (pk.equals(String.valueOf(row.get("srcbillid")))) {
                            entryIds.add(String.valueOf(row.getPkValue()));
                        }
                    }
                }
            }
        }
        return entryIds;
    }

    /**
     * 字符串 id 转为长整型
     */
    public static List<Long> stringToLong(List<String> ids) {
        List<Long> longIds = new ArrayList<>();
        // A non-numeric id makes Long.parseLong throw NumberFormatException.
        ids.forEach(id -> longIds.add(Long.parseLong(id)));
        return longIds;
    }
}
