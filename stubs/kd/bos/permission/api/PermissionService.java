// Stand-in for the host's permission service interface: the user's data rule on an entity.
package kd.bos.permission.api;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface PermissionService {
    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> orgIds);
}
