// Stand-in for the host's auto-assign plan detail: one row of a plan's detail (bd_autoassignplandetail.entryentity).
package kd.bos.bd.pojo;

/**
 * Holds one plan detail row's ids and its subordinate flag, fixed at construction; the flag may be
 * null.
 */
public class AutoAssignPlanDetail {
    private final long entryId;
    private final long filterConditionId;
    private final long assignOrgId;
    private final Boolean containSubordinate;

    public AutoAssignPlanDetail(long entryId, long filterConditionId, long assignOrgId, Boolean containSubordinate) {
        this.entryId = entryId;
        this.filterConditionId = filterConditionId;
        this.assignOrgId = assignOrgId;
        this.containSubordinate = containSubordinate;
    }

    public long getEntryId() {
        return entryId;
    }

    public long getFilterConditionId() {
        return filterConditionId;
    }

    public long getAssignOrgId() {
        return assignOrgId;
    }

    public Boolean isContainSubordinate() {
        return containSubordinate;
    }
}
