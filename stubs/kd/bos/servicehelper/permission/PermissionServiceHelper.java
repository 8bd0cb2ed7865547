// Stand-in for the host's permission service: the user's grants are perm_grant rows in the store (user, org, app, entity, permitem).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Store;

public class PermissionServiceHelper {
    /** The stand-in keeps no permission cache. */
    public static void clearAllCache() {
    }

    /** The orgs where the user holds the permission item on the entity. */
    public static List<Long> getAllPermissionOrgs(Long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : grants(userId, appId, entityNum, permItemId)) {
            orgs.add(grant.getLong("org"));
        }
        return orgs;
    }

    /** The same on the default org view. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(userId, null, appId, entityNum, permItemId);
    }

    /** The orgs where the user holds the permission item on the entity; a grant without an org holds it in every org. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        List<Long> orgs = getAllPermissionOrgs(userId, appId, entityNum, permItemId);
        return new HasPermOrgResult(orgs.contains(0L), orgs);
    }

    /** 1 when the user holds the permission item on the entity in the org, else 0. */
    public static int checkPermission(Long userId, long orgId, String appId, String entityNum, String permItemId) {
        return getAllPermissionOrgs(userId, appId, entityNum, permItemId).contains(orgId) ? 1 : 0;
    }

    /** Whether the user holds the permission item on the entity in any org. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return !grants(userId, appId, entityNum, permItemId).isEmpty();
    }

    /** The same check on the org dimension (DIM_ORG). */
    public static int checkPermission(Long userId, String dimType, long orgId, String appId, String entityNum, String permItemId) {
        return checkPermission(userId, orgId, appId, entityNum, permItemId);
    }

    /** Whether the user holds the view item (47150e89000000ac) on the entity in any org. */
    public static boolean hasViewPermission(Long userId, String appId, String entityNum) {
        return !grants(userId, appId, entityNum, "47150e89000000ac").isEmpty();
    }

    /**
     * The user's data rule on the entity: its perm_datarule rows (user, app, entity, permitem, field, value) each allow the
     * records whose field holds the value; null when the user has none.
     */
    public static QFilter getDataRule(long userId, String appId, String entityNum, String permItemId, List<Long> orgIds) {
        QFilter rule = null;
        for (DynamicObject row : Store.current().select("perm_datarule", Arrays.asList(new QFilter("user", "=", userId),
                new QFilter("app", "=", appId), new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)))) {
            QFilter allowed = new QFilter(row.getString("field"), "=", row.get("value"));
            rule = rule == null ? allowed : rule.or(allowed);
        }
        return rule;
    }

    private static List<DynamicObject> grants(Long userId, String appId, String entityNum, String permItemId) {
        return Store.current().select("perm_grant", Arrays.asList(new QFilter("user", "=", userId), new QFilter("app", "=", appId),
                new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)));
    }
}
