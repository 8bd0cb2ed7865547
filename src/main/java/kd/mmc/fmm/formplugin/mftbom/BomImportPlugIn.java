/*
 * Checks and prepares manufacturing BOM rows while they are imported, hooking the import events of
 * a bill form. initImportData first runs one batch of lookups over the whole source list, which
 * fills the material, BOM version, BOM type, version rule and material plan caches. It then fills
 * in BOM version ids from version names and strips replacement fields from components that have no
 * replacement group. For each row, beforeImportData then rejects a row whose status is set and is
 * not "A", and runs the header, component, co-product, stepped quantity and install position
 * checks. Only if nothing was cancelled does it resolve version ids again, now with error
 * reporting, and fill in the replacement defaults. Every check reads the caches filled in
 * initImportData, so that event must run first for any lookup to find a record.
 */
package kd.mmc.fmm.formplugin.mftbom;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.business.bom.BomReplaceUtils;
import kd.mmc.fmm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.fmm.common.metrics.IntellExceBizMetricsRecord;
import kd.mmc.fmm.common.util.ConvertUtils;

/**
 * 制造BOM模板导入插件
 */

public class BomImportPlugIn extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(BomImportPlugIn.class);

    /**
     * 单据字段
     **/
    private static final String KEY_NUMBER = "number";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CREATEORG = "createorg";
    private static final String KEY_NAME = "name";
    private static final String KEY_STATUS = "status";
    private static final String KEY_MATERIALID = "materialid";
    private static final String KEY_REPBOM = "repbom";
    private static final String KEY_CONFIGCODE = "configuredcode";
    private static final String KEY_WBS = "wbs";
    private static final String KEY_REPLACEENTITY = "replaceentity";
    private static final String KEY_REPLACENONUM = "replacenonum";
    private static final String KEY_REPLACENONAME = "replacenoname";
    private static final String KEY_REPLACENOID_NEW = "newreplaceno";

    /**
     * 子单据字段
     **/
    private static final String KEY_ENTRYMATERIALID = "entrymaterialid";
    private static final String KEY_ENTRYISJUMPLEVEL = "entryisjumplevel";
    private static final String KEY_ENTRYQTYTYPE = "entryqtytype";
    private static final String KEY_ENTRYMATERIALATTR = "entrymaterialattr";
    private static final String KEY_ENTRYREPLACEPLAN = "entryreplaceplan";
    private static final String KEY_ENTRYVALIDDATE = "entryvaliddate";
    private static final String KEY_ENTRYINVALIDDATE = "entryinvaliddate";

    /**
     * 联副产品分录字段
     **/
    private static final String KEY_COPENTRYVALIDDATE = "copentryvaliddate";
    private static final String KEY_COPENTRYINVALIDDATE = "copentryinvaliddate";

    /**
     * Cache keyed by material number, holding the bd_material row (id, number, createorg, base
     * unit number under the alias unitNum, configproperties). searchData fills it only with
     * materials whose status is "C" and whose enable is "1". A material missing from this map is
     * reported by the validators as not found among audited, usable materials.
     */
    private Map<String, Object> matMap = new HashMap<>(100);//物料
    /**
     * Cache of BOM version rows keyed as material number, rule number and version name joined by
     * "-", for example material "M1", rule "R1" and name "V2" give "M1-R1-V2". convertBomVersion
     * builds the same key to turn a version name into an id.
     */
    private Map<String, Object> bomVerMap = new HashMap<>(100);//bom版本
    /**
     * Cache of BOM type rows keyed by type number. It carries isinsloc, isversion, versionrule and
     * related flags, which are read by getVerRule, entryValidate and setupValidate.
     */
    private Map<String, Object> bomTypeMap = new HashMap<>(100);//bom类型
    /**
     * Cache of version rule rows keyed by rule id. It holds only the rules referenced by BOM types
     * that have isversion set and a non-zero versionrule.
     */
    private Map<Long, Object> verRuleMap = new HashMap<>(100);//bom版本规则

    /**
     * Material plan rows keyed as org number + "_" + material number, for example "100_M1".
     * setEntryScrapRate reads the wastagerate field from them.
     */
    private Map<String, Object> matPlanInfoNumMap = new HashMap<>(64);//<组织编码_物料编码, 物料计划数据>

    /**
     * Holds the result of BomReplaceUtils.isAdvanceReplace(). Null means it has not been read yet;
     * after the first call to setDefaultValue the value is kept for the plugin's lifetime.
     */
    private Boolean advanceReplace = null;

    /**
     * Error messages keyed by the source row number. beforeImportData cancels any row whose rowNum
     * has an entry here.
     */
    private Map<Integer, String> errorMap = new HashMap<>(16);

    /**
     * Entity and operation labels attached to the two performance metric records, one for the init
     * pass and one for each before-import row.
     */
    private static final String ENTITY_NAME = "pdm_mftbom";
    private static final String OP_NUMBER_INIT = "bom_import_init";
    private static final String OP_NUMBER_BEFORE = "bom_import_before";


    /**
     * 整个数据加载完，在组织到单据之前的触发的事件（表格导入、文本导入才有的事件）
     * 记录导入初始化的性能指标
     */
    @Override
    public void initImportData(final InitImportDataEventArgs e) {
        // Receives the complete parsed source list once, before any row becomes a bill, which is
        // why the batch lookups happen here and not per row.
        List<Map<String, Object>> datalist = e.getSourceDataList();
        final IntellExceBizMetricsRecord initRecord = new IntellExceBizMetricsRecord();
        initRecord.setEntity(ENTITY_NAME);
        initRecord.setNumber(OP_NUMBER_INIT);
        initRecord.recordStartTime();
        // The null checks let an absent list count as zero rows. preSearchImportData also returns
        // early on null, so the loop below simply does not run.
        int idCount = datalist == null ? 0 : datalist.size();
        initRecord.setIdcount(String.valueOf(idCount));
        // Must run before the loop, because dealWithBomVer below reads bomTypeMap, verRuleMap and
        // bomVerMap, which this call fills.
        preSearchImportData(datalist);
        int size = datalist == null ? 0 : datalist.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> map = datalist.get(i);
            // JSON.toJSON turns each nested base-data value into a JSONObject, so that number and
            // name can be read uniformly whatever map type the importer used.
            JSONObject orgJson = (JSONObject) JSON.toJSON(map.get(KEY_CREATEORG));
            JSONObject typeJson = (JSONObject) JSON.toJSON(map.get(KEY_TYPE));
            JSONObject matJson = (JSONObject) JSON.toJSON(map.get(KEY_MATERIALID));
            JSONObject verJson = (JSONObject) JSON.toJSON(map.get("version"));//BOM版本
            JSONObject configCodeJson = (JSONObject) JSON.toJSON(map.get(KEY_CONFIGCODE));//配置标识
            Map<String, Object> auxpMap = (Map<String, Object>) map.get("auxproperty");//辅助属性
            JSONObject verRuleJson = (JSONObject) JSON.toJSON(map.get("bomversionrule"));//BOM版本规则
            JSONObject wbs = (JSONObject) JSON.toJSON(map.get(KEY_WBS));//项目结构

            // Skips a row that lacks a creating org, a BOM type or a product material. Rows after
            // it are still visited and the metrics call at the end is still reached.
            if (orgJson == null || typeJson == null || matJson == null) {
                continue;
            }

            String typeNum = typeJson.getString(KEY_NUMBER);// BOM类型
            String matNum = matJson.getString(KEY_NUMBER);// 产品编码
            // Builds a dash-joined key from type, material, auxiliary properties, replacement
            // library, configuration code, version and WBS, with "0" for each missing part. For
            // example type "T1" and material "M1" with nothing else filled in give
            // "T1-M1-0-0-0-0-0".
            String unique = typeNum + "-" + matNum;
            // dealWithAuxp returns "0" for a null map, which keeps the key's part count stable
            // when there are no auxiliary properties.
            String auxpStr = dealWithAuxp(auxpMap);// 辅助属性
            unique = unique + "-" + auxpStr;

            // Read as plain strings and not as JSON objects. A missing value becomes "", which the
            // next check then turns into "0".
            String replaceNoNum = map.get(KEY_REPLACENONUM) == null ? "" : map.get(KEY_REPLACENONUM).toString();//替代件库编码
            String replaceNoName = map.get(KEY_REPLACENONAME) == null ? "" : map.get(KEY_REPLACENONAME).toString();// 替代件库名称

            if (StringUtils.isEmpty(replaceNoNum)) {
                unique = unique + "-" + "0";
            } else {
                unique = unique + "-" + replaceNoNum;
            }

            if (configCodeJson == null) {
                unique = unique + "-" + "0";
            } else {
                // 配置编码
                String codeNum = configCodeJson.getString(KEY_NUMBER);
                unique = unique + "-" + codeNum;
            }

            if (verJson == null) {
                unique = unique + "-" + "0";
            } else {
                // 版本号
                Object numObj = verJson.get(KEY_NUMBER);
                // 版本名称
                Object nameObj = verJson.get(KEY_NAME);
                // A version number wins. Without one, the rule number plus the version name is
                // used when both exist, for example "-R1-V2". Anything else falls back to "-0".
                if (numObj != null) {
                    unique = unique + "-" + numObj;
                } else if (numObj == null && verRuleJson != null && nameObj != null) {
                    // BOM版本规则+版本名称
                    Object ruleNumObj = verRuleJson.get(KEY_NUMBER);
                    unique = unique + "-" + ruleNumObj + "-" + nameObj;
                } else {
                    unique = unique + "-" + "0";
                }
            }

            if (wbs == null) {
                unique = unique + "-" + "0";
            } else {
                // WBS编码
                Object numObj = wbs.get(KEY_NUMBER);
                // WBS名称
                Object nameObj = wbs.get(KEY_NAME);
                // WBS goes by number first and by name second. The numObj == null test in the
                // else-if is always true once the first branch has failed.
                if (numObj != null) {
                    unique = unique + "-" + numObj;
                } else if (numObj == null && nameObj != null) {
                    unique = unique + "-" + nameObj;
                } else {
                    unique = unique + "-" + "0";
                }
            }

            // 处理BOM版本
            this.dealWithBomVer(null, map);

            // Walks every row of the source list, not only the current one, removing replacement
            // fields from components whose replacement group is blank.
            removeReplacementFields(e);
        }
        // Reports elapsed time from the recorded start, labelled with the init entity and
        // operation number.
        IntellExceBizMetricsHelper.bizMetrics(initRecord.getStartTime(), initRecord.getLabels());
    }

    /**
     * 未填写替代组的组件分录，移除替代相关字段
     * @param e init事件参数
     */
    private void removeReplacementFields(InitImportDataEventArgs e) {
        // For each component entry whose entryreplacegroup is blank (null, empty or whitespace),
        // drops the replacement related keys so that the import does not set those fields. Rows
        // without an entry list, or with an empty one, are skipped.
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        for (Map<String, Object> dataMap : sourceDataList) {
            List<Map<String, Object>> entryDataList = (List<Map<String, Object>>) dataMap.get("entry");
            if (entryDataList == null || entryDataList.isEmpty()) {
                continue;
            }
            for (Map<String, Object> entryDataMap : entryDataList) {
                String replacementGroupNo = ConvertUtils.toString(entryDataMap.get("entryreplacegroup"));
                if (StringUtils.isBlank(replacementGroupNo)) {
                    entryDataMap.remove("entrybyratio");//配比项
                    entryDataMap.remove("entryrepbynum");//允许按件数替代
                    entryDataMap.remove("entryisreplace");//替代标识
                    entryDataMap.remove("entryreplaceplan");
                    entryDataMap.remove("entryreplacestra");//替代策略
                    entryDataMap.remove("reppriority");//替代优先级
                    entryDataMap.remove("entryreplaceratio");//替换比例
                    entryDataMap.remove("entryreplacemethod");//替代方式
                    entryDataMap.remove("entrygrouprepclass");//物料替代分类
                    entryDataMap.remove("entrykittingrepclass");//齐套替代分类
                    entryDataMap.remove("entryisreplaceplanmm");//最小互换标识
                }
            }
        }

    }

    //预检索数据
    private void preSearchImportData(List<Map<String, Object>> datalist) {
        // With no data, nothing is queried and all caches stay empty. Every later lookup then
        // misses, and the validators report those misses as not found.
        if (datalist == null) {
            return;
        }
        Map<String, Map<String, Set<String>>> orgReplaceMap = new HashMap<>(16);
        Set<String> matInfoSet = new HashSet<>(128);
        Set<String> typeInfoSet = new HashSet<>(16);
        // Numbers from every row and every component or co-product line are gathered into sets.
        // This deduplicates them, so each code appears once in the "in" filters of searchData.
        Set<String> orgNumberSet = new HashSet<>(16);
        int size = datalist.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> map = datalist.get(i);
            JSONObject matJson = (JSONObject) JSON.toJSON(map.get(KEY_MATERIALID));
            JSONObject typeJson = (JSONObject) JSON.toJSON(map.get(KEY_TYPE));
            JSONObject orgJson = (JSONObject) JSON.toJSON(map.get(KEY_CREATEORG));
            String org = "";
            if (matJson != null) {
                matInfoSet.add(matJson.getString(KEY_NUMBER));
            }
            // The org number feeds the bos_org query, which in turn decides which orgs' material
            // plans are loaded into matPlanInfoNumMap.
            if (orgJson != null) {
                orgNumberSet.add(orgJson.getString(KEY_NUMBER));
                org = orgJson.getString(KEY_NUMBER);
            }

            if (typeJson != null) {
                String typeNumber = typeJson.getString(KEY_NUMBER);
                typeInfoSet.add(typeNumber);
            }

            // Component and co-product materials join the product materials, so a single
            // bd_material query covers every material referenced anywhere in the import.
            Set<String> entryMatSet = getChildMatInfo(map, "entry", KEY_ENTRYMATERIALID);
            Set<String> copEntryMatSet = getChildMatInfo(map, "copentry", "copentrymaterialid");

            matInfoSet.addAll(entryMatSet);
            matInfoSet.addAll(copEntryMatSet);
        }
        // 搜索数据
        searchData(matInfoSet, typeInfoSet, orgNumberSet, orgReplaceMap);
    }

    //获取BOM单据子单据物料信息
    private Set<String> getChildMatInfo(Map<String, Object> map, String entryName, String fieldName) {
        // Returns an empty set when the entry list is absent. Lines without the material field are
        // skipped, and only the material number is collected.
        Set<String> entryMatInfoSet = new HashSet<>(100);
        JSONArray entryJsonArray = (JSONArray) JSON.toJSON(map.get(entryName));//组件/联副产品
        if (entryJsonArray == null) {
            return entryMatInfoSet;
        }
        int size = entryJsonArray.size();
        for (int i = 0; i < size; i++) {
            JSONObject entryJson = (JSONObject) entryJsonArray.get(i);

            JSONObject entryMatJson = (JSONObject) entryJson.get(fieldName);
            if (entryMatJson != null) {
                entryMatInfoSet.add(entryMatJson.getString(KEY_NUMBER));
            }
        }
        return entryMatInfoSet;
    }

    //搜索数据
    private void searchData(Set<String> matInfoSet, Set<String> typeInfoSet, Set<String> orgNumberSet, Map<String, Map<String, Set<String>>> orgReplaceMap) {
        // Runs the lookups in a fixed order: materials first, because their ids filter the version
        // and material plan queries; then versions; BOM types; the rules those types reference;
        // orgs; and finally one material plan query per org.
        Set<Long> materialIdSet = new HashSet<>(matInfoSet.size());

        // The alias unitNum is what entryValidate and copValidate read to compare an imported unit
        // with the material's base unit.
        String matField = "id,number,createorg,baseunit.number unitNum,configproperties";
        QFilter numQfilter = new QFilter("number", "in", matInfoSet);
        // The status "C" and enable "1" filters are reused for the version, BOM type and org
        // queries below.
        QFilter status = new QFilter(KEY_STATUS, "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObjectCollection matObjCol =
            QueryServiceHelper.query("bd_material", matField, new QFilter[] {numQfilter, status, enable});

        for (DynamicObject matObj : matObjCol) {
            String matNum = matObj.getString(KEY_NUMBER);
            matMap.put(matNum, matObj);
            materialIdSet.add(matObj.getLong("id"));
        }

        // When no material matched, materialIdSet is empty. No version can then be returned, and
        // every name-based version lookup later misses.
        numQfilter = new QFilter("material", "in", materialIdSet);
        numQfilter.and(new QFilter("type", "=", "A"));
        numQfilter.and(new QFilter("enable", "=", "1"));
        numQfilter.and(new QFilter(KEY_STATUS, "=", "C"));
        DynamicObjectCollection bomVerObjCol =
            QueryServiceHelper.query("bd_bomversion_new", "id,number,name,bomversionrule.number verRuleNum,"
                + "material.id matId, material.number matNum", new QFilter[] {numQfilter, status, enable});
        for (DynamicObject bomVerObj : bomVerObjCol) {
            String matNum = bomVerObj.getString("matNum");
            String verRuleNum = bomVerObj.getString("verRuleNum");
            String name = bomVerObj.getString(KEY_NAME);
            // Must match the key that convertBomVersion builds from the material number, the rule
            // number and the version name.
            String uniqueKey = matNum + "-" + verRuleNum + "-" + name;
            bomVerMap.put(uniqueKey, bomVerObj);
        }

        numQfilter = new QFilter(KEY_NUMBER, "in", typeInfoSet);
        DynamicObjectCollection bomTypeObjCol = QueryServiceHelper.query("mpdm_bomtype",
            "id,number,isinsloc,isversion,configtype,purpose,issurereplace,replaceobj,versionrule", new QFilter[] {numQfilter, status, enable});
        Set<Long> verRuleIdSet = new HashSet<>(bomTypeObjCol.size());
        for (DynamicObject bomTypeObj : bomTypeObjCol) {
            String uniqueKey = bomTypeObj.getString(KEY_NUMBER);
            bomTypeMap.put(uniqueKey, bomTypeObj);

            // Only versioned types with a non-zero rule id contribute to the rule query.
            // getVerRule falls back to the default rule when a type's rule is not in verRuleMap.
            boolean isVer = bomTypeObj.getBoolean("isversion");
            long verRuleId = bomTypeObj.getLong("versionrule");
            if (isVer && verRuleId != 0) {
                verRuleIdSet.add(verRuleId);
            }

            String replaceObj = bomTypeObj.getString("replaceobj");
            boolean isSureReplace = bomTypeObj.getBoolean("issurereplace");
        }
        // Skips the query when no type needs a rule, so an empty "in" list is never sent.
        if (verRuleIdSet.size() > 0) {
            QFilter filter3 = new QFilter("id", "in", verRuleIdSet);
            DynamicObjectCollection verRuleCol =
                QueryServiceHelper.query("bd_bomversionrule_new", "id,number", new QFilter[] {filter3});
            for (DynamicObject ruleObj : verRuleCol) {
                verRuleMap.put(ruleObj.getLong("id"), ruleObj);
            }
        }
        QFilter orgNumQfilter = new QFilter(KEY_NUMBER, "in", orgNumberSet);
        DynamicObjectCollection orgCol =
            QueryServiceHelper.query("bos_org", "id,number", new QFilter[] {orgNumQfilter, status, enable});

        for (DynamicObject orgObj : orgCol) {
            long orgId = orgObj.getLong("id");
            String orgNum = orgObj.getString("number");
            // Runs one query per matched org. The base-data filter restricts the plans to those
            // visible to that org, and masterid limits them to the materials found above.
            QFilter materialPlanQfilter = new QFilter("masterid", "in", materialIdSet);
            QFilter orgQfilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", orgId);
            DynamicObjectCollection planColl = QueryServiceHelper.query("mpdm_materialplan", "id,masterid.number mnum,wastagerate",
                new QFilter[] {materialPlanQfilter, orgQfilter});
            if (planColl == null || planColl.isEmpty()) {
                continue;
            } else {
                for (DynamicObject plan : planColl) {
                    // A later plan for the same org and material overwrites an earlier one in the
                    // map.
                    matPlanInfoNumMap.put(orgNum + "_" + plan.getString("mnum"), plan);
                }
            }

        }

    }

    /**
     * 获取当前实体的type
     */
    private IDataEntityType getDataEntityType(String entity) {
        // Tries the metadata cache first. If that yields nothing, it builds a new empty object of
        // the entity and takes its type, and it can still return null when both attempts fail.
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
        if (dataEntityType == null) {
            DynamicObject dynamicObj = BusinessDataServiceHelper.newDynamicObject(entity);
            if (dynamicObj != null) {
                dataEntityType = dynamicObj.getDataEntityType();
            }
        }
        return dataEntityType;
    }


    /**
     * 校验元数据字段是否有别名
     */
    private boolean checkMetaFieldTable(IDataEntityType dataEntityType, String numberField) {
        // Returns true only when the property exists and has a non-empty alias. A missing property
        // gives an empty alias and therefore false.
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        IDataEntityProperty property = properties.get(numberField);
        String alias = "";
        if (property != null) {
            alias = property.getAlias();
        }
        if (StringUtils.isNotEmpty(alias)) {
            return true;
        }
        return false;
    }


    /**
     * 根据替代件库查询实体信息
     */
    private Map<String, DynamicObject> queryEntityInfo(Set<String> replaceNoEntitySet, Map<String, Set<String>> bomTypeReplaceMap) {
        // Turns replacement entity ids into entity object rows, then fans each row out to every
        // BOM type listed for that id. For example, id "E1" with types {"T1","T2"} maps both T1
        // and T2 to E1's row. An empty id set returns an empty map without querying.
        Map<String, DynamicObject> entityMap = new HashMap<>(4);
        if (replaceNoEntitySet.isEmpty()) {
            return entityMap;
        }
        QFilter entityFilter = new QFilter("id", "in", replaceNoEntitySet);
        DynamicObjectCollection entityObjects =
            QueryServiceHelper.query("bos_entityobject", "id,number,name,modeltype", new QFilter[] {entityFilter});
        for (DynamicObject entityObj : entityObjects) {
            String replacePk = entityObj.getString("id");
            // An entity id with no BOM types recorded contributes nothing to the result.
            Set<String> bomTypes = bomTypeReplaceMap.get(replacePk);
            if (bomTypes == null || bomTypes.isEmpty()) {
                continue;
            }
            for (String bomType : bomTypes) {
                entityMap.put(bomType, entityObj);
            }
        }
        return entityMap;
    }

    /**
     * 处理 辅助属性
     */
    public String dealWithAuxp(Map<String, Object> auxpMap) {
        // Concatenates key and value for every auxiliary property with no separator, so {"color":
        // {"number": "RED"}} gives "colorRED". The order follows the map's iteration order. A null
        // map gives "0", while an empty map gives "".
        String auxpStr = "";
        if (auxpMap == null) {
            return "0";
        }
        Iterator<Map.Entry<String, Object>> mapItem = auxpMap.entrySet().iterator();
        while (mapItem.hasNext()) {
            Map.Entry<String, Object> entry = mapItem.next();
            String keyStr = entry.getKey();
            String value = "";
            // 处理下拉
            if (entry.getValue() instanceof Map) {
                value = String.valueOf(((Map<String, Object>) entry.getValue()).get(KEY_NUMBER));
            } else {
                // 处理文本框、数字框
                value = (String) entry.getValue();
            }
            String auxpTmp = keyStr + value;
            if ("".equals(auxpStr)) {
                auxpStr = auxpTmp;
            } else {
                auxpStr = auxpStr + auxpTmp;
            }
        }
        return auxpStr;
    }

    @Override
    public void registerListener(EventObject e) {
        // Only delegates to the base class.
        super.registerListener(e);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only delegates to the base class.
        super.beforeItemClick(evt);
    }

    /**
     * 导入前触发的事件
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Called once for each imported bill row after initImportData. Cancelling the event skips
        // the row, and the messages added here are shown against it.
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        IntellExceBizMetricsRecord beforeRecord = new IntellExceBizMetricsRecord();
        beforeRecord.setEntity(ENTITY_NAME);
        beforeRecord.setNumber(OP_NUMBER_BEFORE);
        beforeRecord.recordStartTime();

        // 组件分录行数
        List<Map<String, Object>> entryList = (List<Map<String, Object>>) sourceData.get("entry");
        // The number of component lines is recorded as the metric's item count, and an absent
        // entry list counts as 0.
        int entryCount = entryList == null ? 0 : entryList.size();
        // 设置处理记录数
        beforeRecord.setIdcount(String.valueOf(entryCount));
        // 按行号取已记录的错误信息
        if (sourceData.get("rowNum") != null) {
            // The row number is cast to Integer, so it is assumed to be an integer value when
            // present.
            int rowNum = (Integer) sourceData.get("rowNum");
            String errorMsg = this.errorMap.get(rowNum);
            if (errorMsg != null) {
                e.setCancel(true);
                e.addCancelMessage(0, 0, errorMsg);
                e.setFireAfterImportData(false);
            }
        }

        // String.valueOf(null) yields "null", so the null case is tested on the raw value. Only a
        // missing status or "A" passes, and the message names the staging state as the only one
        // allowed.
        String status = String.valueOf(sourceData.get(KEY_STATUS));
        if (sourceData.get(KEY_STATUS) == null || "A".equals(status)) {

        } else {
            e.setCancel(true);
            String strinfo = String.format(ResManager.loadKDString("只能导入“暂存”状态的数据。", "BomImportPlugIn_3", "mmc-fmm-formplugin", new Object[0]));
            e.addCancelMessage(0, 0, strinfo);
            e.setFireAfterImportData(false);
        }
        // 校验数据
        this.validate(e, sourceData);

        // Any cancellation stops the row before version ids are written and defaults are filled,
        // and also before the metric is reported.
        if (e.isCancel()) {
            return;
        }
        // 处理BOM版本
        this.dealWithBomVer(e, sourceData);
        // 设置默认值
        setDefaultValue(sourceData);

        IntellExceBizMetricsHelper.bizMetrics(beforeRecord.getStartTime(), beforeRecord.getLabels());
    }

    /**
     * Acts only on component entries that have a replacement group, the counterpart of
     * removeReplacementFields for entries that lack one.
     */
    private void setDefaultValue(Map<String, Object> dataMap) {
        if (this.advanceReplace == null) {
            // Read lazily and cached, so the setting is looked up once however many rows are
            // imported.
            this.advanceReplace = BomReplaceUtils.isAdvanceReplace();
        }

        List<Map<String, Object>> entryDataList = (List<Map<String, Object>>) dataMap.get("entry");
        if (entryDataList == null || entryDataList.isEmpty()) {
            return;
        }

        for (Map<String, Object> entryDataMap : entryDataList) {
            String replacementGroupNo = ConvertUtils.toString(entryDataMap.get("entryreplacegroup"));
            if (StringUtils.isBlank(replacementGroupNo)) {
                continue;
            }

            // With advanced replacement off, "replace by count" is forced off and both replacement
            // classes below are forced to "A", whatever the file contains.
            if (!this.advanceReplace) {
                entryDataMap.put("entryrepbynum", Boolean.FALSE);
            }

            Object kittingrepClass = entryDataMap.get("entrykittingrepclass");
            // With advanced replacement on, a missing class defaults to "A" and an imported value
            // is kept. For example, an imported "B" stays "B" when the setting is on and becomes
            // "A" when it is off.
            if (kittingrepClass == null || !this.advanceReplace) {
                kittingrepClass = "A";
                entryDataMap.put("entrykittingrepclass", kittingrepClass);
            }

            Object groupClass = entryDataMap.get("entrygrouprepclass");
            if (groupClass == null || !this.advanceReplace) {
                groupClass = "A";
                entryDataMap.put("entrygrouprepclass", groupClass);
            }

            // The minimum interchange flag is cleared whenever the group replacement class ends up
            // as anything other than "A".
            if (!"A".equals(groupClass)) {
                entryDataMap.put("entryisreplaceplanmm", Boolean.FALSE);
            }
        }
    }

    /**
     * 查询BOM版本规则
     */
    private JSONObject getVerRule(Map<String, Object> sourceData) {
        // Chooses the version rule in three steps. A rule given in the row wins; otherwise the BOM
        // type's cached rule is used; otherwise the default rule (isdefault "1") is loaded from
        // cache. The result is a JSONObject holding only the rule number, or null if none is
        // found.
        JSONObject typeJson = (JSONObject) JSON.toJSON(sourceData.get(KEY_TYPE));
        JSONObject verRuleJson = (JSONObject) JSON.toJSON(sourceData.get("bomversionrule"));
        if (verRuleJson != null) {
            return verRuleJson;
        }
        // Callers reach this point only after the BOM type has been checked to be non-null, which
        // this getString call relies on.
        String bomTypeNum = typeJson.getString(KEY_NUMBER);
        Map<String, Object> typeMap = this.bomTypeMap;
        DynamicObject bomTypeObj = (DynamicObject) typeMap.get(bomTypeNum);
        DynamicObject verRuleObj = null;
        long verRuleId = 0L;
        if (bomTypeObj != null && bomTypeObj.containsProperty("versionrule")) {
            verRuleId = bomTypeObj.getLong("versionrule");
            verRuleObj = (DynamicObject) verRuleMap.get(verRuleId);
        }

        // Covers a type that is not versioned, a type with no rule, and a rule missing from
        // verRuleMap. In all of these the default rule is used.
        if (verRuleObj == null || verRuleId == 0L) {
            verRuleObj = BusinessDataServiceHelper.loadSingleFromCache("bd_bomversionrule_new", new QFilter[] {new QFilter("isdefault", "=", "1")});
        }
        if (verRuleObj != null) {
            verRuleJson = new JSONObject();
            verRuleJson.put(KEY_NUMBER, verRuleObj.getString(KEY_NUMBER));
            return verRuleJson;
        }
        return null;
    }

    /**
     * 处理BOM版本
     */
    private void dealWithBomVer(BeforeImportDataEventArgs e, Map<String, Object> sourceData) {
        // Resolves version names to ids for the product, then for each component line and each
        // co-product line. All of them use the single rule chosen for the row.
        JSONObject matJson = (JSONObject) JSON.toJSON(sourceData.get(KEY_MATERIALID));
        JSONObject verJson = (JSONObject) JSON.toJSON(sourceData.get("version"));
        JSONObject orgJson = (JSONObject) JSON.toJSON(sourceData.get(KEY_CREATEORG));
        // 查询BOM版本规则
        JSONObject verRuleJson = this.getVerRule(sourceData);
        // The last argument only selects the message wording: "1" product, "2" component, "3"
        // co-product.
        this.convertBomVersion(e, matJson, verJson, verRuleJson, "1");
        JSONArray entryJsonArray = (JSONArray) JSON.toJSON(sourceData.get("entry"));//组件分录
        if (entryJsonArray != null) {
            int size = entryJsonArray.size();
            for (int i = 0; i < size; i++) {
                JSONObject entryJson = (JSONObject) entryJsonArray.get(i);

                JSONObject entryMatJson = (JSONObject) entryJson.get(KEY_ENTRYMATERIALID);
                JSONObject entryVerJson = (JSONObject) entryJson.get("entryversion");

                this.convertBomVersion(e, entryMatJson, entryVerJson, verRuleJson, "2");
                // The scrap rate is defaulted only for component lines, from the creating org's
                // material plan.
                this.setEntryScrapRate(orgJson, entryJson, entryMatJson);
            }
        }
        JSONArray copEntryJsonArray = (JSONArray) JSON.toJSON(sourceData.get("copentry"));//联副产品分录
        if (copEntryJsonArray != null) {
            int size = copEntryJsonArray.size();
            for (int i = 0; i < size; i++) {
                JSONObject copEntryJson = (JSONObject) copEntryJsonArray.get(i);

                JSONObject copEntryMatJson = (JSONObject) copEntryJson.get("copentrymaterialid");
                JSONObject copEntryVerJson = (JSONObject) copEntryJson.get("copentryversion");

                this.convertBomVersion(e, copEntryMatJson, copEntryVerJson, verRuleJson, "3");
            }
        }
    }

    /**
     * 版本名称转版本id
     *
     * @param type 1：产品，2：组件，3：联副产品
     */
    public void convertBomVersion(BeforeImportDataEventArgs e, JSONObject matJson, JSONObject verJson, JSONObject verRuleJson, String type) {
        // Has three cases. If a name is given without a number, the id is looked up by material,
        // rule and name. If neither is given, id 0 is written. If a number is given, the JSON is
        // left for the importer to match as usual.
        Map<String, Object> verMap = this.bomVerMap;
        // A line with no material or no version object is left untouched.
        if ((verJson == null) || (matJson == null)) {
            return;
        }

        Object verNameObj = verJson.get(KEY_NAME);//版本名称
        Object verNum = verJson.get(KEY_NUMBER);//版本号
        if (verNameObj != null && verNum == null) {
            String verName = String.valueOf(verNameObj);
            String verRuleNum = verRuleJson == null ? "" : verRuleJson.getString(KEY_NUMBER);//BOM版本规则
            String matNum = matJson.getString(KEY_NUMBER);//产品编码

            // For example material "M1", rule "R1" and name "V2" give the key "M1-R1-V2", the same
            // form used when bomVerMap was filled.
            String uniqueKey = matNum + "-" + verRuleNum + "-" + (verName == null ? "" : verName);
            DynamicObject bomVer = (DynamicObject) verMap.get(uniqueKey);
            // Without an event (the init pass) no check runs, and an unmatched name becomes id 0.
            if (e != null) {
                if (verRuleJson == null) {
                    e.setCancel(true);
                    String strinfo = String.format(
                        ResManager.loadKDString("BOM版本规则为空，无法按BOM版本名称导入。", "BomImportPlugIn_4", "mmc-fmm-formplugin", new Object[0]));
                    e.addCancelMessage(0, 0, strinfo);
                    e.setFireAfterImportData(false);
                    return;
                } else if (StringUtils.isEmpty(verRuleNum)) {
                    e.setCancel(true);
                    String strinfo = String.format(
                        ResManager.loadKDString("BOM版本规则为空，无法按BOM版本名称导入。", "BomImportPlugIn_4", "mmc-fmm-formplugin", new Object[0]));
                    e.addCancelMessage(0, 0, strinfo);
                    e.setFireAfterImportData(false);
                    return;
                }

                // The message names the line kind, the material, the version name and the rule
                // number. It is only used if the lookup failed.
                StringBuilder msg = new StringBuilder(ResManager.loadKDString("不存在", "BomImportPlugIn_5", "mmc-fmm-formplugin", new Object[0]));
                if ("1".equals(type)) {
                    msg.append(String.format(ResManager.loadKDString("\"产品编码%1$s+版本号%2$s+版本规则%3$s\"", "BomImportPlugIn_6",
                        "mmc-fmm-formplugin", new Object[0]), matNum, verName, verRuleNum));
                } else if ("2".equals(type)) {
                    msg.append(String.format(ResManager.loadKDString("\"组件编码%1$s+版本号%2$s+版本规则%3$s\"", "BomImportPlugIn_7",
                        "mmc-fmm-formplugin", new Object[0]), matNum, verName, verRuleNum));
                } else {
                    msg.append(String.format(ResManager.loadKDString("\"联副产品%1$s+版本号%2$s+版本规则%3$s\"", "BomImportPlugIn_8",
                        "mmc-fmm-formplugin", new Object[0]), matNum, verName, verRuleNum));
                }
                if (bomVer == null) {
                    e.setCancel(true);
                    msg.append(ResManager.loadKDString("对应的版本号。", "BomImportPlugIn_9", "mmc-fmm-formplugin", new Object[0]));
                    e.addCancelMessage(0, 0, msg.toString());
                    e.setFireAfterImportData(false);
                    return;
                }
            }
            // Writes the resolved id and sets importprop to "id", so the version is matched by
            // this id and not by name or number.
            verJson.put("id", bomVer == null ? 0L : bomVer.getLong("id"));
            verJson.put("importprop", "id");
        } else if (verNameObj == null && verNum == null) {
            // 未填写版本名称与版本编码认为用户未使用版本,设置ID为0
            verJson.put("id", 0L);
            verJson.put("importprop", "id");
        }
    }

    //报废率取物料计划产品数据中的报废率参数
    private void setEntryScrapRate(JSONObject orgJson, JSONObject entryJson, JSONObject entryMatJson) {

        // Fills entryscraprate only when the line has none, taking wastagerate from the plan
        // cached for org number + "_" + material number, for example "100_M1". If either number is
        // empty, or no plan was cached, the line is left unchanged.
        if ((orgJson == null) || (entryMatJson == null)) {
            return;
        }
        Map<String, Object> matMap = this.matMap;
        String orgNum = orgJson.getString(KEY_NUMBER);
        String entryMatNum = entryMatJson.getString(KEY_NUMBER);
        if (!(orgNum == null || "".equals(orgNum)) && !(entryMatNum == null || "".equals(entryMatNum))) {
            if (entryJson.get("entryscraprate") == null) {
                Object materialPlan = matPlanInfoNumMap.get(orgNum + "_" + entryMatNum);
                if (materialPlan instanceof DynamicObject) {
                    entryJson.put("entryscraprate", ((DynamicObject) materialPlan).getBigDecimal("wastagerate"));
                }
            }
        }
    }

    /**
     * 校验
     */
    public void validate(BeforeImportDataEventArgs e, Map<String, Object> sourceData) {
        Map<String, Object> matMap = this.matMap;
        // 表头校验
        boolean headRet = headValidate(e, sourceData, matMap);
        // 组件分录校验
        JSONArray entryJsonArray = (JSONArray) JSON.toJSON(sourceData.get("entry"));//组件分录
        boolean entryRet = entryValidate(e, entryJsonArray, matMap, sourceData);
        if (!entryRet) {
            return;
        }
        // 联副产品分录
        JSONArray copEntryJsonArray = (JSONArray) JSON.toJSON(sourceData.get("copentry"));//联副产品分录
        boolean copRet = copValidate(e, copEntryJsonArray, matMap);
        if (!copRet) {
            return;
        }

    }

    /**
     * 表头校验
     */
    public boolean headValidate(BeforeImportDataEventArgs e, Map<String, Object> sourceData, Map<String, Object> matMap) {
        // Requires a BOM type and a product material, and requires that material to be in matMap.
        // It stops at the first failure and adds one message. Row and column are passed as 0,
        // which ties the message to the row as a whole.
        boolean flag = true;
        JSONObject typeObj = (JSONObject) JSON.toJSON(sourceData.get(KEY_TYPE));
        if (typeObj == null) {
            e.setCancel(true);
            String strinfo = String.format(ResManager.loadKDString("请填写bom类型。", "BomImportPlugIn_10", "mmc-fmm-formplugin", new Object[0]));
            e.addCancelMessage(0, 0, strinfo);
            e.setFireAfterImportData(false);
            flag = false;
            return flag;
        }
        JSONObject material = (JSONObject) JSON.toJSON(sourceData.get(KEY_MATERIALID));
        if (material == null) {
            e.setCancel(true);
            String strinfo = String.format(ResManager.loadKDString("请填写产品编码。", "BomImportPlugIn_41", "mmc-fmm-formplugin", new Object[0]));
            e.addCancelMessage(0, 0, strinfo);
            e.setFireAfterImportData(false);
            flag = false;
            return flag;
        }
        DynamicObject materialInfo = (DynamicObject) this.matMap.get(material.getString(KEY_NUMBER));
        JSONObject repBomJson = (JSONObject) JSON.toJSON(sourceData.get(KEY_REPBOM));
        if (materialInfo == null) {
            e.setCancel(true);
            String strinfo = String.format(ResManager.loadKDString("产品编码%s未找到审核可用的物料。", "BomImportPlugIn_43",
                "mmc-fmm-formplugin", new Object[] {material.getString(KEY_NUMBER)}));
            e.addCancelMessage(0, 0, strinfo);
            e.setFireAfterImportData(false);
            flag = false;
            return flag;
        }
        boolean iscoproduct = false;
        if (sourceData.get("iscoproduct") != null) {
            // The value is cast to boolean, so the field is assumed to arrive as a Boolean when
            // present.
            iscoproduct = (boolean) sourceData.get("iscoproduct");
        }

        JSONArray copEntryJsonArray = (JSONArray) JSON.toJSON(sourceData.get("copentry"));
        if (copEntryJsonArray == null) {
            return true;
        }
        // A row that has co-product lines is marked as co-product even when the file left the flag
        // unset or false. The flag is never cleared, even when the list is empty.
        if (!copEntryJsonArray.isEmpty() && !iscoproduct) {
            sourceData.put("iscoproduct", true);
        }

        return flag;
    }

    /**
     * 组件分录校验
     */
    public boolean entryValidate(BeforeImportDataEventArgs e, JSONArray entryJsonArray, Map<String, Object> matMap, Map<String, Object> sourceData) {
        // Checks each component line in order. Most failures cancel the row and return at once. An
        // unknown material, a stepped quantity failure or an install position failure only set
        // flag to false, so later lines are still checked and can add their own messages.
        boolean flag = true;
        if (entryJsonArray == null) {
            return flag;
        }
        JSONObject typeObj = (JSONObject) JSON.toJSON(sourceData.get(KEY_TYPE));
        if (typeObj == null) {
            e.setCancel(true);
            String strinfo = String.format(ResManager.loadKDString("请填写bom类型。", "BomImportPlugIn_10", "mmc-fmm-formplugin", new Object[0]));
            e.addCancelMessage(0, 0, strinfo);
            e.setFireAfterImportData(false);
            flag = false;
            return flag;
        }
        DynamicObject typeInfo = (DynamicObject) bomTypeMap.get(typeObj.getString(KEY_NUMBER));
        int size = entryJsonArray.size();
        for (int i = 0; i < size; i++) {
            JSONObject entryJson = (JSONObject) entryJsonArray.get(i);

            // Both row numbers default to 0 when absent. Their difference is passed as the second
            // position of the date parse message.
            Object rowNumObj = sourceData.get("rowNum");
            Object entryRowNumObj = entryJson.get("rowNum");
            int rowNum = 0;
            int entryRowNum = 0;
            if (rowNumObj != null) {
                rowNum = (int) rowNumObj;
            }
            if (entryRowNumObj != null) {
                entryRowNum = (int) entryRowNumObj;
            }
            String entryisjumplevel = String.valueOf(entryJson.get(KEY_ENTRYISJUMPLEVEL));
            String entryqtytype = String.valueOf(entryJson.get(KEY_ENTRYQTYTYPE));//用量类型
            String entrymaterialattr = String.valueOf(entryJson.get(KEY_ENTRYMATERIALATTR));
            Object entryreplaceplan = entryJson.get(KEY_ENTRYREPLACEPLAN);
            JSONArray setupentryArray = (JSONArray) entryJson.get("setupentry");//安装位置分录
            JSONObject entryMatJson = (JSONObject) entryJson.get(KEY_ENTRYMATERIALID);
            JSONObject featuretype = (JSONObject) entryJson.get("featuretype");
            String entryType = entryJson.get("entrytype") == null ? "" : entryJson.getString("entrytype");//组件类型
            // The first argument of addCancelMessage is the 1-based line index, for example the
            // third component gives 3.
            if (entryType == null || "".equals(entryType)) {
                e.setCancel(true);
                String strinfo = String.format(ResManager.loadKDString("请填写组件类型。", "BomImportPlugIn_29", "mmc-fmm-formplugin", new Object[0]));
                e.addCancelMessage(i + 1, 0, strinfo);
                e.setFireAfterImportData(false);
                flag = false;
                return flag;
            } else if ("A".equals(entryType)) {
                if (entryMatJson == null) {
                    e.setCancel(true);
                    String strinfo =
                        String.format(ResManager.loadKDString("组件类型为库存时，组件编码不能为空。", "BomImportPlugIn_35", "mmc-fmm-formplugin", new Object[0]));
                    e.addCancelMessage(i + 1, 0, strinfo);
                    e.setFireAfterImportData(false);
                    flag = false;
                    return flag;
                }
            } else if (featuretype == null) {
                e.setCancel(true);
                String strinfo = String.format(ResManager.loadKDString("组件类型为选项类时，特征类不能为空。", "BomImportPlugIn_36",
                    "mmc-fmm-formplugin", new Object[0]));
                e.addCancelMessage(i + 1, 0, strinfo);
                e.setFireAfterImportData(false);
                flag = false;
                return flag;
            }
            // The material checks below run only when a material number is present, so option
            // lines without a material skip them.
            if (entryMatJson != null && entryMatJson.getString(KEY_NUMBER) != null) {
                String entryMatNum = entryMatJson.getString(KEY_NUMBER);
                DynamicObject entryMatObj = (DynamicObject) matMap.get(entryMatNum);
                if (entryMatObj == null) {
                    e.setCancel(true);
                    String strinfo = String.format(ResManager.loadKDString("组件%s未找到审核可用的物料。", "BomImportPlugIn_42", "mmc-fmm-formplugin", new Object[] {entryMatNum}));
                    e.addCancelMessage(i + 1, 0, strinfo);
                    e.setFireAfterImportData(false);
                    flag = false;
                    // Uses continue and not return, so every component whose material is missing
                    // from matMap gets its own message.
                    continue;
                }
                String entryMatUnitNum = entryMatObj.getString("unitNum"); // 物料基本计量单位
                // 校验组件基本信息
                JSONObject entryunitJson = (JSONObject) entryJson.get("entryunit");//基本计量单位
                // 组件生效时间
                String starDateStr = entryJson.getString(KEY_ENTRYVALIDDATE);
                // 组件失效时间
                String endDateStr = entryJson.getString(KEY_ENTRYINVALIDDATE);
                // Both dates must be present to be parsed. With only one given, both stay null and
                // the order check below is skipped.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date starDate = null;
                Date endDate = null;
                try {
                    if (starDateStr != null && endDateStr != null) {
                        starDate = simpleDateFormat.parse(starDateStr);
                        endDate = simpleDateFormat.parse(endDateStr);
                    }
                } catch (ParseException ex) {
                    e.setCancel(true);
                    String strinfo = String.format(ResManager.loadKDString("日期格式转换错误。", "BomImportPlugIn_14", "mmc-fmm-formplugin", new Object[0]));
                    // For example a bill rowNum of 5 and an entry rowNum of 7 give a position of
                    // 2.
                    e.addCancelMessage(i + 1, entryRowNum - rowNum, strinfo);
                    e.setFireAfterImportData(false);
                    flag = false;
                    return flag;
                }
                // A non-null start date implies a parsed end date. Equal dates pass, because
                // after() is strict.
                if (starDate != null && starDate.after(endDate)) {
                    // 组件生效时间应小于失效时间
                    e.setCancel(true);
                    String strinfo =
                        String.format(ResManager.loadKDString("组件生效时间应小于失效时间。", "BomImportPlugIn_15", "mmc-fmm-formplugin", new Object[0]));
                    e.addCancelMessage(i + 1, 0, strinfo);
                    e.setFireAfterImportData(false);
                    flag = false;
                    return flag;
                }
                // entryisjumplevel is compared as text, so an absent flag becomes "null" and does
                // not match "true". Quantity type "C" is the stepped type, as the messages show.
                if ("C".equals(entryqtytype) && "true".equals(entryisjumplevel)) {
                    e.setCancel(true);
                    String strinfo =
                        String.format(ResManager.loadKDString("组件为跳层件，“用量类型”不能为“阶梯”。", "BomImportPlugIn_16", "mmc-fmm-formplugin", new Object[0]));
                    e.addCancelMessage(i + 1, 0, strinfo);
                    e.setFireAfterImportData(false);
                    flag = false;
                    return flag;
                }
                // Material attribute "10020" is the virtual kind named in the message. It rules
                // out a stepped quantity here and any install position lines in the next check.
                if ("C".equals(entryqtytype) && "10020".equals(entrymaterialattr)) {
                    e.setCancel(true);
                    String strinfo =
                        String.format(ResManager.loadKDString("组件“物料属性”为“虚拟”，“用量类型”不能为“阶梯”。", "BomImportPlugIn_18", "mmc-fmm-formplugin", new Object[0]));
                    e.addCancelMessage(i + 1, 0, strinfo);
                    e.setFireAfterImportData(false);
                    flag = false;
                    return flag;
                }
                if (setupentryArray != null && setupentryArray.size() > 0 && "10020".equals(entrymaterialattr)) {
                    e.setCancel(true);
                    String strinfo = String.format(ResManager.loadKDString("组件“物料属性”为“虚拟”，不能设置位置信息。", "BomImportPlugIn_19",
                        "mmc-fmm-formplugin", new Object[0]));
                    e.addCancelMessage(i + 1, 0, strinfo);
                    e.setFireAfterImportData(false);
                    flag = false;
                    return flag;
                }
                if (entryunitJson != null) {
                    String entryUnitNum = entryunitJson.getString(KEY_NUMBER);
                    // The units are compared only when both numbers are non-empty, so a missing
                    // unit on either side is accepted.
                    if (!StringUtils.isEmpty(entryMatUnitNum) && !StringUtils.isEmpty(entryUnitNum) && !entryMatUnitNum.equals(entryUnitNum)) {
                        e.setCancel(true);
                        String strinfo = String.format(
                            ResManager.loadKDString("组件%s计量单位和组件编码对应物料基本单位不匹配。", "BomImportPlugIn_20", "mmc-fmm-formplugin", new Object[] {entryMatNum}));
                        e.addCancelMessage(i + 1, 0, strinfo);
                        e.setFireAfterImportData(false);
                        flag = false;
                        return flag;
                    }
                }
                String ownerType = entryJson.getString("entryownertype");
                String issueMode = entryJson.getString("entryissuemode");
                // 组件阶梯分录校验
                JSONArray qtyEntryJsonArray = (JSONArray) entryJson.get("qtyentry");
                // The results of the stepped quantity and install position checks are not returned
                // at once. They only mark the overall result false and let the loop go on.
                if (!qtyValidate(e, qtyEntryJsonArray, entryJson)) {
                    flag = false;
                }
                // 组件安装位置分录校验
                if (!setupValidate(e, sourceData, setupentryArray)) {
                    flag = false;
                }
            }
        }
        return flag;
    }

    /**
     * 联副产品校验
     */
    public boolean copValidate(BeforeImportDataEventArgs e, JSONArray copEntryJsonArray, Map<String, Object> matMap) {
        // Reads the row from the event itself, because the creating org is needed to build the
        // per-org material key below.
        Map<String, Object> sourceData = e.getSourceData();
        boolean flag = true;
        // An absent co-product list passes. Each line must have a material number, that material
        // must be in matMap, its unit must match, and both dates must be given and in order. Every
        // failure cancels the row and returns.
        if (copEntryJsonArray == null) {
            return flag;
        }
        int size = copEntryJsonArray.size();
        for (int i = 0; i < size; i++) {
            JSONObject copEntryJson = (JSONObject) copEntryJsonArray.get(i);

            JSONObject copEntryMatJson = (JSONObject) copEntryJson.get("copentrymaterialid");
            if (copEntryMatJson == null) {
                e.setCancel(true);
                String strinfo = String.format(ResManager.loadKDString("请填写联副产品编码。", "BomImportPlugIn_22", "mmc-fmm-formplugin", new Object[0]));
                e.addCancelMessage(0, 0, strinfo);
                e.setFireAfterImportData(false);
                flag = false;
                return flag;
            }

            if (copEntryMatJson.getString(KEY_NUMBER) == null) {
                e.setCancel(true);
                String strinfo = String.format(ResManager.loadKDString("请填写联副产品编码。", "BomImportPlugIn_22", "mmc-fmm-formplugin", new Object[0]));
                e.addCancelMessage(0, 0, strinfo);
                e.setFireAfterImportData(false);
                flag = false;
                return flag;
            } else {
                String copEntryMatNum = copEntryMatJson.getString(KEY_NUMBER);
                DynamicObject copEntryMatObj = (DynamicObject) matMap.get(copEntryMatNum);
                if (copEntryMatObj == null) {
                    e.setCancel(true);
                    String strinfo = String.format(ResManager.loadKDString("不存在已审核的物料“%s”。", "BomImportPlugIn_30", "mmc-fmm-formplugin", new Object[0]),
                        copEntryMatNum);
                    e.addCancelMessage(0, 0, strinfo);
                    e.setFireAfterImportData(false);
                    flag = false;
                    return flag;
                }
                String copEntryMatUnitNum = copEntryMatObj.getString("unitNum");
                // 校验联副产品基本信息
                JSONObject copEntryunitJson = (JSONObject) copEntryJson.get("copentryunit");//基本计量单位
                JSONObject createOrg = (JSONObject) JSON.toJSON(sourceData.get(KEY_CREATEORG));
                // A missing creating org gives an empty org number.
                String createOrgNum = createOrg == null ? "" : createOrg.getString(KEY_NUMBER);
                String matInfoUnique = createOrgNum + "-" + copEntryMatNum;
                if (copEntryunitJson != null) {
                    String entryUnitNum = copEntryunitJson.getString(KEY_NUMBER);
                    // As with components, both unit numbers must be non-empty before a mismatch is
                    // reported.
                    if (!StringUtils.isEmpty(copEntryMatUnitNum) && !StringUtils.isEmpty(entryUnitNum)
                        && !copEntryMatUnitNum.equals(entryUnitNum)) {
                        e.setCancel(true);
                        String strinfo = String.format(ResManager.loadKDString("联副产品计量单位和联副产品对应物料基本单位不匹配。", "BomImportPlugIn_24",
                            "mmc-fmm-formplugin", new Object[0]));
                        e.addCancelMessage(0, 0, strinfo);
                        e.setFireAfterImportData(false);
                        flag = false;
                        return flag;
                    }
                }
                // 联副产品生效时间
                String copStarDateStr = copEntryJson.getString(KEY_COPENTRYVALIDDATE);
                // 联副产品失效时间
                String copEndDateStr = copEntryJson.getString(KEY_COPENTRYINVALIDDATE);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date starDate = null;
                Date endDate = null;
                try {
                    // Unlike component lines, both dates are required here. A missing start date
                    // is reported first, then a missing end date, and each message names the
                    // 1-based line.
                    if (copStarDateStr != null && copEndDateStr != null) {
                        starDate = simpleDateFormat.parse(copStarDateStr);
                        endDate = simpleDateFormat.parse(copEndDateStr);
                    } else if (copStarDateStr == null) {
                        e.setCancel(true);
                        String strinfo = String.format(ResManager.loadKDString("联副产品分录第%s行“生效时间”不能为空。", "BomImportPlugIn_31",
                            "mmc-fmm-formplugin", new Object[] {i + 1}));
                        e.addCancelMessage(0, 0, strinfo);
                        e.setFireAfterImportData(false);
                        flag = false;
                        return flag;
                    } else if (copEndDateStr == null) {
                        e.setCancel(true);
                        String strinfo = String.format(ResManager.loadKDString("联副产品分录第“%1$s”行“失效时间”不能为空。", "BomImportPlugIn_37",
                            "mmc-fmm-formplugin", new Object[] {i + 1}));
                        e.addCancelMessage(0, 0, strinfo);
                        e.setFireAfterImportData(false);
                        flag = false;
                        return flag;
                    }
                } catch (ParseException ex) {
                    e.setCancel(true);
                    String strinfo = String.format(ResManager.loadKDString("日期格式转换错误。", "BomImportPlugIn_14", "mmc-fmm-formplugin", new Object[0]));
                    e.addCancelMessage(0, 0, strinfo);
                    e.setFireAfterImportData(false);
                    flag = false;
                    return flag;
                }

                // The start must be strictly before the end, so equal dates are rejected here,
                // while the component check accepts them.
                if (starDate == null || starDate.compareTo(endDate) < 0) {

                } else {
                    e.setCancel(true);
                    String strinfo =
                        String.format(ResManager.loadKDString("联副产品生效时间必须小于失效时间。", "BomImportPlugIn_25", "mmc-fmm-formplugin", new Object[0]));
                    e.addCancelMessage(0, 0, strinfo);
                    e.setFireAfterImportData(false);
                    flag = false;
                    return flag;
                }
            }
        }
        return flag;
    }

    /**
     * 组件阶梯用量校验
     */
    public boolean qtyValidate(BeforeImportDataEventArgs e, JSONArray qtyEntryJsonArray, JSONObject entryJsonObj) {
        // Runs only when a component has stepped quantity lines. Such lines require quantity type
        // "C". Each range must have start < end and must not overlap any later range.
        boolean flag = true;
        // 无阶梯用量分录，无需校验
        if (qtyEntryJsonArray == null || qtyEntryJsonArray.isEmpty()) {
            return flag;
        }
        String entryQtyType = entryJsonObj.getString(KEY_ENTRYQTYTYPE);
        if (!"C".equals(entryQtyType)) {
            e.setCancel(true);
            String strinfo =
                String.format(ResManager.loadKDString("用量类型为\"阶梯\"才能导入阶梯用量。", "BomImportPlugIn_38", "mmc-fmm-formplugin", new Object[0]));
            e.addCancelMessage(0, 0, strinfo);
            e.setFireAfterImportData(false);
            return false;
        }
        int size = qtyEntryJsonArray.size();
        for (int i = 0; i < size; i++) {
            JSONObject qtyEntryJson = (JSONObject) qtyEntryJsonArray.get(i);// 注入的json数据转成qtyEntry
            int rowNum = (Integer) qtyEntryJson.get("rowNum");
            BigDecimal batchStart = qtyEntryJson.getBigDecimal("qtyentrybatchstartqty");
            BigDecimal batchEnd = qtyEntryJson.getBigDecimal("qtyentrybatchendqty");
            // A missing start or end stops the scan at this line; lines after it are not checked.
            if (batchStart == null || batchEnd == null) {
                e.setCancel(true);
                String strinfo = String.format(ResManager.loadKDString("批量开始/批量结束不能为空。", "BomImportPlugIn_39", "mmc-fmm-formplugin", new Object[0]));
                e.addCancelMessage(0, 0, strinfo);
                e.setFireAfterImportData(false);
                flag = false;
                break;
            }
            // 批量开始小于批量结束
            if (batchStart.compareTo(batchEnd) < 0) {
                // 判断后续阶梯行的批量区间有无重叠
                for (int j = i + 1; j < size; j++) {
                    JSONObject qtyEntryTmp = (JSONObject) JSON.toJSON(qtyEntryJsonArray.get(j));
                    BigDecimal batchStartTmp = qtyEntryTmp.getBigDecimal("qtyentrybatchstartqty");
                    BigDecimal batchEndTmp = qtyEntryTmp.getBigDecimal("qtyentrybatchendqty");
                    // 当前批量开始值小于后一行批量结束值，且当前批量结束值大于后一行批量开始值，即为重叠
                    if (batchStartTmp != null && batchEndTmp != null
                        && batchStart.compareTo(batchEndTmp) < 0 && batchEnd.compareTo(batchStartTmp) > 0) {
                        e.setCancel(true);
                        String strinfo =
                            String.format(ResManager.loadKDString("阶梯用量批量数据重叠。", "BomImportPlugIn_40", "mmc-fmm-formplugin", new Object[0]));
                        e.addCancelMessage(0, 0, strinfo);
                        e.setFireAfterImportData(false);
                        // The scan does not break here, so every overlapping pair adds its own
                        // message to the row.
                        flag = false;
                    }
                }
            } else {
                e.setCancel(true);
                String strinfo = String.format(ResManager.loadKDString("阶梯用量批量开始应小于批量结束。", "BomImportPlugIn_26", "mmc-fmm-formplugin", new Object[0]));
                e.addCancelMessage(0, 0, strinfo);
                e.setFireAfterImportData(false);
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * 校验BOM安装位置
     */
    public boolean setupValidate(BeforeImportDataEventArgs e, Map<String, Object> sourceData, JSONArray setupArray) {
        // An absent install position list passes. The BOM type must be cached, and a type whose
        // isinsloc is "false" rejects any non-empty install position list. An empty list is always
        // accepted.
        boolean flag = true;
        if (setupArray == null) {
            return flag;
        }
        Map<String, Object> bomTypeMap = this.bomTypeMap;
        JSONObject typeObj = (JSONObject) JSON.toJSON(sourceData.get(KEY_TYPE));
        // The type object is read without a null check. entryValidate, the only caller, has
        // already required the type before calling here.
        String bomTypeNum = typeObj.getString(KEY_NUMBER);
        // An empty bomTypeMap means no BOM type was found during initImportData, so the row is
        // rejected before a lookup is even tried.
        if (bomTypeMap.isEmpty() || bomTypeNum == null) {
            e.setCancel(true);
            String strinfo = String.format(ResManager.loadKDString("BOM类型不存在，请检查BOM类型填写是否正确。", "BomImportPlugIn_27", "mmc-fmm-formplugin", new Object[0]));
            e.addCancelMessage(0, 0, strinfo);
            e.setFireAfterImportData(false);
            return false;
        }
        DynamicObject bomTypeObj = (DynamicObject) bomTypeMap.get(bomTypeNum);
        if (bomTypeObj == null) {
            e.setCancel(true);
            String strinfo = String.format(ResManager.loadKDString("BOM类型不存在，请检查BOM类型填写是否正确。", "BomImportPlugIn_27", "mmc-fmm-formplugin", new Object[0]));
            e.addCancelMessage(0, 0, strinfo);
            e.setFireAfterImportData(false);
            return false;
        }
        String isinsloc = bomTypeObj.getString("isinsloc");
        // isinsloc is compared as its string form, so only an explicit false value blocks install
        // positions.
        if (("false".equals(isinsloc)) && (!setupArray.isEmpty())) {
            e.setCancel(true);
            String strinfo = String.format(ResManager.loadKDString("BOM类型不支持安装位置，不能导入安装位置信息。", "BomImportPlugIn_28", "mmc-fmm-formplugin", new Object[0]));
            e.addCancelMessage(0, 0, strinfo);
            e.setFireAfterImportData(false);
            return false;
        }
        return flag;
    }
}
