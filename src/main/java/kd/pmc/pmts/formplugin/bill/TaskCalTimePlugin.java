/*
 * Keeps a schedule task's plan start, plan end and plan duration consistent with each other and
 * with the project's calendar. Field changes drive the recalculation. Choosing a project resets
 * the duration unit, the date-picker bounds and the WBS. A new start or duration recomputes the
 * end through DateCalUtils, and a new end recomputes the duration. Either date change also
 * refreshes the delay against each predecessor. Before save or submit, checkPlanDate cancels the
 * operation and asks whether a date on a calendar rest-type day should be kept or moved to a
 * working day. confirmCallBack applies the answer and invokes the operation again. The page-cache
 * keys "noconfirmday", "isTaskDealed" and "isTaskDealed1" carry state between these passes.
 */
package kd.pmc.pmts.formplugin.bill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.EventObject;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.business.helper.PmtsTaskValueHelper;
import kd.pmc.pmts.common.util.DateCalUtils;
import kd.pmc.pmts.common.util.DateUtil;

/**
 * description: 进度任务计算时间插件
 *
 */
public class TaskCalTimePlugin extends AbstractBillPlugIn {

    /**
     * 43,200,000 milliseconds, that is twelve hours, held as a BigDecimal for millisecond
     * arithmetic.
     */
    public static final BigDecimal HAFL_DAY = BigDecimal.valueOf(43200000L);

    /**
     * 86,400,000 milliseconds, that is twenty-four hours.
     */
    public static final BigDecimal ONE_DAY = BigDecimal.valueOf(86400000L);
    /**
     * Once an existing bill has loaded, limits the date pickers to the project calendar's range.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        setCalValid();
    }

    /**
     * Save and submit both run the working-day check unless calculateExpFinshDate has set
     * "noconfirmday" to "true". The submit case has no break, so it continues into the empty
     * default, which does nothing more.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":{
                // "noconfirmday" is set only when the end date was calculated onto a type "3" or
                // "4" day. calPlanTime clears it whenever the duration is recomputed from the
                // dates.
                if(!StringUtils.equals(getPageCache().get("noconfirmday"),"true")){
                    checkPlanDate(args);
                }
                break;
            }
            case "submit":{
                if(!StringUtils.equals(getPageCache().get("noconfirmday"),"true")){
                    checkPlanDate(args);
                }
            }
            default:
        }
    }

    /**
     * Shows at most one confirm box per pass, and the start date takes precedence over the end
     * date. The box's custom value is the suggested working date as yyyy-MM-dd, which
     * confirmCallBack parses. The callback id records both the date concerned and the operation to
     * repeat.
     */
    private void checkPlanDate(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        String isTaskDealed = getView().getPageCache().get("isTaskDealed");
        String isTaskDealed1 = getView().getPageCache().get("isTaskDealed1");
        // When the user has already answered and no second date is pending (isTaskDealed1 absent),
        // the repeated operation passes unchecked. When isTaskDealed1 is present, both dates
        // needed a prompt, so the check runs again for the end date only.
        if("true".equals(isTaskDealed) && isTaskDealed1 == null){
            return;
        }
        Date expstartdate = (Date) getModel().getValue("planstartdate");
        Date expfinshdate = (Date) getModel().getValue("planenddate");
        DynamicObject projectNum = (DynamicObject) getModel().getValue("projectnum");
        DynamicObject pjcale = projectNum == null ? null : (DynamicObject) projectNum.get("pjcale");
        // With no project or calendar or a missing plan date there is nothing to compare, so the
        // operation goes ahead unchanged.
        if(pjcale == null || expstartdate == null || expfinshdate == null){
            return;
        }
        DynamicObject createorg = (DynamicObject)projectNum.get("createorg");
        if(createorg == null){
            throw new KDBizException(ResManager.loadKDString("创建组织为空。","TaskCalTimePlugin_1", "mmc-fmm-formplugin", new Object[0]));
        }
        // The creating organisation's id and the calendar id are the lookup keys for every
        // CalendarHelper call below.
        Long id = (Long) createorg.get("id");
        Long pjcaleId = (Long) pjcale.get("id");
        String startDateType = CalendarHelper.getWorkDateType(id,"A","C",pjcaleId,expstartdate);
        String finshDateType = CalendarHelper.getWorkDateType(id,"A","C",pjcaleId,expfinshdate);
        Date firstStartWorkDate = null;
        boolean startRestDate = false;
        boolean endRestDate = false;
        // If the calendar returns no type for either date, neither date counts as a rest-type day
        // and no prompt is shown.
        if (startDateType == null || finshDateType == null) {
            startRestDate = false;
            endRestDate = false;
        }else {
            startRestDate = startDateType.equals("4") || startDateType.equals("3");
            endRestDate = finshDateType.equals("4") || finshDateType.equals("3");
        }
        // After an answer has been given, the start date is not checked again, so a second pass
        // can prompt only for the end date.
        if("true".equals(isTaskDealed)){
            startRestDate = false;
        }
        if(startRestDate){
            // Asks the calendar for the working day to suggest in place of the start date. If it
            // returns null, the entered date itself becomes the suggestion further down.
            firstStartWorkDate = CalendarHelper.getFirstWorkDate(id,"A","C",pjcaleId,expstartdate,Boolean.TRUE);
        }

            Date firstFinishWorkDate = null;
            if(endRestDate ){
                firstFinishWorkDate = CalendarHelper.getFirstWorkDate(id,"A","C",pjcaleId,expfinshdate,Boolean.TRUE);
            }
        if(startRestDate || endRestDate )  {
            // Cancels the current operation. confirmCallBack invokes it again after the user
            // answers.
            args.setCancel(true);
            if(startRestDate && firstStartWorkDate == null){
                firstStartWorkDate =expstartdate;
            }
            if(endRestDate && firstFinishWorkDate == null){
                firstFinishWorkDate = expfinshdate;
            }
             // Yes keeps the entered date; No switches to the next working day.
             String tips = ResManager.loadKDString("选择“是”，使用当前输入日期继续提交；\r\n选择“否”，使用下一个工作日提交。", "TaskCalTimePlugin_2", "mmc-fmm-formplugin",  new Object[0]);
             if (operateKey.equals("save") ){
                 if (startRestDate){
                     // Going through LocalDate to java.sql.Date drops the time of day, so toString
                     // gives exactly the yyyy-MM-dd text that confirmCallBack parses.
                     LocalDate localDate = firstStartWorkDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                     firstStartWorkDate = java.sql.Date.valueOf(localDate);
                     ConfirmCallBackListener startExceed = new ConfirmCallBackListener("isStartExceedSave",this);
                     getView().showConfirm(ResManager.loadKDString("计划开始时间不在日历工作日，是否按当前时间继续保存？",
                             "TaskCalTimePlugin_6", "mmc-fmm-formplugin", new Object[0]),tips,
                             MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,startExceed,null,firstStartWorkDate.toString());
                 }else if (endRestDate){
                     LocalDate localDate = firstFinishWorkDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                     firstFinishWorkDate = java.sql.Date.valueOf(localDate);
                     ConfirmCallBackListener endExceed = new ConfirmCallBackListener("isEndExceedSave", this);
                     getView().showConfirm(ResManager.loadKDString("计划完成时间不在日历工作日，是否按当前时间继续保存？",
                             "TaskCalTimePlugin_7", "mmc-fmm-formplugin", new Object[0]),tips,
                             MessageBoxOptions.YesNoCancel,ConfirmTypes.Default,endExceed,null,firstFinishWorkDate.toString());
                 }
             }else if(operateKey.equals("submit")){
                 if(startRestDate){
                     LocalDate localDate = firstStartWorkDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                     firstStartWorkDate = java.sql.Date.valueOf(localDate);
                     ConfirmCallBackListener startExceed = new ConfirmCallBackListener("isStartExceedSubmit",this);
                     getView().showConfirm(ResManager.loadKDString("计划开始时间不在日历工作日，是否按当前时间继续提交？",
                             "TaskCalTimePlugin_3", "mmc-fmm-formplugin", new Object[0]),tips,
                             MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,startExceed,null,firstStartWorkDate.toString());
                 }else if(endRestDate){
                     LocalDate localDate = firstFinishWorkDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                     firstFinishWorkDate = java.sql.Date.valueOf(localDate);
                     ConfirmCallBackListener endExceed = new ConfirmCallBackListener("isEndExceedSubmit",this);
                     getView().showConfirm(ResManager.loadKDString("计划完成时间不在日历工作日，是否按当前时间继续提交？",
                             "TaskCalTimePlugin_4", "mmc-fmm-formplugin", new Object[0]),tips,
                             MessageBoxOptions.YesNoCancel,ConfirmTypes.Default,endExceed,null,firstFinishWorkDate.toString());
                 }
             }
             // When both dates fall on rest-type days, isTaskDealed1 keeps the end date pending
             // after the start prompt has been answered. Otherwise the flag is removed so it
             // cannot affect a later pass.
             if(startRestDate && endRestDate){
                 getView().getPageCache().put("isTaskDealed1","true");
             }else {
                 getView().getPageCache().remove("isTaskDealed1");
             }
         }
    }

    /**
     * Handles only the four working-day prompt ids. On No, it parses the suggested date and
     * applies it unless it lies outside the calendar range, then repeats the operation. On Yes, it
     * sets isTaskDealed so checkPlanDate returns early, then repeats the operation. Cancel does
     * nothing, so the operation stays cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        DynamicObject projectNum = (DynamicObject) getModel().getValue("projectnum");
        DynamicObject pjcale = (DynamicObject) projectNum.get("pjcale");
        DynamicObject createorg = (DynamicObject) projectNum.get("createorg");
        if(createorg == null){
            throw new KDBizException(ResManager.loadKDString("创建组织为空。","TaskCalTimePlugin_1", "mmc-fmm-formplugin", new Object[0]));
        }
        Long id = (Long) createorg.get("id");
        Long pjcaleId = (Long) pjcale.get("id");
        // The first data entry's startdate and enddate serve as the calendar's legal range for the
        // suggested dates.
        JSONObject calendarData = CalendarHelper.getCalendarData(id, "A", "C", pjcaleId, null, null);
        Date startdate = ((JSONObject) calendarData.getJSONArray("data").get(0)).getDate("startdate");
        Date enddate = ((JSONObject) calendarData.getJSONArray("data").get(0)).getDate("enddate");
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("isStartExceedSave".equals(callBackId) ||
                "isEndExceedSave".equals(callBackId) ||
                "isStartExceedSubmit".equals(callBackId) ||
                "isEndExceedSubmit".equals(callBackId)) {
            if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                String customValue = messageBoxClosedEvent.getCustomVaule();
                Date firstStartWorkDate = null;
                Date firstFinishWorkDate = null;
                // Locale.ENGLISH makes the yyyy-MM-dd parse independent of the server's default
                // locale.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                try {
                    if ("isStartExceedSave".equals(callBackId) ||
                            "isStartExceedSubmit".equals(callBackId)) {

                            firstStartWorkDate = fmt.parse(customValue);
                    } else if ("isEndExceedSave".equals(callBackId) ||
                            "isEndExceedSubmit".equals(callBackId)) {

                            firstFinishWorkDate = fmt.parse(customValue);

                    }
                } catch (ParseException e) {
                    // On a parse failure both dates stay null, so no field changes and the
                    // operation is simply repeated.
                    getView().showErrorNotification(e.getMessage());
                }
                if (firstStartWorkDate != null) {
                    // A suggestion outside the calendar range is not applied. Instead isTaskDealed
                    // is set, so the repeated operation skips the check and keeps the entered
                    // date.
                    if(isIllegalDate(startdate, enddate, firstStartWorkDate)){
                        getView().getPageCache().put("isTaskDealed","true");
                    }else {
                        // Between beginInit and endInit the new start does not fire
                        // propertyChanged, so the end date and delays are not recomputed from it.
                        // updateView then shows the new value.
                        getModel().beginInit();
                        getModel().setValue("planstartdate", firstStartWorkDate);
                        getModel().endInit();
                        getView().updateView("planstartdate");
                    }
                }
                if (firstFinishWorkDate != null) {
                    if(isIllegalDate(startdate, enddate, firstFinishWorkDate)){
                        getView().getPageCache().put("isTaskDealed","true");
                    }else {
                        // Set outside init, so propertyChanged runs calPlanTime and changeDelayed
                        // for the new end date.
                        getModel().setValue("planenddate",firstFinishWorkDate);
                    }
                }
                if ("isStartExceedSave".equals(callBackId) ||
                        "isEndExceedSave".equals(callBackId)) {
                    // Invoking the operation runs beforeDoOperation again, where the cache flags
                    // decide whether the check is skipped or narrowed to the end date.
                    getView().invokeOperation("save");
                } else if ("isStartExceedSubmit".equals(callBackId) ||
                        "isEndExceedSubmit".equals(callBackId)) {
                    getView().invokeOperation("submit");
                }
                // Removed after the repeated operation is requested, so the flag does not reach a
                // later operation the user starts.
                getView().getPageCache().remove("isTaskDealed");
            } else if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
                // Yes keeps the entered dates. With isTaskDealed set, checkPlanDate returns early
                // unless isTaskDealed1 marks an end date still to prompt for.
                getView().getPageCache().put("isTaskDealed","true");
                if ("isStartExceedSave".equals(callBackId) ||
                        "isEndExceedSave".equals(callBackId)) {
                    getView().invokeOperation("save");
                } else if ("isStartExceedSubmit".equals(callBackId) ||
                        "isEndExceedSubmit".equals(callBackId)) {
                    getView().invokeOperation("submit");
                }
                getView().getPageCache().remove("isTaskDealed");
            }
        }
    }

    /**
     * Both bounds are inclusive, so a date equal to the calendar's start or end counts as legal.
     */
    private boolean isIllegalDate(Date startDate,Date endDate,Date date){
        return startDate.compareTo(date) > 0 || endDate.compareTo(date) < 0;
    }

    /**
     * Sends each changed field to its recalculation. Project selection runs the steps in order:
     * bounds, then unit and duration, then end date, then calendar check, then WBS clearing.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (StringUtils.equals("projectnum", name)) {
            /*设置日期校验*/
            setCalValid();
            /*获取项目的时间单位*/
            setTimeUnit();
            /*根据计划开始时间和工期计算计划完成时间*/
            calTimeByPlanTime();
            /*校验计划时间是否在日历范围内*/
            validTime();
            /*移除关联的wbs*/
            removeWbs();
        } else if (StringUtils.equals("firststartdate", name) || StringUtils.equals("firstenddate", name)
                || StringUtils.equals("laststartdate", name) || StringUtils.equals("lastenddate", name)) {
            /*根据最早开始日期、最早完成日期，最晚开始日期、最晚完成日期中的任意一个，计算总时差*/
            calTotalFloatTime();
            if (StringUtils.equals("firstenddate", name)) {
                /*根据最早完成日期计算可用浮动时差*/
                calFreeFloatTime();
            }
        } else if (StringUtils.equals("postpositiontask", name)) {
            /*根据最早完成日期和紧后任务的最早开始日期之间的天数，计算可用浮动时差*/
            calFreeFloatTime();
        } else if (StringUtils.equals("firstenddate", name)) {
            /*根据最早完成日期计算总时差*/
            calTotalFloatTime();
            /*根据最早完成日期计算可用浮动时差*/
            calFreeFloatTime();
        } else if (StringUtils.equals("planstartdate", name)) {
            // 根据计划开始时间和工期计算计划完成时间
            calTimeByPlanTime();
            // 计划开始时间、结束时间变更对延误时间进行计算
            changeDelayed(e.getProperty().getName());
            // After a start change, the end picker's minimum becomes the start, replacing the
            // calendar minimum set by setCalValid.
            Date planStartDate = (Date) getModel().getValue("planstartdate");
            if (planStartDate != null) {
                DateTimeEdit planEndDate = (DateTimeEdit) getControl("planenddate");
                planEndDate.setMinDate(planStartDate);
            }
            /* 校验计划时间是否在日历范围内*/
            validTime();
        } else if (StringUtils.equals("planenddate", name)) {
            // 根据计划开始时间，结束时间计算工期
            calPlanTime();
            // 计划开始时间、结束时间变更对延误时间进行计算
            changeDelayed(e.getProperty().getName());
            // After an end change, the start picker's maximum becomes the end, replacing the
            // calendar maximum.
            Date planEndDate = (Date) getModel().getValue("planenddate");
            if (planEndDate != null) {
                DateTimeEdit planStartDate = (DateTimeEdit) getControl("planstartdate");
                planStartDate.setMaxDate(planEndDate);
            }
        } else if (StringUtils.equals("plantime", name)) {
            //根据计划工期更新结束日期
            calTimeByPlanTime();
            // The end recomputed from the new duration is checked against the calendar range.
            validTime();

        } else if (StringUtils.equals("finishpercent", name)) {
            // For biztype "B" only 0 or 100 is accepted. For example, 50 shows a tip and is reset
            // to 0, while 100 is kept.
            BigDecimal finishpercent = (BigDecimal) this.getModel().getValue("finishpercent");
            String bizType = (String) this.getModel().getValue("biztype");
            if ("B".equals(bizType) && finishpercent != null &&
                    BigDecimal.ZERO.compareTo(finishpercent) != 0 &&
                    finishpercent.compareTo(new BigDecimal(100)) != 0 ) {
                this.getView().showTipNotification(ResManager.loadKDString("实际完成百分比只能为0或100。", "TaskCalTimePlugin_0", "mmc-fmm-formplugin",  new Object[0]));
                this.getModel().setValue("finishpercent", BigDecimal.ZERO);
            }
        }

    }

    /**
     * On a new bill, first derives the duration from any default dates, then applies the calendar
     * bounds to the pickers.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW == status) {
            calPlanTime();
        }
        /*设置日期校验*/
        setCalValid();
    }

    /**
     * A new bill gets the same picker bounds as a loaded one.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        /*设置日期校验*/
        setCalValid();
    }

    /**
     * 说明：计划开始时间、结束时间变更对延误时间进行计算
     */
    private void changeDelayed(String properName) {
        // 获取计划开始时间
        Date planstartdate = (Date) this.getModel().getValue("planstartdate");
        // 获取计划结束时间
        Date planenddate = (Date) this.getModel().getValue("planenddate");
        // 获取计划工期
        BigDecimal plantime = (BigDecimal) this.getModel().getValue("plantime");
        // 获取时间单位
        DynamicObject durationunit = (DynamicObject) this.getModel().getValue("durationunit");
        // The code treats unit as milliseconds per duration unit. For example, plantime 2 with a
        // unit of 86,400,000 gives 172,800 seconds.
        BigDecimal unit = PmtsTaskValueHelper.getUnit(durationunit);
        if(unit == null || plantime == null){
            return;
        }
        long seconds = plantime.multiply(unit).divide(new BigDecimal(1000)).longValue();
        // Rebuilds the pair from the duration. A changed start gives end = start + duration; any
        // other change gives start = end − duration.
        if (properName.equals("planstartdate")) {
            if (Objects.nonNull(planstartdate)) {
                planenddate = DateUtil.addSecond(planstartdate,  seconds);
            }
        } else {
            if (Objects.nonNull(planenddate)) {
                planstartdate = DateUtil.reduceSecond(planenddate,  seconds);
            }
        }
        // 判断计划开始时间和计划完成时间的值
        Map<String, Date> dateMap = PmtsTaskValueHelper.getStartEndDate(planstartdate, planenddate, seconds);
        // An empty map from getStartEndDate means the pair cannot be used, so no delay is written.
        if (dateMap.isEmpty()) {
            return;
        }
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("prepositiontaskentry");
        int index = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            int rowIndex = index;
            index = index + 1;
            String relation = dynamicObject.getString("taskrelation");
            DynamicObject positiontask = dynamicObject.getDynamicObject("prepositiontask");
            if (Objects.isNull(positiontask) || StringUtils.isBlank(relation)) {
                continue;
            }
            BigDecimal postplantime = positiontask.getBigDecimal("plantime");
             // Each predecessor's own plantime gives the seconds used for its own start/end pair.
             seconds = postplantime.multiply(unit).divide(new BigDecimal(1000)).longValue();
            // 紧前
            Map<String, Date> pdateMap = PmtsTaskValueHelper.getStartEndDate(positiontask.getDate("planstartdate"), positiontask.getDate("planenddate"), seconds);
            if (pdateMap.isEmpty()) {
                continue;
            }
            Long timestamp = 0L;
            // The relation code picks which endpoints to subtract: "1" is this start minus the
            // predecessor's end, "2" end minus end, "3" start minus start, and "4" end minus
            // start. Any other code leaves 0.
            switch (relation) {
                case "1":
                    timestamp = dateMap.get("planstartdate").getTime() - pdateMap.get("planenddate").getTime();
                    break;
                case "2":
                    timestamp = dateMap.get("planenddate").getTime() - pdateMap.get("planenddate").getTime();
                    break;
                case "3":
                    timestamp = dateMap.get("planstartdate").getTime() - pdateMap.get("planstartdate").getTime();
                    break;
                case "4":
                    timestamp = dateMap.get("planenddate").getTime() - pdateMap.get("planstartdate").getTime();
                    break;
                default:
                    break;
            }
            // Under init, setting predelayed fires no further change events. The entry is
            // refreshed once after the loop.
            this.getModel().beginInit();
            // Converts milliseconds into duration units, rounded half-up to two decimals. For
            // example, 129,600,000 ms with a unit of 86,400,000 gives 1.50.
            BigDecimal delayed = new BigDecimal(timestamp).divide(unit, 2, BigDecimal.ROUND_HALF_UP);
            this.getModel().setValue("predelayed", delayed, rowIndex);
            this.getModel().endInit();
        }
        // 更新界面
        this.getView().updateView("prepositiontaskentry");
    }

    /**
     * description：设置时间单位
     */
    private void setTimeUnit() {
        // The unit changes what the duration number means, so the duration is recomputed right
        // after the project's timeunit is copied in.
        DynamicObject projectnum = (DynamicObject) getModel().getValue("projectnum");
        if (projectnum != null) {
            getModel().setValue("durationunit", projectnum.get("timeunit"));
            calPlanTime();
        }
    }

    /**
     * description：移除之前的wbs
     */
    private void removeWbs() {
        // Clears wbs whenever a project is present, including when the same field is chosen again.
        DynamicObject projectnum = (DynamicObject) getModel().getValue("projectnum");
        if (projectnum != null) {
            getModel().setValue("wbs", null);
        }
    }

    /**
     * description：根据项目设置日期校验
     */
    private void setCalValid() {
        // With no project or no project calendar the pickers keep their current bounds.
        DynamicObject pj = (DynamicObject) getModel().getValue("projectnum");
        if (pj == null) {
            return;
        }
        DynamicObject pjcale = (DynamicObject) pj.get("pjcale");
        if (pjcale == null) {
            return;
        }
        Object pjcaleId = pjcale.get("id");
        // Loads only startdate and enddate of the calendar, from the cache, and applies them as
        // the min and max of all four date pickers.
        DynamicObject calendarObj = BusinessDataServiceHelper.loadSingleFromCache("mpdm_calendar", "startdate,enddate", new QFilter[]{new QFilter("id", "=", pjcaleId)});
        Date startdate = (Date) calendarObj.get("startdate");
        Date enddate = (Date) calendarObj.get("enddate");
        DateTimeEdit planstartdate = (DateTimeEdit) getControl("planstartdate");
        planstartdate.setMinDate(startdate);
        planstartdate.setMaxDate(enddate);
        DateTimeEdit planenddate = (DateTimeEdit) getControl("planenddate");
        planenddate.setMinDate(startdate);
        planenddate.setMaxDate(enddate);
        DateTimeEdit actualstartdate = (DateTimeEdit) getControl("actualstartdate");
        actualstartdate.setMinDate(startdate);
        actualstartdate.setMaxDate(enddate);
        DateTimeEdit actualenddate = (DateTimeEdit) getControl("actualenddate");
        actualenddate.setMinDate(startdate);
        actualenddate.setMaxDate(enddate);
    }

    /**
     * description：根据计划开始日期、计划完成日期计算工期
     */
    protected void calPlanTime() {
        // Clears "noconfirmday" so that dates the user has set are checked again on save or
        // submit.
        getView().getPageCache().remove("noconfirmday");
        Date planStartDate = (Date) getModel().getValue("planstartdate");
        Date planEndDate = (Date) getModel().getValue("planenddate");
        // Under init, writing plantime does not fire propertyChanged. Otherwise calTimeByPlanTime
        // would run and recompute the end date from the duration just derived from it.
        getModel().beginInit();
        if (planStartDate != null && planEndDate != null) {
            // calPeriond returns null when there is no project, so both plantime and needtime then
            // become null.
            BigDecimal planTime = calPeriond(planStartDate, planEndDate);
            getModel().setValue("plantime", planTime);
            getModel().setValue("needtime", planTime);
        }
        getModel().endInit();
        getView().updateView("plantime");
        getView().updateView("needtime");
    }

    /**
     * description：根据计划开始日期、工期计算计划完成日期
     */
    protected void calTimeByPlanTime() {
        // Under init, setting planenddate does not trigger calPlanTime. Otherwise calPlanTime
        // would clear the "noconfirmday" flag that calculateExpFinshDate has just set.
        Date planStartDate = (Date) getModel().getValue("planstartdate");
        BigDecimal planTime = (BigDecimal) getModel().getValue("plantime");
        getModel().beginInit();
        // A missing start or a missing or non-positive duration makes calculateExpFinshDate return
        // null, which clears planenddate.
        getModel().setValue("planenddate", calculateExpFinshDate(planStartDate, planTime));
        getModel().endInit();
        getView().updateView("planenddate");
    }

    /**
     * description：根据开始时间和计划时间计算完成时间
     */
    private Date calculateExpFinshDate(Date planStartDate, BigDecimal planTime) {
        // Returns null unless there is a start, a positive duration and a project. The end date
        // comes from DateCalUtils.calEndTime using the project number and durationunit.
        Date endDays = null;
        DynamicObject pj = (DynamicObject) getModel().getValue("projectnum");
        if (planStartDate != null && planTime != null && planTime.compareTo(BigDecimal.ZERO) > 0 && pj != null) {
            DynamicObject timeunit = (DynamicObject) this.getModel().getValue("durationunit");
            endDays = DateCalUtils.calEndTime(pj.getString("number"), planStartDate, planTime, timeunit);
            //结束时间为日历非工作日时，标记保存、提交时不再弹窗确认
            if (timeunit != null && pj != null && planStartDate!=null && planTime.compareTo(BigDecimal.ZERO) > 0) {
                // Reloads the project by number to get the organisation and calendar ids. A pjcale
                // of 0 means no calendar, so the flag is left as it was.
                DynamicObject proj = QueryServiceHelper.queryOne("pmpd_project", "number,pjcale,createorg", new QFilter[]{
                        new QFilter("number", "=", pj.getString("number"))
                });
                if (proj.getLong("pjcale") != 0L) {
                    String startDateType = CalendarHelper.getWorkDateType(proj.getLong("createorg"), "A", "C", proj.getLong("pjcale"), endDays);
                    // A calculated end on a type "3" or "4" day sets "noconfirmday", so save and
                    // submit skip the working-day prompt. Any other type clears the flag.
                    if(StringUtils.equals(startDateType,"4") || StringUtils.equals(startDateType,"3")){
                        getView().getPageCache().put("noconfirmday", "true");
                    }else{
                        getView().getPageCache().remove("noconfirmday");
                    }
                }
            }
        }
        return endDays;
    }

    /**
     * description：根据最早开始日期、最后开始日期，最早结束日期、最后结束日期计算总时差
     */
    protected void calTotalFloatTime() {
        // Both pairs go through calPeriond. When the end pair is complete it overrides the start
        // pair; when neither is complete the result is 0.
        Date firstStartDate = (Date) getModel().getValue("firststartdate");
        Date lastStartDate = (Date) getModel().getValue("laststartdate");
        Date firstEndDate = (Date) getModel().getValue("firstenddate");
        Date lastEndDate = (Date) getModel().getValue("lastenddate");
        BigDecimal totalfloattime = BigDecimal.ZERO;
        if (firstStartDate != null && lastStartDate != null) {
            totalfloattime = calPeriond(firstStartDate, lastStartDate);
        }
        if (firstEndDate != null && lastEndDate != null) {
            totalfloattime = calPeriond(firstEndDate, lastEndDate);
        }
        getModel().setValue("totalfloattime", totalfloattime);
    }

    protected void calFreeFloatTime() {
        Date firstenddate = (Date) getModel().getValue("firstenddate");
        if (firstenddate == null) {
            return;
        }
        Date postFirstBeginDate = null;
        // Finds the earliest firststartdate among the successor rows, skipping rows whose date is
        // null. If no row has a date, nothing is written.
        int rowCount = getModel().getEntryRowCount("postpositiontaskentry");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject postPositionTask = (DynamicObject) getModel().getValue("postpositiontask", i);
            if (postPositionTask == null) {
                continue;
            }
            Date taskBeginDate = (Date) postPositionTask.get("firststartdate");
            if (postFirstBeginDate == null && taskBeginDate != null) {
                postFirstBeginDate = taskBeginDate;
            } else if (postFirstBeginDate != null && taskBeginDate != null && taskBeginDate.compareTo(postFirstBeginDate) < 0) {
                postFirstBeginDate = taskBeginDate;
            }
        }
        if (postFirstBeginDate == null) {
            return;
        }
        getModel().setValue("freefloattime", BigDecimal.valueOf(daysBetween(postFirstBeginDate, firstenddate)));

    }

    /**
     * description：计算计划开始时间到结束时间的占用时间
     */
    private BigDecimal calPeriond(Date startdate, Date finshdate) {
        // Passes the project number and durationunit to DateCalUtils.calPeriond. Without a project
        // it shows a tip and returns null.
        DynamicObject timeunit = (DynamicObject) getModel().getValue("durationunit");
        DynamicObject projectNum = (DynamicObject) getModel().getValue("projectnum");
        if (projectNum == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "TaskCalTimePlugin_5", "mmc-fmm-formplugin", new Object[0]));
            return null;
        }
        BigDecimal period = DateCalUtils.calPeriond(projectNum.getString("number"), startdate, finshdate, timeunit);
        return period;
    }


    /**
     * The whole days from the finish date to the start date, which is the free float when the
     * start is a successor's earliest start and the finish this task's earliest finish.
     */
    private int daysBetween(Date startdate, Date finshdate) {
        LocalDate start = startdate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate finsh = finshdate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return (int) ChronoUnit.DAYS.between(finsh, start);
    }


    /**
     * description：校验计划开始、完成时间是否在项目日历范围内
     */
    private void validTime() {
        // Only shows notifications. It changes no value and does not block the operation. Both
        // calendar bounds are inclusive.
        DynamicObject projectNum = (DynamicObject) getModel().getValue("projectnum");
        if (projectNum == null) {
            return;
        }
        DynamicObject pjcale = (DynamicObject) projectNum.get("pjcale");
        DynamicObject createorg = (DynamicObject)projectNum.get("createorg");
        if(createorg == null){
            throw new KDBizException(ResManager.loadKDString("创建组织为空。","TaskCalTimePlugin_1", "mmc-fmm-formplugin", new Object[0]));
        }
        if (pjcale != null) {
            Long id = (Long) createorg.get("id");
            Long pjcaleId = (Long) pjcale.get("id");
            JSONObject calendarData = CalendarHelper.getCalendarData(id, "A", "C", pjcaleId, null, null);
            // A null result or a count of 0 means there is no calendar range to check, so nothing
            // is shown.
            if (calendarData != null && calendarData.getIntValue("count") > 0) {
                Date startdate = ((JSONObject) calendarData.getJSONArray("data").get(0)).getDate("startdate");
                Date enddate = ((JSONObject) calendarData.getJSONArray("data").get(0)).getDate("enddate");
                Date expstartdate = (Date) getModel().getValue("planstartdate");
                Date expfinshdate = (Date) getModel().getValue("planenddate");
                // A start earlier than the calendar start or later than the calendar end is
                // reported. The end date is tested the same way just below.
                if ((expstartdate != null && (startdate.compareTo(expstartdate) > 0 || enddate.compareTo(expstartdate) < 0))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("计划开始时间超出日历范围，修改成日历范围内方可提交。",  "TaskSaveAndSubmitValidateOp_1", "mmc-fmm-opplugin", new Object[0]));
                }
                if ((expfinshdate != null && (startdate.compareTo(expfinshdate) > 0 || enddate.compareTo(expfinshdate) < 0))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("计划完成时间超出日历范围，修改成日历范围内方可提交。",  "TaskSaveAndSubmitValidateOp_2", "mmc-fmm-opplugin", new Object[0]));
                }
            }
        }
    }

}
