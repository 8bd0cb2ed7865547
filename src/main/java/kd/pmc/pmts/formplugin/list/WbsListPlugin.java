/*
 * Customizes a tree-structured WBS list. It caches a default project before the tree is built,
 * then narrows list and tree queries to that project, to the version passed in the show parameters
 * and to a permission filter, and labels the tree root with the project. Submitting selected rows
 * first checks their planned start and end dates against the project calendar. If any date is
 * flagged, the submit is cancelled and a confirm box carries the row keys to confirmCallBack,
 * which runs submit again through the operation service. Other hooks refresh the list after
 * certain operations, open a modal batch-update form and report its result, and cut number values
 * at "&" when rows are fetched.
 */
package kd.pmc.pmts.formplugin.list;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bos.bill.OperationStatus;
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
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;

public class WbsListPlugin extends StandardTreeListPlugin implements ListRowClickListener {

    /**
     * Operation keys after which afterDoOperation reloads only the bill list control through
     * refesh; keys ending in "_s" instead trigger the view's refresh operation.
     */
    private static final Set<String> OPERATIONS = new HashSet<String>(8);

    public static final String KEY_BILLLISTTAP = "billlistap";

    static {
        OPERATIONS.add("sure");
        OPERATIONS.add("unsure");
        OPERATIONS.add("publish");
        OPERATIONS.add("issued");
        OPERATIONS.add("unissued");
        OPERATIONS.add("complete");
        OPERATIONS.add("uncomplete");
        OPERATIONS.add("demotion");
        OPERATIONS.add("upgrade");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the upgrade and demotion toolbar items so that beforeItemClick is raised for
        // them.
        this.addItemClickListeners("upgrade");
        this.addItemClickListeners("demotion");
        // 列表行点击事件
        BillList billList = (BillList)this.getControl(KEY_BILLLISTTAP);
        // Row clicks on the bill list are routed to listRowClick of this plugin.
        billList.addListRowClickListener(this);

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String formId = this.getView().getFormShowParameter().getFormId();
        // Filter columns are changed only when the list is shown in the template tree list form;
        // other form ids keep their default columns.
        if(StringUtils.equals("bos_templatetreelist", formId)) {
            // 设置项目过滤默认值
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();

            //缓存项目id对应的编码
            Map<String, LocaleString> idToName = new HashMap<>(8);
            // Loads every project id and number with no filter, so that combo items whose value is
            // a project id can show the number as caption; an id missing from the map gets a null
            // caption.
            final DynamicObjectCollection pmpd_project = QueryServiceHelper.query("pmpd_project", "id,number", null);
            pmpd_project.forEach(project ->{
                LocaleString string = idToName.put(project.getString("id"), new LocaleString(project.getString("number")));
            });

            for (FilterColumn filterColumn : commonFilterColumns) {
                String fieldName = filterColumn.getFieldName();
                if(!"projectnum.name".equals(fieldName)){
                    continue;
                }
                // The default id is cached by cacheDefProject, which initializeTree calls; when no
                // project has status C and enable 1, nothing is cached and no default is set.
                String defprojectid = this.getPageCache().get("defprojectid");
                if (StringUtils.isNotEmpty(defprojectid)) {
                    filterColumn.setDefaultValue(defprojectid);
                }
                // The cast assumes the project name column is a base-data filter column, and the
                // break below means only the first matching column is processed.
                CommonBaseDataFilterColumn baseDataFilterColumn = (CommonBaseDataFilterColumn)filterColumn;

                final List<ComboItem> comboItems = baseDataFilterColumn.getComboItems();
                comboItems.forEach(comboItem ->{
                    comboItem.setCaption(idToName.get(comboItem.getValue()));
                });
                break;
            }

            // Second pass: every common column whose field name contains the project name path is
            // copied into a scheme filter column, so scheme queries can filter by project.
            for (FilterColumn filterColumn : commonFilterColumns) {

                CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
                if(commonFilterColumn.getFieldName().contains("projectnum.name")){
                    SchemeFilterColumn schemeFilterColumn = new SchemeFilterColumn();
                    schemeFilterColumn.setEntityType(commonFilterColumn.getEntityType());
                    schemeFilterColumn.setFieldName(commonFilterColumn.getFieldName());
                    schemeFilterColumn.setKey(commonFilterColumn.getKey());
                    schemeFilterColumn.setCaption(commonFilterColumn.getCaption());
                    schemeFilterColumn.setType(commonFilterColumn.getType());
                    List<CompareType> compareTypes = schemeFilterColumn.getFilterField().getCompareTypes();
                    // Drops every compare type except the one whose id is "67", so the scheme
                    // column offers at most that single comparison.
                    compareTypes.removeIf((x) -> {
                        return !StringUtils.equals("67", x.getId());
                    });
                    args.addFilterColumn(schemeFilterColumn);
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // 方案查询时用户必须设置项目过滤条件，且值不能为空
        List<Map<String, List<Object>>> schemefilters = (List) args.getFilterValues().get("schemefilter");
        // Only scheme queries are checked, and a plain search with no "schemefilter" entry passes
        // straight through; a failed check throws before super runs, so the search never executes.
        if(schemefilters!=null){
            boolean existsProject = false;
            for(Map<String, List<Object>> schemefilter:schemefilters){
                List<Object> fieldName = schemefilter.get("FieldName");
                // Only the first entry of FieldName and Value is read; for example, a row with
                // FieldName ["projectnum.name"] and Value [""] raises the empty-value error.
                if(StringUtils.equals(fieldName.get(0).toString(),"projectnum.name")){
                    existsProject = true;
                    List<Object> value = schemefilter.get("Value");
                    String projectNum = value.get(0).toString();
                    if(StringUtils.isEmpty(projectNum)){
                        throw new KDBizException(ResManager.loadKDString("方案查询项目过滤条件值不能为空。",
                                "WbsListPlugin_15", "mmc-fmm-formplugin", new Object[0]));
                    }
                }
            }
            // A scheme that has rows but none on the project field is rejected, so every scheme
            // search must name a project.
            if(!existsProject){
                throw new KDBizException(ResManager.loadKDString("请设置项目过滤条件。",
                        "WbsListPlugin_16", "mmc-fmm-formplugin", new Object[0]));
            }
        }

        super.filterContainerSearchClick(args);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        if(currentListSelectedRow!=null) {
            // Only rows with bill status "C" store their primary key under "selectrow"; clicking
            // any other row leaves the earlier key in the cache.
            if (StringUtils.equals("C", currentListSelectedRow.getBillStatus())) {
                this.getPageCache().put("selectrow", currentListSelectedRow.getPrimaryKeyValue().toString());
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //当前操作
        FormOperate op = (FormOperate) args.getSource();
        //操作标识
        String key = op != null ? op.getOperateKey() : "";
        // Only submit gets the calendar check, and checkDate may cancel it through args.
        if (StringUtils.equals(key, "submit")) {
            checkDate(args);
        }
    }

    /**
     * Collects the primary keys of the selected rows, loads the matching pmts_wbs records with
     * project and planned dates, and runs checkWorkDate. The list is then refreshed whether or not
     * the submit was cancelled.
     */
    private void checkDate(BeforeDoOperationEventArgs args){
        BillList billList = (BillList)this.getControl(KEY_BILLLISTTAP);
        // 获取选中行的集合
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        // 获取所有选中行的主键
        List<Object> ids = new ArrayList<>();

        for (ListSelectedRow selectedRow : selectedRows) {

            Object pkValue = selectedRow.getPrimaryKeyValue();
            ids.add(pkValue);
        }

        // The selection is matched by primary key, so the keys later sent to the confirm box are
        // those of the selected records.
        QFilter qFilters = new QFilter("id", "in", ids);
        //获取数据包
        Map<Object, DynamicObject> dynamicObjectMap =
            BusinessDataServiceHelper.loadFromCache("pmts_wbs", "number,projectnum,planstartdate,planenddate", new QFilter[] { qFilters });
        checkWorkDate(dynamicObjectMap, args);
        getView().invokeOperation("refresh");
    }

    /**
     * The first pass gathers project ids so that all projects load in one cached query. The second
     * pass compares each WBS's planned dates with its project calendar, adds one message line per
     * flagged WBS and joins the keys of all loaded WBS records.
     */
    private void checkWorkDate(Map<Object,DynamicObject> dynamicObjectMap,BeforeDoOperationEventArgs args){
        //获取所有提交的WBS对应的项目
        List pjIdList = new ArrayList<>(10);
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject value = entry.getValue();
            DynamicObject pjnum = (DynamicObject)value.get("projectnum");
            Object pjId = pjnum.get("id");
            pjIdList.add(pjId);
        }
        Map<Object, DynamicObject> pjMap =  BusinessDataServiceHelper.loadFromCache("pmpd_project",
            new QFilter[] { new QFilter("id", "in", pjIdList) });
        StringBuilder subMes = new StringBuilder();
        StringBuilder confirmId = new StringBuilder();
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject value = entry.getValue();
            //获取wbs的计划开始日期
            Date expstartdate = (Date)value.get("planstartdate");
            //获取wbs的计划完成日期
            Date expfinshdate = (Date)value.get("planenddate");
            DynamicObject pjnum = (DynamicObject)value.get("projectnum");
            Object pjId = pjnum.get("id");
            DynamicObject project = pjMap.get(pjId);
            //获取项目的日历，判断计划日期是否为日历中的工作日
            DynamicObject pjcale = (DynamicObject)project.get("pjcale");
            DynamicObject createorg = (DynamicObject)project.get("createorg");
            // A project without a creating org aborts the whole submit with an exception, even for
            // WBS rows whose dates would not be checked.
            if(createorg==null){
                throw new KDBizException(ResManager.loadKDString("创建组织为空。", "WbsListPlugin_19", "mmc-fmm-formplugin", new Object[0]));
            }
            // The calendar lookup runs only when the project has a calendar and both planned dates
            // are set; otherwise the row is accepted without a message, but its key is still added
            // to confirmId.
            if(pjcale!=null&&expstartdate!=null&&expfinshdate!=null) {
                Long id = (Long) createorg.get("id");
                Long pjcaleId = (Long) pjcale.get("id");
                // The creating org id and the calendar id select the calendar day. A start or end
                // date whose type is "3" or "4" marks the row, and a null type never marks it.
                String startDateType = CalendarHelper.getWorkDateType(id, "A", "C", pjcaleId, expstartdate);
                String finshDateType = CalendarHelper.getWorkDateType(id, "A", "C", pjcaleId, expfinshdate);
                boolean startRestDate = false;
                if (startDateType != null) {
                    startRestDate = startDateType.equals("4") || startDateType.equals("3");
                }
                boolean endRestDate = false;
                if (finshDateType != null) {
                    endRestDate = finshDateType.equals("4") || finshDateType.equals("3");
                }

                // A WBS adds at most one line: a flagged start date takes precedence, and the end
                // date is then not checked separately.
                if (startRestDate) {
                        subMes.append(ResManager.loadKDString("“{0}”的“计划开始时间”不在日历工作日，是否继续提交？",
                            "WbsListPlugin_21", "mmc-fmm-formplugin", new Object[] { value.getString("number") }));
                        subMes.append('\n');
                }else if (endRestDate) {
                        subMes.append(ResManager.loadKDString("“{0}”的“计划完成时间”不在日历工作日，是否继续提交？",
                            "WbsListPlugin_22", "mmc-fmm-formplugin", new Object[] { value.getString("number") }));
                        subMes.append('\n');
                    }
            }
            // Every loaded key is appended, not only the flagged ones, so confirming resubmits the
            // whole selection; for example, keys 101 and 102 give "101,102,".
            confirmId.append(entry.getKey());
            confirmId.append(',');
        }
        // If anything was flagged, the original submit is cancelled and replaced by a Yes/No
        // confirm whose custom value holds the key list; if nothing was flagged, the submit
        // proceeds normally.
        if (subMes.length() > 0) {
            args.setCancel(true);
            ConfirmCallBackListener startExceed = new ConfirmCallBackListener("isExceed", this);
            getView().showConfirm("", subMes.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, startExceed, null, confirmId.toString());
        }
    }

    /**
     * Handles the "isExceed" confirm. On Yes it turns the key list back into Longs, runs submit on
     * pmts_wbs through the operation service, and reports either full success or the success and
     * failure counts. The list is refreshed after both Yes and No.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if("isExceed".equals(messageBoxClosedEvent.getCallBackId())){
            if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
                String customVaule = messageBoxClosedEvent.getCustomVaule();
                // split drops the trailing empty token, so "101,102," gives two ids, and each id
                // must parse as a long.
                String[] ids = customVaule.split(",");
                Long[] objects = new Long[ids.length];
                for(int i = 0; i<ids.length; i++) {
                    objects[i] = Long.parseLong(ids[i]);
                }
                OperationResult submit =
                    OperationServiceHelper.executeOperate("submit", "pmts_wbs", objects, OperateOption.create());
                if (submit.isSuccess()) {
                    this.getView().showSuccessNotification(
                        ResManager.loadKDString("提交成功。", "WbsListPlugin_18", "mmc-fmm-formplugin", new Object[0]));
                } else {
                    // The failure count is the number of submitted keys minus the successful ones;
                    // for example, 5 keys with 3 successes report 3 succeeded and 2 failed, with
                    // each error or validation message on its own line as detail.
                    int success = submit.getSuccessPkIds().size();
                    int fail = objects.length - success;
                    StringBuilder message = new StringBuilder();
                    for (final IOperateInfo iOperateInfo : submit.getAllErrorOrValidateInfo()) {
                        message.append(iOperateInfo.getMessage());
                        message.append('\n');
                    }
                    this.getView().showMessage(ResManager.loadKDString("成功“%1$d”条，失败“%2$d”条。",
                        "WbsListPlugin_20", "mmc-fmm-formplugin", new Object[] { success, fail }),
                        String.valueOf(message), MessageTypes.Commit);
                }
            }
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Operation keys ending in "_s" refresh the whole view through the refresh operation,
        // while keys in OPERATIONS reload only the list control; a key can match both.
        if (StringUtils.isNotEmpty(operateKey) && operateKey.endsWith("_s")) {
            this.getView().invokeOperation("refresh");
        }
        if (OPERATIONS.contains(operateKey)) {
            this.refesh();
        }

        // 批量更新
        if ("wbsfininfoupd".equals(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if(operationResult.isSuccess()){
                BillList billList = (BillList)this.getControl(KEY_BILLLISTTAP);
                final String entityId = billList.getEntityId();
                final List<Object> successPkIds = operationResult.getSuccessPkIds();
                final Map<String, Object> customParams = new HashMap<>(4);
                customParams.put("ids",successPkIds);
                customParams.put("entitynumber",entityId);
                final FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("fmm_batchupdfield");
                showParameter.setCustomParams(customParams);
                showParameter.setCloseCallBack(new CloseCallBack(this,"wbsfininfoupd"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }

        }
    }

    //bos.list.events.BeforeShowBillFormEvent接口
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // For new bills only, the project is passed as the custom param "project". A projectnum.id
        // control filter wins; otherwise a project is looked up by the name in projectnum.name;
        // otherwise the cached default project id is used.
        if (e.getParameter().getStatus() == OperationStatus.ADDNEW) {
            ControlFilters controlFilters = getControlFilters();
            String projectIdStr = this.getPageCache().get("defprojectid");
            if(controlFilters!=null) {
                List<Object> filters = controlFilters.getFilter("projectnum.id");
                if(CollectionUtils.isNotEmpty(filters)) {
                    projectIdStr = filters.get(0).toString();
                }else{
                    List<Object> nameFilter = controlFilters.getFilter("projectnum.name");
                    if(CollectionUtils.isNotEmpty(nameFilter)){
                        // If no project has that name, projectIdStr keeps the cached default id.
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmpd_project", "id", new QFilter[]{new QFilter("name", "=", nameFilter.get(0).toString())});
                        if(dynamicObject!=null) {
                            projectIdStr = dynamicObject.getString("id");
                        }
                    }
                }
            }
            // No custom param is set when no project id could be resolved; a non-numeric id would
            // make parseLong throw.
            if(!StringUtils.isEmpty(projectIdStr)) {
                e.getParameter().setCustomParam("project", Long.parseLong(projectIdStr));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent ce) {
        super.closedCallBack(ce);
        if(StringUtils.equals("wbsfininfoupd",ce.getActionId())){
            // The batch-update form returns either "success" or an error text; a null return shows
            // nothing and does not refresh the list.
            if(ce.getReturnData()!=null) {
                final String result = (String)ce.getReturnData();
                if("success".equals(result)){
                    this.getView().showSuccessNotification(
                        ResManager.loadKDString("批量更新成功。", "WbsListPlugin_23", "mmc-fmm-formplugin", new Object[0]));
                    this.getView().invokeOperation("refresh");
                }else{
                    this.getView().showErrorNotification(result);
                }
            }
        }
    }

    /**
     * Reloads only the bill list control, unlike invoking the view's refresh operation.
     */
    private void refesh() {
        BillList list = (BillList)this.getView().getControl(KEY_BILLLISTTAP);
        list.refresh();
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {

        TreeListModel treemodel = ((TreeListModel)this.getTreeListView().getTreeModel());
        // The order has to be in the query parameters before super.refreshNode runs, so that nodes
        // load by creation time.
        treemodel.getQueryParas().put("order", "createtime asc");
        super.refreshNode(e);
        // 重新定位项目
        long projectId = this.getSelectProjectId();
        // Zero means no single project could be resolved, for example during a scheme query, so no
        // project or version filter is added to the tree.
        if (projectId == (long)0) {
            return;
        }
        // 加载项目下面的树
        QFilter qFilter = new QFilter("projectnum.id", "=", projectId);
        String versionId = (String) getView().getFormShowParameter().getCustomParam("versionId");
        // 没有版本id时按0过滤
        QFilter vfilter = new QFilter("version.id", "=", StringUtils.isBlank(versionId)?0L:Long.parseLong(versionId));
        // 更新树过滤条件
        treemodel.getTreeFilter().add(qFilter);
        treemodel.getTreeFilter().add(vfilter);
    }

    /**
     *
     * 设置树根节点显示项目名称
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        long projectId = this.getSelectProjectId();
        if(projectId!=0L) {
            // 重新加载项目的在树节点显示
            DynamicObject project =
                    BusinessDataServiceHelper.loadSingleFromCache(projectId, "pmpd_project", "number,name");
            // The root text is the project name followed by its number in brackets; for example,
            // name Alpha with number P001 shows "Alpha(P001)".
            this.getTreeModel().getRoot()
                    .setText(project.getString("name") + '(' + project.getString("number") + ')');
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The control strategy condition is removed from every list query.
        List<QFilter> qFilters = e.getQFilters();
        ListShowParameter param = (ListShowParameter)this.getView().getFormShowParameter();

        // 去掉管控策略字段的过滤条件
        qFilters.removeIf(x -> StringUtils.equals(x.getProperty(), "ctrlstrategy"));

        String versionId = (String) param.getCustomParam("versionId");
        // Without a versionId, only rows with no version or version id 0 are listed. With one, any
        // existing version conditions are dropped and replaced by an exact match; for example,
        // "12" gives version.id = 12.
        if (StringUtils.isBlank(versionId)) {
            QFilter vfilter = new QFilter("version.id", "is null", null);
            vfilter.or("version.id", "=", 0);
            qFilters.add(vfilter);
        } else {
            qFilters.removeIf(x -> x.getProperty().contains("version"));
            QFilter filter = new QFilter("version.id", "=", Long.parseLong(versionId));
            qFilters.add(filter);
        }

        //如果是任务指派，则去掉状态过滤条件
        if(Objects.nonNull(param.getCustomParam("formTask"))) {
            // When the formTask custom param is present, all status conditions are removed so that
            // rows in any status are listed.
            List<QFilter> nqFilters= qFilters.stream().filter(qFilter ->
                StringUtils.equals(qFilter.getProperty(),"status")).collect(Collectors.toList());
            qFilters.removeAll(nqFilters);
        }
        // The permission filter is always appended, and rows are ordered by createtime.
        QFilter permCtrlData = getPermCtrlData();
        qFilters.add(permCtrlData);
        e.setOrderBy("createtime");
    }

    @Override
    public void initializeTree(EventObject e) {
        // The default project has to be cached before super.initializeTree, so that handlers
        // reading "defprojectid" during tree setup can find it.
        this.cacheDefProject();
        super.initializeTree(e);
    }

    private void cacheDefProject(){
        final DynamicObjectCollection query =
                QueryServiceHelper.query("pmpd_project", "id", new QFilter[]{new QFilter("status","=","C"),new QFilter("enable","=","1")}, "number",1);
        if(!query.isEmpty()){
            DynamicObject obj = query.get(0);
            String id = obj.getString("id");
            this.getPageCache().put("defprojectid",id);
        }
    }

    /**
     * Resolves the project in this order. First, a Long projectnum.id value in the list filter
     * parameter. If that parameter has other filters, 0. Then a control filter on projectnum.id.
     * Then a name filter resolved by query. Then the cached default. It returns 0 when nothing
     * resolves.
     */
    private long getSelectProjectId() {
        ListShowParameter formShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        for (QFilter qFilter : qFilters) {

            if (StringUtils.equals("projectnum.id", qFilter.getProperty())) {
                // 普通查询
                Object value = qFilter.getValue();
                // Only Long values count; if a projectnum.id filter holds any other type, it is
                // skipped, and because qFilters is then not empty the method returns 0.
                if(value instanceof Long){
                    return Long.parseLong(qFilter.getValue().toString());
                }
            }
        }
        if (!qFilters.isEmpty()) {
            // 方案查询，不做默认选项目，在后面逻辑过滤
            return 0L;
        }
        ControlFilters controlFilters = getControlFilters();
        String projectIdStr = this.getPageCache().get("defprojectid");
        if(controlFilters!=null) {
            List<Object> filters = controlFilters.getFilter("projectnum.id");
            if(filters!=null&&!filters.isEmpty()) {
                projectIdStr = filters.get(0).toString();
            }else{
                filters = controlFilters.getFilter("projectnum.name");
                if(filters!=null&&!filters.isEmpty()){
                    String projectName = filters.get(0).toString();
                    QFilter qFilter = new QFilter("name", "=", projectName);
                    DynamicObject project =
                        QueryServiceHelper.queryOne("pmpd_project", "id", qFilter.toArray());
                    if(project!=null)
                    {
                        projectIdStr =  project.getString("id");
                    }

                }else{
                    // When control filters exist but hold neither project field, the result is 0
                    // rather than the default. The default is used only when there are no control
                    // filters at all, or when the name lookup finds no project.
                    return 0;
                }
            }

        }
        if(StringUtils.isEmpty(projectIdStr)) {
            return 0;
        }
        return Long.parseLong(projectIdStr);
    }

    /**
     * 编码中含“&”时只显示其前面的部分
     *
     * @param args
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new DealNumberProvider());
    }

    /**
     * Post-processes each fetched page: when rows have a number property, each number is cut at
     * its first "&". For example, "W001&2" becomes "W001", "&X" becomes empty, and a value without
     * "&" is unchanged.
     */
    static class DealNumberProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {

            DynamicObjectCollection data = super.getData(start, limit);
            if (data.isEmpty()) {
                return data;
            }
            // The property check uses the first row's type and assumes every row on the page
            // shares it.
            DataEntityPropertyCollection properties = data.get(0).getDataEntityType().getProperties();
            boolean hasNumber = properties.containsKey("number");
            if (hasNumber) {
                for (DynamicObject obj : data) {
                    obj.set("number", obj.getString("number").split("&")[0]);
                }
            }
            return data;
        }
    }

    /**
     * Builds the row-level permission filter. WBS rows of projects whose project type appears in
     * an enabled responsibility control scheme are visible only when the current user created the
     * project, manages it or is the WBS responsible person. Rows of all other projects are not
     * restricted.
     */
    private QFilter  getPermCtrlData(){
        List<Long> pjtypeIds = new ArrayList<Long>();
        //1、获取项目WBS管控的项目
        //1.1、获取数据权限项目中的项目类型pjtype
        QFilter enableQF = new QFilter("enable", "=", '1');
        enableQF.and("isresponsibility", "=", "1");
        QFilter[] permQFs = new QFilter[] { enableQF };
        Map<Object, DynamicObject> projpermctrls =
            BusinessDataServiceHelper.loadFromCache("pmpd_projpermctrlsch", "id,pjtype", permQFs);
        for (Map.Entry<Object, DynamicObject> projpermctrl : projpermctrls.entrySet()) {
            DynamicObject value = projpermctrl.getValue();
            // pjtype is a multi-value collection, and the fbasedataid.id of each entry is
            // collected as a project type id.
            DynamicObjectCollection pjtype = value.getDynamicObjectCollection("pjtype");
            List<Long> collect = pjtype.stream().map((su) -> {
                return su.getLong("fbasedataid.id");
            }).collect(Collectors.toList());
            pjtypeIds.addAll(collect);
        }
        //1.2、获取项目WBS管控项目
        DynamicObjectCollection projects = QueryServiceHelper.query("pmpd_project", "id,number,pjmanagersys,creator",
            new QFilter[] { new QFilter("pjtype", "in", pjtypeIds) });
        List<Long> projectIds =
                projects.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());

        // 2、当前登录用户为项目创建人或项目经理
        long currUserId = RequestContext.get().getCurrUserId();
        // The three user conditions are joined with or before the and below, so they act as one
        // group; for example, user 7 sees a controlled project's WBS if the creator, the manager
        // or the responsible person is 7.
        QFilter projectUserFilter = new QFilter("projectnum.creator", "=", currUserId).or("projectnum.pjmanagersys", "=", currUserId);
        QFilter projectNumsQf = new QFilter("projectnum", "in", projectIds);
        // 或当前登录用户为WBS负责人
        projectUserFilter.or("responspersonsys", "=", currUserId);

        //组装成：(管控项目 and 用户相关) or 非管控项目
        projectNumsQf.and(projectUserFilter);

        // The final shape is (projectnum in controlled ids and user matches) or (projectnum not in
        // controlled ids).
        QFilter qFilter = new QFilter("projectnum", "not in", projectIds);
        return projectNumsQf.or(qFilter);
    }
}
