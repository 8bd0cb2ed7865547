// Stand-in for the host's operation service: runs a bill operation on stored records.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Meta;
import standin.Store;

public class OperationServiceHelper {
    /** The operation on the stored records of the ids, as on the records themselves. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        DynamicObject[] rows = Arrays.stream(ids).map(id -> Store.current().load(entityNumber, id)).filter(Objects::nonNull).toArray(DynamicObject[]::new);
        return executeOperate(operationKey, entityNumber, rows, option);
    }

    /**
     * submit puts each record in status B (submitted), audit in status C (audited), and saves it; an operation that the
     * entity's metadata names as set:field=value sets that field; delete deletes the records; other operations save
     * them as they are.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        String status = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C" : null;
        String[] set = status != null ? new String[] {"status", status} : Meta.operation(entityNumber, operationKey).replaceFirst("^set:", "").split("=");
        OperationResult result = new OperationResult(null, true);
        Arrays.stream(dataEntities).forEach(data -> result.getSuccessPkIds().add(data.getPkValue()));
        if ("delete".equals(operationKey)) {
            result.getSuccessPkIds().forEach(id -> Store.current().delete(entityNumber, id));
        } else {
            if (set.length != 2 && !"save".equals(operationKey)) {
                // an operation whose server plug-ins are not in the project (such as sysbillresource) saves the records as they are
                Store.current().note("operation " + operationKey + " on " + entityNumber + " " + result.getSuccessPkIds());
            }
            for (DynamicObject data : dataEntities) {
                if (set.length == 2) {
                    data.set(set[0], set[1]);
                }
                Store.current().save(data);
            }
        }
        return result;
    }
}
