/*
 * Checks manufacturing BOMs of entity pdm_mftbom before they are assigned to other organisations,
 * and builds the list page that manages their auto-assignment. checkBOMValidator drives the check:
 * it resolves auto-assign plans into matched BOM ids and use orgs, then builds two per-org
 * lookups. getUseOrgDataOfOrg gives production-info material sets and getMatUseOrgDataOfOrg gives
 * material sets. validator then tests every BOM against every org with matInfoValidate,
 * materialValidate and a uniqueness check. Both lookups come from a DataSet query that is split by
 * ctrlstrategy, and the batched variants merge 300-plus-id chunks through combineMap and
 * combineMap2.
 */
package kd.mmc.fmm.formplugin.mftbom.autoassign.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.pojo.AutoAssignPlanDetail;
import kd.bos.bd.service.AutoAssignService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.fmm.common.util.BOMUniqueUtil;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * All methods are static and keep no state between calls; the per-org maps they build are passed
 * explicitly from one step to the next.
 */
public class BOMAssignUtil {
    
    /**
     * 获取组织的可用且审核的物料生产信息
     *
     * @param orgIdSet 组织ID集合
     * @return K - 组织ID, V - [allSet:所有物料ID的集合；mianSet:主产品的物料ID集合；joinSet:联副产品的物料ID集合]
     */
    public static Map<Long, Map<String, Set<Long>>> getUseOrgDataOfOrg(Set<Long> orgIdSet) {
        // Passing null for mftinfoids means no material restriction, so every record that passes
        // the status and enable filters is queried.
        return BOMAssignUtil.getUseOrgDataOfOrg(orgIdSet, null);
    }

    /**
     * 获取组织的可用且审核的物料生产信息
     *
     * @param orgIdSet   组织ID集合
     * @param mftinfoids 物料ID集合，为空时不限制
     * @return K - 组织ID, V - [allSet:所有物料ID的集合；mianSet:主产品的物料ID集合；joinSet:联副产品的物料ID集合]
     */
    public static Map<Long, Map<String, Set<Long>>> getUseOrgDataOfOrg(Set<Long> orgIdSet, Set<Long> mftinfoids) {
        // A null org set yields an empty map. An empty set still runs the query, but it also ends
        // empty, because the query keeps only requested orgs and the placeholder loop has nothing
        // to iterate.
        if (orgIdSet == null) {
            return new HashMap<>(1);
        }
        Map<Long, Map<String, Set<Long>>> retMap = new HashMap<>(orgIdSet.size());
        // The query result replaces the map created above. It has keys only for requested orgs
        // that have at least one matching production-info record.
        retMap = getOrgMftinfoHasRightByUnit(orgIdSet,mftinfoids);

        // Placeholders are added only when no org at all has data. If some orgs have data, the
        // others stay absent, and matInfoValidate then treats them as having empty sets.
        if (retMap==null||retMap.isEmpty()) {
            // 无数据时以 -1 占位
            Map<String, Set<Long>> matinfo = new ConcurrentHashMap<>();
            matinfo.computeIfAbsent("allSet", (k) -> ConcurrentHashMap.newKeySet(1)).add(-1L);
            matinfo.computeIfAbsent("mianSet", (k) -> ConcurrentHashMap.newKeySet(1)).add(-1L);
            matinfo.computeIfAbsent("joinSet", (k) -> ConcurrentHashMap.newKeySet(1)).add(-1L);
            // For example, orgIdSet {100, 200} with no records gives {100 -> shared map, 200 ->
            // shared map}.
            for (Long orgid : orgIdSet) {
                retMap.put(orgid, matinfo);
            }
        }
        return retMap;
    }

    /**
     * Loads the BOMs given by dataIDs and checks every BOM-org pair against the two lookup maps
     * and BOMUniqueUtil. Material and uniqueness errors collect in error, and production-info
     * errors collect in mftError. Every line is prefixed with the BOM number and a full-width
     * colon.
     */
    public static StringBuilder validator(List<Long> dataIDs, Set<Long> orgIds, Map<Long, Map<String, Set<Long>>> mftInfoUseOrgMap, String entity, Map<Long, Set<Long>> matInfoUseOrgMap) {
        DynamicObject[] boms = BusinessDataServiceHelper.load(dataIDs.toArray(), EntityMetadataCache.getDataEntityType(entity));
        // The orgs are loaded once, keyed by id, and reused as the inner loop for every BOM.
        Map<Object, DynamicObject> orglist = BusinessDataServiceHelper.loadFromCache(orgIds.toArray(), EntityMetadataCache.getDataEntityType("bos_org"));
        StringBuilder error = new StringBuilder();
        StringBuilder mftError = new StringBuilder();
        for (DynamicObject bom : boms) {
            Iterator<Map.Entry<Object, DynamicObject>> iterator = orglist.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Object, DynamicObject> orgite = iterator.next();
                DynamicObject org = orgite.getValue();
                // Before each check the BOM's create org is overwritten in memory with the target
                // org, so the uniqueness check sees the BOM as if it were created there. Nothing
                // is saved here, and each BOM keeps the last org assigned to it.
                bom.set("createorg", org);
                bom.set("createorg_id", orgite.getKey());
                String number = MMCUtils.getDynamicObjectStringData(bom, "number");
                long orgId = org.getLong("id");
                // An org missing from the map gives null here. matInfoValidate treats null as
                // empty, so every material of the BOM is then reported.
                Map<String, Set<Long>> hasMatInfoOfOrgMap = mftInfoUseOrgMap.get(orgId);
                String matInfoError = matInfoValidate(bom, hasMatInfoOfOrgMap, org);
                if (StringUtils.isNotBlank(matInfoError)) {
                    if (mftError.length() > 0) {
                        mftError.append("\r\n");
                    }
                    // Produces entries such as "BOM001：<message>", with "\r\n" written only
                    // between entries.
                    mftError.append(number).append('：').append(matInfoError);
                }
                Set<Long> hasMaterialInfo = matInfoUseOrgMap.getOrDefault(orgId, new HashSet<>());
                String materialError = materialValidate(bom, hasMaterialInfo, org);
                if (StringUtils.isNotBlank(materialError)) {
                    if (error.length() > 0) {
                        error.append("\r\n");
                    }
                    error.append(number).append('：').append(materialError);
                }
                // The mode string "assign" is passed to the uniqueness check, and any non-blank
                // result counts as an error for this BOM and org.
                String s = BOMUniqueUtil.bomUniqueCheck(bom, "assign");
                if(StringUtils.isNotBlank(s)) {
                    if (error.length() > 0) {
                        error.append("\r\n");
                    }
                    error.append(number).append('：').append(s);
                }
            }
        }
        // Production-info errors are placed after all material and uniqueness errors, rather than
        // interleaved per BOM.
        if (mftError.length() > 0) {
            error.append(mftError);
        }
        return error;
    }

    /**
     * 物料生产信息校验
     *
     * @param bomObj            BOM单据对象
     * @param hasMatInfoOfOrgMap  组织下相关生产信息
     * @param orgId             校验的组织
     * @return 错误信息
     */
    private static String matInfoValidate(DynamicObject bomObj, Map<String, Set<Long>> hasMatInfoOfOrgMap, DynamicObject orgId) {
        // Checks three groups, each against its own set. The main product must be in mianSet,
        // co-product entries in joinSet, and component entries in allSet. Ids are read from each
        // reference's masterid, matching the masterid values collected by
        // getOrgMftinfoHasRightByUnit.
        if (bomObj == null) {
            return null;
        }

        // A null map or a missing key becomes an empty set, so every material present in the BOM
        // is then reported as missing.
        if (hasMatInfoOfOrgMap == null) {
            hasMatInfoOfOrgMap = new HashMap<>(10);
        }
        Set<Long> allSet = hasMatInfoOfOrgMap.get("allSet");
        if (allSet == null) {
            allSet = new HashSet<>(1);
        }
        Set<Long> mianSet = hasMatInfoOfOrgMap.get("mianSet");
        if (mianSet == null) {
            mianSet = new HashSet<>(1);
        }
        Set<Long> joinSet = hasMatInfoOfOrgMap.get("joinSet");
        if (joinSet == null) {
            joinSet = new HashSet<>(1);
        }

        List<String> matInfoNumList = new ArrayList<>(128);
        StringBuilder errorInfo = new StringBuilder();
        // Each template takes the org name as %1$s and the list's toString as %2$s, for example
        // "[M001, M002]".
        String errorMsg = ResManager.loadKDString("组织“%1$s”下,物料“%2$s”不存在可用且审核的物料生产信息", "AfterDoAssignPlugin_1", "mmc-fmm-common");
        // 主产品
        DynamicObject matInfo = bomObj.getDynamicObject("material");
        if (matInfo != null) {
            DynamicObject matObj = matInfo.getDynamicObject("masterid");
            long matId = matObj.getLong("id");
            if (!mianSet.contains(matId)) {
                matInfoNumList.add(matObj.getString("number"));
            }
        }
        // The first two groups end their message with "\n" and the last does not. When every
        // material passes, an empty string comes back, which validator's isNotBlank treats as no
        // error.
        if (!matInfoNumList.isEmpty()) {
            errorMsg = String.format(errorMsg, orgId.getString("name"), matInfoNumList.toString());
            errorInfo.append(errorMsg);
            errorInfo.append("\n");
            // The list is shared by all three groups, so it is cleared here to keep one group's
            // numbers out of the next message.
            matInfoNumList.clear();
        }

        // errorMsg is reassigned with a new template for each group, because String.format
        // replaced the previous template with its formatted text.
        errorMsg = ResManager.loadKDString("组织“%1$s”下，物料%2$s不存在可用且审核的可联副产品生产信息。", "AfterDoAssignPlugin_2", "mmc-fmm-common");
        DynamicObjectCollection copEntryCol = bomObj.getDynamicObjectCollection("copentry");
        for (int i = 0; i < copEntryCol.size(); i++) {
            DynamicObject copEntryObj = copEntryCol.get(i);
            DynamicObject copMatInfo = copEntryObj.getDynamicObject("copentrymaterial");
            if (copMatInfo != null) {
                DynamicObject matObj = copMatInfo.getDynamicObject("masterid");
                long copMatId = matObj.getLong("id");
                // Co-products are tested against joinSet only. A material that has production info
                // without the joint-product flag still fails here.
                if (!joinSet.contains(copMatId)) {
                    matInfoNumList.add(matObj.getString("number"));
                }
            }
        }
        if (!matInfoNumList.isEmpty()) {
            errorMsg = String.format(errorMsg, orgId.getString("name"), matInfoNumList.toString());
            errorInfo.append(errorMsg);
            errorInfo.append("\n");
            matInfoNumList.clear();
        }

        errorMsg = ResManager.loadKDString("组织“%1$s”下，物料%2$s不存在可用且审核的物料生产信息。", "AfterDoAssignPlugin_3", "mmc-fmm-common");
        DynamicObjectCollection entryCol = bomObj.getDynamicObjectCollection("entry");
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObj = entryCol.get(i);
            DynamicObject entrymaterial = entryObj.getDynamicObject("entrymaterial");
            if (entrymaterial != null) {
                DynamicObject matObj = entrymaterial.getDynamicObject("masterid");
                long entryMatId = matObj.getLong("id");
                // Components only need some production-info record in the org, so they are tested
                // against allSet.
                if (!allSet.contains(entryMatId)) {
                    matInfoNumList.add(matObj.getString("number"));
                }
            }
        }
        if (!matInfoNumList.isEmpty()) {
            errorMsg = String.format(errorMsg, orgId.getString("name"), matInfoNumList.toString());
            errorInfo.append(errorMsg);
            matInfoNumList.clear();
        }
        return errorInfo.toString();
    }

    /**
     * Resolves the given auto-assign plans for pdm_mftbom and returns the accumulated error text.
     * Plans, details, filter conditions and use orgs are fetched in bulk before the loop. Each
     * detail then finds the BOMs matching its filter under its assign org and validates them
     * against its use orgs. If no plans are found, an empty builder is returned.
     */
    public static StringBuilder checkBOMValidator(List<Long> autoAssignPlanIdList) {
        String entityId = "pdm_mftbom";
        // The id of the control view is used both to resolve use orgs and to expand subordinates.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        Long viewId = ctrlView.getLong("id");
        AutoAssignService autoAssignService = new AutoAssignService();
        DynamicObjectCollection autoAssignPlans = autoAssignService.getAutoAssignPlan(entityId, autoAssignPlanIdList);
        StringBuilder errorMsg = new StringBuilder();
        if (autoAssignPlans == null || autoAssignPlans.isEmpty()) {
            return errorMsg;
        }
        Map<Long, List<AutoAssignPlanDetail>> planDetailMap = autoAssignService.getPlanDetailMap(autoAssignPlanIdList);
        List<Long> filterConditionIds = autoAssignService.getFilterConditionIds(autoAssignPlans, planDetailMap);
        Map<Long, String> filterConditionMap = autoAssignService.getFilterConditionMap(filterConditionIds);
        Map<Long, List<Long>> planDetailIdUseOrgIdMap = autoAssignService.getPlanDetailIdUseOrgIdMap(viewId, autoAssignPlans);
        for (DynamicObject autoAssignPlan : autoAssignPlans) {
            // A plan reaches its detail list through its own id.
            List<AutoAssignPlanDetail> planDetails = planDetailMap.get(autoAssignPlan.getLong("id"));
            if (CollectionUtils.isEmpty(planDetails)) {
                continue;
            }
            String ctrlStrategy = autoAssignPlan.getString("ctrlstrategy");
            for (AutoAssignPlanDetail planDetail : planDetails) {
                long planDetailId = planDetail.getEntryId();
                long filterConditionId = planDetail.getFilterConditionId();
                long assignOrgId = planDetail.getAssignOrgId();
                String filterCondition = filterConditionMap.get(filterConditionId);
                List<Long> baseDataIdsMatch = autoAssignService.getBaseDataMatch(entityId, assignOrgId, filterCondition, ctrlStrategy);
                List<Long> useOrgIds = planDetailIdUseOrgIdMap.get(planDetailId);
                // A detail with no matching BOM or no use org adds nothing and is skipped.
                if (CollectionUtils.isEmpty(baseDataIdsMatch) || CollectionUtils.isEmpty(useOrgIds)) {
                    continue;
                }
                // Boolean.TRUE.equals counts a null flag as false. When the flag is set, the use
                // orgs are expanded through the view's subordinates and then passed through
                // getCuOrgIds.
                if (Boolean.TRUE.equals(planDetail.isContainSubordinate())) {
                    useOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, useOrgIds, true, false);
                    useOrgIds = autoAssignService.getCuOrgIds(viewId, useOrgIds);
                }
                // Both lookups are built from the same org set that validator iterates, so every
                // org checked has a chance to be a key. They are rebuilt for each detail.
                Map<Long, Map<String, Set<Long>>> mftInfoUseOrgMap = BOMAssignUtil.getUseOrgDataOfOrg(new HashSet<>(useOrgIds));
                Map<Long, Set<Long>> matInfoUseOrgMap = BOMAssignUtil.getMatUseOrgDataOfOrg(new HashSet<>(useOrgIds));
                errorMsg.append(BOMAssignUtil.validator(baseDataIdsMatch,new HashSet<>(useOrgIds),mftInfoUseOrgMap,"pdm_mftbom", matInfoUseOrgMap));
            }
        }
        return errorMsg;
    }

    /**
     * 获取自动分配管理列表的显示参数
     */
    public static ListShowParameter getAutoAssignMangeForm(String appid, String serviceAppId, String pageId) {
        // Opens the list form fmm_bom_autoassign in a new main tab and passes the entity number
        // and both app ids as custom parameters. The caption is a localised template filled with
        // the BOM entity's display name.
        String entityID = "pdm_mftbom";
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityID);
        String title = met.getDisplayName().getLocaleValue();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fmm_bom_autoassign");
        parameter.setCustomParam("entityNumber", entityID);
        parameter.setCustomParam("appId", appid);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("ServiceAppId", serviceAppId);
        parameter.setCaption(String.format(ResManager.loadKDString("自动分配管理(%s)", "BaseDataListPlugin_40", "bos-bd-formplugin"), title));
        parameter.setPageId(pageId);
        return parameter;
    }

    /**
     * 根据实体标识和ShowParameter对象获取ApplicationId
     *
     * @param entityNumber  实体标识
     * @param fsp           showPage
     * @return              参数注入的appId
     */
    public static String getAppId(String entityNumber, FormShowParameter fsp){
        // Returns null when the show parameter carries no app number. Otherwise it resolves the
        // app id from that number, and any exception during the lookup falls back to the app id of
        // the entity's metadata.
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNumber);
        String appNumber = fsp.getAppId();
        String appid = null;
        if (!StringUtils.isBlank(appNumber)){
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            }catch (Exception e){
                appid = met.getAppId();
            }
        }
        return appid;
    }

    /**
     * 获取组织的可用且审核的物料
     *
     * @param orgIdSet 组织ID集合
     * @return K - 组织ID, V - 物料ID的集合
     */
    public static Map<Long, Set<Long>> getMatUseOrgDataOfOrg(Set<Long> orgIdSet) {
        // Passing null for matids means no material id restriction.
        return getMatUseOrgDataOfOrg(orgIdSet, null);
    }

    /**
     * 获取组织的可用且审核的物料
     *
     * @param orgIdSet 组织ID集合
     * @param matids   物料ID集合，为空时不限制
     * @return K - 组织ID, V - 物料ID的集合
     */
    public static Map<Long, Set<Long>> getMatUseOrgDataOfOrg(Set<Long> orgIdSet, Set<Long> matids) {
        if (orgIdSet == null) {
            return new HashMap<>(1);
        }
        Map<Long, Set<Long>> retMap = new HashMap<>(orgIdSet.size());
        // Uses the generic query on bd_material. Orgs with no usable material are left out of the
        // result.
        retMap = getOrgObjHasRightByUnit(orgIdSet,matids,"bd_material");

        // Only when no org has data does each org get its own empty set, so materialValidate
        // reports every material. Unlike the production-info variant, there is no -1 placeholder
        // and the sets are not shared.
        if (retMap.isEmpty()) {
            for (Long orgid : orgIdSet) {
                retMap.put(orgid, new HashSet<>());
            }
        }

        return retMap;
    }

    /**
     * 物料校验
     *
     * @param bomObj            BOM单据对象
     * @param hasMaterialInfo   组织下的物料集合
     * @param orgId             校验的组织
     * @return 错误信息
     */
    private static String materialValidate(DynamicObject bomObj, Set<Long> hasMaterialInfo, DynamicObject orgId) {
        // Checks the materialid, copentrymaterialid and entrymaterialid references by their own
        // id, not masterid, against one set. Numbers collect in a HashSet, so a number found in
        // several places is reported once, in no fixed order, within a single message.
        StringBuilder errorInfo = new StringBuilder();
        String errorMsg = ResManager.loadKDString("组织“%1$s”下,不存在可用且审核的物料“%2$s”。",
                "BOMAssignUtil_0", "mmc-fmm-formplugin");
        // 主产品
        DynamicObject matInfo = bomObj.getDynamicObject("materialid");
        Set<String> matInfoNumList = new HashSet<>(128);
        if (matInfo != null) {
            long matId = matInfo.getLong("id");
            if (!hasMaterialInfo.contains(matId)) {
                matInfoNumList.add(matInfo.getString("number"));
            }
        }
        // 联副产品
        DynamicObjectCollection copEntryCol = bomObj.getDynamicObjectCollection("copentry");
        for (int i = 0; i < copEntryCol.size(); i++) {
            DynamicObject copEntryObj = copEntryCol.get(i);
            DynamicObject copMatInfo = copEntryObj.getDynamicObject("copentrymaterialid");
            if (copMatInfo != null) {
                long copMatId = copMatInfo.getLong("id");
                if (!hasMaterialInfo.contains(copMatId)) {
                    matInfoNumList.add(copMatInfo.getString("number"));
                }
            }
        }
        // 分录
        DynamicObjectCollection entryCol = bomObj.getDynamicObjectCollection("entry");
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObj = entryCol.get(i);
            DynamicObject entrymaterial = entryObj.getDynamicObject("entrymaterialid");
            if (entrymaterial != null) {
                long entryMatId = entrymaterial.getLong("id");
                if (!hasMaterialInfo.contains(entryMatId)) {
                    matInfoNumList.add(entrymaterial.getString("number"));
                }
            }
        }
        // The single message ends with "\n". An empty string means every referenced material is
        // usable in the org.
        if (!matInfoNumList.isEmpty()) {
            errorMsg = String.format(errorMsg, orgId.getString("name"), matInfoNumList.toString());
            errorInfo.append(errorMsg);
            errorInfo.append("\n");
        }
        return errorInfo.toString();
    }
    
    /**
     * 合并两个组织物料生产信息映射
     */
    public static Map<Long,Map<String, Set<Long>>> combineMap(Map<Long, Map<String, Set<Long>>> res1, Map<Long, Map<String, Set<Long>>> res2) {
        // The outer map is new, but res1's inner maps and sets are reused, so addAll writes into
        // res1's sets. For example, res1 {1:{allSet:[10]}} and res2 {1:{allSet:[11],
        // mianSet:[11]}} give {1:{allSet:[10,11], mianSet:[11]}}.
        Map<Long, Map<String, Set<Long>>> combinedMap = new HashMap<>(res1);
        for (Map.Entry<Long, Map<String, Set<Long>>> entry : res2.entrySet()) {
            Long key = entry.getKey();
            Map<String, Set<Long>> innerMap = entry.getValue();
            if (combinedMap.containsKey(key)) {
                Map<String, Set<Long>> existingInnerMap = combinedMap.get(key);
                for (Map.Entry<String, Set<Long>> innerEntry : innerMap.entrySet()) {
                    String innerKey = innerEntry.getKey();
                    Set<Long> valuesToAdd = innerEntry.getValue();
                    if (existingInnerMap.containsKey(innerKey)) {
                        Set<Long> existingValues = existingInnerMap.get(innerKey);
                        existingValues.addAll(valuesToAdd);
                    } else {
                        existingInnerMap.put(innerKey, new HashSet<>(valuesToAdd));
                    }
                }
            } else {
                combinedMap.put(key, new HashMap<>(innerMap));
            }
        }
        return combinedMap;
    }
    
    /**
     * This is the flat form of combineMap, and res1's sets are likewise extended in place. For
     * example, res1 {1:[10]} and res2 {1:[11], 2:[12]} give {1:[10,11], 2:[12]}.
     */
    public static Map<Long,Set<Long>> combineMap2(Map<Long, Set<Long>> res1, Map<Long, Set<Long>> res2) {
        Map<Long, Set<Long>> combinedMap = new HashMap<>(res1);

        for (Map.Entry<Long, Set<Long>> entry : res2.entrySet()) {
            Long key = entry.getKey();
            Set<Long> valuesToAdd = entry.getValue();

            if (combinedMap.containsKey(key)) {
                Set<Long> existingValues = combinedMap.get(key);
                existingValues.addAll(valuesToAdd);
            } else {
                combinedMap.put(key, new HashSet<>(valuesToAdd));
            }
        }

        return combinedMap;
    }

    /**
     * 分批获取组织有使用权的基础资料ID
     * @param orgIdSet  组织
     * @param objids  基础资料ID
     * @param entity  基础资料标识
     * @return K - 组织ID, V - 基础资料ID的集合
     */
    public static Map<Long, Set<Long>> getOrgObjHasRight(Set<Long> orgIdSet, Set<Long> objids, String entity) {
        // objids must be non-null, since the for-each throws on null. A batch is flushed when its
        // size exceeds 300, that is at 301 ids, so 650 ids run as 301, 301 and 48. An empty objids
        // returns an empty map, whereas the ByUnit method with empty ids queries everything.
        Map<Long, Set<Long>> res = new HashMap<>(100);
        int separateQTY = 300;

        Set<Long> allObjIds = new HashSet<>(100);
        for (Long item : objids) {
            allObjIds.add(item);
            if (allObjIds.size() > separateQTY) {
                res = combineMap2(res, getOrgObjHasRightByUnit(orgIdSet,allObjIds,entity));
                allObjIds.clear();
            }

        }
        if (!allObjIds.isEmpty()) {
            res = combineMap2(res, getOrgObjHasRightByUnit(orgIdSet,allObjIds,entity));
        }
        return res;
    }
    
    /**
     * 获取组织有使用权的已审核可用基础资料ID
     * @param orgIdSet  组织
     * @param objids  基础资料ID，为空时不限制
     * @param entity  基础资料标识
     * @return K - 组织ID, V - 基础资料ID的集合
     */
    public static Map<Long, Set<Long>> getOrgObjHasRightByUnit(Set<Long> orgIdSet, Set<Long> objids, String entity) {
        // Only records that pass both the status filter and the enable filter are considered.
        QFilter qf = new QFilter("status", "=", "C");
        qf.and(new QFilter("enable", "=", "1"));

        // The id restriction is added only for a non-empty set. Null or empty input queries every
        // record of the entity.
        if (objids != null && !objids.isEmpty()) {
            qf.and(new QFilter("id", "in", objids));
        }

        DataSet globalDataSet = QueryServiceHelper.queryDataSet("Benchmark-" + entity, entity, "id,ctrlstrategy,createorg", qf.toArray(), null);
        // The result uses concurrent maps and key sets, and it is filled from inside the forEach
        // lambda below.
        Map<Long, Set<Long>> res = new ConcurrentHashMap<>(1000);
        ctrlstrategyORGUtil orgUtil = new ctrlstrategyORGUtil();

        // The query result is split by the five listed ctrlstrategy expressions, and each
        // resulting DataSet is iterated in turn.
        DataSet[] dataSets = globalDataSet.splitByFilter(new String[]{"ctrlstrategy = '5'","ctrlstrategy = '6'","ctrlstrategy = '1'","ctrlstrategy = '2'","ctrlstrategy = '7'"}, false);
        try {
            for (DataSet dataSet : dataSets) {
            
                for (Row row : dataSet) {
                    String ctrlstrategy = row.getString("ctrlstrategy");
                
                    Long createorg = row.getLong("createorg");
                    Long id = row.getLong("id");

                    // The related orgs are filtered again against orgIdSet, so only requested orgs
                    // become keys. For example, relations {100, 300} with orgIdSet {100, 200} add the
                    // record id to org 100 only.
                    Set<Long> relationOrgs = orgUtil.getRelationOrg(createorg, id, entity, ctrlstrategy, orgIdSet);
                    relationOrgs.forEach(org -> {
                        if (orgIdSet.contains(org)) {
                            res.computeIfAbsent(org,k->ConcurrentHashMap.newKeySet(100)).add(id);
                        }
                    });
                }
            }
        } finally {
            globalDataSet.close();
            for (DataSet dataSet : dataSets) {
                dataSet.close();
            }
        }
        return res;
    }

    /**
     * Uses the same 301-id batching as getOrgObjHasRight, merged with combineMap. The ids here are
     * material masterid values, and objids must be non-null.
     */
    public static Map<Long,Map<String, Set<Long>>> getOrgMftinfoHasRight(Set<Long> orgIdSet, Set<Long> objids) {
        Map<Long, Map<String, Set<Long>>> res = new HashMap<>(100);
        int separateQTY = 300;

        Set<Long> allObjIds = new HashSet<>(100);
        for (Long item : objids) {
            allObjIds.add(item);
            if (allObjIds.size() > separateQTY) {
                res = combineMap(res, getOrgMftinfoHasRightByUnit(orgIdSet,allObjIds));
                allObjIds.clear();
            }

        }
        if (!allObjIds.isEmpty()) {
            res = combineMap(res, getOrgMftinfoHasRightByUnit(orgIdSet,allObjIds));
        }
        return res;
    }

    public static Map<Long,Map<String, Set<Long>>> getOrgMftinfoHasRightByUnit(Set<Long> orgIdSet, Set<Long> objids) {
        QFilter qf = new QFilter("status", "=", "C");
        qf.and(new QFilter("enable", "=", "1"));

        if (objids != null && !objids.isEmpty()) {
            // Filters on masterid because the callers pass material ids rather than
            // production-info record ids.
            qf.and(new QFilter("masterid", "in", objids));
        }

        // Each record's id goes to getRelationOrg, but its masterid is what is stored in the
        // per-org sets.
        DataSet globalDataSet = QueryServiceHelper.queryDataSet("BenchmarkCalcInitPlanInfo", "bd_materialmftinfo", "id,masterid,ismainproduct,isjointproduct,ctrlstrategy,createorg", qf.toArray(), null);
        Map<Long, Map<String, Set<Long>>> res = new ConcurrentHashMap<>(1000);
        ctrlstrategyORGUtil orgUtil = new ctrlstrategyORGUtil();

        DataSet[] dataSets = globalDataSet.splitByFilter(new String[]{"ctrlstrategy = '5'","ctrlstrategy = '6'","ctrlstrategy = '1'","ctrlstrategy = '2'","ctrlstrategy = '7'"}, false);
        try {
            for (DataSet dataSet : dataSets) {
            
                for (Row row : dataSet) {
                    String ctrlstrategy = row.getString("ctrlstrategy");
                
                    Long createorg = row.getLong("createorg");
                    Long id = row.getLong("id");
                    Long material = row.getLong("masterid");
                    // Rows whose masterid is not positive are skipped.
                    if (material > 0L) {
                        boolean isMaianPro = row.getBoolean("ismainproduct");
                        boolean isJoinPro = row.getBoolean("isjointproduct");
                        Set<Long> relationOrgs = orgUtil.getRelationOrg(createorg, id, "bd_materialmftinfo", ctrlstrategy, orgIdSet);
                        relationOrgs.forEach(org -> {
                            if (orgIdSet.contains(org)) {
                                Map<String,Set<Long>> matinfo = res.computeIfAbsent(org,k->new ConcurrentHashMap<>());
                                // Every accepted record adds its material to allSet. mianSet and
                                // joinSet are created only when a flag is set, so an org may lack them
                                // entirely. For example, material 7 flagged only as main product in
                                // org 100 gives {100:{allSet:[7], mianSet:[7]}}.
                                matinfo.computeIfAbsent("allSet",k->ConcurrentHashMap.newKeySet(100)).add(material);
                                if (isMaianPro){
                                    matinfo.computeIfAbsent("mianSet",k->ConcurrentHashMap.newKeySet(100)).add(material);
                                }
                                if (isJoinPro){
                                    matinfo.computeIfAbsent("joinSet",k->ConcurrentHashMap.newKeySet(100)).add(material);
                                }

                            }
                        });
                    }

                }
            }
        } finally {
            globalDataSet.close();
            for (DataSet dataSet : dataSets) {
                dataSet.close();
            }
        }
        return res;
    }



}
