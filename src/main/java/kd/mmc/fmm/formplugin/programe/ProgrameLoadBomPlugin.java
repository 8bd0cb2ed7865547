/*
 * Appends one row to the "groupentity" entry for each BOM child record in a JSON array and fills
 * that row's material, quantity, loss, replacement, stock and source fields from the record and
 * the caller's arguments. Replacement group numbers are renumbered so that numbers already used in
 * the document are never reused. A key for each loaded row is collected and stored in the page
 * cache under "deleteEntryId". getParentMatno and getLongId link each row to the earlier row that
 * holds its parent material.
 */
package kd.mmc.fmm.formplugin.programe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.business.bom.BomReplaceUtils;
import kd.mmc.fmm.business.programe.ProgramBusiness;
import kd.mmc.fmm.common.util.ConvertUtils;
import kd.mmc.fmm.common.util.FmmProgrameHelper;

public class ProgrameLoadBomPlugin {

    /**
     * Despite its name, this constant holds -1 and is only used as the placeholder written into
     * entryreplaceratio before the imported ratio.
     */
    private static final BigDecimal DEC_ONE = new BigDecimal("-1");
    private static final Log log = LogFactory.getLog(ProgrameLoadBomPlugin.class);
    /**
     * Eight record fields whose values, joined in this order, form the row key stored under
     * "deleteEntryId".
     */
    private static final String[] KEY_LOAD_FIELDS = new String[]{"entrymaterialId", "entryversion", "entryunit", "entryauxproperty",
            "id", "entryowner", "entry_Id", "reppriority"};

    /**
     * Rows are inserted in array order starting at index, each one directly after the previous.
     * prodtype, investproduct and createType come from the caller and override or steer the
     * per-record values as traced below.
     */
    public void insertGroupEntryData(IFormView fv, IDataModel dm, JSONArray dataArray, int index, Map<Object, DynamicObject> matMap, String loadType, String groupEntryId, String prodtype, String investproduct, String createType) {
        Set<String> jumpEntryIdSet = FmmProgrameHelper.getJumpEntry(dataArray);
        ProgramBusiness business = new ProgramBusiness();
        // Built once from the whole array before the loop, so addStageEntry can later look up each
        // row's quantity entries by its BOM entry id.
        Map<Long, Set<JSONObject>> qytMap = business.getQtyEntry(dataArray);
        Set<String> addEntryIds = new HashSet<>(dataArray.size());
        // 批量生成主键
        long[] entryIds = ID.genLongIds(dataArray.size());
        // 单据已存在的最大替换组号，-1 表示尚未获取
        int maxReplacementGroupNo = -1;
        // BOM 的主键与替换组号的映射
        Map<Long, Map<String, String>> bomReplacementNoMap = new HashMap<>(16);
        // 已存在及新增的替换组号，用于判重
        Set<String> replacementGroupNoSet = BomReplaceUtils.getAllReplacementGroupNo(dm, "groupentity");
        for (int i = 0; i < dataArray.size(); ++i) {
            JSONObject dataObj = (JSONObject) dataArray.get(i);
            // 获取行号
            int[] row = dm.appendEntryRow("groupentity", index, 1);
            // row[0] is the position of the new row; index is advanced so the next record is
            // inserted after it.
            int currentIndex = row[0];
            index++;
            // 获取新行
            DynamicObject groupEntryObj = dm.getEntryRowEntity("groupentity", currentIndex);
            // 获取主键
            long entryId = entryIds[i];
            // Keys come from the batch generated above, one per record, matched by loop position
            // i.
            dm.setValue("groupentity.id", entryId, currentIndex);
            // 提前取子项物料属性，用于设置后续值
            String entryMatAttr = String.valueOf(dataObj.get("entrymaterialattr"));
            // 用于配件、二手电芯导入判断
            String copentrytype = String.valueOf(dataObj.get("copentrytype"));
            // 导入配件或二手电芯时指定生产类型
            if ("10720".equals(copentrytype)) {
                dm.setValue("prodtype", "A", currentIndex);
                dm.setValue("investproduct", "B", currentIndex);
            } else if ("10730".equals(copentrytype)) {
                dm.setValue("prodtype", "B", currentIndex);
                dm.setValue("investproduct", "B", currentIndex);
            } else {
                // A non-empty prodtype argument overrides the record's own prodtype for every row.
                dm.setValue("prodtype", StringUtils.isEmpty(prodtype) ? dataObj.getString("prodtype") : prodtype, currentIndex);
                dm.setValue("investproduct", investproduct, currentIndex);
            }
            // getLong returns a boxed Long; unboxing it into a primitive throws
            // NullPointerException if the record has no entrymaterialId, so this field is
            // required.
            long entryMatId = dataObj.getLong("entrymaterialId");
            dm.setValue("entrymaterial", entryMatId, currentIndex);
            DynamicObject entryMatObj = matMap.get(entryMatId);
            // 物料名称
            dm.setValue("entrydesc", entryMatObj == null ? "" : entryMatObj.getString("name"), currentIndex);
            dm.setValue("entryauxproperty", dataObj.get("entryauxproperty"), currentIndex);
            dm.setValue("entryversion", dataObj.get("entryversion"), currentIndex);
            dm.setValue("entrymaterialattr", dataObj.get("entrymaterialattr"), currentIndex);
            // 单位从BOM取过来
            dm.setValue("entryunit", dataObj.get("entryunit"), currentIndex);
            // 用量类型
            String qtyType = dataObj.getString("entryqtytype");
            dm.setValue("entryqtytype", qtyType, currentIndex);
            dm.setValue("tobeassignrate", dataObj.get("entryfixscrap"), currentIndex);// 待分配固定损耗
            dm.setValue("fixscrap", dataObj.get("entryfixscrap"), currentIndex); // 固定损耗率
            dm.setValue("scraprate", dataObj.get("entryscraprate"), currentIndex); // 变动损耗率
            BigDecimal newFz = FmmProgrameHelper.getNewFz(dataObj);
            dm.setValue("entryqtynumerator", newFz, currentIndex); // 分子
            dm.setValue("entryqtydenominator", dataObj.get("entryqtydenominator"), currentIndex);
            dm.setValue("assignnumerator", newFz, currentIndex); // 分子
            dm.setValue("assigndenominator", dataObj.get("entryqtydenominator"), currentIndex);
            dm.setValue("qtydenominator", dataObj.get("entryqtydenominator"), currentIndex);//分母
            dm.setValue("entryvaliddate", dataObj.getDate("entryvaliddate"), currentIndex); // 生效日期
            dm.setValue("entryinvaliddate", dataObj.getDate("entryinvaliddate"), currentIndex); // 失效日期
            dm.setValue("entryprorate", dataObj.get("outputpercent"), currentIndex); // 产出比例
            dm.setValue("unassignentryprorate", dataObj.get("outputpercent"), currentIndex); // 待分配产出比例
            dm.setValue("bomentryid", dataObj.get("entry_Id"), currentIndex);
            // 带出子项物料的父项物料
            dm.setValue("parentmat", dataObj.get("materialId"), currentIndex);
            // 父物料所处行

            dm.setValue("parentmatno", getParentMatno(fv, dm, currentIndex), currentIndex);
            dm.setValue("entryreplaceplan", dataObj.get("entryreplaceplan"), currentIndex); // 替换方案
            Long bomId = ConvertUtils.toLong(dataObj.get("id"));
            String rawReplacementGroupNo = ConvertUtils.toString(dataObj.get("entryreplacegroup"));
            String replacementGroupNo = rawReplacementGroupNo;
            // Blank raw numbers skip renumbering and are written as they are. Example: the
            // document already uses "1" and "2" and its max is 2. BOM A's first row with raw "1"
            // finds it taken, fetches max 2 and gets the number 3 via transformReplacementNo.
            // Later rows of BOM A with raw "1" reuse that mapping. BOM B's raw "1" has its own
            // map, is still taken, and gets 4.
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(rawReplacementGroupNo)) {
                // 处理替换组号
                Map<String, String> replacementNoMap = bomReplacementNoMap.computeIfAbsent(bomId, k -> new HashMap<>(16));
                // 先检查该BOM下，该原始替换组是否已存在转换后的编号
                replacementGroupNo = replacementNoMap.get(rawReplacementGroupNo);
                if (replacementGroupNo == null) {
                    // BOM 下，该原始替换组没有转换后的编号

                    if (replacementGroupNoSet.contains(rawReplacementGroupNo)) {
                        // 原始替换组号已被占用，需要生成新的替换组号
                        if (maxReplacementGroupNo == -1) {
                            // 没有获取过单据已存在的最大替换组号，先获取下
                            maxReplacementGroupNo = BomReplaceUtils.getMaxReplacementGroupNo(dm, "groupentity");
                        }
                        // 生成一个新的替换组号
                        replacementGroupNo = BomReplaceUtils.transformReplacementNo(++maxReplacementGroupNo);
                    } else {
                        // 原始替换组号未被占用，沿用BOM上的替换组号
                        replacementGroupNo = rawReplacementGroupNo;
                    }
                    replacementNoMap.put(rawReplacementGroupNo, replacementGroupNo);
                    // The chosen number is added to the occupied set so later BOMs with the same
                    // raw number are pushed to a new one.
                    replacementGroupNoSet.add(replacementGroupNo);
                }
            }
            dm.setValue("entryreplacegroup", replacementGroupNo, currentIndex); // 替换组
            dm.setValue("entryisreplaceplanmm", dataObj.get("entryisreplaceplanmm"), currentIndex); // 按件替换方案
            dm.setValue("entryisreplace", dataObj.get("entryisreplace"), currentIndex); // 按BOM默认替换
            // 先填 -1，再填导入值
            dm.setValue("reppriority", -1, currentIndex);
            // After the -1 write, the imported value always replaces a value different from
            // itself, unless the import is itself -1.
            dm.setValue("reppriority", dataObj.get("reppriority"), currentIndex);// 替换优先级
            dm.setValue("entryreplacestra", dataObj.get("entryreplacestra"), currentIndex);
            dm.setValue("entryreplacemethod", dataObj.get("entryreplacemethod"), currentIndex); //替换方法
            dm.setValue("entryrepbynum", dataObj.get("entryrepbynum"), currentIndex);//按件替换
            dm.setValue("entrygrouprepclass", dataObj.get("entrygrouprepclass"), currentIndex); // 按组替换分类
            dm.setValue("entrykittingrepclass", dataObj.get("entrykittingrepclass"), currentIndex);// 分类配套件
            dm.setValue("entryreplaceratio", DEC_ONE, currentIndex);//替换比例, 先填不可能出现的负值
            dm.setValue("entryreplaceratio", dataObj.getBigDecimal("entryreplaceratio"), currentIndex);//替换比例
            dm.setValue("entrybyratio", dataObj.get("entrybyratio"), currentIndex);//按替换比例向上叠加
            // Called for every row, even though its returned id is only used when groupEntryId is
            // null.
            String sourceId = FmmProgrameHelper.setCpGroupId(groupEntryObj, dataObj, jumpEntryIdSet, groupEntryId);
            dm.setValue("childbom", dataObj.get("id"), currentIndex); // 子BOM
            dm.setValue("entryisjumplevel", dataObj.get("entryisjumplevel"), currentIndex); // 跳层组件
            // 配件或二手电芯的所属类型固定为组织
            if ("10720".equals(copentrytype) || "10730".equals(copentrytype)) {
                dm.setValue("entryownertype", "bos_org", currentIndex);
                log.warn("entryownertype = bos_org for copentrytype = " + copentrytype);
            } else {
                dm.setValue("entryownertype", dataObj.get("entryownertype"), currentIndex); //所属类型
                log.warn("entryownertype = " + dataObj.get("entryownertype"));
            }
            dm.setValue("entryissuemode", dataObj.get("entryissuemode"), currentIndex); // 领料方式
            dm.setValue("entryisbackflush", dataObj.get("entryisbackflush"), currentIndex); // 倒冲
            dm.setValue("entrysupplyorg", dataObj.get("entrysupplyorg"), currentIndex); // 供应工厂
            // 库存属性
            if ("D".equals(prodtype)) {
                dm.setValue("entryowner", dataObj.get("entryowner"), currentIndex); // 所属组织
                dm.setValue("entryisstockalloc", dataObj.get("entryisstockalloc"), currentIndex); // 标准库存分配
                // 标准库存
                dm.setValue("entrywarehouse", dataObj.get("entrywarehouse"), currentIndex); // 仓库
                dm.setValue("entrylocation", dataObj.get("entrylocation"), currentIndex); // 仓位
                // 非标准库存
                dm.setValue("entryoutorg", dataObj.get("entryoutorg"), currentIndex); // 非标准库存组织
                dm.setValue("entryoutwarehouse", dataObj.get("entryoutwarehouse"), currentIndex);// 仓库
                dm.setValue("entryoutlocation", dataObj.get("entryoutlocation"), currentIndex); // 仓位
            }
            // Result: proLoad gives B; entryLoad gives B when createType is "B" and C otherwise;
            // any other loadType gives A.
            if ("proLoad".equals(loadType)) { // 新建加载产品
                dm.setValue("createtype", "B", currentIndex);
            } else if ("entryLoad".equals(loadType) && "B".equals(createType)) {
                dm.setValue("createtype", "B", currentIndex);
            } else if ("entryLoad".equals(loadType)) {
                dm.setValue("createtype", "C", currentIndex);
            } else {// 其它新建
                // 默认系统生成
                dm.setValue("createtype", "A", currentIndex);
            }
            if (groupEntryId != null) {
                // 来源字段
                dm.setValue("sourceid", groupEntryId, currentIndex);
            } else {
                dm.setValue("sourceid", sourceId, currentIndex);
            }
            fv.setEnable(Boolean.FALSE, currentIndex, "prodtype");
            fv.setEnable(Boolean.FALSE, currentIndex, "entrymaterial"); // 子项物料
            // 特定物料属性、生产类型或用量类型下，跳层组件不可编辑
            if ("10020".equals(entryMatAttr) || "10040".equals(entryMatAttr) || "C".equals(prodtype) || "C".equals(qtyType)) {
                fv.setEnable(Boolean.FALSE, currentIndex, "entryisjumplevel");
            } else {
                fv.setEnable(Boolean.TRUE, currentIndex, "entryisjumplevel");
            }

            dm.updateCache();

            // 公用方法收集阶段
            BigDecimal pCount = dataObj.getBigDecimal("pcommonused");
            // Unboxed like entrymaterialId, so entry_Id must be present in every record.
            long bomEntryId = dataObj.getLong("entry_Id");
            FmmProgrameHelper.addStageEntry(qytMap, bomEntryId, groupEntryObj, pCount);

            // 拼接关键字段，便于匹配删除已存的行
            StringBuilder key = new StringBuilder();
            for (String field : KEY_LOAD_FIELDS) {
                // Nulls become "0" and every value, including the last, is followed by "-". For
                // example, material 100 with all other fields null gives "100-0-0-0-0-0-0-0-".
                // Records with equal keys collapse into one set entry.
                key.append(dataObj.get(field) == null ? "0" : dataObj.get(field)).append("-");
            }
            addEntryIds.add(key.toString());
        }

        if (!addEntryIds.isEmpty()) {
            // Replaces any earlier "deleteEntryId" value; an empty array leaves the cache
            // untouched.
            fv.getPageCache().put("deleteEntryId", SerializationUtils.toJsonString(addEntryIds));
            log.warn("insertGroupEntryData " + addEntryIds);
        }
    }

    /**
     * Returns the 1-based position of the nearest row above currentIndex whose entrymaterial
     * equals this row's parentmat, or 0 if none matches. Example: current row 3 whose parent
     * material sits at row 1 returns 2. The scan starts at the row above currentIndex, so a row
     * never links to itself.
     */
    private int getParentMatno(IFormView fv, IDataModel dm, int currentIndex) {
        Long parentMaterialId = getLongId(dm.getValue("parentmat", currentIndex));
        // Row 0 always gets 0, even when its own material equals its parent material.
        if (currentIndex == 0) {
            // 首行没有可匹配的父物料行
            return 0;
        }
        for (int i = currentIndex - 1; i >= 0; i--) {
            Long materialId = getLongId(dm.getValue("entrymaterial", i));
            // getLongId maps missing values to 0, so a row with no parentmat matches the first row
            // above it whose entrymaterial is also missing.
            if (materialId.equals(parentMaterialId)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Reduces a field value to a Long id: null becomes 0, a DynamicObject gives its primary key, a
     * Long is returned as is, and anything else is parsed from its text.
     */
    private Long getLongId(Object obj) {
        if (obj == null) {
            return 0L;
        }
        if (obj instanceof DynamicObject) {
            // The cast requires the primary key to be a Long; any other key type throws
            // ClassCastException.
            return (Long) ((DynamicObject) obj).getPkValue();
        }
        if (obj instanceof Long) {
            return (Long) obj;
        }
        // Text that is not a whole number throws NumberFormatException.
        return Long.parseLong(obj.toString());
    }
}
