/*
 * Works out which organisations a user may use for an entity and permission item, and picks a
 * default among them, preferring the current organisation.
 */
package kd.mmc.fmm.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织与权限工具
 */
public class ORGAndPermissionUtils {

    /**
     * 默认组织：当前组织有权限时取当前组织，否则取第一个有权限的组织，都没有时为null
     */
    public static Long getOrgByUserOrg(Long userId, long currentOrgId, String entityNumber, String appId, String permItemId, String orgViewType) {
        List<Long> orgs = getAllOrgByPermission(userId, appId, entityNumber, permItemId, orgViewType);
        // currentOrgId is boxed to a Long, so contains compares it by value with the list's
        // entries.
        if (orgs.contains(currentOrgId)) {
            return currentOrgId;
        }
        // Otherwise the first organisation in list order is the default; an empty list gives null.
        return orgs.isEmpty() ? null : orgs.get(0);
    }

    /**
     * 用户在该实体上持有权限项的所有组织；全组织授权时为所有组织
     */
    public static List<Long> getAllOrgByPermission(Long userId, String appId, String entityNumber, String permItemId, String orgViewType) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, orgViewType, appId, entityNumber, permItemId);
        if (result.hasAllOrgPerm()) {
            // Permission on all organisations expands to every bos_org row, queried without a
            // filter.
            return QueryServiceHelper.query("bos_org", "id", null).stream().map(org -> org.getLong("id")).collect(Collectors.toList());
        }
        return result.getHasPermOrgs();
    }
}
