/*
 * Turns the range fields of a recipe batch-change form into one query filter on recipes.
 * packageNormMap pairs each recipe property path with a multi-select "from" field and a single
 * "to" field. buildQFilter walks those pairs in order, builds at most one condition per pair, and
 * joins all of them with AND. A null result means no range was filled in, so nothing is
 * restricted.
 */
package kd.mmc.fmm.business.programe.batch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 产品配方批量修改：范围条件
 */
public class ProgrameBatchBusiness {

    /**
     * 范围条件：产品配方属性 → {from: 起始字段（多选）, to: 截止字段}
     */
    public Map<String, Map<String, String>> packageNormMap() {
        // The LinkedHashMap keeps insertion order, which fixes the order in which conditions are
        // joined.
        Map<String, Map<String, String>> normMap = new LinkedHashMap<>(8);
        normMap.put("number", norm("programfrom", "programto"));
        normMap.put("material.number", norm("promaterialfrom", "promaterialto"));
        normMap.put("proroute.number", norm("proroutefrom", "prorouteto"));
        normMap.put("groupentity.entrymaterial.number", norm("entrymaterialfrom", "entrymaterialto"));
        normMap.put("entryentity.prostatge.number", norm("prostatgefrom", "prostatgeto"));
        return normMap;
    }

    private static Map<String, String> norm(String from, String to) {
        Map<String, String> norm = new LinkedHashMap<>(2);
        norm.put("from", from);
        norm.put("to", to);
        return norm;
    }

    /**
     * 按界面上的范围条件组装过滤：起始选多个时取所选，否则按编码从起始到截止；都未填时返回null
     */
    public QFilter buildQFilter(Map<String, Map<String, String>> normMap, IFormView view) {
        IDataModel model = view.getModel();
        QFilter result = null;
        for (Map.Entry<String, Map<String, String>> entry : normMap.entrySet()) {
            String property = entry.getKey();
            DynamicObjectCollection froms = (DynamicObjectCollection) model.getValue(entry.getValue().get("from"));
            DynamicObject to = (DynamicObject) model.getValue(entry.getValue().get("to"));
            // Each row of the multi-select value holds its picked record under fbasedataid; null
            // picks are dropped.
            List<DynamicObject> picks = froms == null ? new ArrayList<>()
                    : froms.stream().map(row -> (DynamicObject) row.get("fbasedataid")).filter(obj -> obj != null).collect(Collectors.toList());
            QFilter filter = null;
            // With two or more picks the "to" field is ignored and an id "in" filter is used
            // instead. The path swaps the last segment for id, e.g. material.number becomes
            // material.id, and plain number becomes id.
            if (picks.size() > 1) {
                String idPath = property.substring(0, property.lastIndexOf('.') + 1) + "id";
                filter = new QFilter("number".equals(property) ? "id" : idPath, "in",
                        picks.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
            } else {
                // With one pick, its number is an inclusive lower bound; "to" adds an inclusive
                // upper bound, and either one can stand alone. Example: from A01 to A09 gives
                // number >= A01 and number <= A09.
                if (picks.size() == 1) {
                    filter = new QFilter(property, ">=", picks.get(0).getString("number"));
                }
                if (to != null) {
                    QFilter toFilter = new QFilter(property, "<=", to.getString("number"));
                    filter = filter == null ? toFilter : filter.and(toFilter);
                }
            }
            if (filter != null) {
                result = result == null ? filter : result.and(filter);
            }
        }
        return result;
    }
}
