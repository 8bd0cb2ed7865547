/*
 * Warns before submitting pmts_task records whose planned start or end date is not a working day
 * in their project's calendar, then does the submit itself once the user confirms.
 * beforeDoOperation sends submit to checkDate, which loads the selected tasks and passes them to
 * checkWorkDate. If checkWorkDate builds any warning text, it cancels the operation and puts the
 * task primary keys into the confirm dialog's custom value, where confirmCallBack reads them back.
 * setFilter and getPermCtrlData narrow the list by version and by project responsibility.
 * filterContainerInit relabels the project filter, and DealNumberProvider cuts each displayed
 * number at its first '&'.
 */
package kd.pmc.pmts.formplugin.gantt;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class PmtsTaskListPlugin extends AbstractListPlugin {


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // A null source gives an empty key, so no date check runs.
        String key = null != op ? op.getOperateKey() : "";
        if (StringUtils.equals(key, "submit")) {
            // The check may cancel args; when it does, the submit happens later in confirmCallBack
            // instead of through the normal operation.
            checkDate(args);
        }

    }

    private void checkDate(BeforeDoOperationEventArgs args) {
        BillList billList = this.getControl("billlistap");
        // Only the primary keys of the "billlistap" selection are used, so tasks are matched by
        // primary key, not by the displayed number.
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Object> pkIds = new ArrayList<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            Object pkId = selectedRow.getPrimaryKeyValue();
            pkIds.add(pkId);
        }
        QFilter qFilters = new QFilter("id", "in", pkIds);
        // The returned map is keyed by primary key, and checkWorkDate turns those keys into the
        // confirm dialog's custom value.
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("pmts_task", "number,projectnum,planstartdate,planenddate", new QFilter[]{qFilters});

        checkWorkDate(objectDynamicObjectMap, args);

        // The refresh is invoked whether or not checkWorkDate cancelled the submit.
        this.getView().invokeOperation("refresh");

    }


    /**
     * Builds at most one warning line per task. The start date is checked first, and the end date
     * only when the start date passes. A date type of "3" or "4" from CalendarHelper raises the
     * warning. Every task's key goes into confirmId, warned or not, so confirming resubmits all
     * loaded tasks.
     */
    private void checkWorkDate(Map<Object, DynamicObject> objectDynamicObjectMap, BeforeDoOperationEventArgs args) {
        // The first pass only gathers project ids, so that all projects load in one cache query.
        List pjIdList = new ArrayList(10);
        for (Map.Entry<Object, DynamicObject> objectDynamicObjectEntry : objectDynamicObjectMap.entrySet()) {
            DynamicObject value = objectDynamicObjectEntry.getValue();
            DynamicObject pjnum = (DynamicObject) value.get("projectnum");
            Object pjId = pjnum.get("id");
            pjIdList.add(pjId);
        }
        Map<Object, DynamicObject> pjMap = BusinessDataServiceHelper.loadFromCache("pmpd_project", new QFilter[]{new QFilter("id", "in", pjIdList)});
        StringBuilder subMes = new StringBuilder();
        StringBuilder confirmId = new StringBuilder();
        for (Map.Entry<Object, DynamicObject> objectDynamicObjectEntry : objectDynamicObjectMap.entrySet()) {
            DynamicObject value = objectDynamicObjectEntry.getValue();
            Date expstartdate = (Date) value.get("planstartdate");
            Date expfinshdate = (Date) value.get("planenddate");
            DynamicObject pjnum = (DynamicObject) value.get("projectnum");
            Object pjId = pjnum.get("id");
            DynamicObject project = pjMap.get(pjId);
            DynamicObject pjcale = (DynamicObject) project.get("pjcale");
            DynamicObject createorg = (DynamicObject) project.get("createorg");
            // A project with no creating org throws a business exception, which stops the whole
            // submit, even for tasks that lack a calendar or dates.
            if (createorg != null) {
                // A missing calendar or a missing date skips the calendar lookup and adds no
                // warning, but the task key is still collected below.
                if (null != pjcale && null != expstartdate && null != expfinshdate) {
                    Long createorgid = (Long) createorg.get("id");
                    Long pjcaleid = (Long) pjcale.get("id");
                    // Called with the org id, the fixed codes "A" and "C", the calendar id and the
                    // date. A null result leaves the flag false.
                    String startDateType = CalendarHelper.getWorkDateType(createorgid, "A", "C", pjcaleid, expstartdate);
                    String finshDateType = CalendarHelper.getWorkDateType(createorgid, "A", "C", pjcaleid, expfinshdate);
                    boolean startRestDate = false;
                    if (startDateType != null) {
                        startRestDate = startDateType.equals("4") || startDateType.equals("3");
                    }
                    boolean endRestDate = false;
                    if (finshDateType != null) {
                        endRestDate = finshDateType.equals("4") || finshDateType.equals("3");
                    }
                    if (startRestDate) {
                        subMes.append(ResManager.loadKDString("“{0}”的“计划开始时间”不在日历工作日，是否继续提交？", "PmtsTaskListPlugin_4", "mmc-fmm-formplugin", new Object[]{value.getString("number")}));
                        subMes.append('\n');
                    } else if (endRestDate) {
                        subMes.append(ResManager.loadKDString("“{0}”的“计划完成时间”不在日历工作日，是否继续提交？", "PmtsTaskListPlugin_5", "mmc-fmm-formplugin", new Object[]{value.getString("number")}));
                        subMes.append('\n');
                    }
                }
            } else {
                throw new KDBizException(ResManager.loadKDString("创建组织为空。", "PmtsTaskListPlugin_2", "mmc-fmm-formplugin"));
            }
            // Example: keys 101 and 102 give "101,102,". String.split drops the trailing empty
            // element, so confirmCallBack parses exactly two ids.
            confirmId.append(objectDynamicObjectEntry.getKey());
            confirmId.append(',');
        }
        // With no warnings the submit goes ahead untouched. Otherwise it is cancelled and the
        // dialog's answer decides.
        if (subMes.length() > 0) {
            args.setCancel(true);
            ConfirmCallBackListener startExceed = new ConfirmCallBackListener("isExceed", this);
            // The callback id "isExceed" is matched in confirmCallBack, and the comma-joined keys
            // ride along as the custom value.
            this.getView().showConfirm("", subMes.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, startExceed, null, confirmId.toString());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only this plugin's dialog is handled. A No answer skips the resubmission but still
        // refreshes the list.
        if ("isExceed".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                String customVaule = messageBoxClosedEvent.getCustomVaule();
                String[] ids = customVaule.split(",");
                Long[] objects = new Long[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    objects[i] = Long.parseLong(ids[i]);
                }
                // The submit runs on every collected id, including tasks that had no warning.
                OperationResult submit = OperationServiceHelper.executeOperate("submit", "pmts_task", objects, OperateOption.create());
                if (submit.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "PmtsTaskListPlugin_1", "mmc-fmm-formplugin"));
                } else {
                    // Example: 5 ids with 3 successful primary keys give success 3 and fail 2. The
                    // detail lists each error or validation message on its own line.
                    int success = submit.getSuccessPkIds().size();
                    int fail = objects.length - success;
                    StringBuilder message = new StringBuilder();
                    for (IOperateInfo iOperateInfo : submit.getAllErrorOrValidateInfo()) {
                        message.append(iOperateInfo.getMessage());
                        message.append('\n');
                    }
                    this.getView().showMessage(String.format(ResManager.loadKDString("成功“%1$d”条，失败“%2$d”条。", "PmtsTaskListPlugin_3", "mmc-fmm-formplugin"), success, fail), String.valueOf(message), MessageTypes.Commit);
                }
            }
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Any operation key ending in "_s" refreshes the list afterwards.
        if(StringUtils.isNotEmpty(operateKey) && operateKey.endsWith("_s")){
            getView().invokeOperation("refresh");
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {

        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();

        List<QFilter> qFilters = e.getQFilters();

        // Filters on ctrlstrategy are dropped, so only the filters added below govern visibility
        // control.
        qFilters.removeIf(x -> StringUtils.equals(x.getProperty(), "ctrlstrategy"));


        String versionId = (String) param.getCustomParam("versionId");
        // Without versionId, only tasks with no version (null or 0 id) show. With one, every
        // filter touching a version property is replaced by an exact match. A non-numeric value
        // makes Long.parseLong throw.
        if (StringUtils.isBlank(versionId)) {
            QFilter vfilter = new QFilter("version.id", "is null", null);
            vfilter.or("version.id", "=", 0);
            qFilters.add(vfilter);
        } else {
            qFilters.removeIf(x -> x.getProperty().contains("version"));
            QFilter filter = new QFilter("version.id", "=", Long.parseLong(versionId));
            qFilters.add(filter);
        }

        // In lookup mode, filters on status and enable are removed from the list.
        if (param.isLookUp()) {
            List<QFilter> nqFilters = qFilters.stream().filter(qFilter -> StringUtils.equals(qFilter.getProperty(), "status")
                    || StringUtils.equals(qFilter.getProperty(), "enable")
            ).collect(Collectors.toList());
            qFilters.removeAll(nqFilters);
        }
        QFilter permCtrlData = getPermCtrlData();
        qFilters.add(permCtrlData);
        // The newest modified tasks come first.
        e.setOrderBy("modifytime desc");
    }


    /**
     * 权限控制
     *
     * @return 数据权限过滤条件
     */
    private QFilter getPermCtrlData() {

        // 1,项目组织授权:项目类型在项目组织授权单据中有数据

        //查询是否有责任人的项目类型授权
        List<Long> pjtypeIds = new ArrayList<>();
        // Only enabled schemes with isresponsibility set supply the project types that are under
        // control.
        QFilter zrQFilter = new QFilter("enable", "=", '1');
        zrQFilter.and("isresponsibility", "=", "1");
        Map<Object, DynamicObject> projpermctrls = BusinessDataServiceHelper.loadFromCache("pmpd_projpermctrlsch", "id,pjtype", new QFilter[]{zrQFilter});
        for (Map.Entry<Object, DynamicObject> projpermctrl : projpermctrls.entrySet()) {
            DynamicObject value = projpermctrl.getValue();
            DynamicObjectCollection pjtype = value.getDynamicObjectCollection("pjtype");
            // Each multi-select row's fbasedataid.id is the referenced project type id.
            List<Long> collect = pjtype.stream().map(su -> (Long) su.getLong("fbasedataid.id")).collect(Collectors.toList());
            pjtypeIds.addAll(collect);
        }

        //查询所有类型在授权集中的项目id
        DynamicObjectCollection projects = QueryServiceHelper.query("pmpd_project", "id,number,pjmanagersys,creator", new QFilter[]{new QFilter("pjtype", "in", pjtypeIds)});
        // Projects of these types form the controlled set used by both branches below.
        List<Long> projectIds = projects.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());

        //当前用户id
        long currUserId = RequestContext.get().getCurrUserId();
        //只能查看自己创建和自己负责的
        QFilter projectUserFilter = new QFilter("projectnum.creator", "=", currUserId).or("projectnum.pjmanagersys", "=", currUserId);
        QFilter projectNumsQf = new QFilter("projectnum", "in", projectIds);
        QFilter userFilter = new QFilter("responspersonsys", "=", currUserId);
        QFilter wbsUserFilter = new QFilter("wbs.responspersonsys", "=", currUserId);

        // WBS responsibility is ORed into the project-level condition.
        projectUserFilter.or(wbsUserFilter);

        // 查询责任人，且project满足userFilter条件
        QFilter userQFilter = userFilter.or(projectUserFilter);
        // A task in a controlled project is visible only when the current user is its responsible
        // person, the project's creator or manager, or the WBS responsible person.
        QFilter isCtrlQFilter = projectNumsQf.and(userQFilter);

        // 项目不在授权集中的任务不受控制
        QFilter qFilter = new QFilter("projectnum", "not in", projectIds);

        // Tasks whose project is outside the controlled set are not restricted.
        return isCtrlQFilter.or(qFilter);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();

        Map<String, LocaleString> idToName = new HashMap<>(8);
        // All projects load once, keyed by id as a string, to match the combo item values.
        DynamicObjectCollection pmpd_project = QueryServiceHelper.query("pmpd_project", "id,name", null);
        pmpd_project.forEach(project ->
                idToName.put(project.getString("id"), new LocaleString(project.getString("name")))
        );

        for (FilterColumn filterColumn : commonFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            // Only the first column whose field contains projectnum.number is changed, and the
            // loop breaks after it.
            if (!fieldName.contains("projectnum.number")) {
                continue;
            }

            // A project id stored in the page cache under defprojectid preselects this filter.
            String defprojectid = this.getPageCache().get("defprojectid");
            if (StringUtils.isNotEmpty(defprojectid)) {
                filterColumn.setDefaultValue(defprojectid);
            }
            CommonBaseDataFilterColumn filterColumn1 = (CommonBaseDataFilterColumn) filterColumn;
            List<ComboItem> comboItems = filterColumn1.getComboItems();
            // Each caption becomes the project name. A value not found in the map sets a null
            // caption.
            comboItems.forEach(s -> s.setCaption(idToName.get(s.getValue())));
            break;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default provider, so every page of rows passes through DealNumberProvider.
        args.setListDataProvider(new DealNumberProvider());
    }

    /**
     * Wraps the standard list data provider and rewrites the number field of each fetched page
     * before it is displayed.
     */
    static class DealNumberProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection data = super.getData(start, limit);
            // An empty page returns at once, because the property check below needs a first row.
            if (data.isEmpty()) {
                return data;
            }
            DataEntityPropertyCollection properties = data.get(0).getDataEntityType().getProperties();
            // The first row's property set is checked once and applied to every row of the page.
            boolean hasNumber = properties.containsKey("number");
            if (hasNumber) {
                for (DynamicObject obj : data) {
                    // Example: "T001&2" is shown as "T001". A number without '&' is unchanged.
                    obj.set("number", obj.getString("number").split("&")[0]);
                }
            }
            return data;
        }
    }
}
