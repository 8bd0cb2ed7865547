/*
 * Edit-form plugin for a task bill that maintains two entry grids, equipment requirements and
 * human resources. When a row is added, its demand dates are seeded from the header's plan start
 * and end dates. When an equipment item or a resource group is picked, the row's demand quantity
 * is copied from its canuseqty. The three base-data pickers are narrowed in beforeF7Select, and
 * records marked keyresource are excluded when both the keyresmanage app parameter and the
 * keyresourcedemand header flag are on. Turning keyresourcedemand on asks for confirmation, and
 * confirmCallBack then either clears existing key-resource picks or turns the flag back off.
 */
package kd.pmc.pmts.formplugin.bill;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.formplugin.license.BaseDataLicenseCheck;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class TaskEquipmentEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    //设备要求
    private static final String EQUIPMENTENTRY = "equipmententry";
    private static final String EQUIPMENTNUM = "equipmentnum";
    private static final String DEMANDQTY = "demandqty";
    private static final String DEMANDBEGINDATE = "demandbegindate";
    private static final String DEMANDENDDATE = "demandenddate";
    //人力资源
    private static final String KEYRESOURCEDEMAND = "keyresourcedemand";
    private static final String HMRESOURCESENTITY = "hmresourcesentity";
    private static final String DEMANDBEGDATE = "demandbegdate";
    private static final String DEMANDENDATE = "demandendate";
    private static final String HSUSERSYS = "hsusersys";
    private static final String MANRESOURCEGROUP = "manresourcegroup";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control is looked up and registered only if it is present, so a layout without one
        // of these fields does not fail. Registration here is what makes beforeF7Select fire for
        // that field.
        BasedataEdit equipmentNumEdit = this.getView().getControl(EQUIPMENTNUM);
        if (equipmentNumEdit != null) {
            equipmentNumEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit hsUserSysEdit = this.getView().getControl("hsusersys");
        if (hsUserSysEdit != null) {
            hsUserSysEdit.addBeforeF7SelectListener(this);
        }
	      BasedataEdit manResourceGroupEdit = this.getView().getControl("manresourcegroup");
        if (manResourceGroupEdit != null) {
            manResourceGroupEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        BillShowParameter bsp = (BillShowParameter) e.getFormShowParameter();
        String formId = bsp.getFormId();
        // The license check runs only when the bill opens with form id pmts_task_pre; any other
        // form id opens without it.
        if (StringUtils.equalsIgnoreCase(formId, "pmts_task_pre")) {
            LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense("pmts", formId);
            // Without a license the open is cancelled, and the check result supplies both the
            // message and the replacement show parameter.
            if (!lr.getHasLicense()) {
                e.setCancelMessage(lr.getMsg());
                e.setCancelFormShowParameter(lr.getCancelFormShowParameter());
                e.setCancel(true);
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();
        // The property name is fixed for the whole change set, so every changed row goes to the
        // same handler; names other than the three below are ignored.
        for (ChangeData changeData : changeSet) {
            switch (name) {
                case EQUIPMENTNUM:
                    equipmentChange(changeData);
                    break;
                case KEYRESOURCEDEMAND:
                    keysourceDemandChange(changeData);
                    break;
                case MANRESOURCEGROUP:
                    manResourceGroupChange(changeData);
                    break;
            }
        }
    }

    // 人力资源组变化
    private void manResourceGroupChange(ChangeData changeData) {
        // Picking a group copies the group's canuseqty into the row's demandperson and sets hstype
        // to C, the row type that checkContinue treats as a group row. Clearing the group leaves
        // both fields unchanged.
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        if(!(newValue instanceof  DynamicObject) || Objects.isNull(newValue)){

        }else{
            //可用人数
            int canuseqty = newValue.getInt("canuseqty");
            getModel().setValue("demandperson",canuseqty,rowIndex);
            getModel().setValue("hstype","C",rowIndex);
        }
    }

    private void keysourceDemandChange(ChangeData changeData) {
        // Only a change to true prompts, and switching the flag off clears nothing. The confirm id
        // checkContinue routes the answer back through confirmCallBack.
        Object newValue = changeData.getNewValue();
        if (newValue instanceof Boolean && (Boolean) newValue) {
            ConfirmCallBackListener listener = new ConfirmCallBackListener("checkContinue", this);
            this.getView().showConfirm(ResManager.loadKDString("开启关键资源需求后会清空“关键资源”=是的资源，是否执行此操作?",
                    "TaskEquipmentEditPlugin_0", "mmc-fmm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, listener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only the checkContinue id is handled here; other callbacks reach the superclass only.
        switch (callBackId) {
            case "checkContinue":
                checkContinue(result);
                break;
        }
    }

    private void checkContinue(MessageBoxResult result) {
        // Any result other than Yes reverts keyresourcedemand to false, so the flag stays on only
        // when the clearing below has run.
        if (MessageBoxResult.Yes.equals(result)) {
            DynamicObject bill = this.getModel().getDataEntity(true);
            DynamicObjectCollection eqentrys = bill.getDynamicObjectCollection(EQUIPMENTENTRY);
            // Equipment is cleared by row index through the model rather than on the entity, so
            // the view and the change handlers see the update. Rows with no equipment are skipped.
            // A null value reaches equipmentChange, which ignores it, so demandqty keeps its old
            // number.
            for (int i = 0; i < eqentrys.size(); i++) {
                DynamicObject entry = eqentrys.get(i);
                DynamicObject eq = entry.getDynamicObject(EQUIPMENTNUM);
                if (Objects.isNull(eq)) {

                } else {
                    boolean keyresource = eq.getBoolean("keyresource");
                    if (keyresource) {
                        this.getModel().setValue(EQUIPMENTNUM, null, i);
                    }
                }
            }

            DynamicObjectCollection huentrys = bill.getDynamicObjectCollection(HMRESOURCESENTITY);
            // User ids are gathered only from type A rows that have a user set. Example: rows (A,
            // user 10), (A, no user), (C, group 5) yield {10}.
            Set<Object> husIds = huentrys.stream().filter(t ->
                    StringUtils.equals("A", t.getString("hstype")) && !Objects.isNull(t.getDynamicObject("hsusersys"))
            ).map(t -> t.getDynamicObject("hsusersys").getPkValue()).collect(Collectors.toSet());
          
          	Set<Object> groupId = huentrys.stream().filter(t ->
                    StringUtils.equals("C", t.getString("hstype")) && !Objects.isNull(t.getDynamicObject("manresourcegroup"))
            ).map(t -> t.getDynamicObject("manresourcegroup").getPkValue()).collect(Collectors.toSet());
          
            // Whether a user is a key resource is read from the mpdm_manuperson rows whose user is
            // in husIds. The user ids of rows with keyresource true are collected into trueIds.
            DataSet dataSet = QueryServiceHelper.queryDataSet("queryhu", "mpdm_manuperson",
                    "id,keyresource,user", new QFilter[]{new QFilter("user", "in", husIds)}, null);
            try {
                Set<Object> trueIds = new HashSet<>();
                for (Row row : dataSet) {
                    Boolean keyresource = row.getBoolean("keyresource");
                    if (keyresource) {
                        trueIds.add(row.get("user"));
                    }
                }
                // 设置资源时，人力资源中数据处理
                for (int i = 0; i < huentrys.size(); i++) {
                    DynamicObject entry = huentrys.get(i);
                    String fhstype = entry.getString("hstype");
                    if(StringUtils.equals(fhstype,"A")){
	                    DynamicObject hus = entry.getDynamicObject("hsusersys");
	                    if (Objects.isNull(hus)) {
	
	                    } else {
	                        if (trueIds.contains(hus.getPkValue())) {
	                            this.getModel().setValue(HSUSERSYS, null, i);
	                        }
	                    }
                    }else if(StringUtils.equals(fhstype,"C")) {
                        DynamicObject hus = entry.getDynamicObject("manresourcegroup");
                        if(Objects.isNull(hus)) {
                        }else{
                            if (hus.getBoolean("keyresource")) {
                                this.getModel().setValue(MANRESOURCEGROUP , null, i);
                            }
                        }
                    }
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        } else {
            this.getModel().setValue(KEYRESOURCEDEMAND, false);
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The key-resource-demand checkbox is shown only when the pmpd app parameter keyresmanage
        // is on; the parameter is read again on each bind.
        Boolean keyresmanage = (Boolean) this.getAppParams("keyresmanage");
        this.getView().setVisible(keyresmanage, KEYRESOURCEDEMAND);
    }

    private void equipmentChange(ChangeData changeData) {
        Object newValue = changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        // A cleared value is not a DynamicObject, so clearing the equipment leaves demandqty as it
        // was. Picking an item copies its canuseqty into the same row.
        if (newValue instanceof DynamicObject) {
            //可用人数
            int canuseqty = ((DynamicObject) newValue).getInt("canuseqty");
            getModel().setValue(DEMANDQTY, canuseqty, rowIndex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent be) {
        String name = be.getProperty().getName();
        // Dispatches by property name to the filter for that picker; the names match the controls
        // registered in registerListener.
        switch (name) {
            case EQUIPMENTNUM:
                equipmentF7(be);
                break;
            case "hsusersys":
                husF7(be);
                break;
	        case "manresourcegroup":
		        manResourceF7(be);
                break;
        }
    }

    // 人力资源组过滤
    private void manResourceF7(BeforeF7SelectEvent be) {
        ListShowParameter showParameter = (ListShowParameter) be.getFormShowParameter();
        Boolean keyresmanage = (Boolean) this.getAppParams("keyresmanage");
        Boolean keyresource = (Boolean) this.getModel().getValue("keyresourcedemand");
        // The filter is added only when both keyresmanage and keyresourcedemand are true, and it
        // restricts the list to groups whose keyresource is false.
        if (keyresmanage && keyresource) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("keyresource", "=", Boolean.FALSE));//开启关键资源的需求后，只能选择非关键资源
        }
    }

    private void husF7(BeforeF7SelectEvent be) {
        ListShowParameter showParameter = (ListShowParameter) be.getFormShowParameter();
        Boolean keyresmanage = (Boolean) this.getAppParams("keyresmanage");
        Boolean keyresource = (Boolean) this.getModel().getValue("keyresourcedemand");
        Set<Long> ids = new HashSet<>();
        // Both branches limit the user list to ids that appear as user on mpdm_manuperson. With
        // key-resource demand on, only manuperson rows whose keyresource is false contribute.
        // Example: manuperson users 1 (key) and 2 (not key) give id in {2} with the flag on, and
        // id in {1, 2} with it off.
        if (keyresmanage && keyresource) {
            DataSet dataSet = QueryServiceHelper.queryDataSet("querymanperson",
                    "mpdm_manuperson", "user", new QFilter("keyresource", "=", Boolean.FALSE).toArray(), "");
            try {
                for (Row row : dataSet) {
                    Long user = row.getLong("user");
                    // Rows without a user are skipped, so the id filter holds only actual user
                    // ids.
                    if (Objects.isNull(user)) {

                    } else {
                        ids.add(user);
                    }
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            QFilter idqf = new QFilter("id", "in", ids);
            showParameter.getListFilterParameter().getQFilters().add(idqf);//开启关键资源的需求后，只能选择非关键资源
        } else {
            DataSet dataSet = QueryServiceHelper.queryDataSet("querymanperson",
                    "mpdm_manuperson", "user", null, "");
            try {
                for (Row row : dataSet) {
                    Long user = row.getLong("user");
                    if (Objects.isNull(user)) {

                    } else {
                        ids.add(user);
                    }
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            // 只能选择生产人员中的用户
            QFilter idqf = new QFilter("id", "in", ids);
            showParameter.getListFilterParameter().getQFilters().add(idqf);
        }
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        // New rows in the two entry grids get default demand dates; rows added to any other entry
        // are ignored.
        switch (name) {
            case EQUIPMENTENTRY:
                equipmentEntry(e);
                break;
            case "hmresourcesentity":
                hmresourceEntry(e);
                break;
        }

    }

    private void hmresourceEntry(AfterAddRowEventArgs e) {
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // The plan dates are read once for the whole batch of added rows.
        Date start = (Date) this.getModel().getValue("planstartdate");
        Date end = (Date) this.getModel().getValue("planenddate");
        if (Objects.isNull(start) || Objects.isNull(end)) {

        } else {
            // When the plan start is after the plan end, both demand dates take the start, so a
            // new row never ends before it begins. Example: start on the 10th and end on the 5th
            // give the 10th for both.
            if (start.after(end)) {
                end = start;
            }
        }

        for (RowDataEntity row : rowDataEntities) {
            int rowIndex = row.getRowIndex();
            // Each date is set only if present, so a missing start or end leaves that field blank
            // while the other is still filled.
            if (Objects.isNull(start)) {

            } else {
                // Dates are truncated to midnight before they are stored.
                this.getModel().setValue(DEMANDBEGDATE, getStartOfDay(start), rowIndex);
            }
            if (Objects.isNull(end)) {

            } else {
                this.getModel().setValue(DEMANDENDATE, getStartOfDay(end), rowIndex);
            }
        }
    }


    private void equipmentEntry(AfterAddRowEventArgs eventArgs) {
        RowDataEntity[] rowDataEntities = eventArgs.getRowDataEntities();
        // The defaulting is the same as in hmresourceEntry, but it writes to the equipment grid's
        // demandbegindate and demandenddate.
        Date start = (Date) this.getModel().getValue("planstartdate");
        Date end = (Date) this.getModel().getValue("planenddate");
        if (Objects.isNull(start) || Objects.isNull(end)) {

        } else {
            if (start.after(end)) {
                end = start;
            }
        }

        for (RowDataEntity row : rowDataEntities) {
            int rowIndex = row.getRowIndex();
            DynamicObject dataEntity = row.getDataEntity();
            if (Objects.isNull(start)) {

            } else {
                this.getModel().setValue(DEMANDBEGINDATE, getStartOfDay(start), rowIndex);
            }
            if (Objects.isNull(end)) {

            } else {
                this.getModel().setValue(DEMANDENDDATE, getStartOfDay(end), rowIndex);
            }
        }
    }

    /**
     * Truncates to 00:00:00.000 in the JVM default time zone through Calendar and keeps the
     * calendar day. Example: 14:35:20.500 on a given day becomes 00:00:00.000 on that same day.
     */
    public static Date getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }


    private void equipmentF7(BeforeF7SelectEvent be) {
        ListShowParameter showParameter = (ListShowParameter) be.getFormShowParameter();
        Boolean keyresmanage = (Boolean) this.getAppParams("keyresmanage");
        Boolean keyresource = (Boolean) this.getModel().getValue("keyresourcedemand");
        // The rule is the same as in manResourceF7, applied to the equipment picker: only
        // equipment with keyresource false can be chosen.
        if (keyresmanage && keyresource) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("keyresource", "=", Boolean.FALSE));//开启关键资源的需求后，只能选择非关键资源
        }
    }


    /**
     * Reads an app-level parameter of the pmpd application. The app's id is first looked up by
     * number in bos_devportal_bizapp, and the parameter is then loaded from the cache for the root
     * org. Each call runs the lookup again, and callers cast the result themselves.
     */
    public Object getAppParams(String paramid) {
        String app = "pmpd";
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc", new QFilter[]
                {new QFilter("number", "=", app)});
        Object batchSizeObj = SystemParamServiceHelper.loadAppParameterFromCache(
                new AppParam(bizApp.getString("id"), OrgUnitServiceHelper.getRootOrgId()), paramid);
        return batchSizeObj;
    }
}
