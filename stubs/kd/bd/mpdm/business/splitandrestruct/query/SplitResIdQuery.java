// Replacement for another module's split-and-restructure queries: organisation relations and material cost info from the store.
package kd.bd.mpdm.business.splitandrestruct.query;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import standin.Store;

public class SplitResIdQuery {
    /** The first organisation that orgId converts to from one view type to the other (callers ask for "toorg"); 0 when none. */
    public static long getOrgForFormDefValue(long orgId, String fromViewType, String toViewType, String direction) {
        List<Long> ids = OrgUnitServiceHelper.getAllToOrg(fromViewType, toViewType, orgId);
        return ids.isEmpty() ? 0L : ids.get(0);
    }

    /** The materials that have cost info (bd_materialcostinfo rows material, createorg) in the cost organisation. */
    public static Set<Long> getCostMaterialInfoSet(long costOrgId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : Store.current().select("bd_materialcostinfo", Arrays.asList(new QFilter("createorg", "=", costOrgId)))) {
            ids.add(row.getLong("material"));
        }
        return ids;
    }
}
