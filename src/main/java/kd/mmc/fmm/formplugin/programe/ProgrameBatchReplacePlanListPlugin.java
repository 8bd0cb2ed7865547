/*
 * Checks the material entries selected in the formula list before a batch add, redo or delete of
 * replacement plans, and tells the shared batch-replace base which entries may go ahead.
 * checkSelectModelExt first requires the list to show the material entry. checkAndGetEntryData
 * then reloads the chosen entries, runs the checks for the current operation, and groups the
 * results by a key built from the formula and its replace group. Any failure appends a message to
 * errorSb and blocks the whole key, so entries that passed in a failed group are dropped too. A
 * second pass fills groupEntryIdSet and programeTagMap for the keys that remain.
 */
package kd.mmc.fmm.formplugin.programe;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.fmm.business.bom.BomReplaceUtils;
import kd.mmc.fmm.formplugin.mftbom.BaseBatchReplaceListPlugin;

/**
 * <p>
 * 产品配方列表的批量替代方案处理插件：新增替代、重新替代、替代删除前对选中的物料分录进行校验。
 * </p>
 */
public class ProgrameBatchReplacePlanListPlugin extends BaseBatchReplaceListPlugin {
    /** 界面 编码*/
    public static final String PROGRAME_FORM = "fmm_programe";
    /** 日志处理 */
    private static final Log logger = LogFactory.getLog(ProgrameBatchReplacePlanListPlugin.class);

    /**
     * <p>返回标识界面编号</p>
     *
     * @return String,界面编码
     */
    @Override
    public String getEntityNumber() {
        return PROGRAME_FORM;
    }

    /**
     * <p>返回界面的实体名称</p>
     *
     * @return String,界面名称
     */
    @Override
    public String getEntityTipName() {
        // Localised display name, also put into the entry-mode warning in checkSelectModelExt.
        return ResManager.loadKDString("产品配方", "ProgrameBatchReplacePlanListPlugin_01", "mmc-fmm-formplugin", new Object[0]);
    }

    /**
     * <p>检查分录模式是否满足要求</p>
     *
     * @param billList,列表视图对象
     * @return boolean,true: 分录模式满足要求；false：分录模式不满足要求
     */
    @Override
    public boolean checkSelectModelExt(BillList billList) {
        // Only the groupentity entry mode gives one list row per material entry; any other mode
        // shows a tip and returns false, which stops the batch operation.
        if(!"groupentity".equals(billList.getEntryEntity())){
            getView().showTipNotification(String.format(ResManager.loadKDString("%1$s维护列表的查询范围没有切换至“物料”分录，请先切换。", "ProgrameBatchReplacePlanListPlugin_02", "mmc-fmm-formplugin", new Object[0]), getEntityTipName()));
            return false;
        }
        return true;
    }

    /**
     * <p>判断key是否为空</p>
     *
     * @param proentryId,key值
     * @return boolean,true:空，false:非空
     */
    private boolean isNullStr(String proentryId){
        // Treats null, empty and "0" all as unset, so in checkAndGetEntryData only a real
        // proentryId counts as a process allocation.
        return proentryId == null || "".equals(proentryId) || "0".equals(proentryId);
    }

    /**
     * <p>根据groupEntry数据返回组合键（物料+版本+辅助属性）</p>
     *
     * @param groupEntry,产品配方分录对象
     * @param bomRepConfig,加载组合键使用开关
     * @return String,组合键
     */
    private String genKeysByGroupEntry(final DynamicObject groupEntry, final DynamicObject bomRepConfig){
        Long materialId = groupEntry.getLong("entrymaterial");
        Long versionId = 0L;
        // Version and aux property are optional; a missing one stays 0, so the key still has three
        // parts.
        if(groupEntry.get("entryversion") != null){
            versionId = groupEntry.getLong("entryversion");
        }
        Long auxId = 0L;
        if(groupEntry.get("entryauxproperty") != null){
            auxId = groupEntry.getLong("entryauxproperty");
        }

        // Builds material_version_aux and forces a part to 0 when its switch in bomRepConfig is
        // off; e.g. material 101, version 7, no aux, with entryver on and auxproperties off, gives
        // "101_7_0", so versions are compared only when the config asks for it.
        StringBuilder sb = new StringBuilder();
        sb.append(materialId);
        sb.append("_");

        if(bomRepConfig.getBoolean("entryver")){
            sb.append(versionId == null ? "0" : versionId);
        }else{
            sb.append("0");
        }

        sb.append("_");

        if(bomRepConfig.getBoolean("auxproperties")){
            sb.append(auxId == null ? "0" : auxId);
        }else{
            sb.append("0");
        }
        return sb.toString();
    }

    /**
     * <p>检查产品配方分录数据是否满足替代处理条件</p>
     *
     * @param pkEntryIds，选中记录的主键ID
     * @param opKey,当前触发的按钮
     * @param programeTagMap,返回：通过校验的分录提示信息
     * @param errorSb,返回：分录校验未通过的记录信息
     * @param groupEntryIdSet,返回：通过校验的分录主键ID
     * @param optIdSet,未使用
     * @return Set<String>,通过校验的产品配方与替代组组合键集合
     */
    @Override
    public Set<String> checkAndGetEntryData(Object[] pkEntryIds, String opKey, Map<String, String> programeTagMap, StringBuilder errorSb, Set<Long> groupEntryIdSet, Set<Long> optIdSet) {
        // 1）校验是否选中了分录
        if (pkEntryIds == null || pkEntryIds.length < 1 || pkEntryIds[0] == null || pkEntryIds[0].equals(0L)) {
            // A null or 0 first id means no entry row was selected; the message asks the user to
            // show all rows, and the empty set stops the operation.
            getView().showTipNotification(ResManager.loadKDString("您没有选择产品配方物料分录数据，请在列表的右上角的工具栏点击“显示全部”后再重试。", "ProgrameBatchReplacePlanListPlugin_03",
                    "mmc-fmm-formplugin", new Object[0]));
            return Collections.emptySet();
        }

        // 2）检测产品配方多选分录的数据完整性
        Set<Long> entryIds = BomReplaceUtils.convertObjToSet(pkEntryIds);
        DynamicObjectCollection coll = BomReplaceUtils.queryProgrameGroupEntryById(entryIds);
        // Fewer rows back than ids requested means some entries were deleted after the list
        // loaded, so the whole batch is rejected instead of running on part of the selection.
        if (coll.size() != entryIds.size()) {
            getView().showTipNotification(ResManager.loadKDString("检查到存在删除的产品配方物料分录数据，请在列表刷新后重试。", "ProgrameBatchReplacePlanListPlugin_04", "mmc-fmm-formplugin", new Object[0]));
            return Collections.emptySet();
        }

        // 3）进行数据循环处理，同时缓存相应的数据量
        String opName = getOpName(opKey);
        // bomKeySet collects keys of entries that passed and bomKeyRemoveSet collects keys of any
        // entry that failed; the two caches avoid looking up the same formula or material number
        // twice.
        Set<String> bomKeySet = new HashSet<>(16);
        Set<String> bomKeyRemoveSet = new HashSet<>(16);
        Map<Long, DynamicObject> programeCacheMap = new HashMap<>(16);
        Map<Long, DynamicObject> materialNumberMap = new HashMap<>(16);
        // For each formula-and-group key, holds the entry keys already accepted for an add, so
        // duplicates inside one group are caught.
        Map<String, Set<String>> repeatMaterialMap = new HashMap<>(16);
        // 获取加载组合键使用开关
        DynamicObject bomRepConfig = getBomRepConfig();
        // These guards make the distribution-quantity check and the BOM-expand check run once per
        // key instead of once per entry.
        Set<String> execStrSet = new HashSet<>(16);
        Set<String> execStrSet2 = new HashSet<>(16);
        // Fetched once; canBeReplacedByAllocation(processValueType) decides whether rows already
        // allocated to a process may still be replaced.
        String processValueType = BomReplaceUtils.getProcessValueType();
        for (DynamicObject groupEntry : coll) {
            // 2.1)获取重复使用的变量信息，检测未通过时记录组合键
            Long programeId = groupEntry.getLong("programeid");
            String programeNumber = BomReplaceUtils.getProgrameNumberFromCache(programeId, programeCacheMap);
            int seq = groupEntry.getInt("entryseq");
            Long replacePlanId = groupEntry.getLong("entryreplaceplan");
            String entryReplacegroup = groupEntry.getString("entryreplacegroup");
            // Key shared by every entry of one formula and replace group; each failure below
            // records it in bomKeyRemoveSet and moves on to the next entry.
            String bomKeys = BomReplaceUtils.getBomKeys(programeId, entryReplacegroup);

            // 2.2.1)进行是否启用的校验
            boolean isEnable = BomReplaceUtils.getProgrameIsEnableFromCache(programeId, programeCacheMap);
            // The enabled check applies to all three operations.
            if (!isEnable) {
                errorSb.append(String.format(ResManager.loadKDString("产品配方“%1$s”不处于可用状态，不允许进行%2$s。", "ProgrameBatchReplacePlanListPlugin_05", "mmc-fmm-formplugin", new Object[0]), programeNumber, opName));
                bomKeyRemoveSet.add(bomKeys);
                continue;
            }

            // 2.2.2)已经完成工序分配的分录不允许新增替代、重新替代
            String proentryId = groupEntry.getString("proentryId");
            if (StringUtils.equals(opKey, "btn_addreplace") || StringUtils.equals(opKey, "btn_resetreplace")) {
                // A real proentryId means the entry is allocated to a process, which blocks add
                // and redo unless the process value type allows replacing allocated rows; delete
                // skips this check and the type check.
                if (!isNullStr(proentryId)
                    && !BomReplaceUtils.canBeReplacedByAllocation(processValueType)) {
                    errorSb.append(String.format(ResManager.loadKDString("产品配方“%1$s”对应的第“%2$s”行物料信息分录已经进行了工序分配，不允许进行%3$s。", "ProgrameBatchReplacePlanListPlugin_06", "mmc-fmm-formplugin", new Object[0]),
                            programeNumber, seq, opName));
                    bomKeyRemoveSet.add(bomKeys);
                    continue;
                }

                // 2.2.4)产品类型必须是【D】材料
                String productionType = groupEntry.getString("prodtype");
                // Only product type D, shown in the message as material, may receive a
                // replacement.
                if (!"D".equals(productionType)) {
                    errorSb.append(String.format(ResManager.loadKDString("产品配方“%1$s”对应的第“%2$s”行物料信息分录产品类型不为“材料”，不允许进行%3$s。", "ProgrameBatchReplacePlanListPlugin_16", "mmc-fmm-formplugin", new Object[0]),
                            programeNumber, seq, opName));
                    bomKeyRemoveSet.add(bomKeys);
                    continue;
                }
            }

            // 2.3)替代方案字段
            String materialNumber = BomReplaceUtils.getMaterialNumberFromCache(groupEntry.getLong("entrymaterial"), materialNumberMap);
            boolean isNullReplacePlan = BomReplaceUtils.isNullLong(replacePlanId);
            // 2.3.1)新增替代
            if (StringUtils.equals(opKey, "btn_addreplace")) {
                //非空校验
                if (!isNullReplacePlan) {
                    errorSb.append(String.format(ResManager.loadKDString("产品配方“%1$s”对应的第“%2$s”行物料“%3$s”，已存在替代方案，不允许进行“%4$s”。", "ProgrameBatchReplacePlanListPlugin_07", "mmc-fmm-formplugin", new Object[0]),
                            programeNumber, seq, materialNumber, opName));
                    bomKeyRemoveSet.add(bomKeys);
                    continue;
                } else {
                    // 非重复性的检查(物料+版本号+辅助属性)
                    Set<String> repeatMaterialSet = repeatMaterialMap.get(bomKeys);
                    if (repeatMaterialSet == null) {
                        repeatMaterialSet = new HashSet<>(16);
                    }
                    String bomEntryKeys = genKeysByGroupEntry(groupEntry, bomRepConfig);
                    if (!repeatMaterialSet.add(bomEntryKeys)) {
                        errorSb.append(String.format(ResManager.loadKDString("产品配方“%1$s”对应的第“%2$s”行物料“%3$s”，存在相同的组件物料加版本加辅助属性，不允许同时进行%4$s。", "ProgrameBatchReplacePlanListPlugin_08", "mmc-fmm-formplugin", new Object[0]),
                        programeNumber, seq, materialNumber, opName));
                        bomKeyRemoveSet.add(bomKeys);
                        continue;
                    }
                    repeatMaterialMap.put(bomKeys, repeatMaterialSet);
                }
            }
            // 2.3.2)重新替代，替代删除
            else if(StringUtils.equals(opKey, "btn_resetreplace") || StringUtils.equals(opKey, "btn_delreplace")){
                // A:非空校验
                if(isNullReplacePlan){
                    errorSb.append(String.format(ResManager.loadKDString("产品配方“%1$s”对应的第“%2$s”行物料“%3$s”，不存在替代方案(替代方案为空)，不允许进行%4$s。", "ProgrameBatchReplacePlanListPlugin_09", "mmc-fmm-formplugin", new Object[0]),
                            programeNumber, seq,  materialNumber, opName));
                    bomKeyRemoveSet.add(bomKeys);
                    continue;
                }

                // B:重新替代只允许选择主物料
                if(StringUtils.equals(opKey, "btn_resetreplace")){
                    // entryisreplace marks a substitute row, and redo must start from the main
                    // material row.
                    if (groupEntry.getBoolean("entryisreplace")) {
                        errorSb.append(String.format(ResManager.loadKDString("产品配方“%1$s”对应的第“%2$s”行物料“%3$s”，只允许选择主物料数据进行重新替代。", "ProgrameBatchReplacePlanListPlugin_10", "mmc-fmm-formplugin", new Object[0]),
                                programeNumber, seq,  materialNumber));
                        bomKeyRemoveSet.add(bomKeys);
                        continue;
                    }
                }
                // 替代删除
                else {
                    // 同一组合键只检查一次：替代件存在已分配数量时不允许替代删除
                    if (execStrSet.add(bomKeys)) {
                        if(BomReplaceUtils.isExistsDistrQty(programeId, entryReplacegroup)
                            && !BomReplaceUtils.canBeReplacedByAllocation(processValueType)
                        ){
                            errorSb.append(String.format(ResManager.loadKDString("产品配方“%1$s”对应的第“%2$s”行物料“%3$s”的替代件存在已分配数量，不允许进行替代删除。", "ProgrameBatchReplacePlanListPlugin_13", "mmc-fmm-formplugin", new Object[0]),
                                    programeNumber, seq,  materialNumber));
                            bomKeyRemoveSet.add(bomKeys);
                            continue;
                        }
                    }
                }

                // 来源于BOM替代的数据不允许重新替代和替代删除
                String bomEntryId = groupEntry.getString("bomentryid");
                // An entry linked to a BOM entry, whose createtype is not A, in a group that
                // isFullFromBom reports as coming from BOM, cannot be redone or deleted here.
                if (bomEntryId != null && !"".equals(bomEntryId) && !"0".equals(bomEntryId)
                        && !"A".equals(groupEntry.getString("createtype"))
                        && BomReplaceUtils.isFullFromBom(programeId, entryReplacegroup)) {
                    errorSb.append(String.format(ResManager.loadKDString("产品配方“%1$s”对应的第“%2$s”行物料“%3$s”来源于BOM替代，不允许进行%4$s。", "ProgrameBatchReplacePlanListPlugin_14", "mmc-fmm-formplugin", new Object[0]),
                            programeNumber, seq, materialNumber, getOpName(opKey)));
                    bomKeyRemoveSet.add(bomKeys);
                    continue;
                }

                // Same once-per-key pattern for the BOM-expand check, which is skipped entirely
                // when allocation does not block replacement; a non-empty message lists the row
                // numbers involved.
                if(execStrSet2.add(bomKeys)) {
                    if (!BomReplaceUtils.canBeReplacedByAllocation(processValueType)) {
                        // 查找BOM展开分录是否存在分配数量
                        String chkNextMsg = BomReplaceUtils.checkNextBomExpandDataIsAssigned(programeId, entryReplacegroup);
                        if (!kd.bos.util.StringUtils.isEmpty(chkNextMsg)) {
                            errorSb.append(String.format(ResManager.loadKDString("产品配方“%1$s”的物料信息存在BOM展开子分录进行了分配的数据，具体行号为“%2$s”，不允许进行%3$s。", "ProgrameBatchReplacePlanListPlugin_15", "mmc-fmm-formplugin", new Object[0]),
                                    programeNumber, chkNextMsg, getOpName(opKey)));
                            bomKeyRemoveSet.add(bomKeys);
                            continue;
                        }
                    }
                }
            }

            // 2.4)新增替代、重新替代时，标准用量分子和分母都必须大于0
            if(StringUtils.equals(opKey, "btn_addreplace") || StringUtils.equals(opKey, "btn_resetreplace")) {
                BigDecimal entryqtynumerator = groupEntry.getBigDecimal("entryqtynumerator");
                BigDecimal entryqtydenominator = groupEntry.getBigDecimal("entryqtydenominator");
                if (entryqtynumerator.compareTo(BigDecimal.ZERO) <= 0 || entryqtydenominator.compareTo(BigDecimal.ZERO) <= 0) {
                    errorSb.append(String.format(ResManager.loadKDString("产品配方“%1$s”对应的第‘%2$s“行物料“%3$s”的标准用量分子或标准用量分母为0，不允许进行%4$s。", "ProgrameBatchReplacePlanListPlugin_11", "mmc-fmm-formplugin", new Object[0]),
                            programeNumber, seq, materialNumber, opName));
                    bomKeyRemoveSet.add(bomKeys);
                    continue;
                }
            }
            // 2.*)缓存组合键
            bomKeySet.add(bomKeys);
        }

        // 4.返回数据
        if(!bomKeyRemoveSet.isEmpty()){
            // Removing after the loop means one failure overrides any passes for the same key,
            // whatever the order of the entries.
            bomKeySet.removeAll(bomKeyRemoveSet);
        }

        // 记录通过校验的分录ID及提示信息
        if(!bomKeySet.isEmpty()){
            // Second pass over all rows: each entry whose key remains adds its entryid, and
            // programeTagMap keeps one message per key, with the last row visited overwriting
            // earlier ones.
            for (DynamicObject groupEntry : coll) {
                Long programeId = groupEntry.getLong("programeid");
                String entryReplacegroup = groupEntry.getString("entryreplacegroup");
                String bomKeys = BomReplaceUtils.getBomKeys(programeId, entryReplacegroup);
                if(bomKeySet.contains(bomKeys)){
                    groupEntryIdSet.add(groupEntry.getLong("entryid"));
                    String programeNumber = BomReplaceUtils.getProgrameNumberFromCache(programeId, programeCacheMap);
                    String materialNumber = BomReplaceUtils.getMaterialNumberFromCache(groupEntry.getLong("entrymaterial"), materialNumberMap);
                    int seq = groupEntry.getInt("entryseq");
                    programeTagMap.put(bomKeys, String.format(ResManager.loadKDString("产品配方“%1$s”的第“%2$s”行物料“%3$s”。", "ProgrameBatchReplacePlanListPlugin_12", "mmc-fmm-formplugin", new Object[0]),
                            programeNumber, seq, materialNumber));
                }
            }
        }
        // Returns the keys that remain; the set is empty when nothing passed, and the reasons are
        // left in errorSb.
        return bomKeySet;
    }
}
