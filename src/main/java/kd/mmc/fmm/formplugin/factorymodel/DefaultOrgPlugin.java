/*
 * Keeps a form's organization, warehouse and location fields consistent and narrows what their
 * lookups offer. When an upstream field changes, propertyChanged clears or fills the fields that
 * depend on it and toggles whether the location fields are editable or required; afterBindData and
 * afterCreateNewData set up the same state when the form loads. registerListener must run first:
 * it subscribes this plugin to seven lookup fields. beforeF7Select then sends each lookup, by
 * control key, to a helper that either cancels it with a notification when its prerequisite field
 * is empty or adds a QFilter to the list. The chains are createorg → costsetorg → costwarehouse →
 * costlocation, and callinorg → callinwarehouse → callinlocation, with materiel also depending on
 * costsetorg.
 */
package kd.mmc.fmm.formplugin.factorymodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.business.splitandrestruct.query.SplitResIdQuery;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class DefaultOrgPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Resource project name passed to every ResManager.loadKDString call, so all notification
     * texts come from one resource set.
     */
    private static final String MMC_FMM_FORMPLUGIN = "mmc-fmm-formplugin";

    private static final String KEY_CREATEORG = "createorg";
    // 成本结转组织
    private static final String KEY_COSTSETORG = "costsetorg";

    // 成本结转仓库
    private static final String KEY_COSTWAREHOUSE = "costwarehouse";
    // 成本结转仓位
    private static final String KEY_COSTLOCATION = "costlocation";
    private static final String KEY_MATERIEL = "materiel";


    @Override
    public void afterBindData(EventObject e) {
        // The required flag and the enabled state set here are not saved with the data, so they
        // are rebuilt from the bound values each time. This only turns the required flag on; a
        // form without callinorg keeps the field's default.
        super.afterBindData(e);
        //获取调入库存组织
        Object callinorgValue = this.getModel().getValue("callinorg");
        //调入仓库
        FieldEdit callinwarehouse = this.getView().getControl("callinwarehouse");
        if (callinorgValue != null) {
            callinwarehouse.setMustInput(true);
        }
        //按成本结转仓库是否启用仓位控制成本结转仓位是否可编辑
        Object costwarehouse = this.getView().getModel().getValue("costwarehouse");
        if (costwarehouse != null) {
            // The value of a base-data field is a DynamicObject, and its isopenlocation flag
            // decides whether a location can be picked for that warehouse.
            DynamicObject dch = (DynamicObject) costwarehouse;
            boolean checkbox = dch.getBoolean("isopenlocation");
            this.getView().setEnable(checkbox, KEY_COSTLOCATION);
        } else {
            this.getView().setEnable(false, KEY_COSTLOCATION);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        //改变调入仓库时，调库调入库位清空
        if (StringUtils.equals("callinwarehouse", propertyName)) {
            // Locations are listed per warehouse in beforeCallInLocationF7, so a location chosen
            // for the old warehouse would no longer match.
            this.getModel().setValue("callinlocation", null);
        }
        //改变调入库存组织
        if (StringUtils.equals("callinorg", propertyName)) {
            Object callinorgValue = this.getModel().getValue("callinorg");
            //调入仓库
            FieldEdit callinwarehouse = this.getView().getControl("callinwarehouse");
            //调入仓库清空
            this.getModel().setValue("callinwarehouse", null);
            if (callinorgValue != null) {
                callinwarehouse.setMustInput(true);
            } else {
                callinwarehouse.setMustInput(false);
            }
        }
        // Runs for every changed property and reads only the first entry of the change set, so it
        // assumes a single-value change; newValue is used by the createorg and costwarehouse
        // branches below.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        //1、改变生产库存组织，带出成本结转组织
        if (StringUtils.equals(KEY_CREATEORG, propertyName)) {
            // 取成本结转组织
            Object costsetorg = this.getView().getModel().getValue(KEY_COSTSETORG);
            // Fills costsetorg only when it is empty, so an existing choice is kept. For example,
            // setting createorg to org A with costsetorg empty copies A; if costsetorg already
            // holds B, it stays B. Unlike afterCreateNewData, there is no inventory-org check
            // here.
            if (newValue != null && costsetorg == null) {//生产库存组织!=null并且成本结转组织为null
                this.getView().getModel().setValue(KEY_COSTSETORG, newValue);
            }
        }
        if (StringUtils.equals(KEY_COSTWAREHOUSE, propertyName)) {
            //清空成本结转仓位
            this.getView().getModel().setValue(KEY_COSTLOCATION, null);
            FieldEdit costlocation = this.getView().getControl(KEY_COSTLOCATION);
            // The location is both enabled and required only when the new warehouse has
            // isopenlocation set; clearing the warehouse turns both off.
            if (newValue != null) {
                DynamicObject costwarehouse = (DynamicObject) newValue;
                boolean isopenlocation = costwarehouse.getBoolean("isopenlocation");
                this.getView().setEnable(isopenlocation, KEY_COSTLOCATION);
                costlocation.setMustInput(isopenlocation);
            } else {
                this.getView().setEnable(false, KEY_COSTLOCATION);
                costlocation.setMustInput(false);
            }

        }

        // The cost warehouse lookup is filtered by the organizations that costsetorg converts to,
        // so the old warehouse may no longer qualify.
        if (StringUtils.equals(KEY_COSTSETORG, propertyName)) {
            this.getView().getModel().setValue(KEY_COSTWAREHOUSE, null);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the controls registered here reach beforeF7Select, so a new lookup field needs both
        // a line here and a case in the switch.
        BasedataEdit callInOrg = this.getView().getControl("callinorg");
        BasedataEdit callInWarehouse = this.getView().getControl("callinwarehouse");
        BasedataEdit callInLocation = this.getView().getControl("callinlocation");

        callInOrg.addBeforeF7SelectListener(this);
        callInWarehouse.addBeforeF7SelectListener(this);
        callInLocation.addBeforeF7SelectListener(this);

        BasedataEdit costSetOrg = this.getView().getControl("costsetorg");
        BasedataEdit costWareHouse = this.getView().getControl("costwarehouse");
        BasedataEdit costLocation = this.getView().getControl("costlocation");
        BasedataEdit materiel = this.getView().getControl("materiel");

        costSetOrg.addBeforeF7SelectListener(this);
        costWareHouse.addBeforeF7SelectListener(this);
        costLocation.addBeforeF7SelectListener(this);
        materiel.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Sets the default cost organization for a new record from createorg, then refreshes the
        // field and locks the location when no warehouse is set yet.
        IDataModel model = this.getView().getModel();
        // 取生产组织
        DynamicObject createorg = (DynamicObject) model.getValue(KEY_CREATEORG);
        if (createorg != null) {
            // 生产组织启用了库存组织则直接带出，否则取组织转换设置的默认组织
            if (checkOrgIsInventory(createorg.getLong("id"))) {
                model.setValue(KEY_COSTSETORG, createorg);
            } else {

                // Used when createorg is not an inventory organization: SplitResIdQuery returns
                // the id of a target organization for these codes, and that id is used unchanged.
                long id = SplitResIdQuery.getOrgForFormDefValue(createorg.getLong("id"), "10", "05", "toorg");
                model.setItemValueByID(KEY_COSTSETORG, id);
            }
        }

        // 更新成本结转组织
        this.getView().updateView("costsetorg");
        // 取成本结转仓库
        Object costwarehouse = model.getValue(KEY_COSTWAREHOUSE);
        // 锁定成本结转仓位
        this.getView().setEnable(costwarehouse == null ? false : true, KEY_COSTLOCATION);
        // The parent handler runs after the defaults are written, not before.
        super.afterCreateNewData(e);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Assumes every registered lookup opens a list form; some helpers take this parameter,
        // while others read it again from the event.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        Control source = (Control) e.getSource();
        String key = source.getKey();
        switch (key) {
            case "callinorg":
                beforeCallInOrgF7(e, showParameter);
                break;

            case "callinwarehouse":
                beforeCallInWarehouseF7(e, showParameter);
                break;

            case "callinlocation":
                beforeCallInLocationF7(e);
                break;

            case KEY_COSTSETORG:
                beforeCostSetOrgF7(e);
                break;

            case KEY_COSTWAREHOUSE:
                beforeCostWareHouseF7(e, showParameter);
                break;

            case KEY_COSTLOCATION:
                beforeCostLocationF7(e);
                break;
            case KEY_MATERIEL:
                beforeMaterielF7(e);
                break;

            default:
                break;
        }
    }

    // 检查组织是否启用了库存组织
    private boolean checkOrgIsInventory(Long orgid) {
        // Reads the organization record from the cache; its fisinventory flag marks an inventory
        // organization.
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
        return dyOrg.getBoolean("fisinventory");
    }

	/**
	 * 成本结转组织
	 */
    public void beforeCostSetOrgF7(BeforeF7SelectEvent e) {

        // createorg is only checked to be present here; the list is filtered to inventory
        // organizations, whatever createorg is.
        IDataModel model = this.getView().getModel();
        // 取生产库存组织
        DynamicObject createOrg = (DynamicObject) model.getValue(KEY_CREATEORG);
        if (createOrg == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先录入生产组织。", "DefaultOrgPlugin_6", MMC_FMM_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
            return;
        }

        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        showParameter.getListFilterParameter().getQFilters().add(new QFilter("fisinventory", "=", Boolean.TRUE));
    }

	/**
	 * 成本结转仓库
	 */
    public void beforeCostWareHouseF7(BeforeF7SelectEvent e, ListShowParameter showParameter) {
        IDataModel model = this.getView().getModel();
        if (model.getValue(KEY_COSTSETORG) == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先录入“成本结转组织”。", "DefaultOrgPlugin_5", MMC_FMM_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
            return;
        }

        // 成本结转组织
        DynamicObject costSetOrg = (DynamicObject) model.getValue(KEY_COSTSETORG);

        // 根据本组织获取它可以多组织转换到的组织
        List<Long> idList = OrgUnitServiceHelper.getAllToOrg("04", "05", (Long) costSetOrg.getPkValue());
        // && binds tighter than ||, so no filter is added when the list is empty, or when the list
        // holds only the cost organization itself and that organization is not an inventory one.
        // For example, list [100] for org 100 with fisinventory false shows every warehouse; with
        // fisinventory true the filter becomes createorg.id in [100].
        if (idList.isEmpty() || idList.size() == 1 && idList.contains(costSetOrg.getPkValue())
            && !costSetOrg.getBoolean("fisinventory")) {
            return;
        }
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("createorg.id", "in", idList));

    }

	/**
	 * 成本结转仓位
	 */
    public void beforeCostLocationF7(BeforeF7SelectEvent e) {

        DynamicObject costWareHouse = (DynamicObject) this.getView().getModel().getValue(KEY_COSTWAREHOUSE);
        if (costWareHouse == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先录入“成本结转仓库”，再录入“成本结转仓位”。", "DefaultOrgPlugin_4",
                    MMC_FMM_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
            return;
        }
        // Shares its location filtering with the call-in location lookup.
        setLocationFilter(costWareHouse.getLong("id"), e);

    }


	/**
	 * 物料
	 */
    public void beforeMaterielF7(BeforeF7SelectEvent e) {
        DynamicObject costsetorg = (DynamicObject) this.getView().getModel().getValue(KEY_COSTSETORG);
        // 成本结转组织
        if (costsetorg == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先录入“成本结转组织”。", "DefaultOrgPlugin_5", MMC_FMM_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
            return;
        }

        // Offers only the materials in the id set returned for the cost organization's id.
        Set<Long> ids = SplitResIdQuery.getCostMaterialInfoSet(costsetorg.getLong("id"));
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));

    }


    /**
     * 设置组织
     */
    private void beforeCallInOrgF7(BeforeF7SelectEvent e, ListShowParameter showParameter) {

        // The prerequisite checked and the organization used below both come from createorg, not
        // callinorg.
        if (this.getModel().getValue(KEY_CREATEORG) == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请录入调入库存组织。", "DefaultOrgPlugin_0", MMC_FMM_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
            return;
        }
        DynamicObject callInOrg = (DynamicObject) this.getModel().getValue(KEY_CREATEORG);
        List<Long> idList = OrgUnitServiceHelper.getAllToOrg("04", "05", (Long) callInOrg.getPkValue());
        // As in beforeCostWareHouseF7, an empty list, or one holding only createorg, leaves the
        // lookup unfiltered, but here the fisinventory flag plays no part in that check.
        if (idList.isEmpty() || (idList.size() == 1) && idList.contains(callInOrg.getPkValue())) {
            return;
        }
        // An inventory createorg is added so it can pick itself; it may then appear in the list
        // twice.
        if (callInOrg.getBoolean("fisinventory")) {
            idList.add((Long) callInOrg.getPkValue());
        }

        showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));
    }

    private void beforeCallInWarehouseF7(BeforeF7SelectEvent e, ListShowParameter showParameter) {
        // Offers only warehouses whose setup rows for callinorg have startstatus "B" and enable
        // "1"; this prerequisite uses an error notification where the others use tips.
        DynamicObject callInOrg = (DynamicObject) this.getModel().getValue("callinorg");
        if (callInOrg == null) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("请先录入“调入库存组织”。", "DefaultOrgPlugin_2", MMC_FMM_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
            return;
        }
        // 设置过滤
        QFilter orgFilter = new QFilter("org.id", "=", callInOrg.getPkValue());
        QFilter qfilter = new QFilter("startstatus", "=", "B"); // 启用
        QFilter enableFilter = new QFilter("enable", "=", "1"); // 可用
        DynamicObjectCollection col = QueryServiceHelper.query("im_warehousesetup", "warehouse.id",
            new QFilter[] {orgFilter, qfilter, enableFilter});
        ArrayList<Object> warehouseIds = new ArrayList<>();
        for (int i = 0; i < col.size(); i++) {
            // Collects the warehouse id from each setup row; if no rows match, the filter gets an
            // empty id list.
            warehouseIds.add(col.get(i).get("warehouse.id"));
        }

        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", warehouseIds));
    }

    /**
     * Requires callinwarehouse first, then reuses setLocationFilter for the chosen warehouse.
     */
    private void beforeCallInLocationF7(BeforeF7SelectEvent e) {
        DynamicObject callInWarehouse = (DynamicObject) this.getModel().getValue("callinwarehouse");
        if (callInWarehouse == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先录入调入仓库，再录入调出仓库。", "DefaultOrgPlugin_1", MMC_FMM_FORMPLUGIN,
                    new Object[0]));
            e.setCancel(true);
            return;
        }
        setLocationFilter(callInWarehouse.getLong("id"), e);

    }

    private void setLocationFilter(Long warehouseId, BeforeF7SelectEvent e) {
        List<Object> locationList = new ArrayList<>();
        // Loads the full warehouse record, not the cached copy, to read its location rows.
        DynamicObject warehouse =
            BusinessDataServiceHelper.loadSingle(warehouseId, "bd_warehouse");
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : col) {
            DynamicObject location = dynamicObject.getDynamicObject("location");
            // Rows with no location are skipped. For example, rows holding locations 7, none and 9
            // give the filter id in [7, 9].
            if (location != null) {
                locationList.add(location.getPkValue());
            }
        }
        // When the warehouse lists no locations, no filter is added and the lookup stays
        // unfiltered.
        if (!locationList.isEmpty()) {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", locationList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

}
