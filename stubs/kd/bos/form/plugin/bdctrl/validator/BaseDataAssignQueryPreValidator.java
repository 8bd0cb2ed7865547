// Stand-in for the host's pre-check of assignment queries on base data: every record stored; the first one's control strategy.
package kd.bos.form.plugin.bdctrl.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataAssignQueryPreValidator {
    private final IFormView view;
    private final String entityNumber;
    private String assignQueryCtrlStrategy;

    public BaseDataAssignQueryPreValidator(IFormView view, String entityNumber, String opType) {
        this.view = view;
        this.entityNumber = entityNumber;
    }

    /** Whether the records of the ids may be queried or cancelled from the org; shows an error when one is missing. */
    public boolean validateDataWithSpecificOpType(String appId, Long orgId, List<Long> ids) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityNumber));
        if (rows.length < ids.size()) {
            view.showErrorNotification("数据不存在，请刷新后重试。");
            return false;
        }
        assignQueryCtrlStrategy = rows.length == 0 ? null : rows[0].getString("ctrlstrategy");
        return true;
    }

    public String getAssignQueryCtrlStrategy() {
        return assignQueryCtrlStrategy;
    }
}
