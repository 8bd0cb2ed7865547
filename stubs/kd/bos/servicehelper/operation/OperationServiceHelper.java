// Stand-in for the host's operation service: runs a bill operation on stored records.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Meta;
import standin.Store;

public class OperationServiceHelper {
    /**
     * submit puts each record in status B (submitted), audit in status C (audited), and saves it; an operation that the
     * entity's metadata names as set:field=value sets that field; delete deletes the records; other operations change nothing.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        String status = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C" : null;
        String[] set = status != null ? new String[] {"status", status} : Meta.operation(entityNumber, operationKey).replaceFirst("^set:", "").split("=");
        OperationResult result = new OperationResult(null, true);
        if ("delete".equals(operationKey)) {
            Arrays.stream(ids).forEach(id -> Store.current().delete(entityNumber, id));
            result.getSuccessPkIds().addAll(Arrays.asList(ids));
            return result;
        }
        if (set.length != 2) {
            // an operation whose server plug-ins are not in the project (such as sysbillresource) changes nothing here
            Store.current().note("operation " + operationKey + " on " + entityNumber + " " + Arrays.toString(ids));
            result.getSuccessPkIds().addAll(Arrays.asList(ids));
            return result;
        }
        for (Object id : ids) {
            DynamicObject row = Store.current().load(entityNumber, id);
            row.set(set[0], set[1]);
            Store.current().save(row);
            result.getSuccessPkIds().add(id);
        }
        return result;
    }

    /** The stand-in has no operation plug-ins on the server: an operation on given records saves them as they are. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        for (DynamicObject data : dataEntities) {
            Store.current().save(data);
        }
        return new OperationResult(null, true);
    }
}
