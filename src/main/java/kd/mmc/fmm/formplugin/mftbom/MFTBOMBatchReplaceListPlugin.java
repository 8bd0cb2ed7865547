/*
 * Validates the BOM component entries selected in a production BOM list before a batch add, reset
 * or delete of replacement plans, and supplies the pdm_mftbom entity number and tip name to the
 * base class's batch-replace flow. Entries are loaded by id and checked one at a time, each under
 * a group key built from its BOM id and replace group. Any failing entry appends a message to
 * errorSb and disqualifies its whole group. A second pass over the same rows then fills the
 * caller's entry id set and tip map for the surviving groups. The returned key set tells the
 * caller which groups to process.
 */
package kd.mmc.fmm.formplugin.mftbom;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.BillList;
import kd.mmc.fmm.business.bom.BomReplaceUtils;

/**
 * 生产BOM列表的批量替代管理插件
 */
public class MFTBOMBatchReplaceListPlugin extends BaseBatchReplaceListPlugin {

    public static final String MFTBOM_FORM = "pdm_mftbom";

    @Override
    public String getEntityNumber() {
        return MFTBOM_FORM;
    }

    @Override
    public String getEntityTipName() {
        return ResManager.loadKDString("BOM", "MFTBOMBatchReplaceListPlugin_01", "mmc-fmm-formplugin", new Object[0]);
    }

    /**
     * 根据条件选择生成Key
     *
     * @param bomEntry     BOM分录
     * @param bomRepConfig 替代配置
     * @return 由组件物料、BOM版本、辅助属性组成的Key，以“_”分隔
     */
    private String genKeysByBomEntry(DynamicObject bomEntry, DynamicObject bomRepConfig) {
        Long materialId = bomEntry.getLong("entrymaterialid");
        Long bomVersionId = 0l;
        if (bomEntry.get("entryversion") != null) {
            bomVersionId = bomEntry.getLong("entryversion");
        }
        Long bomAuxId = 0l;
        if (bomEntry.get("auxpropertyid") != null) {
            bomAuxId = bomEntry.getLong("auxpropertyid");
        }
        // The version and aux parts fall back to 0 when the field is empty or when the config's
        // entryver or auxproperties switch is off, so those parts then stop telling entries apart.
        // Example: material 100, version 5 and aux 7, with entryver on and auxproperties off,
        // gives "100_5_0".
        StringBuilder sb = new StringBuilder();
        sb.append(materialId);
        sb.append("_");
        if (bomRepConfig.getBoolean("entryver")) {
            sb.append(bomVersionId == null ? "0" : bomVersionId);
        } else {
            sb.append("0");
        }
        sb.append("_");
        if (bomRepConfig.getBoolean("auxproperties")) {
            sb.append(bomAuxId == null ? "0" : bomAuxId);
        } else {
            sb.append("0");
        }

        return sb.toString();
    }

    /**
     * 获取并检查选择的BOM分录数据
     *
     * @param pkEntryIds  前台传入的分录ID
     * @param opKey       操作key
     * @param bomTagMap   BOMKey和提示的Map
     * @param errorSb     校验错误的消息
     * @param bomentryIdSet 分录ID
     * @param optBomIdSet 组件选配且选项单选的BOM
     */
    @Override
    public Set<String> checkAndGetEntryData(Object[] pkEntryIds, String opKey, Map<String, String> bomTagMap,
                                            StringBuilder errorSb, Set<Long> bomentryIdSet, Set<Long> optBomIdSet) {
        // A null or empty array, a null first id, or a first id of 0L all count as nothing
        // selected. The user is told to show all rows, and the empty set stops the operation.
        if (pkEntryIds == null || pkEntryIds.length < 1 || pkEntryIds[0] == null || pkEntryIds[0].equals(0L)) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有选择BOM分录数据，请在列表的右上角的工具栏点击“显示全部”后再重试。", "MFTBOMBatchReplaceListPlugin_02", "mmc-fmm-formplugin", new Object[0]));
            return Collections.emptySet();
        }
        Set<Long> entryIdSet = BomReplaceUtils.convertObjToSet(pkEntryIds);
        DynamicObjectCollection coll = BomReplaceUtils.queryBomEntryById(entryIdSet);
        // If the row count differs from the number of distinct ids, the request is refused as a
        // whole and the user is asked to refresh the list.
        if (coll.size() != entryIdSet.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("检查到存在删除的BOM分录数据，请在列表刷新后重试。", "MFTBOMBatchReplaceListPlugin_03", "mmc-fmm-formplugin", new Object[0]));
            return Collections.emptySet();
        }

        //操作名称
        String opName = getOpName(opKey);
        //Key由BOM ID和替代组生成
        Set<String> bomKeySet = new HashSet<>(16);
        //Key由BOM ID和替代组生成
        Set<String> bomKeyRemoveSet = new HashSet<>(16);
        // These maps live across both loops and are handed to the FromCache helpers, so lookups in
        // the second pass reuse what the first pass gathered.
        Map<Long, DynamicObject> bomCacheMap = new HashMap<>(16);
        Map<Long, DynamicObject> materialNumberMap = new HashMap<>(16);
        // For btn_addreplace, maps each group key to the material/version/aux keys already seen in
        // that group, so two rows with the same key in one group are rejected.
        Map<String, Set<String>> repeatMaterialMap = new HashMap<>(16);

        DynamicObject bomRepConfig = getBomRepConfig();

        //组件选配且选项单选的BOM -> 已选择的分录ID
        Map<Long, Set<Long>> bomAndEntryMap = new HashMap<>(16);

        // 校验分录数据是否可用
        for (DynamicObject bomEntry : coll) {
            // bomNumber：BOM编号
            String bomNumber = BomReplaceUtils.getBomNumberFromCache(bomEntry.getLong("bomid"), bomCacheMap);
            //当前分录是第n行
            int seq = bomEntry.getInt("entryseq");
            //替代方案
            Long replacePlanId = bomEntry.getLong("entryreplaceplan");
            //分录类型
            String entrytype = bomEntry.getString("entrytype");
            //BOM ID及替代组
            Long bomId = bomEntry.getLong("bomid");
            String entryReplacegroup = bomEntry.getString("entryreplacegroup");
            // Every rejection below adds this group key to bomKeyRemoveSet and skips the row, so
            // one bad row disqualifies every selected row of the same BOM and replace group.
            String bomKeys = BomReplaceUtils.getBomKeys(bomId, entryReplacegroup);

            boolean isEnable = BomReplaceUtils.getBomIsEnableFromCache(bomEntry.getLong("bomid"), bomCacheMap);
            if (!isEnable) {
                errorSb.append(String.format(ResManager.loadKDString("BOM[%1$s]不处于可用状态，不允许进行%2$s。", "MFTBOMBatchReplaceListPlugin_04", "mmc-fmm-formplugin", new Object[0]), bomNumber, opName));
                bomKeyRemoveSet.add(bomKeys);
                continue;
            }
            // 是否是选项组件，是选项组件不支持
            if ("B".equalsIgnoreCase(entrytype)) {
                errorSb.append(String.format(ResManager.loadKDString("BOM“%1$s”对应的第“%2$s”行分录为选项类，不允许进行%3$s。",
                        "MFTBOMBatchReplaceListPlugin_05", "mmc-fmm-formplugin", new Object[0]), bomNumber, seq, opName));
                bomKeyRemoveSet.add(bomKeys);
                continue;
            }

            String materialNumber = BomReplaceUtils.getMaterialNumberFromCache(bomEntry.getLong("entrymaterialid"), materialNumberMap);
            //标记是否存在替代方案
            boolean isNullReplacePlan = BomReplaceUtils.isNullLong(replacePlanId);

            //新增
            if (StringUtils.equals(opKey, "btn_addreplace")) {
                // 存在替代方案，不允许新增
                if (!isNullReplacePlan) {
                    errorSb.append(String.format(ResManager.loadKDString("BOM“%1$s”对应的第“%2$s”行组件“%3$s”，已存在替代方案，不允许进行“%4$s”。", "MFTBOMBatchReplaceListPlugin_06", "mmc-fmm-formplugin", new Object[0]), bomNumber, seq, materialNumber, opName));
                    bomKeyRemoveSet.add(bomKeys);
                    continue;
                } else {
                    //记录组件物料Key以校验重复
                    Set<String> repeatMaterialSet = repeatMaterialMap.get(bomKeys);
                    if (repeatMaterialSet == null) {
                        repeatMaterialSet = new HashSet<>(16);
                    }
                    // Example: two rows of one group with material 100 and versions 5 and 6 give
                    // "100_5_0" and "100_6_0" when entryver is on. When it is off, both give
                    // "100_0_0", and the second row is rejected as a duplicate.
                    String bomEntryKeys = genKeysByBomEntry(bomEntry, bomRepConfig);

                    if (!repeatMaterialSet.add(bomEntryKeys)) {
                        errorSb.append(String.format(ResManager.loadKDString("BOM“%1$s”对应的第“%2$s”行组件“%3$s”，存在相同的组件物料加BOM版本加辅助属性，不允许同时进行%4$s。",
                                "MFTBOMBatchReplaceListPlugin_07", "mmc-fmm-formplugin", new Object[0]), bomNumber, seq, materialNumber, opName));
                        bomKeyRemoveSet.add(bomKeys);
                        continue;
                    } else {
                        // Putting the set back matters only the first time a group appears; later
                        // rows of the group get the same set instance from the map.
                        repeatMaterialMap.put(bomKeys, repeatMaterialSet);
                    }
                }
            } else if (StringUtils.equals(opKey, "btn_resetreplace") || StringUtils.equals(opKey, "btn_delreplace")) {
                // 不存在替代方案，不允许重新替代和删除
                if (isNullReplacePlan) {
                    errorSb.append(String.format(ResManager.loadKDString("BOM“%1$s”对应的第“%2$s”行组件“%3$s”，不存在替代方案(替代方案为空)，不允许进行%4$s。",
                            "MFTBOMBatchReplaceListPlugin_08", "mmc-fmm-formplugin", new Object[0]), bomNumber, seq, materialNumber, opName));
                    bomKeyRemoveSet.add(bomKeys);
                    continue;
                }
                // 重新替代只允许选择主物料，替代物料行不允许
                if (StringUtils.equals(opKey, "btn_resetreplace") && bomEntry.getBoolean("entryisreplace")) {
                    errorSb.append(String.format(ResManager.loadKDString("BOM“%1$s”对应的第“%2$s”行组件“%3$s”，只允许选择主物料数据进行重新替代。", "MFTBOMBatchReplaceListPlugin_09", "mmc-fmm-formplugin", new Object[0]), bomNumber, seq, materialNumber));
                    bomKeyRemoveSet.add(bomKeys);
                    continue;
                }
            }

            // 检查单选BOM的分录行数及用量是否大于0
            if (StringUtils.equals(opKey, "btn_addreplace")
                    || StringUtils.equals(opKey, "btn_resetreplace")) {
                //如果当前组件是组件选配，且类型为单选，则需要count BOM对应的分录行数是否大于1，
                // 大于1，需要提示“选项控制为单选时，只允许选择一行分录进行处理”
                if (optBomIdSet.contains(bomId)) {
                    // optBomIdSet comes from the caller. For those BOMs, the selected entry ids
                    // are gathered per BOM rather than per group, and every distinct entry after
                    // the first is rejected. Example: entries 11 and 12 of BOM 7 are selected; 11
                    // passes and 12 fails, which removes 12's group key.
                    Set<Long> bEntryIdSet = bomAndEntryMap.get(bomId);
                    if (bEntryIdSet == null) {
                        bEntryIdSet = new HashSet<>(16);
                    }
                    bEntryIdSet.add(bomEntry.getLong("entryid"));
                    bomAndEntryMap.put(bomId, bEntryIdSet);

                    if (bEntryIdSet.size() > 1) {
                        errorSb.append(String.format(ResManager.loadKDString("第“%1$s”行组件“%2$s”，BOM“%3$s”的类型为组件选配且选项控制为单选，只允许选择一行分录进行替代处理。", "MFTBOMBatchReplaceListPlugin_10", "mmc-fmm-formplugin", new Object[0]), seq, materialNumber, bomNumber));
                        bomKeyRemoveSet.add(bomKeys);
                        continue;
                    }
                }
                BigDecimal entryqtynumerator = bomEntry.getBigDecimal("entryqtynumerator");
                BigDecimal entryqtydenominator = bomEntry.getBigDecimal("entryqtydenominator");
                // The numerator and denominator must both be strictly positive. This check applies
                // only to add and reset; delete never reaches it.
                if (entryqtynumerator.compareTo(BigDecimal.ZERO) <= 0 || entryqtydenominator.compareTo(BigDecimal.ZERO) <= 0) {
                    errorSb.append(String.format(ResManager.loadKDString("BOM“%1$s”对应的第‘%2$s“行组件“%3$s”的分子或分母为0，不允许进行%4$s。", "MFTBOMBatchReplaceListPlugin_11", "mmc-fmm-formplugin", new Object[0]), bomNumber, seq, materialNumber, opName));
                    bomKeyRemoveSet.add(bomKeys);
                    continue;
                }
            }
            // A key added here can still be dropped at the end if any other row of the same group
            // fails, whether that row came before or after this one.
            bomKeySet.add(bomKeys);
        }

        // Removal waits until every row has been seen, because a group can pass on one row and
        // fail on a later one. Example: rows A and B share a key, A passes and B fails, so the key
        // is in both sets and ends up removed.
        if (!bomKeyRemoveSet.isEmpty()) {
            // 去掉不符合条件的BOM
            bomKeySet.removeAll(bomKeyRemoveSet);
        }
        // 所有的Key进行校验后，如果不为空才能进行tips的赋值
        if (!bomKeySet.isEmpty()) {
            // Collects the entry id of every row whose group survived into bomentryIdSet and
            // writes one tip per group key into bomTagMap. When a group has several rows, each put
            // overwrites the last, so the tip of the last row in query order remains.
            for (DynamicObject bomEntry : coll) {
                Long bomId = bomEntry.getLong("bomid");
                String entryReplacegroup = bomEntry.getString("entryreplacegroup");
                String bomKeys = BomReplaceUtils.getBomKeys(bomId, entryReplacegroup);
                if (bomKeySet.contains(bomKeys)) {
                    //获取bom分录ID
                    bomentryIdSet.add(bomEntry.getLong("entryid"));
                    // bom的number（业务编号）
                    String bomNumber = BomReplaceUtils.getBomNumberFromCache(bomEntry.getLong("bomid"), bomCacheMap);
                    //组件物料
                    String materialNumber = BomReplaceUtils.getMaterialNumberFromCache(bomEntry.getLong("entrymaterialid"), materialNumberMap);
                    //当前分录是第n行
                    int seq = bomEntry.getInt("entryseq");
                    bomTagMap.put(bomKeys, String.format(ResManager.loadKDString("BOM“%1$s”的第“%2$s”行组件“%3$s”。", "MFTBOMBatchReplaceListPlugin_12", "mmc-fmm-formplugin", new Object[0]), bomNumber, seq, materialNumber));
                }
            }
        }
        // Holds only the surviving group keys and is empty when no row passed; the reasons for
        // rejected rows are left in errorSb for the caller.
        return bomKeySet;
    }

    @Override
    public boolean checkSelectModelExt(BillList billList) {
        // Always returns true, whatever billList holds.
        return true;
    }

}
