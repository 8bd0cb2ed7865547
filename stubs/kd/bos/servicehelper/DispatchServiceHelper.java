// Stand-in for the host's dispatch to another app's business service: the services the code calls are small replacements on the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String service = cloudId + "/" + appId + "/" + serviceName + "." + methodName;
        if ("mmc/pom/IMroNrcDeleteService.deleteNrc".equals(service)) {
            return deleteNrc((Set<?>) params[0]);
        }
        if ("macc/cad/CostObjectService.getCostObjectByProject".equals(service)) {
            return costObjects("project", (Set<?>) params[0]);
        }
        if ("macc/cad/CostObjectService.getCostObjectByWbs".equals(service)) {
            return costObjects("wbs", (Set<?>) params[0]);
        }
        throw new IllegalStateException("no service " + service);
    }

    /** The cost objects (cad_costobject rows) of the projects or WBS (field project or wbs), by their id. */
    private static Map<Long, Set<Long>> costObjects(String field, Set<?> ids) {
        Map<Long, Set<Long>> result = new HashMap<>();
        for (DynamicObject costObject : Store.current().select("cad_costobject", List.of(new QFilter(field, "in", ids)))) {
            result.computeIfAbsent(costObject.getLong(field), k -> new HashSet<>()).add(costObject.getLong("id"));
        }
        return result;
    }

    /** Deletes the projects' non-routine work cards (pom_mronrc rows, field project); msg names the deleted ones. */
    private static Map<String, String> deleteNrc(Set<?> projectIds) {
        List<String> deleted = new ArrayList<>();
        for (DynamicObject nrc : Store.current().select("pom_mronrc", List.of(new QFilter("project", "in", projectIds)))) {
            Store.current().delete("pom_mronrc", nrc.getPkValue());
            deleted.add(String.valueOf(nrc.get("billno")));
        }
        Map<String, String> result = new HashMap<>();
        result.put("msg", deleted.isEmpty() ? "" : "NRC " + String.join(",", deleted));
        return result;
    }
}
