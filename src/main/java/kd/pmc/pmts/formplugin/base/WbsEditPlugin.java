/*
 * Runs the WBS edit form. It fills defaults from the chosen project and limits the date pickers to
 * the project calendar. It keeps plan start, plan end and plan days in step, and checks plan dates
 * against working days before save or submit. When a plan date is a non-working day, save or
 * submit is cancelled and the user is asked; confirmCallBack may move the date to the next working
 * day, then calls the same operation again. Page-cache flags (isWbsDealed, isWbsDealed1,
 * noconfirmday) carry state between these passes, and the finance tab is disabled when the
 * cost-object service reports cost objects for this WBS.
 */
package kd.pmc.pmts.formplugin.base;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.EventObject;
import java.util.Locale;
import java.util.Map;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.common.util.DateCalUtils;

public class WbsEditPlugin extends AbstractBillPlugIn {
    private static final Log log = LogFactory.getLog(WbsEditPlugin.class);

    /**
     * Cloud, app and service names passed to DispatchServiceHelper.invokeBizService to reach the
     * cost-object service called from lockFinanceInfoIfCostObjectExists.
     */
    private static final String COST_OBJECT_CLOUD_ID = "macc";
    private static final String COST_OBJECT_APP_ID = "cad";
    private static final String COST_OBJECT_SERVICE_NAME = "CostObjectService";
    /**
     * Only a bill whose status field equals this value is checked for existing cost objects.
     */
    private static final String STATUS_SAVE = "A";

    /**
     * Half a day in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000. The int product fits without
     * overflow before it is wrapped in BigDecimal.
     */
    public static final BigDecimal HAFL_DAY = BigDecimal.valueOf(12 * 60 * 60 * 1000);// 半天
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public static final BigDecimal ONE_DAY = BigDecimal.valueOf(24 * 60 * 60 * 1000);// 一天

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // 设置日历时间范围
        this.setCalValid();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
                if (!StringUtils.equals(this.getPageCache().get("noconfirmday"), "true")) {
                    this.checkPlanDate(args);
                }
                break;
            case "submit":
                if (!StringUtils.equals(this.getPageCache().get("noconfirmday"), "true")) {
                    this.checkPlanDate(args);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cancels save or submit and shows one Yes/No/Cancel prompt when a plan date falls on a
     * non-working calendar day. The operation only goes on when confirmCallBack calls it again.
     * The chosen operation key picks the callback id, so the callback knows whether to call save
     * or submit.
     */
    private void checkPlanDate(BeforeDoOperationEventArgs args)
    {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // isWbsDealed is "true" only while confirmCallBack is calling the operation again after an
        // answer. isWbsDealed1 is "true" when both dates needed a prompt and the end-date prompt
        // is still to come.
        String isWbsDealed = this.getView().getPageCache().get("isWbsDealed");
        String isWbsDealed1 = this.getView().getPageCache().get("isWbsDealed1");
        // The check is skipped only on a repeated pass with no second prompt pending. If
        // isWbsDealed1 is still set, the end date must still be checked.
        if("true".equals(isWbsDealed) && isWbsDealed1 == null) {
            return;
        }

        Date expstartdate = (Date) this.getModel().getValue("planstartdate");
        Date expfinshdate = (Date) this.getModel().getValue("planenddate");

        DynamicObject projectNum = (DynamicObject) this.getModel().getValue("projectnum");
        // Without a project or either plan date there is nothing to check, and the operation
        // proceeds.
        if (projectNum == null || expstartdate == null || expfinshdate == null) {
            return;
        }
        DynamicObject pjcale = (DynamicObject) projectNum.get("pjcale");
        // A project with no calendar also skips the check.
        if (pjcale == null) {
            return;
        }
        DynamicObject createorg = (DynamicObject) projectNum.get("createorg");
        if (createorg == null) {
            throw new KDBizException(ResManager.loadKDString("创建组织为空。", "WbsEditPlugin_4", "mmc-fmm-formplugin", new Object[0]));
        }
        Long id = (Long) createorg.get("id");
        Long pjcaleId = (Long) pjcale.get("id");

        // Both dates are classified against the project calendar of the project's creating
        // organisation. Type "3" or "4" is handled below as a non-working date.
        String startDateType = CalendarHelper.getWorkDateType(id, "A", "C", pjcaleId, expstartdate);
        String finshDateType = CalendarHelper.getWorkDateType(id, "A", "C", pjcaleId, expfinshdate);

        Date firstStartWorkDate = null;
        boolean startRestDate = false;
        boolean endRestDate = false;
        // If either type lookup returns null, both flags stay false, so no prompt is shown for
        // either date.
        if (startDateType != null && finshDateType != null) {
            startRestDate = (startDateType.equals("4") || startDateType.equals("3"));
            endRestDate = (finshDateType.equals("4") || finshDateType.equals("3"));
        }
        // On a repeated pass where both dates had needed prompts, the start date has already been
        // answered, so only the end date is checked again.
        if("true".equals(isWbsDealed)) {
            startRestDate = false;
        }
        if (startRestDate) {
            // 获取计划开始时间时，包括当天
            firstStartWorkDate = CalendarHelper.getFirstWorkDate(id, "A", "C", pjcaleId, expstartdate, Boolean.TRUE);
        }

        Date firstFinishWorkDate = null;
        if (endRestDate) {
            // 获取计划完成时间时，包括当天
            firstFinishWorkDate = CalendarHelper.getFirstWorkDate(id, "A", "C", pjcaleId, expfinshdate, Boolean.TRUE);
        }

        // Cancelling here stops this run of the operation. It can only resume through
        // invokeOperation in confirmCallBack.
        if (startRestDate || endRestDate) {
            args.setCancel(true);

            // If no next working day is found, the entered date itself is offered as the fallback
            // value.
            if (startRestDate && firstStartWorkDate == null) {
                firstStartWorkDate = expstartdate;
            }
            if (endRestDate && firstFinishWorkDate == null) {
                firstFinishWorkDate = expfinshdate;
            }

            String tips = ResManager.loadKDString("选择“是”，使用当前输入日期继续提交；\r\n选择“否”，使用下一个工作日提交。","WbsEditPlugin_0","mmc-fmm-formplugin",new Object[0]);
            // Only one prompt is shown per pass, and the start date takes precedence. The end date
            // is asked on the next pass.
            if (operateKey.equals("save")) {
                if (startRestDate) {
                    // Converting to java.sql.Date drops the time of day. Its toString gives the
                    // yyyy-MM-dd text passed as the custom value, and confirmCallBack parses it
                    // back with that same pattern.
                    LocalDate localDate = firstStartWorkDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    firstStartWorkDate = java.sql.Date.valueOf(localDate);

                    ConfirmCallBackListener startExceed = new ConfirmCallBackListener("isStartExceedSave", this);
                    this.getView().showConfirm(ResManager.loadKDString("计划开始时间不在日历工作日，是否按当前时间继续保存？", "WbsEditPlugin_1", "mmc-fmm-formplugin", new Object[0]),
                            tips, MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, startExceed, null, firstStartWorkDate.toString());
                }
                else if (endRestDate) {
                    LocalDate localDate = firstFinishWorkDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    firstFinishWorkDate = java.sql.Date.valueOf(localDate);

                    ConfirmCallBackListener endExceed = new ConfirmCallBackListener("isEndExceedSave", this);
                    this.getView().showConfirm(ResManager.loadKDString("计划完成时间不在日历工作日，是否按当前时间继续保存？", "WbsEditPlugin_2", "mmc-fmm-formplugin", new Object[0]),
                            tips, MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, endExceed, null, firstFinishWorkDate.toString());
                }
            }
            else if (operateKey.equals("submit")) {
                if (startRestDate) {
                    LocalDate localDate = firstStartWorkDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    firstStartWorkDate = java.sql.Date.valueOf(localDate);

                    ConfirmCallBackListener startExceed = new ConfirmCallBackListener("isStartExceedSubmit", this);
                    this.getView().showConfirm(ResManager.loadKDString("计划开始时间不在日历工作日，是否按当前时间继续提交？", "WbsEditPlugin_5", "mmc-fmm-formplugin", new Object[0]),
                            tips, MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, startExceed, null, firstStartWorkDate.toString());
                }
                else if (endRestDate) {
                    LocalDate localDate = firstFinishWorkDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    firstFinishWorkDate = java.sql.Date.valueOf(localDate);

                    ConfirmCallBackListener endExceed = new ConfirmCallBackListener("isEndExceedSubmit", this);
                    this.getView().showConfirm(ResManager.loadKDString("计划完成时间不在日历工作日，是否按当前时间继续提交？", "WbsEditPlugin_6", "mmc-fmm-formplugin", new Object[0]),
                            tips, MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, endExceed, null, firstFinishWorkDate.toString());
                }
            }

            // Trace with both dates on rest days: the start prompt is shown and isWbsDealed1 is
            // set. After the answer, the repeated pass forces startRestDate to false and prompts
            // for the end date. That pass has only one flagged date, so it removes isWbsDealed1,
            // and the pass after the end answer returns early.
            if (startRestDate && endRestDate) {
                this.getView().getPageCache().put("isWbsDealed1", "true");
            } else {
                this.getView().getPageCache().remove("isWbsDealed1");
            }
        }
    }

    /**
     * Handles the answers to the four working-day prompts. Cancel changes nothing, so the
     * operation stays cancelled. No may replace the date with the next working day, and both No
     * and Yes then call the original operation again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent)
    {
        DynamicObject projectNum = (DynamicObject) this.getModel().getValue("projectnum");
        // The calendar's overall start and end bounds come from the first entry of the calendar
        // data. They decide whether the offered next working day may be used.
        DynamicObject pjcale = (DynamicObject) projectNum.get("pjcale");
        DynamicObject createorg = (DynamicObject) projectNum.get("createorg");
        if (createorg == null) {
            throw new KDBizException(ResManager.loadKDString("创建组织为空。", "WbsEditPlugin_4", "mmc-fmm-formplugin", new Object[0]));
        }
        Long id = (Long) createorg.get("id");
        Long pjcaleId = (Long) pjcale.get("id");

        JSONObject calendarData = CalendarHelper.getCalendarData(id, "A", "C", pjcaleId, null, null);
        Date startdate = ((JSONObject) calendarData.getJSONArray("data").get(0)).getDate("startdate");
        Date enddate = ((JSONObject) calendarData.getJSONArray("data").get(0)).getDate("enddate");

        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("isStartExceedSave".equals(callBackId) || "isEndExceedSave".equals(callBackId) ||
                "isStartExceedSubmit".equals(callBackId) || "isEndExceedSubmit".equals(callBackId))
        {
            if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult()))
            {
                // 选择否，使用下一个工作日提交
                String customValue = messageBoxClosedEvent.getCustomVaule();
                Date firstStartWorkDate = null;
                Date firstFinishWorkDate = null;

                // The custom value was written by checkPlanDate as java.sql.Date text, so it
                // always has the yyyy-MM-dd form.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                try {
                    if ("isStartExceedSave".equals(callBackId) || "isStartExceedSubmit".equals(callBackId)) {
                        firstStartWorkDate = fmt.parse(customValue);
                    } else if ("isEndExceedSave".equals(callBackId) || "isEndExceedSubmit".equals(callBackId)) {
                        firstFinishWorkDate = fmt.parse(customValue);
                    }
                } catch (ParseException e) {
                    // On a parse failure both dates stay null. The operation is still called again
                    // with the dates unchanged, so the same prompt can appear once more.
                    this.getView().showErrorNotification(e.getMessage());
                }

                // 设置下一个工作日
                if (firstStartWorkDate != null) {
                    // When the next working day lies outside the calendar, the entered date is
                    // kept and isWbsDealed makes the repeated pass accept it.
                    if (this.isIllegalDate(startdate, enddate, firstStartWorkDate)) {
                        // 如果下一个工作日不在日历范围内，则标记为已处理
                        this.getView().getPageCache().put("isWbsDealed", "true");
                    }else {
                        // The start date is written in init mode, so propertyChanged's linkage
                        // does not recalculate the end date from it.
                        this.getModel().beginInit();
                        this.getModel().setValue("planstartdate", firstStartWorkDate);
                        this.getModel().endInit();
                        this.getView().updateView("planstartdate");
                    }
                }
                if (firstFinishWorkDate != null) {
                    if (this.isIllegalDate(startdate, enddate, firstFinishWorkDate)) {
                        // 如果下一个工作日不在日历范围内，则标记为已处理
                        this.getView().getPageCache().put("isWbsDealed", "true");
                    }else {
                        // This write is outside init mode, so propertyChanged runs for
                        // planenddate. It caps the start picker, recalculates plandays through
                        // calPlanTime, and runs validTime.
                        this.getModel().setValue("planenddate", firstFinishWorkDate);
                    }
                }

                // Calling the operation again runs beforeDoOperation, and so checkPlanDate, once
                // more with the updated values and flags.
                if ("isStartExceedSave".equals(callBackId) || "isEndExceedSave".equals(callBackId)) {
                    this.getView().invokeOperation("save");
                } else if ("isStartExceedSubmit".equals(callBackId) || "isEndExceedSubmit".equals(callBackId)) {
                    this.getView().invokeOperation("submit");
                }

                // The flag is cleared after the repeated operation returns, so later saves are
                // checked again from scratch.
                this.getView().getPageCache().remove("isWbsDealed");
            }
            else if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Yes keeps the entered date. The flag makes the repeated pass skip the start
                // check, or the whole check when no second prompt is pending.
                this.getView().getPageCache().put("isWbsDealed", "true");

                // 选择是，使用当前输入日期继续提交
                if ("isStartExceedSave".equals(callBackId) || "isEndExceedSave".equals(callBackId)) {
                    this.getView().invokeOperation("save");
                } else if ("isStartExceedSubmit".equals(callBackId) || "isEndExceedSubmit".equals(callBackId)) {
                    this.getView().invokeOperation("submit");
                }

                this.getView().getPageCache().remove("isWbsDealed");
            }
        }
    }

    /**
     * A date is illegal only when it is strictly before startDate or strictly after endDate, so
     * both bounds are allowed. For example, with the range set to days 1 to 31 of a month, day 31
     * is legal and the next day is not.
     */
    private boolean isIllegalDate(Date startDate, Date endDate, Date date)
    {
        return startDate.compareTo(date) > 0 || endDate.compareTo(date) < 0;
    }

    // 工期与开始结束时间联动
    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        // Only the first change row is read; these are header fields.
        Object newValue = e.getChangeSet()[0].getNewValue();

        // Each date pair narrows its partner picker. This replaces the calendar bound that
        // setCalValid set on that picker. validTime only reports plan dates, whichever field
        // changed.
        if (StringUtils.equals("estimatedstartdate", name)) {
            // 限制结束时间不小于开始时间
            this.setMinDate("estimatedenddate", (Date) newValue);
            this.validTime();
        } else if (StringUtils.equals("estimatedenddate", name)) {
            // 限制开始时间不能大于结束时间
            this.setMaxDate("estimatedstartdate", (Date) newValue);
            this.validTime();
        } else if (StringUtils.equals("planstartdate", name)) {
            // 限制结束时间不小于开始时间
            this.setMinDate("planenddate", (Date) newValue);
            // 计划完成时间
            this.calculatePlanEndDate();
            this.validTime();
        } else if (StringUtils.equals("planenddate", name)) {
            // 限制开始时间不能大于结束时间
            this.setMaxDate("planstartdate", (Date) newValue);
            // 计划工期
            this.calPlanTime();
            this.validTime();
        } else if (StringUtils.equals("actualstartdate", name)) {
            this.setMinDate("actualenddate", (Date) newValue);
            this.validTime();
        } else if (StringUtils.equals("actualenddate", name)) {
            this.setMaxDate("actualstartdate", (Date) newValue);
            this.validTime();
        } else if (StringUtils.equals("projectnum", name)) {
            // A new project resets the finance defaults, re-bounds the pickers to the new
            // project's calendar, and rechecks the plan dates against it.
            this.setParamValue(newValue);
            this.setCalValid();
            this.validTime();
        } else if (StringUtils.equals("plandays", name)) {
            this.calculatePlanEndDate();
            this.validTime();
        }
    }

    /**
     * 计算计划结束时间
     */
    private void calculatePlanEndDate()
    {
        // 工期/计划开始时间变更,影响计划完成时间值
        Date planStartDate = (Date) this.getModel().getValue("planstartdate");
        // If a start date, positive plandays or a project is missing, endDays stays null, and
        // planenddate is cleared.
        BigDecimal planDays = (BigDecimal) this.getModel().getValue("plandays");
        DynamicObject projectNum = (DynamicObject) this.getModel().getValue("projectnum");
        Date endDays = null;
        if ((planStartDate != null) && (planDays != null) && planDays.compareTo(BigDecimal.ZERO) > 0 && projectNum != null) {
            DynamicObject timeunit = (DynamicObject) this.getModel().getValue("durationunit");
            // 设置计划完成时间
            endDays = DateCalUtils.calEndTime(projectNum.getString("number"), planStartDate, planDays, timeunit);
            if ((timeunit != null) && (projectNum != null) && (planStartDate != null) && planDays.compareTo(BigDecimal.ZERO) > 0) {
                // The project is looked up again by number to get its calendar and creating
                // organisation ids. A pjcale value of 0 means no calendar, so the noconfirmday
                // flag is left as it was.
                DynamicObject pj = QueryServiceHelper.queryOne("pmpd_project", "number,pjcale,createorg", new QFilter[]{new QFilter("number", "=", projectNum.getString("number"))});
                if (pj.getLong("pjcale") != 0) {
                    String startDateType = CalendarHelper.getWorkDateType(pj.getLong("createorg"), "A", "C", pj.getLong("pjcale"), endDays);
                    if (StringUtils.equals(startDateType, "4") || StringUtils.equals(startDateType, "3")) {
                        // A derived end date on a non-working type sets noconfirmday, so save and
                        // submit skip the working-day prompt. A working type removes the flag.
                        this.getView().getPageCache().put("noconfirmday", "true");
                    }else {
                        this.getView().getPageCache().remove("noconfirmday");
                    }
                }
            }
        }
        // Written in init mode, so this change does not trigger calPlanTime, which would recompute
        // plandays and clear noconfirmday.
        this.getModel().beginInit();
        this.getModel().setValue("planenddate", endDays);
        this.getView().updateView("planenddate");
        this.getModel().endInit();
    }

    /**
     * 计算计划工期
     */
    protected void calPlanTime()
    {
        // A user-entered end date must be checked again at save, so any noconfirmday left by
        // calculatePlanEndDate is removed.
        this.getView().getPageCache().remove("noconfirmday");
        // 设置计划工期
        Date planStartDate = (Date) this.getModel().getValue("planstartdate");
        Date planEndDate = (Date) this.getModel().getValue("planenddate");

        this.getModel().beginInit();
        if ((planStartDate != null) && (planEndDate != null)) {
            // plandays is written in init mode, so calculatePlanEndDate is not triggered back and
            // the end date is not recalculated from the new duration. When calPeriond returns null
            // because there is no project, plandays is set to null.
            BigDecimal planTime = this.calPeriond(planStartDate, planEndDate);
            this.getModel().setValue("plandays", planTime);
            this.getView().updateView("plandays");
        }
        this.getModel().endInit();
    }

    // 计算实施工期,更新计划实施工期
    private BigDecimal calPeriond(Date startdate, Date finshdate)
    {
        // 更新计划实施工期
        DynamicObject timeunit = (DynamicObject) this.getModel().getValue("durationunit");
        // With no project, the user gets a tip and null is returned. Otherwise DateCalUtils works
        // out the duration from the project number, both dates and the form's duration unit.
        DynamicObject projectNum = (DynamicObject) this.getModel().getValue("projectnum");
        if (projectNum == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "WbsEditPlugin_3", "mmc-fmm-formplugin", new Object[0]));
            return null;
        }
        // 传入开始时间和结束时间，自动计算出计划工期
        BigDecimal period = DateCalUtils.calPeriond(projectNum.getString("number"), startdate, finshdate, timeunit);
        return period;
    }

    // 设置计划相关参数
    private void setParamValue(Object projectObj)
    {
        // These three flags are reset to fixed values on every call, even when projectObj is null.
        this.getModel().setValue("isplan", Boolean.valueOf(false));
        this.getModel().setValue("costobj", Boolean.valueOf(true));
        this.getModel().setValue("isinvoice", Boolean.valueOf(false));
        if (projectObj != null) {
            // profitcenter is first copied from the passed project, then replaced by the queried
            // value when the project row is found by its primary key.
            this.getModel().setValue("profitcenter", ((DynamicObject) projectObj).getDynamicObject("profitcenter"));
            QFilter projectFilter = new QFilter("id", "=", ((DynamicObject) projectObj).getPkValue());
            DynamicObject projectDyn = QueryServiceHelper.queryOne("pmpd_project", "id,profitcenter,currency,exratetable,costcarrymethod,feecarrymethod,exchangetype", new QFilter[] { projectFilter });
            if (projectDyn != null) {
                this.getModel().setValue("profitcenter", projectDyn.get("profitcenter"));
                this.getModel().setValue("currency", projectDyn.get("currency"));
                this.getModel().setValue("exratetable", projectDyn.get("exratetable"));
                this.getModel().setValue("costcarrymethod", projectDyn.get("costcarrymethod"));
                this.getModel().setValue("feecarrymethod", projectDyn.get("feecarrymethod"));
                this.getModel().setValue("exchangetype", projectDyn.get("exchangetype"));
            }
        }
    }

    /**
     * 按项目日历设置日期控件的可选范围
     */
    private void setCalValid()
    {
        // Returns without touching the pickers when there is no project or the project has no
        // calendar.
        DynamicObject pj = (DynamicObject) this.getModel().getValue("projectnum");
        if (pj == null) {
            return;
        }
        DynamicObject pjcale = (DynamicObject) pj.get("pjcale");
        if (pjcale == null) {
            return;
        }
        Object pjcaleId = pjcale.get("id");

        // Loads the calendar from cache and bounds all four plan and actual date pickers to its
        // start and end dates. The date-pair handlers in propertyChanged may later narrow one side
        // of a picker.
        DynamicObject calendarObj = BusinessDataServiceHelper.loadSingleFromCache("mpdm_calendar", "startdate,enddate", new QFilter[]{ new QFilter("id", "=", pjcaleId) });
        Date startdate = (Date) calendarObj.get("startdate");
        Date enddate = (Date) calendarObj.get("enddate");

        DateTimeEdit planstartdate = (DateTimeEdit) this.getControl("planstartdate");
        planstartdate.setMinDate(startdate);
        planstartdate.setMaxDate(enddate);

        DateTimeEdit planenddate = (DateTimeEdit) this.getControl("planenddate");
        planenddate.setMinDate(startdate);
        planenddate.setMaxDate(enddate);

        DateTimeEdit actualstartdate = (DateTimeEdit) this.getControl("actualstartdate");
        actualstartdate.setMinDate(startdate);
        actualstartdate.setMaxDate(enddate);

        DateTimeEdit actualenddate = (DateTimeEdit) this.getControl("actualenddate");
        actualenddate.setMinDate(startdate);
        actualenddate.setMaxDate(enddate);
    }

    /**
     * Fills a new WBS. It sets the project passed as the "project" custom parameter, copies the
     * duration unit and business flag, and takes plantype from the parent. It then sets finance
     * defaults and calendar bounds, and picks an accounting organisation.
     */
    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        DynamicObject dataEntity = getModel().getDataEntity(true);

        // 创建WBS，根据传入参数对项目赋值
        Object project = this.getView().getFormShowParameter().getCustomParam("project");
        // The project is read back from the model after setValue, so projectObj is the loaded
        // entity reference, not the raw parameter.
        if (project != null) {
            this.getModel().setValue("projectnum", project);
            DynamicObject projectObj = (DynamicObject) this.getModel().getValue("projectnum");
            // 工期单位
            this.getModel().setValue("durationunit", projectObj.get("timeunit"));
            // 是否业务WBS，取自项目
            this.getModel().setValue("isbusiwbs", Boolean.valueOf(projectObj.getBoolean("isbusiproj")));
        }
        // 给计划类型赋值
        DynamicObject parent = (DynamicObject) getModel().getValue("parent");
        if (parent != null) {
            getModel().setValue("plantype", parent.get("plantype"));
        }
        // This covers both a passed project and one already present on the new data.
        Object projectObj = getModel().getValue("projectnum");
        // 设置计划相关参数
        this.setParamValue(projectObj);
        // 设置日历时间范围
        this.setCalValid();

        // 项目会计核算主体
        DynamicObject existingAccountingOrg = dataEntity.getDynamicObject("accountingorg");
        // An accounting organisation already set is never overwritten. Otherwise the order is: the
        // parent's accountingorg, then the project's accountorg, then the WBS's own createorg when
        // fisaccounting is true.
        if (null == existingAccountingOrg) {
            DynamicObject parentWbs = dataEntity.getDynamicObject("parent");

            // 从新建Wbs界面携带的项目
            DynamicObject projectDyn = dataEntity.getDynamicObject("projectnum");

            DynamicObject createOrg = dataEntity.getDynamicObject("createorg");

            DynamicObject accountingOrgValue = null;

            // 获取会计核算主体,如果有上级，取上级主体。没上级取项目所在主体。项目所在主体为空取创建组织

            if ((null != parentWbs) && (null != parentWbs.getDynamicObject("accountingorg"))) {
                accountingOrgValue = parentWbs.getDynamicObject("accountingorg");

            } else if ((null != projectDyn) && (null != projectDyn.getDynamicObject("accountorg"))) {

                accountingOrgValue = projectDyn.getDynamicObject("accountorg");

            } else if ((null != createOrg) && (createOrg.getBoolean("fisaccounting"))) {
                // 表示创建组织具备会计核算体系
                accountingOrgValue = createOrg;
            }
            // If none of the three sources applies, accountingorg is explicitly set to null.
            dataEntity.set("accountingorg", accountingOrgValue);
        }
    }

    @Override
    public void afterCopyData(EventObject e)
    {
        super.afterCopyData(e);
        // 设置计划相关参数
        Object projectObj = this.getModel().getValue("projectnum");
        // A copied bill gets the same finance defaults and calendar bounds as a new one, because
        // the project may differ from the copied source.
        this.setParamValue(projectObj);
        // 设置日历时间范围
        this.setCalValid();
    }

    @Override
    public void beforeBindData(EventObject e)
    {
        super.beforeBindData(e);

        // 编码只保留&之前的部分
        String number = (String) this.getModel().getValue("number");
        // Keeps only the text before the first "&". For example, "W01&7" becomes "W01", and a
        // number with no "&" is left as is.
        if (number.contains("&")) {
            this.getModel().setValue("number", number.split("&")[0]);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Calendar bounds are applied again after binding so that the pickers match the bound
        // project.
        this.setCalValid();
        // 若WBS已存在成本对象，锁定财务信息（tabpageap_fin）
        this.lockFinanceInfoIfCostObjectExists();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e)
    {
        super.beforeClosed(e);
        // Clears the business-changed marks on fullname, longnumber and level. Changes to these
        // three fields alone therefore do not count as user edits when the form closes.
        IDataModel dm = this.getModel();
        if (dm == null)
            return;
        // The ordinal is the property's position in the data entity state, and setBizChanged needs
        // it to address each field.
        int ordinal = dm.getProperty("fullname").getOrdinal();
        dm.getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
        ordinal = dm.getProperty("longnumber").getOrdinal();
        dm.getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
        ordinal = dm.getProperty("level").getOrdinal();
        dm.getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
    }
    private void createNumber()
    {
    }

    /**
     * Caps the picker's upper bound for the named date control. setMinDate below does the same for
     * the lower bound.
     */
    private void setMaxDate(String key, Date maxDate)
    {
        DateTimeEdit dateTimeEdit = (DateTimeEdit) this.getControl(key);
        dateTimeEdit.setMaxDate(maxDate);
    }

    private void setMinDate(String key, Date minDate)
    {
        DateTimeEdit dateTimeEdit = (DateTimeEdit) this.getControl(key);
        dateTimeEdit.setMinDate(minDate);
    }

    /**
     * Reports plan dates outside the project calendar as error notifications only. It does not
     * cancel anything. A missing project or calendar, or a calendar response with no entries,
     * skips the check, while a missing creating organisation raises an error.
     */
    private void validTime() {
        DynamicObject projectNum = (DynamicObject) this.getModel().getValue("projectnum");
        if (projectNum == null) {
            return;
        }
        DynamicObject pjcale = (DynamicObject) projectNum.get("pjcale");
        DynamicObject createorg = (DynamicObject) projectNum.get("createorg");
        if (createorg == null) {
            throw new KDBizException(ResManager.loadKDString("创建组织为空。", "WbsEditPlugin_4", "mmc-fmm-formplugin", new Object[0]));
        }
        if (pjcale != null) {
            Long id = (Long) createorg.get("id");
            Long pjcaleId = (Long) pjcale.get("id");

            JSONObject calendarData = CalendarHelper.getCalendarData(id, "A", "C", pjcaleId, null, null);
            if (calendarData != null && calendarData.getIntValue("count") > 0) {
                Date startdate = ((JSONObject) calendarData.getJSONArray("data").get(0)).getDate("startdate");
                Date enddate = ((JSONObject) calendarData.getJSONArray("data").get(0)).getDate("enddate");

                Date expstartdate = (Date) this.getModel().getValue("planstartdate");
                Date expfinshdate = (Date) this.getModel().getValue("planenddate");

                if (expstartdate != null) {
                    // The same inclusive range rule as isIllegalDate applies: a date equal to
                    // either bound is accepted.
                    if (startdate.compareTo(expstartdate) > 0 || enddate.compareTo(expstartdate) < 0) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("计划开始时间超出日历范围，修改成日历范围内方可提交。", "WbsPlanTimeValidator_0", "mmc-fmm-opplugin", new Object[0]));
                    }
                }
                if (expfinshdate != null) {
                    if (startdate.compareTo(expfinshdate) > 0 || enddate.compareTo(expfinshdate) < 0) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("计划完成时间超出日历范围，修改成日历范围内方可提交。", "WbsPlanTimeValidator_1", "mmc-fmm-opplugin", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * 若WBS已存在成本对象，禁用tabpageap_fin标签页
     * 仅对已存在且状态为保存的单据检查
     */
    private void lockFinanceInfoIfCostObjectExists() {
        // getDataEntity(true) returns the full entity, so its status and primary key are available
        // here.
        DynamicObject currentBill = getModel().getDataEntity(true);
        Object pkValue = currentBill.getPkValue();
        // A new, unsaved bill has no Long key or has key 0, so there is nothing to look up.
        if (!(pkValue instanceof Long) || ((Long) pkValue).longValue() == 0L) {
            return;
        }

        final long wbsId = (Long) pkValue;
        // 仅保存状态时检查
        String status = currentBill.getString("status");
        // Only bills whose status is "A" (STATUS_SAVE) are checked; any other status keeps the tab
        // as it is.
        if (!STATUS_SAVE.equals(status)) {
            return;
        }

        // 调用成本对象服务: 入参为本 wbsId 集合 -> 出参 Map<WBS ID, Set<成本对象ID>>, 本 wbs 有值即已存在成本对象
        java.util.Set<Long> wbsIdSet = java.util.Collections.singleton(wbsId);
        // The service takes a set of WBS ids and returns a map from WBS id to cost object ids. An
        // empty or missing entry for this id means there are no cost objects.
        try {
            @SuppressWarnings("unchecked")
            Map<Long, java.util.Set<Long>> result = (Map<Long, java.util.Set<Long>>) DispatchServiceHelper
                    .invokeBizService(COST_OBJECT_CLOUD_ID, COST_OBJECT_APP_ID,
                            COST_OBJECT_SERVICE_NAME, "getCostObjectByWbs", new Object[] { wbsIdSet });
            if (result != null && !result.isEmpty()) {
                java.util.Set<Long> costObjectIds = result.get(wbsId);
                if (costObjectIds != null && !costObjectIds.isEmpty()) {
                    // Disabling the tab locks every finance field on it for this view.
                    getView().setEnable(false, "tabpageap_fin");
                    log.info("lockFinanceInfoIfCostObjectExists: wbs[{}] has cost objects, finance fields locked", wbsId);
                }
            }
        } catch (Exception ex) {
            // Any failure is only logged, so the form still opens with the finance tab enabled.
            log.error("lockFinanceInfoIfCostObjectExists: failed to call CostObjectService for wbs[{}]", wbsId, ex);
        }
    }
}
