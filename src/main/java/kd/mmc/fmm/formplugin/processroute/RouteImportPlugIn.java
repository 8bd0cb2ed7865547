/*
 * Adjusts process route rows during a spreadsheet import, before the platform saves them: it
 * checks each row, fills blank reference fields from lookup maps, and turns route version names
 * into ids. initImportData runs once for the whole batch. It collects the material and material
 * control group numbers, loads the matching version records into RouteConst.routeVerMap, fills the
 * other RouteConst maps (columns used, existing routes and routes under change, material units,
 * operation descriptions, work-center activities, machining types) anew for the batch, and only
 * then resolves each row's version, without cancelling anything. beforeImportData then runs once
 * per row: it cancels rows that are under engineering change or break header and sequence rules,
 * writes base units, operation descriptions, control strategies, machining types and activity
 * entries into the row maps, drops repeated sequence rows, and resolves the version again with
 * cancellation on failure.
 */
package kd.mmc.fmm.formplugin.processroute;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bd.mpdm.common.route.ProcessRouteVersionUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.common.constants.RouteConst;
import kd.mmc.fmm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.fmm.common.metrics.IntellExceBizMetricsRecord;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * Holds no instance state; everything shared between the two hooks and their helpers passes
 * through RouteConst's maps or the row maps themselves.
 */
public class RouteImportPlugIn extends AbstractBillPlugIn {
    private static final String KEY_NUMBER = "number";
    private static final String KEY_CREATEORG = "createorg";
    private static final String KEY_NAME = "name";
    private static final String KEY_UNIT = "unit";
    /**
     * Keys of the substitute number and substitute name columns; checkMainProReplace requires the
     * number key to be present in the row before it looks at either value.
     */
    public static final String PRO_ROUTE_REPLACE_NUM = "routereplacenum";
    public static final String PRO_ROUTE_REPLACE_NAME = "routereplacename";
    private static final String ENTITY_NAME = "pdm_route";
    /**
     * Operation numbers recorded, together with ENTITY_NAME, in the metrics for the batch hook and
     * for the per-row hook.
     */
    private static final String OP_NUMBER_INIT = "route_import_init";
    private static final String OP_NUMBER_BEFORE = "route_import_before";

    /**
     * 描述：工艺路线导入初始化事件
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        // 日志监控
        IntellExceBizMetricsRecord initRecord = new IntellExceBizMetricsRecord();
        // The start time is taken before any query, so the reported duration covers the
        // pre-search, the base initialisation and the version pass.
        initRecord.setEntity(ENTITY_NAME);
        initRecord.setNumber(OP_NUMBER_INIT);
        initRecord.recordStartTime();

        // 获取导入数据
        List<Map<String, Object>> datalist = e.getSourceDataList();
        // 预先查询
        preSearchImportData(datalist);
        // 基础初始化逻辑
        super.initImportData(e);

        // Runs after preSearchImportData has filled routeVerMap, because the version pass looks
        // names up there. The null event makes convertRouteVersion only write ids (0 when a name
        // is not found) and never cancel, so errors are left to beforeImportData.
        int size = datalist.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> map = datalist.get(i);
            dealWithRouteVer(null,map);
        }

        int idCount = datalist == null? 0 : datalist.size();
        initRecord.setIdcount(String.valueOf(idCount));
        // Reports the time elapsed since recordStartTime, using the labels gathered on the record,
        // with the source row count as the id count.
        IntellExceBizMetricsHelper.bizMetrics(initRecord.getStartTime(),ENTITY_NAME,initRecord.getLabels());
    }

    /**
     * Collects the distinct material numbers and material control group numbers that the batch
     * references, reading each cell through fastjson, and hands both sets to the version query,
     * then fills the batch's other lookup maps. Duplicates collapse in the sets, so each number is
     * queried once; a null list does nothing and leaves the maps as they were.
     */
    private void preSearchImportData(List<Map<String, Object>> datalist){
        if(datalist == null){
            return;
        }
        // 预处理数据
        Set<String> matInfoSet = new HashSet<>(64);
        Set<String> matGroupInfoSet = new HashSet<>(32);

        int size = datalist.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> map = datalist.get(i);
            // A row without the column yields null and adds nothing to the set.
            JSONObject matJson = map.containsKey("material") ? (JSONObject) JSON.toJSON(map.get("material")) : null;
            JSONObject matGroupJson = map.containsKey("materialgroup") ? (JSONObject) JSON.toJSON(map.get("materialgroup")) : null;
            if (matJson != null) {
                matInfoSet.add(matJson.getString(KEY_NUMBER));
            }
            if (matGroupJson != null) {
                matGroupInfoSet.add(matGroupJson.getString(KEY_NUMBER));
            }
        }

        // 根据物料或物料组，查询工艺路线加版本号集合数据
        searchRouteVersionData(matInfoSet, matGroupInfoSet);
        // 查询本批导入的其它查找数据
        searchLookupData(datalist);
    }

    /**
     * 描述：填入本批导入的查找数据：导入文件录入的列，已存在和工程变更中的工艺路线，物料的基本单位，
     * 工序说明，工作中心的作业控制策略和资源活动，作业控制策略的加工类型。编码或名称的键两者都填入。
     */
    private void searchLookupData(List<Map<String, Object>> datalist) {
        List.of(RouteConst.existRoute, RouteConst.existEcnRoute, RouteConst.columnMap, RouteConst.materialUnitMap,
                RouteConst.operatDescMap, RouteConst.operatActiveMap, RouteConst.machTypeMap).forEach(Map::clear);
        Set<String> routeNumSet = new HashSet<>(16);
        Set<String> matKeySet = new HashSet<>(16);
        Set<String> operationKeySet = new HashSet<>(16);
        Set<String> workCenterKeySet = new HashSet<>(16);
        Set<String> strategyKeySet = new HashSet<>(16);
        for (Map<String, Object> map : datalist) {
            putColumns(map);
            if (map.get(KEY_NUMBER) instanceof String) {
                routeNumSet.add((String) map.get(KEY_NUMBER));
            }
            addKeys(matKeySet, map.get("material"));
            Object processentryObj = map.get("processentry");
            if (processentryObj instanceof List) {
                for (Object rowObj : (List) processentryObj) {
                    if (rowObj instanceof Map) {
                        addKeys(operationKeySet, ((Map) rowObj).get("operation"));
                        addKeys(workCenterKeySet, ((Map) rowObj).get("workcenter"));
                        addKeys(strategyKeySet, ((Map) rowObj).get("oprctrlstrategy"));
                    }
                }
            }
        }
        // 已存在的工艺路线，工程变更（未审核）中的工艺路线
        putOrgNumbers(RouteConst.existRoute, QueryServiceHelper.query(ENTITY_NAME, "number routenum,createorg.number orgnum",
                new QFilter[]{new QFilter(KEY_NUMBER, "in", routeNumSet)}));
        putOrgNumbers(RouteConst.existEcnRoute, QueryServiceHelper.query("pdm_eco", "route.number routenum,route.createorg.number orgnum",
                new QFilter[]{new QFilter("route.number", "in", routeNumSet), new QFilter("status", "!=", "C")}));
        for (DynamicObject matObj : loadByKeys("bd_material", "number,name,baseunit", matKeySet)) {
            putByKeys(RouteConst.materialUnitMap, matObj, matObj.getDynamicObject("baseunit"));
        }
        // 工序说明为工序的名称
        for (DynamicObject operationObj : loadByKeys("mpdm_workprocedure", "number,name", operationKeySet)) {
            RouteConst.operatDescMap.put(operationObj.getString(KEY_NUMBER), operationObj.getString(KEY_NAME));
        }
        for (DynamicObject workCenterObj : loadByKeys("mpdm_workcentre", "number,name,processstrategy,processactivetable", workCenterKeySet)) {
            DynamicObject proStrategy = workCenterObj.getDynamicObject("processstrategy");
            Map<String, Object> activeMap = new HashMap<>(2);
            activeMap.put("processstrategy", proStrategy);
            activeMap.put("processactivetable", workCenterObj.getDynamicObjectCollection("processactivetable"));
            putByKeys(RouteConst.operatActiveMap, workCenterObj, activeMap);
            // 工作中心带出的作业控制策略也需要加工类型
            if (proStrategy != null) {
                strategyKeySet.add(proStrategy.getString(KEY_NUMBER));
                strategyKeySet.add(proStrategy.getString(KEY_NAME));
            }
        }
        for (DynamicObject strategyObj : loadByKeys("mpdm_proctrlstrategy", "number,name,machiningtype", strategyKeySet)) {
            putByKeys(RouteConst.machTypeMap, strategyObj, strategyObj.get("machiningtype"));
        }
    }

    /**
     * 描述：记录基础资料字段在导入文件中录入的子列（编码、名称），单据头和分录行的字段都按字段名记录
     */
    private void putColumns(Map<String, Object> row) {
        for (Map.Entry<String, Object> cell : row.entrySet()) {
            Object value = cell.getValue();
            if (value instanceof Map) {
                Set<String> colSet = (Set<String>) RouteConst.columnMap.computeIfAbsent(cell.getKey(), key -> new HashSet<>(2));
                for (String col : new String[]{KEY_NUMBER, KEY_NAME}) {
                    if (((Map) value).containsKey(col)) {
                        colSet.add(col);
                    }
                }
            } else if (value instanceof List) {
                for (Object entryRow : (List) value) {
                    if (entryRow instanceof Map) {
                        putColumns((Map<String, Object>) entryRow);
                    }
                }
            }
        }
    }

    /**
     * 描述：收集基础资料单元格录入的编码和名称
     */
    private void addKeys(Set<String> keySet, Object cell) {
        if (cell instanceof Map) {
            for (String col : new String[]{KEY_NUMBER, KEY_NAME}) {
                Object value = ((Map) cell).get(col);
                if (value != null) {
                    keySet.add(value.toString());
                }
            }
        }
    }

    /**
     * 描述：按编码或名称查询基础资料
     */
    private DynamicObject[] loadByKeys(String entityNumber, String fields, Set<String> keySet) {
        QFilter keyFilter = new QFilter(KEY_NUMBER, "in", keySet).or(new QFilter(KEY_NAME, "in", keySet));
        return BusinessDataServiceHelper.load(entityNumber, fields, new QFilter[]{keyFilter});
    }

    /**
     * 描述：以基础资料的编码和名称为键写入数据
     */
    private void putByKeys(Map<String, Object> lookupMap, DynamicObject keyObj, Object value) {
        lookupMap.put(keyObj.getString(KEY_NUMBER), value);
        if (StringUtils.isNotEmpty(keyObj.getString(KEY_NAME))) {
            lookupMap.put(keyObj.getString(KEY_NAME), value);
        }
    }

    /**
     * 描述：工艺路线编码 -> 创建组织编码列表
     */
    private void putOrgNumbers(Map<String, Object> routeMap, DynamicObjectCollection routeCol) {
        for (DynamicObject routeObj : routeCol) {
            ((List<String>) routeMap.computeIfAbsent(routeObj.getString("routenum"), key -> new ArrayList<>(2))).add(routeObj.getString("orgnum"));
        }
    }

    /**
     * Turns the numbers into ids of audited, enabled material and control group records, then
     * loads version records for three scopes: material (A), group (B) and the general scope (C)
     * with neither set. An empty id set skips the query for its scope. The general scope is
     * queried every time, even when the batch names no material or group.
     */
    private void searchRouteVersionData(Set<String> matInfoSet, Set<String> matGroupInfoSet) {
        Set<Long> materialIdSet = getIdByNumbers(matInfoSet, "bd_material");
        Set<Long> materialGroupIdSet = getIdByNumbers(matGroupInfoSet, "bd_materialcontrolgroup");
        if (!materialIdSet.isEmpty()) {
            queryRouteVersionData(materialIdSet, "A");
        }
        if (!materialGroupIdSet.isEmpty()) {
            queryRouteVersionData(materialGroupIdSet, "B");
        }
        queryRouteVersionData(null, "C");
    }

    /**
     * Loads audited, enabled version records for one scope and indexes them in
     * RouteConst.routeVerMap under "scopeNumber-ruleNumber-name". Scope A needs a listed material
     * and no group, B a listed group and no material, and any other value neither; every query
     * also requires type B. Example: material M001 with rule R01 and name V1 is stored as
     * "M001-R01-V1", the same under group G01 as "G01-R01-V1", and a general version as "-R01-V1".
     */
    private void queryRouteVersionData(Set<Long> idSet, String type) {
        // 获取查询过滤器
        QFilter numQfilter = new QFilter("type", "=", "B");
        if ("A".equals(type)) {
            numQfilter.and(new QFilter("material", "in", idSet));
            numQfilter.and(new QFilter("materialgroup", "=", 0L));
        } else if ("B".equals(type)) {
            numQfilter.and(new QFilter("materialgroup", "in", idSet));
            numQfilter.and(new QFilter("material", "=", 0L));
        } else {
            numQfilter.and(new QFilter("materialgroup", "=", 0L));
            numQfilter.and(new QFilter("material", "=", 0L));
        }

        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");

        // 查询BOM的数据
        DynamicObjectCollection bomVerObjCol = QueryServiceHelper.query("bd_bomversion_new", "id,number,name,bomversionrule.number verRuleNum," +
                "material.id matId, material.number matNum,materialgroup.number matGroupNum", new QFilter[]{numQfilter, status, enable});

        int size = bomVerObjCol.size();
        for (int i = 0; i < size; i++) {
            DynamicObject bomVerObj = bomVerObjCol.get(i);
            // The key prefix has to match getMatKeys: the material number for A, the group number
            // for B, and empty for the general scope.
            String matNum = "A".equals(type) ? bomVerObj.getString("matNum") : ("B".equals(type) ? bomVerObj.getString("matGroupNum") : "");
            String verRuleNum = bomVerObj.getString("verRuleNum");
            String name = bomVerObj.getString("name");
            String uniqueKey = matNum + "-" + verRuleNum + "-" + name;
            // A later record with the same key replaces an earlier one. Nothing in this class
            // removes entries, so the map also keeps versions loaded by earlier calls.
            RouteConst.routeVerMap.put(uniqueKey, bomVerObj);
        }
    }

    /**
     * Returns the ids of records in the given entity whose number is in the set and that are
     * audited (status C) and enabled. An empty input set returns an empty set without a query, and
     * numbers with no match simply yield no id.
     */
    private Set<Long> getIdByNumbers(Set<String> matInfoSet,String entityNumber){
        Set<Long> materialGroupIdSet = new HashSet<>(32);
        if (!matInfoSet.isEmpty()) {

            String matField = "id";
            // 获取查询过滤器
            QFilter numQfilter = new QFilter("number", "in", matInfoSet);
            QFilter status = new QFilter("status", "=", "C");
            QFilter enable = new QFilter("enable", "=", "1");

            DynamicObjectCollection matGroupObjCol = QueryServiceHelper.query(entityNumber, matField, new QFilter[]{numQfilter, status, enable});
            int size = matGroupObjCol.size();
            for (int i = 0; i < size; i++) {
                DynamicObject matObj = matGroupObjCol.get(i);
                materialGroupIdSet.add(matObj.getLong("id"));
            }
        }
        return materialGroupIdSet;
    }

    /**
     * 描述：工艺路线导入前事件
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // 日志监控
        IntellExceBizMetricsRecord beforeRecord = new IntellExceBizMetricsRecord();
        beforeRecord.setEntity(ENTITY_NAME);
        beforeRecord.setNumber(OP_NUMBER_BEFORE);
        beforeRecord.recordStartTime();

        // The base hook runs first. Every check below then runs even if an earlier one already
        // cancelled the row, so several cancel messages can be set on the same event.
        super.beforeImportData(e);
        // 检查工艺路线是否存在进行中的工程变更
        Map<String,Object> sourceData = e.getSourceData();
        String number = (String)sourceData.get(KEY_NUMBER);
        JSONObject org = (JSONObject)JSON.toJSON(sourceData.get(KEY_CREATEORG));
        // The engineering change check needs the route number and a create-org object whose number
        // is non-empty. RouteConst.existEcnRoute maps a route number to the org
        // numbers that have an open change, and the row is cancelled when its org is among them.
        if(StringUtils.isNotEmpty(number) && org != null){
            String orgnumber = org.getString(KEY_NUMBER);//组织编码
            String orgname = org.getString(KEY_NAME);//组织名称
            if(StringUtils.isNotEmpty(orgnumber)){
                List<String> existCreatorOrgList = (List) RouteConst.existRoute.get(number);//sql查询重复的路线
                List<String> existEcnCreatorOrgList = (List) RouteConst.existEcnRoute.get(number);//sql查询工程变更中的路线
                if(existEcnCreatorOrgList != null && existEcnCreatorOrgList.contains(orgnumber)){
                    e.setCancel(true);
                    // The message pattern uses only the second argument, so the route number is
                    // shown and the org name passed first is not.
                    String strinfo = String.format(ResManager.loadKDString("请先完成工艺路线“编码：%2$s”的工程变更，再进行操作。",
                            "RouteImportPlugIn_14", "mmc-fmm-formplugin", new Object[0]), orgname,number);
                    e.setCancelMessage(strinfo);
                    e.setFireAfterImportData(false);
                }
            }
        }

        // Rejects a main process row that also carries a substitute number or name.
        boolean mainProReplace = checkMainProReplace(sourceData);
        if(mainProReplace){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("主工艺路线不允许录入替代号。", "RouteImportPlugIn_1", "mmc-fmm-formplugin", new Object[0]));
            e.setFireAfterImportData(false);
        }

        // 自动写入基本单位的数据
        JSONObject unitSQLJSON = handleBaseUnit(sourceData);
        // 规则2：工艺路线为物料组或通用时，必须提供基本单位信息。（红色提示，即阻断）
        Object unit = sourceData.get(KEY_UNIT);
        // When the row now has a unit object, typed in or just written by handleBaseUnit, that
        // object replaces the looked-up unit, so the entry-level defaults below copy the header
        // unit.
        if (unit instanceof JSONObject) {
            unitSQLJSON = (JSONObject) JSON.toJSON(unit);
        }
        Object processTypeObj = sourceData.get("processtype");
        // handleBaseUnit writes a unit only for material routes (type A), so a material group (B)
        // or general (C) route with no unit column is cancelled; a unit in any non-null form
        // passes this check.
        if (unit == null && processTypeObj instanceof String) {
            if("B".equals(processTypeObj.toString()) || "C".equals(processTypeObj.toString())){
                e.setCancel(true);
                e.addCancelMessage(0, 0, ResManager.loadKDString("工艺路线为物料组或通用时，必须导入基本单位。", "RouteImportPlugIn_2", "mmc-fmm-formplugin", new Object[0]));
                e.setFireAfterImportData(false);
            }
        }

        // 工序分录
        Object processentryObj = sourceData.get("processentry");
        // A missing or non-array process entry becomes an empty array, and autoWriteOpDesc then
        // only returns an empty message.
        JSONArray processJsonArray = new JSONArray();
        if (processentryObj instanceof JSONArray) {
            processJsonArray = (JSONArray) processentryObj;
        }
        Map<String, Object> option = e.getOption();
        // 导入类型
        Object importTypeObj = option.get("importtype");
        // The import type falls back to an empty string, which turns off the operation-unit
        // default that autoWriteOpDesc applies only for "new".
        String importTypeStr = "";
        if(importTypeObj instanceof String){
            importTypeStr = importTypeObj.toString();
        }

        String opDescError = autoWriteOpDesc(processJsonArray, unitSQLJSON,importTypeStr);
        if(!StringUtils.isEmpty(opDescError)){
            e.setCancel(true);
            e.setCancelMessage(opDescError);
            e.setFireAfterImportData(false);
        }
        // The sequence entry is read before handleProcess replaces it. checkManyProcess therefore
        // validates the original rows, including the repeats that handleProcess drops.
        Object processListObj = sourceData.get("entryentity");
        handleProcess(sourceData);
        String manyProcessMsg = checkManyProcess(processListObj);
        if(!StringUtils.isEmpty(manyProcessMsg)){
            e.setCancel(true);
            e.setCancelMessage(manyProcessMsg);
            e.setFireAfterImportData(false);
        }

        // Resolves the version name again, this time with the event, so a missing rule or an
        // unknown version cancels the row.
        dealWithRouteVer(e,sourceData);

        // The metrics count for this hook is the number of process entries in the row, accepting
        // any Collection or JSONArray.
        Object processEntryObj = sourceData.get("processentry");
        int processEntryCount = 0;
        if (processEntryObj instanceof Collection){
            processEntryCount = ((Collection) processEntryObj).size();
        } else if (processEntryObj instanceof JSONArray) {
            processEntryCount = ((JSONArray) processEntryObj).size();
        }
        beforeRecord.setIdcount(String.valueOf(processEntryCount));
        IntellExceBizMetricsHelper.bizMetrics(beforeRecord.getStartTime(),ENTITY_NAME,beforeRecord.getLabels());

    }

    /**
     * 描述：主工序是否存在替代号字段
     */
    public boolean checkMainProReplace(Map<String,Object> sourceData){
        // Returns true only when the row has the substitute-number key, its ismainprocess value is
        // Boolean true, and either the substitute number or the substitute name is non-empty. A
        // null row, a missing substitute-number key or a non-Boolean flag, such as the string
        // "true", gives false.
        boolean resultFlag = false;
        if(sourceData == null){
            return resultFlag;
        }
        boolean routeReplaceFlag = sourceData.containsKey(PRO_ROUTE_REPLACE_NUM);
        if(!routeReplaceFlag){
            return resultFlag;
        }
        Object isMainProcess = sourceData.get("ismainprocess");
        boolean isMainPro;
        if(isMainProcess instanceof Boolean){
            isMainPro = (Boolean) isMainProcess;
        } else {
            isMainPro = false;
        }
        String replaceNum = sourceData.get(PRO_ROUTE_REPLACE_NUM) == null ? "" : sourceData.get(PRO_ROUTE_REPLACE_NUM).toString();
        String replaceName = sourceData.get(PRO_ROUTE_REPLACE_NAME) == null ? "" : sourceData.get(PRO_ROUTE_REPLACE_NAME).toString();
        if(isMainPro && StringUtils.isNotEmpty(replaceNum)){
            resultFlag = true;
        }else if(isMainPro && StringUtils.isNotEmpty(replaceName)){
            resultFlag = true;
        }
        return resultFlag;
    }

    /**
     * 描述：自动写入基本单位
     */
    public JSONObject handleBaseUnit(Map<String, Object> sourceData) {
        // Always returns an object, which stays empty unless the route type is A and a unit is
        // found. For type A it identifies the material by number when the spreadsheet had a
        // material number column, otherwise by name. It then looks the unit up in
        // RouteConst.materialUnitMap, returns the unit's number and name, and writes them into the
        // header unit column.
        JSONObject unitSQLJSON = new JSONObject();
        if(sourceData == null){
            return unitSQLJSON;
        }
        // 自动写入基本单位的数据
        Object processTypeObj = sourceData.get("processtype");
        if(processTypeObj instanceof String && "A".equals(processTypeObj.toString())){
            // ①工艺路线为物料，基本单位=物料的基本单位；
            JSONObject materialObj = (JSONObject) JSON.toJSON(sourceData.get("material"));
            Set<String> materialColSet = (Set) RouteConst.columnMap.get("material");
            String materialCol = "";
            if(materialColSet != null && materialObj != null){
                if(materialColSet.contains(KEY_NUMBER)){
                    materialCol = materialObj.getString(KEY_NUMBER);
                } else if(materialColSet.contains(KEY_NAME)){
                    materialCol = materialObj.getString(KEY_NAME);
                }
            }
            // With no column information or no material cell, the lookup key is the empty string.
            Object unitValue = RouteConst.materialUnitMap.get(materialCol);
            if(unitValue instanceof DynamicObject){
                DynamicObject unitDO = (DynamicObject) unitValue;
                // 写入sourceData
                unitSQLJSON.put(KEY_NUMBER, unitDO.getString(KEY_NUMBER));
                unitSQLJSON.put(KEY_NAME, unitDO.getString(KEY_NAME));
                // 写入单据头
                autoWriteHeadUnitData(sourceData, unitSQLJSON, KEY_UNIT);
            }
        }
        return unitSQLJSON;
    }

    /**
     * 描述：自动在单据头中写入基本单位
     */
    public void autoWriteHeadUnitData(Map<String, Object> sourceData, JSONObject unitJSON,String coluName){
        // An existing unit object whose number key is present but blank gets the looked-up number;
        // one with a filled number, or with only a name, is left alone. An absent or non-object
        // cell is replaced by a new object holding only the unit columns the spreadsheet used
        // according to RouteConst.columnMap, or the whole looked-up unit when that column list is
        // missing or empty.
        if(sourceData == null || unitJSON == null){
            return;
        }
        Object baseUnit = sourceData.get(coluName);
        if(unitJSON != null){
            if(baseUnit instanceof JSONObject){
                JSONObject headUnitJsonObj = (JSONObject) JSON.toJSON(baseUnit);
                boolean inputTypeF = headUnitJsonObj.containsKey(KEY_NUMBER);
                String number = headUnitJsonObj.getString(KEY_NUMBER);
                // 若excel录入方式为编码，且编码未录入，将写入的数据自动赋值给number
                if(inputTypeF && StringUtils.isEmpty(number)){
                    headUnitJsonObj.put(KEY_NUMBER, unitJSON.getString(KEY_NUMBER));
                }
            } else {
                // Example: if only the name column was used and the unit has number U1 and name
                // N1, the cell becomes {name: N1}.
                Set<String> unitCols = (Set) RouteConst.columnMap.get(coluName);
                JSONObject unitJson = new JSONObject();
                if(unitCols == null || unitCols.isEmpty()){
                    unitJson = unitJSON;
                } else {
                    for (Iterator<String> iterator = unitCols.iterator(); iterator.hasNext(); ) {
                        String colName = iterator.next();
                        // 按excel中的录入列写入单位数据
                        unitJson.put(colName, unitJSON.getString(colName));
                    }
                }
                sourceData.put(coluName, unitJson);
            }
        }
    }

    /**
     * 描述：自动填入工序说明
     */
    public String autoWriteOpDesc(JSONArray processJsonArray, JSONObject unitSQLJSON, String importTypeStr){
        // Walks every process row that is a JSON object and applies defaults in a fixed order:
        // operation description, head and operation units, control strategy from the work center,
        // machining type, resource activities. Machining type must follow the strategy fill
        // because it reads whatever strategy the row has by then. The returned text joins one
        // message per row that has neither an operation nor a description; empty text means no
        // error, and a null array returns empty text.
        StringBuilder resultStr = new StringBuilder();
        if(processJsonArray == null){
            return resultStr.toString();
        }
        processJsonArray.stream().forEach( rowObj -> {
            if(rowObj instanceof JSONObject){
                JSONObject processRow = (JSONObject) JSON.toJSON(rowObj);
                // 判断工序说明字段是否存在
                boolean opDescKFlag = processRow.containsKey("operationdesc");
                Object opDescObj = processRow.get("operationdesc");
                // 工序编码
                Object operationObj = processRow.get("operation");
                // 规则7：工序分录，“工序编码”和工序说明”必须有一项不为空。（红色提示，即阻断）
                if(operationObj == null && (!opDescKFlag || opDescObj == null)){
                    resultStr.append(ResManager.loadKDString("请录入“工序说明”或“工序编码”。", "RouteImportPlugIn_3", "mmc-fmm-formplugin", new Object[0]));
                }
                // 自动录入工序说明（operationdesc）
                if(operationObj instanceof JSONObject && (!opDescKFlag || opDescObj == null)){
                    JSONObject operationJObj = (JSONObject) JSON.toJSON(operationObj);
                    String operationNumber = operationJObj.getString(KEY_NUMBER);
                    Object value = RouteConst.operatDescMap.get(operationNumber);
                    processRow.put("operationdesc", value);
                }

                // “单位”为空时，将路线头的“基本单位”写入
                autoWriteUnitData(processRow, unitSQLJSON, "headunit");
                // The head unit default always applies; the operation unit default applies only
                // for import type "new".
                if("new".equals(importTypeStr)){
                    autoWriteUnitData(processRow, unitSQLJSON, "operationunit");
                }

                // 根据工作中心带出作业控制策略和资源活动
                Object workCenterObj = processRow.get("workcenter");
                String key = "";
                // The work center key is its number when the number column was used, otherwise its
                // name; a missing work center leaves the key empty.
                if(workCenterObj instanceof JSONObject){
                    JSONObject workerJson = (JSONObject) JSON.toJSON(workCenterObj);
                    boolean numberColFlag = workerJson.containsKey(KEY_NUMBER);
                    if(numberColFlag){
                        key = workerJson.getString(KEY_NUMBER);
                    }else {
                        key = workerJson.getString(KEY_NAME);
                    }
                }
                // RouteConst.operatActiveMap maps that key to a map holding the work center's
                // processstrategy object and its processactivetable collection. Any other value
                // leaves both null.
                Object activeObj = RouteConst.operatActiveMap.get(key);
                Object activeDOC = null;
                DynamicObject proStrategy = null;
                if(activeObj instanceof Map){
                    Map<String,Object> activeMap = (Map<String,Object>) activeObj;
                    Object proStrategyObj = activeMap.get("processstrategy");
                    if(proStrategyObj instanceof DynamicObject){
                        proStrategy = (DynamicObject) proStrategyObj;
                    }
                    activeDOC = activeMap.get("processactivetable");
                }
                autoWriteProStrategy(processRow, proStrategy, "workcenter", "oprctrlstrategy");
                // 自动添加加工类型，根据作业控制策略
                boolean machTypeFlag = processRow.containsKey("machiningtype");
                Object machTypeObj = processRow.get("machiningtype");
                Object opCtrlObj = processRow.get("oprctrlstrategy");
                // Machining type is filled only when it is absent or null and the row has a
                // strategy object. The strategy is read by number unless the spreadsheet used only
                // the name column, and RouteConst.machTypeMap supplies the value, which is null
                // when the strategy is unknown.
                if(opCtrlObj instanceof JSONObject && (!machTypeFlag || machTypeObj == null)){
                    JSONObject opCtrlJsonObj = (JSONObject) JSON.toJSON(opCtrlObj);
                    Set<String> opCtStrategySet = (Set) RouteConst.columnMap.get("oprctrlstrategy");
                    String opStKey = KEY_NUMBER;
                    if(opCtStrategySet != null && !opCtStrategySet.contains(KEY_NUMBER)){
                        if(opCtStrategySet.contains(KEY_NAME)){
                            opStKey = KEY_NAME;
                        }
                    }
                    String opCtrlNumber = opCtrlJsonObj.getString(opStKey);
                    Object machTypeValue = RouteConst.machTypeMap.get(opCtrlNumber);
                    processRow.put("machiningtype", machTypeValue);
                }
                // 自动填充工序分录：资源活动
                autoWriteActiveData(processRow, activeDOC, "actentryentity");
            }
        });
        return resultStr.toString();
    }

    /**
     * 描述：自动填入作业控制策略列
     * @param processRow 工序行
     * @param fromColName 获取列
     * @param colName 写入列
     */
    public void autoWriteProStrategy(JSONObject processRow, DynamicObject autoDO, String fromColName, String colName){
        // Fills the target column from the given object's number and name. Example: a cell
        // {number:""} gets the object's number; {name:""} with no number key gets its name; a cell
        // with either value filled stays as it is. A missing cell, a non-object cell or one with
        // neither key becomes a new object holding both number and name and is put into the row.
        if(processRow == null || StringUtils.isEmpty(colName)){
            return;
        }
        Object colNameObj = processRow.get(colName);
        JSONObject colValueJObj;
        if(colNameObj instanceof JSONObject){
            colValueJObj = (JSONObject) JSON.toJSON(colNameObj);
        } else {
            colValueJObj = new JSONObject();
        }
        boolean numberFlag = colValueJObj.containsKey(KEY_NUMBER);
        String numberValue = colValueJObj.getString(KEY_NUMBER);
        boolean nameFlag = colValueJObj.containsKey(KEY_NAME);
        String nameValue = colValueJObj.getString(KEY_NAME);
        String number = MMCUtils.getDynamicObjectStringData(autoDO, KEY_NUMBER);
        String name = MMCUtils.getDynamicObjectStringData(autoDO, KEY_NAME);
        // 若excel录入方式为编码，且编码未录入，将写入的数据自动赋值给number
        if(numberFlag && StringUtils.isEmpty(numberValue)){
            colValueJObj.put(KEY_NUMBER, number);
        } else if(nameFlag && StringUtils.isEmpty(nameValue)){
            // 若excel录入方式为非编码，且name未录入，将写入的数据自动赋值给name
            colValueJObj.put(KEY_NAME, name);
        } else if((numberFlag || nameFlag) && !(StringUtils.isEmpty(numberValue) && StringUtils.isEmpty(nameValue))){
            // 已录入值时不做处理
        } else {
            colValueJObj.put(KEY_NUMBER, number);
            colValueJObj.put(KEY_NAME, name);
            processRow.put(colName, colValueJObj);
        }
    }

    /**
     * 描述：自动填充工序分录资源活动
     */
    public void autoWriteActiveData(JSONObject processRow, Object entryDOC, String entryName){
        // Does nothing unless the work center supplied a DynamicObjectCollection of activities.
        // When the row has no activity entries, it builds one entry per activity holding the
        // activity, stage, base quantity and the two formulas, and puts them into the row. Then
        // every entry for which checkAutoEntry reports a blank field is completed from the
        // activity rows.
        if(processRow == null || StringUtils.isEmpty(entryName)){
            return;
        }
        if(!(entryDOC instanceof DynamicObjectCollection)){
            return;
        }
        DynamicObjectCollection entryDOCL = (DynamicObjectCollection) entryDOC;
        Object entryObj = processRow.get(entryName);
        JSONArray entryJsonArray;
        if(entryObj instanceof JSONArray){
            entryJsonArray = (JSONArray) entryObj;
        } else {
            entryJsonArray = new JSONArray();
        }
        // 资源活动分录没有数据时
        if(entryJsonArray.isEmpty()){
            // 将工作中心的数据，转换为资源活动分录
            for (DynamicObject entryDO : entryDOCL) {
                JSONObject entryDOJSON = new JSONObject();
                // 资源活动编码
                JSONObject processNumberJOBJ = getDOTranJSON(entryDO, "processnumber");
                entryDOJSON.put("activity", processNumberJOBJ);
                // 处理阶段：工作中心作业控制策略的活动控制，与活动编码关联带出
                DynamicObject proNumber = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "processnumber");
                // The stage comes from the activity record's processstage and is written only when
                // non-empty.
                String proStage = MMCUtils.getDynamicObjectStringData(proNumber, "processstage");
                if(StringUtils.isNotEmpty(proStage)){
                    entryDOJSON.put("activtyprocessstage", proStage);
                }
                // 基准数量：资源活动的工序数量
                Object baseQry = entryDO.get("processqty");
                entryDOJSON.put("baseqty", baseQry);
                // 实际公式
                JSONObject activeformulaJOBJ = getDOTranJSON(entryDO, "activeformula");
                // The activity's activeformula goes to standardformula and its reportformula to
                // standardformula1.
                entryDOJSON.put("standardformula", activeformulaJOBJ);
                // 报工公式
                JSONObject reportformulaJOBJ = getDOTranJSON(entryDO, "reportformula");
                entryDOJSON.put("standardformula1", reportformulaJOBJ);
                // 将资源活动写入工序中
                entryJsonArray.add(entryDOJSON);
            }
            // 写入资源活动
            processRow.put(entryName, entryJsonArray);
        }
        // 自动填充资源活动excel中的字段
        entryJsonArray.stream().forEach(entryRowObj -> {
            if(entryRowObj instanceof JSONObject){
                JSONObject entryRowJson = (JSONObject) JSON.toJSON(entryRowObj);
                // 检查excel中如果未填入的字段
                boolean flag = checkAutoEntry(entryRowJson, "activity", "standardformula", "standardformula1");
                if(flag){
                    // Each activity row is applied in turn; the activity is resolved against that
                    // row's processnumber object and the two formulas against its activeformula
                    // and reportformula objects. Base quantity and stage
                    // are written only while they are still null, so the first activity row that
                    // supplies them wins. An object field is replaced only when
                    // setActiveFieldValue returns a non-empty object.
                    for (Iterator iterator = entryDOCL.iterator(); iterator.hasNext();) {
                        DynamicObject entryDO = (DynamicObject) iterator.next();
                        // 资源活动编码
                        JSONObject processNumberJOBJ = getDOTranJSON(entryDO, "processnumber");
                        JSONObject activeJson = setActiveFieldValue(entryRowJson, processNumberJOBJ, "activity");
                        if(!activeJson.isEmpty()){
                            entryRowJson.put("activity", activeJson);
                        }
                        JSONObject standardJson = setActiveFieldValue(entryRowJson, getDOTranJSON(entryDO, "activeformula"), "standardformula");
                        if(!standardJson.isEmpty()){
                            entryRowJson.put("standardformula", standardJson);
                        }
                        JSONObject standard1Json = setActiveFieldValue(entryRowJson, getDOTranJSON(entryDO, "reportformula"), "standardformula1");
                        if(!standard1Json.isEmpty()){
                            entryRowJson.put("standardformula1", standard1Json);
                        }
                        // 自动写入基准数量：资源活动的工序数量
                        Object baseqty = entryRowJson.get("baseqty");
                        if(baseqty == null){
                            Object baseQry1 = entryDO.get("processqty");
                            entryRowJson.put("baseqty", baseQry1);
                        }

                        //  自动写入处理阶段
                        Object activtyProStage = entryRowJson.get("activtyprocessstage");
                        if(activtyProStage == null) {
                            DynamicObject proNumber1 = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "processnumber");
                            String proStage1 = MMCUtils.getDynamicObjectStringData(proNumber1, "processstage");
                            if(StringUtils.isNotEmpty(proStage1)){
                                entryRowJson.put("activtyprocessstage", proStage1);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 描述：取excel中资源活动分录字段的值，未录入时取传入的值
     */
    public JSONObject setActiveFieldValue(JSONObject entryRowJson, JSONObject valueJOBJ, String fieldName){
        // Returns what the caller should write. When the entry field is null, it returns the given
        // object. For an object cell, it returns an object carrying the given number when the
        // number key is present but blank, otherwise the given name when the name key is present
        // but blank. In every other case, including null arguments, it returns an empty object,
        // which means "leave the field".
        JSONObject resultJson = new JSONObject();
        if(entryRowJson == null || valueJOBJ == null || StringUtils.isEmpty(fieldName)){
            return resultJson;
        }
        Object excelFileObj = entryRowJson.get(fieldName);
        if(excelFileObj == null){
            return valueJOBJ;
        }
        if(excelFileObj instanceof JSONObject){
            JSONObject excelFieldJson = (JSONObject) JSON.toJSON(excelFileObj);
            if(excelFieldJson.containsKey(KEY_NUMBER) && StringUtils.isEmpty(excelFieldJson.getString(KEY_NUMBER))){
                resultJson.put(KEY_NUMBER, valueJOBJ.getString(KEY_NUMBER));
            } else if(excelFieldJson.containsKey(KEY_NAME) && StringUtils.isEmpty(excelFieldJson.getString(KEY_NAME))){
                resultJson.put(KEY_NAME, valueJOBJ.getString(KEY_NAME));
            }
        }
        return resultJson;
    }

    /**
     * 描述：将资源活动的基础资料字段转换为json，方便后续操作
     */
    public JSONObject getDOTranJSON(DynamicObject entryDO, String fieldName){
        // Copies the number and name of the referenced record. An empty object results when the
        // row or the reference is null, and callers treat that as no value.
        JSONObject resultJson = new JSONObject();
        if(entryDO == null){
            return resultJson;
        }
        DynamicObject reportformulaDO = entryDO.getDynamicObject(fieldName);
        if(reportformulaDO != null) {
            resultJson.put(KEY_NUMBER, reportformulaDO.get(KEY_NUMBER));
            resultJson.put(KEY_NAME, reportformulaDO.get(KEY_NAME));
        }
        return resultJson;
    }

    /**
     * 描述：判断工序分录中是否存在需要自动填入的空字段
     */
    public boolean checkAutoEntry(JSONObject entryRowObj, String... entryFields){
        // Scans the fields in order. A null field returns true at once. An object field with a
        // present but blank number sets true and the scan goes on; a filled number, or no number
        // key but a filled name, sets false and stops; an object with neither sets true;
        // non-object values leave the flag unchanged. Example: {activity:{number:""},
        // standardformula:{number:"F1"}} gives false, because the filled formula stops the scan
        // before the missing standardformula1 is reached.
        boolean flag = false;
        if(entryRowObj == null || entryFields == null || entryFields.length == 0){
            return flag;
        }
        for (int i = 0; i < entryFields.length; i++) {
            Object valueObj = entryRowObj.get(entryFields[i]);
            if(valueObj == null){
                return true;
            }
            if(valueObj instanceof JSONObject){
                JSONObject valueJO = (JSONObject) JSON.toJSON(valueObj);
                boolean numberFlag = valueJO.containsKey("number");
                Object number = valueJO.get(KEY_NUMBER);
                Object name = valueJO.get(KEY_NAME);
                if(numberFlag && (number == null || StringUtils.isEmpty(String.valueOf(number)))){
                    flag = true;
                } else if(numberFlag || (name != null && !StringUtils.isEmpty(String.valueOf(name)))){
                    flag = false;
                    // excel中已录入值
                    break;
                } else {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * 描述：自动在单据体中填入单位字段
     */
    public void autoWriteUnitData(JSONObject processRow, JSONObject baseUnit, String columnName){
        // Applies the autoWriteHeadUnitData rules to one process row column. A present but blank
        // number gets the unit number, and an absent cell becomes the unit restricted to the
        // spreadsheet's columns for that column name, or the whole unit. A null unit or row does
        // nothing, but an empty unit from handleBaseUnit still writes an object into an absent
        // cell.
        if(processRow == null || baseUnit == null || StringUtils.isEmpty(columnName)){
            return;
        }
        Object headUnitObj = processRow.get(columnName);
        if(headUnitObj instanceof JSONObject){
            JSONObject headUnitJsonObj = (JSONObject) JSON.toJSON(headUnitObj);
            boolean inputTypeF = headUnitJsonObj.containsKey(KEY_NUMBER);
            String number = headUnitJsonObj.getString(KEY_NUMBER);
            // 若excel录入方式为编码，且编码未录入，将写入的数据自动赋值给number
            if(inputTypeF && StringUtils.isEmpty(number)){
                headUnitJsonObj.put(KEY_NUMBER, baseUnit.getString(KEY_NUMBER));
            }
        } else {
            Set<String> unitCols = (Set) RouteConst.columnMap.get(columnName);
            JSONObject unitJson = new JSONObject();
            if(unitCols == null || unitCols.isEmpty()){
                unitJson = baseUnit;
            } else {
                for (Iterator<String> iterator = unitCols.iterator(); iterator.hasNext(); ) {
                    String colName = iterator.next();
                    // 按excel中的录入列写入单位数据
                    unitJson.put(colName, baseUnit.getString(colName));
                }
            }
            processRow.put(columnName, unitJson);
        }
    }

    /**
     * 描述：校验工序序列分录的数据
     */
    public String checkManyProcess(Object processListObj){
        // Validates every sequence row and returns all messages joined together; the text is empty
        // when the entry is missing, is not an array, or all rows pass. The first three rules
        // compare values only when they are String instances, so a numeric sequence 1 does not
        // count as the main sequence there. The format checks use String.valueOf and therefore
        // accept numbers.
        StringBuilder message = new StringBuilder();
        boolean flag = processListObj instanceof JSONArray;
        if(!flag){
            return message.toString();
        }
        ((JSONArray) processListObj).stream().forEach(proRow -> {
            JSONObject proRowJsonObj = (JSONObject) JSON.toJSON(proRow);
            Object proSeqObj = proRowJsonObj.get("processseq");
            Object proTypeObj = proRowJsonObj.get("processseqtype");
            Object referenceObj = proRowJsonObj.get("reference");
            Object relationObj = proRowJsonObj.get("relation");
            Object outputObj = proRowJsonObj.get("output");
            Object inputObj = proRowJsonObj.get("input");

            // 主序列存在“参照序列、并行关系、转入工序、转出工序”时，校验
            boolean mainProFlag = (proSeqObj instanceof String) && "1".equals(String.valueOf(proSeqObj));
            // Sequence "1" is the main sequence and must have no reference, relation, transfer-out
            // or transfer-in value.
            if(mainProFlag && (referenceObj != null || relationObj != null || outputObj != null || inputObj != null)){
                message.append(String.format(ResManager.loadKDString("主序列“参照序列”、“并行关系”、“转入工序”、“转出工序”必须为空，请修改。",
                        "RouteImportPlugIn_4", "mmc-fmm-formplugin", new Object[0])));
            }

            // 序列类型为替代序列时，参照序列必须是主序列“1”
            boolean proTypeFlag = (proTypeObj instanceof String) && StringUtils.equals("C", String.valueOf(proTypeObj));
            boolean referenceFlag = (referenceObj instanceof String) && StringUtils.equals("1", String.valueOf(referenceObj));
            // A row of sequence type "C" must reference sequence "1"; a missing reference fails as
            // well.
            if(proTypeFlag && !referenceFlag){
                message.append(String.format(ResManager.loadKDString("“序列类型”为替代序列，其“参照序列”必须是主序列“1”，请修改。",
                        "RouteImportPlugIn_5", "mmc-fmm-formplugin", new Object[0])));
            }

            // 序列号不为“1”，且序列类型为空，提示必填字段提示
            boolean noMainProFlag = (proSeqObj instanceof String) && !"1".equals(String.valueOf(proSeqObj));
            // Any other string sequence must have a type.
            if(noMainProFlag && proTypeObj == null){
                String proSeqStr = proSeqObj instanceof String ? String.valueOf(proSeqObj) : "";
                message.append(String.format(ResManager.loadKDString("工序序列分录序列“%s”，序列类型不能为空，请修改。",
                        "RouteImportPlugIn_13", "mmc-fmm-formplugin", new Object[0]), proSeqStr));
            }

            // 转出/转入工序格式，只支持4位以内的正整数
            String optionFormat = "^[1-9][0-9]{0,3}$";
            // Transfer operations must be 1 to 9999 with no leading zero: "10" passes, while "0",
            // "012" and "10000" fail. A null value becomes the text "null", which fails the
            // pattern, so the non-null test stops empty cells from raising the message.
            boolean outFormat = Pattern.matches(optionFormat, String.valueOf(outputObj));
            if(outputObj != null && !outFormat){
                message.append(String.format(ResManager.loadKDString("工序序列“%1$s”下转出工序“%2$s”不合法，请输入4位或4位以内的正整数。",
                        "RouteImportPlugIn_11", "mmc-fmm-formplugin", new Object[0]), String.valueOf(proSeqObj), String.valueOf(outputObj)));
            }
            boolean inFormat = Pattern.matches(optionFormat, String.valueOf(inputObj));
            if(inputObj != null && !inFormat){
                message.append(String.format(ResManager.loadKDString("工序序列“%1$s”下转入工序“%2$s”不合法，请输入4位或4位以内的正整数。",
                        "RouteImportPlugIn_12", "mmc-fmm-formplugin", new Object[0]), String.valueOf(proSeqObj), String.valueOf(inputObj)));
            }
            // 序列号“processseq”，格式只支持数字
            String proFormat = "^0*[1-9]\\d*$";
            // Sequence numbers must be positive integers in digits: "007" passes this pattern,
            // "0", "1a" and "-1" do not.
            boolean proFormatFlag = Pattern.matches(proFormat, String.valueOf(proSeqObj));
            if(proSeqObj != null && !proFormatFlag){
                message.append(String.format(ResManager.loadKDString("工序序列的序列号“%s”不合法，请输入正整数。",
                        "RouteImportPlugIn_9", "mmc-fmm-formplugin", new Object[0]), String.valueOf(proSeqObj)));
            }
        });
        return message.toString();
    }

    /**
     * 描述：去除工序序列分录中与上一行相同的行
     */
    public void handleProcess(Map<String, Object> sourceData) {
        // Rebuilds the sequence entry, keeping a row only when it differs from the last kept row;
        // only neighbours are compared. Example: rows A, A, B, A become A, B, A. Non-object rows
        // are dropped, the first object row is always kept, and a missing or non-array entry
        // leaves the row untouched.
        Object processListObj = sourceData.get("entryentity");
        if (processListObj instanceof JSONArray) {
            JSONArray proListArray = (JSONArray) processListObj;
            JSONArray lastProListArray = new JSONArray();
            for (int i = 0; i < proListArray.size(); i++) {
                Object rowObj = proListArray.get(i);
                if (rowObj instanceof JSONObject) {

                    JSONObject rowJsonObj = (JSONObject) JSON.toJSON(rowObj);
                    if (lastProListArray.size() == 0) {
                        lastProListArray.add(rowJsonObj);
                    } else {
                        if (checkPreRow(lastProListArray, rowJsonObj)) {
                            continue;
                        } else {
                            lastProListArray.add(rowJsonObj);
                        }
                    }
                }
            }
            sourceData.put("entryentity", lastProListArray);
        }
    }

    /**
     * 描述：判断是否与上一行相同
     */
    public boolean checkPreRow(JSONArray lastProListArray, JSONObject rowObj){
        // Parses the row into a map and compares every key except rowNum with the same key of the
        // last kept row through compareData; any mismatch returns false at once. The comparison
        // runs one way: keys that only the last row has are ignored, so {seq:"1"} repeats
        // {seq:"1", type:"A"}. A row whose only key is rowNum, or that has no keys, counts as a
        // repeat and is dropped.
        boolean resultFlag = false;
        if(rowObj == null || lastProListArray == null){
            return resultFlag;
        }
        Object lastRowObj = lastProListArray.get(lastProListArray.size() - 1);
        if (lastRowObj instanceof JSONObject) {
            JSONObject lastRowJsonObj = (JSONObject) JSON.toJSON(lastRowObj);
            Map<String,Object> rowMap = JSONObject.parseObject(rowObj.toString(), Map.class);
            boolean nullFlag = true;
            for (Map.Entry<String, Object> entry : rowMap.entrySet()) {
                String key = entry.getKey();
                // 跳过行号rowNum
                if(StringUtils.equals("rowNum", key)){
                    continue;
                }
                Object currentValue = entry.getValue();
                if(StringUtils.isNotBlank(currentValue) && nullFlag){
                    nullFlag = false;
                }
                Object lastValue = lastRowJsonObj.get(key);
                if(!compareData(currentValue, lastValue)){
                    return false;
                }
                resultFlag = true;
            }
            if(nullFlag || resultFlag){
                return true;
            }
        }
        return resultFlag;
    }

    /**
     * 描述：比较数据 是否一致
     */
    public boolean compareData(Object currentValue, Object lastValue){
        // Two nulls match, and a single null does not. Non-null values must have exactly the same
        // class and be equal, which is checked by whether a two-element HashSet collapses to one.
        // So 1 as Integer does not match 1 as Long, and "1" does not match 1.
        if(currentValue == null && lastValue == null){
            return true;
        }
        if(currentValue == null && lastValue != null){
            return false;
        }
        if(currentValue != null && lastValue == null){
            return false;
        }
        Class<?> currClass = currentValue.getClass();
        Class<?> lastClass = lastValue.getClass();
        if(currClass == lastClass){
            Set<Object> set = new HashSet<>(2);
            set.add(currentValue);
            set.add(lastValue);
            if(set.size() > 1){
                return false;
            }
            return true;
        }
        return false;
    }


    /**
     * 处理工艺路线版本信息，将版本名称转换为ID
     **/
    private void dealWithRouteVer(BeforeImportDataEventArgs e,Map<String,Object> sourceData){
        // Used by both hooks: during init the event is null, and in the per-row hook it is the
        // row's event, which decides whether convertRouteVersion may cancel.
        JSONObject matJson = sourceData.containsKey("material") ? (JSONObject) JSON.toJSON(sourceData.get("material")) : null;
        JSONObject matGroupJson = sourceData.containsKey("materialgroup") ? (JSONObject) JSON.toJSON(sourceData.get("materialgroup")) : null;
        JSONObject oldverJson = sourceData.containsKey("version") ? (JSONObject) JSON.toJSON(sourceData.get("version")) : null;
        JSONObject verJson = sourceData.containsKey("routeversion") ? (JSONObject) JSON.toJSON(sourceData.get("routeversion")) : null;
        JSONObject verRuleJson = sourceData.containsKey("routeversionrule") ? (JSONObject) JSON.toJSON(sourceData.get("routeversionrule")) : null;
        // 组织未启用版本控制时，移除版本相关字段
        if(oldverJson != null || verJson != null){
            if(!checkIsWithVersion(sourceData)){
                sourceData.remove("version");
                sourceData.remove("routeversion");
                sourceData.remove("routeversionrule");
                verJson = verRuleJson = null;
            }
        }
        convertRouteVersion(e,matJson,matGroupJson,verJson,verRuleJson);
    }

    /**
     * Builds the key prefix used in routeVerMap: the material number, else the group number, else
     * an empty string. These match the three scopes loaded by queryRouteVersionData.
     */
    private String getMatKeys(JSONObject matJson,JSONObject matGroupJson){
        return matJson == null ? (matGroupJson == null ? "" : matGroupJson.getString("number")) : matJson.getString("number");
    }

    /**
     * 转换版本名称为ID
     **/
    public void convertRouteVersion(BeforeImportDataEventArgs e ,JSONObject matJson,JSONObject matGroupJson,JSONObject verJson,JSONObject verRuleJson){
        // Acts only when the version has a name and no number. It looks up
        // "prefix-ruleNumber-name" in routeVerMap and sets the version id with importprop "id", so
        // the record is resolved by id. Example: material M001, rule R01 and name V1 look up
        // "M001-R01-V1". With an event, a missing rule or an unknown key cancels the row; without
        // one, an unknown key writes id 0. A version with neither name nor number also gets id 0,
        // and one with a number is left as typed.
        Map<String, Object> verMap = RouteConst.routeVerMap;
        if(verJson == null){
            return;
        }
        Object verNameObj = verJson.get("name");
        Object verNum = verJson.get("number");
        if(verNameObj != null && verNum == null){
            String verName = String.valueOf(verNameObj);
            // Without a rule the middle part of the key is empty, for example "M001--V1"; the
            // per-row pass rejects that case before using the lookup.
            String verRuleNum = verRuleJson == null ? "" : verRuleJson.getString("number");
            String matNum = getMatKeys(matJson,matGroupJson);
            String uniqueKey = matNum + "-" + verRuleNum + "-" + (verName == null ? "" : verName);
            DynamicObject bomVer = (DynamicObject) verMap.get(uniqueKey);
            if(e != null){
                //没有录入版本规则
                if(verRuleJson == null || StringUtils.isEmpty(verRuleNum)){
                    e.setCancel(true);
                    String strinfo = String.format(ResManager.loadKDString("工艺路线版本规则为空，无法按工艺路线版本名称导入。", "RouteImportPlugIn_6", "mmc-fmm-formplugin", new Object[0]));
                    e.addCancelMessage(0, 0, strinfo);
                    e.setFireAfterImportData(false);
                    return;
                }
                StringBuilder msg = new StringBuilder(ResManager.loadKDString("不存在", "RouteImportPlugIn_7", "mmc-fmm-formplugin", new Object[0]));
                if (matJson != null) {
                    msg.append(ResManager.loadKDString("“物料加版本号加版本规则”", "RouteImportPlugIn_8", "mmc-fmm-formplugin", new Object[0]));
                } else if(matGroupJson != null) {
                    msg.append(ResManager.loadKDString("“物料控制组加版本号加版本规则”", "RouteImportPlugIn_15", "mmc-fmm-formplugin", new Object[0]));
                }else {
                    msg.append(ResManager.loadKDString("“通用加版本号加版本规则”", "RouteImportPlugIn_16", "mmc-fmm-formplugin", new Object[0]));
                }
                if(bomVer == null){
                    e.setCancel(true);
                    msg.append(ResManager.loadKDString("对应的版本号。", "RouteImportPlugIn_17", "mmc-fmm-formplugin", new Object[0]));
                    e.addCancelMessage(0, 0, msg.toString());
                    e.setFireAfterImportData(false);
                    return;
                }
            }
            verJson.put("id", bomVer == null ? 0L : bomVer.getLong("id"));
            verJson.put("importprop", "id");
        }else if(verNameObj == null && verNum == null){
            verJson.put("id", 0L);
            verJson.put("importprop", "id");
        }
    }

    /**
     * 检验组织是否启动版本控制
     **/
    public boolean checkIsWithVersion(Map<String, Object> sourceData){
        // Finds the create org by number through the org cache and asks ProcessRouteVersionUtils
        // whether it uses route versions. A missing org cell, an empty number or an unknown org
        // gives false, and dealWithRouteVer then removes the version columns.
        boolean isVersion = false;
        JSONObject org = (JSONObject)JSON.toJSON(sourceData.get(KEY_CREATEORG));
        if(org != null){
            String orgnumber = org.getString(KEY_NUMBER);//组织编码
            if(!kd.bos.util.StringUtils.isEmpty(orgnumber)){
                DynamicObject orgDy = OrgQueryHelper.getSingleDataCacheByQFilter(new QFilter[] {new QFilter(KEY_NUMBER, "=", orgnumber)});
                if(orgDy != null){
                    isVersion = ProcessRouteVersionUtils.isRouteVsersion((Long)orgDy.getPkValue());
                }
            }
        }
        return isVersion;
    }



}
