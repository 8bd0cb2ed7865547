/*
 * Moves material quantities, fixed scrap and output ratios from a to-be-assigned list
 * (groupentity, with stage rows in stageentity) onto process rows in an assigned list
 * (assignentry, with stage rows in prestageentity), and moves them back again. The opening form
 * passes a JSON custom parameter named data, which afterCreateNewData loads into the process,
 * material and stage entries. Stage selections made by clicking the stage grids are kept in the
 * page cache under checkedData and preCheckedData, as JSON maps from parent row id to a
 * selected-index string; the input, output and tab handlers read them back. The input and output
 * operations are validated in afterDoOperation before any amounts move, and ok returns the
 * assigned rows to the parent form as a JSON array and closes the form.
 */
package kd.mmc.fmm.formplugin.programe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.mmc.fmm.business.programe.ProgramAssignBusiness;

/**
 * 方案分配--分配插件
 *
 */
public class ProgramAssignEditPlugin extends AbstractFormPlugin implements RowClickEventListener, TabSelectListener {

    /**
     * Hooks row clicks on the material, stage, assigned and assigned-stage grids, and tab switches
     * on both tab containers, to this plugin. Without these registrations entryRowClick and
     * tabSelected are never called, and the stage selection cache stays empty. The process grid
     * entryentity gets no row listener, so clicking it only changes that grid's own selection,
     * which inputAssignData reads directly.
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid groupGrid = this.getView().getControl("groupentity");
        groupGrid.addRowClickListener(this);
        EntryGrid stageGrid = this.getView().getControl("stageentity");
        stageGrid.addRowClickListener(this);
        EntryGrid preStageGrid = this.getView().getControl("prestageentity");
        preStageGrid.addRowClickListener(this);
        EntryGrid assignGrid = this.getView().getControl("assignentry");
        assignGrid.addRowClickListener(this);
        Tab tabap = (Tab) this.getView().getControl("tabap");
        tabap.addTabSelectListener(this);
        Tab tabap1 = (Tab) this.getView().getControl("tabap1");
        tabap1.addTabSelectListener(this);
    }

    /**
     * Dispatches on the entry key of the grid that was clicked. Material rows go to
     * ProgramAssignBusiness.setChildGroupChecked together with the current user id and the row
     * index. Stage and assigned-stage clicks refresh the cached selection for whichever parent row
     * is current at that moment, so the parent row must have focus before its stages are picked.
     */
    @Override
    public void entryRowClick(RowClickEvent e) {
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        EntryGrid entryGrid = (EntryGrid) e.getSource();
        String entryName = entryGrid.getEntryKey();
        RequestContext rc = RequestContext.get();
        long userId = rc.getCurrUserId();
        // 当前行
        int index = e.getRow();
        ProgramAssignBusiness business = new ProgramAssignBusiness();
        if ("groupentity".equals(entryName)) {
            dm.getEntryRowEntity("groupentity", index);
            business.setChildGroupChecked(entryGrid, userId, index, fv, dm);
        } else if ("stageentity".equals(entryName)) { //阶梯分录
            // Stage rows belong to the current material row, so their selection is stored under
            // checkedData, keyed by that material row's id.
            setStageEntryDataToCatch("groupentity", "stageentity", "checkedData");
        } else if ("assignentry".equals(entryName)) {
        } else if ("prestageentity".equals(entryName)) {
            // Assigned-stage selections are stored under a separate key, preCheckedData, keyed by
            // the current assignentry row id, so input selections and output selections never mix.
            setStageEntryDataToCatch("assignentry", "prestageentity", "preCheckedData");
        }
    }

    /**
     * 物料阶梯分录缓存
     */
    private void setStageEntryDataToCatch(String parentEntityNane, String entityName, String keyName) {
        // Records which rows of a stage grid are selected for the parent entry's current row. The
        // cache value is a JSON object that maps a parent row id to the string built by
        // intArrayToString, which stringToArray later turns back into indexes. Each call replaces
        // only that parent's key, so selections made under other parent rows survive. Example: if
        // the cache already holds key 101 and the user picks stages under parent 102, the stored
        // object ends up with keys 101 and 102, and a later click under 101 overwrites only 101.
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        ProgramAssignBusiness business = new ProgramAssignBusiness();
        EntryGrid stageEntryGrid = this.getView().getControl(entityName);
        // 阶梯当前行
        int[] indexArray = stageEntryGrid.getSelectRows();
        //阶梯父实体当前行物料子实体当前行
        int groupIndex = dm.getEntryCurrentRowIndex(parentEntityNane);
        // The parent row comes from the model's current row index and not from the stage grid, so
        // the key depends on which parent row last had focus.
        DynamicObject groupObj = dm.getEntryRowEntity(parentEntityNane, groupIndex);
        String groupId = groupObj.getString("id");
        String indexArrayStr = business.intArrayToString(indexArray);
        IPageCache pageCatch = fv.getPageCache();
        String checkData = pageCatch.get(keyName);
        JSONObject cheeckObj = null;
        // An absent or empty cache value starts a fresh map; otherwise the existing map is parsed
        // so that the entries of other parents are kept. After inputAssignData puts null under
        // checkedData, the next click lands in this first branch.
        if (checkData == null || "".equals(checkData)) {
            cheeckObj = new JSONObject();
            cheeckObj.put(groupId, indexArrayStr);
        } else {
            cheeckObj = JSONObject.parseObject(checkData);
            cheeckObj.put(groupId, indexArrayStr);
        }
        // The whole map is serialized again and written back under the same key on every click.
        pageCatch.put(keyName, cheeckObj.toJSONString());
    }

    /**
     * Reads the isproRate flag from the data custom parameter. A missing data parameter leaves the
     * flag false. Any exception while reading it, such as unboxing an absent value, is caught and
     * also gives false. The result switches the whole form between ratio-driven and
     * quantity-driven assignment for product types A and B, and every check below asks for it
     * again instead of caching it.
     */
    private boolean isProRate() {
        boolean isproRate = false;
        JSONObject dataObj = (JSONObject) this.getView().getFormShowParameter().getCustomParam("data");
        if (dataObj != null) {
            try {
                isproRate = dataObj.getBoolean("isproRate");
            } catch (Exception ex) {
                isproRate = false;
            }
        }
        return isproRate;
    }

    /**
     * Prepares the bound form. It hides the four ratio columns when ratio mode is off, sets which
     * fields can be edited on each row of both entries, removes assigned rows that carry nothing,
     * and finally brings the material tab forward.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel dm = this.getModel();
        boolean isproRate = isProRate();
        // Outside ratio mode no ratio field is used, so the four columns are hidden for every row
        // at once instead of being disabled row by row.
        if (!isproRate) {
            this.getView().setVisible(Boolean.FALSE, "unassignentryprorate");
            this.getView().setVisible(Boolean.FALSE, "assignentryprorate");
            this.getView().setVisible(Boolean.FALSE, "outassignprorate");
            this.getView().setVisible(Boolean.FALSE, "preassignprorate");
        }
        DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");
        for (int i = 0; i < groupEntryCol.size(); i++) {
            DynamicObject groupObj = groupEntryCol.get(i);
            String prodType = groupObj.getString("prodtype");
            groupObj.getBigDecimal("unassignentryprorate");
            // For product types A and B in ratio mode the user edits only the ratio to assign, and
            // quantity and fixed scrap are locked. Every other row edits quantity and scrap, and
            // its ratio is locked. The same split applies to the assigned rows below and to the
            // starting values set in loadGroupEntry.
            if (isproRate && ("A".equals(prodType) || "B".equals(prodType))) {
                this.getView().setEnable(Boolean.TRUE, i, "assignentryprorate");
                this.getView().setEnable(Boolean.FALSE, i, "qtynumerator");
                this.getView().setEnable(Boolean.FALSE, i, "assignfixscrap");
            } else {
                this.getView().setEnable(Boolean.FALSE, i, "assignentryprorate");
                this.getView().setEnable(Boolean.TRUE, i, "qtynumerator");
                this.getView().setEnable(Boolean.TRUE, i, "assignfixscrap");
            }
        }
        DynamicObjectCollection assignEntryCol = dm.getEntryEntity("assignentry");
        // Indexes of rows to drop are collected first and deleted in one call after the loop, so
        // the indexes stay valid while the collection is walked.
        Set<Integer> deleteSet = new HashSet<>(assignEntryCol.size());
        for (int i = 0; i < assignEntryCol.size(); i++) {
            DynamicObject assignObj = assignEntryCol.get(i);
            boolean hasStage = hasStageDataToAssign(assignObj);
            BigDecimal assignQtty = assignObj.getBigDecimal("preassinqtynum");
            String prodType = assignObj.getString("preprodtype");
            BigDecimal preRrodRate = assignObj.getBigDecimal("preassignprorate");
            // A null ratio counts as zero so the comparison below also works on rows that never
            // had a ratio.
            preRrodRate = preRrodRate == null ? BigDecimal.ZERO : preRrodRate;
            if (isproRate && ("A".equals(prodType) || "B".equals(prodType))) {
                this.getView().setEnable(Boolean.TRUE, i, "preassignprorate");
                this.getView().setEnable(Boolean.FALSE, i, "outputqty");
                this.getView().setEnable(Boolean.FALSE, i, "outputfixscrap");
            } else {
                this.getView().setEnable(Boolean.FALSE, i, "preassignprorate");
                this.getView().setEnable(Boolean.TRUE, i, "outputqty");
                this.getView().setEnable(Boolean.TRUE, i, "outputfixscrap");
            }
            // A row is kept when it still carries a positive ratio (A/B rows in ratio mode) or a
            // positive quantity (all other rows), or when any of its stage rows has a positive
            // assigned quantity. Example: an A row in ratio mode with ratio 0 and stages holding 0
            // and 5 is kept; the same row with ratio 0 and no stage rows is deleted.
            if (isproRate && ("A".equals(prodType) || "B".equals(prodType))) {
                if (preRrodRate.compareTo(BigDecimal.ZERO) <= 0 && !hasStage) {
                    deleteSet.add(i);
                }
            } else if (assignQtty.compareTo(BigDecimal.ZERO) <= 0 && !hasStage) {
                deleteSet.add(i);
            }
        }
        // The boxed Integer set is turned into a plain int array because deleteEntryRows takes
        // primitive indexes.
        Integer[] retArray = deleteSet.toArray(new Integer[deleteSet.size()]);
        int[] retIntArray = Arrays.stream(retArray).mapToInt(Integer::valueOf).toArray();
        dm.deleteEntryRows("assignentry", retIntArray);
        // The material tab is activated explicitly, so the bound form always shows it first.
        Tab groupTab = this.getControl("tabap");
        groupTab.activeTab("grouptabpageap");

    }

    /**
     * 检查物料清单分录是否存在阶梯数据
     *
     * @param assignGroupObj 物料清单
     * @return
     */
    private boolean hasStageDataToAssign(DynamicObject assignGroupObj) {
        // Returns true when at least one prestageentity row under the given assigned row has
        // preassignqtynum above zero. A null row, or a row without stage rows, gives false. The
        // loop keeps scanning after a hit, so every stage row is read, but the answer does not
        // change.
        boolean retFlag = false;
        if (assignGroupObj == null) {
            return retFlag;
        }
        DynamicObjectCollection stageCol = assignGroupObj.getDynamicObjectCollection("prestageentity");
        for (DynamicObject stageObj : stageCol) {
            BigDecimal assignQty = stageObj.getBigDecimal("preassignqtynum");
            if (assignQty.compareTo(BigDecimal.ZERO) > 0) {
                retFlag = true;
            }
        }
        return retFlag;

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills a new form from the data custom parameter: proArray becomes the process rows, and
        // groupArray becomes the material rows together with their stage rows. Without the
        // parameter the form stays empty. The final updateView pushes the appended rows and values
        // to the client in one step.
        super.afterCreateNewData(e);
        JSONObject dataObj = (JSONObject) this.getView().getFormShowParameter().getCustomParam("data");
        if (dataObj == null) {
            return;
        }
        JSONArray proArray = dataObj.getJSONArray("proArray");
        JSONArray groupArray = dataObj.getJSONArray("groupArray");
        loadProEntry(proArray);
        loadGroupEntry(groupArray);
        this.getView().updateView();
    }

    /**
     * 加载工序详情
     *
     * @param proArray 工序数据
     */
    private void loadProEntry(JSONArray proArray) {
        // Appends one entryentity row per JSON object and copies the process number, the process,
        // its description and the stage flag. The id is set on the row entity directly, so the row
        // keeps the id supplied by the caller. addAssignGroup later copies that id into
        // preproentryid and uses it to find an existing assigned row.
        if (proArray == null || proArray.isEmpty()) {
            return;
        }
        IDataModel dm = this.getModel();
        int index = 0;
        for (int i = 0; i < proArray.size(); i++) {
            index = index + i;
            JSONObject data = (JSONObject) proArray.get(i);
            // appendEntryRow returns the indexes of the rows it created; the values are written to
            // the first one.
            int[] row = dm.appendEntryRow("entryentity", index, 1);
            int currentIndex = row[0];
            DynamicObject entryObj = dm.getEntryRowEntity("entryentity", currentIndex);
            entryObj.set("id", data.get("id"));
            dm.setValue("processno", data.get("processno"), currentIndex);
            dm.setValue("prostatge", data.get("prostatge"), currentIndex);
            dm.setValue("prostatgedesc", data.get("prostatgedesc"), currentIndex);
            dm.setValue("isstage", data.get("isstage"), currentIndex);
        }
        dm.updateCache();
    }

    /**
     * 加载物料明细
     *
     * @param groupArray 物料数据
     */
    private void loadGroupEntry(JSONArray groupArray) {
        if (groupArray == null || groupArray.isEmpty()) {
            return;
        }
        // Appends one groupentity row per JSON object, copies the material, quantity, scrap and
        // ratio fields, and then loads the row's stage rows. groupid is half of the key that
        // getTheSameAssignObj matches on, so each material row needs a non-empty one; a generated
        // id fills the gap when the source row has none.
        IDataModel dm = this.getModel();
        int index = 0;
        ORM orm = ORM.create();
        // One ORM id is reserved per incoming row, even if every row already carries a groupid.
        // pks[i] lines up with loop index i and is used only when that row arrives without a
        // groupid.
        long[] pks = orm.genLongIds("fmm_programassign", groupArray.size());
        boolean isproRate = isProRate();
        for (int i = 0; i < groupArray.size(); i++) {
            index = index + i;
            JSONObject data = (JSONObject) groupArray.get(i);
            int[] row = dm.appendEntryRow("groupentity", index, 1);
            int currentIndex = row[0];
            String prodType = data.getString("prodtype");
            dm.setValue("groupseq", data.get("seq"), currentIndex);
            dm.setValue("groupentity.id", data.get("id"), currentIndex);
            dm.setValue("prodtype", data.get("prodtype"), currentIndex);
            dm.setValue("entrymaterial", data.get("entrymaterial"), currentIndex);
            dm.setValue("entrydesc", data.get("entrydesc"), currentIndex);
            dm.setValue("entryunit", data.get("entryunit"), currentIndex);
            dm.setValue("entryversion", data.get("entryversion"), currentIndex);
            dm.setValue("entryauxproperty", data.get("entryauxproperty"), currentIndex);
            dm.setValue("entryqtytype", data.get("entryqtytype"), currentIndex);
            dm.setValue("assignnumerator", data.get("assignnumerator"), currentIndex);
            dm.setValue("assigndenominator", data.get("assigndenominator"), currentIndex);
            dm.setValue("entryisjumplevel", data.get("entryisjumplevel"), currentIndex);
            dm.setValue("tobeassignrate", data.get("tobeassignrate"), currentIndex);
            // Starting values to assign: in ratio mode, A/B rows start with zero quantity and zero
            // fixed scrap, so only the ratio is assigned. Other rows start with the full remaining
            // numerator and fixed scrap. Example: assignnumerator 10 and tobeassignrate 2 give
            // qtynumerator 10 and assignfixscrap 2 on a normal row, and 0 and 0 on an A row in
            // ratio mode.
            if (isproRate && ("A".equals(prodType) || "B".equals(prodType))) {
                dm.setValue("assignfixscrap", BigDecimal.ZERO, currentIndex);
                dm.setValue("qtynumerator", BigDecimal.ZERO, currentIndex);
            } else {
                dm.setValue("assignfixscrap", data.get("tobeassignrate"), currentIndex);
                dm.setValue("qtynumerator", data.get("assignnumerator"), currentIndex);
            }
            String groupId = data.getString("groupid");
            if (groupId == null || "".equals(groupId)) {
                groupId = String.valueOf(pks[i]);
            }
            dm.setValue("groupid", groupId, currentIndex);
            dm.setValue("sourceid", data.get("sourceid"), currentIndex);
            dm.setValue("pgroupid", data.get("pgroupid"), currentIndex);
            dm.setValue("cgroupid", data.get("cgroupid"), currentIndex);
            // The ratio to assign starts equal to the whole unassigned ratio, in the same way that
            // quantity and scrap start at their full remainders on normal rows.
            dm.setValue("unassignentryprorate", data.get("unassignentryprorate"), currentIndex);
            dm.setValue("assignentryprorate", data.get("unassignentryprorate"), currentIndex);

            // Stage rows are loaded only when the JSON carries a stageentity value, and the cast
            // expects that value to be a JSONArray.
            Object stageObj = data.get("stageentity");
            if (stageObj != null) {
                JSONArray stageArray = (JSONArray) data.get("stageentity");
                DynamicObject groupEntryObj = dm.getEntryRowEntity("groupentity", currentIndex);
                loadStageEntry(groupEntryObj, stageArray);
            }
        }
    }

    /**
     * 加载阶梯明细
     *
     * @param groupEntryObj 父实体行
     * @param stageArray    阶梯数据
     */
    private void loadStageEntry(DynamicObject groupEntryObj, JSONArray stageArray) {
        // Adds stage rows to one material row's stageentity collection with addNew, not through
        // model setValue calls. The assigned quantity and assigned fixed scrap start equal to the
        // full remaining values, so a selected stage moves everything unless the user lowers them.
        // The stage id is copied from the JSON because addAssignStageEntry and addStageEntry match
        // stage rows across both entries by that id.
        if (groupEntryObj == null
                || stageArray == null
                || stageArray.isEmpty()) {
            return;
        }
        DynamicObjectCollection stageEntryCol = groupEntryObj.getDynamicObjectCollection("stageentity");
        for (int i = 0; i < stageArray.size(); i++) {
            JSONObject data = (JSONObject) stageArray.get(i);
            DynamicObject stageEntryObj = stageEntryCol.addNew();
            stageEntryObj.set("batchstartqty", data.get("batchstartqty"));
            stageEntryObj.set("batchendqty", data.get("batchendqty"));
            stageEntryObj.set("isstagefix", data.get("isstagefix"));
            stageEntryObj.set("assignstagenumerator", data.get("assignstagenumerator"));
            stageEntryObj.set("assginstagedenominator", data.get("assginstagedenominator"));
            stageEntryObj.set("assignqty", data.get("assignstagenumerator")); //已分配用量
            stageEntryObj.set("assginstagefixscrap", data.get("assginstagefixscrap"));
            stageEntryObj.set("assginfixscrap", data.get("assginstagefixscrap")); //已分配固定损耗
            stageEntryObj.set("id", data.get("id"));
        }
        // The model cache and the view are refreshed once for every material row that has stage
        // rows.
        this.getModel().updateCache();
        this.getView().updateView();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String opKey = operate.getOperateKey();// 获取正在执行的操作标识
        this.getView().getModel();
        if ("ok".equals(opKey) || "input".equals(opKey)) {
        }

    }

    /**
     * 校验待计算数据
     *
     * @return
     */
    private String inputQtyValdate() {
        // Checks every material row that takes part in an input and returns the first error
        // message, or an empty string when all rows pass. A row takes part when its grid row is
        // selected or when it has a non-empty stage selection in checkedData. The code identifies
        // a row by seq minus one and compares that with the grid index, so seq has to be 1-based
        // and continuous for the two to line up.
        String retMsg = "";
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        ProgramAssignBusiness business = new ProgramAssignBusiness();
        DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");
        EntryGrid groupGrid = this.getView().getControl("groupentity");
        // 当前行
        int[] groupIndexArray = groupGrid.getSelectRows();
        Set<String> checkedRowSet = business.arrayToSet(groupIndexArray);
        IPageCache pageCatch = fv.getPageCache();
        String checkedData = pageCatch.get("checkedData");
        // A missing cache value means there are no stage selections at all, so a row then takes
        // part only when its grid row is selected.
        JSONObject dataObj = checkedData == null ? null : JSONObject.parseObject(checkedData);
        boolean isproRate = isProRate();
        for (int i = 0; i < groupCol.size(); i++) {
            DynamicObject groupObj = groupCol.get(i);
            int entrySeq = groupObj.getInt("seq");
            String indexStr = String.valueOf(entrySeq - 1);
            String entryId = groupObj.getString("id");
            String selectStageSeq = dataObj == null ? null : dataObj.getString(entryId);
            // Example: selected grid rows 0 and 2, plus a stage selection cached for the row with
            // seq 2, make the rows with seq 1, 2 and 3 take part; the row with seq 4 is skipped.
            if (!checkedRowSet.contains(indexStr) && (selectStageSeq == null || "".equals(selectStageSeq))) {
                continue;
            }
            String prodType = groupObj.getString("prodtype");
            BigDecimal groupAssignQty = groupObj.getBigDecimal("qtynumerator");
            BigDecimal toBeAssignQty = groupObj.getBigDecimal("assignnumerator");
            BigDecimal tobeassignrate = groupObj.getBigDecimal("tobeassignrate");
            BigDecimal assignfixscrap = groupObj.getBigDecimal("assignfixscrap");
            BigDecimal proRate = groupObj.getBigDecimal("assignentryprorate");
            // A row that takes part must move something: an A/B row in ratio mode needs a positive
            // ratio and any other row needs a positive quantity. When stages are selected, this
            // check is skipped and the stage checks decide instead.
            if (isproRate && ("A".equals(prodType) || "B".equals(prodType))) {
                if (proRate.compareTo(BigDecimal.ZERO) <= 0 && (selectStageSeq == null || "".equals(selectStageSeq))) {
                    retMsg = String.format(ResManager.loadKDString("第“%1$s”行没有需要加入物料清单的数据。", "ProgramAssignEditPlugin_0", "mmc-fmm-formplugin"), i + 1);
                    return retMsg;
                }
            } else {
                if (groupAssignQty.compareTo(BigDecimal.ZERO) <= 0 && (selectStageSeq == null || "".equals(selectStageSeq))) {
                    retMsg = String.format(ResManager.loadKDString("第“%1$s”行没有需要加入物料清单的数据。", "ProgramAssignEditPlugin_0", "mmc-fmm-formplugin"), i + 1);
                    return retMsg;
                }
            }
            // Assigning the whole remaining numerator must also take the whole remaining fixed
            // scrap. Example: remaining 10 and scrap 2 with quantity 10 and scrap 1 fails, while
            // quantity 8 and scrap 1 passes, because the quantity is then not the whole remainder.
            if (groupAssignQty.compareTo(toBeAssignQty) == 0 && tobeassignrate.compareTo(assignfixscrap) != 0) {
                retMsg = String.format(ResManager.loadKDString("第“%1$s”行，“分配数量”等于“待分配用量：分子”时要求“分配固定损耗”等于“待分配固定损耗”。", "ProgramAssignEditPlugin_3", "mmc-fmm-formplugin"), i + 1);
                return retMsg;
            }
            // 阶梯分录
            retMsg = inputStageVal(groupObj, selectStageSeq, checkedRowSet, indexStr, i + 1);
            if ((retMsg == null || "".equals(retMsg)) && !checkedRowSet.contains(indexStr)) {
                retMsg = isStageEntryEnableInput(groupObj, i);
            }
            if (retMsg != null && !"".equals(retMsg)) {
                return retMsg;
            }
        }
        return retMsg;
    }

    /**
     * 校验待计算明细阶梯数据
     *
     * @param groupObj         明细物料
     * @param selectStageSeq   阶梯序号
     * @param checkedRowSet    选择行号
     * @param groupIndexStr    明细物料物料行号
     * @param groupIndex
     * @return
     */
    private String inputStageVal(DynamicObject groupObj, String selectStageSeq, Set<String> checkedRowSet, String groupIndexStr, int groupIndex) {
        // Validates the selected stage rows of one material row and returns the first message, or
        // an empty string. When the material row itself is not selected, its quantity counts as
        // zero, so each selected stage must then carry a positive assigned quantity of its own.
        // Stage indexes come from the cached string through stringToArray and index straight into
        // stageentity, so they must still fit the current stage rows.
        String retMsg = "";
        if (groupObj == null
                || selectStageSeq == null
                || "".equals(selectStageSeq)) {
            return retMsg;
        }
        BigDecimal groupAssignQty = groupObj.getBigDecimal("qtynumerator");
        if (!checkedRowSet.contains(groupIndexStr)) {
            groupAssignQty = BigDecimal.ZERO;
        }
        ProgramAssignBusiness business = new ProgramAssignBusiness();
        int[] stageIndexArray = business.stringToArray(selectStageSeq);
        DynamicObjectCollection stageEntryCol = groupObj.getDynamicObjectCollection("stageentity");
        for (int index : stageIndexArray) {
            DynamicObject stageEntry = stageEntryCol.get(index);
            BigDecimal stageAssignQty = stageEntry.getBigDecimal("assignqty");
            BigDecimal toBeAssignQty = stageEntry.getBigDecimal("assignstagenumerator");
            BigDecimal stageAssignRate = stageEntry.getBigDecimal("assginfixscrap");
            BigDecimal toBeAssignRate = stageEntry.getBigDecimal("assginstagefixscrap");
            // Fails only when neither the stage nor the material row moves any quantity. Example:
            // a stage with assignqty 0 passes when the row is selected with qtynumerator 3, and
            // the same stage fails when the row is not selected.
            if (stageAssignQty.compareTo(BigDecimal.ZERO) <= 0
                    && groupAssignQty.compareTo(BigDecimal.ZERO) <= 0) {
                retMsg = String.format(ResManager.loadKDString("第“%1$s”行物料对应第“%2$s”行阶梯没有需要加入物料清单的数据。", "ProgramAssignEditPlugin_1", "mmc-fmm-formplugin"), groupIndex, index + 1);
                break;
            }
            // Taking the stage's whole remaining numerator requires at least the whole remaining
            // stage scrap. Only a lower scrap is reported here; a higher scrap is rejected by
            // isStageEntryEnableInput.
            if (stageAssignQty.compareTo(toBeAssignQty) == 0 && stageAssignRate.compareTo(toBeAssignRate) < 0) {
                retMsg = String.format(ResManager.loadKDString("第“%1$s”行物料对应第“%2$s”阶梯信息，“分配用量”等于“待分配用量：分子”时，要求“分配固定损耗”等于“待分配固定损耗”。", "ProgramAssignEditPlugin_7", "mmc-fmm-formplugin"), groupIndex, index + 1);
                break;
            }

        }
        return retMsg;
    }

    /**
     * 校验待移出数据
     *
     * @return
     */
    private String outputQtyValdate() {
        // Counterpart of inputQtyValdate for the output operation. It walks assignentry, uses the
        // assigned grid selection and preCheckedData, and returns the first message or an empty
        // string. The same rule decides which rows take part: a selected row, or a non-empty stage
        // selection for that assigned row's id.
        String retMsg = "";
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        ProgramAssignBusiness business = new ProgramAssignBusiness();
        DynamicObjectCollection assignCol = dm.getEntryEntity("assignentry");
        EntryGrid assignGrid = this.getView().getControl("assignentry");
        // 当前行
        int[] assignIndexArray = assignGrid.getSelectRows();
        Set<String> checkedRowSet = business.arrayToSet(assignIndexArray);
        IPageCache pageCatch = fv.getPageCache();
        String checkedData = pageCatch.get("preCheckedData");
        JSONObject dataObj = checkedData == null ? null : JSONObject.parseObject(checkedData);
        boolean isproRate = isProRate();
        for (int i = 0; i < assignCol.size(); i++) {
            DynamicObject assignObj = assignCol.get(i);
            int entrySeq = assignObj.getInt("seq");
            String indexStr = String.valueOf(entrySeq - 1);
            String entryId = assignObj.getString("id");
            String selectStageSeq = dataObj == null ? null : dataObj.getString(entryId);
            if (!checkedRowSet.contains(indexStr) && (selectStageSeq == null || "".equals(selectStageSeq))) {
                continue;
            }
            String prodType = assignObj.getString("preprodtype");
            BigDecimal outputQty = assignObj.getBigDecimal("outputqty");
            BigDecimal toBeAssignQty = assignObj.getBigDecimal("preassinqtynum");
            BigDecimal outputRate = assignObj.getBigDecimal("outputfixscrap");
            BigDecimal toBeAssignRate = assignObj.getBigDecimal("preassignfixscrap");
            BigDecimal prodRate = assignObj.getBigDecimal("preassignprorate");

            // An assigned row that takes part must return something: a positive ratio for A/B rows
            // in ratio mode and a positive output quantity otherwise, unless stage rows are
            // selected.
            if (isproRate && ("A".equals(prodType) || "B".equals(prodType))) {
                if (prodRate.compareTo(BigDecimal.ZERO) <= 0 && (selectStageSeq == null || "".equals(selectStageSeq))) {
                    retMsg = String.format(ResManager.loadKDString("第“%1$s”行物料清单没有需要移出的数据。", "ProgramAssignEditPlugin_20", "mmc-fmm-formplugin"), i + 1);
                    return retMsg;
                }
            } else {
                if (outputQty.compareTo(BigDecimal.ZERO) <= 0 && (selectStageSeq == null || "".equals(selectStageSeq))) {
                    retMsg = String.format(ResManager.loadKDString("第“%1$s”行物料清单没有需要移出的数据。", "ProgramAssignEditPlugin_20", "mmc-fmm-formplugin"), i + 1);
                    return retMsg;
                }
            }
            // Moving out the whole assigned numerator must also move out the whole assigned fixed
            // scrap, in the same way as the input rule.
            if (outputQty.compareTo(toBeAssignQty) == 0 && outputRate.compareTo(toBeAssignRate) != 0) {
                retMsg = String.format(ResManager.loadKDString("第“%1$s”行，“移出数量”等于“分配用量：分子”时要求“移出分配固定损耗”等于“分配固定损耗”。", "ProgramAssignEditPlugin_21", "mmc-fmm-formplugin"), i + 1);
                return retMsg;
            }
            //阶梯校验
            // 阶梯分录
            retMsg = outputStageVal(assignObj, selectStageSeq, checkedRowSet, indexStr, i + 1);
            if ((retMsg == null || "".equals(retMsg)) && !checkedRowSet.contains(indexStr)) {
                retMsg = isStageEntryEnableOutput(assignObj, i);
            }
            if (retMsg != null && !"".equals(retMsg)) {
                return retMsg;
            }

        }
        return retMsg;

    }

    /**
     * 校验待移除阶梯数据
     *
     * @param assignObj
     * @param selectStageSeq
     * @param checkedRowSet
     * @param assignIndexStr
     * @param assignIndex
     * @return
     */
    private String outputStageVal(DynamicObject assignObj, String selectStageSeq, Set<String> checkedRowSet, String assignIndexStr, int assignIndex) {
        // Applies the same checks as inputStageVal to prestageentity rows. Here unassignstageqty
        // and unassignstagefixscrap are the amounts to move out, and preassignqtynum and
        // preassginstagefixscrap are what is assigned. When the assigned row is not selected, its
        // output quantity counts as zero.
        String retMsg = "";
        if (assignObj == null
                || selectStageSeq == null
                || "".equals(selectStageSeq)) {
            return retMsg;
        }
        BigDecimal outputQty = assignObj.getBigDecimal("outputqty");
        if (!checkedRowSet.contains(assignIndexStr)) {
            outputQty = BigDecimal.ZERO;
        }
        ProgramAssignBusiness business = new ProgramAssignBusiness();
        int[] stageIndexArray = business.stringToArray(selectStageSeq);
        DynamicObjectCollection stageEntryCol = assignObj.getDynamicObjectCollection("prestageentity");
        for (int index : stageIndexArray) {
            DynamicObject stageEntry = stageEntryCol.get(index);
            BigDecimal stageAssignQty = stageEntry.getBigDecimal("unassignstageqty");
            BigDecimal toBeAssignQty = stageEntry.getBigDecimal("preassignqtynum");
            BigDecimal stageAssignRate = stageEntry.getBigDecimal("unassignstagefixscrap");
            BigDecimal toBeAssignRate = stageEntry.getBigDecimal("preassginstagefixscrap");
            if (stageAssignQty.compareTo(BigDecimal.ZERO) <= 0
                    && outputQty.compareTo(BigDecimal.ZERO) <= 0) {
                retMsg = String.format(ResManager.loadKDString("第“%1$s”行物料对应第“%2$s”行阶梯没有需要移出的数据。", "ProgramAssignEditPlugin_22", "mmc-fmm-formplugin"), assignIndex, index + 1);
                break;
            }
            // When the whole quantity leaves, only a lower scrap is reported here; a higher scrap
            // is rejected by isStageEntryEnableOutput.
            if (stageAssignQty.compareTo(toBeAssignQty) == 0 && stageAssignRate.compareTo(toBeAssignRate) < 0) {
                retMsg = String.format(ResManager.loadKDString("第“%1$s”行物料对应第“%2$s”阶梯信息，“移出用量”等于“分配用量：分子”时，要求“移出分配固定损耗”等于“分配固定损耗”。", "ProgramAssignEditPlugin_23", "mmc-fmm-formplugin"), assignIndex, index + 1);
                break;
            }

        }
        return retMsg;
    }

    /**
     * After do operation event. <br>
     * 操作执行完触发
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Handles three operation keys after the operation has run. ok packs every assigned row
        // for the parent form; input validates and then moves amounts into assignentry; output
        // validates and then moves amounts back into groupentity. Each branch reads the live model
        // and grid selections, so the result depends on what is selected when the button is
        // pressed.
        super.afterDoOperation(e);
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        FormOperate operate = (FormOperate) e.getSource();
        String opKey = operate.getOperateKey();// 获取正在执行的操作标识
        ProgramAssignBusiness business = new ProgramAssignBusiness();
        if ("ok".equals(opKey)) {
            DynamicObjectCollection assigenCol = dm.getEntryEntity("assignentry");
            // An empty assigned list blocks ok with a tip and leaves the form open, so the parent
            // never receives an empty array.
            if (assigenCol == null
                    || assigenCol.isEmpty()) {
                fv.showTipNotification(ResManager.loadKDString("物料清单为空，没有需要分配的数据。", "ProgramAssignEditPlugin_8", "mmc-fmm-formplugin"));
                return;
            }
            JSONArray dataArray = new JSONArray();
            for (int i = 0; i < assigenCol.size(); i++) {
                JSONObject dataObj = new JSONObject();
                DynamicObject assignObj = assigenCol.get(i);
                DynamicObject prostatge = assignObj.getDynamicObject("preprostatge");
                // A missing process reference is sent as id 0, and an empty preproentryid also
                // becomes 0. A non-numeric preproentryid would make Long.parseLong throw.
                long prostatgeId = prostatge == null ? 0 : prostatge.getLong("id");
                String proNum = assignObj.getString("preprocessno");
                boolean isStage = assignObj.getBoolean("preisstage");
                String proEntryIdStr = assignObj.getString("preproentryid");
                long proEntryId = (proEntryIdStr == null || "".equals(proEntryIdStr)) ? 0 : Long.parseLong(proEntryIdStr);
				String stageDesc = assignObj.getString("preprostatgedesc");
				int groupSeq = assignObj.getInt("pregroupseq");
				BigDecimal assignQty = assignObj.getBigDecimal("preassinqtynum");
				BigDecimal assignRate = assignObj.getBigDecimal("preassignfixscrap");
				BigDecimal proRate = assignObj.getBigDecimal("preassignprorate");
				boolean isJump = assignObj.getBoolean("preentryisjumplevel");
				String groupId = assignObj.getString("pregroupid");
				DynamicObjectCollection stageEntryCol = assignObj.getDynamicObjectCollection("prestageentity");
				// The assigned row's stage rows are converted by
				// ProgramAssignBusiness.getAssignStageEntry and sent along under the stageEntry
				// key.
				JSONArray stageArray = business.getAssignStageEntry(stageEntryCol);
				dataObj.put("prostatgeId", prostatgeId);
				dataObj.put("processno", proNum);
				dataObj.put("isstage", isStage);
				dataObj.put("id", proEntryId);
				dataObj.put("prostatgedesc", stageDesc);
				dataObj.put("groupseq", groupSeq);
				dataObj.put("qtynumerator", assignQty);
				dataObj.put("entryisjumplevel", isJump);
				dataObj.put("assignfixscrap", assignRate);
				dataObj.put("proRate", proRate);
				dataObj.put("groupId", groupId); // 记录父清单物料行；
				dataObj.put("stageEntry", stageArray);
				dataArray.add(dataObj);
			}
			// The array goes back to the opening form through returnDataToParent, and then the
			// dialog closes.
			fv.returnDataToParent(dataArray);
			getView().close();
		} else if ("input".equals(opKey)) {
			// First pass: upper-bound checks on each selected material row, stopping at the first
			// failure. Only rows selected in the grid are visited here; rows that take part only
			// through stage selections are covered by inputQtyValdate.
			EntryGrid groupGrid = this.getView().getControl("groupentity");
			// 当前行
			int[] groupIndexArray = groupGrid.getSelectRows();
			boolean isEnbaleAssign = true;
			DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");
			for (int i = 0; i < groupIndexArray.length; i++) {
				int groupIndex = groupIndexArray[i];
				DynamicObject groupObj = groupCol.get(groupIndex);
				// 分配数量
				BigDecimal groupAssignQty = groupObj.getBigDecimal("qtynumerator");
				// 待分配用量
				BigDecimal toBeAssignQty = groupObj.getBigDecimal("assignnumerator");
				BigDecimal groupAssignRate = groupObj.getBigDecimal("assignfixscrap");
				// 待分配固定损耗
				BigDecimal toBeAssignRate = groupObj.getBigDecimal("tobeassignrate");
				BigDecimal unAssignProRate = groupObj.getBigDecimal("unassignentryprorate");
				BigDecimal assignRate = groupObj.getBigDecimal("assignentryprorate");
				// Amounts to assign may not exceed what remains. Example: remaining 10 with scrap
				// 2 fails for quantity 12, and also for quantity 10 with scrap 3. The message
				// shows groupIndex plus one as a 1-based row number.
				if (groupAssignQty.compareTo(toBeAssignQty) > 0 || groupAssignRate.compareTo(toBeAssignRate) > 0) {
					fv.showTipNotification(String.format(ResManager.loadKDString("第“%1$s”行物料，分配数量不能大于待分配数量且分配固定损耗不能大于待分配固定损耗。", "ProgramAssignEditPlugin_9", "mmc-fmm-formplugin"), groupIndex + 1));
					isEnbaleAssign = false;
					break;
				}
				// The ratio check is skipped when the ratio to assign is null, so rows without a
				// ratio pass it.
				if (assignRate != null && assignRate.compareTo(unAssignProRate) > 0) {
					fv.showTipNotification(String.format(ResManager.loadKDString("操作失败：第“%1$s”行物料，分配产出比不能大于待分配产出比。", "ProgramAssignEditPlugin_24", "mmc-fmm-formplugin"), groupIndex + 1));
					isEnbaleAssign = false;
					break;
				}
				// 校验阶梯用量是否大于待分配
				String retMsg = isStageEntryEnableInput(groupObj, groupIndex);
				if (retMsg != null && !"".equals(retMsg)) {
					fv.showTipNotification(retMsg);
					isEnbaleAssign = false;
					break;
				}

			}
			// The participation and completeness checks run however the loop ended, and any
			// message they return also blocks the move.
			String errorMsg = inputQtyValdate();
			if (errorMsg != null && !"".equals(errorMsg)) {
				this.getView().showTipNotification(errorMsg);
				isEnbaleAssign = false;
			}
			// Amounts move only when every check above passed.
			if (isEnbaleAssign) {
				inputAssignData(); // 录入本次分配数
			}
		} else if ("output".equals(opKey)) {
			// Same structure as the input branch, but bounded by what is already assigned. Here
			// null ratios count as zero.
			EntryGrid assignGrid = this.getView().getControl("assignentry");
			// 当前行
			int[] assignIndexArray = assignGrid.getSelectRows();
			boolean isEnbaleAssign = true;
			DynamicObjectCollection assignCol = dm.getEntryEntity("assignentry");
			for (int i = 0; i < assignIndexArray.length; i++) {
				int groupIndex = assignIndexArray[i];
				DynamicObject assignObj = assignCol.get(groupIndex);
				// 移出分配数量
				BigDecimal outputQty = assignObj.getBigDecimal("outputqty");
				// 分配用量
				BigDecimal AssignQty = assignObj.getBigDecimal("preassinqtynum");
				// 移出分配固定损耗
				BigDecimal outputRate = assignObj.getBigDecimal("outputfixscrap");
				// 分配固定损耗
				BigDecimal assignRate = assignObj.getBigDecimal("preassignfixscrap");
				BigDecimal outpuProRate = assignObj.getBigDecimal("outassignprorate");
				BigDecimal assignProRate = assignObj.getBigDecimal("preassignprorate");
				outpuProRate = outpuProRate == null ? BigDecimal.ZERO : outpuProRate;
				assignProRate = assignProRate == null ? BigDecimal.ZERO : assignProRate;
				// If quantity, fixed scrap or ratio exceeds the assigned amount, the move is
				// blocked, although the message names only the quantity.
				if (outputQty.compareTo(AssignQty) > 0
						|| outputRate.compareTo(assignRate) > 0 || outpuProRate.compareTo(assignProRate) > 0) {
					fv.showTipNotification(String.format(ResManager.loadKDString("第“%1$s”行物料清单，移出数量不能大于分配数量。", "ProgramAssignEditPlugin_10", "mmc-fmm-formplugin"), groupIndex + 1));
					isEnbaleAssign = false;
					break;
				}
				// 校验阶梯用量是否大于已分配（移出）
				String retMsg = isStageEntryEnableOutput(assignObj, groupIndex);
				if (retMsg != null && !"".equals(retMsg)) {
					fv.showTipNotification(retMsg);
					isEnbaleAssign = false;
					break;
				}

			}
			String errorMsg = outputQtyValdate();
			if (errorMsg != null && !"".equals(errorMsg)) {
				this.getView().showTipNotification(errorMsg);
				isEnbaleAssign = false;
			}

			// outputAssignData does not refresh the view itself, so updateView follows here;
			// inputAssignData refreshes on its own.
			if (isEnbaleAssign) {
				outputAssignData(); // 移除已分配数据
				fv.updateView();
			}
		}

	}

	/**
	 * 待计算阶梯用量是否大于待分配用量
	 *
	 * @param groupObj
	 * @param groupIndex
	 * @return
	 */
	private String isStageEntryEnableInput(DynamicObject groupObj, int groupIndex) {
		// Checks that the selected stage rows of one material row do not assign more quantity or
		// fixed scrap than each stage still has. The selection comes from checkedData under the
		// row's id. The first stage that breaks the rule produces a message with 1-based material
		// and stage numbers. Example: a stage with 5 remaining and assignqty 6 fails.
		ProgramAssignBusiness business = new ProgramAssignBusiness();
		IFormView fv = this.getView();
		String retMsg = "";
		if (groupObj == null) {
			return retMsg;
		}
		String groupEntryId = groupObj.getString("id");
		DynamicObjectCollection stageCol = groupObj.getDynamicObjectCollection("stageentity");
		IPageCache pageCatch = fv.getPageCache();
		String checkedData = pageCatch.get("checkedData");
		JSONObject dataObj = checkedData == null ? null : JSONObject.parseObject(checkedData);
		String selectStageSeq = dataObj == null ? "" : dataObj.getString(groupEntryId);
		int[] stageIndex = business.stringToArray(selectStageSeq);
		for (int index : stageIndex) {
			DynamicObject stageObj = stageCol.get(index);
			BigDecimal stageAssignQty = stageObj.getBigDecimal("assignqty");
			BigDecimal toBeAssignQty = stageObj.getBigDecimal("assignstagenumerator");
			BigDecimal stageAssignRate = stageObj.getBigDecimal("assginfixscrap");
			BigDecimal toBeAssignRate = stageObj.getBigDecimal("assginstagefixscrap");
			if (stageAssignQty.compareTo(toBeAssignQty) > 0 || stageAssignRate.compareTo(toBeAssignRate) > 0) {
				retMsg = String.format(ResManager.loadKDString("第“%1$s”行物料对应第“%2$s”行阶梯，分配数量不能大于待分配数量且分配固定损耗不能大于待分配固定损耗。", "ProgramAssignEditPlugin_11", "mmc-fmm-formplugin"), groupIndex + 1, index + 1);
				break;
			}
		}
		return retMsg;

	}

	/**
	 * 移出阶梯用量是否大于分配用量
	 *
	 * @param assignObj
	 * @param assignIndex
	 * @return
	 */
	private String isStageEntryEnableOutput(DynamicObject assignObj, int assignIndex) {
		// Checks that the selected assigned-stage rows of one assigned row do not move out more
		// quantity or fixed scrap than is assigned to each stage. The selection comes from
		// preCheckedData under the assigned row's id, and the first stage that breaks the rule
		// produces a message with 1-based row numbers.
		ProgramAssignBusiness business = new ProgramAssignBusiness();
		IFormView fv = this.getView();
		String retMsg = "";
		if (assignObj == null) {
			return retMsg;
		}
		String assignEntryId = assignObj.getString("id");
		DynamicObjectCollection stageCol = assignObj.getDynamicObjectCollection("prestageentity");
		IPageCache pageCatch = fv.getPageCache();
		String checkedData = pageCatch.get("preCheckedData");
		JSONObject dataObj = checkedData == null ? null : JSONObject.parseObject(checkedData);
		String selectStageSeq = dataObj == null ? "" : dataObj.getString(assignEntryId);
		int[] stageIndex = business.stringToArray(selectStageSeq);
		for (int index : stageIndex) {
			DynamicObject stageObj = stageCol.get(index);
			BigDecimal outputQty = stageObj.getBigDecimal("unassignstageqty");
			BigDecimal assignQty = stageObj.getBigDecimal("preassignqtynum");
			BigDecimal outputRate = stageObj.getBigDecimal("unassignstagefixscrap");
			BigDecimal assignRate = stageObj.getBigDecimal("preassginstagefixscrap");
			if (outputQty.compareTo(assignQty) > 0 || outputRate.compareTo(assignRate) > 0) {
				retMsg = String.format(ResManager.loadKDString("第“%1$s”行物料对应第“%2$s”行阶梯，移出数量不能大于分配数量且移出分配固定损耗不能大于分配固定损耗。", "ProgramAssignEditPlugin_12", "mmc-fmm-formplugin"), assignIndex + 1, index + 1);
				break;
			}
		}
		return retMsg;

	}

	/**
	 * 录入分配数量
	 */
	private void inputAssignData() {
		// Moves amounts from every material row that takes part into assignentry, under a single
		// process row. Only the first selected process row is used; without one the user is told
		// to pick a process and nothing changes. The same rule as in inputQtyValdate decides which
		// rows take part: a selected grid row or a stage selection.
		IFormView fv = this.getView();
		IDataModel dm = this.getModel();
		EntryGrid proGrid = this.getView().getControl("entryentity");
		EntryGrid groupGrid = this.getView().getControl("groupentity");
		// 工序前清单行
		int[] proIndexArray = proGrid.getSelectRows();
		int[] groupIndexArray = groupGrid.getSelectRows();
		DynamicObject proEntryObj = null;
		if (proIndexArray.length > 0) {
			proEntryObj = dm.getEntryRowEntity("entryentity", proIndexArray[0]);
		}
		if (proEntryObj == null) {
			fv.showTipNotification(ResManager.loadKDString("请选择工序。", "ProgramAssignEditPlugin_13", "mmc-fmm-formplugin"));
			return;
		}
		DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");//明细
		DynamicObjectCollection assignCol = dm.getEntryEntity("assignentry");//分配
		ProgramAssignBusiness business = new ProgramAssignBusiness();
		Set<String> checkedRowSet = business.arrayToSet(groupIndexArray);
		IPageCache pageCatch = fv.getPageCache();
		String checkedData = pageCatch.get("checkedData");
		JSONObject dataObj = checkedData == null ? null : JSONObject.parseObject(checkedData);
		// The early exit needs both conditions: no selected material rows and no cached map at
		// all. A map that exists but lists nothing leads to a loop that skips every row.
		if (groupIndexArray.length <= 0
				&& dataObj == null) {
			fv.showTipNotification(ResManager.loadKDString("未选择物料信息和阶梯信息。", "ProgramAssignEditPlugin_15", "mmc-fmm-formplugin"));
			return;
		}
		for (int i = 0; i < groupCol.size(); i++) {
			DynamicObject groupObj = groupCol.get(i);
			int entrySeq = groupObj.getInt("seq");
			String indexStr = String.valueOf(entrySeq - 1);
			String entryId = groupObj.getString("id");
			String selectStageSeq = dataObj == null ? null : dataObj.getString(entryId);
			if (!checkedRowSet.contains(indexStr) && (selectStageSeq == null || "".equals(selectStageSeq))) {
				continue;
			}
			addAssignGroup(assignCol, groupObj, proEntryObj, checkedRowSet, indexStr, selectStageSeq);

		}
		// After this, the next input and the stage tab start with no input stage selections;
		// preCheckedData is left untouched.
		pageCatch.put("checkedData", null);
		fv.updateView();

	}

	/**
	 * 增加分配分录数据
	 *
	 * @param assignCol       分配分录
	 * @param groupObj        选中明细实体
	 * @param proEntryObj     本次录入的工序行
	 * @param checkedRowSet   选中行号
	 * @param groupIndexStr   当前行号
	 * @param selectStageSeq  选中阶梯序号字符串
	 */
	private void addAssignGroup(DynamicObjectCollection assignCol,
								DynamicObject groupObj,
								DynamicObject proEntryObj,
								Set<String> checkedRowSet,
								String groupIndexStr,
								String selectStageSeq) {
		// Moves one material row's selected amounts into the assigned row for the same process and
		// group, creating that row when none exists. It then lowers the remaining amounts on the
		// material row and handles its stages. When the material row is not selected, only its
		// stage selections move, so the quantity, scrap and ratio to move are zeroed.
		if (assignCol == null
				|| groupObj == null
				|| proEntryObj == null) {
			return;
		}
		BigDecimal groupAssignQty = groupObj.getBigDecimal("qtynumerator");
		BigDecimal toBeAssignQty = groupObj.getBigDecimal("assignnumerator");
		BigDecimal groupAssignRate = groupObj.getBigDecimal("assignfixscrap");
		BigDecimal toBeAssignRate = groupObj.getBigDecimal("tobeassignrate");
		BigDecimal unAssignPRoRate = groupObj.getBigDecimal("unassignentryprorate");
		BigDecimal assignProRate = groupObj.getBigDecimal("assignentryprorate");
		if (!checkedRowSet.contains(groupIndexStr)) {
			groupAssignQty = BigDecimal.ZERO;
			groupAssignRate = BigDecimal.ZERO;
			assignProRate = BigDecimal.ZERO;
		}
		String groupId = groupObj.getString("groupid");
		String proEntryId = proEntryObj.getString("id");
		// An existing assigned row is found by process row id plus groupid. A match adds the new
		// amounts to it, so assigning the same material group to the same process twice still
		// yields a single row.
		DynamicObject assignObj = getTheSameAssignObj(proEntryId, groupId);
		if (assignObj != null) {
			// 分配用量
			BigDecimal assinQty = assignObj.getBigDecimal("preassinqtynum");
			// Example: an assigned quantity of 4 plus 3 moved now gives 7. Fixed scrap and ratio
			// add up the same way.
			assinQty = assinQty.add(groupAssignQty);
			assignObj.set("preassinqtynum", assinQty);
			// 分配固定损耗
			BigDecimal assinRate = assignObj.getBigDecimal("preassignfixscrap");
			assinRate = assinRate.add(groupAssignRate);
			assignObj.set("preassignfixscrap", assinRate);
			BigDecimal preAssginProRate = assignObj.getBigDecimal("preassignprorate");
			preAssginProRate = preAssginProRate.add(assignProRate);
			assignObj.set("preassignprorate", preAssginProRate);
		} else {
			// A new assigned row gets a fresh ORM id for the entry type. That id is later the key
			// for its preCheckedData selections.
			ORM orm = ORM.create();
			long assignEntryId = orm.genLongId(assignCol.getDynamicObjectType());
			assignObj = assignCol.addNew();
			assignObj.set("id", assignEntryId);
			assignObj.set("matentryid", groupObj.get("id"));// 清单行ID
			assignObj.set("preprodtype", groupObj.get("prodtype")); // 物料属性
			assignObj.set("preentrymaterial", groupObj.get("entrymaterial"));// 物料
			assignObj.set("preentrydesc", groupObj.get("entrydesc"));// 描述
			assignObj.set("preentryauxproperty", groupObj.get("entryauxproperty"));// 辅助属性
			assignObj.set("preentryqtytype", groupObj.get("entryqtytype"));// 用量类型
			assignObj.set("preentryversion", groupObj.get("entryversion"));// 版本号
			assignObj.set("preprocessno", proEntryObj.get("processno"));// 工序号
			assignObj.set("preprostatge", proEntryObj.get("prostatge"));//工序
			assignObj.set("preprostatgedesc", proEntryObj.get("prostatgedesc"));//工序描述
			assignObj.set("preisstage", proEntryObj.get("isstage")); // 是否阶段
			assignObj.set("preentryunit", groupObj.get("entryunit")); // 计量单位
			assignObj.set("preassinqtynum", groupAssignQty); // 分配用量（分子）
			assignObj.set("preassignqtydemo", groupObj.get("assigndenominator")); // 分配用量（分母)
			assignObj.set("preassignfixscrap", groupAssignRate); // 分配固定损耗
			assignObj.set("preassignprorate", assignProRate); // 分配产出比
			assignObj.set("prescraprate", BigDecimal.ZERO);
			assignObj.set("pregroupid", groupObj.get("groupid")); //父子清单所属组；
			assignObj.set("preproentryid", proEntryObj.getString("id"));
			assignObj.set("pregroupseq",groupObj.getString("groupseq"));
			assignObj.set("preentryisjumplevel", groupObj.get("entryisjumplevel"));
			assignObj.set("presourceid", groupObj.get("sourceid"));
			assignObj.set("prepgroupid", groupObj.get("pgroupid"));
			assignObj.set("precgroupid", groupObj.get("cgroupid"));
			// Output amounts start equal to what was assigned, so an immediate output returns
			// everything unless the user lowers them.
			assignObj.set("outputqty", groupAssignQty); // 移出分配数量
			assignObj.set("outputfixscrap", groupAssignRate);
			assignObj.set("outassignprorate", assignProRate);

		}
		// 待分配用量（分子）
		toBeAssignQty = toBeAssignQty.subtract(groupAssignQty);
		// The editable quantity and the remaining numerator both become the new remainder, so the
		// editable default again offers everything that is left. Example: remaining 10 with 4
		// moved sets both fields to 6.
		groupObj.set("qtynumerator", toBeAssignQty);
		groupObj.set("assignnumerator", toBeAssignQty);
		// 待分配固定损耗
		toBeAssignRate = toBeAssignRate.subtract(groupAssignRate);
		// Fixed scrap follows the same rule: both fields take the remainder.
		groupObj.set("assignfixscrap", toBeAssignRate); // 分配固定损耗
		groupObj.set("tobeassignrate", toBeAssignRate); // 待分配固定损耗
		// 待分配产出比（分子）
		if (unAssignPRoRate != null) {
			unAssignPRoRate = unAssignPRoRate.subtract(assignProRate);
		}
		groupObj.set("unassignentryprorate", unAssignPRoRate);
		groupObj.set("assignentryprorate", unAssignPRoRate);
		// Stages are handled after the row totals, against the same assigned row, whether it was
		// found or newly created.
		addAssignStageEntry(assignObj, groupObj, selectStageSeq);
	}

	/**
	 * 增加分配阶梯分录信息
	 *
	 * @param assignGroupObj 已分配物料清单实体
	 * @param groupObj       待分配物料清单实体
	 * @param selectStageSeq 要分配的阶梯序号
	 */
	private void addAssignStageEntry(DynamicObject assignGroupObj, DynamicObject groupObj, String selectStageSeq) {
		// For each selected stage index of the material row, adds the stage's assigned quantity
		// and scrap to the matching prestageentity row or creates one, then lowers the stage's
		// remaining values. Matching is by stage id, and new assigned stage rows copy that id, so
		// a later input or output of the same stage finds the same row.
		if (selectStageSeq == null
				|| "".equals(selectStageSeq)) {
			return;
		}
		ProgramAssignBusiness business = new ProgramAssignBusiness();
		int[] stageIndexArray = business.stringToArray(selectStageSeq);
		DynamicObjectCollection stageEntryCol = groupObj.getDynamicObjectCollection("stageentity");
		DynamicObjectCollection assignStageEntryCol = assignGroupObj.getDynamicObjectCollection("prestageentity");
		for (int index : stageIndexArray) {
			DynamicObject stageEntry = stageEntryCol.get(index);
			long stageEntryId = stageEntry.getLong("id");
			BigDecimal stageAssignQty = stageEntry.getBigDecimal("assignqty");
			BigDecimal toBeAssignQty = stageEntry.getBigDecimal("assignstagenumerator");
			BigDecimal stageAssignRate = stageEntry.getBigDecimal("assginfixscrap");
			BigDecimal toBeAssignRate = stageEntry.getBigDecimal("assginstagefixscrap");
			// 判断阶梯是否已经加入
			DynamicObject assignStageObj = getTheSameStageObj(assignStageEntryCol, stageEntryId);
			if (assignStageObj != null) {
				BigDecimal assignQty = assignStageObj.getBigDecimal("preassignqtynum");
				// Example: an assigned stage holding 2 plus 3 moved now gives 5. unassignstageqty
				// is reset to 5, so an output defaults to returning all of it.
				assignQty = assignQty.add(stageAssignQty);
				assignStageObj.set("preassignqtynum", assignQty);
				assignStageObj.set("unassignstageqty", assignQty);
				BigDecimal assignRate = assignStageObj.getBigDecimal("preassginstagefixscrap");
				assignRate = assignRate.add(stageAssignRate);
				assignStageObj.set("preassginstagefixscrap", assignRate);
				assignStageObj.set("unassignstagefixscrap", assignRate);
			} else {
				assignStageObj = assignStageEntryCol.addNew();
				assignStageObj.set("id", stageEntry.get("id"));
				assignStageObj.set("prebatchstartqty", stageEntry.get("batchstartqty"));
				assignStageObj.set("prebatchendqty", stageEntry.get("batchendqty"));
				assignStageObj.set("preisstagefix", stageEntry.get("isstagefix"));
				assignStageObj.set("preassignqtynum", stageAssignQty);
				assignStageObj.set("preassignqtydome", stageEntry.get("assginstagedenominator"));
				assignStageObj.set("preassginstagefixscrap", stageAssignRate);
				assignStageObj.set("prestagescraprate", BigDecimal.ZERO);
				assignStageObj.set("unassignstageqty", stageAssignQty);
				assignStageObj.set("unassignstagefixscrap", stageAssignRate);
			}
			// 待分配用量减少
			toBeAssignQty = toBeAssignQty.subtract(stageAssignQty);
			// As with the row totals, the remaining numerator and the editable assigned quantity
			// both become the remainder. Example: 8 remaining with 3 moved leaves 5 in both
			// fields.
			stageEntry.set("assignstagenumerator", toBeAssignQty);
			stageEntry.set("assignqty", toBeAssignQty);
			// 待分配固定损耗
			toBeAssignRate = toBeAssignRate.subtract(stageAssignRate);
			stageEntry.set("assginstagefixscrap", toBeAssignRate); // 阶梯上固定损耗
			stageEntry.set("assginfixscrap", toBeAssignRate);// 物料清单分录上待分配固定损耗

		}
	}

	/**
	 * 验证指定待分配阶梯信息是否已经存在于分配实体
	 *
	 * @param assignStageEntryCol
	 * @param stageEntryId
	 * @return
	 */
	private DynamicObject getTheSameStageObj(DynamicObjectCollection assignStageEntryCol, long stageEntryId) {
		// Searches a stage collection for a row with the given id and returns null when the
		// collection is null or empty or has no match. Rows with id 0 are skipped, so stages
		// without an id never merge and always get a new row.
		DynamicObject retObj = null;
		if (assignStageEntryCol == null
				|| assignStageEntryCol.isEmpty()) {
			return retObj;
		}
		for (int i = 0; i < assignStageEntryCol.size(); i++) {
			DynamicObject assignStage = assignStageEntryCol.get(i);
			long entryId = assignStage.getLong("id");
			if (entryId == 0) {
				continue;
			}
			if (entryId == stageEntryId) {
				retObj = assignStage;
				break;
			}
		}
		return retObj;
	}

	/**
	 * 移除分配数据
	 */
	private void outputAssignData() {
		// Returns amounts from every assigned row that takes part to the material list. The same
		// selection rule as input applies, but with the assigned grid and preCheckedData. The tip
		// asking for a selection is shown only after the loop, when no row was selected and none
		// had a stage selection; in that case nothing has changed.
		IFormView fv = this.getView();
		IDataModel dm = this.getModel();
		EntryGrid assignGrid = this.getView().getControl("assignentry");
		// 当前行
		int[] assignIndexArray = assignGrid.getSelectRows();
		ProgramAssignBusiness business = new ProgramAssignBusiness();
		Set<String> checkedRowSet = business.arrayToSet(assignIndexArray);
		DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");
		DynamicObjectCollection assignCol = dm.getEntryEntity("assignentry");//分配
		IPageCache pageCatch = fv.getPageCache();
		String checkedData = pageCatch.get("preCheckedData");
		JSONObject dataObj = checkedData == null ? null : JSONObject.parseObject(checkedData);
		boolean hasDataOutPut = false;
		for (int i = 0; i < assignCol.size(); i++) {
			DynamicObject aasignObj = assignCol.get(i);
			int entrySeq = aasignObj.getInt("seq");
			String indexStr = String.valueOf(entrySeq - 1);
			String entryId = aasignObj.getString("id");
			String selectStageSeq = dataObj == null ? null : dataObj.getString(entryId);
			if (!checkedRowSet.contains(indexStr) && (selectStageSeq == null || "".equals(selectStageSeq))) {
				continue;
			}
			hasDataOutPut = true;
			addGroup(groupCol, aasignObj, checkedRowSet, indexStr, selectStageSeq);
		}
		if (assignIndexArray.length <= 0
				&& !hasDataOutPut) {
			fv.showTipNotification(ResManager.loadKDString("请选择要移出的数据。", "ProgramAssignEditPlugin_14", "mmc-fmm-formplugin"));
			return;
		}
	}

	/**
	 * @param groupCol      物料清单分录
	 * @param assignObj     已分配物料
	 * @param checkedRowSet 选中行号
	 * @param groupIndexStr 当前行号
	 * @param selectStageSeq 待移出阶梯数据
	 */
	private void addGroup(DynamicObjectCollection groupCol, DynamicObject assignObj, Set<String> checkedRowSet, String groupIndexStr, String selectStageSeq) {
		// Moves one assigned row's output amounts back to the material row they came from, found
		// by matching matentryid against the material row id; if that row is gone, it is
		// recreated. The assigned row is then reduced by the amounts moved, its output fields are
		// reset to what remains, and its selected stages are returned.
		if (groupCol == null
				|| assignObj == null) {
			return;
		}
		String assignEntryId = assignObj.getString("matentryid");
		// 已分配用量
		BigDecimal assignQty = assignObj.getBigDecimal("preassinqtynum");
		// 已分配固定损耗
		BigDecimal assignRate = assignObj.getBigDecimal("preassignfixscrap");
		// 移出分配数量
		BigDecimal outputQty = assignObj.getBigDecimal("outputqty");
		// 移出分分配固定损耗
		BigDecimal outputfixRate = assignObj.getBigDecimal("outputfixscrap");
		BigDecimal outpuProRate = assignObj.getBigDecimal("outassignprorate");
		// 已分配产出比
		BigDecimal assignProRate = assignObj.getBigDecimal("preassignprorate");
		outpuProRate = outpuProRate == null ? BigDecimal.ZERO : outpuProRate;
		assignProRate = assignProRate == null ? BigDecimal.ZERO : assignProRate;
		// When the assigned row itself is not selected, only its stage selections move, so the
		// quantity, fixed scrap and ratio to return are zeroed, as input does.
		if (!checkedRowSet.contains(groupIndexStr)) {
			outputQty = BigDecimal.ZERO;
			outputfixRate = BigDecimal.ZERO;
			outpuProRate = BigDecimal.ZERO;
		}
		// 检查源清单是否包含指定物料行
		DynamicObject groupObj = getGroupObj(assignEntryId);
		if (groupObj != null) {
			// 回写 待分配 用量、损耗
			// 分配用量（分子）
			BigDecimal toBeAssignQty = groupObj.getBigDecimal("assignnumerator");
			// Example: 6 remaining with 2 output gives 8, written to both the remaining numerator
			// and the editable quantity.
			toBeAssignQty = toBeAssignQty.add(outputQty);
			groupObj.set("assignnumerator", toBeAssignQty);
			groupObj.set("qtynumerator", toBeAssignQty);
			// 待分配固定损耗
			BigDecimal toBeAssignRate = groupObj.getBigDecimal("tobeassignrate");
			toBeAssignRate = toBeAssignRate.add(outputfixRate);
			groupObj.set("tobeassignrate", toBeAssignRate);
			groupObj.set("assignfixscrap", toBeAssignRate);
			// 待分配产出比
			BigDecimal unAssignProRate = groupObj.getBigDecimal("unassignentryprorate");
			// A null unassigned ratio is left null.
			if (unAssignProRate != null) {
				unAssignProRate = unAssignProRate.add(outpuProRate);
			}
			groupObj.set("unassignentryprorate", unAssignProRate);
			groupObj.set("assignentryprorate", unAssignProRate);
		} else {
			// The material row is rebuilt from the assigned row's copies of its fields, with the
			// output amounts as the new remaining amounts. Its id is set from matentryid, so later
			// outputs of the same assigned row find it again; an empty matentryid gives id 0.
			groupObj = groupCol.addNew();
			String groupEntryId = assignObj.getString("matentryid");
			groupObj.set("id", (groupEntryId == null || "".equals(groupEntryId)) ? 0 :Long.parseLong(groupEntryId));
			groupObj.set("prodtype", assignObj.get("preprodtype"));
			groupObj.set("groupseq",assignObj.get("pregroupseq"));
			groupObj.set("entrymaterial", assignObj.get("preentrymaterial"));
			groupObj.set("entrydesc", assignObj.get("preentrydesc"));
			groupObj.set("entryauxproperty", assignObj.get("preentryauxproperty"));
			groupObj.set("entryqtytype", assignObj.get("preentryqtytype"));
			groupObj.set("entryversion", assignObj.get("preentryversion"));
			groupObj.set("entryunit", assignObj.get("preentryunit"));
			groupObj.set("assignnumerator", outputQty);//分配用量（分子）
			groupObj.set("assigndenominator", assignObj.get("preassignqtydemo"));//分配用量（分母）
			groupObj.set("qtynumerator", outputQty);//待分配用量（分子）
			groupObj.set("tobeassignrate", outputfixRate);//待分配固定损耗
			groupObj.set("assignfixscrap", outputfixRate);//分配固定损耗
			groupObj.set("unassignentryprorate", outpuProRate);//待分配产出比
			groupObj.set("groupid", assignObj.get("pregroupid")); //父子清单所属组；
			groupObj.set("entryisjumplevel", assignObj.get("preentryisjumplevel"));
			groupObj.set("sourceid", assignObj.get("presourceid"));
			groupObj.set("pgroupid",assignObj.get("prepgroupid"));
			groupObj.set("cgroupid",assignObj.get("precgroupid"));
		}
		//待移除数量
		assignQty = assignQty.subtract(outputQty);
		// Example: 6 assigned with 2 output leaves 4, and outputqty is reset to 4 so the next
		// output defaults to everything that remains. A row reduced to zero is not deleted here.
		assignObj.set("preassinqtynum", assignQty);
		assignRate = assignRate.subtract(outputfixRate);
		assignObj.set("preassignfixscrap", assignRate);
		assignProRate = assignProRate.subtract(outpuProRate);
		assignObj.set("preassignprorate", assignProRate);
		assignObj.set("outputqty", assignQty); // 移出分配数量
		assignObj.set("outputfixscrap", assignRate); // 移出分分配固定损耗
		assignObj.set("outassignprorate", assignProRate); // 移出分配产出比

		// Stages go to the material row found or created above, so a rebuilt material row receives
		// them as new stage rows.
		addStageEntry(groupObj, assignObj, selectStageSeq);

	}

	/**
	 * 增加待分配阶梯分录信息
	 *
	 * @param groupObj       待分配物料清单实体
	 * @param assignObj      已分配物料清单实体
	 * @param selectStageSeq 待移出阶梯数据
	 */
	private void addStageEntry(DynamicObject groupObj, DynamicObject assignObj, String selectStageSeq) {
		// For each selected index in the assigned row's prestageentity, adds the stage's output
		// quantity and scrap back to the material row's stage with the same id, or adds a new
		// stage row, and then lowers the assigned stage. The indexes address prestageentity, the
		// collection in which the preCheckedData selection was made.
		if (selectStageSeq == null
				|| "".equals(selectStageSeq)) {
			return;
		}
		ProgramAssignBusiness business = new ProgramAssignBusiness();
		int[] stageIndexArray = business.stringToArray(selectStageSeq);
		DynamicObjectCollection stageEntryCol = groupObj.getDynamicObjectCollection("stageentity");
		DynamicObjectCollection assignStageEntryCol = assignObj.getDynamicObjectCollection("prestageentity");
		for (int index : stageIndexArray) {
			DynamicObject stageEntry = assignStageEntryCol.get(index);
			long stageEntryId = stageEntry.getLong("id");
			BigDecimal outAssignQty = stageEntry.getBigDecimal("unassignstageqty");
			BigDecimal assignQty = stageEntry.getBigDecimal("preassignqtynum");
			BigDecimal outAssignRate = stageEntry.getBigDecimal("unassignstagefixscrap");
			BigDecimal assignRate = stageEntry.getBigDecimal("preassginstagefixscrap");
			// 判斷阶梯是否已經存在
			DynamicObject groupStageObj = getTheSameStageObj(stageEntryCol, stageEntryId);
			if (groupStageObj != null) {
				BigDecimal toBeAssignQty = groupStageObj.getBigDecimal("assignstagenumerator");
				// Example: 1 remaining on the material stage plus 4 output gives 5 in both
				// assignstagenumerator and assignqty.
				toBeAssignQty = toBeAssignQty.add(outAssignQty);
				groupStageObj.set("assignstagenumerator", toBeAssignQty);
				groupStageObj.set("assignqty", toBeAssignQty);
				BigDecimal toBeAssignRate = groupStageObj.getBigDecimal("assginstagefixscrap");
				toBeAssignRate = toBeAssignRate.add(outAssignRate);
				groupStageObj.set("assginstagefixscrap", toBeAssignRate);
				groupStageObj.set("assginfixscrap", toBeAssignRate);
			} else {
				groupStageObj = stageEntryCol.addNew();
				groupStageObj.set("id", stageEntry.get("id"));
				groupStageObj.set("batchstartqty", stageEntry.get("prebatchstartqty"));
				groupStageObj.set("batchendqty", stageEntry.get("prebatchendqty"));
				groupStageObj.set("isstagefix", stageEntry.get("preisstagefix"));
				groupStageObj.set("assignstagenumerator", outAssignQty);
				groupStageObj.set("assginstagedenominator", stageEntry.get("preassignqtydome"));
				//阶梯分录上
				groupStageObj.set("assignqty", outAssignQty);//待分配用量
				groupStageObj.set("assginstagefixscrap", outAssignRate);//待分配固定损耗
				groupStageObj.set("assginfixscrap", outAssignRate);//物料清单分录上待分配固定损耗
			}
			// 待移出用量减少
			assignQty = assignQty.subtract(outAssignQty);
			// The assigned stage is reduced by the output amount, and unassignstageqty then
			// defaults to everything still assigned. Example: 5 assigned with 4 out leaves 1.
			stageEntry.set("preassignqtynum", assignQty); // 分配用量
			stageEntry.set("unassignstageqty", assignQty); // 移出分配用量
			// 待移出固定损耗
			assignRate = assignRate.subtract(outAssignRate);//已分配物料固定损耗
			stageEntry.set("preassginstagefixscrap", assignRate); // 分配固定损耗率
			stageEntry.set("unassignstagefixscrap", assignRate);//移出分配固定损耗

		}
	}


	/**
	 * 根据物料清单的行id 获取物料清单分录实体
	 *
	 * @param groupEntryId 物料清单行id
	 * @return
	 */
	private DynamicObject getGroupObj(String groupEntryId) {
		// Searches groupentity for the row whose id string equals the given id and returns null
		// for an empty id or when nothing matches. The comparison uses the string forms of the
		// ids.
		DynamicObject retObj = null;
		if (groupEntryId == null
				|| "".equals(groupEntryId)) {
			return retObj;
		}
		IDataModel dm = this.getModel();
		DynamicObjectCollection groupCol = dm.getEntryEntity("groupentity");
		for (int i = 0; i < groupCol.size(); i++) {
			DynamicObject groupObj = groupCol.get(i);
			String enrtyId = groupObj.getString("id");
			if (enrtyId == null
					|| !enrtyId.equals(groupEntryId)) {
				continue;
			}
			retObj = groupObj;
			break;
		}
		return retObj;
	}

	/**
	 * 获取分配分录实体
	 *
	 * @param proEntryId 工序行id
	 * @param groupId    源物料所属组id
	 * @return
	 */
	private DynamicObject getTheSameAssignObj(String proEntryId, String groupId) {
		// Finds the assigned row for a process row id and a group id. Both must be non-empty;
		// otherwise null is returned and addAssignGroup creates a new row. The first match wins.
		DynamicObject retObj = null;
		if (proEntryId == null
				|| "".equals(proEntryId)
				|| groupId == null
				|| "".equals(groupId)) {
			return retObj;
		}
		IDataModel dm = this.getModel();
		DynamicObjectCollection assignCol = dm.getEntryEntity("assignentry");
		for (DynamicObject assignObj : assignCol) {
			String assignProEntryId = assignObj.getString("preproentryid");
			String assignGroupId = assignObj.getString("pregroupid");
			if (proEntryId.equals(assignProEntryId)
					&& groupId.equals(assignGroupId)) {
				retObj = assignObj;
				break;
			}
		}
		return retObj;

	}

	/**
	 * Restores cached stage selections when a stage tab opens. On the material side it requires a
	 * selected material row with quantity type C and otherwise switches back to the material tab
	 * with a tip. On the assigned side it requires a current assigned row of type C and otherwise
	 * switches tabap1 to mattabpage. Other tab keys do nothing.
	 */
	@Override
	public void tabSelected(TabSelectEvent e) {
		// 根据tab获取tagkey
		String tabPageKey = e.getTabKey();
		ProgramAssignBusiness business = new ProgramAssignBusiness();
		IFormView fv = this.getView();
		IDataModel dm = this.getModel();
		EntryGrid stageEntryGrid = this.getView().getControl("stageentity");
		EntryGrid groupEntryGrid = this.getView().getControl("groupentity");
		if ("grouptabpageap".equals(tabPageKey)) {

		} else if ("stagetabpageap".equals(tabPageKey)) {

			Tab matTab = this.getView().getControl("tabap");
			// The grid selection and the model's current row are checked separately, and the stage
			// data is taken from the current row.
			int[] groupIndexArray = groupEntryGrid.getSelectRows();
			if (groupIndexArray.length <= 0) {
				matTab.activeTab("grouptabpageap");
				fv.showTipNotification(ResManager.loadKDString("请选择一行物料数据。", "ProgramAssignEditPlugin_18", "mmc-fmm-formplugin"));
				return;
			}
			int groupIndex = dm.getEntryCurrentRowIndex("groupentity");
			if (groupIndex == -1) {
				fv.showTipNotification(ResManager.loadKDString("请选择一行物料数据。", "ProgramAssignEditPlugin_18", "mmc-fmm-formplugin"));
				return;
			}
			DynamicObject groupObj = dm.getEntryRowEntity("groupentity", groupIndex);
			if (groupObj == null) {
				return;
			}
			String qtyType = groupObj == null ? "" : groupObj.getString("entryqtytype");
			// Only quantity type C carries stage data; any other type sends the user back to the
			// material tab.
			if (!"C".equals(qtyType)) {
				matTab.activeTab("grouptabpageap");
				fv.showTipNotification(String.format(ResManager.loadKDString("第“%s”行物料，用量类型不为“阶梯”，不能设置阶梯用量。", "ProgramAssignEditPlugin_19", "mmc-fmm-formplugin"), groupIndex + 1));
				return;
			}
			IPageCache pageCatch = fv.getPageCache();
			String checkedData = pageCatch.get("checkedData");
			// With no cached selections, the stage grid opens with nothing restored.
			if (checkedData == null || "".equals(checkedData)) {
				return;
			}
			if (groupIndex == -1) {
				return;
			}
			JSONObject dataObj = JSONObject.parseObject(checkedData);
			String groupId = groupObj.getString("id");
			String indexArrayStr = dataObj.getString(groupId);
			int[] stageIndexArray = business.stringToArray(indexArrayStr);
			if (stageIndexArray == null || stageIndexArray.length <= 0) {
				return;
			}
			// Selects the cached stage rows and focuses the first, so the grid shows the stages
			// that input will use.
			stageEntryGrid.selectRows(stageIndexArray, stageIndexArray[0]);
		} else if ("stagetabpage".equals(tabPageKey)) {
			EntryGrid assignEntryGrid = this.getView().getControl("prestageentity");
			int assignIndex = dm.getEntryCurrentRowIndex("assignentry");
			if (assignIndex == -1) {
				fv.showTipNotification(ResManager.loadKDString("请选择一行物料清单数据。", "ProgramAssignEditPlugin_16", "mmc-fmm-formplugin"));
				return;
			}
			DynamicObject assignObj = dm.getEntryRowEntity("assignentry", assignIndex);
			if (assignObj == null) {
				fv.showTipNotification(ResManager.loadKDString("请选择一行物料清单数据。", "ProgramAssignEditPlugin_16", "mmc-fmm-formplugin"));
				return;
			}
			String qtyType = assignObj == null ? "" : assignObj.getString("preentryqtytype");
			// On the assigned side, a row that is not type C switches tabap1 back to mattabpage.
			if (!"C".equals(qtyType)) {
				Tab assignTab = this.getView().getControl("tabap1");
				assignTab.activeTab("mattabpage");
				fv.showTipNotification(String.format(ResManager.loadKDString("第“%s”行物料清单，用量类型不为“阶梯”，不能设置阶梯用量。", "ProgramAssignEditPlugin_17", "mmc-fmm-formplugin"), assignIndex + 1));
				return;
			}
			IPageCache pageCatch = fv.getPageCache();
			String checkedData = pageCatch.get("preCheckedData");
			if (checkedData == null || "".equals(checkedData)) {
				return;
			}
			JSONObject dataObj = JSONObject.parseObject(checkedData);
			String assignId = assignObj.getString("id");
			String indexArrayStr = dataObj.getString(assignId);
			int[] assignIndexArray = business.stringToArray(indexArrayStr);
			if (assignIndexArray == null || assignIndexArray.length <= 0) {
				return;
			}
			// Restores this assigned row's stage selection from preCheckedData and focuses the
			// first restored row.
			assignEntryGrid.selectRows(assignIndexArray, assignIndexArray[0]);
		}
	}


}
