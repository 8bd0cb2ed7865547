/*
 * Prepares spreadsheet rows for import into a formula document, and checks them both before and
 * after they become a model. initImportData runs first, once over the whole batch. It groups head
 * and child material numbers by creating-org number, then writes org and material ids into the
 * nested base-data maps in place. It then fills default yield rates and child stock-allocation
 * flags, resolves version names to version ids, and strips fields that must not be imported.
 * beforeImportData then checks and normalises each row on its own. afterImportData checks that the
 * loaded BOM's product matches the head material on the model.
 */
package kd.mmc.fmm.formplugin.programe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.sbd.utils.BOMVersionUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.business.bom.BomReplaceUtils;
import kd.mmc.fmm.common.util.ConvertUtils;
import kd.mmc.fmm.common.util.ProgrameUnit;
import kd.mmc.fmm.common.util.ProgrameVersionUtils;

public class ProgrameImportPlugin extends AbstractFormPlugin {

    /**
     * Stays null until the first beforeImportData call, which reads the setting from
     * BomReplaceUtils once; later rows handled by the same plugin instance reuse the cached value.
     */
    private Boolean advanceReplace = null;

    /**
     * 日志实例
     */
    private static final Log logger = LogFactory.getLog(ProgrameImportPlugin.class);

    /**
     * 导入初始化<p>
     * 为数据补齐必要的基础属性信息。
     *
     * @param e 参数
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // Keyed by createorg number; each set holds the head material number and every non-empty
        // child material number of that org's rows. The org lookup, stock-allocation defaults and
        // version queries below all start from this map.
        Map<String, Set<String>> orgMaterialMap = this.getAllImportMaterial(e);
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // Writes each row's org id into its createorg map and returns number-to-id; later steps
        // use the returned map to build org-scoped base-data filters.
        Map<String, Long> orgIdMap = this.setAndGetOrgId(sourceDataList, orgMaterialMap.keySet());

        // 默认良率，不传则需设置，传了就不需要设置了
        if (this.shouldSetYieldRate(sourceDataList)) {
            Map<String, List<Map<String, Object>>> orgGroupDataListMap = this.groupByOrgNumber(sourceDataList);
            // Material ids are only written into the row maps on this branch; setDefaultYieldRate
            // reads those ids back from the material maps, so this call must run first.
            Map<String, Set<Long>> headMaterialIdMap = this.setAndGetMaterialId(orgGroupDataListMap, orgMaterialMap, orgIdMap);
            this.setDefaultYieldRate(orgGroupDataListMap, headMaterialIdMap, orgIdMap);
        }
        // 默认子件是否库存调拨，不传则需设置，传了就不需要设置了
        this.setDefaultEntryIsStockAlloc(e, orgMaterialMap, orgIdMap);
        // 处理版本号的导入
        this.handleProgrameVersion(e, orgMaterialMap);
        // 移除系统字段的值
        this.removeSysFields(e);
    }

    /**
     * 根据主组织编码进行分组
     *
     * @param sourceDataList 源表数据
     * @return key：createorg.number；value：主表数据（含各分录）
     */
    private Map<String, List<Map<String, Object>>> groupByOrgNumber(List<Map<String, Object>> sourceDataList) {
        // Rows whose createorg is not a map are never placed in a group, so they get no material
        // ids and no default yield rate.
        Map<String, List<Map<String, Object>>> result = new HashMap<>(16);
        for (Map<String, Object> sourceData : sourceDataList) {
            Object createOrgObj = sourceData.get("createorg");
            if (createOrgObj instanceof Map) {
                //noinspection unchecked
                Map<String, Object> createOrgMap = (Map<String, Object>) createOrgObj;
                String orgNumber = ConvertUtils.toString(createOrgMap.get("number"));
                // Several rows with the same org number share one list, so later per-org work
                // queries once per org rather than once per row.
                List<Map<String, Object>> groupList = result.computeIfAbsent(orgNumber, k -> new ArrayList<>(10));
                groupList.add(sourceData);
            }
        }
        return result;
    }

    /**
     * 设置【主组织】字段的值
     *
     * @param sourceDataList 源数据
     * @param orgNumbers     组织编码
     * @return key：组织编码；value：组织ID
     */
    private Map<String, Long> setAndGetOrgId(List<Map<String, Object>> sourceDataList, Set<String> orgNumbers) {
        // With no org numbers, the database is not queried. The empty map makes the material-id
        // and yield steps skip all work, and every org is logged as missing in the lifecycle
        // lookup.
        if (orgNumbers.isEmpty()) {
            return Collections.emptyMap();
        }
        // 获取组织基础数据
        QFilter[] filters = {
                new QFilter("number", "in", orgNumbers),
        };
        // key：组织编码；value：组织内码
        Map<String, Long> orgIdMap = this.getNumberToIdMap("bos_org", filters);
        // No matching orgs in bos_org means no row gets an id, and callers see the same empty
        // result as for empty input.
        if (orgIdMap.isEmpty()) {
            return Collections.emptyMap();
        }

        // Every source row is touched, not only grouped ones; a createorg whose number is not in
        // the map keeps no id.
        for (Map<String, Object> sourceData : sourceDataList) {
            Object createOrgObj = sourceData.get("createorg");
            setBaseDataId(createOrgObj, orgIdMap);
        }

        return orgIdMap;
    }

    /**
     * 获取组织物料和子件物料的物料ID
     *
     * @param orgGroupDataListMap 按照组织编码分组的数据
     * @param orgMaterialMap      按组织分组的物料编码
     * @param orgIdMap            key：组织编码；value：组织ID
     * @return key：组织编码；value：表头物料ID集合
     */
    private Map<String, Set<Long>> setAndGetMaterialId(Map<String, List<Map<String, Object>>> orgGroupDataListMap,
                                                       Map<String, Set<String>> orgMaterialMap,
                                                       Map<String, Long> orgIdMap) {
        // Without any material numbers or resolved orgs there is nothing to scope a material query
        // by, so no ids are written.
        if (orgMaterialMap.isEmpty() || orgIdMap.isEmpty()) {
            return Collections.emptyMap();
        }
        // 每个组织关联各自对应的物料（主组织和子件关联的物料需是同一个组织的）
        Map<String, Set<Long>> headMaterialIdMap = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> entry : orgMaterialMap.entrySet()) {
            String orgNumber = entry.getKey();
            Long orgId = orgIdMap.get(orgNumber);
            if (orgId == null) {
                continue;
            }
            // Material numbers are resolved inside the org's base-data scope and limited to status
            // C and enable 1. A number that exists only in another org, or is disabled, is
            // therefore left without an id.
            QFilter[] filters = {
                    new QFilter("number", "in", entry.getValue()),
                    BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId),
                    new QFilter("status", "=", "C"),
                    new QFilter("enable", "=", "1"),
            };
            // key：物料编码；value：物料内码
            Map<String, Long> materialIdMap = this.getNumberToIdMap("bd_material", filters);
            // An org whose numbers all fail to resolve is skipped entirely, leaving its rows'
            // material maps untouched.
            if (materialIdMap.isEmpty()) {
                continue;
            }
            List<Map<String, Object>> sourceDataList = orgGroupDataListMap.get(orgNumber);
            if (sourceDataList == null) {
                continue;
            }
            // One lookup map serves both head and child materials, because getAllImportMaterial
            // put both kinds of number into the same per-org set.
            for (Map<String, Object> row : sourceDataList) {
                Object materialObj = row.get("material");
                // Only head material ids are collected for the return value, since yield rates are
                // looked up by head material only.
                Long materialId = this.setBaseDataId(materialObj, materialIdMap);
                if (materialId != null) {
                    Set<Long> headMaterialIds = headMaterialIdMap.computeIfAbsent(orgNumber, k -> new HashSet<>(16));
                    headMaterialIds.add(materialId);
                }
                //noinspection unchecked
                List<Map<String, Object>> entryDataList = (List<Map<String, Object>>) row.get("groupentity");
                if (entryDataList == null) {
                    continue;
                }
                // Child materials get their ids written in place, but they are not added to the
                // returned sets.
                for (Map<String, Object> entryRow : entryDataList) {
                    Object entryMaterialObj = entryRow.get("entrymaterial");
                    this.setBaseDataId(entryMaterialObj, materialIdMap);
                }
            }
        }
        return headMaterialIdMap;
    }

    /**
     * 设置基础资料的id
     *
     * @param baseDataObj 从Map读取的基础资料
     * @param idMap       key：number；value：内码
     * @return id
     */
    private Long setBaseDataId(Object baseDataObj, Map<String, Long> idMap) {
        Long id = null;
        // Non-map values, such as absent fields, return null and leave the row unchanged.
        if (baseDataObj instanceof Map) {
            //noinspection unchecked
            Map<String, Object> baseDataMap = (Map<String, Object>) baseDataObj;
            String number = ConvertUtils.toString(baseDataMap.get("number"));
            id = idMap.get(number);
            // An unknown number leaves any existing id key as it was, so the platform's own number
            // lookup still applies to that field.
            if (id != null) {
                baseDataMap.put("id", id);
            }
        }
        return id;
    }

    /**
     * 获取number -> id Map
     *
     * @param entityNumber 实体
     * @param filters      查询条件
     * @return key：number；value：内码
     */
    private Map<String, Long> getNumberToIdMap(String entityNumber, QFilter[] filters) {
        String selectFields = "id, number";
        Map<String, Long> idMap = new HashMap<>(16);
        // The DataSet is closed by try-with-resources even if iteration throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), entityNumber, selectFields, filters, null)) {
            for (Row row : dataSet) {
                // Column 1 is number and column 0 is id, following the select order above. If a
                // number appears twice, the later row overwrites the earlier one.
                idMap.put(row.getString(1), row.getLong(0));
            }
        }

        return idMap;
    }

    /**
     * 移除系统字段的值
     *
     * @param e 参数
     */
    private void removeSysFields(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        for (Map<String, Object> sourceData : sourceDataList) {
            //noinspection unchecked
            List<Map<String, Object>> groupEntry = (List<Map<String, Object>>) sourceData.get("groupentity");
            if (groupEntry == null) {
                continue;
            }
            // Child rows are cleaned one by one; the head row fields are not touched here.
            for (Map<String, Object> groupRow : groupEntry) {
                // 移除指定物料子件的系统字段
                for (String sysField : ProgrameUnit.NO_REPLACE_SYS_FIELDS_GROUP_ENTRY) {
                    groupRow.remove(sysField);
                }

                // A null group value becomes a string through ConvertUtils, and a blank one
                // triggers removal of every replacement-related field below.
                String replacementGroupNo = ConvertUtils.toString(groupRow.get("entryreplacegroup"));
                // 如果替代组号为空，则后续替代关系字段都不应该有值
                if (StringUtils.isBlank(replacementGroupNo)) {
                    // Without a replacement group these settings have nothing to apply to, so they
                    // are dropped before import instead of being stored.
                    groupRow.remove("reppriority");
                    groupRow.remove("entrybyratio");
                    groupRow.remove("entryrepbynum");
                    groupRow.remove("entryisreplace");
                    groupRow.remove("entryreplacestra");
                    groupRow.remove("entryreplaceratio");
                    groupRow.remove("entryreplacemethod");
                    groupRow.remove("entrygrouprepclass");
                    groupRow.remove("entrykittingrepclass");
                    groupRow.remove("entryisreplaceplanmm");
                }
                // 非联副产品按用途不能录入按比例分配生产量字段
                if (!this.isCoProductOrByProduct(groupRow)) {
                    // Prorate fields are kept only when the row's prodtype passes
                    // BomReplaceUtils.isCoProductOrByProduct; every other usage loses them.
                    groupRow.remove("entryprorate");
                    groupRow.remove("assignentryprorate");
                    groupRow.remove("unassignentryprorate");
                }
            }
        }
    }

    /**
     * 是否联副产品/副产品
     *
     * @param rowMap 行数据
     * @return true：行数据的用途为联副产品/副产品
     */
    private boolean isCoProductOrByProduct(Map<String, Object> rowMap) {
        String productionType = ConvertUtils.toString(rowMap.get("prodtype"));
        // The raw prodtype value is converted to a string first, so a missing key is passed on as
        // whatever ConvertUtils.toString yields for null.
        return BomReplaceUtils.isCoProductOrByProduct(productionType);
    }

    /**
     * 设置默认的良率
     *
     * @param orgGroupDataListMap 按照组织编码分组的数据
     * @param headMaterialIdMap   key：组织编码；value：表头物料ID集合
     * @param orgIdMap            key：组织编码；value：组织ID
     */
    private void setDefaultYieldRate(Map<String, List<Map<String, Object>>> orgGroupDataListMap,
                                     Map<String, Set<Long>> headMaterialIdMap,
                                     Map<String, Long> orgIdMap) {
        for (Map.Entry<String, List<Map<String, Object>>> entry : orgGroupDataListMap.entrySet()) {
            String orgNumber = entry.getKey();
            // Orgs with no resolved head material ids are skipped, which includes every org whose
            // materials failed the status or enable filter.
            Set<Long> materialIds = headMaterialIdMap.get(orgNumber);
            if (materialIds == null || materialIds.isEmpty()) {
                continue;
            }
            Long orgId = orgIdMap.get(orgNumber);
            // An empty result, for example when no material plan exists for these materials in the
            // org, leaves the yield values as imported.
            Map<Long, BigDecimal> yieldRateMap = this.getYieldRateMap(orgId, materialIds);
            if (yieldRateMap.isEmpty()) {
                continue;
            }

            List<Map<String, Object>> sourceDataList = entry.getValue();
            for (Map<String, Object> row : sourceDataList) {
                Object materialObj = row.get("material");
                if (materialObj instanceof Map) {
                    //noinspection unchecked
                    Map<String, Object> materialMap = (Map<String, Object>) materialObj;
                    // The id read here is the one setAndGetMaterialId wrote. A material with no
                    // resolved id yields a null key, the map lookup returns null, and the row is
                    // left alone.
                    Long materialId = ConvertUtils.toLong(materialMap.get("id"), null);
                    BigDecimal yieldRate = yieldRateMap.get(materialId);
                    if (yieldRate != null && !row.containsKey("yieldrate")) {
                        // Only matching rows that carried no yieldrate value in the source are
                        // filled.
                        row.put("yieldrate", yieldRate);
                    }
                }
            }
        }
    }

    /**
     * 是否需要设置默认的良率
     *
     * @param sourceDataList 源数据
     * @return true则需要设置
     */
    private boolean shouldSetYieldRate(List<Map<String, Object>> sourceDataList) {
        // Stops at the first row without the key; an empty list returns false, so nothing is
        // filled.
        boolean shouldSetYieldRate = false;
        for (Map<String, Object> sourceData : sourceDataList) {
            if (!sourceData.containsKey("yieldrate")) {
                shouldSetYieldRate = true;
                break;
            }
        }
        return shouldSetYieldRate;
    }

    /**
     * 根据组织ID和物料ID集合获取良率
     *
     * @param orgId       组织ID
     * @param materialIds 物料ID
     * @return key：物料ID；value：良率
     */
    private Map<Long, BigDecimal> getYieldRateMap(Long orgId, Set<Long> materialIds) {
        Map<Long, BigDecimal> yieldRateMap = new HashMap<>(16);
        String selectFields = "masterid, yield";
        // Rows come from the material plan entity in this org's base-data scope, keyed by
        // masterid, which holds the material ids passed in.
        QFilter[] filters = {
                new QFilter("masterid", "in", materialIds),
                BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", orgId),
                new QFilter("status", "=", "C"),
                new QFilter("enable", "=", "1"),
        };
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "mpdm_materialplan", selectFields, filters, null)) {
            for (Row row : dataSet) {
                // Column 0 is masterid and column 1 is yield; with several plans for one material,
                // the last one read wins.
                yieldRateMap.put(row.getLong(0), row.getBigDecimal(1));
            }
        }
        return yieldRateMap;
    }

    /**
     * 处理产品配方版本号的导入
     *
     * @param e             参数数据集
     * @param orgMaterialMap key:组织编码，value:对应组织下的物料编码集合
     */
    private void handleProgrameVersion(InitImportDataEventArgs e, Map<String, Set<String>> orgMaterialMap) {
        // 所有物料编码
        Set<String> allMatNumberSet = new HashSet<>(128);
        // Head and child material numbers from all orgs are merged, so the version and enablement
        // queries run once for the whole batch.
        orgMaterialMap.values().forEach(allMatNumberSet::addAll);
        // 物料是否启用版本管理
        Set<String> enableVersionMaterial = this.queryEnableVersionMaterial(allMatNumberSet);
        // 组织是否启用产品配方版本号管理
        Set<String> enableVersionOrg = this.queryEnableVersionOrg(orgMaterialMap.keySet());

        // 获取产品配方默认的版本规则
        DynamicObject defaultProgrameVersionRule = BOMVersionUtil.getDefaultVersionRule("C");
        // eg：key:<物料编码-版本规则编码-版本号>，value：版本ID
        Map<String, Long> programeVersionMap = this.queryVersionMap(allMatNumberSet, defaultProgrameVersionRule, "C");
        // 获取BOM默认的版本规则
        DynamicObject defaultBomVersionRule = BOMVersionUtil.getDefaultVersionRule("A");
        // eg：key:<物料编码-版本规则编码-版本号>，value：版本ID
        Map<String, Long> bomVersionMap = this.queryVersionMap(allMatNumberSet, defaultBomVersionRule, "A");

        // The loop uses an index because cancel messages are addressed by source row position i,
        // and by child position j further down.
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // Each row is checked on its own; a cancel on one row does not skip later rows.
        for (int i = 0; i < sourceDataList.size(); i++) {
            Map<String, Object> sourceData = sourceDataList.get(i);

            // 主组织
            String createOrgNumber = "";
            // Missing createorg or material leaves the number as an empty string, which matches no
            // enabled org or material and builds a lookup key with an empty material part.
            @SuppressWarnings("unchecked") Map<String, Object> createOrg = (Map<String, Object>) sourceData.get("createorg");
            if (createOrg != null) {
                createOrgNumber = (String) createOrg.get("number");
            }

            // 主物料
            String headMaterialNumber = "";
            @SuppressWarnings("unchecked") Map<String, Object> headMaterial = (Map<String, Object>) sourceData.get("material");
            if (headMaterial != null) {
                headMaterialNumber = (String) headMaterial.get("number");
            }

            // 主表版本号
            @SuppressWarnings("unchecked") Map<String, Object> headVersion = (Map<String, Object>) sourceData.get("version");
            // The head version is checked only when the source supplies a version map; absent
            // versions need neither enablement nor a rule.
            if (headVersion != null) {
                // 如果产品配方未启用版本号，且物料未启用版本管理，则不允许录入版本号
                if (!enableVersionOrg.contains(createOrgNumber)
                        && !enableVersionMaterial.contains(headMaterialNumber)) {

                    // Either the org or the material being version-enabled is enough to allow a
                    // head version; only when both are off is the row cancelled.
                    e.addCancelMessage(i, 0, 0,
                            String.format(ResManager.loadKDString("组织“%1$s”未启用产品配方版本号管理，且物料“%2$s”未启用版本管理，不能录入版本号。",
                                    "ProgrameImportPlugin_0", "mmc-fmm-formplugin", new Object[0]),
                                    createOrgNumber, headMaterialNumber));
                } else if (defaultProgrameVersionRule == null) {
                    // 如果未设置产品配方默认的版本规则，则不允许录入版本号
                    e.addCancelMessage(i, 0, 0,
                            ResManager.loadKDString("未设置产品配方的默认版本规则，不能录入版本号。",
                                    "ProgrameImportPlugin_1", "mmc-fmm-formplugin", new Object[0]));
                } else {
                    String headVersionName = (String) headVersion.get("name");
                    // 版本号编码
                    String headVersionNumber = (String) headVersion.get("number");

                    // 如果版本号名称录入了但是版本号没录入
                    if (StringUtils.isNotEmpty(headVersionName) && StringUtils.isEmpty(headVersionNumber)) {
                        // Lookup happens only when a name is given and the number is empty. A row
                        // with a version number keeps it for the platform's normal number lookup.
                        String verRuleNumber = defaultProgrameVersionRule.getString("number");
                        // key:物料编码-规则编码-版本号
                        String uniqueKey = headMaterialNumber + "-" + verRuleNumber + "-" + headVersionName;
                        // The map holds only versions of the default formula rule, so a name saved
                        // under any other rule is not found and the row is cancelled.
                        Long versionId = programeVersionMap.get(uniqueKey);
                        // 如果没有找到版本号，则不允许导入
                        if (versionId == null) {
                            e.addCancelMessage(i, 0, 0, ResManager.loadKDString("根据产品编码、产品配方默认版本规则未找到对应的版本号。", "ProgrameImportPlugin_2", "mmc-fmm-formplugin", new Object[0]));
                        } else {
                            // 否则，则更新importprop和id（赋值id），eg:importprop：id，id:111
                            headVersion.put("importprop", "id");
                            // Setting importprop to id makes the import match the version by the
                            // id written here rather than by number or name.
                            headVersion.put("id", versionId);
                        }
                    }
                }
            }

            // 分录表版本号
            @SuppressWarnings("unchecked") List<Map<String, Object>> groupEntry = (List<Map<String, Object>>) sourceData.get("groupentity");
            // A missing groupentity is treated as zero child rows.
            int groupEntrySize = groupEntry == null ? 0 : groupEntry.size();
            for (int j = 0; j < groupEntrySize; j++) {
                Map<String, Object> row = groupEntry.get(j);

                // 子件物料
                String entryMaterialNumber = "";
                @SuppressWarnings("unchecked") Map<String, Object> entryMaterial = (Map<String, Object>) row.get("entrymaterial");
                if (entryMaterial != null) {
                    entryMaterialNumber = (String) entryMaterial.get("number");
                }
                @SuppressWarnings("unchecked") Map<String, Object> entryVersion = (Map<String, Object>) row.get("entryversion");
                // Children without a version map are skipped before the rule check, so a missing
                // BOM default rule only cancels rows that actually carry a version.
                if (entryVersion == null) {
                    continue;
                }

                // 如果未设置BOM默认的版本规则，则不允许录入版本号
                if (defaultBomVersionRule == null) {
                    // Child versions are checked against the BOM default rule only, with no org or
                    // material enablement test like the head has.
                    e.addCancelMessage(i, j, 0,
                            ResManager.loadKDString("未设置BOM的默认版本规则，不能录入版本号。",
                                    "ProgrameImportPlugin_4", "mmc-fmm-formplugin", new Object[0]));
                    continue;
                }

                // 子件BOM版本号
                String entryVersionName = (String) entryVersion.get("name");
                // 版本号编码
                String entryVersionNumber = (String) entryVersion.get("number");

                // 如果版本号名称录入了但是版本号没录入
                if (StringUtils.isNotEmpty(entryVersionName) && StringUtils.isEmpty(entryVersionNumber)) {
                    // This is the same resolution as the head version, but it uses the BOM rule
                    // number and bomVersionMap.
                    String verRuleNumber = defaultBomVersionRule.getString("number");
                    // key:物料编码-规则编码-版本号
                    String uniqueKey = entryMaterialNumber + "-" + verRuleNumber + "-" + entryVersionName;
                    // For example, child material M2, BOM rule B01 and name V2 look up M2-B01-V2.
                    Long versionId = bomVersionMap.get(uniqueKey);
                    // 如果没有找到版本号，则不允许导入
                    if (versionId == null) {
                        e.addCancelMessage(i, j, 0,
                                ResManager.loadKDString("根据物料编码、BOM默认版本规则未找到对应的版本号。",
                                        "ProgrameImportPlugin_3", "mmc-fmm-formplugin", new Object[0]));
                    } else {
                        // 否则，则更新importprop和id（赋值id），eg:importprop：id，id:111
                        entryVersion.put("importprop", "id");
                        entryVersion.put("id", versionId);
                    }
                }
            }
        }
    }

    /**
     * 查询版本号
     *
     * @param allMatNumberSet     产品配方单/bom单上所有物料编码集合
     * @param defaultVersionRule  默认版本规则
     * @param versionType         版本号类型
     * @return key:<物料编码-版本规则编码-版本号>，  value:版本号ID
     */
    private Map<String, Long> queryVersionMap(Set<String> allMatNumberSet, DynamicObject defaultVersionRule, String versionType) {
        // Without a default rule, an empty map is returned, so every name-only lookup using it
        // fails; callers have already cancelled those rows before getting here.
        Map<String, Long> versionMap = new HashMap<>(allMatNumberSet.size());
        // Callers pass the same type code to getDefaultVersionRule and to this query, so the rule
        // and the version type always belong together.
        if (defaultVersionRule == null) {
            return versionMap;
        }

        // 所有版本号数据
        QFilter[] filters = {
                new QFilter("material.number", "in", allMatNumberSet),
                new QFilter("type", "=", versionType),
                new QFilter("bomversionrule", "=", defaultVersionRule.getPkValue()),
                new QFilter("status", "=", "C"),
                new QFilter("enable", "=", "1")
        };
        String selectFields = "id, number, name, bomversionrule.number verRuleNum, material.id matId, material.number matNum";
        // Only audited (status C) and enabled versions of the given type under the default rule,
        // for the batch's material numbers, are loaded.
        DynamicObjectCollection versionList = QueryServiceHelper.query("bd_bomversion_new", selectFields, filters);
        if (versionList == null || versionList.isEmpty()) {
            return versionMap;
        }
        for (DynamicObject version : versionList) {
            String matNum = version.getString("matNum");
            String verRuleNum = version.getString("verRuleNum");
            String versionName = version.getString("name");
            long versionId = version.getLong("id");
            // 物料编码-版本规则编码-版本号 唯一键
            String uniqueKey = matNum + "-" + verRuleNum + "-" + versionName;
            versionMap.put(uniqueKey, versionId);
        }
        return versionMap;
    }

    /**
     * 查询启用了版本管理的物料
     *
     * @param matNumberSet 物料编码集合
     * @return 启用了版本管理的物料编码集合
     */
    private Set<String> queryEnableVersionMaterial(Set<String> matNumberSet) {
        // bd_material is queried by number without any org filter, so a number counts as
        // version-enabled if any matching record has the flag set.
        Set<String> enableVersionMaterial = new HashSet<>(matNumberSet.size());
        // 物料数据
        QFilter[] filters = {
                new QFilter("number", "in", matNumberSet)
        };
        DynamicObjectCollection materialList = QueryServiceHelper.query("bd_material", "id, number, isenablematerialversion", filters);
        if (materialList == null || materialList.isEmpty()) {
            return enableVersionMaterial;
        }
        for (DynamicObject material : materialList) {
            String number = material.getString("number");
            // Records whose flag is false are left out, so the caller only tests whether a number
            // is in the set.
            boolean isEnableVersion = material.getBoolean("isenablematerialversion");
            if (isEnableVersion) {
                enableVersionMaterial.add(number);
            }
        }
        return enableVersionMaterial;
    }

    /**
     * 查询启用了产品配方版本号管理的组织
     * @param orgNumberSet 组织集合
     * @return 启用了产品配方版本号管理的组织集合
     */
    private Set<String> queryEnableVersionOrg(Set<String> orgNumberSet) {
        // Orgs not found in bos_org are missing from the result and count as not enabled.
        Set<String> enableVersionOrg = new HashSet<>(orgNumberSet.size());
        // 组织数据
        QFilter[] filters = {
                new QFilter("number", "in", orgNumberSet)
        };
        DynamicObjectCollection orgList = QueryServiceHelper.query("bos_org", "id, number", filters);
        if (orgList == null || orgList.isEmpty()) {
            return enableVersionOrg;
        }
        // One ProgrameVersionUtils call is made per org; its true or false answer decides whether
        // the org's number goes into the set.
        for (DynamicObject org : orgList) {
            String orgNumber = org.getString("number");
            long orgId = org.getLong("id");
            // 组织是否启用产品配方版本号管理
            boolean enableVersion = ProgrameVersionUtils.isProgrameVsersion(orgId);
            if (enableVersion) {
                enableVersionOrg.add(orgNumber);
            }
        }
        return enableVersionOrg;
    }

    /**
     * 设置默认的子件是否库存调拨
     * @param e 参数数据集
     * @param orgMaterialMap key:组织编码，value:对应组织下的物料编码集合
     * @param orgIdMap key:组织编码，value:组织id
     */
    private void setDefaultEntryIsStockAlloc(InitImportDataEventArgs e, Map<String, Set<String>> orgMaterialMap, Map<String, Long> orgIdMap) {
        // Only child rows are defaulted; the head row has no stock-allocation field in this
        // method.
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // 先校验子件是否调拨是否都录入了
        boolean containsEntryIsStockAlloc = true;
        for (Map<String, Object> sourceData : sourceDataList) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> groupEntry = (List<Map<String, Object>>) sourceData.get("groupentity");
            int groupEntrySize = groupEntry == null ? 0 : groupEntry.size();
            // The break only leaves the inner loop, but once the flag is false it stays false, so
            // later rows cannot reset it.
            for (int i = 0; i < groupEntrySize; i++) {
                Map<String, Object> row = groupEntry.get(i);
                boolean containsKey = row.containsKey("entryisstockalloc");
                if (!containsKey) {
                    containsEntryIsStockAlloc = false;
                    break;
                }
            }
        }
        // When every child row already has the key, the lifecycle query is skipped.
        if (containsEntryIsStockAlloc) {
            // 如果都录入了就不需要进行默认化了
            return;
        }

        // 物料生命周期数据
        Map<String, DynamicObject> materialMftMap = this.getAllMaterialMftInfo(orgMaterialMap, orgIdMap);

        // Rows without a createorg number cannot form the org_material key and are skipped.
        for (Map<String, Object> sourceData : sourceDataList) {
            // 主组织编码
            String headCreateOrgNumber = this.getImportBaseDataNumber(sourceData, "createorg");
            if (StringUtils.isEmpty(headCreateOrgNumber)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> groupEntry = (List<Map<String, Object>>) sourceData.get("groupentity");
            int groupEntrySize = groupEntry == null ? 0 : groupEntry.size();
            for (int i = 0; i < groupEntrySize; i++) {
                Map<String, Object> row = groupEntry.get(i);
                boolean containsKey = row.containsKey("entryisstockalloc");
                // 子件物料编码
                String entryMaterialNumber = getImportBaseDataNumber(row, "entrymaterial");
                // An explicitly supplied value is never replaced, even if it is null or false.
                if (!containsKey && StringUtils.isNotEmpty(entryMaterialNumber)) {
                    // Same format as getAllMaterialMftInfo. For example, org O1 and child material
                    // M2 give O1_M2.
                    String mapKey = String.format("%1$s_%2$s", headCreateOrgNumber, entryMaterialNumber);
                    DynamicObject materialMft = materialMftMap.get(mapKey);
                    // Materials with no audited, enabled lifecycle record in that org keep the key
                    // absent and take the form's own default.
                    if (materialMft != null) {
                        boolean isStockAllot = materialMft.getBoolean("isstockallot");
                        row.put("entryisstockalloc", isStockAllot);
                    }
                }
            }
        }
    }

    /**
     * 获取物料生命周期数据
     * @param orgMaterialMap key:组织编码，value:对应组织下的物料编码集合
     * @param orgIdMap key:组织编码，value:组织id
     * @return key:组织编码_物料编码，value:物料生命周期数据
     */
    private Map<String, DynamicObject> getAllMaterialMftInfo(Map<String, Set<String>> orgMaterialMap, Map<String, Long> orgIdMap) {
        // 合并所有的组织物料数据
        Map<String, DynamicObject> materialMftMap = new HashMap<>(128);
        // One lifecycle query runs per org, because the base-data filter is org-specific.
        for (Map.Entry<String, Set<String>> entry : orgMaterialMap.entrySet()) {
            String orgNumber = entry.getKey();
            Long orgId = orgIdMap.get(orgNumber);
            // An org number with no id, or id 0, is logged and skipped, so its children get no
            // stock-allocation default.
            if (orgId == null || orgId == 0) {
                logger.error("配方引入：根据组织编码“{}”找不到对应的数据。", orgNumber);
                continue;
            }
            Set<String> materialNumberSet = entry.getValue();
            DynamicObjectCollection materialMftList = queryMaterialMftInfo(orgId, materialNumberSet);
            for (DynamicObject materialMft : materialMftList) {
                // Records are keyed by org number plus material number, matching the source rows,
                // which only carry numbers.
                String materialNumber = materialMft.getString("masterid.number");
                String mapKey = String.format("%1$s_%2$s", orgNumber, materialNumber);
                materialMftMap.put(mapKey, materialMft);
            }
        }
        return materialMftMap;
    }

    /**
     * 获取物料生命周期数据
     * @param orgId 组织id
     * @param materialNumberSet 组织下的物料编码集合
     * @return 物料生命周期数据
     */
    private DynamicObjectCollection queryMaterialMftInfo(Long orgId, Set<String> materialNumberSet) {
        // Status C and enable 1 limit the result to audited, enabled lifecycle records visible to
        // the org.
        QFilter[] filters = {
                BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", orgId),
                new QFilter("masterid.number", "in", materialNumberSet),
                new QFilter("status", "=", "C"),
                new QFilter("enable", "=", "1")
        };
        String selectFields = "id, masterid, masterid.number, createorg, createorg.number, isstockallot";
        return QueryServiceHelper.query("bd_materialmftinfo", selectFields, filters);
    }

    /**
     * 获取所有导入数据的物料编码
     * @param e 参数
     * @return key:组织编码，value:对应组织下的物料编码集合
     */
    private Map<String, Set<String>> getAllImportMaterial(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();

        // Only rows with both a createorg number and a head material number are added to the map.
        Map<String, Set<String>> orgMaterialMap = new HashMap<>(sourceDataList.size());
        for (Map<String, Object> sourceData : sourceDataList) {
            // 主组织编码
            String headCreateOrgNumber = this.getImportBaseDataNumber(sourceData, "createorg");
            if (StringUtils.isEmpty(headCreateOrgNumber)) {
                continue;
            }
            // 主物料编码
            String headMaterialNumber = this.getImportBaseDataNumber(sourceData, "material");
            if (StringUtils.isEmpty(headMaterialNumber)) {
                continue;
            }

            // Head and child numbers go into one set per org; later per-org queries resolve them
            // together.
            Set<String> materialNumberSet = orgMaterialMap.computeIfAbsent(headCreateOrgNumber, v -> new HashSet<>(128));
            materialNumberSet.add(headMaterialNumber);

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> groupEntry = (List<Map<String, Object>>) sourceData.get("groupentity");
            int groupEntrySize = groupEntry == null ? 0 : groupEntry.size();
            for (int i = 0; i < groupEntrySize; i++) {
                Map<String, Object> row = groupEntry.get(i);

                // 子件物料编码
                String entryMaterialNumber = this.getImportBaseDataNumber(row, "entrymaterial");
                // Empty child numbers are skipped, so they never reach an IN filter.
                if (StringUtils.isNotEmpty(entryMaterialNumber)) {
                    materialNumberSet.add(entryMaterialNumber);
                }
            }
        }
        return orgMaterialMap;
    }


    /**
     * 获取excel导入的基础资料的编码
     * @param data 源数据
     * @param field 字段
     * @return 编码
     */
    private String getImportBaseDataNumber(Map<String, Object> data, String field) {
        // Returns an empty string, never null, when the field is absent or its number is empty;
        // callers test emptiness rather than null.
        String baseDataNumber = "";
        @SuppressWarnings("unchecked")
        Map<String, Object> baseData = (Map<String, Object>) data.get(field);
        if (baseData != null) {
            String number = (String) baseData.get("number");
            // A non-empty number is returned as is, without trimming.
            if (StringUtils.isNotEmpty(number)) {
                baseDataNumber = number;
            }
        }
        return baseDataNumber;
    }


    /**
     * 导入后，处理物料，校验物料与BOM是否一致
     *
     * @param e 参数数据集
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);

        // Runs on the model after the row is loaded; with no BOM there is nothing to compare, and
        // the import goes on.
        DynamicObject bom = (DynamicObject) this.getModel().getValue("bom");
        if (bom == null) {
            return;
        }

        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        // The BOM's materialid_id is compared with the head material's primary key. A null head
        // material skips the check, but any mismatch cancels this row.
        if (material != null && !Objects.equals(bom.get("materialid_id"), material.getPkValue())) {
            e.setCancel(true);
            e.addCancelMessage(0, 0,
                    ResManager.loadKDString("“产品编码”与“BOM”中的“产品编码”不一致，请调整。",
                            "ProgrameEditPlugin_35", "mmc-fmm-formplugin", new Object[0]));
        }
    }

    /**
     * Runs once per source row, before it is loaded. Each problem adds its own cancel message, and
     * the method keeps going after setCancel, so one row can report several errors.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // The replacement setting is read lazily and cached in advanceReplace, so at most one
        // lookup runs per plugin instance.
        if (advanceReplace == null) {
            advanceReplace = BomReplaceUtils.isAdvanceReplace();
        }
        Map<String, Object> sourceData = e.getSourceData();

        //noinspection unchecked
        List<Map<String, Object>> entryEntity = (List<Map<String, Object>>) sourceData.get("entryentity");
        // A missing entryentity counts as zero rows.
        int entryEntitySize = entryEntity == null ? 0 : entryEntity.size();
        for (int i = 0; i < entryEntitySize; i++) {
            Map<String, Object> row = entryEntity.get(i);

            // 【上一级工序号】、【工序号】
            String parentProcessNo = (String) row.get("parentprocessno");
            // A non-numeric parent process number cancels the row. The check only runs when a
            // value is present, so empty values are allowed.
            if (StringUtils.isNotEmpty(parentProcessNo) && !StringUtils.isNumberString(parentProcessNo)) {

                e.setCancel(true);
                e.addCancelMessage(i, 0,
                        ResManager.loadKDString("“上一级工序号”请录入整数。",
                                "ProgrameEditPlugin_28", "mmc-fmm-formplugin", new Object[0]));
            }

            // 上一级工序号等于当前工序号，则去掉上一级工序号
            String processNo = String.valueOf(row.get("processno"));
            // A parent equal to its own process number is dropped instead of rejected; for
            // example, processno 10 with parentprocessno 10 removes the parent.
            if (StringUtils.isNotEmpty(processNo) && StringUtils.isNotEmpty(parentProcessNo) && processNo.equals(parentProcessNo)) {
                row.remove("parentprocessno");
            }

        }

        //noinspection unchecked
        List<Map<String, Object>> groupEntry = (List<Map<String, Object>>) sourceData.get("groupentity");
        int groupEntrySize = groupEntry == null ? 0 : groupEntry.size();
        // Child-row checks run on their own; an error in a process row does not skip them.
        for (int i = 0; i < groupEntrySize; i++) {
            Map<String, Object> row = groupEntry.get(i);
            String replacementGroupNo = ConvertUtils.toString(row.get("entryreplacegroup"));
            // Defaults apply only to rows in a replacement group; without a group, initImportData
            // has already removed these fields.
            if (!StringUtils.isBlank(replacementGroupNo)) {
                // 是否组号 默认改为否
                if (!advanceReplace) {
                    // When the advance replacement setting is off, by-group-number replacement is
                    // always forced to false, whatever was imported.
                    row.put("entryrepbynum", Boolean.FALSE);
                }
                // 套件替换分类 默认改为A
                Object kittingrepClass = row.get("entrykittingrepclass");
                // Setting off means the class is always set to A. Setting on means A only fills a
                // missing value, so an imported class such as B is kept.
                if (kittingrepClass == null || !advanceReplace) {
                    row.put("entrykittingrepclass", "A");
                }
                // 组替代分类 默认改为A
                Object groupClass = row.get("entrygrouprepclass");
                if (groupClass == null || !advanceReplace) {
                    row.put("entrygrouprepclass", "A");
                }
            }

            // 【所有者类型】/【所有者】
            String entryOwnerType = (String) row.get("entryownertype");
            // A present but unsupported owner type, including null, becomes bos_org. When the key
            // is absent, the type stays null and the owner is kept.
            if (row.containsKey("entryownertype")) {
                if (!"bos_org".equals(entryOwnerType) && !"bd_supplier".equals(entryOwnerType) && !"bd_customer".equals(entryOwnerType)) {
                    row.put("entryownertype", "bos_org");
                }
            }
            entryOwnerType = (String) row.get("entryownertype");
            // With an org owner type the owner field is dropped from the import, so it is not
            // carried over from the source.
            if ("bos_org".equals(entryOwnerType)) {
                row.remove("entryowner");
            }

            // 【工序号】是否为空，【分配id】
            String entryProNo = (String) row.get("entryprono");
            // A process number without a group id cancels the row; a group id without a process
            // number passes.
            if (StringUtils.isNotEmpty(entryProNo)) {
                String groupId = (String) row.get("groupid");
                if (StringUtils.isEmpty(groupId)) {
                    e.setCancel(true);
                    e.addCancelMessage(i, 0,
                            ResManager.loadKDString("“工序号”不为空，请录入对应的“分配组ID”。",
                                    "ProgrameEditPlugin_29", "mmc-fmm-formplugin", new Object[0]));

                }
            }
            //noinspection unchecked
            List<Map<String, Object>> stageEntry = (List<Map<String, Object>>) row.get("stageentity");
            int stageEntrySize = stageEntry == null ? 0 : stageEntry.size();
            // Stage rows are indexed by j under child row i, so messages point at the exact stage
            // line.
            for (int j = 0; j < stageEntrySize; j++) {
                Map<String, Object> subRow = stageEntry.get(j);
                String stageSourceId = (String) subRow.get("stagesourceid");
                // Any non-empty stage source id cancels the row, so imported stage rows never
                // carry a source id.
                if (StringUtils.isNotEmpty(stageSourceId)) {
                    e.setCancel(true);
                    e.addCancelMessage(i, j,
                            ResManager.loadKDString("“来源阶梯ID”不允许导入。",
                                    "ProgrameEditPlugin_30", "mmc-fmm-formplugin", new Object[0]));
                }
            }
        }
    }
}
