/*
 * Keeps the demand begin and end dates of two entry grids, "hmresourcesentity" and
 * "equipmententry", in line with the rule on each row and with the bill's plan start and end
 * dates. The two toolbar operations open the "fmm_resourcescheme" form for the current row's rule,
 * and its close callback writes the chosen rule back and can trigger a recalculation for that row.
 * Editing a rule cell recalculates the rows tied to that rule through ResourceCalHelper. Editing a
 * plan date recalculates every row in both grids, but only when the "resourcedatechangebyplan"
 * parameter is on. A recalculation gives one period per row: it reuses matching rows first, then
 * adds copied rows for extra periods, and the rule-change path also deletes rows left over.
 */
package kd.pmc.pmts.formplugin.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.pmc.fmm.business.pojo.PeriodOp;
import kd.pmc.fmm.business.pojo.ResourceGroupOp;
import kd.pmc.pmts.business.helper.ResourceCalHelper;

/**
 * Has no fields of its own. All state lives in the form model, so every handler reads the current
 * grid contents again each time it runs.
 */
public class PmtsTaskTimeRuleEdit extends AbstractFormPlugin {

    /**
     * Runs after the platform has done the operation. It only opens the rule form for the two
     * rule-set keys and ignores every other operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
        case "hmtimeruleset":
            hmEimeRuleSet();
            break;
        case "eqtimeruleset":
            eqTimeRuleSet();
            break;
        default:
            break;
        }
    }


    /**
     * Sends each edit to its handler by the name of the field that changed. The two rule fields
     * are entry fields, so their handlers use the row index carried by each ChangeData.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // A change set can hold several rows. For a plan date, each entry starts its own full
        // recalculation of both grids.
        for (ChangeData changeData : changeSet) {
            switch (name) {
            case "planstartdate":
                planStartDateChange(changeData);
                break;
            case "planenddate":
                planEndDateChange(changeData);
                break;
            case "hmrule":
                hmRuleChange(changeData);
                break;
            case "eqrule":
                eqRuleChange(changeData);
                break;
            default:
                break;
            }
        }
    }


    /**
     * Reacts to a new plan end date. It pairs that date with the plan start date already in the
     * model and recalculates both grids.
     */
    private void planEndDateChange(ChangeData changeData) {
        String app = "pmpd";
        // Finds the application record whose number is "pmpd" so its id can key the parameter
        // lookup at the root organisation.
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc",
                new QFilter[] {new QFilter("number", "=", app)});
        Object isResourceChange = SystemParamServiceHelper.loadAppParameterFromCache(
                new AppParam(bizApp.getString("id"),
                        OrgUnitServiceHelper.getRootOrgId()), "resourcedatechangebyplan");
        // Goes on only when the parameter is a Boolean set to true. A missing parameter or any
        // non-Boolean value turns the date-driven recalculation off.
        if (!(isResourceChange instanceof Boolean && (Boolean) isResourceChange)) {
            return;
        }
        Object newValue = changeData.getNewValue();
        // Clearing the date gives a null new value and leaves the rows untouched.
        if (Objects.isNull(newValue)) {
            return;
        }
        if (newValue instanceof Date) {
            Date planstartdate = DynamicObjDataUtil.getDataModelDateData(getModel(), "planstartdate");
            Date planenddate = (Date) newValue;
            // calByTimeChange takes the end date first and the start date second, and both callers
            // pass them in that order.
            calByTimeChange(planenddate, planstartdate);
            getView().updateView();
        }
    }


    /**
     * Does the same as planEndDateChange for the start date: it reads the end date from the model
     * and uses the new value as the start.
     */
    private void planStartDateChange(ChangeData changeData) {
        String app = "pmpd";
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc",
                new QFilter[] {new QFilter("number", "=", app)});
        Object isResourceChange = SystemParamServiceHelper.loadAppParameterFromCache(
                new AppParam(bizApp.getString("id"),
                        OrgUnitServiceHelper.getRootOrgId()), "resourcedatechangebyplan");
        if (!(isResourceChange instanceof Boolean && (Boolean) isResourceChange)) {
            return;
        }
        Object newValue = changeData.getNewValue();
        if (Objects.isNull(newValue)) {
            return;
        }
        if (newValue instanceof Date) {
            Date planenddate = DynamicObjDataUtil.getDataModelDateData(getModel(), "planenddate");
            Date planstartdate = (Date) newValue;
            calByTimeChange(planenddate, planstartdate);
            getView().updateView();
        }
    }


    /**
     * Recalculates both grids for the given plan dates. Rows are grouped under a ResourceGroupOp
     * key built from the resource id, the rule and the two dates, and each group's periods are
     * then handed out to its rows in their original order. Rows are only reused or added here,
     * never deleted.
     */
    private void calByTimeChange(Date planenddate, Date planstartdate) {
        DynamicObjectCollection hmEntrys = getModel().getEntryEntity("hmresourcesentity");
        // Rows whose keys are equal share one index list, so the list order is the row order
        // inside the group.
        Map<ResourceGroupOp, List<Integer>> hmReourceMap = new HashMap<>(16);
        for (int i = 0; i < hmEntrys.size(); i++) {
            DynamicObject hmEntry = hmEntrys.get(i);
            String hstype = hmEntry.getString("hstype");
            DynamicObject resource = null;
            // The resource column depends on hstype: "A" uses hsusersys and "C" uses
            // manresourcegroup. With any other type the resource is null, and such rows group by
            // rule and dates alone.
            if (StringUtils.equalsIgnoreCase(hstype, "A")) {
                resource = hmEntry.getDynamicObject("hsusersys");
            } else if (StringUtils.equalsIgnoreCase(hstype, "C")) {
                resource = hmEntry.getDynamicObject("manresourcegroup");
            }
            DynamicObject rule = hmEntry.getDynamicObject("hmrule");
            ResourceGroupOp resouGroupResource = new ResourceGroupOp(Objects.isNull(resource) ? null : resource.getPkValue(), rule, planstartdate, planenddate);
            List<Integer> integers = hmReourceMap.get(resouGroupResource);
            if (Objects.isNull(integers)) {
                integers = new ArrayList<>(16);
                hmReourceMap.put(resouGroupResource, integers);
            }
            integers.add(i);
        }
        // All writes below happen between beginInit and endInit, so copying cells into new rows is
        // done in the model's init state.
        getModel().beginInit();
        for (Map.Entry<ResourceGroupOp, List<Integer>> entry : hmReourceMap.entrySet()) {
            ResourceGroupOp key = entry.getKey();
            List<Integer> value = entry.getValue();
            List<PeriodOp> periods = key.getPeriod();
            // A key that yields no period list leaves its rows as they are.
            if (Objects.isNull(periods)) {
                continue;
            }
            for (int i = 0; i < periods.size(); i++) {
                PeriodOp periodOp = periods.get(i);
                Date beginDate = periodOp.getBeginDate();
                Date endDate = periodOp.getEndDate();
                DynamicObject needChangeRow = null;
                // Example: a group with rows 2 and 5 and three periods. Row 2 gets period 0, row 5
                // gets period 1, and period 2 goes into a new row appended at the end.
                if (value.size() > i) {
                    Integer integer = value.get(i);
                    needChangeRow = hmEntrys.get(integer);
                } else {
                    // more periods than rows: append a copy of the group's first row
                    int size = hmEntrys.size();
                    // The new row goes at the end of the grid, so the old size is its index. The
                    // live collection is read again at that index to get the row.
                    getModel().insertEntryRow("hmresourcesentity", hmEntrys.size());
                    needChangeRow = hmEntrys.get(size);
                    Integer integer = value.get(0);
                    DynamicObject needCopyRow = hmEntrys.get(integer);
                    DataEntityPropertyCollection properties = needCopyRow.getDynamicObjectType().getProperties();
                    for (IDataEntityProperty property : properties) {
                        String name = property.getName();
                        // Every other property is copied from the group's first row. id and seq
                        // are left for the new row to keep its own.
                        if (StringUtils.equalsIgnoreCase(name, "id")
                                || StringUtils.equalsIgnoreCase(name, "seq")) {
                            continue;
                        }
                        getModel().setValue(name, needCopyRow.get(name), size);
                    }
                }
                // The dates are set on the row object itself rather than through setValue. The hm
                // grid uses the fields demandbegdate and demandendate.
                needChangeRow.set("demandbegdate", beginDate);
                needChangeRow.set("demandendate", endDate);
            }
        }
        getModel().endInit();

        // Repeats the same grouping and period assignment for the equipment grid. Here the
        // resource is always the equipmentnum value and there is no type switch.
        DynamicObjectCollection eqEntrys = getModel().getEntryEntity("equipmententry");
        Map<ResourceGroupOp, List<Integer>> eqReourceMap = new HashMap<>(16);
        for (int i = 0; i < eqEntrys.size(); i++) {
            DynamicObject eqEntry = eqEntrys.get(i);
            DynamicObject resource = eqEntry.getDynamicObject("equipmentnum");
            DynamicObject rule = eqEntry.getDynamicObject("eqrule");
            ResourceGroupOp resouGroupResource = new ResourceGroupOp(Objects.isNull(resource) ? null : resource.getPkValue(), rule, planstartdate, planenddate);
            List<Integer> integers = eqReourceMap.get(resouGroupResource);
            if (Objects.isNull(integers)) {
                integers = new ArrayList<>(16);
                eqReourceMap.put(resouGroupResource, integers);
            }
            integers.add(i);
        }
        getModel().beginInit();
        for (Map.Entry<ResourceGroupOp, List<Integer>> entry : eqReourceMap.entrySet()) {
            ResourceGroupOp key = entry.getKey();
            List<Integer> value = entry.getValue();
            List<PeriodOp> periods = key.getPeriod();
            if (Objects.isNull(periods)) {
                continue;
            }
            for (int i = 0; i < periods.size(); i++) {
                PeriodOp periodOp = periods.get(i);
                Date beginDate = periodOp.getBeginDate();
                Date endDate = periodOp.getEndDate();
                DynamicObject needChangeRow = null;
                if (value.size() > i) {
                    Integer integer = value.get(i);
                    needChangeRow = eqEntrys.get(integer);
                } else {
                    int size = eqEntrys.size();
                    getModel().insertEntryRow("equipmententry", eqEntrys.size());
                    needChangeRow = eqEntrys.get(size);
                    Integer integer = value.get(0);
                    DynamicObject needCopyRow = eqEntrys.get(integer);
                    DataEntityPropertyCollection properties = needCopyRow.getDynamicObjectType().getProperties();
                    for (IDataEntityProperty property : properties) {
                        String name = property.getName();
                        if (StringUtils.equalsIgnoreCase(name, "id")
                                || StringUtils.equalsIgnoreCase(name, "seq")) {
                            continue;
                        }
                        getModel().setValue(name, needCopyRow.get(name), size);
                    }
                }
                // The equipment grid names its date fields demandbegindate and demandenddate,
                // which differ from the hm grid's names.
                needChangeRow.set("demandbegindate", beginDate);
                needChangeRow.set("demandenddate", endDate);
            }
        }
        getModel().endInit();

    }


    /**
     * Unwraps the row index from the change and runs the equipment recalculation for that one row.
     */
    private void eqRuleChange(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        eqRuleChange(rowIndex);
    }


    private void hmRuleChange(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        hmRuleChange(rowIndex);
    }


    /**
     * Opens the rule maintenance form as a modal for the current hm row. The close callback id
     * "hmsourceshow" later sends the result to hmsourceCloseCallBack.
     */
    private void hmEimeRuleSet() {
        int row = getModel().getEntryCurrentRowIndex("hmresourcesentity");
        // A negative index means no row is selected, and then no form is opened.
        if (row < 0) {
            return;
        }
        DynamicObject rule = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "hmrule", row);
        Map<String, Object> para = new HashMap<>(16);
        para.put("formId", "fmm_resourcescheme");
        // The rule's primary key is passed only when the row has a rule. Otherwise the form opens
        // with no pkId.
        if (Objects.nonNull(rule)) {
            para.put("pkId", String.valueOf(rule.getPkValue()));
        }
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(para);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Passes the bill's own status value to the opened form as the custom parameter "status".
        formShowParameter.setCustomParam("status", DynamicObjDataUtil.getDataModelStringData(getModel(), "status"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "hmsourceshow"));
        getView().showForm(formShowParameter);
    }


    /**
     * Equipment counterpart of hmEimeRuleSet. It reads eqrule from the current equipmententry row
     * and uses the callback id "eqsourceshow".
     */
    private void eqTimeRuleSet() {
        int row = getModel().getEntryCurrentRowIndex("equipmententry");
        if (row < 0) {
            return;
        }
        DynamicObject rule = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "eqrule", row);
        Map<String, Object> para = new HashMap<>(16);
        para.put("formId", "fmm_resourcescheme");
        if (Objects.nonNull(rule)) {
            para.put("pkId", String.valueOf(rule.getPkValue()));
        }
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(para);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("status", DynamicObjDataUtil.getDataModelStringData(getModel(), "status"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "eqsourceshow"));
        getView().showForm(formShowParameter);
    }


    /**
     * Sends the rule form's return data to the grid handler that matches the action id set when
     * the form was opened.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent cls) {
        super.closedCallBack(cls);
        String actionId = cls.getActionId();
        Object returnData = cls.getReturnData();
        switch (actionId) {
        case "hmsourceshow":
            hmsourceCloseCallBack(returnData);
            break;
        case "eqsourceshow":
            eqsourceCloseCallBack(returnData);
            break;
        default:
            break;
        }
    }


    /**
     * Expects a Map from the rule form. Any other return, including null when the form is closed
     * without data, is ignored. The target row is the grid's current row at the time the form
     * closes.
     */
    private void hmsourceCloseCallBack(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) returnData;
            Object value = map.get("pkValue");
            int rowIndex = getModel().getEntryCurrentRowIndex("hmresourcesentity");
            // The rule cell is updated only when pkValue is a Long. Other types leave the existing
            // rule in place.
            if (value instanceof Long) {
                getModel().setValue("hmrule", value, rowIndex);
            }
            Object isChange = map.get("isChange");
            // Recalculates only when isChange equals the String "true". A Boolean true would not
            // match here.
            if (Objects.equals(isChange, "true")) {
                hmRuleChange(rowIndex);
            }
        }
    }


    /**
     * Recalculates the hm rows linked to the rule at rowIndex. ResourceCalHelper turns the bill
     * and the rule into a list of periods. Matching rows then take the periods in order, rows are
     * added for extra periods, and matching rows beyond the period count are deleted.
     */
    private void hmRuleChange(int rowIndex) {
        DynamicObject rule = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "hmrule", rowIndex);
        // A row with no rule means there is nothing to calculate.
        if (Objects.isNull(rule)) {
            return;
        }
        String type = DynamicObjDataUtil.getDataModelStringData(getModel(), "hstype", rowIndex);
        DynamicObject resource = getHmResourceByRowIndex(rowIndex, type);
        List<PeriodOp> periodOps = ResourceCalHelper.calMainProgress(getModel().getDataEntity(), rule);
        DynamicObjectCollection hmEntrys = getModel().getEntryEntity("hmresourcesentity");
        List<Integer> sameRuleEntrys = new ArrayList<>(16);
        for (int i = 0; i < hmEntrys.size(); i++) {
            DynamicObject hmEntry = hmEntrys.get(i);
            DynamicObject eqRule = hmEntry.getDynamicObject("hmrule");
            if (Objects.isNull(eqRule)) {
                continue;
            }
            Object ruleId = eqRule.getPkValue();
            String hmtype = hmEntry.getString("hstype");
            DynamicObject hmResourceByRowIndex = getHmResourceByRowIndex(i, hmtype);
            // A row matches when it has a rule and either shares this rule's primary key or has the
            // same resource (by id). The row at rowIndex always matches itself, so the list is never
            // empty and period 0 always lands on an existing row.
            if (Objects.equals(ruleId, rule.getPkValue()) || resource != null && hmResourceByRowIndex != null
                    && Objects.equals(hmResourceByRowIndex.getPkValue(), resource.getPkValue())) {
                sameRuleEntrys.add(i);
            }
        }
        // seq holds the last row written. Each extra period inserts after it, so added rows form
        // one run after the last matching row.
        int seq = 0;
        getModel().beginInit();
        for (int i = 0; i < periodOps.size(); i++) {
            PeriodOp periodOp = periodOps.get(i);
            // Example: matching rows [1, 4] and three periods. Row 1 takes period 0 and row 4
            // takes period 1. A row is then inserted at index 5 as a copy of row 4 and takes
            // period 2.
            if (sameRuleEntrys.size() > i) {
                seq = sameRuleEntrys.get(i);
            } else {
                // insert a copy of the previous row after it for the extra period
                int newRowIndex = getModel().insertEntryRow("hmresourcesentity", seq + 1);
                DataEntityPropertyCollection properties = hmEntrys.getDynamicObjectType().getProperties();
                for (IDataEntityProperty property : properties) {
                    if (StringUtils.equals(property.getName(), "id") || StringUtils.equals(property.getName(), "seq")) {
                        continue;
                    }
                    Object tempt = getModel().getValue(property.getName(), seq);
                    getModel().setValue(property.getName(), tempt, newRowIndex);
                }
                // The next extra period, if any, copies from and inserts after this new row.
                seq = newRowIndex;
            }
            getModel().setValue("demandbegdate", periodOp.getBeginDate(), seq);
            getModel().setValue("demandendate", periodOp.getEndDate(), seq);

        }
        getModel().endInit();

        // Example: matching rows [1, 4, 6] and one period. Row 1 takes it and rows 4 and 6 are
        // deleted. Rows are only deleted when no row was inserted, so the stored indexes are still
        // valid.
        if (periodOps.size() < sameRuleEntrys.size()) {
            ArrayList<Integer> needDeleteRows = new ArrayList<>(16);
            for (int i = periodOps.size(); i < sameRuleEntrys.size(); i++) {
                needDeleteRows.add(sameRuleEntrys.get(i));
            }
            int[] intArray = needDeleteRows.stream().mapToInt(Integer::intValue).toArray();
            getModel().deleteEntryRows("hmresourcesentity", intArray);
        }
        getView().updateView();
    }


    /**
     * Returns the resource cell that applies to the row's hstype: hsusersys for "A" and
     * manresourcegroup for "C". Any other type, including null, returns null.
     */
    private DynamicObject getHmResourceByRowIndex(int rowIndex, String type) {
        DynamicObject resource = null;
        if (StringUtils.equals(type, "A")) {
            resource = (DynamicObject) getModel().getValue("hsusersys", rowIndex);
        } else if (StringUtils.equals(type, "C")) {
            resource = (DynamicObject) getModel().getValue("manresourcegroup", rowIndex);
        }
        return resource;
    }


    /**
     * Equipment counterpart of hmsourceCloseCallBack. It writes a Long pkValue into eqrule on the
     * current equipmententry row and recalculates only when isChange is the String "true".
     */
    private void eqsourceCloseCallBack(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) returnData;
            Object value = map.get("pkValue");
            int rowIndex = getModel().getEntryCurrentRowIndex("equipmententry");
            if (value instanceof Long) {
                getModel().setValue("eqrule", value, rowIndex);
            }
            Object isChange = map.get("isChange");
            if (Objects.equals(isChange, "true")) {
                eqRuleChange(rowIndex);
            }
        }
    }


    /**
     * Equipment counterpart of hmRuleChange. It uses the same rules for matching, inserting and
     * deleting, but reads the resource straight from equipmentnum.
     */
    private void eqRuleChange(int rowIndex) {
        DynamicObject rule = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "eqrule", rowIndex);
        if (Objects.isNull(rule)) {
            return;
        }
        DynamicObject resource = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "equipmentnum", rowIndex);
        List<PeriodOp> periodOps = ResourceCalHelper.calMainProgress(getModel().getDataEntity(), rule);
        DynamicObjectCollection eqEntrys = getModel().getEntryEntity("equipmententry");
        List<Integer> sameRuleEntrys = new ArrayList<>(16);
        for (int i = 0; i < eqEntrys.size(); i++) {
            DynamicObject eqEntry = eqEntrys.get(i);
            DynamicObject eqRule = eqEntry.getDynamicObject("eqrule");
            if (Objects.isNull(eqRule)) {
                continue;
            }
            Object ruleId = eqRule.getPkValue();
            // The rule's own row always matches, so periodOps[0] is always written to an existing
            // row.
            DynamicObject eqResourceByRowIndex = eqEntry.getDynamicObject("equipmentnum");
            if (Objects.equals(ruleId, rule.getPkValue()) || resource != null && eqResourceByRowIndex != null
                    && Objects.equals(eqResourceByRowIndex.getPkValue(), resource.getPkValue())) {
                sameRuleEntrys.add(i);
            }
        }
        int seq = 0;
        getModel().beginInit();
        for (int i = 0; i < periodOps.size(); i++) {
            PeriodOp periodOp = periodOps.get(i);
            if (sameRuleEntrys.size() > i) {
                seq = sameRuleEntrys.get(i);
            } else {
                int newRowIndex = getModel().insertEntryRow("equipmententry", seq + 1);
                DataEntityPropertyCollection properties = eqEntrys.getDynamicObjectType().getProperties();
                for (IDataEntityProperty property : properties) {
                    if (StringUtils.equals(property.getName(), "id") || StringUtils.equals(property.getName(), "seq")) {
                        continue;
                    }
                    Object tempt = getModel().getValue(property.getName(), seq);
                    getModel().setValue(property.getName(), tempt, newRowIndex);
                }
                seq = newRowIndex;
            }

            // These are the equipment grid's date fields, as opposed to demandbegdate and
            // demandendate on the hm grid.
            getModel().setValue("demandbegindate", periodOp.getBeginDate(), seq);
            getModel().setValue("demandenddate", periodOp.getEndDate(), seq);
        }
        getModel().endInit();

        // Deletes matching rows beyond the period count. This only happens when no row was
        // inserted above, so the indexes collected earlier still point at the right rows.
        if (periodOps.size() < sameRuleEntrys.size()) {
            ArrayList<Integer> needDeleteRows = new ArrayList<>(16);
            for (int i = periodOps.size(); i < sameRuleEntrys.size(); i++) {
                needDeleteRows.add(sameRuleEntrys.get(i));
            }
            int[] intArray = needDeleteRows.stream().mapToInt(Integer::intValue).toArray();
            getModel().deleteEntryRows("equipmententry", intArray);
        }
        getView().updateView();
    }
}
