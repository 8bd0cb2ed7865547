/*
 * The demand source bills of a project: its demandsourceentry rows' demandsourcebillid.
 */
package kd.pmc.pmts.business.milestone;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MilestoneInvoicePlanQueryService {

    /**
     * 项目需求来源分录中的来源单据 id，没有时为空集合。
     */
    public Set<Long> queryDemandSourceBillIds(long projectId) {
        Set<Long> billIds = new LinkedHashSet<>(16);
        // Selecting a field under demandsourceentry yields one result row per entry row of the
        // project with this id, aliased as billid.
        for (DynamicObject row : QueryServiceHelper.query("pmpd_project", "demandsourceentry.demandsourcebillid billid",
                new QFilter[] {new QFilter("id", "=", projectId)})) {
            long billId = row.getLong("billid");
            // A zero id is an empty reference and is dropped; the LinkedHashSet keeps first-seen
            // order and removes repeats.
            if (billId != 0L) {
                billIds.add(billId);
            }
        }
        // An unknown project, or one without entries, yields an empty set rather than null.
        return billIds;
    }
}
