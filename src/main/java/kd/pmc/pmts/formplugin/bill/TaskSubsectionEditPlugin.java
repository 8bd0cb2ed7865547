/*
 * Keeps the subsection rows of a task consistent, where each row's start, end, duration and finish
 * percent depend on each other and on neighbouring rows. propertyChanged sends edits through
 * subsectionDateTimeChanged for ordering and overlap checks. It then calls calPlanTime or
 * calTimeByPlanTime, which use DateCalUtils with the projectnum custom parameter and the header
 * duration unit. On Save or Submit the operation is cancelled and rows are checked one per pass
 * against the project calendar. Each pass re-invokes the operation, and confirmCallBack resumes after a
 * dialog. Progress lives in the page-cache keys indexcheck, checktime, isWbsDealed, isWbsDealed1
 * and addFlag.
 */
package kd.pmc.pmts.formplugin.bill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmpd.common.util.TimeUnitUtils;
import kd.pmc.pmts.business.helper.DateTimeHelper;
import kd.pmc.pmts.common.consts.TaskSubsectionConst;
import kd.pmc.pmts.common.util.DateCalUtils;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 分段编辑界面插件
 */
public class TaskSubsectionEditPlugin extends AbstractBillPlugIn {

    /**
     * Page-cache key put just before a programmatic setValue; propertyChanged removes it and skips
     * that one change event, so each put silences exactly one following event.
     */
    private static final String ADD_FLAG = "addFlag";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Needed for click to receive the cancel button, which returns the empty/notEmpty result
        // to the parent.
        addClickListeners("btncancel");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate formOperate = (FormOperate) e.getSource();
        if (e.getSource() instanceof Save || e.getSource() instanceof Submit) {
            // The default target page is the direct parent; when that parent is itself a bill
            // view, the id of the page above it is used instead, and the chosen id travels with
            // the operation as the "pageId" option variable.
            String pageId = this.getView().getParentView().getPageId();
            //获得当前界面的直接上级父界面
            IFormView view = this.getView().getParentView();
            //判断父界面是否为单据界面
            if (view instanceof BillView) {
                //获得上级父界面的父页面id
                pageId = this.getView().getParentView().getFormShowParameter().getParentPageId();
            }
            formOperate.getOption().setVariableValue("pageId", pageId);
            // May cancel this operation to start or continue the row-by-row calendar check, which
            // re-invokes the same operation.
            this.getView().getPageCache().put("checkop", formOperate.getOperateKey());
            checkEntryPlanDate(e);
        }
    }

    /**
     * One step of a loop spread over repeated save operations: indexcheck is the next row to check
     * (0 when absent) and checktime the row count. While a row remains, the current operation is
     * cancelled and that row is checked, and checkPlanDate or confirmCallBack advance indexcheck
     * and invoke "save" again. With 2 rows, pass 1 checks row 0, pass 2 checks row 1, and pass 3
     * finds index 2 >= 2, clears indexcheck and lets the save run.
     */
    private void checkEntryPlanDate(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection value = this.getModel().getEntryEntity("subsectionentry");
        // Refreshed on every pass so the re-invoke bound matches the current number of rows.
        this.getView().getPageCache().put("checktime", String.valueOf(value.size()));
        String indexcheck = this.getView().getPageCache().get("indexcheck");
        Integer index;
        if(indexcheck == null)
        {
            index = 0;
        }
        else
        {
            index = Integer.parseInt(indexcheck);
        }
        // Written back even when just defaulted, because checkPlanDate parses indexcheck without a
        // null check.
        this.getView().getPageCache().put("indexcheck", index.toString());
        if(index < value.size())
        {
            // Cancelling here holds the real save back until every row has been walked.
            args.setCancel(true);
            DynamicObject dynamicObject = value.get(index);
            checkPlanDate(dynamicObject);
        }
        else{
            if(index >= value.size())
            {
                // Reached once every row has been checked; removing the key lets this save proceed
                // and makes the next save start again from row 0.
                this.getView().getPageCache().remove("indexcheck");
            }
        }
    }

    /**
     * Checks one row's start and end against the project calendar. When neither falls on a day of
     * type "3" or "4", it advances indexcheck and re-invokes save. Otherwise it shows a
     * Yes/No/Cancel confirm carrying the row index and the suggested working date. Only one date
     * is asked about per pass, and the start date takes precedence.
     */
    private void checkPlanDate(DynamicObject dynamicObject) {
        String isWbsDealed = this.getView().getPageCache().get("isWbsDealed");
        String isWbsDealed1 = this.getView().getPageCache().get("isWbsDealed1");
        // Skips the row when the user already chose to keep the typed date (isWbsDealed "true"),
        // unless isWbsDealed1 shows that the row's end date still has to be asked about.
        if (!"true".equals(isWbsDealed) || isWbsDealed1 != null) {
            Date expstartdate = (Date) dynamicObject.get("subplanstartdate");
            Date expfinshdate = (Date) dynamicObject.get("subsubplanenddate");
            // The project comes from the projectnumber field, which holds an id, not from the
            // projectnum custom parameter used elsewhere.
            Long projectId = (Long)this.getModel().getValue("projectnumber");
            if(projectId == null)
            {
                // This return neither advances indexcheck nor re-invokes save, so the cancelled
                // operation simply ends.
                return;
            }
            DynamicObject pj = BusinessDataServiceHelper.loadSingle("pmpd_project", "number,pjcale,createorg",
                    new QFilter[]{new QFilter("id", "=", projectId)});
            DynamicObject pjcale = (DynamicObject) pj.get("pjcale");
            if (pjcale == null) {
                checkNextRow();
                return;
            }
            Long pjcaleId = pjcale.getLong("id");
            if(pjcaleId == null || expstartdate == null ||expfinshdate == null)
            {
                checkNextRow();
                return;
            }
            DynamicObject createorg = (DynamicObject) pj.get("createorg");
            long id = createorg.getLong("id");
            // Both dates are classified with the same organisation id, the "A" and "C" arguments
            // and the project calendar id.
            String startDateType = CalendarHelper.getWorkDateType(id, "A", "C", pjcaleId, expstartdate);
            String finshDateType = CalendarHelper.getWorkDateType(id, "A", "C", pjcaleId, expfinshdate);
            boolean startRestDate = false;
            boolean endRestDate = false;
            Date firstStartWorkDate = null;
            if(startDateType != null && finshDateType != null){
                // Rest days are only detected when both types were returned; if either is null,
                // both flags stay false and the row passes.
                startRestDate = startDateType.equals("4") || startDateType.equals("3");
                endRestDate = finshDateType.equals("4") || finshDateType.equals("3");
            }
            //已选择“是”使用当前输入日期时，不再校验开始时间
            if ("true".equals(isWbsDealed)) {
                // A Yes answer earlier means the typed start date is kept, so only the end date
                // can still raise a dialog.
                startRestDate = false;
            }
            if(startRestDate){
                // The suggested replacement is the first working date CalendarHelper finds from
                // the given date with Boolean.TRUE.
                firstStartWorkDate = CalendarHelper.getFirstWorkDate(id, "A", "C", pjcaleId, expstartdate, Boolean.TRUE);
            }
            Date firstFinishWorkDate = null;
            if(endRestDate){
                firstFinishWorkDate = CalendarHelper.getFirstWorkDate(id, "A", "C", pjcaleId, expfinshdate, Boolean.TRUE);
            }
            if(!startRestDate && !endRestDate) {
                checkNextRow();
            } else {
                // Falls back to the typed date when no working date was found, so the callback
                // always receives a date.
                if(startRestDate && firstStartWorkDate == null){
                    firstStartWorkDate = expstartdate;
                }
                if (endRestDate && firstFinishWorkDate == null) {
                    firstFinishWorkDate = expfinshdate;
                }
                String tips = ResManager.loadKDString("选择“是”，使用当前输入日期继续提交；\r\n选择“否”，使用下一个工作日提交。",
                        "TaskSubsectionEditPlugin_5", "mmc-fmm-formplugin");

                String indexcheck = this.getView().getPageCache().get("indexcheck");
                Integer index = Integer.parseInt(indexcheck);
                // The 1-based row number is used only in the message text; indexcheck itself is
                // not advanced until the user answers.
                index++;
                if (startRestDate) {
                    LocalDate localDate = firstStartWorkDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    // Truncated to a java.sql.Date, whose toString yields yyyy-MM-dd, the exact
                    // format confirmCallBack parses after splitting on "!".
                    firstStartWorkDate = java.sql.Date.valueOf(localDate);
                    ConfirmCallBackListener startExceed = new ConfirmCallBackListener("isStartExceedSave", this);
                    // Joins the 0-based row index and the suggested date with "!" so the callback
                    // knows which row and which value to apply.
                    String callBackMes = indexcheck + "!" + firstStartWorkDate;
                    this.getView().showConfirm(ResManager.loadKDString("第“{0}”行的计划开始时间超出日历范围。修改成日历范围内方可提交。",
                            "TaskSubsectionEditPlugin_6", "mmc-fmm-formplugin",index), tips, MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,startExceed,null,callBackMes);
                } else if (endRestDate) {
                    LocalDate localDate = firstFinishWorkDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    firstFinishWorkDate = java.sql.Date.valueOf(localDate);
                    ConfirmCallBackListener endExceed = new ConfirmCallBackListener("isEndExceedSave", this);
                    String callBackMes = indexcheck + "!" + firstFinishWorkDate;
                    this.getView().showConfirm(ResManager.loadKDString("第“{0}”行的计划完成时间超出日历范围。修改成日历范围内方可提交。",
                            "TaskSubsectionEditPlugin_7", "mmc-fmm-formplugin",index), tips, MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,endExceed,null,callBackMes);
                }
                // isWbsDealed1 records that the end date is also a rest day. After the start
                // dialog is answered, confirmCallBack re-invokes save for the same row so the end
                // date is checked in turn.
                if (startRestDate && endRestDate) {
                    this.getView().getPageCache().put("isWbsDealed1", "true");
                } else {
                    this.getView().getPageCache().remove("isWbsDealed1");
                }
            }
        }
    }


    /**
     * Handles answers to the four rest-day dialogs, taking the calendar range from the first
     * element of the "data" array returned by CalendarHelper.getCalendarData. On No, the suggested
     * date is written into the row if it lies inside that range; otherwise isWbsDealed is set. On
     * Yes, isWbsDealed is set. In both cases, unless the row's end date is still to be asked
     * about, indexcheck advances from the row carried in the
     * custom value, and save is re-invoked while index <= checktime. Any other answer changes
     * nothing and invokes no save.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        Long projectId = (Long)this.getModel().getValue("projectnumber");
        if(projectId == null)
        {
            return;
        }
        DynamicObject projectNum = BusinessDataServiceHelper.loadSingle("pmpd_project", "number,pjcale,createorg",
                new QFilter[]{new QFilter("id", "=", projectId)});
        DynamicObject pjcale = (DynamicObject) projectNum.get("pjcale");
        if(pjcale == null){
            return;
        }
        Long pjcaleId = pjcale.getLong("id");
        DynamicObject createorg = (DynamicObject) projectNum.get("createorg");
        long id = createorg.getLong("id");
        JSONObject calendarData = CalendarHelper.getCalendarData(id,"A","C",pjcaleId,null,null);
        Date startdate = ((JSONObject)calendarData.getJSONArray("data").get(0)).getDate("startdate");
        Date enddate = ((JSONObject)calendarData.getJSONArray("data").get(0)).getDate("enddate");
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String mes = messageBoxClosedEvent.getCustomVaule();
        // The custom value is "rowIndex!date" as built in checkPlanDate: split[0] is the 0-based
        // row and split[1] the yyyy-MM-dd suggestion.
        String[] split = mes.split("!");
        String entryIndexcheck = split[0];
        String customValue = split[1];
        if ("isStartExceedSave".equals(callBackId) || "isEndExceedSave".equals(callBackId) || "isStartExceedSubmit".equals(callBackId) || "isEndExceedSubmit".equals(callBackId)) {
            if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                Date firstStartWorkDate = null;
                Date firstFinishWorkDate = null;
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                try {
                    if ("isStartExceedSave".equals(callBackId) || "isStartExceedSubmit".equals(callBackId)) {
                        firstStartWorkDate = fmt.parse(customValue);
                    }else if("isEndExceedSave".equals(callBackId) || "isEndExceedSubmit".equals(callBackId)){
                        firstFinishWorkDate = fmt.parse(customValue);
                    }
                } catch (ParseException e) {
                    // On a parse failure both dates stay null, so the row is left unchanged and
                    // only the index bookkeeping below runs.
                    this.getView().showErrorNotification(e.getMessage());
                }
                Integer entryIndex = 0;
                if (entryIndexcheck != null){
                    entryIndex = Integer.parseInt(entryIndexcheck);
                }
                DynamicObjectCollection dynamicObjectCollection = this.getModel()
                        .getEntryEntity("subsectionentry");
                DynamicObject dynamicObject = dynamicObjectCollection.get(entryIndex);
                if (firstStartWorkDate != null) {
                    // A suggestion outside the calendar range is not applied; isWbsDealed makes
                    // the rerun skip the start check instead.
                    if(isIllegalDate(startdate, enddate, firstStartWorkDate)){
                        this.getView().getPageCache().put("isWbsDealed", "true");
                    } else {
                        // The row object is set directly inside beginInit/endInit, so no
                        // propertyChanged linkage recalculates the row's end or duration;
                        // updateView then redraws the grid.
                        this.getModel().beginInit();
                        dynamicObject.set("subplanstartdate", firstStartWorkDate);
                        this.getModel().endInit();
                        this.getView().updateView("subsectionentry");
                    }
                }
                if (firstFinishWorkDate != null) {
                    if (isIllegalDate(startdate, enddate, firstFinishWorkDate)) {
                        this.getView().getPageCache().put("isWbsDealed", "true");
                    } else {
                        this.getModel().beginInit();
                        dynamicObject.set("subsubplanenddate", firstFinishWorkDate);
                        this.getModel().endInit();
                        this.getView().updateView("subsectionentry");
                    }

                }
                String isWbsDealed1 = this.getView().getPageCache().get("isWbsDealed1");
                // When both dates of the row were rest days, save is re-invoked for the same row
                // so its end date gets its own dialog.
                if(("isStartExceedSave".equals(callBackId) || "isEndExceedSave".equals(callBackId)) && isWbsDealed1 != null){
                    this.getView().invokeOperation(this.getView().getPageCache().get("checkop"));
                }
                // The next step counts from the row carried in the callback, the one the user just
                // answered, not from the cache.
                String indexcheck = entryIndexcheck;
                if(indexcheck != null && isWbsDealed1 == null)
                {
                    Integer index = Integer.parseInt(indexcheck);
                    index++;
                    this.getView().getPageCache().put("indexcheck", index.toString());
                    String checktime = this.getView().getPageCache().get("checktime");
                    Integer time = Integer.parseInt(checktime);
                    if (index <= time) {
                        this.getView().getPageCache().remove("isWbsDealed");
                        this.getView().invokeOperation(this.getView().getPageCache().get("checkop"));
                    }
                }
                // Cleared so the keep-typed-date choice does not carry over to later rows.
                this.getView().getPageCache().remove("isWbsDealed");
            } else if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Set before re-invoking save so the rerun of checkPlanDate skips this row's start
                // date.
                this.getView().getPageCache().put("isWbsDealed", "true");
                String isWbsDealed1 = this.getView().getPageCache().get("isWbsDealed1");
                if(("isStartExceedSave".equals(callBackId) || "isEndExceedSave".equals(callBackId)) && isWbsDealed1 != null){
                    this.getView().invokeOperation(this.getView().getPageCache().get("checkop"));
                }
                String indexcheck = entryIndexcheck;
                if (indexcheck != null) {
                    // The index advances only when the row had a single rest date; with
                    // isWbsDealed1 set, the row is rechecked instead.
                    if(isWbsDealed1 == null) {
                        Integer index = Integer.parseInt(indexcheck);
                        index++;
                        this.getView().getPageCache().put("indexcheck", index.toString());
                        String checktime = this.getView().getPageCache().get("checktime");
                        Integer time = Integer.parseInt(checktime);
                        if (index <= time) {
                            // Removed before the next save so the following row's start date is
                            // checked normally.
                            this.getView().getPageCache().remove("isWbsDealed");
                            this.getView().invokeOperation(this.getView().getPageCache().get("checkop"));
                        }
                    }
                }
                this.getView().getPageCache().remove("isWbsDealed");
            }
        }
    }
    /**
     * Advances indexcheck and re-invokes the check operation. index <= checktime holds up to and
     * including checktime, so the last re-invoke reaches checkEntryPlanDate with index equal to the
     * row count, which ends the walk and lets the save proceed.
     */
    private void checkNextRow() {
        Integer index = Integer.parseInt(this.getView().getPageCache().get("indexcheck")) + 1;
        this.getView().getPageCache().put("indexcheck", index.toString());
        if (index <= Integer.parseInt(this.getView().getPageCache().get("checktime"))) {
            this.getView().invokeOperation(this.getView().getPageCache().get("checkop"));
        }
    }
    private boolean isIllegalDate(Date startDate , Date endDate,Date date){
        // True when the date is before the calendar start or after its end; a date equal to either
        // bound counts as legal.
        return startDate.compareTo(date) > 0 || endDate.compareTo(date) < 0;
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Fills the row just created by newentry. The first row starts at the header planstartdate
        // with finish percent locked at 100. A later row starts one minute after the previous
        // row's end and takes the duration not yet assigned, from which its end is computed.
        if ("newentry".equals(operateKey)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("subsectionentry");
            if (rowIndex == 0) {
                // Each setValue here is preceded by an addFlag put because propertyChanged
                // consumes the flag on one event and would otherwise treat these defaults as user
                // edits.
                this.getPageCache().put("addFlag", "true");
                this.getModel().setValue("subplanstartdate",this.getModel().getValue("planstartdate"),rowIndex);
                this.getModel().setValue("subfinishpercent",100,rowIndex);
                this.getView().setEnable(false,rowIndex,"subfinishpercent");
            } else {
                Date sectionStartTime = (Date) this.getModel().getValue("subplanstartdate", rowIndex - 1);
                Date sectionEndTime = (Date) this.getModel().getValue("subsubplanenddate", rowIndex - 1);
                BigDecimal subfinishpercent = (BigDecimal) this.getModel().getValue("subfinishpercent", rowIndex - 1);
                // A previous row at 0% with both dates filled is set to 100% and locked, since a
                // new row now follows it.
                if(subfinishpercent.compareTo(BigDecimal.ZERO) == 0 && sectionStartTime != null && sectionEndTime!= null){
                    this.getPageCache().put("addFlag", "true");
                    this.getModel().setValue("subfinishpercent",100,rowIndex-1);
                    this.getView().setEnable(false,rowIndex-1,"subfinishpercent");
                }
                Date result = null;
                if (sectionEndTime != null) {
                    this.getPageCache().put("addFlag", "true");
                    result = DateUtils.addMinutes(sectionEndTime, 1);
                    this.getModel().setValue("subplanstartdate", result, rowIndex);
                }
                BigDecimal subplanTime = (BigDecimal)this.getModel().getValue("plantime");
                // Remaining duration is header plantime minus subplantime of every earlier row.
                // For example, plantime 10 with earlier rows 4 and 3 gives 3, which becomes this
                // row's subplantime.
                for (int k= rowIndex-1;k >= 0;k--) {
                    subplanTime = subplanTime.subtract((BigDecimal)this.getModel().getValue("subplantime", k));
                }
                // Nothing is assigned when the earlier rows already use up or exceed plantime.
                if(subplanTime.doubleValue() > 0d) {
                    this.getPageCache().put("addFlag", "true");
                    this.getModel().setValue("subplantime", subplanTime, rowIndex);
                    getPageCache().put("addFlag", "true");
                    this.getModel().setValue("subsubplanenddate", calPlanEndTime(result, subplanTime), rowIndex);
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Calendar bounds are set first. initEntryDateRange then replaces the minimum of the two
        // subsection date pickers with the header planstartdate, while the calendar maximum stays.
        setCalValid();
        //初始化分段时间空间范围
        initEntryDateRange();
        //禁止列拖动排序
        disableSort();
        // Clears the modified flag after setup; the automatic row below is added after this call.
        this.getModel().setDataChanged(false);

        BigDecimal finishpercent = (BigDecimal)this.getModel().getValue("finishpercent");
        DynamicObjectCollection subsectionentry = this.getModel().getEntryEntity("subsectionentry");
        // When the task already reports progress but has no subsection, one row covering the
        // completed share is generated.
        if(finishpercent.doubleValue() > 0d && subsectionentry.size() == 0)
        {
            // Added to the collection directly rather than through setValue, so the
            // propertyChanged linkage does not run for these fields.
            DynamicObject newRow = subsectionentry.addNew();
            Date planStartDate = (Date)this.getModel().getValue("planstartdate");
            BigDecimal planTime = (BigDecimal)this.getModel().getValue("plantime");
            newRow.set("subplanstartdate", planStartDate);
            DynamicObject timeunit = (DynamicObject)this.getModel().getValue("durationunit");
            if (timeunit != null) {
                // Duration is plantime × finishpercent / 100, rounded half-down to two decimals;
                // for example, plantime 10 and finishpercent 35 give 3.50. Without a duration
                // unit, the row keeps only its start date.
                BigDecimal subplantime = planTime.multiply(finishpercent).divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_DOWN);
                Date planEndTime = TimeUnitUtils.calEndDate(timeunit.getString("number"), planStartDate, subplantime);
                newRow.set("subsubplanenddate",planEndTime);
                newRow.set("subplantime", subplantime);
                newRow.set("subfinishpercent", 100);
                this.getView().updateView("subsectionentry");
            }
        }

        //获取传进来的项目编号，若非空则为其赋值
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String projectNum = (String) showParameter.getCustomParam("projectnum");
        // Projects are matched by number, but the form field stores the id, which checkPlanDate
        // and confirmCallBack later read.
        if (projectNum != null) {
            DynamicObject pj = BusinessDataServiceHelper.loadSingle("pmpd_project","id,number,pjcale",
                    new QFilter[]{new QFilter("number", "=", projectNum)});
            if(pj != null) {
                this.getModel().setValue("projectnumber", pj.get("id"));
                this.getView().updateView("projectnumber");
            }
        }
    }

    /**
     * 禁止列拖动排序
     */
    protected void disableSort(){
        // Turns off sorting for every column, so the row order that the neighbouring-row start
        // times and remaining-duration sums depend on stays as entered.
        EntryGrid entryGrid = getControl("subsectionentry");
        List<Control> controls = entryGrid.getControls();
        for(Control control : controls){
            entryGrid.setColumnProperty(control.getKey(), "sort", Boolean.FALSE);
        }
    }

    /**
     * 设置分段时间选择的空间日期范围
     */
    protected void initEntryDateRange() {
        // Nothing changes when the header has no planned start.
        Date startDateTime = (Date) this.getModel().getValue("planstartdate");

        DateTimeEdit startDateTimeEdit = getControl("subplanstartdate");
        DateTimeEdit endDateTimeEdit = getControl("subsubplanenddate");
        
        if (startDateTime != null) {
            startDateTimeEdit.setMinDate(startDateTime);
            endDateTimeEdit.setMinDate(startDateTime);
        }
    }

    /**
     * 初始化分段时间录入的默认日期
     */
    protected void initDefaultSelectedDate() {
        // Takes the time zone of the planstartdate field; its min and max format strings become
        // the default selected values for the entry's start keys and end keys respectively.
        TimeZone timeZone = DateTimeHelper.getTimeZone(this.getView(), "planstartdate");

        String minFormatString = DateTimeHelper.getMinFormatString(timeZone);
        String maxFormatString = DateTimeHelper.getMaxFormatString(timeZone);

        DateTimeHelper.setDefaultSelectedDate(this.getView(), "subsectionentry",
                minFormatString, TaskSubsectionConst.ENTRY_STARTDATETIME_KEYS);

        DateTimeHelper.setDefaultSelectedDate(this.getView(), "subsectionentry",
                maxFormatString, TaskSubsectionConst.ENTRY_ENDDATETIME_KEYS);
    }

    /**
     * 计划开始时间、计划结束时间的输入校验,返回错误信息,如果没有错误,返回null
     *
     * @param changedDateTime         已修改的日期
     * @param rowIndex                已修改的行
     * @param isStartDateTimeChanged  是否修改的是开始时间
     * @param name                    变化的字段名
     */
    private String subsectionDateTimeChanged(Date changedDateTime,int rowIndex,
                                           boolean isStartDateTimeChanged,String name) {
        // Returns an empty string rather than null: no message is shown, but callers treat it as
        // non-null and skip recalculation.
        if (changedDateTime == null) {
            return "";
        }
        List<String> msgList = new ArrayList<>();
        Date startDateTime;
        Date endDateTime;

        // Pairs the edited value with the stored value of the other bound on the same row.
        if (isStartDateTimeChanged) {
            // 开始时间被修改,使用已修改的开始时间
            startDateTime = changedDateTime;
            // 结束时间没修改,取现有值
            endDateTime = (Date)this.getModel().getValue("subsubplanenddate", rowIndex);
        } else {
            // 结束时间被修改,使用已修改的结束时间
            endDateTime = changedDateTime;
            // 开始时间没修改,取现有值
            startDateTime = (Date)this.getModel().getValue("subplanstartdate", rowIndex);
        }

        // The ordering check runs only for end-date edits. The start must be strictly earlier, so
        // a start equal to the end is rejected.
        if(StringUtils.equals(name,"subsubplanenddate")){
            // 前提：开始日期和结束日期都不能为空，其中一个为空则跳过开始日期比较结束日期校验
            if (startDateTime != null && endDateTime != null && startDateTime.compareTo(endDateTime) >= 0) {
                msgList.add(String.format(ResManager.loadKDString("第%d行的“分段时间”应早于“计划完成时间”。",
                        "TaskSubsectionEditPlugin_0","mmc-fmm-formplugin"),rowIndex + 1));
            }
        }
        
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("subsectionentry");
        DynamicObject dynamicObject;

        if(!entryEntity.isEmpty()){
            String prefix = ResManager.loadKDString(
                    "分段计划时间存在重叠，请重新调整。",
                    "TaskSubsectionEditPlugin_1","mmc-fmm-formplugin");
            StringBuilder sb = new StringBuilder(prefix);

            // Only the changed date itself is tested against each other complete row, inclusive at
            // both ends, so a date equal to another row's end is reported as overlapping.
            for (int i = 0, size = entryEntity.size(); i < size; i++){
                if(i != rowIndex){
                    dynamicObject = entryEntity.get(i);
                    Date sectionStartTime = dynamicObject.getDate("subplanstartdate");
                    Date sectionEndTime = dynamicObject.getDate("subsubplanenddate");
                    if(sectionStartTime != null && sectionEndTime != null
                            && (changedDateTime.compareTo(sectionStartTime) >= 0 && changedDateTime.compareTo(sectionEndTime) <= 0)){
                        sb.append(String.format(
                                ResManager.loadKDString("第%d行","TaskSubsectionEditPlugin_2","mmc-fmm-formplugin"),i + 1))
                                .append('，');
                    }
                }
            }
            int strLength = sb.length();
            // Each matching row was appended with a full-width comma, and the last one becomes a
            // full-width period, so prefix + "第2行，第3行，" ends in "第3行。".
            if(strLength > prefix.length()){
                // 将最后一个多余字符('，')替换为'。'
                sb.setCharAt(strLength - 1, '。');
                String overlappingRowMsg = sb.toString();
                msgList.add(overlappingRowMsg);
            }
        }

        if(!msgList.isEmpty()){
            // A single error is shown as a notification; several are joined by line breaks in one
            // message box. In both cases the text is returned so callers skip the linkage.
            if(msgList.size() == 1){
                this.getView().showErrorNotification(msgList.get(0));
                return msgList.get(0);
            } else {
                String msg = String.join("\n", msgList);
                this.getView().showMessage(
                        ResManager.loadKDString("数据校验发生错误",
                                "TaskSubsectionEditPlugin_4","mmc-fmm-formplugin"),
                        msg, MessageTypes.Default);
                return msg;
            }
        } else {
            // 结束时间校验通过，下一行的开始时间自动设为该结束时间后一分钟
            if(!isStartDateTimeChanged){
                // The last row has no successor, so nothing is moved. This setValue puts no
                // addFlag and runs outside beginInit, so it raises propertyChanged on the next
                // row, which validates that start and recomputes that row's end.
                int entryRowCount = this.getModel().getEntryRowCount("subsectionentry");
                if(entryRowCount != rowIndex + 1){
                    this.getModel().setValue("subplanstartdate",
                            DateUtils.addMinutes(changedDateTime, 1), rowIndex + 1);
                }
            }
        }


        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is examined.
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        //新增行时程序赋值引起的变化不做联动
        if(StringUtils.isNotBlank(getPageCache().get(ADD_FLAG))){
            // The flag is single-use: one programmatic change is skipped whatever field it
            // touches, then cleared.
            this.getPageCache().remove(ADD_FLAG);
            return;
        }
        if (StringUtils.equals("subplanstartdate", name)) {
            // Linkage runs only when validation returns null; an error or a cleared date leaves
            // the row's other fields untouched.
            String errMsg = subsectionDateTimeChanged((Date) newValue,changeSet.getRowIndex(),true,name);
            if (errMsg == null) {
                // 变动开始时间，联动计算结束时间
                calTimeByPlanTime(changeSet);
            }
        }else if(StringUtils.equals("subsubplanenddate",name)){
            String errMsg = subsectionDateTimeChanged((Date) newValue,changeSet.getRowIndex(),false,name);
            if (errMsg == null) {
                // 变动结束时间，联动计算工期
                calPlanTime(changeSet);
            }
        }else if (StringUtils.equals("subplantime", name)) {
            // 变动工期，联动计算结束时间
            calTimeByPlanTime(changeSet);
            // 变动工期，校验重叠
            subsectionDateTimeChanged((Date)this.getModel().getValue("subsubplanenddate", changeSet.getRowIndex()),
                    changeSet.getRowIndex(),false,name);
            // The overlap check above uses the end just recomputed and passes "subplantime" as the
            // name, so the start-before-end test is skipped and its result ignored, though it can
            // still move the next row's start.
            DynamicObjectCollection subsectionentry = this.getModel().getEntryEntity("subsectionentry");
            // Editing the second-to-last row rebalances the last one to plantime minus the
            // durations of rows 0 through the edited row. For example, plantime 10 with row 0 = 4
            // and row 1 edited to 5 gives row 2 = 1. That setValue fires propertyChanged again and
            // recomputes row 2's end. Nothing is set when the remainder is not positive.
            if(subsectionentry.size() >= 2 && changeSet.getRowIndex() == subsectionentry.size() - 2)
            {
                BigDecimal subplanTime = (BigDecimal)this.getModel().getValue("plantime");
                for (int i = 0; i <= changeSet.getRowIndex();i++) {
                    subplanTime = subplanTime.subtract((BigDecimal)this.getModel().getValue("subplantime", i));
                }
                if(subplanTime.doubleValue() > 0d) {
                    this.getModel().setValue("subplantime", subplanTime, changeSet.getRowIndex() + 1);
                }
            }
        }
    }

    /**
     * 计划结束时间变化，计算计划工期
     */
    protected void calPlanTime(ChangeData changeSet){
        // Dates are read from the changed row; the duration is written only when both exist.
        DynamicObject rowObject = changeSet.getDataEntity();
        Date planStartDate = rowObject.getDate("subplanstartdate");
        Date planEndDate = rowObject.getDate("subsubplanenddate");
        // Wrapping setValue in beginInit/endInit keeps the computed duration from firing
        // propertyChanged and recomputing the end again.
        this.getModel().beginInit();
        if (planStartDate != null && planEndDate != null) {
            BigDecimal planTime = this.calPeriond(planStartDate, planEndDate);
            //设置计划工期
            this.getModel().setValue("subplantime", planTime, changeSet.getRowIndex());
        }
        this.getModel().endInit();
        this.getView().updateView("subsectionentry");
    }

    /**
     * 计划工期变化，计算计划结束时间
     */
    protected void calTimeByPlanTime(ChangeData changeSet){
        // A null start or duration is passed on to calPlanEndTime unchanged.
        DynamicObject rowObject = changeSet.getDataEntity();
        Date planStartDate = rowObject.getDate("subplanstartdate");
        BigDecimal planTime = rowObject.getBigDecimal("subplantime");

        // The same init bracketing keeps writing the end from triggering the end-date linkage,
        // which would recompute the duration.
        this.getModel().beginInit();
        this.getModel().setValue("subsubplanenddate", calPlanEndTime(planStartDate, planTime), changeSet.getRowIndex());
        this.getModel().endInit();
        this.getView().updateView("subsectionentry");
    }

    /**
     * 通过开始时间和工期计算结束时间
     */
    protected Date calPlanEndTime(Date planStartDate, BigDecimal planTime){
        // 获取外部参数的项目编号
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The primary result comes from DateCalUtils.calEndTime with the projectnum custom
        // parameter, start, duration and header duration unit.
        String projectNum = (String) showParameter.getCustomParam("projectnum");
        //获取工期单位
        DynamicObject timeunit = (DynamicObject) this.getModel()
                .getValue("durationunit");
        //计算计划结束时间
        Date planEndTime = DateCalUtils.calEndTime(projectNum,planStartDate,planTime,timeunit);
        // 非空非零校验
        if (planStartDate != null && planTime.compareTo(BigDecimal.ZERO) > 0) {
            // The fallback applies only with a non-null start, positive duration and a duration
            // unit; otherwise the DateCalUtils result, possibly null, is returned as is.
            if (planEndTime == null && timeunit != null) {
                // 项目能力得到的计划结束时间为空,则使用老版本的算法(不比对日历和自然周)计算
                planEndTime = TimeUnitUtils.calEndDate(timeunit.getString("number"), planStartDate, planTime);
            }
        }
        return planEndTime;
    }

    private BigDecimal calPeriond(Date startdate,Date finshdate){
        //获取工期单位
        DynamicObject timeunit = (DynamicObject) this.getModel().getValue("durationunit");
        // 获取外部参数的项目编号
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String projectNum = (String) showParameter.getCustomParam("projectnum");
        // Uses the same projectnum parameter and duration unit as calPlanEndTime, so duration and
        // end are computed on one basis.
        BigDecimal period = DateCalUtils.calPeriond(projectNum,startdate,finshdate,timeunit);

        return period;
    }



    @Override
    public void click(EventObject evt) {
        Control con = (Control) evt.getSource();
        // The key is lower-cased before comparison with the key registered in registerListener.
        String srcCtrlKey = con.getKey().toLowerCase();
        if("btncancel".equals(srcCtrlKey)){
            //传递分段界面是否为空的信息
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("subsectionentry");
            // The parent receives "empty" or "notEmpty" depending on whether any subsection row
            // remains, and the form then closes without saving.
            this.getView().returnDataToParent(dynamicObjects.isEmpty() ? "empty" : "notEmpty");
            this.getView().close();
        }
    }

    /**
     * 计划开始时间和计划完成时间的控制
     * 约束来源于项目的日历
     * 提供日历的起止日期
     */
    private void setCalValid() {
        // 获取外部参数的项目编号
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String projectNum = (String) showParameter.getCustomParam("projectnum");
        // Without the projectnum parameter, no calendar bounds are applied.
        if (projectNum == null) {
            return;
        }
        DynamicObject pj = BusinessDataServiceHelper.loadSingle("pmpd_project","number,pjcale",
                new QFilter[]{new QFilter("number", "=", projectNum)});
        DynamicObject pjcale = (DynamicObject) pj.get("pjcale");
        if(pjcale == null){
            return;
        }
        Object pjcaleId= pjcale.get("id");
        // The calendar record is read from cache with only its start and end dates.
        DynamicObject calendarObj = BusinessDataServiceHelper.loadSingleFromCache("mpdm_calendar",
                "startdate,enddate",new QFilter[]{new QFilter("id", "=",pjcaleId)});
        Date startdate =(Date) calendarObj.get("startdate");
        Date enddate =(Date)calendarObj.get("enddate");


        //分段
        DateTimeEdit planstartdate = this.getControl("subplanstartdate");
        // Both subsection date pickers and the baseplan start and end pickers are limited to the
        // calendar range; afterBindData later raises the subsection minimum to the header planned
        // start.
        planstartdate.setMinDate(startdate);
        planstartdate.setMaxDate(enddate);
        DateTimeEdit planenddate = this.getControl("subsubplanenddate");
        planenddate.setMinDate(startdate);
        planenddate.setMaxDate(enddate);

        DateTimeEdit actualstartdate = this.getControl("baseplanstartdate");
        actualstartdate.setMinDate(startdate);
        actualstartdate.setMaxDate(enddate);
        DateTimeEdit actualenddate = this.getControl("baseplanenddate");
        actualenddate.setMinDate(startdate);
        actualenddate.setMaxDate(enddate);

    }

}
