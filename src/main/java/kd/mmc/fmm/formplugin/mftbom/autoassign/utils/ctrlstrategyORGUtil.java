/*
 * Works out which organizations each base data record is assigned to under a control strategy
 * code. Every result is limited to a caller-given set of wanted organizations, except the creating
 * organization, which is always kept. Codes "1" and "2" read assignment records: through the
 * assignment query service for new-model entities, or from the entity's UseReg table otherwise.
 * Code "6" takes the creating organization's subordinates in the entity's control view. The
 * control view number is cached per entity type in the instance, so reusing one instance across
 * calls avoids repeated view lookups.
 */
package kd.mmc.fmm.formplugin.mftbom.autoassign.utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * @description:
 * 1.控制策略工具类
 * 2.获取控制策略关联组织
 */
public class ctrlstrategyORGUtil {

    /**
     * 实体与控制视图编码的缓存
     */
    private final Map<String, String> entity2ctrlViewNum = new HashMap<>(2);

    /**
     * 获取某张表下的，编号数据的控制策略分配的组织
     *
     * @param createOrg2Pks 创建组织与主键的映射
     * @param entityType    表名
     * @param ctrlstrategy  控制策略
     * @return 分配的组织
     */
    public Map<Long, Set<Long>> batchGetRelationOrg(Map<Long, Set<Long>> createOrg2Pks, String entityType,
                                                    String ctrlstrategy, Set<Long> requireOrgSet) {
        // Builds one map from record primary key to its organizations across all creating
        // organizations. Codes other than "1", "2" and "6", including "5", leave it empty, and a
        // null code throws NullPointerException from the switch.
        Map<Long, Set<Long>> result = new HashMap<>(16);
        switch (ctrlstrategy) {
            case "1":
            case "2": {
                for (Map.Entry<Long, Set<Long>> entry : createOrg2Pks.entrySet()) {
                    //获取下发的组织，包含创建组织
                    Map<Long, Set<Long>> orgsMap = getDisOrgs(entry.getKey(), entry.getValue(), entityType, requireOrgSet, ctrlstrategy);
                    // Because of putAll, a primary key listed under two creating organizations
                    // gets the later entry's organizations, which replace the earlier ones rather
                    // than merging.
                    result.putAll(orgsMap);
                }
                break;
            }
            case "6": {
                for (Map.Entry<Long, Set<Long>> entry : createOrg2Pks.entrySet()) {
                    // The control range depends only on the creating organization, so it is
                    // computed once per entry. The same Set instance is shared by all of that
                    // entry's keys, so changing one key's set changes them all.
                    Set<Long> orgSet = getControlRangeOrgs(entry.getKey(), entityType, requireOrgSet);
                    for (Long pk : entry.getValue()) {
                        result.put(pk, orgSet);
                    }
                }
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * 根据控制策略获取分配的组织
     *
     * @param createOrgId  创建组织
     * @param pk           主键
     * @param entityType   实体
     * @param ctrlstrategy 控制策略
     * @return 分配的组织
     */
    public Set<Long> getRelationOrg(Long createOrgId, Long pk, String entityType,
                                    String ctrlstrategy, Set<Long> requireOrgSet) {

        Set<Long> orgSet = new HashSet<>(2);
        // Single-record counterpart of batchGetRelationOrg that also handles two more cases: code
        // "5" returns a copy of requireOrgSet, and any other unknown code returns just the
        // creating organization.
        switch (ctrlstrategy) {
            case "1":
            case "2":
                // getDisOrgs seeds every requested key with the creating organization, so for code
                // "1" or "2" the set always contains at least createOrgId.
                orgSet = getDisOrgs(createOrgId, Collections.singleton(pk), entityType, requireOrgSet, ctrlstrategy).getOrDefault(pk, new HashSet<>(2));
                break;
            case "5":
                //获取所有组织
                orgSet.addAll(requireOrgSet);
                break;
            case "6":
                //管控范围
                orgSet = getControlRangeOrgs(createOrgId, entityType, requireOrgSet);
                break;
            default:
                orgSet.add(createOrgId);
                break;

        }
        return orgSet;
    }

    private Set<Long> getControlRangeOrgs(Long createOrgId, String entityType, Set<Long> requireOrgSet) {
        Set<Long> orgSet = new HashSet<>(2);
        // Cached per entity type for the life of this instance. When no view row has a number,
        // that empty result is cached too and the lookup is not retried.
        String ctrlViewNum = entity2ctrlViewNum.computeIfAbsent(entityType, k -> getCtrlViewByEntityType(entityType));
        //控制视图下创建组织的所有下级组织
        List<Long> orgList = OrgUnitServiceHelper.getAllSubordinateOrgs(ctrlViewNum, Collections.singletonList(createOrgId), true);
        //加入创建组织
        orgSet.add(createOrgId);
        for (Long aLong : orgList) {
            if (requireOrgSet.contains(aLong)) {
                orgSet.add(aLong);
            }
        }
        return orgSet;
    }

    /**
     * 获取物料或物料信息已下发的组织的并集
     *
     * @param createOrgId   创建组织
     * @param pks           物料或物料信息
     * @param entityType    实体
     * @param requireOrgSet 要求保留的组织集合
     * @return createOrgId+{物料或物料信息已下发的组织}的
     */
    private Map<Long, Set<Long>> getDisOrgs(Long createOrgId, Set<Long> pks,
                                            String entityType, Set<Long> requireOrgSet, String ctrlstrategy) {
        Map<Long, Set<Long>> result = new HashMap<>(pks.size());
        for (Long pk : pks) {
            // Seeding every key first guarantees each requested key appears in the result with
            // createOrgId, even when no assignment is found.
            Set<Long> orgSet = result.computeIfAbsent(pk, k -> new HashSet<>(2));
            orgSet.add(createOrgId);
        }
        if (BaseDataCommonService.isNewModel(entityType)) {
            //新模型才支持
            AssignQueryService service = new AssignQueryService(entityType);
            Map<Long, List<Long>> assignMap = service.assignQueryByData(new ArrayList<>(pks), createOrgId, ctrlstrategy);
            for (Map.Entry<Long, List<Long>> entry : assignMap.entrySet()) {
                Long dataId = entry.getKey();
                Set<Long> orgSet = result.computeIfAbsent(dataId, k -> new HashSet<>(2));
                for (Long orgId : entry.getValue()) {
                    // From the assignment service only organizations in requireOrgSet are kept.
                    // Data ids it returns that were not requested still get an entry.
                    if (requireOrgSet.contains(orgId)) {
                        orgSet.add(orgId);
                    }
                }
            }
        } else {
            IDataEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityType);

            String dbRouteKey = dataEntityType.getDBRouteKey();
            // The usage register table is named by appending "UseReg" to the entity's table alias,
            // and it is queried on the entity's own database route.
            String bsaeDataUseRegTableName = dataEntityType.getAlias() + "UseReg";

            DBRoute dbRoute = DBRoute.of(dbRouteKey);
            SqlBuilder countUseRegSql = new SqlBuilder();
            countUseRegSql.append("select fdataid,fuseorgid from ");
            countUseRegSql.append(bsaeDataUseRegTableName);
            // Only rows flagged as assigned are read, and only for the requested data ids.
            countUseRegSql.append(" where fisassign = '1' and ");
            countUseRegSql.appendIn("fdataid", pks.toArray(new Long[0]));
            DB.query(dbRoute, countUseRegSql, new ResultSetHandler<Integer>() {
                @Override
                public Integer handle(ResultSet rs) throws SQLException {
                    while (rs.next()) {
                        Long fuseorgid = rs.getLong("fuseorgid");
                        Long fdataid = rs.getLong("fdataid");
                        // Example: pks {100, 101}, create org 1, requireOrgSet {2, 3} and rows
                        // (100, 2), (100, 9), (101, 3) give {100: {1, 2}, 101: {1, 3}};
                        // organization 9 is dropped.
                        if (requireOrgSet.contains(fuseorgid)) {
                            Set<Long> orgSet = result.computeIfAbsent(fdataid, k -> new HashSet<>(2));
                            orgSet.add(fuseorgid);
                        }
                    }
                    // The returned count is not used; the handler works only by filling result.
                    return 0;
                }
            });
        }
        return result;
    }

    /**
     * 获取控制视图编码
     *
     * @param entityType 表名
     * @return 控制视图编码
     */
    public static String getCtrlViewByEntityType(String entityType) {
        String ctrlViewNum = "";
        // The DataSet is closed by try-with-resources even if reading a row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("MRPORGUtil.getCtrlViewByEntityType", "bd_basedataview", "basedata, ctrlview.number",
                new QFilter[]{new QFilter("basedata", "=", entityType)}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // If several view rows match the entity type, the last one with a non-null number
                // wins. With no match the method returns an empty string.
                if (row.get("ctrlview.number") != null) {
                    ctrlViewNum = row.getString("ctrlview.number");
                }
            }
        }
        return ctrlViewNum;
    }
}
