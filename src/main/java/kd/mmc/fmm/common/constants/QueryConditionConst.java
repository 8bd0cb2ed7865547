/*
 * Maps a form id to the field keys used to filter entries by extraction condition and query date;
 * only pdm_mftbom and pdm_route are configured.
 */
package kd.mmc.fmm.common.constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 按提取条件过滤分录的表单字段
 */
public class QueryConditionConst {

    private static final String PDM_MFTBOM = "pdm_mftbom";
    private static final String PDM_ROUTE = "pdm_route";

    /**
     * 取表单的提取条件、查询日期、分录及分录生失效日期字段；未配置的表单返回空Map
     */
    public static Map<String, String> getFormField(String entityName) {
        Map<String, String> formField = new HashMap<>(8);
        // pdm_mftbom uses its entry "entry" and pdm_route uses "processentry"; any other id, null
        // included, leaves entry null and yields the empty map.
        String entry = PDM_MFTBOM.equals(entityName) ? "entry" : PDM_ROUTE.equals(entityName) ? "processentry" : null;
        if (entry == null) {
            return formField;
        }
        // The remaining keys map to themselves, so the two forms differ only in the entry key.
        formField.put("querycondition", "querycondition");
        formField.put("querydate", "querydate");
        formField.put("entry", entry);
        formField.put("entryvaliddate", "entryvaliddate");
        formField.put("entryinvaliddate", "entryinvaliddate");
        return formField;
    }
}
