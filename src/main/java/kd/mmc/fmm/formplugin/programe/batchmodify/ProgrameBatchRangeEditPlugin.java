/*
 * Applies one kind of batch change, chosen by the "changetype" custom parameter, to many product
 * formula (fmm_programe) records shown in the "billlistap" list, through a modal form. On creation
 * it filters the list to the passed formula ids. It then sets visibility, enablement and required
 * marks on the process entry ("entryentity") or the component entry ("groupentity") for that
 * change type, and stamps each row with the type. F7 listeners narrow lookups to values in the
 * selected formulas, the change organisation, the row's warehouse or its material. Clicking
 * "btn_change" validates in beforeClick and confirms in click; on Yes a progress form receives the
 * ids, and its close callback reads result counts from the page cache, reports them and refreshes
 * the list.
 */
package kd.mmc.fmm.formplugin.programe.batchmodify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.sbd.business.pdm.service.MFTBomValidateBusiness;
import kd.bd.sbd.utils.pdm.mftbom.ControlUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.business.programe.ProgramBusiness;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * 产品配方批量维护单据插件
 */
public class ProgrameBatchRangeEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener, TabSelectListener {
    /**
     * Required process fields for process add (A); process modify (B) marks only those of these,
     * plus "prostatge", that the user chose to modify.
     */
    private static final String[] entryentityAddMustInput = { "processno", "prostatgedesc", "proctrlstrategy", "probaseqty", "prounit", "count", "validate", "invalidate" };

    /**
     * Required process field for the two invalidation types, C and D.
     */
    private static final String[] entryentityInvalidMustInput = { "prostatge" };

    /**
     * Required component fields for component copy-invalidate (G) and component invalidate (H).
     */
    private static final String[] groupentityInvalidMustInput = { "prodtype", "entrymaterial" };

    /**
     * Process fields hidden by setVisibleFields for types C and D.
     */
    private static final String[] entryentityInvalidVisibleFileds = { "processno", "parentprocessno", "probaseunit", "probaseqty", "count", "upbound", "lowbound" };

    /**
     * Process field hidden for types A and B.
     */
    private static final String[] entryentityUpdateVisibleFileds = { "probaseunit" };

    /**
     * Component fields hidden for types G and H; the row then keeps only the fields needed to
     * identify the component being invalidated.
     */
    private static final String[] groupentityInvalidVisibleFileds = { "entryprono", "prodstageassign", "prodstage", "groupstatgedesc", "stage", "entryprorate", "entryqtytype", "entryqtynumerator", "entryqtydenominator",
            "fixscrap", "scraprate", "entryisjumplevel", "entryownertype", "entryissuemode", "entryisbackflush", "entrysupplyorg", "entrywarehouse", "entryisstockalloc", "entryoutorg", "reppriority", "sourceid",
            "entryowner", "entrylocation", "entryoutwarehouse", "entryoutlocation" };

    /**
     * Component fields hidden for component add (E).
     */
    private static final String[] groupentityAddVisibleFileds = { "entryprono", "prodstage", "groupstatgedesc", "stage", "entryisjumplevel" };

    /**
     * Component fields hidden for component modify (F).
     */
    private static final String[] groupentityUpdateVisibleFileds = { "entryprono", "prodstageassign", "prodstage", "groupstatgedesc", "stage", "entryisjumplevel" };

    /**
     * In G and H this set is passed to setInitEnable with enable false, so on every row these two
     * fields are locked and every other field outside continueField is unlocked.
     */
    private static final String[] groupentityUpdateEnableFileds = { "entryunit", "investproduct" };

    /**
     * Disabled form-wide at the start of component add (E), before any per-row toggling.
     */
    private static final String[] groupentityAddEnableFileds = { "entryunit", "investproduct" };

    /**
     * Required component fields for E; F marks the intersection of this list with the user's
     * modify set.
     */
    private static final String[] groupAddMustInput = { "prodtype", "entrymaterial", "entrydesc", "entryunit", "entryownertype" };

    private static final String[] groupUpdateMustInput = { "entrymaterial" };

    /**
     * Fields setInitEnable never toggles, so their per-row enable state stays as the form defines
     * it or as other code sets it, for example entryauxproperty through setAuxpControls.
     */
    private static final String[] continueField = { "entryoutorg", "entryoutwarehouse", "entryoutlocation", "entryauxproperty", "entryversion", "entrymaterial", "entryvaliddate", "entryinvaliddate" };

    private static final Log logger = LogFactory.getLog(ProgrameBatchRangeEditPlugin.class);

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        // Any field keys in the optional "enableFields" custom parameter are disabled form-wide
        // before data is bound; a missing or empty set leaves every field as the form defines it.
        Collection<String> enableFields = (Collection<String>) this.getView().getFormShowParameter().getCustomParam("enableFields");
        if (enableFields == null || enableFields.isEmpty()) {
            return;
        }
        this.getView().setEnable(Boolean.FALSE, enableFields.toArray(new String[0]));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The formula list is filtered and refreshed first; the entries are then configured from
        // the same custom parameters.
        loadListDataTap();
        // 初始化组件
        this.initComponent();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // "switchview" toggles the list between showing process entries and component entries; if
        // the list shows any other entry key it is left unchanged but still refreshed.
        String operateKey = e.getOperateKey();
        if ("switchview".equals(operateKey)) {
            BillList listgridviewap = (BillList)this.getView().getControl("billlistap");
            String entryEntity = listgridviewap.getEntryEntity();
            if ("groupentity".equals(entryEntity)) {
                listgridviewap.setEntryEntity("entryentity");
            } else if ("entryentity".equals(entryEntity)) {
                listgridviewap.setEntryEntity("groupentity");
            }
            listgridviewap.refresh();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // getSelectRowIndex gives -1 with no selected process row, and isStage(-1) is false, so
        // the activity toolbar starts hidden until a stage row is chosen.
        int rowIndex = this.getSelectRowIndex();
        // 设置工序是否是阶段
        this.getView().setVisible(this.isStage(rowIndex), new String[] { "advcontoolbarap2" });

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String changetype = (String)customParams.get("changetype");
        // For B the activity panel stays editable only when "activeentity" is one of the fields
        // chosen for modification; for F the stage page follows "stageentity" the same way. The
        // matching JSON array must be present for that change type.
        if ("B".equals(changetype)) {
            JSONArray entryModifyFiledsJSONArray = (JSONArray)customParams.get("entryModifyFileds");
            Set<String> entryModifyFileds = entryModifyFiledsJSONArray.stream().map(Object::toString).collect(Collectors.toSet());
            // 未选择修改活动分录时，活动面板不可编辑
            if (!entryModifyFileds.contains("activeentity")) {
                this.getView().setEnable(Boolean.FALSE, new String[] { "advconap" });
            }
        } else if ("F".equals(changetype)) {
            JSONArray groupModifyFiledsJSONArray = (JSONArray)customParams.get("groupModifyFileds");
            Set<String> groupModifyFileds = groupModifyFiledsJSONArray.stream().map(Object::toString).collect(Collectors.toSet());
            if (!groupModifyFileds.contains("stageentity")) {
                this.getView().setEnable(Boolean.FALSE, new String[] { "groustageppage" });
            }
        }
    }

    private void initComponent() {
        // Both "entryModifyFileds" and "groupModifyFileds" are converted to sets before the change
        // type is checked, so both must be passed as JSON arrays for every change type. Each
        // branch hides the other entry's tab, then sets per-row enablement, required marks and
        // hidden fields for its entry.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String changetype = (String)customParams.get("changetype");
        JSONArray entryModifyFiledsJSONArray = (JSONArray)customParams.get("entryModifyFileds");
        JSONArray groupModifyFiledsJSONArray = (JSONArray)customParams.get("groupModifyFileds");
        Set<String> entryModifyFileds = entryModifyFiledsJSONArray.stream().map(Object::toString).collect(Collectors.toSet());
        Set<String> groupModifyFileds = groupModifyFiledsJSONArray.stream().map(Object::toString).collect(Collectors.toSet());

        if ("A".equals(changetype)) {
            // 批量新增A:工序新增
            this.getView().setVisible(false, new String[] { "tabpage_groupentity" });
            // A null modify set makes setInitEnable skip all field toggling, so process add only
            // stamps "changetype" on each row.
            this.setInitEnable(null, "entryentity", "changetype", true);
            this.setEntryMustInput(true, entryentityAddMustInput, "entryentity");
            this.setVisibleFields(entryentityUpdateVisibleFileds, "entryentity");
        } else if ("B".equals(changetype)) {
            // 批量修改B:工序修改
            this.getView().setVisible(false, new String[] { "tabpage_groupentity" });
            // 设置编辑状态
            this.setInitEnable(entryModifyFileds, "entryentity", "changetype", true);
            // 设置必填项
            Set<String> intersectionSet = new HashSet<>(entryModifyFileds);
            // Required marks in B are limited to modified fields: a modify set of {count,
            // validate, parentprocessno} intersected with the add-required list plus "prostatge"
            // gives {count, validate}.
            Set<String> collect = Arrays.stream(entryentityAddMustInput).collect(Collectors.toSet());
            collect.add("prostatge");
            intersectionSet.retainAll(collect);
            this.setEntryMustInput(true, intersectionSet.toArray(new String[0]), "entryentity");
            this.setVisibleFields(entryentityUpdateVisibleFileds, "entryentity");
        } else if ("C".equals(changetype)) {
            // C:批量失效工序
            this.getView().setVisible(false, new String[] { "tabpage_groupentity", "advconap" });
            // C and D are configured identically; both also hide the activity panel "advconap", so
            // activity rows cannot be edited when invalidating.
            this.setVisibleFields(entryentityInvalidVisibleFileds, "entryentity");
            this.setInitEnable(null, "entryentity", "changetype", true);
            this.setEntryMustInput(true, entryentityInvalidMustInput, "entryentity");
        } else if ("D".equals(changetype)) {
            // D:批量失效阶段
            this.getView().setVisible(false, new String[] { "tabpage_groupentity", "advconap" });
            this.setVisibleFields(entryentityInvalidVisibleFileds, "entryentity");
            this.setInitEnable(null, "entryentity", "changetype", true);
            this.setEntryMustInput(true, entryentityInvalidMustInput, "entryentity");
        } else if ("E".equals(changetype)) {
            // E:批量新增组件
            this.getView().setEnable(Boolean.FALSE, groupentityAddEnableFileds);
            // For E no field is toggled per row; rows only receive the "groupchangetype" stamp,
            // while entryunit and investproduct stay disabled form-wide from the line above.
            this.setInitEnable(null, "groupentity", "groupchangetype", false);
            this.setEntryMustInput(true, groupAddMustInput, "groupentity");
            this.setVisibleFields(groupentityAddVisibleFileds, "groupentity");
        } else if ("F".equals(changetype)) {
            // F:批量修改组件
            this.getView().setEnable(Boolean.TRUE, groupModifyFileds.toArray(new String[0]));
            // 设置编辑状态
            this.setInitEnable(groupModifyFileds, "groupentity", "groupchangetype", true);
            this.setVisibleFields(groupentityUpdateVisibleFileds, "groupentity");
            // Required marks in F are the modified fields that are also add-required:
            // {entrymaterial, entryunit, fixscrap} gives {entrymaterial, entryunit}.
            Set<String> intersectionSet = new HashSet<>(groupModifyFileds);
            intersectionSet.retainAll(Arrays.stream(groupAddMustInput).collect(Collectors.toSet()));
            this.setEntryMustInput(true, intersectionSet.toArray(new String[0]), "groupentity");
        } else if ("G".equals(changetype)) {
            // G:批量复制失效组件
            this.getView().setEnable(Boolean.TRUE, groupModifyFileds.toArray(new String[0]));
            // 组件失效分录基础资料不可修改
            this.setInitEnable(Arrays.stream(groupentityUpdateEnableFileds).collect(Collectors.toSet()), "groupentity", "groupchangetype", false);
            // G and H unlock everything per row except entryunit, investproduct and continueField,
            // then hide most component columns and require only type and material.
            this.setVisibleFields(groupentityInvalidVisibleFileds, "groupentity");
            this.setEntryMustInput(true, groupentityInvalidMustInput, "groupentity");
        } else if ("H".equals(changetype)) {
            // H:批量失效组件
            this.getView().setEnable(Boolean.TRUE, groupModifyFileds.toArray(new String[0]));
            // 组件失效分录基础资料不可修改
            this.setInitEnable(Arrays.stream(groupentityUpdateEnableFileds).collect(Collectors.toSet()), "groupentity", "groupchangetype", false);
            this.setVisibleFields(groupentityInvalidVisibleFileds, "groupentity");
            this.setEntryMustInput(true, groupentityInvalidMustInput, "groupentity");
        }
        // All component change types hide the process tab and the stage page, then set each
        // existing component row's auxiliary property control from its material and the change
        // organisation.
        if ("E".equals(changetype) || "F".equals(changetype) || "G".equals(changetype) || "H".equals(changetype)) {
            this.getView().setVisible(false, new String[] { "tabpage_entry", "groustageppage" });
            // 辅助属性控制
            DynamicObjectCollection groupentity = this.getModel().getEntryEntity("groupentity");
            // 获得目标组织
            DynamicObject createOrgObj = getChangeOrg();
            // The for-each loop gives no index, so i counts rows in collection order to address
            // the matching grid row.
            int i = 0;
            for (DynamicObject entry : groupentity) {
                DynamicObject material = entry.getDynamicObject("entrymaterial");
                this.setAuxpControls(material, createOrgObj, i);
                i++;
            }
        }
    }

    /**
     * 初始化分录
     *
     * @param entryModifyFileds
     * @param entityName
     * @param typeField
     * @param enable
     */
    private void setInitEnable(Set<String> entryModifyFileds, String entityName, String typeField, boolean enable) {
        // Enables a field on a row exactly when its membership in entryModifyFileds equals enable:
        // enable true unlocks listed fields and locks the rest, enable false does the reverse.
        // continueField entries are skipped, and a null set skips every property.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entityName);
        DataEntityPropertyCollection properties = entryentity.getDynamicObjectType().getProperties();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String changetype = (String)customParams.get("changetype");

        for (int i = 0; i < entryentity.size(); i++) {
            for (IDataEntityProperty property : properties) {
                String proName = property.getName();
                if (entryModifyFileds == null) { continue; }
                // The continueField set is rebuilt for every property of every row; it does not
                // change between iterations.
                Set<String> continueKeys = Arrays.stream(continueField).collect(Collectors.toSet());
                if (continueKeys.contains(proName)) {
                    continue;
                }
                // Example with enable false: "entryunit" is in the set, so false == true gives
                // false and it is locked; "fixscrap" is not, so false == false gives true and it
                // is unlocked.
                boolean b = enable == entryModifyFileds.contains(proName);
                this.getView().setEnable(b, i, new String[] { proName });
            }
            // 记录修改类型
            DynamicObject dynamicObject = entryentity.get(i);
            // Every row, including rows added later through afterAddRow, carries the current
            // change type in typeField; updateView then pushes the stamps and enable states to the
            // grid.
            dynamicObject.set(typeField, changetype);
        }
        this.getView().updateView(entityName);
    }

    private void setEntryMustInput(boolean enable, String[] fields, String entityName) {
        // The required flag is set column by column on the grid control; an empty array changes
        // nothing, which happens when no modified field is also a required one.
        EntryGrid entryentity = (EntryGrid)this.getView().getControl(entityName);
        for (String field : fields) {
            entryentity.setMustInput(field, enable);
        }
    }

    private void loadListDataTap() {
        BillList billList = (BillList)this.getControl("billlistap");
        // The row cache of this list on this page is cleared so the refresh does not reuse rows
        // cached before the new filter.
        PageRowCacheUtils.clearPageRowcache(getView().getPageId(), "billlistap");
        FilterParameter filterParameter = billList.getFilterParameter();
        List<QFilter> qFilters = this.buildBillListQFilter();
        filterParameter.setQFilters(qFilters);
        billList.setFilterParameter(filterParameter);
        billList.refreshData();
    }

    /**
     * 构建页面过滤条件
     *
     * @return
     */
    private List<QFilter> buildBillListQFilter() {
        List<QFilter> qFilters = new ArrayList<>();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();

        // A missing "programeIdList" becomes an empty list, so the id filter has no ids to match
        // and no formulas are offered for selection.
        List<Long> programeIdList = customParams.get("programeIdList") != null ? (List<Long>)customParams.get("programeIdList") : new ArrayList<>(1);
        qFilters.add(new QFilter("id", "in", programeIdList));
        // 仅显示可用数据
        qFilters.add(new QFilter("enable", "=", "1"));
        return qFilters;
    }

    /**
     * BeforeF7Select,菜单F7按钮选择值时触发
     *
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        FormShowParameter fsp = event.getFormShowParameter();
        String keyName = event.getProperty().getName();
        // Only lookups that open a list form with a list filter parameter are narrowed; any other
        // lookup passes through untouched.
        if (fsp == null) { return; }
        ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter)fsp : null;
        ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
        if (lfp == null) { return; }
        // Each case appends to the lookup's own filter list: process and material lookups are
        // limited to values already used in the selected formulas, locations to a warehouse's
        // locations, the out-warehouse to the out-org, and versions to the row's material.
        switch (keyName) {
            case "prostatge":
                this.getF7QFilter("entryentity.prostatge", lfp);
                break;
            case "entrymaterial":
                this.getF7QFilter("groupentity.entrymaterial", lfp);
                break;
            case "entryoutlocation":
            case "entrylocation":
                this.getLocationF7QFilter(keyName, lfp);
                break;
            case "entryoutwarehouse":
                this.setWarehouseF7QFilter(lfp, event.getRow());
                break;
            case "entryversion":
                this.setEntryVersionF7QFilter(lfp, event.getRow());
                break;
            default:
                break;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String changetype = (String)customParams.get("changetype");
        // 数据隔离
        if ("A".equals(changetype) && ("prostatge".equals(keyName) || "proctrlstrategy".equals(keyName) || "prounit".equals(keyName))) {
            String filedName = "";
            if ("prostatge".equals(keyName)) {
                filedName = "mpdm_workprocedure";
            } else if ("proctrlstrategy".equals(keyName)) {
                filedName = "mpdm_proctrlstrategy";
            } else {
                filedName = "bd_measureunits";
            }
            // "changeOrg" must be present and parse as a long; in process add (A) the process,
            // control strategy and unit lookups also get that organisation's base-data scope
            // filter, on top of anything the switch added.
            Long changeOrg = Long.parseLong(customParams.get("changeOrg").toString());
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(filedName, changeOrg);
            lfp.getQFilters().add(baseDataFilter);
        }
    }

    private void setEntryVersionF7QFilter(ListFilterParameter lfp, int index) {
        // The row comes from the event, so the filter follows the component row whose version cell
        // was opened.
        DynamicObject groupEntryObj = this.getModel().getEntryRowEntity("groupentity", index);
        DynamicObject entryMat = groupEntryObj.getDynamicObject("entrymaterial");
        // With no material on the row no filter is added and every version is offered.
        if (entryMat == null) { return; }
        long entryMatId = entryMat.getLong("id");
        QFilter filter = new QFilter("material", "=", entryMatId);
        lfp.getQFilters().add(filter);
    }

    private void setWarehouseF7QFilter(ListFilterParameter lfp, int index) {
        // Without an out-org on the row no filter is added and every warehouse is offered.
        DynamicObject entryoutorg = (DynamicObject)this.getModel().getValue("entryoutorg", index);
        if (entryoutorg != null) {
            long outorg = entryoutorg.getLong("id");
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", outorg);
            lfp.getQFilters().add(baseDataFilter);
        }
    }

    private void getLocationF7QFilter(String keyName, ListFilterParameter lfp) {
        // 构建仓位基础资料的条件
        String wareHouseKey = "entryoutwarehouse";
        // The in-location lookup reads the row's "entrywarehouse"; the out-location lookup reads
        // "entryoutwarehouse".
        if ("entrylocation".equals(keyName)) {
            wareHouseKey = "entrywarehouse";
        }
        List<Long> locationPKList = new ArrayList(16);
        // The row is the component entry's current row, not the row passed with the lookup event.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("groupentity");
        final DynamicObject entryWarehouseDO = (DynamicObject)MMCUtils.getDataModelDynamicObjectData(this.getModel(), wareHouseKey, rowIndex);
        if (entryWarehouseDO != null) {
            final StringBuilder sb = new StringBuilder();
            sb.setLength(0);
            sb.append("masterid").append(", number").append(", name");
            // Only the warehouse's identity fields and its location entry are loaded, enough to
            // collect the location keys.
            sb.append(", entryentity").append(", entryentity.seq").append(", entryentity.location").append(", entryentity.location.masterid").append(", entryentity.location.number")
                    .append(", entryentity.location.name");
            final DynamicObject warehouseDO = BusinessDataServiceHelper.loadSingle(entryWarehouseDO.getPkValue(), "bd_warehouse", sb.toString());
            final DynamicObjectCollection
                    warehouseEntryDOC = warehouseDO == null ? null : warehouseDO.getDynamicObjectCollection("entryentity");
            if (warehouseEntryDOC != null) {
                final int warehouseEntryDOCSize = warehouseEntryDOC == null ? 0 : warehouseEntryDOC.size();
                DynamicObject warehouseEntryDO = null;
                DynamicObject locationDO = null;
                // Rows with no entry object or no location are skipped, so the list holds only
                // keys of real locations.
                for (int index = 0; index < warehouseEntryDOCSize; ++index) {
                    warehouseEntryDO = warehouseEntryDOC.get(index);
                    if (warehouseEntryDO == null) { continue; }
                    locationDO = (DynamicObject)MMCUtils.getDynamicObjectDynamicObjectData(warehouseEntryDO, "location");
                    if (locationDO == null) { continue; }
                    locationPKList.add((Long)locationDO.getPkValue());
                }
            }
        }
        // With no warehouse chosen or no locations on it, "id is null" is added so the lookup
        // lists nothing rather than every location.
        if (MMCUtils.isEmptyList(locationPKList)) {
            lfp.getQFilters().add(new QFilter("id", "is null", null));
        } else {
            lfp.getQFilters().add(new QFilter("id", "in", locationPKList));
        }
    }

    private void getF7QFilter(String filedName, ListFilterParameter lfp) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String changetype = (String)customParams.get("changetype");
        // For the add types A and E the lookup is left open, since new rows may use values not yet
        // in any formula.
        if ("A".equals(changetype) || "E".equals(changetype)) {
            return;
        }
        BillList billList = (BillList)this.getControl("billlistap");
        List<Long> programeIdList = (List<Long>)this.getView().getFormShowParameter().getCustomParam("programeIdList");
        if (programeIdList == null || programeIdList.isEmpty()) {
            return;
        }
        // Reuses the list's current filters, the selected ids and the enable filter from
        // buildBillListQFilter, so the collected values come only from the formulas the list
        // shows.
        List<QFilter> qFilters = billList.getFilterParameter().getQFilters();
        Set<Long> ids = new HashSet<>(16);
        // Example: with "entryentity.prostatge", each process row of each matching formula yields
        // one process id; duplicates collapse in the set and the lookup is limited to those ids.
        // try-with-resources closes the DataSet even when reading fails.
        try (DataSet set = QueryServiceHelper.queryDataSet("ProgrameBatchRangeEditPlugin-beforeF7Select-getF7QFilter", "fmm_programe", filedName, qFilters.toArray(new QFilter[0]), "");) {
            while (set.hasNext()) {
                Row next = set.next();
                Long prostatgeId = next.getLong(filedName);
                ids.add(prostatgeId);
            }
        }

        lfp.getQFilters().add(new QFilter("id", "in", ids));
    }

    /**
     * 界面元素在点击前触发该事件
     *
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control)evt.getSource();
        final String key = source.getKey();
        // Only "btn_change" is checked; cancelling here means click never runs, so no confirmation
        // appears.
        if(!"btn_change".equals(key)){
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String changetype = (String)customParams.get("changetype");
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectRows = billList.getSelectedRows().getBillListSelectedRowCollection();
        Object[] entryPKValues = selectRows.getPrimaryKeyValues();
        // At least one formula must be selected in the list before any row check runs.
        if (entryPKValues == null || entryPKValues.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要变更的产品配方。", "ProgrameBatchRangeEditPlugin_8", "mmc-fmm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        // The first process row with a blank description, or the first component row with no
        // material, cancels the click with a tip naming the missing field.
        if ("A".equals(changetype) || "B".equals(changetype) || "C".equals(changetype) || "D".equals(changetype)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : entryEntity) {
                String prostatgedesc = entry.getString("prostatgedesc");
                if (StringUtils.isBlank(prostatgedesc)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写工序/阶段。", "ProgrameBatchRangeEditPlugin_12", "mmc-fmm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        } else if ("E".equals(changetype) || "F".equals(changetype) || "G".equals(changetype) || "H".equals(changetype)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("groupentity");
            for (DynamicObject entry : entryEntity) {
                DynamicObject entrymaterial = entry.getDynamicObject("entrymaterial");
                if (entrymaterial == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写物料编码。", "ProgrameBatchRangeEditPlugin_13", "mmc-fmm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
        if ("A".equals(changetype)) {
            // 校验：1.生效日期不能大于等于失效日期；2.分录中的行不能存在相同的工序号
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // Process numbers must be unique among the new rows: numbers "10", "20", "10" cancel
            // on the third row. Rows with no number are all null, so two such rows also count as
            // duplicates.
            Set<String> processnos = new HashSet<>(entryentity.size());
            for (DynamicObject entry : entryentity) {
                Date validate = entry.getDate("validate");
                Date invalidate = entry.getDate("invalidate");
                String processno = entry.getString("processno");
                if (processnos.contains(processno)) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在重复的工序号%s。", "ProgrameBatchRangeEditPlugin_1", "mmc-fmm-formplugin", new Object[] { processno }));
                    evt.setCancel(true);
                    return;
                }
                processnos.add(processno);

                // Dates are only compared when both are set; equal dates fail as well as an
                // invalidate date before the validate date.
                if (validate != null && invalidate != null && validate.compareTo(invalidate) >= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("生效日期不能大于等于失效日期。", "ProgrameBatchRangeEditPlugin_0", "mmc-fmm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        } else if ("E".equals(changetype)) {
            // The auxiliary property check shows its own tip naming the row, so only the cancel is
            // needed here.
            boolean isAuxpMustInput = this.isAuxpMustInput();
            if (!isAuxpMustInput) {
                evt.setCancel(true);
                return;
            }
            DynamicObjectCollection groupentity = this.getModel().getEntryEntity("groupentity");
            // Maps each selected formula in status B or C to its process numbers; formulas in
            // other statuses are absent and never cause an unassigned-quantity prompt.
            Map<Long, Set<Integer>> processnoMap = this.getProcessnoSet(entryPKValues);
            String s = "";
            boolean isMaterial = false;
            boolean isProduct = false;
            for (final DynamicObject group : groupentity) {
                String prodtype = group.getString("prodtype");
                Integer entryprono = group.getInt("prodstageassign");
                // A component row counts as unassigned when its "prodstageassign" is missing from
                // at least one formula: with formulas {10, 20} and {10}, a row assigned to 20 is
                // flagged. Type "D" rows set the material flag, all other types set the product
                // flag.
                if (this.checkOneNotHas(entryprono, processnoMap)) {
                    if ("D".equals(prodtype)) {
                        isMaterial = true;
                        continue;
                    }
                    isProduct = true;
                }
            }
            if (isMaterial) {
                s += ResManager.loadKDString("存在材料组件的待分配用量/阶梯用量/固定损耗没有完全分配，是否将自动其分配到第一道工序？若不自动分配，请手工分配后再提交。", "ProgrameBatchRangeEditPlugin_2",
                        "mmc-fmm-formplugin", new Object[0]);
            }
            if (isProduct) {
                if (StringUtils.isNotBlank(s)) {
                    s = s + "\n";
                }
                s += ResManager.loadKDString("存在联副产品/中间品组件的待分配用量/阶梯用量/固定损耗没有完全分配，是否将自动其分配到最后一道工序？若不自动分配，请手工分配后再提交。", "ProgrameBatchRangeEditPlugin_3",
                        "mmc-fmm-formplugin", new Object[0]);
            }
            // When either message was built the click is cancelled and the prompt uses the
            // "confirm" id, so its answer is handled by the same confirmCallBack branch that opens
            // the progress form, without the plain change confirmation from click.
            if (StringUtils.isNotBlank(s)) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm");
                this.getView().showConfirm(s, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            }
        }
    }

    // 校验辅助属性必录项是否有辅助属性
    private boolean isAuxpMustInput() {
        // Row numbers in the tip are 1-based because i is increased before the check; the first
        // row without a required auxiliary property stops the scan with false.
        DynamicObject createOrgObj = getChangeOrg();
        int i = 0;
        DynamicObjectCollection groupentity = this.getModel().getEntryEntity("groupentity");
        for (DynamicObject entry : groupentity) {
            DynamicObject material = entry.getDynamicObject("entrymaterial");
            boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(material, null, createOrgObj);
            // 辅助属性
            DynamicObject entryauxproperty = entry.getDynamicObject("entryauxproperty");
            i++;
            if (isAuxpMustInput && entryauxproperty == null) {
                this.getView().showTipNotification(ResManager.loadKDString("第%s行的辅助属性未录入。", "ProgrameBatchRangeEditPlugin_11", "mmc-fmm-formplugin", new Object[] { i }));
                return false;
            }
        }
        return true;
    }

    private boolean checkOneNotHas(Integer entryprono, Map<Long, Set<Integer>> processnoMap) {
        // True as soon as any formula lacks the number; an empty map, where no selected formula is
        // in status B or C, gives false.
        for (Map.Entry<Long, Set<Integer>> entry : processnoMap.entrySet()) {
            if (!entry.getValue().contains(entryprono)) {
                return true;
            }
        }
        return false;
    }

    private Map<Long, Set<Integer>> getProcessnoSet(Object[] entryPKValues) {
        Map<Long, Set<Integer>> processnoSet = new HashMap<>(16);
        // Returns one row per process entry of each selected formula in status B or C, grouped by
        // formula id through computeIfAbsent.
        try (DataSet set = QueryServiceHelper.queryDataSet("ProgrameBatchRangeEditPlugin-beforeF7Select-getProcessnoSet", "fmm_programe",
                "id,entryentity.processno processno",
                new QFilter[] { new QFilter("id", "in", entryPKValues), new QFilter("status", "in", new String[] { "B", "C" }) }, "")) {
            for (Row next : set) {
                Set<Integer> set1 = processnoSet.computeIfAbsent(next.getLong("id"), k -> {
                    return new HashSet<>();
                });
                set1.add(next.getInteger("processno"));
            }
        }
        return processnoSet;
    }

    /**
     * 点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Runs only when beforeClick did not cancel, so every row rule above has already passed.
        super.click(evt);// 先调用父类方法
        // 获取控件标识
        Control source = (Control)evt.getSource();
        String keySource = source.getKey();

        if ("btn_change".equals(keySource)) {
            StringBuilder infoStr = new StringBuilder();
            // A true result shows the text collected in infoStr as a tip and stops before the
            // confirmation.
            boolean checkChagneEntry = this.checkChangeEntry(infoStr);
            if (checkChagneEntry) {
                this.getView().showTipNotification(infoStr.toString());
                return;
            }
            // 提示用户是否确认变更？
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm");
            this.getView().showConfirm(ResManager.loadKDString("确认是否变更?", "ProgrameBatchRangeEditPlugin_9", "mmc-fmm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, confirmCallBacks);
        }
    }

    private boolean checkChangeEntry(StringBuilder infoStr) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String changetype = (String)customParams.get("changetype");
        boolean isCheckError = false;
        if ("A".equals(changetype)) {
        }
        return isCheckError;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Callback ids are either plain "confirm", from the change prompts, or JSON text with a
        // "callBackId" key, built in propertyChanged and isActiveAddDataEnable.
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        final MessageBoxResult result = messageBoxClosedEvent.getResult();
        if ("confirm".equals(callBackId)) {
            // Any answer other than Yes ends the change with no further action.
            if (messageBoxClosedEvent.getResult().getValue() != MessageBoxResult.Yes.getValue()) {
                // user say NO
                return;
            }
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

            // 选中的产品配方
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectRows = billList.getSelectedRows().getBillListSelectedRowCollection();
            Object[] entryPKValues = selectRows.getPrimaryKeyValues();
            // The selection is read again, since the user may have changed it while the prompt was
            // open.
            if (entryPKValues == null || entryPKValues.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要变更的产品配方数据。", "ProgrameBatchRangeEditPlugin_4", "mmc-fmm-formplugin", new Object[0]));
                return;
            }
            Long[] programeIds = new Long[entryPKValues.length];
            for (int i = 0; i < entryPKValues.length; i++) {
                // Primary keys are cast to Long, so the list's selected rows must carry Long keys.
                programeIds[i] = (Long)entryPKValues[i];
            }
            String changetype = (String)customParams.get("changetype");
            DynamicObjectCollection entryEntity = null;
            String enptyInfo = "";
            if ("A".equals(changetype) || "B".equals(changetype) || "C".equals(changetype) || "D".equals(changetype)) {
                entryEntity = this.getModel().getEntryEntity("entryentity");
                enptyInfo = ResManager.loadKDString("请填写工序信息。", "ProgrameBatchRangeEditPlugin_5", "mmc-fmm-formplugin", new Object[0]);
            } else if ("E".equals(changetype) || "F".equals(changetype) || "G".equals(changetype) || "H".equals(changetype)) {
                entryEntity = this.getModel().getEntryEntity("groupentity");
                enptyInfo = ResManager.loadKDString("请填写工序投料信息。", "ProgrameBatchRangeEditPlugin_6", "mmc-fmm-formplugin", new Object[0]);
            }
            // The entry checked depends on the change type: process rows for A to D, component
            // rows for E to H; an empty entry stops with a tip.
            if (entryEntity == null || entryEntity.isEmpty()) {
                this.getView().showTipNotification(enptyInfo);
                return;
            }

            // 传递参数，批量操作数据保存，返回参数：1.成功笔数；2.失败笔数；3.失败信息
            FormShowParameter progressBarShow = new FormShowParameter();
            Map<String, Object> param = progressBarShow.getCustomParams();
            // The progress form receives this form's own custom parameters, now including
            // "bomidArr", through setCustomParams, so it sees the change type, modify lists and
            // change organisation as well as the ids.
            customParams.put("bomidArr", programeIds);
            progressBarShow.setFormId("fmm_programebatchprogess");
            progressBarShow.getOpenStyle().setShowType(ShowType.Modal);
            param.put("bomidArr", programeIds);
            progressBarShow.setCustomParams(customParams);
            // The "progressBar" action id routes the progress form's close to closedCallBack,
            // which reports the results.
            progressBarShow.setCloseCallBack(new CloseCallBack(this, "progressBar"));
            this.getView().showForm(progressBarShow);
        } else if (StringUtils.isNotBlank(callBackId)) {
            // Every other non-blank id must be JSON text; its "callBackId" selects the branch.
            JSONObject obj = (JSONObject)JSONObject.parse(callBackId);
            String optId = obj.getString("callBackId");
            // Yes clears the activity rows, blanks the parent process number with a single space
            // and locks it; No sets isstage back on, which fires propertyChanged and re-enables
            // parentprocessno through isActiveAddDataEnable.
            if ("del_active".equals(optId)) {
                int index = this.getModel().getEntryCurrentRowIndex("entryentity");
                if (MessageBoxResult.Yes.getValue() == result.getValue()) {
                    this.getModel().deleteEntryData("activeentity");
                    this.getModel().setValue("parentprocessno", " ", index);
                    this.getView().setEnable(Boolean.FALSE, index, new String[] { "parentprocessno" });
                } else {
                    this.getModel().setValue("isstage", Boolean.TRUE, index);
                }
            } else if ("qtyType".equals(optId)) {
                final IDataModel dm = this.getModel();
                String oldVal = obj.getString("oldVal");
                String field = obj.getString("field");
                final int index = dm.getEntryCurrentRowIndex("groupentity");
                DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");
                DynamicObject entryObj = groupEntryCol.get(index);
                if (MessageBoxResult.Yes.getValue() == result.getValue()) {
                    dm.deleteEntryData("stageentity");
                    this.isShowStageEntry(index, "propertyChange");
                } else {
                    entryObj.set(field, oldVal);
                    this.getView().updateView(field, index);
                }
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        EntryProp entryProp = e.getEntryProp();
        final String name = entryProp.getName();
        // Only the first added row's index is used, for the stage page decision.
        int index = e.getRowDataEntities()[0].getRowIndex();
        String changetype = (String)customParams.get("changetype");
        // setInitEnable walks every row, so adding one row re-applies the enable pattern and
        // change-type stamp to all rows of that entry.
        if ("entryentity".equals(name)) {
            JSONArray entryModifyFiledsJSONArray = (JSONArray)customParams.get("entryModifyFileds");
            Set<String> entryModifyFileds = entryModifyFiledsJSONArray.stream().map(Object::toString).collect(Collectors.toSet());
            // 工序分录处为编辑状态
            if ("B".equals(changetype)) {
                this.setInitEnable(entryModifyFileds, "entryentity", "changetype", true);
            } else {
                this.setInitEnable(null, "entryentity", "changetype", true);
            }
        } else if ("groupentity".equals(name)) {
            JSONArray groupModifyFiledsJSONArray = (JSONArray)customParams.get("groupModifyFileds");
            Set<String> groupModifyFileds = groupModifyFiledsJSONArray.stream().map(Object::toString).collect(Collectors.toSet());
            // Only F toggles component fields per row; new rows in the other component types get
            // just the "groupchangetype" stamp, so the G and H locks from initComponent are not
            // applied to them.
            if ("F".equals(changetype)) {
                this.setInitEnable(groupModifyFileds, "groupentity", "groupchangetype", true);
            } else {
                this.setInitEnable(null, "groupentity", "groupchangetype", true);
            }
            // The stage page follows the new row's quantity type, so it is shown only when that
            // type is "C".
            this.isShowStageEntry(index, "afterAddRow");
        }
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        final String tabPageKey = e.getTabKey();
        // Only the "grouppanel" tab re-evaluates the stage page, using the current component row.
        if ("grouppanel".equals(tabPageKey)) {
            this.initStageEntry();
        }
    }

    public void initStageEntry() {
        int curIndex = this.getModel().getEntryCurrentRowIndex("groupentity");
        // A negative index means no component row is current; the stage page is hidden instead of
        // reading a row that does not exist.
        if (curIndex < 0) {
            // 当未选中分录时，不报错
            this.getView().setVisible(false, new String[] { "groustageppage" });
            return;
        }
        this.isShowStageEntry(curIndex, "loadData");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The prostatge, entrymaterial, proctrlstrategy and prounit controls and both grids are
        // cast without null checks, so they must exist on the form; the location and version edits
        // are optional.
        this.addClickListeners(new String[] { "btn_change" });
        BasedataEdit prostatge = (BasedataEdit)this.getControl("prostatge");
        prostatge.addBeforeF7SelectListener(this);
        BasedataEdit entrymaterial = (BasedataEdit)this.getControl("entrymaterial");
        entrymaterial.addBeforeF7SelectListener(this);
        EntryGrid proGrid = (EntryGrid)this.getView().getControl("entryentity");
        proGrid.addRowClickListener(this);
        EntryGrid groupGrid = (EntryGrid)this.getView().getControl("groupentity");
        groupGrid.addRowClickListener(this);
        BasedataEdit proctrlstrategy = (BasedataEdit)this.getControl("proctrlstrategy");
        proctrlstrategy.addBeforeF7SelectListener(this);
        BasedataEdit prounit = (BasedataEdit)this.getControl("prounit");
        prounit.addBeforeF7SelectListener(this);
        // 注册仓位F7事件
        final BasedataEdit locationEdit = (BasedataEdit)this.getControl("entrylocation");
        if (locationEdit != null) {
            locationEdit.addBeforeF7SelectListener(this);
        }
        final BasedataEdit outLocationEdit = (BasedataEdit)this.getControl("entryoutlocation");
        if (outLocationEdit != null) {
            outLocationEdit.addBeforeF7SelectListener(this);
        }
        // 调出仓库F7事件（按调出组织过滤）
        final BasedataEdit outWarehouseEdit = (BasedataEdit)this.getControl("entryoutwarehouse");
        if (outWarehouseEdit != null) {
            outWarehouseEdit.addBeforeF7SelectListener(this);
        }
        // 版本F7事件
        final BasedataEdit entryVersionEdit = (BasedataEdit)this.getControl("entryversion");
        if (entryVersionEdit != null) {
            entryVersionEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        final String actionId = evt.getActionId();

        logger.warn("now actionId = " + actionId);
        if ("progressBar".equals(actionId)) {
            IPageCache pageCache = this.getPageCache();
            logger.warn("begin get cache = " + actionId);
            // The progress form leaves its counts and message in this page's cache under these
            // keys; missing keys read as 0 and empty text. Example: success "3" and no error key
            // give "成功3条，失败0条" with no detail text.
            int successCount = Integer.parseInt(pageCache.get("successNumFormBar") == null ? "0" : pageCache.get("successNumFormBar"));
            int errorCount = Integer.parseInt(pageCache.get("errorNumFormBar") == null ? "0" : pageCache.get("errorNumFormBar"));
            String errorMsg = pageCache.get("errorMsgFormBar") == null ? "" : pageCache.get("errorMsgFormBar");
            // 变更异常时（进度界面关闭时传回opexception），明细显示异常信息
            errorMsg = StringUtils.isBlank(errorMsg) && StringUtils.isNotBlank(pageCache.get("opexception")) ? pageCache.get("opexception") : errorMsg;

            StringBuilder info = new StringBuilder();
            final String msg = String.format(ResManager.loadKDString("变更已完成，成功%1$s条，失败%2$s条。", "ProgrameBatchRangeEditPlugin_7", "mmc-fmm-formplugin", new Object[0]), successCount,
                    errorCount);
            info.append(msg).append("\r\n");
            // The error message is shown as the detail text of a message box that has no callback.
            this.getView().showConfirm(info.toString(), errorMsg, MessageBoxOptions.None, ConfirmTypes.Default, null, null, null);
            logger.warn("after showconfirm : " + msg);
            logger.warn("after initcomponent ");
            // The list is refreshed only when at least one formula changed, so it reflects the
            // saved data.
            if (successCount > 0) {
                logger.warn("begin refresh successCount = " + successCount);
                // 刷新
                BillList billList = (BillList)this.getControl("billlistap");
                billList.refresh();
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Each change in the set is handled with its own row index, so a batch update of several
        // rows re-evaluates every affected row.
        ChangeData[] changeSet = e.getChangeSet();
        final String propertyName = e.getProperty().getName();
        for (ChangeData changeData : changeSet) {
            Object oldVal = changeData.getOldValue();
            Object newVal = changeData.getNewValue();
            int index = changeData.getRowIndex();
            this.propertyChanged(propertyName, oldVal, newVal, index);
        }
    }

    private void propertyChanged(final String propertyName, Object oldVal, Object newVal, int index) {
        final IFormView fv = this.getView();
        // Turning the stage flag on or off updates the activity toolbar and may ask before the
        // activity rows are cleared.
        if ("isstage".equals(propertyName)) {
            this.isActiveAddDataEnable(index, "propertyChange");

        } else if ("entryqtytype".equals(propertyName)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            String changetype = (String)customParams.get("changetype");
            String entryQtyType = (String)newVal;
            String oldQtyType = (String)oldVal;
            // Only leaving quantity type "C" asks before deleting stage rows; in G and H the
            // change is accepted silently and the method returns before the stage entry refresh.
            // The model already holds the new value, and a No answer restores the old one.
            if (!"C".equals(entryQtyType) && "C".equals(oldQtyType)) {
                if ("G".equals(changetype) || "H".equals(changetype)) {
                    return;
                }
                JSONObject json = new JSONObject();
                json.put("callBackId", "qtyType");
                json.put("oldVal", oldVal);
                json.put("newVal", newVal);
                json.put("field", "entryqtytype");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(json.toJSONString(), this);
                this.getView().showConfirm(ResManager.loadKDString("修改后的“用量类型”非阶梯用量，将删除阶梯信息，请确认是否修改。", "ProgrameEditPlugin_25", "mmc-fmm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            } else {
                this.isShowStageEntry(index, "propertyChange");
            }
            fv.updateView("stageentity");
            // Quantity type "B" resets "scraprate" to zero on the changed row.
            if ("B".equals(entryQtyType)) {
                this.getModel().setValue("scraprate", BigDecimal.ZERO, index);
            }
        } else if ("entrymaterial".equals(propertyName)) {
            DynamicObject createOrgObj = this.getChangeOrg();
            // The new material drives whether the row's auxiliary property is editable and, for E,
            // required.
            DynamicObject matInfoObj = (DynamicObject)newVal;
            this.setAuxpControls(matInfoObj, createOrgObj, index);
        }
    }

    private DynamicObject getChangeOrg() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // "changeOrg" must be present and numeric; the organisation object is read through the
        // cache, so repeated calls per row stay cheap.
        Long changeOrg = Long.parseLong(customParams.get("changeOrg").toString());
        return BusinessDataServiceHelper.loadSingleFromCache(changeOrg, "bos_org");
    }

    private void setAuxpControls(DynamicObject matInfoObj, DynamicObject createOrgObj, int index) {
        // Editability follows the material in every change type; the required mark and clearing
        // apply only to E.
        boolean isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(matInfoObj, null, createOrgObj);
        // 处理辅助属性字段可见性、是否必录
        this.setAuxpEnble(this.getView(), this.getModel(), isAuxpEnable, index, "entryauxproperty");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String changetype = (String)customParams.get("changetype");
        // 判断辅助属性是否必录
        if ("E".equals(changetype)) { // 批量新增组件
            // Because the reset flag is true, every call in E clears the row's auxiliary property,
            // including the calls made for existing rows in initComponent.
            boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(matInfoObj, null, createOrgObj);
            this.setAuxpMustInput(this.getView(), this.getModel(), isAuxpMustInput, index, "entryauxproperty", true);
        }
    }

    private void setAuxpMustInput(IFormView fv, IDataModel dm, boolean isAuxpMustInput, int rowIndex, String fieldName, boolean isResetVal) {
        // A row index of zero or more changes only that cell and refreshes it; a negative index
        // changes the whole column. When not required, the column-wide case is not refreshed.
        if (!isAuxpMustInput) {
            if (rowIndex >= 0) {
                ControlUtil.setControlMustInput(fv, fieldName, "", false, rowIndex);
                if (isResetVal) {
                    dm.setValue(fieldName, null, rowIndex);
                }
                fv.updateView(fieldName, rowIndex);
            } else {
                ControlUtil.setControlMustInput(fv, fieldName, "", false);
                if (isResetVal) {
                    dm.setValue(fieldName, null);
                }
            }

        } else {
            if (rowIndex >= 0) {
                // 设置字段为必录
                ControlUtil.setControlMustInput(fv, fieldName, ResManager.loadKDString("请填写辅助属性。", "ProgrameBatchRangeEditPlugin_10", "mmc-fmm-formplugin", new Object[0]), true, rowIndex);
                if (isResetVal) {
                    dm.setValue(fieldName, null, rowIndex);
                }
                fv.updateView(fieldName, rowIndex);
            } else {
                // 设置字段为必录
                ControlUtil.setControlMustInput(fv, fieldName, ResManager.loadKDString("请填写辅助属性。", "ProgrameBatchRangeEditPlugin_10", "mmc-fmm-formplugin", new Object[0]), true);
                if (isResetVal) {
                    dm.setValue(fieldName, null);
                }
                fv.updateView(fieldName);
            }

        }
    }

    private void setAuxpEnble(IFormView fv, IDataModel dm, boolean isAuxpEnable, int rowIndex, String fieldName) {
        // A row index of zero or more only locks or unlocks that cell; a negative index also hides
        // or shows the whole column.
        if (!isAuxpEnable) {
            if (rowIndex >= 0) {
                // 设置字段不可编辑
                fv.setEnable(Boolean.FALSE, rowIndex, new String[] { fieldName });
                fv.updateView(fieldName, rowIndex);
            } else {
                // 设置字段不可编辑、不可见
                fv.setEnable(Boolean.FALSE, new String[] { fieldName });
                fv.setVisible(Boolean.FALSE, new String[] { fieldName });
            }

        } else {
            if (rowIndex >= 0) {
                fv.setEnable(Boolean.TRUE, rowIndex, new String[] { fieldName });
                fv.updateView(fieldName, rowIndex);
            } else {
                // 设置字段可编辑、可见
                fv.setEnable(Boolean.TRUE, new String[] { fieldName });
                fv.setVisible(Boolean.TRUE, new String[] { fieldName });
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        EntryGrid entryGrid = (EntryGrid)e.getSource();
        String entryName = entryGrid.getEntryKey();
        int index = e.getRow();
        IDataModel dm = this.getModel();
        // ProgramBusiness supplies the quantity type combo items that match the row's jump-level
        // flag.
        ProgramBusiness business = new ProgramBusiness();
        if ("groupentity".equals(entryName)) {
            // The stage page is evaluated before the null check, since isShowStageEntry hides the
            // page itself when the row is missing.
            this.isShowStageEntry(index, "entryRowClick");
            // 根据单据体的是否跳层设置用量类型的下拉项
            DynamicObject entryObj = dm.getEntryRowEntity("groupentity", index);
            if (entryObj == null) {
                return;
            }
            boolean isJump = entryObj.getBoolean("entryisjumplevel");
            ComboEdit edit = (ComboEdit)this.getControl("entryqtytype");
            List<ComboItem> list = business.getComboItems(isJump);
            edit.setComboItems(list);
        } else if ("entryentity".equals(entryName)) {
            // Clicking a process row updates the activity toolbar; it never asks to clear
            // activities, since that prompt is only for a property change.
            this.isActiveAddDataEnable(index, "entryRowClick");
        }
    }

    private void isShowStageEntry(int index, final String opType) {
        final IDataModel dm = this.getModel();
        final IFormView fv = this.getView();
        DynamicObject groupObj = dm.getEntryRowEntity("groupentity", index);
        // With no row at the index the stage page is hidden.
        if (groupObj == null) {
            fv.setVisible(false, new String[] { "groustageppage" });
            return;
        }
        String entryqtytype = groupObj.getString("entryqtytype");
        // Only quantity type "C" shows the stage page and enables both the stage entry and its
        // toolbar; any other type hides the page.
        if ("C".equals(entryqtytype)) {
            fv.setVisible(true, new String[] { "groustageppage" });
            fv.setEnable(Boolean.TRUE, new String[] { "stageentity" });
            fv.setVisible(true, new String[] { "advcontoolbarap11" });
        } else {
            fv.setVisible(false, new String[] { "groustageppage" });
        }
    }

    private void isActiveAddDataEnable(int index, final String opType) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String changetype = (String)customParams.get("changetype");
        // Invalidation types C and D skip all stage and activity handling because the activity
        // panel is hidden for them.
        if ("C".equals(changetype) || "D".equals(changetype)) {
            return;
        }

        // A negative index only updates the toolbar, which isStage then hides.
        if (index >= 0) {
            final DynamicObject proEntryObj = this.getModel().getEntryRowEntity("entryentity", index);
            final boolean isStage = proEntryObj.getBoolean("isstage");
            this.setActiveToolBarVisible(index);
            // A row that is no longer a stage asks before clearing its activities only when the
            // flag was just changed; a row that is a stage gets its parent process number unlocked
            // again.
            if (!isStage) {
                if ("propertyChange".equals(opType)) {
                    JSONObject json = new JSONObject();
                    json.put("callBackId", "del_active");
                    json.put("index", index);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(json.toJSONString(), this);
                    this.getView().showConfirm(ResManager.loadKDString("关闭阶段将清空对应工序活动明细数据，请确认是否继续。", "ProgrameEditPlugin_8", "mmc-fmm-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                }
            } else {
                // 父级工序号恢复编辑
                this.getView().setEnable(Boolean.TRUE, index, new String[] { "parentprocessno" });
            }
        } else {
            this.setActiveToolBarVisible(index);
        }
    }

    public void setActiveToolBarVisible(int rowIndex) {
        // The activity toolbar is visible exactly when the given process row is a stage.
        this.getView().setVisible(this.isStage(rowIndex), new String[] { "advcontoolbarap2" });
    }

    public boolean isStage(int rowIndex) {
        // A negative index, meaning no selected row, counts as not a stage.
        if (rowIndex >= 0) {
            DynamicObject proEntryObj = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            return proEntryObj.getBoolean("isstage");
        }
        return false;
    }

    public int getSelectRowIndex() {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // Only the first selected process row is used; with no selection the result is -1.
        return selectRows.length > 0 ? selectRows[0] : -1;
    }

    /**
     * 隐藏指定字段
     *
     * @param visibleFileds
     * @param entryName
     */
    private void setVisibleFields(String[] visibleFileds, String entryName) {
        // The listed keys are hidden on the whole view, whichever entry they belong to.
        this.getView().setVisible(false, visibleFileds);
    }
}
