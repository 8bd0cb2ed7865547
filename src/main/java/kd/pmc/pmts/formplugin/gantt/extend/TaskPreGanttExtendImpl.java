/*
 * Customizes Gantt charts for task-pre documents (pmts_task_pre) on the two view forms returned by
 * getBillFormTag. The query hooks add extra entry fields. They also turn a date window, cached on
 * the page as epoch-millisecond strings, into overlap filters and combine these with filters the
 * page has cached. After the chart data is built, changeAllDataAfterBuilder fixes the timeline
 * bounds and reshapes rows and bars for the view. The task view gets task rows with per-resource
 * children; the resource view gets resource rows with per-demand children. The result is then
 * written back to the page cache.
 */
package kd.pmc.pmts.formplugin.gantt.extend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.enums.GanttAreaTypeEnum;
import kd.bd.mpdm.common.gantt.enums.GanttCrossTypeEnum;
import kd.bd.mpdm.common.gantt.enums.GanttRowTypeEnum;
import kd.bd.mpdm.common.gantt.extend.GanttExtendInterface;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCellModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCrossModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttEnumModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttViewSchemModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.GroupComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.ResourceComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.TaskComponent;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttDealDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.business.helper.TaskPreHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state besides the logger: every hook reads its inputs from the build context and the
 * page cache, so one instance serves both view forms.
 */
public class TaskPreGanttExtendImpl implements GanttExtendInterface {

    /**
     * Used by the filter hooks to record the entity name, any cached filter and the final filter
     * list, which shows what query the chart actually ran.
     */
    Log logger = LogFactory.getLog(TaskPreGanttExtendImpl.class);

    /** 适用视图 */
    @Override
    public Set<String> getBillFormTag() {
        // Only these two form ids get this extension; the same two ids are the branches in
        // addTaskFilter, addResourceFilter and changeAllDataAfterBuilder, so a new form here needs
        // matching branches there.
        Set<String> result = new HashSet<>(16);
        result.add("pmts_task_pre_pc");
        result.add("pmts_task_pre_task_pc");
        return result;
    }

    /** 添加查询字段 */
    @Override
    public void addEntityField(String entityName, GanttBuildContext context, Set<String> fieldSet){
        // Fields are added only for the task-pre entity; for any other entity name the set is left
        // as the caller passed it.
        if(StringUtils.equals("pmts_task_pre", entityName)){
            fieldSet.add("resourcedemandbegindate");
            fieldSet.add("resourcedemandenddate");
            fieldSet.add("publishtime2");
            fieldSet.add("optime2");
            fieldSet.add("optype2");
            fieldSet.add("publishtype2");
            fieldSet.add("publishuser2");
            fieldSet.add("opuser2");
            fieldSet.add("mpdmresourceid");
            fieldSet.add("sourceentryid");
            fieldSet.add("resourcetype");
            fieldSet.add("sourcename");
            fieldSet.add("sourcenumber");
            fieldSet.add("mpdmresourceid");
            fieldSet.add("resourcedemandqty");
            fieldSet.add("responspersonsys");
        }
    }

    /** 添加任务查询条件 */
    @Override
    public void addTaskFilter(String entityName, GanttBuildContext context, List<QFilter> qFilters){
        logger.info("kd.pmc.pmts.formplugin.gantt.extend.TaskPreGanttExtendImpl.addTaskFilter entityName:"+entityName);
        // The form id chooses which dates bound the window: the document's plan dates in the task
        // view, the source entries' demand dates in the resource view.
        String billFormId = context.getBillFormId();
        if(StringUtils.equals("pmts_task_pre", entityName)){
            String pageId = context.getPageId();
            String dataModelType = context.getDataModelType();
            IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);

            // The window is cached under two keys as epoch-millisecond strings; Long.parseLong
            // throws NumberFormatException if a cached value is not numeric.
            String startTime = GanttCacheUtils.getCache(pageCache, "pmts_task_pre_begindate");
            String endTime = GanttCacheUtils.getCache(pageCache, "pmts_task_pre_enddate");
            // Without both bounds nothing is added here, so the query keeps only the filters
            // already in qFilters.
            if(StringUtils.isNotBlank(startTime)&& StringUtils.isNotBlank(endTime)){
                Date starttime = new Date( Long.parseLong(startTime));
                Date endtime = new Date( Long.parseLong(endTime));
                TaskPreHelper taskPreHelper = new TaskPreHelper();
                String begindateEntity = "";
                String enddateEntity = "";
                if(StringUtils.equals("pmts_task_pre_task_pc",billFormId)){
                    begindateEntity = "planstartdate";
                    enddateEntity = "planenddate";
                    // These two conditions keep records whose plan interval overlaps the window:
                    // start <= window end and end >= window start. With a window of 1..10, a
                    // record spanning 8..15 passes, one spanning 11..20 fails the first test and
                    // one spanning -5..0 fails the second.
                    qFilters.add(new QFilter(begindateEntity, "<=", endtime));
                    qFilters.add(new QFilter(enddateEntity, ">=", starttime));
                    String cacheKey = "pmts_task_pre_filter";
                    // An extra filter cached for this page and data model type under
                    // pmts_task_pre_filter is ANDed in when present; a missing entry adds nothing.
                    QFilter cacheQfilter = (QFilter)GanttCacheUtils.getCacheBigObjectWithDataModel(new PageCache(pageId), dataModelType, cacheKey);
                    logger.info("kd.pmc.pmts.formplugin.gantt.extend.TaskPreGanttExtendImpl.addTaskFilter cacheQfilter:"+cacheQfilter);

                    if(null!=cacheQfilter){
                        qFilters.add(cacheQfilter);
                    }
                }else if(StringUtils.equals("pmts_task_pre_pc",billFormId)){
                    // The resource view tests the source entries' demand dates instead of the
                    // document's plan dates.
                    begindateEntity = "sourceentryentity.resourcedemandbegindate";
                    enddateEntity = "sourceentryentity.resourcedemandenddate";
                    qFilters.add(new QFilter(begindateEntity, "<=", endtime));
                    qFilters.add(new QFilter(enddateEntity, ">=", starttime));
                    // The cached filter uses a different key from the task view, so each view
                    // keeps its own extra condition.
                    String cacheKey = "pmts_task_pre";
                    QFilter cacheQfilter = (QFilter)GanttCacheUtils.getCacheBigObjectWithDataModel(new PageCache(pageId), dataModelType, cacheKey);
                    logger.info("kd.pmc.pmts.formplugin.gantt.extend.TaskPreGanttExtendImpl.addTaskFilter cacheQfilter:"+cacheQfilter);
                    if(null!=cacheQfilter){
                        qFilters.add(cacheQfilter);
                    }
                }
                // The helper gets the same field names as the overlap conditions, so its own
                // date-range condition is applied to those fields.
                taskPreHelper.taskPreBarInitFilterAddDateRange(qFilters, begindateEntity, enddateEntity);
            }
        }
        logger.info("kd.pmc.pmts.formplugin.gantt.extend.TaskPreGanttExtendImpl.addTaskFilter qFilters:"+qFilters);
    }

    /** 添加资源查询条件 */
    @Override
    public void addResourceFilter(String entityName, GanttBuildContext context, List<QFilter> qFilters){
        logger.info("kd.pmc.pmts.formplugin.gantt.extend.TaskPreGanttExtendImpl.addResourceFilter:"+entityName);
        String pageId = context.getPageId();
        String dataModelType = context.getDataModelType();
        String billFormId = context.getBillFormId();
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
        String startTime = GanttCacheUtils.getCache(pageCache, "pmts_task_pre_begindate");
        // The window is read before the entity check because both the resource and the project
        // branch need it.
        String endTime = GanttCacheUtils.getCache(pageCache, "pmts_task_pre_enddate");

        // Two entity names are handled: mpdm_resource is limited to resources that task-pres
        // demand, pmpd_project to projects that own qualifying task-pres; any other entity passes
        // through unchanged.
        if(StringUtils.equals("mpdm_resource", entityName)){
            if(StringUtils.equals("pmts_task_pre_task_pc",billFormId)){
                // Resource ids come from task-pres marked as key resource demand with status C,
                // narrowed to those whose plan dates overlap the window when both bounds are
                // cached.
                QFilter qFilter = new QFilter("keyresourcedemand", "=", "1");
                qFilter.and("status", "=", "C");
                if(StringUtils.isNotBlank(startTime)&& StringUtils.isNotBlank(endTime)){
                    Date starttime = new Date( Long.parseLong(startTime));
                    Date endtime = new Date( Long.parseLong(endTime));
                    qFilter.and("planstartdate", "<=", endtime);
                    qFilter.and("planenddate", ">=", starttime);
                }
                String taskPreEntityName = "pmts_task_pre";
                String selectProperties = "sourceentryentity.mpdmresourceid";
                Set<Long> sourceIdSet = new HashSet<>(16);
                // try-with-resources closes the DataSet once read; each row gives one entry's
                // resource id, and the Set collapses repeats across entries and documents.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_query" + taskPreEntityName,
                        taskPreEntityName,
                        selectProperties, qFilter.toArray(), null)) {
                    for (Row row : dataSet) {
                        sourceIdSet.add(row.getLong("sourceentryentity.mpdmresourceid"));
                    }
                }
                // The id condition is added even when the query found no rows, so the resource
                // list is tied to what the task-pres reference.
                qFilters.add(new QFilter("id", "in", sourceIdSet));
            }else if(StringUtils.equals("pmts_task_pre_pc",billFormId)){
                // The resource view reuses a resource-id set cached for this page and data model
                // type; when it is absent or empty no restriction is added.
                String cacheKey = "mpdm_resource_id";
                Set<Long> resourceIdSet = (Set<Long>)GanttCacheUtils.getCacheBigObjectWithDataModel(new PageCache(pageId), dataModelType, cacheKey);
                if(!CollectionUtils.isEmpty(resourceIdSet)){
                    qFilters.add(new QFilter("id", "in", resourceIdSet));
                }
            }
        }else if(StringUtils.equals("pmpd_project", entityName)){
            // A cached project filter is used as is, and the task-pre query below runs only when
            // none is cached. This lookup uses the page id alone, not the data-model-scoped lookup
            // used elsewhere.
            String cacheKey = "pmpd_project_filter";
            QFilter cacheQfilter = (QFilter)GanttCacheUtils.getCacheBigObject(pageId, cacheKey);
            logger.info("kd.pmc.pmts.formplugin.gantt.extend.TaskPreGanttExtendImpl.addResourceFilter cacheQfilter:"+cacheQfilter);

            if(null!=cacheQfilter){
                qFilters.add(cacheQfilter);
            }else{
                // Same selection as the task-view resource branch (key resource demand, status C,
                // plan dates overlapping the window) plus the helper's date-range condition, kept
                // as a list and passed as an array.
                List<QFilter> taskPreFilters = new ArrayList<>();
                taskPreFilters.add(new QFilter("keyresourcedemand", "=", "1"));
                taskPreFilters.add(new QFilter("status", "=", "C"));
                String begindateEntity = "planstartdate";
                String enddateEntity = "planenddate";
                if(StringUtils.isNotBlank(startTime)&& StringUtils.isNotBlank(endTime)){
                    Date starttime = new Date( Long.parseLong(startTime));
                    Date endtime = new Date( Long.parseLong(endTime));
                    taskPreFilters.add(new QFilter(begindateEntity, "<=", endtime));
                    taskPreFilters.add(new QFilter(enddateEntity, ">=", starttime));
                }
                TaskPreHelper taskPreHelper = new TaskPreHelper();
                taskPreHelper.taskPreBarInitFilterAddDateRange(taskPreFilters, begindateEntity, enddateEntity);
                logger.info("kd.pmc.pmts.formplugin.gantt.extend.TaskPreGanttExtendImpl.addResourceFilter taskPreFilters:"+taskPreFilters);
                String taskPreEntityName = "pmts_task_pre";
                String selectProperties = "projectnum";
                Set<Long> projectIdSet = new HashSet<>(16);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_query" + taskPreEntityName,
                        taskPreEntityName,
                        selectProperties, taskPreFilters.toArray(new QFilter[0]), null)) {
                    for (Row row : dataSet) {
                        // projectnum is read as a long id; the Set keeps each project once,
                        // however many task-pres point to it.
                        projectIdSet.add(row.getLong("projectnum"));
                    }
                }
                qFilters.add(new QFilter("id", "in", projectIdSet));
            }
        }
        logger.info("kd.pmc.pmts.formplugin.gantt.extend.TaskPreGanttExtendImpl.addResourceFilter qFilters:"+qFilters);
    }

    /** 数据构建后修改row数据 */
    @Override
    public void changeDataAfterBuilder(GanttBuildContext context, List<GanttRowDataModel> rowDataList, List<GanttTaskModel> taskDataList){
    }

    /** 数据构建后修改所有数据 */
    @Override
    public void changeAllDataAfterBuilder(GanttBuildContext context, Map<String, Object> dataMap){
        // Order matters here: the window is resolved first and the timeline is set from it. The
        // view-specific code then replaces dataList and taskDataList inside dataMap, and only
        // after that are the lists cached, so the cache holds the reshaped data.
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(context.getPageId());
        // The window comes from the cached page dates or, when no begin date is cached, from the
        // helper's month range widened by a few days.
        Map<String, Date> beginAndEndDateMap = changeAllDataAfterBuilderForBeginAndEndDate(context);
        Date begindate = beginAndEndDateMap.get("begindate");
        Date endDate = beginAndEndDateMap.get("endDate");
        GanttViewSchemModel ganttViewSchemModel = context.getmGanttViewSchemModel();
        // Fill type 2 is set, and the chart's start and end are moved to the resolved window,
        // replacing the range the builder chose.
        ganttViewSchemModel.setTimelineFillType(2);
        ganttViewSchemModel.changeStart(begindate.getTime());
        if (null != endDate) {
            ganttViewSchemModel.changeEnd(endDate.getTime());
        }
        String billFormId = context.getBillFormId();
        // Form ids other than the two views skip reshaping, but the data map is still cached
        // below.
        switch (billFormId) {
            case "pmts_task_pre_task_pc":
                changeAllDataAfterBuilderForTaskView(dataMap, context, begindate, endDate);
                break;
            case "pmts_task_pre_pc":
                changeAllDataAfterBuilderForResourceView(dataMap, context, begindate, endDate);
                break;
            default:
                break;
        }
        String dataModelType = context.getDataModelType();
        // Each list is cached under its own key scoped by data model type, and the whole map again
        // under pmts_task_pre_task_pc_dataMap, for later requests on the same page.
        GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, dataModelType, "dataList", dataMap.get("dataList"));
        GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, dataModelType, "taskDataList", dataMap.get("taskDataList"));
        GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, dataModelType, "dataListMap", dataMap.get("dataListMap"));
        GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, dataModelType, "pmts_task_pre_task_pc_dataMap", dataMap);
    }

    /**
     * Resolves the chart window. With a cached begin date it returns the cached begin and end, and
     * end is null when its key is blank. Otherwise it takes TaskPreHelper.getMonthDates(3), moves
     * the begin one day earlier and the end three days later. A null context gives both values
     * null. The keys are begindate and endDate, spelled exactly so.
     */
    private Map<String, Date> changeAllDataAfterBuilderForBeginAndEndDate( GanttBuildContext context ){
        Date begindate = null;
        Date endDate = null;
        if(null!=context){
            IPageCache pageCache = SessionManager.getCurrent().getPageCache(context.getPageId());
            String startTime = GanttCacheUtils.getCache(pageCache, "pmts_task_pre_begindate");
            if(StringUtils.isNotBlank(startTime)){
                Long begindateL = Long.parseLong(startTime);
                begindate = new Date( begindateL);
                String endTime = GanttCacheUtils.getCache(pageCache, "pmts_task_pre_enddate");
                if(StringUtils.isNotBlank(endTime)){
                    Long endDateL = Long.parseLong(endTime);
                    endDate = new Date( endDateL);
                }
            }else{
                TaskPreHelper taskPreHelper = new TaskPreHelper();
                // Calendar.add with DATE rolls over month and year boundaries, so a begin on the
                // first of a month moves to the last day of the previous month.
                Tuple<Date, Date> monthDates = taskPreHelper.getMonthDates(3);
                begindate = monthDates.item1;
                if(null!=begindate){
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(begindate);
                    calendar.add(Calendar.DATE, -1);
                    begindate = calendar.getTime();
                }
                endDate = monthDates.item2;
                if(null!=endDate) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(endDate);
                    calendar.add(Calendar.DATE, 3);
                    endDate = calendar.getTime();
                }
            }
        }
        Map<String, Date> beginAndEndDateMap = new HashMap<>(2);
        beginAndEndDateMap.put("begindate", begindate);
        beginAndEndDateMap.put("endDate", endDate);
        return beginAndEndDateMap;
    }

    /**
     * Resource view. Each mpdm_resource row gets one child row per task-pre demand booked on it,
     * each bar is moved onto its child row and relabelled, and every kept row gets an invisible
     * placeholder bar. Text rows are dropped. Entries outside the window or rejected by the
     * helper's filters are dropped together with their bars.
     */
    private void changeAllDataAfterBuilderForResourceView(Map<String, Object> dataMap, GanttBuildContext context
            , Date begindate, Date endDate ){
        if(null!=dataMap&& null!=context){
            DynamicObject ganttSourceObj = context.getmGanttSourceObj();
            // The TaskComponent only supplies the context and the document for the placeholder
            // bars built by createEmptyTask.
            TaskComponent taskComponent = new TaskComponent(context, ganttSourceObj);
            String requestId = context.getRequestId();
            List<GanttTaskModel> taskDataList = (List<GanttTaskModel> )dataMap.get("taskDataList");
            List<GanttRowDataModel> dataList = (List<GanttRowDataModel>)dataMap.get("dataList");

            List<GanttRowDataModel> dataListNew = new ArrayList<>(10);
            List<GanttTaskModel> taskDataListNew = new ArrayList<>(10);

            String mpdmResourceEnTity = "mpdm_resource";

            // Records which resource row adopted each entry, so the second loop can regroup the
            // matching bars; if one entry id appears under several resource rows, the last one
            // processed wins.
            Map<String, String> taskEntryIdAndResourceIdMap = new HashMap<>(16);
            Set<Long> taskPreEntryIdSet = new HashSet<>(16);
            Map<String, List<GanttTaskModel>> taskDataMap = new HashMap<>(16);
            // Bars are indexed by groupId, which here is the id of the row they were built under.
            // Every bar's taskEntryId must parse as a long; a null or non-numeric value throws
            // NumberFormatException.
            for(GanttTaskModel ganttTaskModel : taskDataList){
                String taskEntryId = ganttTaskModel.getTaskEntryId();
                taskPreEntryIdSet.add(Long.parseLong(taskEntryId));
                String groupId = ganttTaskModel.getGroupId();
                List<GanttTaskModel> taskModels = taskDataMap.computeIfAbsent(groupId, k -> new ArrayList<>());
                taskModels.add(ganttTaskModel);
            }
            // One query yields, per entry id, the document and entry values plus the resource's
            // usable quantity, and its keys decide which bars survive. The documents are then
            // loaded from the cache in one call so each child row can build cells from its own
            // document.
            Map<Long, Map<String, Object>> taskPreEntryIdInfoMap = queryTaskPreEntryIdInfoMap(taskPreEntryIdSet, begindate, endDate);
            Set<Long> taskPreIDSet = getTaskPreId(taskPreEntryIdInfoMap);
            Map<Object, DynamicObject> taskObjMap = BusinessDataServiceHelper.loadFromCache(taskPreIDSet.toArray(new Object[0]), "pmts_task_pre");
            DynamicObject resourcepic = ganttSourceObj.getDynamicObject("resourcepic");
            int entityFlagIndex = resourcepic == null?-1:Integer.parseInt(resourcepic.getString("picindex"));
            // Rows keep their original order, and each child row is appended right after its
            // parent, so every subtree stays contiguous in dataListNew.
            for(GanttRowDataModel ganttRowDataModel : dataList){
                setEntityFlagPictureAndColor(ganttSourceObj, ganttRowDataModel);

                String rowType = ganttRowDataModel.getRowType();
                // Text rows are removed entirely and get no placeholder bar either.
                if(rowType.equals(GanttRowTypeEnum.TEXT.getValue())){
                    continue;
                }
                dataListNew.add(ganttRowDataModel);
                if (mpdmResourceEnTity.equals( ganttRowDataModel.getEntityFlag())) {
                    String objId = ganttRowDataModel.getObjId();
                    String ganttRowDataModelId = ganttRowDataModel.getId();
                    List<GanttTaskModel> ganttTaskModels = taskDataMap.get(ganttRowDataModelId);
                    // A resource row with no surviving bars stays collapsed and marked as leaf
                    // (isSealf true); one qualifying bar is enough to expand it.
                    boolean isExpand = false;
                    boolean isSealf = true;
                    if(!CollectionUtils.isEmpty(ganttTaskModels)){
                        Set<String> filterIdSet = new HashSet<>(16);
                        for(GanttTaskModel ganttTaskModel : ganttTaskModels){
                            String taskEntryId = ganttTaskModel.getTaskEntryId();
                            Map<String, Object> map = taskPreEntryIdInfoMap.get(Long.parseLong(taskEntryId));
                            if(null!=map){
                                DynamicObject taskObj =  taskObjMap.get(map.get("taskPreId"));
                                isExpand = true;
                                isSealf = false;
                                taskEntryIdAndResourceIdMap.put(taskEntryId, objId);
                                String metaKey = ganttTaskModel.getMetaKey();
                                String objId1 = ganttTaskModel.getObjId();
                                //资源需求id+资源id+实体标识 拼接为该行id
                                String id = objId1 + "_" + objId + "_" + metaKey;
                                // filterIdSet keeps two bars of the same demand on one resource
                                // from making two child rows: two bars with objId 101 under
                                // resource row 7 and meta key K both give 101_7_K, so only one
                                // child is created.
                                if(filterIdSet.add(id)){
                                    String number = (String) map.get("number");
                                    String name = (String) map.get("name");
                                    boolean isLeaf = true;
                                    boolean isExpend = false;
                                    int level = ganttRowDataModel.getLevel() + 1;
                                    // Cells are built from the task-pre document, not from the
                                    // resource, so the child row shows document fields in the grid
                                    // columns.
                                    List<GanttCellModel> cellsModel = createResourceViewCells( taskObj, ganttSourceObj, context);
                                    // Prefixing the request id gives the child row id; the second
                                    // loop builds the same string for the bars, and that match is
                                    // what attaches them to this row.
                                    String groupId = requestId.concat( id);
                                    GanttRowDataModel ganttRowDataModelNew = new GanttRowDataModel(groupId, number, name, ganttRowDataModelId, isLeaf
                                            , isExpend, level, cellsModel, new ArrayList(), metaKey, id, objId);
                                    setEntityFlagPictureAndColor(ganttSourceObj, ganttRowDataModelNew);
                                    ganttRowDataModelNew.setDataModelType(context.getDataModelType());
                                    // The child is linked twice: in the parent's childNodes for
                                    // the tree and as a flat entry in dataListNew.
                                    ganttRowDataModel.getChildNodes().add(ganttRowDataModelNew);
                                    ganttRowDataModelNew.setCellList(cellsModel);
                                    dataListNew.add(ganttRowDataModelNew);
                                }
                            }
                        }
                    }
                    // The flags are set once after all bars of the row are examined, so any one
                    // adopted bar expands the row.
                    ganttRowDataModel.setIsExpand(isExpand);
                    ganttRowDataModel.setIsSealf(isSealf);
                }
                // Every kept row, resource or child, gets a transparent bar spanning the range
                // from TaskPreHelper.getFirstDayOfMonth(begindate) to getLastDayOfMonth(endDate),
                // so each row carries at least one bar.
                GanttTaskModel resourceEmptyTask = createEmptyTask(ganttRowDataModel,taskComponent,TaskPreHelper.getFirstDayOfMonth(begindate),TaskPreHelper.getLastDayOfMonth(endDate));
                taskDataListNew.add(resourceEmptyTask);
            }
            // Second pass over the original bars: a bar with no entry id, or whose entry was
            // filtered out of the info map, is not carried over.
            for(GanttTaskModel ganttTaskModel : taskDataList){
                String taskEntryId = ganttTaskModel.getTaskEntryId();
                String objId = ganttTaskModel.getObjId();
                String metaKey = ganttTaskModel.getMetaKey();
                if (!StringUtils.isEmpty(taskEntryId)) {
                    Map<String, Object> map = taskPreEntryIdInfoMap.get(Long.parseLong(taskEntryId));
                    if(null!=map){
                        String resourceId = taskEntryIdAndResourceIdMap.get(taskEntryId);
                        // Only bars adopted by a resource row are regrouped onto its child row;
                        // the others keep their group but are still relabelled and kept.
                        if(!StringUtils.isEmpty(resourceId)){
                            //资源需求id+资源id+实体标识 拼接为该行id
                            String resourceIdAndTaskEntryId = objId + "_" + resourceId + "_" + metaKey;
                            String concat = requestId.concat(resourceIdAndTaskEntryId);
                            ganttTaskModel.setGroupId(concat);
                            String parentObjId = resourceIdAndTaskEntryId;
                            ganttTaskModel.setParentObjId(parentObjId);
                            // The regrouped bar is put on row 1 of the child and given a fresh
                            // taskiduuid id.
                            ganttTaskModel.setCurRow(1);
                            ganttTaskModel.setRealRow(1);
                            ganttTaskModel.setTaskId(getAddTaskId());
                        }
                        setResourceGanttLabel(ganttTaskModel, map);
                        taskDataListNew.add(ganttTaskModel);
                    }
                }
            }
            //设置行下边框
            for(GanttRowDataModel ganttRowDataModel : dataListNew){
                // Every row, including the new children, is drawn with a bottom border.
                ganttRowDataModel.setBorderBottom(true);
            }
            // dealData processes the new lists and its result is merged into dataMap; dataList and
            // taskDataList are written last, so those keys always hold the lists built here.
            Map<String, Object> map = GanttDealDataUtils.dealData(dataListNew, taskDataListNew, context, GanttAreaTypeEnum.PLANAREA);
            dataMap.putAll(map);

            // Post-processing runs after dealData: rows with a repeated id keep only the first
            // occurrence, taskiduuid ids are regenerated, and bar times are widened to whole days.
            removeDuplicateRows(dataListNew);
            removeDuplicates(taskDataListNew);
            changeStartAndEndDate(taskDataListNew);

            dataMap.put("dataList", dataListNew);
            dataMap.put("taskDataList", taskDataListNew);

        }
    }

    /**
     * Collects the distinct document ids from the entry info map and skips entries whose taskPreId
     * is missing; an empty map gives an empty set.
     */
    private Set<Long> getTaskPreId( Map<Long, Map<String, Object>> taskPreEntryIdInfoMap ){
        Set<Long> taskPreIds = new HashSet<>(8);
        Collection<Map<String, Object>> values = taskPreEntryIdInfoMap.values();
        for(Map<String, Object> map : values){
            Long taskPreId = (Long)map.get("taskPreId");
            if (null!=taskPreId) {
                taskPreIds.add(taskPreId);
            }
        }
        return taskPreIds;
    }
    /**
     * Builds the grid cells for a resource-view child row. Only field entries configured for the
     * task object's entity type count, capped at the number of field-set rows in the job view
     * scheme. Column indexes run 0, 1, 2 in configuration order. When the scheme has no field-set
     * rows, no cells are produced.
     */
    private List<GanttCellModel> createResourceViewCells( DynamicObject taskObj, DynamicObject ganttSourceObj,GanttBuildContext context) {
        DynamicObject mJobViewSchemObj = context.getmJobViewSchemObj();

        DynamicObjectCollection fieldEntryEntity = ganttSourceObj.getDynamicObjectCollection("filedentryentity");
        DynamicObjectCollection viewColls = mJobViewSchemObj.getDynamicObjectCollection("entryentity_fieldset");
        String metaKey = taskObj.getDynamicObjectType().getName();
        int index = 0;
        List<GanttCellModel> res = new ArrayList<>();
        Map<String, Map<String, DynamicObject>> fieldPictrueMap = GanttUtils.getFieldPictrueMap( fieldEntryEntity);
        if(!CollectionUtils.isEmpty(viewColls)){
            for ( DynamicObject obj : fieldEntryEntity) {
                DynamicObject entryEntity = obj.getDynamicObject("entryentityname");
                //日期格式
                String format = obj.getString("datefformat");
                String entityNumber = entryEntity.getString("number");
                if (!metaKey.equals(entityNumber)) {
                    continue;
                }
                // Once index reaches the number of view columns, further matching fields are
                // skipped; with 3 view columns and 5 matching fields only the first 3 become
                // cells.
                if(index >= viewColls.size()){
                    continue;
                }

                String entryFieldFlag = obj.getString("entryfieldflag");
                GanttCellModel cell = new GanttCellModel();
                cell.setFieldFlag(entryFieldFlag);
                // cellTag holds the raw value's string form, or empty for null, while val holds
                // the value formatted with the configured date format.
                cell.setCellTag(taskObj.get(entryFieldFlag) == null ? "" : taskObj.get(entryFieldFlag).toString());
                cell.setColIndex(index);
                cell.setEnable(true);
                cell.setVal(GanttUtils.getResouceValue( context, taskObj, entryFieldFlag, format));
                //做图片处理，查看是否为图片字段
                //设置图片路径，以及图标类型
                GanttUtils.handlerPicture( fieldPictrueMap, cell, entryFieldFlag,  context, taskObj);
                res.add(cell);
                index++;
            }
        }
        return res;
    }
    /**
     * 给实体行设置图标和颜色
     */
    private void setEntityFlagPictureAndColor(DynamicObject sourceObj, GanttRowDataModel rowData) {
        // Maps the row's entity flag to the source-object fields holding its icon and color;
        // pmts_task and pmts_task_pre share the task icon. A null flag is treated as empty, and
        // any unlisted flag leaves both keys empty, so the row is not changed.
        String indexFiledKey = "";
        String colorFiledKey = "";
        String entityFlag = rowData.getEntityFlag() == null ? "" : rowData.getEntityFlag();
        switch(entityFlag) {
            case "pmts_wbs":
                indexFiledKey = "wbspic";
                colorFiledKey = "wbspiccolor";
                break;
            case "pmts_task":
            case "pmts_task_pre":
                indexFiledKey = "taskpic";
                colorFiledKey = "taskpiccolor";
                break;
            case "pmpd_project":
                indexFiledKey = "projectpic";
                colorFiledKey = "projectpiccolor";
                break;
            case "mpdm_resource":
                indexFiledKey = "resourcepic";
                colorFiledKey = "respiccolor";
                break;
        }

        // Both keys are always set together, so this check fails only for unlisted flags.
        if (indexFiledKey.length() > 0 && colorFiledKey.length() > 0) {
            GanttUtils.setGanttPictureBYGanttSourceObject(indexFiledKey, sourceObj, rowData::setEntityFlagIndex, rowData::setEntityFlagSrc);
            rowData.setEntityFlagColor(sourceObj.getString(colorFiledKey));
        }
    }

    /**
     * Widens every bar to whole days in the JVM default time zone: start becomes 00:00:00.000 and
     * end 23:59:59.000 of their own days. A bar from 09:30 one day to 14:00 two days later becomes
     * midnight of the first day to 23:59:59 of the third. A null list is ignored, and a null start
     * or end throws when unboxed.
     */
    private void changeStartAndEndDate( List<GanttTaskModel> taskDataListNew ){
        if(null!=taskDataListNew){
            for(GanttTaskModel ganttTaskModel : taskDataListNew){
                Long startDate = ganttTaskModel.getStartDate();
                Date starttime = new Date( startDate);
                Long endDate = ganttTaskModel.getEndDate();
                Date endtime = new Date( endDate);

                // One Calendar serves both ends; setTime resets it to the end date, so only the
                // fields set afterwards change.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime( starttime);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                starttime = calendar.getTime();

                calendar.setTime(endtime);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 0);
                endtime = calendar.getTime();
                ganttTaskModel.setStartDate(starttime.getTime());
                ganttTaskModel.setEndDate(endtime.getTime());
            }
        }
    }

    /**
     * Task view. Each pmts_task_pre row gets one child row per distinct resource among its
     * window-filtered source entries. Each bar of that row is followed by one sub-bar per entry,
     * placed on that entry's resource row at its demand dates. Text rows are dropped, and task-pre
     * rows without qualifying entries become leaves.
     */
    private void changeAllDataAfterBuilderForTaskView(Map<String, Object> dataMap, GanttBuildContext context
            , Date begindate, Date endDate ){
        if(null!=dataMap&& null!=context){
            List<GanttTaskModel> taskDataList = (List<GanttTaskModel> )dataMap.get("taskDataList");
            List<GanttRowDataModel> dataList = (List<GanttRowDataModel>)dataMap.get("dataList");
            List<GanttRowDataModel> dataListNew = new ArrayList<>(10);
            List<GanttTaskModel> taskDataListNew = new ArrayList<>(10);
            String requestId = context.getRequestId();
            String pmtsTaskPreEnTity = "pmts_task_pre";
            Set<Long> pmtsTaskPreIdSet = new HashSet<>(16);
            if(!CollectionUtils.isEmpty(dataList)){
                for(GanttRowDataModel ganttRowDataModel : dataList){
                    String entityFlag = ganttRowDataModel.getEntityFlag();
                    if (pmtsTaskPreEnTity.equals(entityFlag)) {
                        // Document ids come from the rows' objIds, which must parse as longs.
                        pmtsTaskPreIdSet.add(Long.valueOf( ganttRowDataModel.getObjId()));
                    }
                }
            }
            // Loads the plan dates and the source-entry fields that the sub-bars and labels use;
            // mpdmresourceid supplies the resource object for id, number, name and meta key.
            String selectProperties = "id,planstartdate,planenddate,sourceentryentity.resourcedemandqty,sourceentryentity.resourcedemandbegindate,sourceentryentity.resourcedemandenddate,sourceentryentity.resourcetype,sourceentryentity.id,sourceentryentity.opuser2, sourceentryentity.sourceentryid,sourceentryentity.publishtype2,sourceentryentity.publishType, sourceentryentity.optype2,sourceentryentity.opuser2,sourceentryentity.mpdmresourceid";
            QFilter qFilter = new QFilter("id", "in", pmtsTaskPreIdSet);
            DynamicObject[] pmtsTaskPres = BusinessDataServiceHelper.load(pmtsTaskPreEnTity, selectProperties, qFilter.toArray());
            // Maps each loaded document id to its qualifying entry maps; every loaded id gets a
            // list, possibly empty.
            Map<Long, List<Map<String, Object>>> pmtsTaskResourceEntryDataMap = collectDataMap(Arrays.asList(pmtsTaskPres), begindate, endDate);
            // Remembers which task-pre rows received children, so the bar loop splits only the
            // bars of those rows.
            Set<String> addResourceIdSet = new HashSet<>(16);
            DynamicObject ganttSourceObj = context.getmGanttSourceObj();
            for(GanttRowDataModel ganttRowDataModel : dataList){
                setEntityFlagPictureAndColor(ganttSourceObj, ganttRowDataModel);

                String rowType = ganttRowDataModel.getRowType();
                if(rowType.equals(GanttRowTypeEnum.TEXT.getValue())){
                    continue;
                }
                dataListNew.add(ganttRowDataModel);
                if (pmtsTaskPreEnTity.equals( ganttRowDataModel.getEntityFlag())) {
                    String objId = ganttRowDataModel.getObjId();
                    String parentId = ganttRowDataModel.getId();
                    Long objIdL = Long.valueOf(objId);
                    List<Map<String, Object>> list = pmtsTaskResourceEntryDataMap.get(objIdL);
                    if(!CollectionUtils.isEmpty(list)){
                        addResourceIdSet.add(objId);
                        ganttRowDataModel.setIsExpand(true);
                        ganttRowDataModel.setIsSealf(false);
                        Set<String> filterIdSet = new HashSet<>(16);
                        //按资源实体标识、资源编码、资源id排序
                        List<Map<String, Object>> sortedList = list.stream().sorted(Comparator.comparing((Map<String, Object> map) -> (String) map.get("resourceMetaKey"))
                                .thenComparing(map -> (String)map.get( "resourceNumber"))
                                .thenComparing(map -> (Long)map.get( "resourceId"))
                        ).collect(Collectors.toList());
                        // Sorting comes before deduplication, so when several entries share a
                        // resource the child row takes its number and name from the first in sort
                        // order. Entries without a resource have an empty meta key and number and
                        // id 0, so they sort first.
                        for(Map<String, Object> map : sortedList){
                            // The id is docId_resourceId_metaKey, e.g. 101_7_K, so all entries on
                            // one resource share a single child row.
                            String id = objId + "_" + map.get("resourceId") + "_" + map.get("resourceMetaKey");
                            if(filterIdSet.add(id)){
                                String number = (String) map.get("resourceNumber");
                                String name = (String) map.get("resourceName");
                                String metaKey = (String) map.get("resourceMetaKey");
                                boolean isLeaf = true;
                                boolean isExpend = false;
                                int level = ganttRowDataModel.getLevel() + 1;
                                List<GanttCellModel> cellsModel = new ArrayList<>(10);
                                String groupId = requestId.concat( id);
                                GanttRowDataModel ganttRowDataModelNew = new GanttRowDataModel(groupId, number, name, parentId, isLeaf
                                        , isExpend, level, cellsModel, new ArrayList(), metaKey, id, objId);
                                //设置图标
                                GanttUtils.setGanttPictureBYGanttSourceObject("resourcepic", ganttSourceObj, ganttRowDataModelNew::setEntityFlagIndex, ganttRowDataModelNew::setEntityFlagSrc);
                                ganttRowDataModelNew.setEntityFlagColor(ganttSourceObj.getString("respiccolor"));
                                ganttRowDataModelNew.setDataModelType(context.getDataModelType());
                                ganttRowDataModel.getChildNodes().add(ganttRowDataModelNew);
                                ganttRowDataModelNew.setCellList(cellsModel);
                                dataListNew.add(ganttRowDataModelNew);
                            }
                        }
                    }else{
                        // No qualifying entries: the row is marked as leaf, and its expand flag is
                        // left as the builder set it.
                        ganttRowDataModel.setIsSealf(true);
                    }
                }
            }
            // Every original bar is kept; bars of rows with children are followed by copies, one
            // per entry, in the unsorted list order.
            for(GanttTaskModel ganttTaskModel : taskDataList){
                taskDataListNew.add(ganttTaskModel);
                String objId = ganttTaskModel.getObjId();
                if(addResourceIdSet.contains(objId)){
                    Long objIdL = Long.valueOf(objId);
                    List<Map<String, Object>> list = pmtsTaskResourceEntryDataMap.get(objIdL);
                    if(!CollectionUtils.isEmpty(list)){
                        // i counts sub-bars so the first and the last can be marked for plan
                        // crosses.
                        int  i = 0;
                        int size = list.size();
                        for(Map<String, Object> map : list){
                            String id = objId + "_" + map.get("resourceId") + "_" + map.get("resourceMetaKey");
                            Date starttime = (Date)map.get("startTime");
                            Date endtime = (Date)map.get("endTime");
                            String groupId = requestId.concat( id);
                            GanttTaskModel subTaskModel = new GanttTaskModel();
                            // The sub-bar starts as a property copy of the parent bar. It then
                            // gets a fixed blue color, is made neither draggable nor adjustable,
                            // loses its edge lines and has its labels blanked.
                            GanttDataUtils.copyProperties(subTaskModel, ganttTaskModel);
                            subTaskModel.setTaskSubEntryId(map.get("entryId").toString());
                            subTaskModel.setBarColor( "rgba(30,144,255,1)");
                            subTaskModel.setAdjustable(false);
                            subTaskModel.setIsLine(false);
                            subTaskModel.setDraggable(false);
                            subTaskModel.setLeftLine(false);
                            subTaskModel.setRightLine(false);
                            setCrossLableToNull(subTaskModel);
                            // For plan-type crosses the sub-bars become adjustable and the outer
                            // ones draw edge lines: with three entries the first gets a left line,
                            // the last a right line and the middle none; a single entry gets both.
                            if(StringUtils.equals(GanttCrossTypeEnum.PLAN.getValue(), ganttTaskModel.getCrossType())){
                                if(i==0 || i ==(size-1)){
                                    subTaskModel.setIsLine(true);
                                    subTaskModel.setLeftLine(i==0);
                                    subTaskModel.setRightLine(i==(size-1));
                                }
                                subTaskModel.setDraggable(false);
                                subTaskModel.setAdjustable(true);
                            }
                            setTaskGanttLabel(subTaskModel, map);
                            List<GanttEnumModel> menus = ganttTaskModel.getMenus();
                            if(!CollectionUtils.isEmpty(menus)){
                                // The labelContentSet menu is removed from sub-bars; the stream
                                // builds a new list, so the parent bar's menus stay intact. A null
                                // or empty menu list is passed through unchanged.
                                menus = menus.stream().filter(x -> !x.getCbNumber().equals("labelContentSet")).collect(Collectors.toList());
                            }
                            subTaskModel.setMenus(menus);

                            // These dates come from packageDataMap and are already whole-day
                            // bounds of the entry's demand dates.
                            subTaskModel.setStartDate( starttime.getTime());
                            subTaskModel.setEndDate( endtime.getTime());
                            // Same request-prefixed id as the child row built above, which places
                            // the sub-bar on that resource's row.
                            subTaskModel.setGroupId(groupId);
                            subTaskModel.setSubcross(true);
                            subTaskModel.setLabelIsShow(true);
                            subTaskModel.setCurRow(1);
                            // Links copied from the parent are replaced with an empty list and the
                            // id is made unique, so sub-bars carry none of the parent's
                            // dependencies.
                            subTaskModel.setTaskLink(new ArrayList<>(10));
                            subTaskModel.setTaskId("taskiduuid" + UUID.randomUUID());
                            taskDataListNew.add(subTaskModel);
                            i++;
                        }
                    }
                }
            }
            //设置行下边框
            for(GanttRowDataModel ganttRowDataModel : dataListNew){
                ganttRowDataModel.setBorderBottom(true);
            }
            Map<String, Object> map = GanttDealDataUtils.dealData(dataListNew, taskDataListNew, context, GanttAreaTypeEnum.PLANAREA);
            dataMap.putAll(map);
            removeDuplicateRows(dataListNew);
            removeDuplicates(taskDataListNew);
            changeStartAndEndDate(taskDataListNew);
            dataMap.put("dataList", dataListNew);
            dataMap.put("taskDataList", taskDataListNew);
        }
    }

    /**
     * The taskiduuid prefix marks generated ids, and removeDuplicates looks for it when
     * regenerating them.
     */
    private String getAddTaskId(){
        return "taskiduuid" + UUID.randomUUID();
    }

    /**
     * Gives every bar whose id contains taskiduuid but not group a new random id, so bars that
     * share an id end up distinct.
     */
    private void removeDuplicates(List<GanttTaskModel> taskDataListNew) {
        for(GanttTaskModel ganttTaskModel : taskDataListNew){
            String taskId = ganttTaskModel.getTaskId();
            if (!taskId.contains("group")&&taskId.contains("taskiduuid")) {
                ganttTaskModel.setTaskId(getAddTaskId());
            }
        }
    }

    /**
     * Keeps the first row for each id, drops later ones and preserves order; e.g. ids A, B, A, C
     * become A, B, C. The list is refilled in place, so callers holding it see the result.
     */
    private void removeDuplicateRows(List<GanttRowDataModel> dataListNew ) {
        Set<String> seenIds = new HashSet<>(16);
        List<GanttRowDataModel> uniqueList = new ArrayList<>(10);
        for (GanttRowDataModel row : dataListNew) {
            String id = row.getId();
            if (seenIds.add(id)) {
                uniqueList.add(row);
            }
        }
        dataListNew.clear();
        dataListNew.addAll(uniqueList);
    }


    /**
     * Builds a task-view sub-bar's labels. desc is typeName/number/name, using the helper's name
     * for the resource type, and title is qty|yyyy-MM-dd~yyyy-MM-dd. Quantities below 1 are shown
     * as 1, so a demand of 0 reads 1|…. resourcedemandqty must be an Integer in the map, as
     * packageDataMap puts it.
     */
    private void setTaskGanttLabel(GanttTaskModel ganttTaskModel, Map<String, Object> map) {
        TaskPreHelper taskPreHelper = new TaskPreHelper();
        String resourcetype = (String)map.get("resourcetype");
        String resourcetypename = taskPreHelper.getSSourceEntryTypeNameByResourceType(resourcetype);
        String sourcename = (String)map.get("resourceName");
        String sourcenumber = (String)map.get("resourceNumber");
        String up = resourcetypename + "/" + sourcenumber + "/" + sourcename;
        ganttTaskModel.setDesc(up);
        Date resourcedemandbegindate = (Date)map.get("startTime");
        Date resourcedemandenddate = (Date)map.get("endTime");
        int resourcedemandqty = (Integer)map.get("resourcedemandqty");
        resourcedemandqty = resourcedemandqty<1?1:resourcedemandqty;
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        String title = resourcedemandqty +  "|" +sf.format(resourcedemandbegindate) + "~" + sf.format(resourcedemandenddate) ;
        ganttTaskModel.setTitle(title);
    }

    /**
     * Builds a resource-view bar's labels. desc is project/number/name/qty-usable, title is the
     * yyyy/MM/dd date range followed by two spaces and the quantity, and innerDesc is the range
     * alone. Quantity is raised to at least 1, and usable quantity is forced to 1 for resource
     * type A: qty 0 with usable 5 gives …/1-5 for type B and …/1-1 for type A.
     */
    private void setResourceGanttLabel(GanttTaskModel ganttTaskModel, Map<String, Object> map) {
        String resourcetype = (String)map.get("resourcetype");
        String name = (String)map.get("name");
        String number = (String)map.get("number");
        String projectnumname = (String)map.get("projectnumname");
        int resourcedemandqty = (Integer)map.get("resourcedemandqty");
        resourcedemandqty = resourcedemandqty<1?1:resourcedemandqty;
        int canUserQty = (Integer)map.get("canuserqty");
        if( "A".equals(resourcetype)){
            canUserQty = 1;
        }
        String up = projectnumname + "/" + number + "/" + name + "/" + resourcedemandqty
                + "-" + canUserQty ;
        ganttTaskModel.setDesc(up);
        Date resourcedemandbegindate = (Date)map.get("resourcedemandbegindate");
        Date resourcedemandenddate = (Date)map.get("resourcedemandenddate");
        SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd");
        String innerDesc = sf.format(resourcedemandbegindate) + "~" + sf.format(resourcedemandenddate) ;
        ganttTaskModel.setTitle(innerDesc + "  " + resourcedemandqty );
        ganttTaskModel.setInnerDesc(innerDesc);
    }

    /**
     * Turns one source entry into the map used for task-view rows and sub-bars. Both dates are
     * widened to whole days, and null is returned when either is missing or the start day is after
     * the end day. A missing resource gives id 0 and an empty number, name and meta key.
     */
    private Map<String, Object> packageDataMap(DynamicObject entry, String resourceEntity, String startTimeEntity, String endTimeEntity) {
        Map<String, Object> innerDataMap = new HashMap<>(16);
        Date startTime = entry.getDate(startTimeEntity);
        Date endTime = entry.getDate(endTimeEntity);
        if (null != startTime && null != endTime) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startTime);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            startTime = calendar.getTime();
            calendar.setTime(endTime);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 0);
            endTime = calendar.getTime();
            // After widening, only a start on a later calendar day than the end fails; a start at
            // 18:00 and an end at 09:00 on the same day become 00:00 to 23:59:59 and pass.
            if (startTime.after(endTime)) {
                innerDataMap = null;
            } else {
                innerDataMap.put("startTime", startTime);
                innerDataMap.put("endTime", endTime);
                DynamicObject resourceDyn = entry.getDynamicObject(resourceEntity);
                long resourceId = null==resourceDyn?0:resourceDyn.getLong("id");
                innerDataMap.put("resourceId", resourceId);
                String resourceNumber = null==resourceDyn?"":resourceDyn.getString("number");
                innerDataMap.put("resourceNumber", resourceNumber);
                String resourceName = null==resourceDyn?"":resourceDyn.getString("name");
                innerDataMap.put("resourceName", resourceName);
                String resourceMetaKey = null==resourceDyn?"": resourceDyn .getDataEntityType().getName();
                innerDataMap.put("resourceMetaKey", resourceMetaKey);
                innerDataMap.put("resourcetype", entry.getString("resourcetype"));
                innerDataMap.put("resourcedemandqty", entry.getInt("resourcedemandqty"));

                innerDataMap.put("entryId", entry.getLong("id"));
            }
        } else {
            innerDataMap = null;
        }
        return innerDataMap;
    }

    /**
     * Groups the qualifying source entries of each loaded document by document id. The list is
     * created before filtering, so every document gets one, possibly empty, and the caller's
     * emptiness check decides leaf state. An entry must be in the helper's bar-show set and pass
     * its date check for the window; entries packageDataMap rejects are skipped.
     */
    private Map<Long, List<Map<String, Object>>> collectDataMap(List<DynamicObject> pmtsTasks, Date starttime, Date endtime) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(pmtsTasks)) {
            for (DynamicObject pmtsTask : pmtsTasks) {
                Long pmtsTaskId = pmtsTask.getLong("id");
                List<Map<String, Object>> mapList = result.computeIfAbsent(pmtsTaskId, k -> new ArrayList<>(10));
                DynamicObjectCollection subsectionEntrys = pmtsTask.getDynamicObjectCollection("sourceentryentity");
                Set<Long> taskPreBarShowSourceEntryId = TaskPreHelper.getTaskPreBarShowSourceEntryId(pmtsTask,subsectionEntrys);
                for (DynamicObject entry : subsectionEntrys) {
                    Long aLong = entry.getLong("id");
                    if(!taskPreBarShowSourceEntryId.contains(aLong)){
                        continue;
                    }
                    if( !TaskPreHelper.isSourceEntryDateRight( entry, starttime, endtime)){
                        continue;
                    }
                    Map<String, Object> dataMap = packageDataMap(entry, "mpdmresourceid", "resourcedemandbegindate", "resourcedemandenddate");
                    if (dataMap != null) {
                        mapList.add(dataMap);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Resource view: maps each requested entry id to the values needed for child rows and labels.
     * Documents are loaded by entry id, and their entries are skipped when not requested, not in
     * the helper's bar-show set or failing its window date check. A second query over the
     * resources found adds canuserqty to every map. An empty id set returns an empty map without
     * querying.
     */
    private Map<Long, Map<String, Object>> queryTaskPreEntryIdInfoMap(Set<Long> taskPreEntryIdSet, Date begindate, Date endDate) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        if(!CollectionUtils.isEmpty(taskPreEntryIdSet)){
            TaskPreHelper taskPreHelper = new TaskPreHelper();
            String pmtsTaskPreEnTity = "pmts_task_pre";
            QFilter qFilter = new QFilter("sourceentryentity.id", "in", taskPreEntryIdSet);
            String selectProperties = "projectnum.name,number,name,id,planstartdate,planenddate,sourceentryentity.resourcedemandqty,sourceentryentity.resourcedemandbegindate,sourceentryentity.resourcedemandenddate,sourceentryentity.resourcetype,sourceentryentity.id,sourceentryentity.opuser2, sourceentryentity.sourceentryid,sourceentryentity.publishtype2,sourceentryentity.publishType, sourceentryentity.optype2,sourceentryentity.opuser2,sourceentryentity.mpdmresourceid,sourceentryentity.id,sourceentryentity.sourcename,sourceentryentity.sourcenumber";
            DynamicObject[] pmtsTaskPres = BusinessDataServiceHelper.load(pmtsTaskPreEnTity, selectProperties, qFilter.toArray());
            Map<String, Object> map;
            Set<Long> mpdmResourceIdSet = new HashSet<>(16);
            for(DynamicObject pmtsTaskPre : pmtsTaskPres){
                String projectnumname = pmtsTaskPre.getString("projectnum.name");
                String number = pmtsTaskPre.getString("number");
                String name = pmtsTaskPre.getString("name");
                long taskPreId = pmtsTaskPre.getLong("id");
                DynamicObjectCollection subsectionEntrys = pmtsTaskPre.getDynamicObjectCollection("sourceentryentity");
                Set<Long> taskPreBarShowSourceEntryId = TaskPreHelper.getTaskPreBarShowSourceEntryId(pmtsTaskPre,subsectionEntrys);
                for(DynamicObject entry : subsectionEntrys){
                    Long aLong = entry.getLong("id");
                    // Loading by entry id brings whole documents, so sibling entries that were not
                    // requested are filtered out here.
                    if(!taskPreEntryIdSet.contains(aLong)){
                        continue;
                    }
                    if(!taskPreBarShowSourceEntryId.contains(aLong)){
                        continue;
                    }
                    if( !TaskPreHelper.isSourceEntryDateRight( entry, begindate, endDate)){
                        continue;
                    }
                    map = new HashMap<>(16);
                    map.put("taskPreId",taskPreId);
                    map.put("projectnumname", projectnumname);
                    map.put("number", number);
                    map.put("name", name);
                    map.put("resourcetype", entry.getString("resourcetype"));
                    map.put("sourcename", entry.getString("sourcename"));
                    map.put("sourcenumber", entry.getString("sourcenumber"));
                    map.put("resourcedemandqty", entry.getInt("resourcedemandqty"));
                    map.put("resourcedemandbegindate",entry.getDate("resourcedemandbegindate"));
                    map.put("resourcedemandenddate",entry.getDate("resourcedemandenddate"));
                    DynamicObject mpdmresource = entry.getDynamicObject("mpdmresourceid");
                    Long mpdmresourceId = mpdmresource.getLong("id");
                    mpdmResourceIdSet.add(mpdmresourceId);
                    map.put("mpdmresourceid", mpdmresourceId);
                    result.put(aLong, map);
                }
            }
            if(!CollectionUtils.isEmpty(mpdmResourceIdSet)){
                Map<Long, Integer> resourceCanUserQtyMap = new HashMap<>(16);
                String mpdmResourceEnTity = "mpdm_resource";
                String selectfields = "id,group,manperson,personresource.canuseqty,equipment.canuseqty";
                QFilter resourceQFilter = new QFilter("id", "in", mpdmResourceIdSet);
                // Only the id and the listed group, manperson and canuseqty fields are loaded,
                // which is what the helper reads to compute a resource's usable quantity.
                Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache(mpdmResourceEnTity, selectfields, resourceQFilter.toArray());
                for(DynamicObject mpdmResourceDyn : load.values()){
                    resourceCanUserQtyMap.put(mpdmResourceDyn.getLong("id"), taskPreHelper.getMpdmResourceCanuseqty(mpdmResourceDyn));
                }
                // Quantities are attached after all entries are read, so the resources are fetched
                // in a single query.
                for(Map.Entry<Long, Map<String, Object>> entry : result.entrySet()){
                    map = entry.getValue();
                    Long mpdmresourceid = (Long)map.get("mpdmresourceid");
                    int canUserQty = resourceCanUserQtyMap.get(mpdmresourceid);
                    map.put("canuserqty", canUserQty);
                }
            }
        }
        return result;
    }

    /**
     * 资源下创建空任务条
     */
    private GanttTaskModel createEmptyTask(GanttRowDataModel rowDataModel, TaskComponent component, Date startDate, Date endDate) {
        // Builds one bar per entry of the cycle model's bar-time map but returns only the last one
        // built, or null when that map is empty. The bar takes its cross settings from the view
        // scheme, then is made transparent, fixed, free of labels and menus, with times widened to
        // whole days. A null start or end keeps the 0 passed to the constructor.
        GanttTaskModel ganttTaskModel = null;
        String rowDataModelId = rowDataModel.getId();
        GanttBuildContext context = component.getContext();
        DynamicObject dynobj = component.getDynobj();
        String mateKey = dynobj.getDynamicObjectType().getName();
        GanttViewSchemModel schemModel = context.getmGanttViewSchemModel();
        Map<String, GanttCrossModel> ganttCrossModels = schemModel.getCorssSet();

        // id and metaKey come from the component's document, while the parent object id is the
        // row's objId, which ties the bar to the row it sits on.
        String id = dynobj.getString("id");
        String parentObjId = rowDataModel.getObjId();

        String taskUpFlag = context.getCycleModel().getTaskUpFlag();

        Map<String, String[]> ganttBarTimeMap = context.getCycleModel().getGanttBarTimeMap();

        for (Map.Entry<String, String[]> barTimeEntry : ganttBarTimeMap.entrySet()) {
            String crossKey = barTimeEntry.getKey();
            GanttCrossModel ganttCrossModel = ganttCrossModels.get(crossKey);
            String crossObj = ganttCrossModel.getCrossObjType();
            String crossType = ganttCrossModel.getCrossType();
            String corssId = ganttCrossModel.getCrossId();
            Boolean labelIsShow = ganttCrossModel.getLabelisshow();
            // times holds the start and end field names for this cross; only its first two
            // elements are used.
            String[] times = (String[]) context.getCycleModel().getGanttBarOrginTimeMap().get(crossKey);
            long startTime = startDate == null ? 0 : startDate.getTime();
            long endTime = endDate == null ? 0 : endDate.getTime();

            // Entry id 0 and sub-entry id emptyTask_0 mark the placeholder; it never reaches the
            // entry-info lookup, which only walks the original bar list.
            String taskEntryId = "0";
            ganttTaskModel = new GanttTaskModel(rowDataModelId, UUID.randomUUID().toString(), corssId, crossObj, crossType
                    , new ArrayList(), startTime, endTime, "title", "up", labelIsShow, id, parentObjId);
            ganttTaskModel.setDataModelType(context.getDataModelType()); //数据模型消息 区分
            ganttTaskModel.setCrossValue(ganttCrossModel.getCrossHeightVal(), ganttCrossModel.getIsline(), ganttCrossModel.getPosition(), ganttCrossModel.getCrossObj());
            ganttTaskModel.setTaskEntryId(taskEntryId);
            ganttTaskModel.setTaskSubEntryId("emptyTask_0");
            boolean dragAble = false;
            boolean adjustAble = false;
            ganttTaskModel.setDraggable(dragAble);
            ganttTaskModel.setAdjustable(adjustAble);
            ganttTaskModel.setStarttimeToField(times[0]);
            ganttTaskModel.setEndtimeToField(times[1]);
            ganttTaskModel.setMetaKey( mateKey);
            // This cross color is overwritten by the fully transparent color set a few lines
            // below, so the placeholder is not visible.
            ganttTaskModel.setBarColor( ganttCrossModel.getCrossColorVal());
            ganttTaskModel.setGroupToField(taskUpFlag);

            ganttTaskModel.setBarColor( "rgba(255,255,255,0)");
            ganttTaskModel.setAdjustable(false);
            ganttTaskModel.setIsLine(false);
            ganttTaskModel.setDraggable(false);
            ganttTaskModel.setLeftLine(false);
            ganttTaskModel.setRightLine(false);
            setCrossLableToNull(ganttTaskModel);
            ganttTaskModel.setMenus(new ArrayList<>(10));
            // Same whole-day widening as changeStartAndEndDate, applied only to the dates that are
            // present.
            Calendar calendar = Calendar.getInstance();
            if(null!=startDate){
                calendar.setTime(startDate);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                startDate = calendar.getTime();
                ganttTaskModel.setStartDate( startDate.getTime());
            }
            if(null!=endDate){
                calendar.setTime(endDate);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 0);
                endDate = calendar.getTime();
                ganttTaskModel.setEndDate( endDate.getTime());
            }

            ganttTaskModel.setSubcross(true);
            ganttTaskModel.setLabelIsShow(true);
            ganttTaskModel.setCurRow(1);
            ganttTaskModel.setTaskLink(new ArrayList<>(10));
            // Random taskiduuid id; removeDuplicates regenerates it again after dealData.
            ganttTaskModel.setTaskId(getAddTaskId());
        }
        return ganttTaskModel;
    }

    /**
     * Blanks all six label slots; callers that want labels set them afterwards, as the task view
     * does through setTaskGanttLabel.
     */
    private void setCrossLableToNull( GanttTaskModel ganttTaskModel ){
        ganttTaskModel.setDesc("");
        ganttTaskModel.setInnerDesc("");
        ganttTaskModel.setBotDesc("");
        ganttTaskModel.setRightDesc("");
        ganttTaskModel.setLeftDesc("");
        ganttTaskModel.setTitle("");
    }

    /**
     * The component hooks do nothing; this extension changes the chart only after the full build,
     * in changeAllDataAfterBuilder.
     */
    @Override
    public void changeTaskModel(TaskComponent taskComponent){
    }

    @Override
    public void changeResourceModel( ResourceComponent resourceComponent ){
    }

    @Override
    public void changeGroupModel(GroupComponent groupComponent){
    }

    @Override
    public void changeMenusVisiable(ResourceComponent resourceComponent){
    }
}
