/*
 * Keeps the task bill form consistent as the user edits it. It reacts to field changes, entry row
 * adds and deletes, toolbar clicks, lookup (F7) opening, close callbacks and the save, submit,
 * delete and split operations. Field edits go through propertyChanged to per-field handlers. WBS
 * and task-type edits cascade into the accounting, shipping and executing organisations, and each
 * of those helpers reloads the WBS accounting organisation. The page cache carries state between
 * events: deliverable ids cached when rows are deleted are sent on the next save or submit, and a
 * refresh flag set after saving is handed to the parent when the form closes.
 */
package kd.pmc.pmts.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.common.manusys.ManuSysParamUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmc.pmpd.common.util.TimeUnitUtils;
import kd.pmc.pmts.business.helper.PmtsTaskValueHelper;
import kd.pmc.pmts.common.enums.HsTypeEnum;
import kd.pmc.pmts.common.util.DateUtil;

/**
 * 任务清单
 */
public class PmtsTaskBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Key of the project-id filter, used both to read the list's control filters and to build
     * QFilters that restrict lookups to the current project.
     */
    private static final String PROJECTID = "projectnum.id";
    // 计划类型
    private static final String TASKPLANTYPEID = "plantype.id";
    /**
     * Toolbar item that, when clicked, returns the cached refresh flag to the parent page and
     * closes this form.
     */
    private static final String BAR_CLOSE = "bar_close";
    /**
     * Page-cache key holding a JSON array of deliverable ids from deleted document rows. It is
     * filled in beforeDeleteRow, passed as an operation variable on save or submit, and reset to
     * an empty string after either one.
     */
    private static final String DELIVERABLES = "delIds";
    private static final String PLANSTARTDATE = "planstartdate";
    private static final String PLANENDDATE = "planenddate";
    /**
     * Milliseconds in one day (1000 × 60 × 60 × 24 = 86,400,000), used to turn plantime day counts
     * into millisecond offsets.
     */
    private static final long ONEDAY = 1000 * 60 * 60 * 24L;
    /**
     * Serves as the split operation key, the close-callback id of the split form, and the key of
     * the split control hidden in afterBindData.
     */
    private static final String TASKSPLIT = "tasksplit";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] datas = e.getChangeSet();
        ChangeData changeData = datas[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int line = changeData.getRowIndex();
        switch (e.getProperty().getName()) {
            case "number":
                dealWithNumber();
                break;
            case "attachment":
                dealWithAttch(e.getChangeSet());
                break;
            case "timeunit":
                dealWithTimeUnit(e.getChangeSet());
                break;
            case "nfirststartdate":
                dealWithNFStartDate(e.getChangeSet());
                break;
            case "nfirstenddate":
                dealWithNFEndDate(e.getChangeSet());
                break;
            case "nlaststartdate":
                dealWithNLStartDate(e.getChangeSet());
                break;
            case "nlastenddate":
                dealWithNLEndDate(e.getChangeSet());
                break;
            case "hstype":
                changeHsType(oldValue, newValue, line);
                break;
            case "hsplanabilitytime":
            case "hsplanneedtime":
                sumPlantime();
                break;
            // 项目清空时，清空wbs
            case "projectnum":
                if (newValue == null) {
                    this.getModel().setValue("wbs", null);
                }
                break;
            case "wbs":
                dealWithWbsChange(newValue);
                break;
            case "finishpercent":
                changeActualDate();
                break;
            case "plantime":
                changeActualDate();
                break;
            case "scheduletype":
                changePlanTime(newValue);
                break;
            case "plantype":
                // The predecessor and successor lookups filter by plan type, so existing links are
                // dropped when the plan type changes.
                this.getModel().deleteEntryData("prepositiontaskentry");
                this.getModel().deleteEntryData("postpositiontaskentry");
                break;
            case "tasktypedef":
            case "machiningtype":
            case "allowrelselfpart":
                // Both calls read the current tasktypedef, so the executing organisation and the
                // tab visibility are re-derived from the same task type.
                this.refreshExecutingOrg();
                this.setTabVisible();
                break;
            default:
                    break;
        }


    }

    /**
     * Shows the work-centre control only when the task type's machiningtype is "IN". The
     * activity-hours and resource-allocation tabs are shown only for "IN" with reportmethod "1008"
     * or "1009". When there is no task type, visibility is left as it was and only the activity
     * entry is emptied.
     */
    private void setTabVisible() {
        DynamicObject taskTypeDef = (DynamicObject) this.getModel().getValue("tasktypedef");
        if (taskTypeDef != null) {
            String machiningType = taskTypeDef.getString("machiningtype");
            String reportmethod = taskTypeDef.getString("reportmethod");
            //自制时工作中心分录显示
            if ("IN".equals(machiningType)) {
                this.getView().setVisible(true, "workcentre");
            } else {
                this.getView().setVisible(false, "workcentre");
            }
            //自制且报工方式为 1008 或 1009 时，才显示 活动工时投入 和 资源分配 页签
            if ("IN".equals(machiningType) && ("1008".equals(reportmethod) || "1009".equals(reportmethod))) {
                this.getView().setVisible(true, "tab_activityhours", "tab_resourcesallocation");
            } else {
                this.getView().setVisible(false, "tab_activityhours", "tab_resourcesallocation");
            }
        } else {
            // Without a task type, any activity-hour rows are discarded. The visibility set by an
            // earlier call stays unchanged.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("activityentry");
            if (entryEntity != null && entryEntity.size() > 0) {
                this.getModel().deleteEntryData("activityentry");
            }
        }
    }

    /**
     * Schedule types "3" and "4" lock plantime and force it to zero. String.valueOf turns null
     * into "null", so a cleared value never matches. Other types do not re-enable the field here.
     */
    private void changePlanTime(Object newValue) {
        if (String.valueOf(newValue).equals("3") || String.valueOf(newValue).equals("4")) {
            this.getView().setEnable(Boolean.FALSE, "plantime");
            this.getModel().setValue("plantime", 0);
        }
    }

    /**
     * Acts only when executestatus is "2". Actual duration in days is plantime × finishpercent /
     * 100, converted to seconds and added to actualstartdate. Example: plantime 10 and
     * finishpercent 35 give 3.5 days, which is 302,400 seconds, so actualdate becomes the start
     * plus 3 days 12 hours.
     */
    private void changeActualDate() {
        String executestatus = (String) this.getModel().getValue("executestatus");
        if (StringUtils.equals("2", executestatus)) {
            BigDecimal plantime = (BigDecimal) this.getModel().getValue("plantime");
            BigDecimal finishpercent = (BigDecimal) this.getModel().getValue("finishpercent");
            // Dividing by 100 always yields a terminating decimal, so the unscaled divide cannot
            // throw here.
            finishpercent = finishpercent.divide(new BigDecimal(100));
            if (plantime != null) {
                BigDecimal actualtime = plantime.multiply(finishpercent);
                Date actualStartDate = (Date) this.getModel().getValue("actualstartdate");
                //天转秒
                Double seconds = actualtime.doubleValue() * 24 * 60 * 60;
                Date actualEndDate = DateUtil.addSecond(actualStartDate, seconds.longValue());

                this.getModel().setValue("actualdate", actualEndDate);

            }


        }

    }

    /**
     * Rejects a last end date earlier than the last start date; equal dates are accepted. The
     * check is skipped when either date is empty. Writing the old value back raises a new change
     * event for the same field, which runs this check again.
     */
    private void dealWithNLEndDate(ChangeData[] datas) {
        if (this.getModel().getValue("nlaststartdate") == null || datas[0].getNewValue() == null) {
            return;
        }
        Date endDate = (Date) datas[0].getNewValue();
        Date startDate = (Date) this.getModel().getValue("nlaststartdate");
        if (endDate.compareTo(startDate) < 0) {
            this.getView().showMessage(ResManager.loadKDString("尚需最晚结束日期必须晚于尚需最晚开始日期。",
                    "PmtsTaskBillPlugin_0", "mmc-fmm-formplugin"));
            this.getModel().setValue("nlastenddate", datas[0].getOldValue());
        }
    }

    /**
     * Mirror of the end-date check: a last start date later than the last end date is refused, and
     * the previous value is restored.
     */
    private void dealWithNLStartDate(ChangeData[] datas) {
        if (this.getModel().getValue("nlastenddate") == null || datas[0].getNewValue() == null) {
            return;
        }
        Date startDate = (Date) datas[0].getNewValue();
        Date endDate = (Date) this.getModel().getValue("nlastenddate");
        if (startDate.compareTo(endDate) > 0) {
            this.getView().showMessage(ResManager.loadKDString("尚需最晚开始日期必须早于尚需最晚结束日期。",
                    "PmtsTaskBillPlugin_1", "mmc-fmm-formplugin"));
            this.getModel().setValue("nlaststartdate", datas[0].getOldValue());

        }
    }

    /**
     * Same rule for the earliest pair. An earliest end date before the earliest start date is
     * rejected and reverted, and equal dates are allowed.
     */
    private void dealWithNFEndDate(ChangeData[] datas) {
        if (this.getModel().getValue("nfirststartdate") == null || datas[0].getNewValue() == null) {
            return;
        }
        Date endDate = (Date) datas[0].getNewValue();
        Date startDate = (Date) this.getModel().getValue("nfirststartdate");
        if (endDate.compareTo(startDate) < 0) {
            this.getView().showMessage(ResManager.loadKDString("尚需最早结束日期必须晚于尚需最早开始日期。",
                    "PmtsTaskBillPlugin_2", "mmc-fmm-formplugin"));
            this.getModel().setValue("nfirstenddate", datas[0].getOldValue());
        }
    }

    /**
     * Rejects an earliest start date after the earliest end date and restores the previous start.
     * It does nothing when either side is empty.
     */
    private void dealWithNFStartDate(ChangeData[] datas) {
        if (this.getModel().getValue("nfirstenddate") == null || datas[0].getNewValue() == null) {
            return;
        }
        Date startDate = (Date) datas[0].getNewValue();
        Date endDate = (Date) this.getModel().getValue("nfirstenddate");
        if (startDate.compareTo(endDate) > 0) {
            this.getView().showMessage(ResManager.loadKDString("尚需最早开始日期必须早于尚需最早结束日期。",
                    "PmtsTaskBillPlugin_3", "mmc-fmm-formplugin"));
            this.getModel().setValue("nfirststartdate", datas[0].getOldValue());
        }
    }

    /**
     * Recomputes planenddate as the project's plan start plus plantime. The start is
     * planstarttime, or planstartdate when that is empty. Unit "1" adds plantime days and unit "2"
     * adds seven times that. Any other unit leaves the Calendar at the current time, so
     * planenddate becomes now. Runs only when both the new unit and plantime are set.
     */
    private void dealWithTimeUnit(ChangeData[] datas) {
        if (Objects.nonNull(datas[0].getNewValue()) && Objects.nonNull(getModel().getValue("plantime"))
                && Objects.nonNull(getModel().getValue("projectnum"))) {
            DynamicObject project = (DynamicObject) getModel().getValue("projectnum");
            long prostartDate = Objects.nonNull(project.get("planstarttime"))
                    ? project.getDate("planstarttime").getTime() : project.getDate("planstartdate").getTime();
            Calendar c = Calendar.getInstance();
            BigDecimal data = (BigDecimal) getModel().getValue("plantime");
            // Example: plantime 2.5 gives 216,000,000 ms. With unit "2" that becomes 1,512,000,000
            // ms, which is 17.5 days after the project start. Fractions of a millisecond are
            // truncated.
            long lv = data.multiply(new BigDecimal(ONEDAY)).longValue();
            String timeunit = (String) datas[0].getNewValue();
            switch (timeunit) {
                case "1":
                    c.setTimeInMillis(prostartDate + lv);
                    break;
                case "2":
                    c.setTimeInMillis(prostartDate + (lv * 7));
                    break;
                default:
                    break;

            }
            getModel().setValue("planenddate", c.getTime());
        }
    }

    /**
     * Runs for the document row whose attachment changed. A non-empty attachment list stamps the
     * upload date, the current user and donestatus "2". An empty or null list clears the date and
     * person and sets donestatus "1".
     */
    private void dealWithAttch(ChangeData[] datas) {
        if (Objects.nonNull(datas[0].getNewValue())) {
            DynamicObjectCollection attachs = (DynamicObjectCollection) datas[0].getNewValue();
            if (!attachs.isEmpty()) {
                getModel().setValue("uploaddate", Calendar.getInstance().getTime(), datas[0].getRowIndex());
                getModel().setValue("donestatus", "2", datas[0].getRowIndex());
                getModel().setItemValueByID("uploadperson",
                        Long.parseLong(RequestContext.get().getUserId()), datas[0].getRowIndex());
            } else {
                getModel().setValue("uploaddate", null, datas[0].getRowIndex());
                getModel().setValue("uploadperson", null, datas[0].getRowIndex());
                getModel().setValue("donestatus", "1", datas[0].getRowIndex());
            }


        } else {
            getModel().setValue("uploaddate", null, datas[0].getRowIndex());
            getModel().setValue("uploadperson", null, datas[0].getRowIndex());
            getModel().setValue("donestatus", "1", datas[0].getRowIndex());
        }


    }

    /**
     * Any change to the number marks the bill as not auto-numbered.
     */
    private void dealWithNumber() {
        getModel().setValue("isautonumber", false);
    }

    /**
     * Sets planhours to the sum of hsplanabilitytime and hsplanneedtime across every resource row.
     * Example: rows (2, 3) and (1.5, 0) give 6.5. It is called after either field changes and
     * after resource rows are deleted.
     */
    private void sumPlantime() {
        DynamicObjectCollection hmReSourcesDynColl = this.getModel().getEntryEntity("hmresourcesentity");
        if (hmReSourcesDynColl != null) {
            BigDecimal plantime = new BigDecimal(0);
            for (DynamicObject dynamicObject : hmReSourcesDynColl) {
                plantime = plantime.add(dynamicObject.getBigDecimal("hsplanabilitytime"));
                plantime = plantime.add(dynamicObject.getBigDecimal("hsplanneedtime"));
            }
            this.getModel().setValue("planhours", plantime);
        }
    }


    /**
     * Applies only when the value really changed, ignoring case, or when either side is null.
     * Callers pass "" as the old value to force it. The role type enables hsrole, disables
     * hspicture and hsusersys, and clears hsusersys; the user type does the reverse and clears
     * hsrole. Any other value leaves the row unchanged.
     */
    private void changeHsType(Object oldValue, Object newValue, int line) {
        if (oldValue == null
                || newValue == null
                || !oldValue.toString().equalsIgnoreCase(newValue.toString())) {
            if (HsTypeEnum.ROLE.getValue().equals(newValue)) {
                this.getView().setEnable(Boolean.TRUE, line, "hsrole");
                this.getView().setEnable(Boolean.FALSE, line, "hspicture", "hsusersys");
                this.getModel().setValue("hsusersys", null, line);
            } else if (HsTypeEnum.USER.getValue().equals(newValue)) {
                this.getView().setEnable(Boolean.FALSE, line, "hsrole");
                this.getView().setEnable(Boolean.TRUE, line, "hspicture", "hsusersys");
                this.getModel().setValue("hsrole", null, line);
            }

        }
    }

    /**
     * Trims the number at its first "&" (for example "T001&2" becomes "T001"). When the caller
     * passes startdate and enddate as epoch milliseconds, it sets the plan dates and derives
     * plantime from them. It then copies the project's work centre onto the task.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String taskNumber = (String) this.getModel().getValue("number");
        if (taskNumber.contains("&")) {
            this.getModel().setValue("number", taskNumber.split("&")[0]);
        }
        Long planstarttime = (Long) this.getView().getFormShowParameter().getCustomParam("startdate");
        if (planstarttime != null) {
            // The caller must pass enddate whenever startdate is passed, because both are turned
            // into Dates unconditionally.
            Long planendtime = (Long) this.getView().getFormShowParameter().getCustomParam("enddate");
            Date planstartdate = new Date(planstarttime);
            Date planenddate = new Date(planendtime);
            // The three writes are bracketed by beginInit and endInit, so they are made as initial
            // data rather than as ordinary edits.
            this.getModel().beginInit();
            this.getModel().setValue(PLANSTARTDATE, planstartdate);
            this.getModel().setValue(PLANENDDATE, planenddate);
            // plantime comes from TimeUnitUtils.calPeriod using the durationunit number and the
            // two dates, so durationunit must already be filled.
            DynamicObject timeunit = (DynamicObject) this.getModel().getValue("durationunit");
            String timeUnitNo = timeunit.getString("number");
            this.getModel().setValue("plantime", TimeUnitUtils.calPeriod(timeUnitNo, planstartdate, planenddate));
            this.getModel().endInit();
        }
        DynamicObject project = (DynamicObject) this.getModel().getValue("projectnum");
        Optional.ofNullable(project).ifPresent(p -> {
            // Runs a separate query because the work centre is read from the pmpd_project record
            // rather than from the bound project object.
            DynamicObject obj = QueryServiceHelper.queryOne("pmpd_project", "workcenter.id", new QFilter[]{new QFilter("id", "=", project.getLong("id"))});
            this.getModel().setItemValueByID("workcenter", obj.getLong("workcenter.id"));
        });


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setTabVisible();
        setWbsMustInputByParam();
        // 对时间分录项进行非空判断以及排序
        DynamicObject data = this.getModel().getDataEntity();
        DynamicObjectCollection entrys = data.getDynamicObjectCollection("stoptask_entry");
        // Rows without a stoptime are removed first so the comparator never meets a null date. The
        // remaining rows are sorted ascending.
        entrys.removeIf(entry -> Objects.isNull(entry.get("stoptime")));
        if (!entrys.isEmpty()) {
            entrys.sort((o1, o2) -> o1.getDate("stoptime")
                    .compareTo(o2.getDate("stoptime")));
        }
        // 计划类型不允许修改
        if (this.getParentView() instanceof ListView) {
            ListView listView = (ListView) this.getParentView();
            if (!StringUtils.equals("pmts_task", listView.getBillFormId())
                    && !StringUtils.equals("pmts_task_gantt", listView.getBillFormId())
                    && !StringUtils.equals("pmts_milestone", listView.getBillFormId())) {
                this.getView().setEnable(Boolean.FALSE, "plantype");
            }
        }
        // The entry was changed on the data entity directly, so the grid needs an explicit
        // refresh.
        this.getView().updateView("stoptask_entry");
        // Status "B" or "C" disables adding and deleting rows in the document, predecessor and
        // successor entries; any other status enables them. afterDoOperation repeats this block so
        // the buttons follow status changes made by operations.
        if (this.getModel().getValue("status").equals("B")
                || this.getModel().getValue("status").equals("C")) {
            this.getView().setEnable(Boolean.FALSE, "addline_doc");
            this.getView().setEnable(Boolean.FALSE, "delline_doc");
            this.getView().setEnable(Boolean.FALSE, "addline_prev");
            this.getView().setEnable(Boolean.FALSE, "delline_prev");
            this.getView().setEnable(Boolean.FALSE, "addline_next");
            this.getView().setEnable(Boolean.FALSE, "delline_next");
        } else {
            this.getView().setEnable(Boolean.TRUE, "addline_doc");
            this.getView().setEnable(Boolean.TRUE, "delline_doc");
            this.getView().setEnable(Boolean.TRUE, "addline_prev");
            this.getView().setEnable(Boolean.TRUE, "delline_prev");
            this.getView().setEnable(Boolean.TRUE, "addline_next");
            this.getView().setEnable(Boolean.TRUE, "delline_next");
        }
        DynamicObjectCollection dynColl = this.getModel().getEntryEntity("hmresourcesentity");
        if (dynColl != null) {
            int size = dynColl.size();
            // Passing "" as the old value forces changeHsType to apply the enablement for each
            // existing resource row.
            for (int i = 0; i < size; i++) {
                this.changeHsType("", this.getModel().getValue("hstype", i), i);
            }
        }
        // In edit status, a project that is already chosen can no longer be changed.
        if (this.getView().getFormShowParameter().getStatus().getValue() == OperationStatus.EDIT.getValue()
                && this.getModel().getValue("projectnum") != null) {
            this.getView().setEnable(Boolean.FALSE, "projectnum");
        }
        // A pmts_task_subsection record with the same id and at least one split row means the task
        // has been split. Its plan dates and duration are then locked, and closedCallBack updates
        // this after the split form closes.
        DynamicObject taskSubsection = BusinessDataServiceHelper.loadSingleFromCache(this.getModel().getValue("id"),
                "pmts_task_subsection");
        if (taskSubsection != null) {
            DynamicObjectCollection dynamicObjectCollection = taskSubsection.getDynamicObjectCollection("subsectionentry");
            if (!dynamicObjectCollection.isEmpty()) {
                this.getView().setEnable(Boolean.FALSE, PLANSTARTDATE, PLANENDDATE, "plantime");
            }
        }
        String scheduletype = (String) this.getModel().getValue("scheduletype");
        String releasestatus = (String) this.getModel().getValue("releasestatus");
        if (StringUtils.equals(scheduletype, "3") || StringUtils.equals(releasestatus, "1")) {
            this.getView().setVisible(false, TASKSPLIT);
        }
    }

    /**
     * 根据列表页面的过滤条件，为项目号、计划类型赋值
     *
     * @param listView 列表页面
     */
    private void setProjectAndPlanTypeBylFilter(ListView listView) {
        // Reads only the first value of the list's project filter and plan-type filter, and skips
        // blank or absent ones. After setting the project, it copies the project's scheattr,
        // workdaytype, jobcomppertype and resballevel into the schedule, time, percent and
        // priority fields.
        ControlFilters filters = listView.getControlFilters();
        List<Object> filterList = filters.getFilter(PROJECTID);
        if (filterList != null && filterList.size() > 0 && StringUtils.isNotEmpty(filterList.get(0).toString())) {
            long projectId = Long.parseLong(filterList.get(0).toString());
            getModel().setItemValueByID("projectnum", projectId);
            // 设置排程类型、工作时间类型，进度百分比
            DynamicObject project = (DynamicObject) getModel().getValue("projectnum");
            if (project != null) {
                getModel().setValue("scheduletype", project.getString("scheattr"));
                getModel().setValue("timetype", project.getString("workdaytype"));
                getModel().setValue("percenttype", project.getString("jobcomppertype"));
                getModel().setValue("priority", project.getInt("resballevel"));
            }
        }
        List<Object> taskPtfilterList = filters.getFilter(TASKPLANTYPEID);
        if (taskPtfilterList != null && taskPtfilterList.size() > 0 && StringUtils.isNotEmpty(taskPtfilterList.get(0).toString())) {
            long taskplantypeId = Long.parseLong(taskPtfilterList.get(0).toString());
            getModel().setItemValueByID("plantype", taskplantypeId);
        }


    }

    /**
     * 获取父视图
     */
    private IFormView getParentView() {
        // Looks up the page that opened this form by its parent page id, without that page's
        // plugins. Callers check it with instanceof or a null test.
        return this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setWbsMustInputByParam();
        IFormView parentView = this.getParentView();
        if (parentView instanceof ListView) {
            ListView listView = (ListView) parentView;
            String filtersStr = (String) GanttBigObjectCache.get(listView.getPageId(), "filterStr");
            if (StringUtils.isEmpty(filtersStr)) {
                setProjectAndPlanTypeBylFilter(listView);
            } else {
                PmtsTaskValueHelper.setFilterValueToGanttTask(getModel(), parentView);
            }
            // 设置排程类型、工作时间类型，进度百分比
            DynamicObject project = (DynamicObject) getModel().getValue("projectnum");
            if (project != null) {
                getModel().setValue("scheduletype", project.getString("scheattr"));
                getModel().setValue("timetype", project.getString("workdaytype"));
                getModel().setValue("percenttype", project.getString("jobcomppertype"));
                getModel().setValue("priority", project.getInt("resballevel"));
                getModel().setValue("durationunit", project.get("timeunit"));
            }
            if (this.getView().getFormShowParameter().getCustomParam("wbs") != null) {
                long wbsId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("wbs").toString());
                getModel().setValue("wbs", wbsId);
                DynamicObject wbsObj = (DynamicObject) getModel().getValue("wbs");
                if (wbsObj.get("responsorg") != null) {
                    getModel().setValue("responsorg", wbsObj.get("responsorg.id"));
                }
                if (wbsObj.get("responspersonsys") != null) {
                    getModel().setItemValueByID("responspersonsys", wbsObj.get("responspersonsys.id"));
                }

                // A project must already be set when a "wbs" parameter is passed, because its
                // pjcale is read without a null check.
                DynamicObject pjObj = (DynamicObject) this.getModel().getValue("projectnum");
                if (Objects.nonNull(pjObj.get("pjcale"))) {
                    DynamicObject cId = pjObj.getDynamicObject("pjcale");
                    this.getModel().setValue("taskcalendar", cId.getPkValue());
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(BAR_CLOSE);
        BasedataEdit preTask = this.getControl("prepositiontask");
        BasedataEdit postTask = this.getControl("postpositiontask");
        BasedataEdit carlendar = this.getControl("taskcalendar");
        if (preTask != null) {
            preTask.addBeforeF7SelectListener(this);
        }
        if (postTask != null) {
            postTask.addBeforeF7SelectListener(this);
        }
        if (carlendar != null) {
            carlendar.addBeforeF7SelectListener(this);
        }
        Tab tab = this.getControl("tabap2");
        tab.addItemClickListener(this);

        BasedataEdit rpctl = this.getControl("responspersonsys");
        if (rpctl != null) {
            rpctl.addBeforeF7SelectListener(this);
        }

        // 维护执行组织F7
        BasedataEdit ctlExecutingOrg = this.getControl("executingorg");
        if (ctlExecutingOrg != null) {
            ctlExecutingOrg.addBeforeF7SelectListener(this);
        }

        // 维护发货组织F7
        BasedataEdit ctlShippingOrg = this.getControl("shippingorg");
        if (ctlShippingOrg != null) {
            ctlShippingOrg.addBeforeF7SelectListener(this);
        }

        // 维护 wbs 字段F7监听
        BasedataEdit ctlWBS = this.getControl("wbs");
        if (ctlWBS != null) {
            // A WBS can be picked only after a project is chosen. The lookup lists only WBS of
            // that project flagged costobj, and it receives the formTask custom parameter.
            ctlWBS.addBeforeF7SelectListener(arg -> {
                DynamicObject project = (DynamicObject) this.getModel().getValue("projectnum");
                if (project == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("项目号不能为空。",
                            "PmtsTaskBillPlugin_4", "mmc-fmm-formplugin"));
                    arg.setCancel(true);
                } else {
                    ListShowParameter showParam = (ListShowParameter) arg.getFormShowParameter();
                    showParam.setCustomParam("formTask", true);
                    arg.setFormShowParameter(showParam);
                    arg.addCustomQFilter(new QFilter(PROJECTID, "=", project.getPkValue()));
                    // 只抓成本对象
                    arg.addCustomQFilter(new QFilter("costobj", "=", true));
                    ((ListShowParameter) arg.getFormShowParameter()).setShowApproved(false);
                }
            });
        }

        BasedataEdit ctlActResources = this.getControl("actresources");
        if (ctlActResources != null) {
            ctlActResources.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {
        if (Objects.isNull(this.getModel().getValue("projectnum"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("项目号不能为空。",
                    "PmtsTaskBillPlugin_4", "mmc-fmm-formplugin"));
            paramBeforeF7SelectEvent.setCancel(true);
            return;
        }
        DynamicObject project = (DynamicObject) this.getModel().getValue("projectnum");
        List<QFilter> filters = new ArrayList<QFilter>();
        QFilter filter = new QFilter(PROJECTID, "=", project.getPkValue());
        filters.add(filter);
        // A positive id means the task already exists, so it is excluded to keep it from linking
        // to itself.
        if ((long) this.getModel().getValue("id") > 0) {
            QFilter filter2 = new QFilter("id", "!=", this.getModel().getValue("id"));
            filters.add(filter2);
        }
        DynamicObject plantype = (DynamicObject) this.getModel().getValue("plantype");
        QFilter planTypeQFilter = null;
        if (plantype != null) {
            planTypeQFilter = new QFilter("plantype.id", "=", plantype.getLong("id"));
        }
        switch (paramBeforeF7SelectEvent.getProperty().getName()) {
            case "prepositiontask":
                // 前置任务相同的不能被选
                List<String> existNumberList = this.getExistNumberList("prepositiontaskentry", paramBeforeF7SelectEvent.getProperty().getName(), "postpositiontaskentry", "postpositiontask");
                if (existNumberList.size() > 0) {
                    QFilter qFilter = new QFilter("number", "not in", existNumberList);
                    filters.add(qFilter);
                }
                if (planTypeQFilter != null) {
                    filters.add(planTypeQFilter);
                }
                paramBeforeF7SelectEvent.setCustomQFilters(filters);
                break;
            // 后置任务相同的不能被选
            case "postpositiontask":
                List<String> existNumberList2 = this.getExistNumberList("postpositiontaskentry", paramBeforeF7SelectEvent.getProperty().getName(), "prepositiontaskentry", "prepositiontask");
                if (existNumberList2.size() > 0) {
                    QFilter qFilter = new QFilter("number", "not in", existNumberList2);
                    filters.add(qFilter);
                }
                if (planTypeQFilter != null) {
                    filters.add(planTypeQFilter);
                }
                paramBeforeF7SelectEvent.setCustomQFilters(filters);
                break;
            case "responspersonsys":
                break;
            case "executingorg":
                // Both organisation lookups derive their candidates from the WBS accounting
                // organisation, so a WBS must be chosen first.
                if (Objects.isNull(this.getModel().getValue("wbs"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先录入WBS，任务必须指定对应的WBS！",
                            "PmtsTaskBillPlugin_20", "mmc-fmm-formplugin"));
                    paramBeforeF7SelectEvent.setCancel(true);
                    break;
                }
                this.addExecutingOrgF7Filter(paramBeforeF7SelectEvent);
                break;
            case "shippingorg":
                if (Objects.isNull(this.getModel().getValue("wbs"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先录入WBS，任务必须指定对应的WBS！",
                            "PmtsTaskBillPlugin_20", "mmc-fmm-formplugin"));
                    paramBeforeF7SelectEvent.setCancel(true);
                    break;
                }
                this.addShippingOrgF7Filter(paramBeforeF7SelectEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Collects the key field's numbers from every row of entryName except its current row, plus
     * every row of otherEntryName. The current row is left out so its own value stays selectable
     * when re-picking. Example: predecessor rows A and B with B current, and successor C, give [A,
     * C]. Duplicates are harmless for the "not in" filter.
     */
    private List<String> getExistNumberList(String entryName, String key, String otherEntryName, String otherKey) {
        int row = this.getModel().getEntryCurrentRowIndex(entryName);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(entryName);
        DynamicObjectCollection otherEntrys = this.getModel().getEntryEntity(otherEntryName);
        List<String> existNumberList = new ArrayList<>();
        for (int i = 0; i < entrys.size(); i++) {
            if (i != row) {
                DynamicObject entry = entrys.get(i);
                DynamicObject object = entry.getDynamicObject(key);
                if (Objects.nonNull(object)) {
                    existNumberList.add(object.getString("number"));

                }
            }
        }
        for (int i = 0; i < otherEntrys.size(); i++) {
            DynamicObject entry = otherEntrys.get(i);
            DynamicObject object = entry.getDynamicObject(otherKey);
            if (Objects.nonNull(object)) {
                existNumberList.add(object.getString("number"));

            }
        }
        return existNumberList;

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals(evt.getItemKey(), BAR_CLOSE)) {
            // 向父页面传值
            this.getView().returnDataToParent(this.getPageCache().get("isRefresh"));
            this.getView().close();
        }
        if (StringUtils.equals(evt.getOperationKey(), "import_doc")) {
            this.showProjectDocForm();
        }
    }

    /*
     *  打开项目交付件列表，选择后导入文档分录
     */
    private void showProjectDocForm() {

        ListShowParameter params = ShowFormHelper.createShowListForm("pmpd_projectdeliverables", true);
        DynamicObject project = (DynamicObject) this.getModel().getValue("projectnum");
        Long projectId = 0L;
        if (null != project) {
            projectId = project.getLong("id");
        }
        QFilter pjfilter = new QFilter("project.id", "=", projectId);
        QFilter issyofilter = new QFilter("issyototask", "=", Boolean.FALSE);
        QFilter statusQF = new QFilter("billstatus", "=", "C");
        QFilter typeQF = new QFilter("entryentity.deliverytype", "=", "B");
        params.getListFilterParameter().getQFilters().add(issyofilter);
        params.getListFilterParameter().getQFilters().add(pjfilter);
        params.getListFilterParameter().getQFilters().add(statusQF);
        params.getListFilterParameter().getQFilters().add(typeQF);
        CloseCallBack callBack = new CloseCallBack(this, "importDevls");
        params.setCloseCallBack(callBack);
        this.getView().showForm(params);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof Save || args.getSource() instanceof Submit) {
            if (StringUtils.isNotEmpty(args.getOperationResult().getSponsor())) {
                this.getPageCache().put("isRefresh", "isRefresh");
            }
            this.getPageCache().put("delIds", "");
        } else if (args.getSource() instanceof Delete) {
            // 删除
            this.getView().returnDataToParent("isRefresh");
        } else if (StringUtils.equals(args.getOperateKey(), TASKSPLIT) && args.getOperationResult().isSuccess()) {
            BigDecimal plantime = (BigDecimal) this.getModel().getValue("plantime");
            // compareTo treats 0 and 0.00 alike, so any zero duration counts as no duration.
            if (plantime.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("无工期任务无需拆分。",
                        "PmtsTaskBillPlugin_11", "mmc-fmm-formplugin"));
                return;
            }
            if (this.getModel().getValue(PLANSTARTDATE) == null || this.getModel().getValue(PLANENDDATE) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("任务计划开始日期或计划结束日期为空，无法拆分。",
                        "PmtsTaskBillPlugin_12", "mmc-fmm-formplugin"));
                return;
            }
            BigDecimal finishpercent = (BigDecimal) this.getModel().getValue("finishpercent");
            if (finishpercent.compareTo(new BigDecimal(100)) == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("任务实际进度已完成，无需拆分。",
                        "PmtsTaskBillPlugin_13", "mmc-fmm-formplugin"));
                return;
            }
            String scheduletype = (String) this.getModel().getValue("scheduletype");
            if (StringUtils.equals(scheduletype, "1")) {
                DynamicObject projectNum = (DynamicObject) this.getModel().getValue("projectnum");
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("pmts_task_subsection");
                showParameter.setPkId(this.getModel().getValue("id"));
                showParameter.getCustomParams().put("projectnum", projectNum.get("number"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The split form is modal, and its return value decides in closedCallBack whether
                // the plan fields stay editable.
                showParameter.setCloseCallBack(new CloseCallBack(this, TASKSPLIT));
                this.getView().showForm(showParameter);
            } else if (StringUtils.equals(scheduletype, "3")) {
                this.getView().showTipNotification(ResManager.loadKDString("里程碑无需拆分。",
                        "PmtsTaskBillPlugin_10", "mmc-fmm-formplugin"));
                return;
            }
        }
        // Same status-driven button rule as in afterBindData, applied again because an operation
        // may have changed the status.
        if (this.getModel().getValue("status").equals("B")
                || this.getModel().getValue("status").equals("C")) {
            this.getView().setEnable(Boolean.FALSE, "addline_doc");
            this.getView().setEnable(Boolean.FALSE, "delline_doc");
            this.getView().setEnable(Boolean.FALSE, "addline_prev");
            this.getView().setEnable(Boolean.FALSE, "delline_prev");
            this.getView().setEnable(Boolean.FALSE, "addline_next");
            this.getView().setEnable(Boolean.FALSE, "delline_next");
        } else {
            this.getView().setEnable(Boolean.TRUE, "addline_doc");
            this.getView().setEnable(Boolean.TRUE, "delline_doc");
            this.getView().setEnable(Boolean.TRUE, "addline_prev");
            this.getView().setEnable(Boolean.TRUE, "delline_prev");
            this.getView().setEnable(Boolean.TRUE, "addline_next");
            this.getView().setEnable(Boolean.TRUE, "delline_next");
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.getModel().getEntryEntity("stoptask_entry").clear();
    }

    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        switch (evt.getOperationKey()) {
            case "addline_doc":
                FieldTip tips = new FieldTip(FieldTip.FieldTipsLevel.Error,
                        FieldTip.FieldTipsTypes.notNull, "number", ResManager.loadKDString("请先录入编码", "PmtsTaskBillPlugin_5", "mmc-fmm-formplugin"));
                if (StringUtils.isNotBlank(this.getModel().getValue("number"))) {
                    tips.setSuccess(true);
                    this.getView().showFieldTip(tips);
                } else {
                    this.getView().showFieldTip(tips);
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
        super.beforeItemClick(evt);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if (e.getEntryProp().getName().equals("documententry") && e.getRowDataEntities().length > 0) {
            int rowindex = e.getRowDataEntities()[0].getRowIndex();
            String number = getDocNumber(rowindex);
            this.getModel().setValue("docnumber", number, rowindex);
        } else if (e.getEntryProp().getName().equals("hmresourcesentity") && e.getRowDataEntities().length > 0) {
            int rowindex = e.getRowDataEntities()[0].getRowIndex();
            changeHsType("", this.getModel().getValue("hstype", rowindex), rowindex);
        }
    }

    /**
     * Removing resource rows changes the sum, so planhours is recomputed.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (e.getEntryProp().getName().equals("hmresourcesentity")) {
            sumPlantime();
        }
    }

    /**
     * Builds the upper-cased task number + "-WD-" + the row position as six digits. If any row
     * already holds that value, it recurses with the next position. Example: number "t01" on row
     * index 2 gives "T01-WD-000003"; if that is taken, it tries "T01-WD-000004", and so on.
     */
    private String getDocNumber(int rowindex) {
        String number = "";
        StringBuilder docnumber = new StringBuilder();
        docnumber.append(StringUtils.upperCase(this.getModel().getValue("number").toString())).append("-WD-")
                .append(String.format("%06d", rowindex + 1));
        number = docnumber.toString();
        int size = this.getModel().getEntryEntity("documententry").size();
        List<String> ls = new ArrayList<>(10);
        for (int i = 0; i < size; i++) {
            ls.add(this.getModel().getValue("docnumber", i).toString());
        }

        if (!ls.isEmpty() && ls.contains(docnumber.toString())) {
            rowindex += 1;
            number = getDocNumber(rowindex);
        }
        return number;
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        if (e.getEntryProp().getName().endsWith("documententry")) {// 项目交付件
            Set dvlIds = new HashSet<>();
            String cachedIds = this.getPageCache().get(DELIVERABLES);
            if (StringUtils.isNotBlank(cachedIds)) {
                for (Object cachedId : SerializationUtils.fromJsonString(cachedIds, List.class)) {
                    dvlIds.add(Long.parseLong(cachedId.toString()));
                }
            }
            for (int index : e.getRowIndexs()) {
                long dvlId = (long) this.getModel().getValue("deliverablesid", index);
                if (dvlId > 0) {
                    dvlIds.add(dvlId);
                }
            }
            if (!dvlIds.isEmpty()) {
                this.getPageCache().put(DELIVERABLES, SerializationUtils.toJsonString(dvlIds));
            } else {
                this.getPageCache().put(DELIVERABLES, "");
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        if (e.getSource() instanceof Save || e.getSource() instanceof Submit) {

            if (StringUtils.isNotBlank(this.getPageCache().get(DELIVERABLES))) {
                DefaultEntityOperate op = (DefaultEntityOperate) e.getSource();
                op.getOption().setVariableValue(DELIVERABLES, this.getPageCache().get(DELIVERABLES));
            }
            if (this.getParentView() != null) {
                formOperate.getOption().setVariableValue("pageId", this.getParentView().getPageId());
            }
            Boolean iscopy = (Boolean) formOperate.getView().getFormShowParameter().getCustomParam("iscopy");
            if (iscopy != null && iscopy) {
                this.getModel().setValue("orderno", 0);
            }

        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent ce) {
        super.closedCallBack(ce);
        if (ce.getActionId().equals("importDevls") && Objects.nonNull(ce.getReturnData())) {
            ORM.create();
            ListSelectedRowCollection rows = (ListSelectedRowCollection) ce.getReturnData();
            Object[] pks = rows.getPrimaryKeyValues();
            List<String> addDelsIds = new ArrayList<>(8);
            DynamicObject[] dys = BusinessDataServiceHelper.load("pmpd_projectdeliverables", "issyototask,task,"
                    + "entryentity,entryentity.attachment,entryentity.filename,entryentity.deliverytype", new QFilter("id", "in", pks).toArray());
            for (DynamicObject dy : dys) {
                DynamicObjectCollection entrys = dy.getDynamicObjectCollection("entryentity");
                if (!entrys.isEmpty()) {
                    // The id is recorded whenever the deliverable has entries, even if none of
                    // them is of type "B".
                    addDelsIds.add(dy.getString("id"));
                }
                for (DynamicObject entry : entrys) {
                    boolean type_B = entry.getString("deliverytype").equals("B");
                    if (!type_B) {
                        continue;
                    }
                    DynamicObjectCollection atts = (DynamicObjectCollection) entry.get("attachment");
                    Map<String, DynamicObjectType> type = getTaskAttachMentType();
                    int index = this.getModel().createNewEntryRow("documententry");
                    this.getModel().setValue("docname", entry.get("filename"), index);
                    this.getModel().setValue("isfrompd", true, index);
                    this.getModel().setValue("deliverablesid", dy.getPkValue(), index);
                    this.getModel().setValue("uploaddate", new Date(), index);
                    this.getModel().setValue("uploadperson", RequestContext.get().getCurrUserId(), index);
                    MulBasedataDynamicObjectCollection docatts = (MulBasedataDynamicObjectCollection) this.getModel().getValue("attachment", index);
                    atts.forEach(att -> {

                        // Each attachment becomes a new row of the task's attachment item type
                        // with a fresh FPKID, but it still references the same fbasedataid, so the
                        // files themselves are not duplicated.
                        DynamicObject taskAtt = this.newDynamicObject(type.get("attachment"));
                        taskAtt.set("FPKID", this.genLongId(type.get("attachment")));
                        taskAtt.set("fbasedataid", att.get("fbasedataid"));
                        taskAtt.set("fbasedataid_id", att.get("fbasedataid_id"));
                        docatts.add(taskAtt);
                    });

                    // The attachment collection was changed in place, so the cell needs an
                    // explicit view refresh.
                    this.getView().updateView("attachment", index);
                }
            }
            if (!addDelsIds.isEmpty()) {
                this.getPageCache().put("addIds", SerializationUtils.toJsonString(addDelsIds));
            }
        } else if (ce.getActionId().equals(TASKSPLIT) && Objects.nonNull(ce.getReturnData())) {
            this.getView().setEnable(StringUtils.equals(ce.getReturnData().toString(), "empty") ?
                    Boolean.TRUE : Boolean.FALSE, PLANSTARTDATE, PLANENDDATE, "plantime");
        }


    }

    /**
     * Builds an empty object of the given type through a fresh ORM instance.
     */
    private DynamicObject newDynamicObject(DynamicObjectType type) {
        ORM orm = ORM.create();
        return orm.newDynamicObject(type);
    }

    /**
     * Generates a new long id for the given type through a fresh ORM instance.
     */
    private long genLongId(DynamicObjectType type) {
        ORM orm = ORM.create();
        return orm.genLongId(type);
    }

    /**
     * wbs 字段变化时，联动更新 accountorg / shippingorg / executingorg
     */
    private void dealWithWbsChange(Object newValue) {
        if (newValue == null) {
            this.getModel().setValue("accountorg", null);
            this.getModel().setValue("shippingorg", null);
            this.getModel().setValue("executingorg", null);
            return;
        }
        DynamicObject wbsObj = (DynamicObject) newValue;
        DynamicObject wbsFull = BusinessDataServiceHelper.loadSingle(
                wbsObj.getPkValue(), "pmts_wbs", "accountingorg");
        if (wbsFull == null) {
            return;
        }
        DynamicObject accountingOrg = wbsFull.getDynamicObject("accountingorg");
        if (accountingOrg != null) {
            // 核算组织 = WBS 核算组织
            this.getModel().setValue("accountorg", accountingOrg.getPkValue());
            // 发货组织 = WBS 核算组织（需具备职能 05）
            Long accountingOrgId = (Long) accountingOrg.getPkValue();
            if (OrgUnitServiceHelper.checkOrgFunction(accountingOrgId, "05")) {
                this.getModel().setValue("shippingorg", accountingOrgId);
            } else {
                this.getModel().setValue("shippingorg", null);
            }
            refreshExecutingOrg();
        } else {
            this.getModel().setValue("accountorg", null);
            this.getModel().setValue("shippingorg", null);
            this.getModel().setValue("executingorg", null);
        }
    }

    /**
     * 刷新执行组织值，根据当前标志位和加工方式重新填充
     */
    private void refreshExecutingOrg() {
        String machiningType = this.getMachiningType();
        Boolean allowRelSelfPart = this.getAllowRelSelfPart();
        if ("IN".equals(machiningType)) {
            if (Boolean.TRUE.equals(allowRelSelfPart)) {
                // 自制+勾选：执行组织取 wbs.accountingorg（需具备职能 04）
                this.fillExecutingOrgAsProduceOrg();
            } else {
                // 自制+未勾选：执行组织清空
                this.getModel().setValue("executingorg", null);
            }
        } else if ("OUT".equals(machiningType)) {
            this.fillExecutingOrgAsPurchaseOrg();
        } else {
            this.getModel().setValue("executingorg", null);
        }
    }

    /**
     * 获取模型中当前的加工方式，若 tasktypedef 为空则返回 null
     */
    private String getMachiningType() {
        DynamicObject taskTypeDef = (DynamicObject) this.getModel().getValue("tasktypedef");
        if (taskTypeDef == null) {
            return null;
        }
        return taskTypeDef.getString("machiningtype");
    }

    /**
     * 获取模型中"允许自制件相关任务"标志，若 tasktypedef 为空则返回 null
     */
    private Boolean getAllowRelSelfPart() {
        DynamicObject taskTypeDef = (DynamicObject) this.getModel().getValue("tasktypedef");
        if (taskTypeDef == null) {
            return null;
        }
        return taskTypeDef.getBoolean("allowrelselfpart");
    }

    /**
     * 自制+按钮勾选：从 wbs 取核算组织，若具备职能 04 则赋值 executingorg，否则清空
     */
    private void fillExecutingOrgAsProduceOrg() {
        DynamicObject wbsObj = (DynamicObject) this.getModel().getValue("wbs");
        if (wbsObj == null) {
            this.getModel().setValue("executingorg", null);
            return;
        }
        DynamicObject wbsFull = BusinessDataServiceHelper.loadSingle(
                wbsObj.getPkValue(), "pmts_wbs", "accountingorg");
        if (wbsFull == null) {
            this.getModel().setValue("executingorg", null);
            return;
        }
        DynamicObject accountingOrg = wbsFull.getDynamicObject("accountingorg");
        if (accountingOrg == null) {
            this.getModel().setValue("executingorg", null);
            return;
        }
        Long accountingOrgId = (Long) accountingOrg.getPkValue();
        if (OrgUnitServiceHelper.checkOrgFunction(accountingOrgId, "04")) {
            this.getModel().setValue("executingorg", accountingOrgId);
        } else {
            // wbs 核算组织不具备该职能，清空
            this.getModel().setValue("executingorg", null);
        }
    }

    /**
     * 外协：从 wbs 取核算组织，若具备职能 02 则赋值 executingorg，否则清空
     */
    private void fillExecutingOrgAsPurchaseOrg() {
        DynamicObject wbsObj = (DynamicObject) this.getModel().getValue("wbs");
        if (wbsObj == null) {
            this.getModel().setValue("executingorg", null);
            return;
        }
        DynamicObject wbsFull = BusinessDataServiceHelper.loadSingle(
                wbsObj.getPkValue(), "pmts_wbs", "accountingorg");
        if (wbsFull == null) {
            this.getModel().setValue("executingorg", null);
            return;
        }
        DynamicObject accountingOrg = wbsFull.getDynamicObject("accountingorg");
        if (accountingOrg == null) {
            this.getModel().setValue("executingorg", null);
            return;
        }
        Long accountingOrgId = (Long) accountingOrg.getPkValue();
        if (OrgUnitServiceHelper.checkOrgFunction(accountingOrgId, "02")) {
            this.getModel().setValue("executingorg", accountingOrgId);
        } else {
            this.getModel().setValue("executingorg", null);
        }
    }

    /**
     * 执行组织 F7 过滤：外协，或自制且已勾选时添加过滤
     */
    private void addExecutingOrgF7Filter(BeforeF7SelectEvent event) {
        String machiningType = this.getMachiningType();
        Boolean allowRelSelfPart = this.getAllowRelSelfPart();
        // 无加工方式时不设过滤
        if ("OUT".equals(machiningType)) {
            this.addExecutingOrgPurchaseF7Filter(event);
        } else if ("IN".equals(machiningType) && Boolean.TRUE.equals(allowRelSelfPart)) {
            this.addExecutingOrgProduceF7Filter(event);
        }
        // 自制+未勾选：无需设过滤
    }

    /**
     * 执行组织 F7：按 wbs.accountingorg 取得的关联组织过滤
     */
    private void addExecutingOrgProduceF7Filter(BeforeF7SelectEvent event) {
        DynamicObject wbsObj = (DynamicObject) this.getModel().getValue("wbs");
        if (wbsObj == null) {
            return;
        }
        DynamicObject wbsFull = BusinessDataServiceHelper.loadSingle(
                wbsObj.getPkValue(), "pmts_wbs", "accountingorg");
        if (wbsFull == null) {
            return;
        }
        DynamicObject accountingOrg = wbsFull.getDynamicObject("accountingorg");
        if (accountingOrg == null) {
            return;
        }
        Long accountingOrgId = (Long) accountingOrg.getPkValue();
        List<Long> produceOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "04", accountingOrgId);
        if (produceOrgIds != null && !produceOrgIds.isEmpty()) {
            List<QFilter> execFilters = new ArrayList<QFilter>();
            execFilters.add(new QFilter("id", "in", produceOrgIds));
            event.setCustomQFilters(execFilters);
        }
    }

    /**
     * 执行组织 F7：按 shippingorg 取得的关联组织过滤
     */
    private void addExecutingOrgPurchaseF7Filter(BeforeF7SelectEvent event) {
        DynamicObject shippingOrgObj = (DynamicObject) this.getModel().getValue("shippingorg");
        if (shippingOrgObj == null) {
            return;
        }
        Long shippingOrgId = (Long) shippingOrgObj.getPkValue();
        List<Long> purchaseOrgIds = OrgUnitServiceHelper.getAllToOrg("05", "02", shippingOrgId);
        if (purchaseOrgIds != null && !purchaseOrgIds.isEmpty()) {
            List<QFilter> execFilters = new ArrayList<QFilter>();
            execFilters.add(new QFilter("id", "in", purchaseOrgIds));
            event.setCustomQFilters(execFilters);
        }
    }

    /**
     * Limits the shipping-org lookup to the organisations that getAllToOrg returns for ("10",
     * "05") and the WBS accounting org. Any missing link, or an empty result, leaves the lookup
     * unfiltered.
     */
    private void addShippingOrgF7Filter(BeforeF7SelectEvent event) {
        DynamicObject wbsObj = (DynamicObject) this.getModel().getValue("wbs");
        if (wbsObj == null) {
            return;
        }
        DynamicObject wbsFull = BusinessDataServiceHelper.loadSingle(
                wbsObj.getPkValue(), "pmts_wbs", "accountingorg");
        if (wbsFull == null) {
            return;
        }
        DynamicObject accountingOrg = wbsFull.getDynamicObject("accountingorg");
        if (accountingOrg == null) {
            return;
        }
        Long accountingOrgId = (Long) accountingOrg.getPkValue();
        List<Long> trusteeOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "05", accountingOrgId);
        if (trusteeOrgIds != null && !trusteeOrgIds.isEmpty()) {
            List<QFilter> shippingFilters = new ArrayList<QFilter>();
            shippingFilters.add(new QFilter("id", "in", trusteeOrgIds));
            event.setCustomQFilters(shippingFilters);
        }
    }

    /**
     * 按系统参数设置 WBS 字段是否必填
     */
    private void setWbsMustInputByParam() {
        boolean wtoMustInput = ManuSysParamUtils.isWtoMustInputEnabled();

        BasedataEdit edit = this.getView().getControl("wbs");
        if (edit == null) {
            return;
        }
        // 同时修改属性和控件的必填设置
        BasedataProp prop = (BasedataProp) edit.getProperty();
        prop.setMustInput(wtoMustInput);
        edit.setMustInput(wtoMustInput);
        this.getView().updateView("wbs");
    }

    /**
     * Walks the pmts_task metadata to find the item type of the documententry rows and of their
     * attachment field, under the keys "documententry" and "attachment". If either is not found,
     * its key is absent and lookups of it return null.
     */
    private Map<String, DynamicObjectType> getTaskAttachMentType() {
        Map<String, DynamicObjectType> typeMap = new HashMap<>();
        MainEntityType pmtsType = MetadataServiceHelper.getDataEntityType("pmts_task");
        DynamicObjectType attType = null;
        for (IDataEntityProperty prop : pmtsType.getProperties()) {
            if (prop.getName().equals("documententry")) {
                EntryProp docentry = (EntryProp) prop;
                DynamicObjectType docType = docentry.getDynamicCollectionItemPropertyType();
                typeMap.put("documententry", docType);
                for (IDataEntityProperty subprop : docType.getProperties()) {
                    if (subprop.getName().equals("attachment")) {
                        AttachmentProp attprop = (AttachmentProp) subprop;
                        attType = attprop.getDynamicCollectionItemPropertyType();
                        typeMap.put("attachment", attType);
                    }
                }
            }
        }
        return typeMap;
    }

}
