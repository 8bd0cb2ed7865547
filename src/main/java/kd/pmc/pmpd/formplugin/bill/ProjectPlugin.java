/*
 * Drives the project bill form: it fills defaults on creation, keeps plan and actual durations in
 * step with the project calendar, and restricts date pickers to the calendar range. It also opens
 * filtered pickers for sales contracts, sales orders and demand-source bills and writes the picked
 * row back through closedCallBack. On submit it asks the user about dates that fall on calendar
 * rest days. Two page-cache flags, isDealed and isDealed1, carry state between checkExpDate, the
 * confirm callback and the re-invoked submit. Many handlers assume a project calendar (pjcale) and
 * a creating organization are set, and read both from the model on every call.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.common.util.DateTimeFieldUtils;
import kd.pmc.pmpd.common.util.TimeUnitUtils;

public class ProjectPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(ProjectPlugin.class);

    /**
     * Cloud, app and service names passed to DispatchServiceHelper.invokeBizService when asking
     * whether the project already has cost objects.
     */
    private static final String COST_OBJECT_CLOUD_ID = "macc";
    private static final String COST_OBJECT_APP_ID = "cad";
    private static final String COST_OBJECT_SERVICE_NAME = "CostObjectService";
    /**
     * Used in two ways: compared with the bill's status to decide whether the finance tab may be
     * locked, and passed as the second argument to every CalendarHelper call.
     */
    private static final String STATUS_SAVE = "A";

    /**
     * Half a day in milliseconds (43,200,000), subtracted from a period for each half-working
     * calendar entry in daysBetween.
     */
    public static final BigDecimal HAFL_DAY = BigDecimal.valueOf(12 * 60 * 60 * 1000);
    /**
     * One day in milliseconds (86,400,000); the int product fits without overflow before widening
     * to BigDecimal.
     */
    public static final BigDecimal ONE_DAY = BigDecimal.valueOf(24 * 60 * 60 * 1000);
    public static final String SALCONTRACT_ENTITY = "conm_salcontract";
    public static final String SALORDER_ENTITY = "sm_salorder";

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Loaded bills get their plan and actual date pickers bounded by the stored calendar's
        // start and end dates.
        setCalValid();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object pjOrg = this.getModel().getValue("createorg");
        if (Objects.nonNull(pjOrg)) {
            DynamicObject orgObj = (DynamicObject) pjOrg;
            // Takes the first calendar id the returned set's iterator yields; if the set is empty
            // or null, pjcale stays unset.
            Set<Long> calendarIdSet = CalendarHelper
                    .getCalendarIdSet((Long) orgObj.getPkValue(), STATUS_SAVE, "C");
            if (Objects.nonNull(calendarIdSet)) {
                Iterator<Long> iterator = calendarIdSet.iterator();
                if (iterator.hasNext()) {
                    Long next = iterator.next();
                    this.getModel().setValue("pjcale", next);
                }
            }
            // The creating org becomes the accounting org only when it is flagged for accounting
            // and no accounting org is already set.
            if (orgObj.getBoolean("fisaccounting") && this.getModel().getValue("accountorg") == null){
                this.getModel().setValue("accountorg", orgObj.getPkValue());
            }
        }
        String formId = this.getView().getFormShowParameter().getFormId();
        // A form shown under the pmpd_fixproject form id always starts with project type "B".
        if (StringUtils.equals("pmpd_fixproject",formId)){
            this.getModel().setValue("projecttype","B");
        }
        // A new bill always gets the six default hour-type rows; afterBindData only adds them
        // again when the hour entry is empty.
        setWorkTimeTab();
    }

    /**
     * Copies accounting org, currency, exchange-rate table, carry-over methods and exchange type
     * from the first bd_projectcalcrule found for the chosen project type with bill status "C".
     * When there is no type or no such rule, only exchangetype is reset to "0"; the other finance
     * fields keep their values.
     */
    private void setFinanceInfoByPjtype() {
        DynamicObject pjtype = (DynamicObject) this.getModel().getValue("pjtype");
        if (pjtype == null) {
           this.getModel().setValue("exchangetype","0");
            return;
        }
        QFilter filter = new QFilter("projectkind", "=", pjtype.getPkValue());
        filter.and("billstatus","=","C");
        DynamicObject pjAccountRule = QueryServiceHelper.queryOne("bd_projectcalcrule",
                "id,org,currency,exratetable,costcarryovermode,feecarryovermode,exchangetype",
                filter.toArray());
        if (pjAccountRule != null) {
            this.getModel().setValue("accountorg", pjAccountRule.getLong("org"));
            this.getModel().setValue("currency", pjAccountRule.getLong("currency"));
            this.getModel().setValue("exratetable", pjAccountRule.getLong("exratetable"));
            this.getModel().setValue("costcarrymethod", pjAccountRule.getString("costcarryovermode"));
            this.getModel().setValue("feecarrymethod", pjAccountRule.getString("feecarryovermode"));
            this.getModel().setValue("exchangetype", pjAccountRule.getString("exchangetype"));
        } else {
            this.getModel().setValue("exchangetype","0");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these three text fields are caught in beforeClick and open custom list
        // pickers, not the fields' normal editors.
        TextEdit saleconstractno = this.getControl("saleconstractno");
        saleconstractno.addClickListener(this);
        TextEdit saleorderno = this.getControl("saleorderno");
        saleorderno.addClickListener(this);
        TextEdit demandBillNo = this.getControl("demandbillno");
        demandBillNo.addClickListener(this);
        // The file-scheme basedata field goes through beforeF7Select so its list can be filtered
        // by customer.
        BasedataEdit fileScheme = this.getControl("filescheme");
        fileScheme.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals("saleconstractno", key)) {
            showContractF7();
        } else if (StringUtils.equals("saleorderno", key)) {
            showSaleOrderF7();
        } else if (StringUtils.equals("demandbillno", key)) {
            showDemandBillF7();
        }
    }

    /**
     * The demand bill picker depends on the selected row's source type: "A" opens a sales contract
     * list and "B" opens a sales order list. Any other value does nothing. The action id passed on
     * carries the "demandsourceentry:" prefix so closedCallBack can tell these picks apart from
     * the header pickers.
     */
    private void showDemandBillF7() {
        int rowIndex = getSelectEntryRowIndex();
        Object demandsourcetypeObj = this.getModel().getValue("demandsourcetype",rowIndex);
        if (demandsourcetypeObj == null) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "请选择需求来源类型。","ProjectPlugin_21","mmc-fmm-formplugin",new Object[0]));
            return;
        }
        String demandSourceType = (String)demandsourcetypeObj;
        switch (demandSourceType) {
            case "A":showContractF7DamandSource("demandsourceentry:saleconstractno");
            break;
            case "B":showSaleOrderF7DamandSource("demandsourceentry:saleorderno");
            break;
            default:break;
        }
    }
    
    /**
     * Returns the first selected row of the demand-source grid, or -1 when no row is selected.
     */
    private int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("demandsourceentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
        if (selectedRows.isEmpty()) {
            return;
        }

        ListSelectedRow listSelectedRow = selectedRows.get(0);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        int damandEntryRowIndex = this.getModel().getEntryCurrentRowIndex("demandsourceentry");
        if (StringUtils.equals("saleconstractno", actionId)) {
            this.getModel().setValue("saleconstract", listSelectedRow.getPrimaryKeyValue(), rowIndex);
            this.getModel().setValue("saleconstractno", listSelectedRow.getNumber(), rowIndex);
            this.getModel().setValue("saleconstractname", listSelectedRow.getName(), rowIndex);
        } else if (StringUtils.equals("saleorderno", actionId)) {
            this.getModel().setValue("saleorder", listSelectedRow.getPrimaryKeyValue(), rowIndex);
            this.getModel().setValue("saleorderno", listSelectedRow.getNumber(), rowIndex);
        } else if (isDemandSourceAction(actionId)) {
            handleDemandSourceSelection(listSelectedRow, actionId, damandEntryRowIndex);
        }
    }

    /**
     * Matches only the two action ids built by showDemandBillF7, that is "demandsourceentry:"
     * followed by saleconstractno or saleorderno.
     */
    private boolean isDemandSourceAction(String actionId) {
        String demandSourcePrefix = "demandsourceentry:";
        return StringUtils.equals(demandSourcePrefix + "saleconstractno", actionId)
                || StringUtils.equals(demandSourcePrefix + "saleorderno", actionId);
    }

    /**
     * Writes the picked bill's id, number and name into the demand row, then reads the bill itself
     * to fill in the customer. For a sales order the name field is overwritten with the order's
     * comment field. A customer id of null or 0 leaves demandcustomer unchanged.
     */
    private void handleDemandSourceSelection(ListSelectedRow listSelectedRow, String actionId, int rowIndex) {
        this.getModel().setValue("demandsourcebillid", listSelectedRow.getPrimaryKeyValue(), rowIndex);
        this.getModel().setValue("demandbillno", listSelectedRow.getNumber(), rowIndex);
        this.getModel().setValue("demandbillname", listSelectedRow.getName(), rowIndex);

        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
        if (primaryKeyValue != null) {
            String entity = determineEntityByActionId(actionId);
            boolean isSalOrder = SALORDER_ENTITY.equals(entity);

            String selectFields = isSalOrder ? "customer,comment" : "customer";
            DynamicObject billData = QueryServiceHelper.queryOne(entity,
                    selectFields,
                    new QFilter[]{new QFilter("id", "=", primaryKeyValue)});

            if (billData != null) {
                if (isSalOrder) {
                    this.getModel().setValue("demandbillname",
                            billData.getString("comment"), rowIndex);
                }
                // The customer column is read as a Long id because queryOne returns plain field
                // values, not a loaded basedata object; the customer object is then loaded from
                // cache for the basedata field.
                Long customId = (Long) billData.get("customer");
                if (customId != null && customId != 0) {
                    DynamicObject customer = BusinessDataServiceHelper
                            .loadSingleFromCache(customId, "bd_customer");
                    this.getModel().setValue("demandcustomer", customer, rowIndex);
                }
            }
        }
    }

    /**
     * Any action id other than the demand sales-order one, the contract one included, maps to the
     * sales contract entity.
     */
    private String determineEntityByActionId(String actionId) {
        String demandSourcePrefix = "demandsourceentry:";
        if (StringUtils.equals(demandSourcePrefix + "saleorderno", actionId)) {
            return SALORDER_ENTITY;
        }
        return SALCONTRACT_ENTITY;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        FormOperate operate = (FormOperate) evt.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
                save(evt);
                break;
            case "submit":
                checkExpDate(evt);
                break;
            case "unsubmit":
                // Clears the submit-confirmation flag so a later submit runs the rest-day check
                // again from the start.
                this.getView().getPageCache().remove("isDealed");
                break;
            case "delete":
                delete(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied project starts with both of these entries empty, so the copy brings over none
        // of the original's rows in them.
        getModel().deleteEntryData("entryentity");
        getModel().deleteEntryData("entryentity1");
        setCalValid();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        calculatePeriod(); // 计划开始,完成时间变更导致计划工期变更
        // Resets the dirty flag after calculatePeriod writes estperiod and realperiod, so opening
        // a bill does not count as an edit.
        getModel().setDataChanged(false);
        initDateTimeFields();
        // The source bill type is read from row 0; when it is the resource plan bill, the org,
        // plan dates, time unit and estimated period are locked, as is the customer on row 0.
        Object sourcebilltype = getModel().getValue("sourcebilltype", 0);
        if (sourcebilltype != null) {
            DynamicObject billType = (DynamicObject) sourcebilltype;
            boolean isPlan = StringUtils.equals("pmpd_resourceplan", billType.getString("number"));
            getView().setEnable(!isPlan, "createorg", "expstartdate", "expfinshdate", "timeunit",
                    "estperiod");
            getView().setEnable(!isPlan, 0, "entrycustomer");
        }
        int entryentity_hour = getModel().getEntryRowCount("entryentity_hour");
        if (entryentity_hour == 0) {
            setWorkTimeTab();
        }
        setSupEndDate();
        fillColor(true);
        lockFinanceInfoIfCostObjectExists();
    }

    /**
     * Submit-time check that warns when the planned start or finish date falls on a calendar day
     * of type "3" or "4". It cancels the operation and shows a Yes/No/Cancel prompt, and
     * confirmCallBack re-invokes submit. When both dates are rest days, the flags make the start
     * prompt show first and the finish prompt show on the next pass. For example, with both dates
     * on rest days: the first pass prompts for the start and stores isDealed1. After Yes, isDealed
     * is set, the start is skipped and the finish prompt shows, and isDealed1 is removed. After a
     * second Yes, the early return lets submit go through.
     */
    private void checkExpDate(BeforeDoOperationEventArgs evt) {
        String isDealed = getView().getPageCache().get("isDealed");
        String isDealed1 = getView().getPageCache().get("isDealed1");
        if ("true".equals(isDealed) && isDealed1 == null)
            return; // 如果已经提交过一次，就不必再判断
        Date expstartdate = (Date) getModel().getValue("expstartdate");
        Date expfinshdate = (Date) getModel().getValue("expfinshdate");
        DynamicObject pjcale = (DynamicObject) getModel().getValue("pjcale");

        // Without a calendar or either planned date, no rest-day check is made and submit goes
        // ahead.
        if (pjcale == null || expstartdate == null || expfinshdate == null)
            return;
        DynamicObject org = (DynamicObject) this.getModel().getValue("createorg");
        Long id = (Long) org.get("id");
        Long pjcaleId = (Long) pjcale.get("id");
        String startDateType =
                CalendarHelper.getWorkDateType(id, STATUS_SAVE, "C", pjcaleId, expstartdate);
        String finshDateType =
                CalendarHelper.getWorkDateType(id, STATUS_SAVE, "C", pjcaleId, expfinshdate);
        Date firstStartWorkDate = null;
        boolean startRestDate = false;
        boolean endRestDate = false;
        // Both date types must be known before either date counts as a rest day; if either lookup
        // returns null, no prompt is shown.
        if (startDateType != null && finshDateType != null) {
            startRestDate = (startDateType.equals("4") || startDateType.equals("3"));
            endRestDate = (finshDateType.equals("4") || finshDateType.equals("3"));
        }
        if ("true".equals(isDealed)) {
            startRestDate = false; // 如果已经提交过一次，就不必再判断开始日期
        }
        if (startRestDate) { // 不在工作日要提示
            firstStartWorkDate =
                    CalendarHelper.getFirstWorkDate(id, STATUS_SAVE, "C", pjcaleId, expstartdate,
                            true);
        }
        Date firstFinishWorkDate = null; // 完成日期
        if (endRestDate) { // 不在工作日要提示
            firstFinishWorkDate =
                    CalendarHelper.getFirstWorkDate(id, STATUS_SAVE, "C", pjcaleId, expfinshdate,
                            true);
        }
        if (startRestDate || endRestDate) {
            evt.setCancel(true);
            // If no working day can be found after the rest day, the prompt's custom value falls
            // back to the entered date so that toString below never sees null.
            if (startRestDate && firstStartWorkDate == null) {
                firstStartWorkDate = expstartdate;
            }
            if (endRestDate && firstFinishWorkDate == null) {
                firstFinishWorkDate = expfinshdate;
            }
            String tips = ResManager.loadKDString(
                    "选择“是”，使用当前输入日期继续提交；\r\n选择“否”，使用下一个工作日提交。",
                    "ProjectPlugin_17", "mmc-fmm-formplugin", new Object[0]);
            if (startRestDate && isDealed1 == null) { // 开始日期、完成日期都不在工作日，第一个日期只操作一次
                ConfirmCallBackListener startExceed = new ConfirmCallBackListener("isStartExceed", this);
                getView().showConfirm(
                        ResManager.loadKDString("计划开始日期不在日历工作日，是否按当前日期继续提交？",
                                "ProjectPlugin_18", "mmc-fmm-formplugin", new Object[0]),
                        tips, MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, startExceed, null,
                        firstStartWorkDate.toString());
            } else if (endRestDate) {
                ConfirmCallBackListener endExceed = new ConfirmCallBackListener("isEndExceed", this);
                getView().showConfirm(
                        ResManager.loadKDString("计划完成日期不在日历工作日，是否按当前日期继续提交？",
                                "ProjectPlugin_19", "mmc-fmm-formplugin", new Object[0]),
                        tips, MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, endExceed, null,
                        firstFinishWorkDate.toString());
            }
            // isDealed1 marks that a second prompt, for the finish date, is still to come; it is
            // cleared whenever at most one date needed a prompt.
            if (startRestDate && endRestDate) {
                getView().getPageCache().put("isDealed1", "true");
            } else {
                getView().getPageCache().remove("isDealed1");
            }
        }
    }

    /**
     * 提交给出的提示的回调方法
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Assumes a calendar is set, which checkExpDate ensured before showing the prompt; the
        // calendar's range is used to decide whether the suggested date may be applied.
        DynamicObject pjcale = (DynamicObject) getModel().getValue("pjcale");
        Date startdate = (Date) pjcale.get("startdate");
        Date enddate = (Date) pjcale.get("enddate");
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // No takes the suggested working date from the prompt, Yes keeps the entered date, and
        // Cancel does nothing, so the submit cancelled earlier stays cancelled.
        if ("isStartExceed".equals(callBackId) || "isEndExceed".equals(callBackId)) {
            if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                String customValue = messageBoxClosedEvent.getCustomVaule();
                Date firstStartWorkDate = null;
                Date firstFinishWorkDate = null;
                // This pattern, with an English locale, matches Date.toString() output, the form
                // in which checkExpDate passed the suggested date.
                SimpleDateFormat fmt =
                        new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
                try {
                    if ("isStartExceed".equals(callBackId)) {
                        firstStartWorkDate = fmt.parse(customValue);
                    } else if ("isEndExceed".equals(callBackId)) {
                        firstFinishWorkDate = fmt.parse(customValue);
                    }
                } catch (ParseException e) {
                    getView().showErrorNotification(e.getMessage());
                }
                if (firstStartWorkDate != null) {
                    if (isIllegalDate(startdate, enddate, firstStartWorkDate)) {
                        getView().getPageCache().put("isDealed", "true");
                    } else {
                        getModel().setValue("expstartdate", firstStartWorkDate);
                    }
                }
                if (firstFinishWorkDate != null) {
                    getView().getPageCache().put("isDealed", "true");
                    if (!isIllegalDate(startdate,enddate,firstFinishWorkDate)) {
                        getModel().setValue("expfinshdate", firstFinishWorkDate);
                    }
                }
                // Submit is re-run at once while isDealed is still in the cache, so the nested
                // checkExpDate sees it; the flag is removed after that call returns.
                getView().invokeOperation("submit");
                getView().getPageCache().remove("isDealed");
            } else if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                getView().getPageCache().put("isDealed", "true");
                getView().invokeOperation("submit");
                getView().getPageCache().remove("isDealed");
            }
        }
    }

    /**
     * 判断日期是否超出日历范围
     */
    private boolean isIllegalDate(Date startDate, Date endDate, Date date) {
        // True when the date is before the calendar start or after the calendar end; both bounds
        // count as inside the range.
        return startDate.compareTo(date) > 0
                || endDate.compareTo(date) < 0;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        FormOperate operate = (FormOperate) evt.getSource();
        String operateKey = operate.getOperateKey();
        // A successful delete closes the form; a successful save or submit refreshes it so it
        // shows the persisted state.
        switch (operateKey) {
            case "delete":
                if (evt.getOperationResult().isSuccess()) {
                    getView().close();
                }
                break;
            case "save":
            case "submit":
                if (evt.getOperationResult().isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Delete passes the creating org under the "createOrg" variable, while save uses "useOrgID".
     */
    private void delete(BeforeDoOperationEventArgs evt) {
        updateUseOrg(evt, "createOrg");
    }

    private void save(BeforeDoOperationEventArgs evt) {
        updateUseOrg(evt, "useOrgID");
    }

    /**
     * 先检查createorg字段是否有值，有再处理
     */
    private void updateUseOrg(BeforeDoOperationEventArgs evt, String key) {
        // The variable is written only when a creating org is set and the operation has no
        // useOrgID yet, so a value already supplied by the caller is kept.
        FormOperate operate = (FormOperate) evt.getSource();
        OperateOption opt = operate.getOption();
        DynamicObject createOrgObj = (DynamicObject) this.getModel().getValue("createorg");
        String curUseOrgID = opt.getVariableValue("useOrgID", "");
        if (StringUtils.isNotBlank(createOrgObj) && StringUtils.isEmpty(curUseOrgID)) {
            opt.setVariableValue(key, String.valueOf(createOrgObj.getPkValue()));
            operate.setOption(opt);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Before closing, the business-changed flags are cleared on fields this plugin fills
        // itself, so these values are not counted as unsaved changes.
        super.beforeClosed(e);

        IDataModel dm = this.getModel();
        // A view without a data model has nothing to reset.
        if (dm == null) {
            return;
        }

        // 去除树形的字段改变状态
        int ordinal = dm.getProperty("fullname").getOrdinal();
        dm.getDataEntity().getDataEntityState().setBizChanged(ordinal, false);

        ordinal = dm.getProperty("longnumber").getOrdinal();
        dm.getDataEntity().getDataEntityState().setBizChanged(ordinal, false);

        ordinal = dm.getProperty("level").getOrdinal();
        dm.getDataEntity().getDataEntityState().setBizChanged(ordinal, false);

        // 工时工作表幂等
        DynamicObjectCollection entryentity_hour =
                dm.getDataEntity(true).getDynamicObjectCollection("entryentity_hour");
        ordinal = entryentity_hour.getDynamicObjectType().getProperty("hourtype").getOrdinal();
        for (DynamicObject entry : entryentity_hour) {
            entry.getDataEntityState().setBizChanged(ordinal, false);
        }

        // 项目销售合同号
        DynamicObjectCollection entryentity =
                dm.getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {
            ordinal = entryentity.getDynamicObjectType().getProperty("saleconstract").getOrdinal();
            entry.getDataEntityState().setBizChanged(ordinal, false);
            ordinal = entryentity.getDynamicObjectType().getProperty("saleorder").getOrdinal();
            entry.getDataEntityState().setBizChanged(ordinal, false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (propertyName.equals("createorg")) { // 组织改变找到对应的日历
            Object pjOrg = this.getModel().getValue("createorg");
            if (Objects.nonNull(pjOrg)) {
                DynamicObject orgObj = (DynamicObject) pjOrg;
                // The org's calendar is chosen here by querying mpdm_calendar for isfault = true;
                // when none is found the current pjcale is kept.
                QFilter orgQF = new QFilter("createorg", "=", orgObj.getPkValue());
                QFilter isdfQF = new QFilter("isfault", "=", Boolean.TRUE);
                DynamicObject cldObj = QueryServiceHelper.queryOne("mpdm_calendar", "id",
                        new QFilter[] {orgQF, isdfQF});
                if (Objects.nonNull(cldObj)) {
                    this.getModel().setValue("pjcale", cldObj.getLong("id"));
                }
            }
        } else if (propertyName.equals("pjcale")) { // 项目日历改变重新设置计划开始、计划完成日期的可行范围
            // A new calendar first re-bounds the date pickers, then recomputes periods against it,
            // then warns if the existing planned dates fall outside its range.
            setCalValid();
            calculatePeriod();
            validTime();
        } else if (propertyName.equals("expstartdate") || propertyName.equals("timeunit")) {
            calculatePeriod();
        } else if (propertyName.equals("expfinshdate") || propertyName.equals("realstartdate")
                || propertyName.equals("realfinshdate") || propertyName.equals("timeunit")) {
            calculatePeriod();
        } else if (propertyName.equals("jobcodepreincre")) {
            // An emptied jobcodepreincre is replaced by 0, so the field is never left null.
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            if (newValue == null) {
                getModel().setValue("jobcodepreincre", 0);
            }
        } else if (StringUtils.equals("difsupbegindate", propertyName)) { // 首个定位纠偏基准开始时间
            setSupEndDate();
        } else if (StringUtils.equals("difsupenddate", propertyName)) { //首个纠偏基准完成日期
            setSupEndDate();
        } else if (StringUtils.equals("labelcolor", propertyName)) { // 标记背景颜色
            fillColor(false);
        } else if (StringUtils.equals("demandsourcetype", propertyName)){
            ChangeData cd = e.getChangeSet()[0];
            Object oldValueObj = cd.getOldValue();
            Object newValueObj = cd.getNewValue();
            int rowIndex = cd.getRowIndex();
            // 情况1：新值为空 → 清空数据
            // 情况2：值从非空变化 → 值真的变了 → 清空数据
            if(StringUtils.isBlank(newValueObj)
                    || (null != oldValueObj
                    && !StringUtils.equals(newValueObj.toString(), oldValueObj.toString()))){
                // 清空
                this.getModel().setValue("demandsourcebillid", 0L, rowIndex);
                this.getModel().setValue("demandbillno", "", rowIndex);
                this.getModel().setValue("demandbillname", "", rowIndex);
                this.getModel().setValue("demandcustomer", null, rowIndex);
            }
        } else if (StringUtils.equals("demandbillno", propertyName)){
            ChangeData cd = e.getChangeSet()[0];
            Object newValueObj = cd.getNewValue();
            int rowIndex = cd.getRowIndex();
            // Clearing the bill number also clears the id, name and customer of that row, so no
            // stale link remains.
            if(StringUtils.isBlank(newValueObj)){
                // 清空
                this.getModel().setValue("demandsourcebillid", 0L, rowIndex);
                this.getModel().setValue("demandbillname", "", rowIndex);
                this.getModel().setValue("demandcustomer", null, rowIndex);
            }
        } else if (StringUtils.equals("pjtype", propertyName)) {
            setFinanceInfoByPjtype();
        }
    }

    /**
     * Keeps the two correction base dates ordered by bounding each picker with the other's value:
     * the end cannot be set before the begin and the begin cannot be set after the end. When
     * neither date is set, no bound is applied.
     */
    private void setSupEndDate() {
        Date supbegindate = (Date) this.getModel().getValue("difsupbegindate");
        Date supenddate = (Date) this.getModel().getValue("difsupenddate");
        if (supbegindate != null && supenddate != null) {
            DateTimeEdit endDateEdit = (DateTimeEdit) this.getControl("difsupenddate");
            endDateEdit.setMinDate(supbegindate);
            DateTimeEdit beginDateEdit = (DateTimeEdit) this.getControl("difsupbegindate");
            beginDateEdit.setMaxDate(supenddate);
        } else if (supbegindate == null && supenddate != null) {
            DateTimeEdit beginDateEdit = (DateTimeEdit) this.getControl("difsupbegindate");
            beginDateEdit.setMaxDate(supenddate);
        } else if (supbegindate != null && supenddate == null) {
            DateTimeEdit endDateEdit = (DateTimeEdit) this.getControl("difsupenddate");
            endDateEdit.setMinDate(supbegindate);
        }
    }

    /**
     * Limits the four plan and actual date pickers to the calendar's start and end dates. Without
     * a calendar the bounds already on the pickers are left as they are.
     */
    private void setCalValid() {
        DynamicObject pjcale = (DynamicObject) getModel().getValue("pjcale");
        if (pjcale != null) {
            Date startdate = (Date) pjcale.get("startdate");
            Date enddate = (Date) pjcale.get("enddate");
            DateTimeEdit expstartdate = (DateTimeEdit) this.getControl("expstartdate");
            expstartdate.setMinDate(startdate);
            expstartdate.setMaxDate(enddate);
            DateTimeEdit expfinshdate = (DateTimeEdit) this.getControl("expfinshdate");
            expfinshdate.setMinDate(startdate);
            expfinshdate.setMaxDate(enddate);
            DateTimeEdit realstartdate = (DateTimeEdit) this.getControl("realstartdate");
            realstartdate.setMinDate(startdate);
            realstartdate.setMaxDate(enddate);
            DateTimeEdit realfinshdate = (DateTimeEdit) this.getControl("realfinshdate");
            realfinshdate.setMinDate(startdate);
            realfinshdate.setMaxDate(enddate);
        }
    }

    /**
     * Writes estperiod from the planned dates and realperiod from the actual dates through
     * daysBetween; a missing date on either side sets that period to zero.
     */
    private void calculatePeriod() {
        Date expstartdate = (Date) getModel().getValue("expstartdate");
        Date expfinshdate = (Date) getModel().getValue("expfinshdate");
        Date realstartdate = (Date) getModel().getValue("realstartdate");
        Date realfinshdate = (Date) getModel().getValue("realfinshdate");

        if (expstartdate != null && expfinshdate != null) {
            BigDecimal estperiod = daysBetween(expstartdate, expfinshdate);
            getModel().setValue("estperiod", estperiod);
        } else {
            getModel().setValue("estperiod", BigDecimal.ZERO);
        }

        if (realstartdate != null && realfinshdate != null) {
            BigDecimal realperiod = daysBetween(realstartdate, realfinshdate);
            getModel().setValue("realperiod", realperiod);
        } else {
            getModel().setValue("realperiod", BigDecimal.ZERO);
        }
    }

    /**
     * Returns the length of start..finish in the current time unit. Without a calendar,
     * TimeUnitUtils.calPeriod gives the answer directly, or zero when there is no time unit. With
     * a calendar, both ends are first moved to the calendar's first work date, and the span is
     * scaled to milliseconds by calrate × 1000. Calendar entries of type "2" and "4" inside the
     * span are then subtracted and the result is divided back by the scale. For example, a calrate
     * of 86400 with a computed period of 1 gives 86,400,000, which equals ONE_DAY.
     */
    private BigDecimal daysBetween(Date startdate, Date finshdate) {
        DynamicObject pjcale = (DynamicObject) getModel().getValue("pjcale");
        DynamicObject timeunit = (DynamicObject) getModel().getValue("timeunit");
        BigDecimal period = BigDecimal.ZERO;
        if (pjcale == null) {
            if (timeunit != null) {
                period = TimeUnitUtils.calPeriod(timeunit.getString("number"), startdate, finshdate);
            }
            return period;
        }
        Long pjcaleId = (Long) pjcale.get("id");
        DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
        // A calendar without a creating org cannot be queried, so the period calculation stops
        // with a business exception.
        if (createorg == null)
            throw new KDBizException(ResManager.loadKDString("创建组织为空。","ProjectPlugin_20","mmc-fmm-formplugin",new Object[0]));
        BigDecimal calrate = BigDecimal.ONE;
        if (timeunit != null) {
            String timeUnitNo = timeunit.getString("number");
            Long id = (Long) createorg.get("id");
            String startDateType =
                    CalendarHelper.getWorkDateType(id, STATUS_SAVE, "C", pjcaleId, startdate);
            String finshDateType =
                    CalendarHelper.getWorkDateType(id, STATUS_SAVE, "C", pjcaleId, finshdate);
            Date firstStartdateWorkDate = CalendarHelper.getFirstWorkDate(id 
                    , STATUS_SAVE, "C", pjcaleId, startdate, true);
            startdate = (firstStartdateWorkDate == null) ? startdate : firstStartdateWorkDate;
            Date firstWorkDate = CalendarHelper.getFirstWorkDate(id, STATUS_SAVE, "C", pjcaleId, finshdate, true);
            finshdate = (firstWorkDate == null) ? finshdate : firstWorkDate;
            period = TimeUnitUtils.calPeriod(timeUnitNo, startdate, finshdate, 1); // 按天来计算
            calrate = new BigDecimal(timeunit.getLong("calrate") * 1000);
            period = period.multiply(calrate);
            // A single-day span whose start and finish both fall on type "3" or "4" days counts as
            // zero rather than one day.
            if (startDateType != null && finshDateType != null && period.compareTo(ONE_DAY) == 0
                    && (startDateType.equals("4") || startDateType.equals("3"))
                    && (finshDateType.equals("4") || finshDateType.equals("3"))) {
                period = BigDecimal.ZERO;
            }
        } else {
            return period;
        }
        // These bounds use the start and finish already moved to first work dates when a time unit
        // is set.
        BigDecimal startTime = BigDecimal.valueOf(startdate.getTime());
        BigDecimal endTime = BigDecimal.valueOf(finshdate.getTime());

        // 删除开始到结束时间之间的非周工作日
        DynamicObject calendarObj = BusinessDataServiceHelper.loadSingleFromCache("mpdm_calendar",
                "dateentry,workdate,datetype", new QFilter[] {new QFilter("id", "=", pjcaleId)});

        DynamicObjectCollection dateentry = (DynamicObjectCollection) calendarObj.get("dateentry");
        for (DynamicObject dynamicObject : dateentry) {
            Date workDate = (Date) dynamicObject.get("workdate");
            // workTime is the end of the calendar day, so a day is skipped only when it ends at or
            // before the start instant.
            BigDecimal workTime = BigDecimal.valueOf(workDate.getTime()).add(ONE_DAY);
            if (workTime.compareTo(startTime) <= 0) {
                continue;
            }
            if (dynamicObject.get("datetype").equals("2")) { // 半工作日减半天
                period = period.subtract(HAFL_DAY);
            } else if (dynamicObject.get("datetype").equals("4")) {
                period = period.subtract(ONE_DAY);
            }
            // The break comes after the subtraction, so the first day that ends after the finish
            // time is still deducted before the loop stops.
            if (workTime.compareTo(endTime) > 0) {
                break;
            }
        }
        // divide uses DECIMAL128 precision, so a quotient with no exact decimal form is rounded
        // rather than failing.
        return period.divide(calrate, MathContext.DECIMAL128);
    }

    /**
     * Appends six rows to entryentity_hour and sets hourtype on rows 0 to 5. The labels land on
     * the new rows only when the entry was empty beforehand.
     */
    private void setWorkTimeTab() { // 自定义默认工时类型
        List<String> hourTypeList = new ArrayList<>(8);
        hourTypeList.add(ResManager.loadKDString("预估工时","ProjectPlugin_10","mmc-fmm-formplugin",new Object[0]));
        hourTypeList.add(ResManager.loadKDString("实际报钟工时","ProjectPlugin_12","mmc-fmm-formplugin",new Object[0]));
        hourTypeList.add(ResManager.loadKDString("有效报钟工时","ProjectPlugin_13","mmc-fmm-formplugin",new Object[0]));
        hourTypeList.add(ResManager.loadKDString("合同工时","ProjectPlugin_14","mmc-fmm-formplugin",new Object[0]));
        hourTypeList.add(ResManager.loadKDString("额外工时","ProjectPlugin_15","mmc-fmm-formplugin",new Object[0]));
        hourTypeList.add(ResManager.loadKDString("售卖工时","ProjectPlugin_11","mmc-fmm-formplugin",new Object[0]));
        getModel().batchCreateNewEntryRow("entryentity_hour", hourTypeList.size());
        for (int i = 0; i < hourTypeList.size(); i++) {
            getModel().setValue("hourtype", hourTypeList.get(i), i);
        }
    }

    /**
     * Opens the sales contract list limited to bill status "C" and valid status "B", and to the
     * header customer when one is set. Contracts already linked on entryentity rows are left out,
     * and id 0 is skipped.
     */
    private void showContractF7() {
        ListShowParameter listShowParameter =
                ShowFormHelper.createShowListForm("conm_salcontractf7", false);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "saleconstractno"));
        QFilter filter = new QFilter("billstatus", "=", "C").and("validstatus", "=", "B");
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        filters.add(filter);
        DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");
        if (customer != null) {
            filters.add(new QFilter("customer", "=", customer.getPkValue()));
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (!entryEntity.isEmpty()) {
            Object[] pkIds =
                    entryEntity.stream().filter(dynamicObject -> dynamicObject.getLong("saleconstract") != 0)
                            .map(dynamicObject -> dynamicObject.get("saleconstract")).toArray();
            if (pkIds.length > 0) {
                filters.add(new QFilter("id", "not in", pkIds));
            }
        }
        this.getView().showForm(listShowParameter);
    }
    /**
     * Opens the contract list for a demand-source row. Besides the status and type filters, it
     * hides contracts already chosen on type "A" rows. It also hides contracts that are the source
     * of sales orders already chosen on type "B" rows, so one contract is not taken in twice.
     */
    private void showContractF7DamandSource( String actionId) {
        ListShowParameter listShowParameter =
                ShowFormHelper.createShowListForm("conm_salcontractf7", false);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        QFilter filter = new QFilter("billstatus", "=", "C").and("validstatus", "=", "B")
                .and("closestatus", "!=", "B").and("type", "=", 2444357556798244864L); // 类型为 合同
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        filters.add(filter);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("demandsourceentry");
        if (!entryEntity.isEmpty()) {
            Object[] pkIds = entryEntity.stream().filter(dynamicObject -> 
                    StringUtils.equals("A",dynamicObject.getString("demandsourcetype")))
                    .map(dynamicObject -> dynamicObject.get("demandsourcebillid")).toArray();
            if (pkIds.length > 0) {
                filters.add(new QFilter("id", "not in", pkIds));
            }
            // 先处理已经下推的销售订单
            Object[] saleOrderPkIds = entryEntity.stream().filter(dynamicObject ->
                    StringUtils.equals("B",dynamicObject.getString("demandsourcetype")))
                    .map(dynamicObject -> dynamicObject.get("demandsourcebillid")).toArray();
            // 从已选销售订单的来源分录获取源头销售合同ID
            Set<Long> pushedContractPkIds = queryPushedContractPkIds(saleOrderPkIds);
            if (pushedContractPkIds.size() > 0) {
                filters.add(new QFilter("id", "not in", pushedContractPkIds));
            }
        }
        this.getView().showForm(listShowParameter);
    }

    /**
     * Collects the source contract ids behind the given sales orders. Each row is checked again
     * for a contract source, so only those rows add ids, and the set removes duplicates. An empty
     * input skips the query and returns an empty set.
     */
    private Set<Long> queryPushedContractPkIds(Object[] saleOrderPkIds) {
        Set<Long> result = new HashSet<>(16);
        if (saleOrderPkIds.length > 0) {
            // 查询销售订单分录中来源为销售合同的源单ID
            QFilter qFilter = new QFilter("id", "in", saleOrderPkIds);
            qFilter.and("billentry.srcbillentity", "=", SALCONTRACT_ENTITY);
            // try-with-resources closes the DataSet even when reading rows throws.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("query_sm_salorder", 
                    SALORDER_ENTITY,
                    "billentry.srcbillentity,billentry.srcbillid",
                    qFilter.toArray(), null))
            {
                for (Row row : dataSet) {
                    Long srcbillid = row.getLong("billentry.srcbillid");
                    String srcbillentity = row.getString("billentry.srcbillentity");
                    if ( SALCONTRACT_ENTITY.equals(srcbillentity)) {
                        result.add(srcbillid);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Opens the sales order list limited to bill status "C", hiding orders already linked on
     * entryentity rows; id 0 is skipped.
     */
    private void showSaleOrderF7() {
        ListShowParameter listShowParameter =
                ShowFormHelper.createShowListForm("sm_salorder_f7", false);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "saleorderno"));
        QFilter filter = new QFilter("billstatus", "=", "C");
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        filters.add(filter);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (!entryEntity.isEmpty()) {
            Object[] pkIds =
                    entryEntity.stream().filter(dynamicObject -> dynamicObject.getLong("saleorder") != 0)
                            .map(dynamicObject -> dynamicObject.get("saleorder")).toArray();
            if (pkIds.length > 0) {
                filters.add(new QFilter("id", "not in", pkIds));
            }
        }
        this.getView().showForm(listShowParameter);
    }
    
    /**
     * Opens the order list for a demand-source row. It hides orders already chosen on type "B"
     * rows and orders whose source is a contract already chosen on a type "A" row. This is the
     * mirror of the rule in showContractF7DamandSource.
     */
    private void showSaleOrderF7DamandSource(String actionId) {
        ListShowParameter listShowParameter =
                ShowFormHelper.createShowListForm("sm_salorder_f7", false);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        QFilter filter = new QFilter("billstatus", "=", "C").and("closestatus", "!=", "B")
                .and("biztypeid", "=", 2444350128325150720L); //销售方式是销售
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        filters.add(filter);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("demandsourceentry");
        if (!entryEntity.isEmpty()) {
            Object[] pkIds =
                    entryEntity.stream().filter(dynamicObject -> 
                            StringUtils.equals("B",dynamicObject.getString("demandsourcetype")))
                            .map(dynamicObject -> dynamicObject.get("demandsourcebillid")).toArray();
            if (pkIds.length > 0) {
                filters.add(new QFilter("id", "not in", pkIds));
            }
            // 当前单据条目已经选择了销售合同，则销售订单的可选范围排除对应的源头销售合同在同一张单据中的已选销售订单
            Object[] contractPkIds = entryEntity.stream().filter(dynamicObject ->
                    StringUtils.equals("A",dynamicObject.getString("demandsourcetype")))
                    .map(dynamicObject -> dynamicObject.get("demandsourcebillid")).toArray();
            if (contractPkIds.length > 0) {
                Set<Long> saleOrderIdsPkIds = querySaleOrderIdsFromContractPkIds(contractPkIds);
                if (saleOrderIdsPkIds.size() > 0) {
                    filters.add(new QFilter("id", "not in", saleOrderIdsPkIds));
                }
            }
        }
        this.getView().showForm(listShowParameter);
    }

    /**
     * Returns the ids of sales orders with at least one entry sourced from the given contracts; an
     * empty input gives an empty set without querying.
     */
    private Set<Long> querySaleOrderIdsFromContractPkIds(Object[] contractPkIds) {
        Set<Long> result = new HashSet<>(16);
        if (contractPkIds.length > 0) {
            // 查询来源为这些销售合同的销售订单ID
            QFilter qFilter = new QFilter("billentry.srcbillid", "in", contractPkIds);
            qFilter.and("billentry.srcbillentity","=", SALCONTRACT_ENTITY);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("query_sm_salorder",
                    SALORDER_ENTITY, "id",
                    qFilter.toArray(), null))
            {
                for (Row row : dataSet) {
                    Long id = row.getLong("id");
                    result.add(id);
                }
            }
        }
        return result;
    }
    
    /**
     * Sends the label color to the btn_color control's "bc" metadata. During binding (init) with
     * no label nothing is sent; when the label is cleared by an edit, null is sent so the
     * control's color is cleared.
     */
    private void fillColor(boolean init) {
        DynamicObject labelColor = (DynamicObject) getModel().getValue("labelcolor");
        String color = null;
        if (labelColor == null) {
            if (init)
                return;
        } else {
            color = labelColor.getString("color");
        }
        // 动态设置按钮背景颜色
        Map<String, Object> params = new HashMap<String, Object>(2);
        params.put("bc", color);
        getView().updateControlMetadata("btn_color", params);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if (StringUtils.equals("filescheme", name)) {
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");
            QFilter qFilter = new QFilter("customer", "is null", "");
            if (customer != null) {
                qFilter = new QFilter("customer", "=", customer.getPkValue());
            }
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    /**
     * Hands the start-date and end-date field keys to
     * DateTimeFieldUtils.setDefaultMinSelectedDate, one call per group.
     */
    protected void initDateTimeFields() {
        IFormView formView = getView();
        List<String> startKeys = new ArrayList<>(8);
        startKeys.add("expstartdate");

        startKeys.add("planstartdate");
        startKeys.add("realstartdate");
        startKeys.add("preschedate");
        DateTimeFieldUtils.setDefaultMinSelectedDate(formView, startKeys);
        List<String> endKeys = new ArrayList<>(8);
        endKeys.add("expfinshdate");
        endKeys.add("planfinshdate");
        endKeys.add("realfinshdate");
        DateTimeFieldUtils.setDefaultMinSelectedDate(formView, endKeys);
    }

    /**
     * 根据当前项目是否已生成成本对象动态控制财务信息框的可编辑状态。 当项目已生成成本对象且为暂存状态时，整个 tabpageap_fin 框锁定不可编辑。
     */
    private void lockFinanceInfoIfCostObjectExists() {
        // Lookup is skipped for an unsaved bill, one whose primary key is not a Long or is 0, and
        // for any status other than STATUS_SAVE.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Object pkValue = dataEntity.getPkValue();
        if (!(pkValue instanceof Long) || (Long) pkValue == 0) {
            // 新项目未保存，无需锁定
            return;
        }
        long projectId = (Long) pkValue;
        String status = dataEntity.getString("status");
        if (!STATUS_SAVE.equals(status)) {
            // 非暂存状态，无需锁定
            return;
        }

        Set<Long> projectIdSet = Collections.singleton(projectId);
        try {
            // The service returns a map from project id to cost object ids; a non-empty set for
            // this project disables the whole finance tab.
            @SuppressWarnings("unchecked")
            Map<Long, Set<Long>> result = (Map<Long, Set<Long>>) DispatchServiceHelper.invokeBizService(
                    COST_OBJECT_CLOUD_ID, COST_OBJECT_APP_ID,
                    COST_OBJECT_SERVICE_NAME, "getCostObjectByProject",
                    new Object[] {projectIdSet});
            if (result != null && !result.isEmpty()) {
                Set<Long> costObjectIds = result.get(projectId);
                if (costObjectIds != null && !costObjectIds.isEmpty()) {
                    this.getView().setEnable(false, "tabpageap_fin");
                    log.info("lockFinanceInfoIfCostObjectExists: project[{}] has cost objects, finance fields locked",
                            projectId);
                }
            }
        } catch (Exception ex) {
            log.error("lockFinanceInfoIfCostObjectExists: failed to call CostObjectService for project[{}]",
                    projectId, ex);
        }
    }

    /**
     * Shows a notification for each planned date outside the calendar's range but changes no
     * value; submit-side validation enforces the range.
     */
    private void validTime() {
        Date expstartdate = (Date) getModel().getValue("expstartdate");
        Date expfinshdate = (Date) getModel().getValue("expfinshdate");
        DynamicObject pjcale = (DynamicObject) getModel().getValue("pjcale");
        if (pjcale != null) {
            Date startdate = (Date) pjcale.get("startdate");
            Date enddate = (Date) pjcale.get("enddate");
            if (expstartdate != null
                    && (startdate.compareTo(expstartdate) > 0 || enddate.compareTo(expstartdate) < 0)) {
                getView().showErrorNotification(ResManager.loadKDString("计划开始日期超出日历范围，修改成日历范围内方可提交。","ProjectExpTimeValidator_0","mmc-fmm-opplugin",new Object[0]));
            }
            if (expfinshdate != null
                    && (startdate.compareTo(expfinshdate) > 0 || enddate.compareTo(expfinshdate) < 0)) {
                getView().showErrorNotification(ResManager.loadKDString("计划完成日期超出日历范围，修改成日历范围内方可提交。","ProjectExpTimeValidator_1","mmc-fmm-opplugin",new Object[0]));
            }
        }
    }
}
