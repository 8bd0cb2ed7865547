/*
 * Narrows the F7 pickers of a resource allocation form and fills demand dates on newly added rows.
 * registerListener attaches this plugin to the hsusersys picker, and also to the manresourcegroup
 * and equipmentnum pickers when the form has them. beforeF7Select then adds filters for whichever
 * field opened its picker. The filters draw on the project team, manufacturing person records,
 * entries already chosen on the bill, and a key-resource switch. That switch is on only when both
 * the pmpd app parameter "keyresmanage" and the bill's keyresourcedemand flag are true.
 * afterAddRow copies the bill's planned start and end, cut to midnight, into the new rows of the
 * equipment and personnel entries.
 */
package kd.pmc.pmts.formplugin.bill;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.pmc.fmm.personplan.common.util.FmmProjectTeamUtils;

public class TaskRsAllocationUserFilterPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit user = this.getControl("hsusersys");
        user.addBeforeF7SelectListener(this);
        BasedataEdit manresourcegroup = this.getView().getControl("manresourcegroup");
        if (manresourcegroup != null) {
            manresourcegroup.addBeforeF7SelectListener(this);
        }
        BasedataEdit equipmentnum = this.getView().getControl("equipmentnum");
        if (equipmentnum != null) {
            equipmentnum.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    private void confirmOp(BeforeDoOperationEventArgs args) {
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Both flags are read each time a picker opens. The app parameter is fetched through
        // getAppParams on every open.
        Boolean keyresmanage = 	(Boolean)getAppParams("keyresmanage");
        Boolean keyresource = (Boolean)this.getModel().getValue("keyresourcedemand");
        if (StringUtils.equals("hsusersys", name)) {
            String projectIdStr = (String) this.getModel().getValue("projectid");
            // With no project id the team filter is skipped. With a project id, the list is
            // limited to that project's team members. A null team list adds no filter.
            if (StringUtils.isNotBlank(projectIdStr)) {
                List<Long> userList = FmmProjectTeamUtils.getPersonByProject(Long.parseLong(projectIdStr));
                if (userList != null) {
                    beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", userList));
                }
            }
            Set<Long> ids = new HashSet<>();
            // When the key-resource switch is on, only users on manufacturing person records
            // marked keyresource false are offered. Otherwise, every user referenced by any
            // manufacturing person record is allowed.
            if (keyresmanage && keyresource) {
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("querymanperson", "mpdm_manuperson","user",new QFilter("keyresource", "=", false).toArray(), "")) {
                    for (Row row : dataSet) {
                        Long user = row.getLong("user");
                        if (!Objects.isNull(user)) {
                            ids.add(user);
                        }
                    }
                }
                QFilter idqf = new QFilter("id", "in", ids);
                showParameter.getListFilterParameter().getQFilters().add(idqf);
            } else {
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("querymanperson", "mpdm_manuperson", "user", null, "")) {
                    for (Row row : dataSet) {
                        Long user = row.getLong("user");
                        if (!Objects.isNull(user)) {
                            ids.add(user);
                        }
                    }
                }
                QFilter idqf = new QFilter("id", "in", ids);
                showParameter.getListFilterParameter().getQFilters().add(idqf);
            }

            // Users already chosen on any entryentity row are excluded, so the same person is not
            // picked twice on this bill.
            Set<Object> hids = new HashSet<>();
            DynamicObject bill = this.getModel().getDataEntity(true);
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                DynamicObject eq = entry.getDynamicObject("hsusersys");
                if (!Objects.isNull(eq)) {
                    hids.add(eq.getPkValue());
                }
            }
            if (!hids.isEmpty()) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", hids));
            }

        } else if (StringUtils.equals("equipmentnum", name)) {
            Set<Object> ids = new HashSet<>();
            DynamicObject bill = this.getModel().getDataEntity(true);
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("equipmententry");
            for (DynamicObject entry : entrys) {
                DynamicObject eq = entry.getDynamicObject("equipmentnum");
                if (!Objects.isNull(eq)) {
                    ids.add(eq.getPkValue());
                }
            }
            if (!ids.isEmpty()) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", ids));
            }
            if (keyresmanage && keyresource){
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("keyresource", "=", false));
            }
        } else if (StringUtils.equals("manresourcegroup", name)) {
            Set<Object> ids = new HashSet<>();
            DynamicObject bill = this.getModel().getDataEntity(true);
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                DynamicObject eq = entry.getDynamicObject("manresourcegroup");
                if (!Objects.isNull(eq)) {
                    ids.add(eq.getPkValue());
                }
            }
            if (!ids.isEmpty()) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", ids));
            }
            if (keyresmanage && keyresource){
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("keyresource", "=", false));
            }
        }
    }
    
    /**
     * Finds the "pmpd" business app by number and reads the named parameter for that app at the
     * root org from the parameter cache. The app record must exist, because its id is read with no
     * check. Callers cast the result, so keyresmanage is expected to be a Boolean.
     */
    public Object getAppParams(String paramid){
        String app="pmpd";
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp",
                "id,orgfunc", new QFilter[] { new QFilter("number", "=", app) });
        Object batchSizeObj = SystemParamServiceHelper.loadAppParameterFromCache(
                new AppParam(bizApp.getString("id"), OrgUnitServiceHelper.getRootOrgId()), paramid);
				return batchSizeObj;
    }


@Override
public void afterAddRow(AfterAddRowEventArgs e) {
    super.afterAddRow(e);
    String name = e.getEntryProp().getName();
    // The entry key decides which pair of demand date fields is filled. Rows added to any other
    // entry are left alone.
    switch (name){
        case "equipmententry":
            equipmentEntry(e);
            break;
        case "entryentity":
            hmresourceEntry(e);
            break;
        default:
            break;
    }

}

private void equipmentEntry(AfterAddRowEventArgs eventArgs) {
    RowDataEntity[] rowDataEntities = eventArgs.getRowDataEntities();
    Date start = (Date) this.getModel().getValue("planstarttime");
    Date end = (Date) this.getModel().getValue("planendtime");

    // If the planned start is after the planned end, the end is raised to the start, so new rows
    // get a zero-length range instead of a reversed one. For example, a start on day 5 at 14:00
    // and an end on day 3 give both dates as day 5 at 00:00. A missing plan date leaves that row
    // field unset.
    if (!Objects.isNull(start) && !Objects.isNull(end)){
        if (start.after(end)) {
            end = start;
        }
    }

    for (RowDataEntity row : rowDataEntities) {
        int rowIndex = row.getRowIndex();
        if (!Objects.isNull(start)){
            this.getModel().setValue("demandbegindate",getStartOfDay(start) , rowIndex);
        }
        if (!Objects.isNull(end)) {
            this.getModel().setValue("demandenddate", getStartOfDay(end), rowIndex);
        }
    }
}

    /**
     * Clears hour, minute, second and millisecond in the JVM default time zone. For example,
     * 14:30:15.250 becomes 00:00:00.000 on the same day.
     */
    private static Date getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

/**
 * Applies the same rules as equipmentEntry to the personnel entry, whose dates are stored in
 * demandbegdate and demandendate.
 */
private void hmresourceEntry(AfterAddRowEventArgs e) {
    RowDataEntity[] rowDataEntities = e.getRowDataEntities();
    Date start = (Date) this.getModel().getValue("planstarttime");
    Date end = (Date) this.getModel().getValue("planendtime");

    if (!Objects.isNull(start) && !Objects.isNull(end)){
        if (start.after(end)) {
            end = start;
        }
    }

    for (RowDataEntity row : rowDataEntities) {
        int rowIndex = row.getRowIndex();
        if (!Objects.isNull(start)){
            this.getModel().setValue("demandbegdate",getStartOfDay(start), rowIndex);
        }
        if (!Objects.isNull(end)) {
            this.getModel().setValue("demandendate", getStartOfDay(end), rowIndex);
        }
    }
}
}
