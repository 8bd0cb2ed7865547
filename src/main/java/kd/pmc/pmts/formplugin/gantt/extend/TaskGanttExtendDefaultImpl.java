/*
 * Customises the project task Gantt chart when a chart is built for the task forms listed in
 * getBillFormTag. The builder first asks addEntityField for extra task and WBS fields.
 * changeResourceModel then reads those fields to set each row's icons, long number, colours and
 * menus, and changeTaskModel decorates each task bar. changeAllDataAfterBuilder then moves the
 * time axis, scheduling start and date line to fit the filtered project. On the plain task Gantt
 * form it also loads each task's user, role and equipment demands, adds one child row and one bar
 * per demanded resource, and writes the rebuilt lists back into the data map and the page cache.
 */
package kd.pmc.pmts.formplugin.gantt.extend;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.enums.GanttAreaTypeEnum;
import kd.bd.mpdm.common.gantt.enums.GanttRowTypeEnum;
import kd.bd.mpdm.common.gantt.extend.GanttExtendInterface;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCellModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttEnumModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttViewSchemModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttYLinesModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.GroupComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.ResourceComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.TaskComponent;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttDealDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmts.business.helper.PmtsTaskValueHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *任务甘特图扩展默认实现类
 */

public class TaskGanttExtendDefaultImpl implements GanttExtendInterface {

    /**
     * Only dateFormatToStr writes to this logger, and it logs formatting failures at info level.
     */
    private static final Log logger = LogFactory.getLog(TaskGanttExtendDefaultImpl.class);


    /**
     *返回要处理的不同的单据
     * @return
     */
    @Override
    public Set<String> getBillFormTag() {
        // Any of these form ids enables the extension; listing an id twice is harmless because the
        // result is a set.
        return new HashSet<String>(Arrays.asList("pmts_task_gantt",
                "pmts_task_ip_history","pmts_task_mp_history","pmts_task_qy_history",
                "pmts_task_areaplan","pmts_task_gantt_history","pmts_task_industryplan",
                "pmts_task_ip_release","pmts_task_ip_release_v","pmts_task_masterplan",
                "pmts_task_mp_history","pmts_task_mplan_release","pmts_task_mplan_release_v",
                "pmts_task_qy_history","pmts_task_qy_release","pmts_task_qy_release_v","pmts_task_release",
                "pmts_task_regionplan","pmts_task_release_version"
                ));
    }

    /**
     * 添加甘特图需要额外加载的字段
     * @param entityName    实体标记
     * @param context       甘特图上下文
     * @param fieldSet      甘特图需要额外加载的字段
     */
    @Override
    public void addEntityField(String entityName, GanttBuildContext context, Set<String> fieldSet) {
        // 将字段额外添加到fieldSet
        if (StringUtils.equals("pmts_task", entityName)) {
            // The row decorators read these three flags later from the loaded object in
            // changeResourceModel: showseq sets the sequence flag, scheduletype chooses the
            // milestone icon and hides splitting, and importanttask adds the second icon.
            fieldSet.add("showseq");// 是否显示序号
            fieldSet.add("scheduletype");// 任务类型
            fieldSet.add("importanttask");// 是否重点任务
            // changeResourceModel shows the special-task icon only when isspecial is set and the
            // context has risk display on.
            fieldSet.add("isspecial");
            fieldSet.add("ishide");
            fieldSet.add("plantime");
            fieldSet.add("durationunit");

            // Actual dates and progress are loaded with the task so that the task-bar decorators
            // can read them.
            fieldSet.add("actualstartdate");
            fieldSet.add("actualenddate");
            fieldSet.add("actualdate");
            fieldSet.add("finishpercent");

            // Earliest and latest planned dates; planenddate is also the date that
            // changeResourceModel compares with today to colour the progress icon.
            fieldSet.add("nfirststartdate"); // 计划最早开始时间
            fieldSet.add("nfirstenddate"); // 计划最早结束时间
            fieldSet.add("nlaststartdate"); // 计划最晚开始时间
            fieldSet.add("nlastenddate"); // 计划最晚结束时间
            fieldSet.add("planstartdate"); //计划开始时间
            fieldSet.add("planenddate");  //计划结束时间

            // Sub-plan and baseline dates are loaded here only so that they are available on the
            // loaded task object.
            fieldSet.add("subplanstartdate");
            fieldSet.add("subplanenddate");
            fieldSet.add("subplantime");
            fieldSet.add("subfinishpercent");
            fieldSet.add("subsubplanenddate");

            fieldSet.add("baseplanstartdate");//基准计划开始时间
            fieldSet.add("baseplanenddate");//基准计划结束时间

            fieldSet.add("executestatus");

            fieldSet.add("stoptime");

            fieldSet.add("restarttime");
            fieldSet.add("durationunit");

            // Link and version fields are loaded together with the project number, which is the
            // property the filter is matched on when the project is found.
            fieldSet.add("taskrelationtwo");
            fieldSet.add("postpositiontask");
            fieldSet.add("version");
            fieldSet.add("projectnum");

            // These fields come from the user/role and equipment entries.
            // changeAllDataAfterBuilder loads the same fields separately when it builds the
            // resource rows.
            fieldSet.add("hstype");
            fieldSet.add("hsusersys");
            fieldSet.add("manresourcegroup");
            fieldSet.add("demandbegdate");
            fieldSet.add("demandendate");

            // Equipment demand fields; collectDataMap reads the begin and end dates of these
            // entries to time the equipment bars.
            fieldSet.add("equipmentnum");
            fieldSet.add("demandqty");
            fieldSet.add("demandbegindate");
            fieldSet.add("demandenddate");
        }
        if (StringUtils.equals("pmts_wbs", entityName)) {
            // WBS rows need costobj because changeResourceModel uses it to enable or disable the
            // quick next-task menu.
            fieldSet.add("costobj");
        }
    }

    /**
     * @param entityName    实体标记
     * @param context       甘特图上下文
     * @param qFilters      原有过滤条件
     */
    @Override
    public void addTaskFilter(String entityName, GanttBuildContext context, List<QFilter> qFilters) {
    }

    /**
     * @param entityName   实体标记
     * @param context      甘特图上下文
     * @param qFilters     原有过滤条件
     */
    @Override
    public void addResourceFilter(String entityName, GanttBuildContext context, List<QFilter> qFilters) {
    }

    /**
     * 过滤掉资源行上的分组任务图形
     * @param context     甘特图上下文
     * @param rowDataList 当前行信息
     * @param taskDataList 当前任务框信息
     */
    @Override
    public void changeDataAfterBuilder(GanttBuildContext context, List<GanttRowDataModel> rowDataList, List<GanttTaskModel> taskDataList) {
        // Resource components are the left-side rows, so their row ids are the group ids that bars
        // drawn on those rows carry.
        List<ResourceComponent> resourceComp = context.getResourceComp();
        List<String> rowIdList = resourceComp.stream().map(x -> x.getRowdata().getId()).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(rowIdList)) {
            // A bar is dropped only when both hold: it sits on a resource row and its task id
            // contains "group". Bars for the row's own tasks stay.
            taskDataList.removeIf(x -> rowIdList.contains(x.getGroupId()) && x.getTaskId().contains("group"));
        }
    }

    /**
     * 调整时间轴、日期线，并为任务追加资源子行及资源需求时间条
     * @param context 甘特图上下文
     * @param dataMap 左右行数据的map总数据容器
     */
    @Override
    public void changeAllDataAfterBuilder(GanttBuildContext context, Map<String, Object> dataMap) {
        //设置任务连线显示方式
        context.getmGanttViewSchemModel().setIsLineShowType(2);
        //甘特图时间轴定位
        List<QFilter> qFilterList = GanttUtils.getQFilterList(context.getFilterArg());
        // Filled only when the filter has a projectnum.id condition; if it is still null, none of
        // the project-based axis, ranking or date-line changes below happen.
        Object projectId = null;
        DynamicObject projectObj = null;

        //从过滤条件中取项目
        for (QFilter filter : qFilterList) {
            // The first projectnum.id condition wins, and later conditions for the same property
            // are ignored.
            if (filter.getProperty().equals("projectnum.id")) {
                projectId = filter.getValue();
                break;
            }
        }
        if (projectId != null) {
            if (projectId instanceof List) {
                // A multi-value "in" filter gives a list, and only its first project drives the
                // axis and ranking. For example, a filter on projects [101, 205] uses project 101.
                projectId = ((List) projectId).get(0);
            }
            // Only the id and the three project dates are loaded, which is all the rest of this
            // method reads.
            projectObj = BusinessDataServiceHelper.loadSingleFromCache(projectId, "pmpd_project",
                    "id, planstarttime, expstartdate, expfinshdate");
        }
        // 时间轴填充方式为2时，按筛选时间或项目预计时间调整时间轴起止
        if (context.getmGanttViewSchemModel().getTimelineFillType() == 2) {
            //从缓存里面获取开始时间的Long值
            IPageCache pageCache = SessionManager.getCurrent().getPageCache(context.getPageId());
            // The filter start and end are cached as epoch-millisecond strings. When a start is
            // present, the cached end is parsed as well, so both keys must be set together.
            String startTime = GanttCacheUtils.getCache(pageCache, "filterStartTime");
            if (StringUtils.isNotBlank(startTime)) {
                // 改变甘特图开始时间和结束时间
                context.getmGanttViewSchemModel().changeStart(Long.parseLong(startTime));
                String endTime = GanttCacheUtils.getCache(pageCache, "filterEndTime");
                // An explicit filter range always takes precedence over the project's expected
                // dates.
                context.getmGanttViewSchemModel().changeEnd(Long.parseLong(endTime));
            } else {
                // With no cached filter range, each expected project date moves its own edge of
                // the axis. A missing date leaves that edge unchanged.
                if (projectObj != null) {
                    Date expStartDate = projectObj.getDate("expstartdate");//项目预计开始时间
                    Date expFinshDate = projectObj.getDate("expfinshdate");//项目预计结束时间
                    if (Objects.nonNull(expStartDate)) {
                        context.getmGanttViewSchemModel().changeStart(expStartDate.getTime());
                    }
                    if (Objects.nonNull(expFinshDate)) {
                        context.getmGanttViewSchemModel().changeEnd(expFinshDate.getTime());
                    }
                }
            }
        }
        //设置排程起点
        if (projectObj != null) {
            // The expected start is only a fallback scheduling origin; a day-one date found below
            // replaces it.
            Date expStartDate = projectObj.getDate("expstartdate");//项目预计开始时间
            if (Objects.nonNull(expStartDate)) {
                context.getmGanttViewSchemModel().setRankStart(expStartDate.getTime());
            }
            //从缓存中取出版本id
            String versionStr = GanttCacheUtils.getCache(SessionManager.getCurrent().getPageCache(context.getPageId()),
                    "versionid");
            Long versionId = 0L;
            if (StringUtils.isNotBlank(versionStr)) {
                // A missing or blank version cache keeps version 0.
                versionId = Long.parseLong(versionStr);
            }
            IFormView view = SessionManager.getCurrent().getView(context.getPageId());
            ListShowParameter formShowParameter = (ListShowParameter) view.getFormShowParameter();
            // Any bill form id containing "release" forces version 0, so a release chart looks up
            // the day-one date for version 0 even when a version id is cached.
            String billFormId = formShowParameter.getBillFormId();
            //如果是发布甘特图
            if (billFormId.contains("release")) {
                //发布甘特图的versionid为0
                versionId = 0L;
            }
            // The day-one date depends on both the project id and the version, so the version must
            // be settled before this call.
            Date dayoneDate = PmtsTaskValueHelper.queryDayOneDate(projectObj.getLong("id"), versionId);
            if (dayoneDate != null) {
                context.getmGanttViewSchemModel().setRankStart(dayoneDate.getTime());
            }
        }
        //日期线显示项目计划开始时间
        if (projectObj != null) {
            GanttViewSchemModel mGanttViewSchemModel = context.getmGanttViewSchemModel();
            Date planStartTime = projectObj.getDate("planstarttime");
            if (planStartTime != null) {
                List<GanttYLinesModel> yLinesModels = mGanttViewSchemModel.getyLinesList();
                //取第一条类型为0的日期线
                for (GanttYLinesModel yLinesModel : yLinesModels) {
                    // Only the first date line of type "0" is moved to the planned start; other
                    // lines of that type keep their times.
                    if (yLinesModel.getDatelinetype().equals("0")) {
                        yLinesModel.setTime(planStartTime.getTime());
                        break;
                    }
                }
            }
        }

        String requestId = context.getRequestId();
        String billFormId=context.getBillFormId();//单据标识

            // Resource child rows and bars are added only on the plain task Gantt form. History,
            // release and plan forms get only the axis and date-line changes above.
            if (StringUtils.equals("pmts_task_gantt",billFormId)){
                // 是否显示斑马纹
                context.getmGanttViewSchemModel().setIsZebraStripes(true);

                IPageCache pageCache = SessionManager.getCurrent().getPageCache(context.getPageId());

                // The builder's row and bar lists are read from the data map; the new lists are
                // built beside them and replace them at the end.
                List<GanttRowDataModel> dataList = (List<GanttRowDataModel>)dataMap.get("dataList");
                List<GanttRowDataModel> dataListNew = new ArrayList<>(10);

                List<GanttTaskModel> taskDataList = ((List<GanttTaskModel>)dataMap.get("taskDataList"));
                List<GanttTaskModel> taskDataListNew = new ArrayList<>(10);


                String pmtsTaskEnTity = "pmts_task";
                DynamicObject ganttSourceObj = context.getmGanttSourceObj();
                //行对应的id集合
                Set<Long> pmtsTaskIdSet = new HashSet<>(16);
                // Only rows of the pmts_task entity add ids here, so WBS and project rows never
                // trigger the resource query. Their object ids must parse as long values.
                if (!kd.bos.orm.util.CollectionUtils.isEmpty(dataList)) {
                    for (GanttRowDataModel ganttRowDataModel : dataList) {
                        String entityFlag = ganttRowDataModel.getEntityFlag();

                        if(pmtsTaskEnTity.equals(entityFlag)) {
                            pmtsTaskIdSet.add(Long.valueOf(ganttRowDataModel.getObjId()));
                        }
                    }
                }
                // Loads both entry collections in one query: the user and role entries with their
                // resource and demand dates, and the equipment entries with theirs.
                String selectProperties = "hmresourcesentity.hstype,hmresourcesentity.hsusersys,hmresourcesentity.manresourcegroup,manresourcegroup.demandperson," +
                        "hmresourcesentity.demandbegdate,hmresourcesentity.demandendate," +
                        "equipmententry.equipmentnum,equipmententry.demandqty,equipmententry.demandbegindate,equipmententry.demandenddate";

                // Every task row of the chart is covered by a single query with an "in" filter.
                QFilter qFilter = new QFilter("id", "in", pmtsTaskIdSet);
                //查出用户、角色、设备
                DynamicObject[] pmtsTasks = BusinessDataServiceHelper.load(pmtsTaskEnTity, selectProperties, qFilter.toArray());
                // Maps each task id to its resource demands. A task with no valid demand still
                // gets a key, mapped to an empty list.
                Map<Long, List<Map<String, Object>>> pmtsTaskResourceEntryDataMap = collectDataMap(Arrays.asList(pmtsTasks));
                // Holds the object ids of tasks that got resource child rows; the bar loop below
                // adds sub-bars only for these tasks.
                Set<String> addResourceIdSet = new HashSet<>(16);
                //dataList为行
                for (GanttRowDataModel ganttRowDataModel : dataList) {
                    // Text rows are dropped from the new row list, and every other row is kept in
                    // its original order.
                    String rowType = ganttRowDataModel.getRowType();
                    if (rowType.equals(GanttRowTypeEnum.TEXT.getValue())) {
                        continue;
                    }
                    // The parent row is added before its resource children, so each task is
                    // followed at once by its resource rows.
                    dataListNew.add(ganttRowDataModel);
                    if (pmtsTaskEnTity.equals(ganttRowDataModel.getEntityFlag())) {
                        String objId = ganttRowDataModel.getObjId();
                        String parentId = ganttRowDataModel.getId();
                        Long objIdL = Long.valueOf(objId);
                        List<Map<String, Object>> list = pmtsTaskResourceEntryDataMap.get(objIdL);
                        if(!kd.bos.orm.util.CollectionUtils.isEmpty(list)) {
                            //记录有资源子行的任务
                            addResourceIdSet.add(objId);
                            // A task with resource children is shown expanded and not as a leaf. A
                            // task without them is marked as a leaf in the else branch.
                            ganttRowDataModel.setIsExpand(true);
                            ganttRowDataModel.setIsSealf(false);
                            //防止重复
                            Set<String> filterIdSet = new HashSet<>(16);
                            //先排下序
                            List<Map<String, Object>> sortedList = list.stream().sorted(Comparator.comparing((Map<String, Object> map) -> (String) map.get("resourceMetaKey"))
                                    .thenComparing(map -> (String) map.get("resourceNumber"))
                                    .thenComparing(map -> (Long) map.get("resourceId"))
                            ).collect(Collectors.toList());
                            // Children are ordered by resource entity name, then resource number,
                            // then resource id. Users, role groups and equipment therefore group
                            // together, and inside each group the rows follow their numbers.
                            for (Map<String, Object> map : sortedList) {
                                //任务、资源、资源类型组合唯一
                                String id = objId + "_" + map.get("resourceId") + "_" + map.get("resourceMetaKey");
                                // The key is task id, resource id and entity name, so a resource
                                // demanded twice by one task gets one row. For example, task 5
                                // with user 9 in two entries gives the key "5_9_" plus the entity
                                // name only once. Entries without a resource all share resource id
                                // 0 and an empty entity name, so they collapse into one row.
                                if (filterIdSet.add(id)) {
                                    String number = (String) map.get("resourceNumber");
                                    String name = (String) map.get("resourceName");
                                    String metaKey = (String) map.get("resourceMetaKey");
                                    boolean isLeaf=true;
                                    boolean isExpend=false;
                                    // A resource row sits one level below its task row, so the
                                    // tree indents it under the task.
                                    int level = ganttRowDataModel.getLevel() + 1;
                                    //行内单元格数据
                                    List<GanttCellModel> cellsModel = new ArrayList<>(10);
                                    List<GanttCellModel> cellList = ganttRowDataModel.getCellList();
                                    for (GanttCellModel cellModel : cellList) {
                                        GanttCellModel cellModelNew = new GanttCellModel();
                                        cellModelNew.setColIndex(cellModel.getColIndex());
                                        cellModelNew.setFieldFlag(cellModel.getFieldFlag());
                                        // The child copies every column index and field flag of
                                        // the parent, but fills only the plan start and end cells,
                                        // as yyyy-MM-dd text of the demand dates. Every cell must
                                        // have a non-null field flag, because a switch on a null
                                        // string throws.
                                        String fieldFlag = cellModelNew.getFieldFlag();
                                        //只填开始时间和结束时间，其余单元格为空
                                        switch (fieldFlag) {
                                            case "planstartdate":
                                                Date startTime1 = (Date) map.get("startTime");
                                                String startTimeStr = dateFormatToStr(startTime1, "yyyy-MM-dd");
                                                cellModelNew.setVal(startTimeStr);
                                                cellModelNew.setCellTag(startTimeStr);
                                                break;
                                            case "planenddate":
                                                Date endTime1 = (Date) map.get("endTime");
                                                String endTimeStr = dateFormatToStr(endTime1, "yyyy-MM-dd");
                                                cellModelNew.setVal(endTimeStr);
                                                cellModelNew.setCellTag(endTimeStr);
                                                break;
                                            default:
                                                break;
                                        }
                                        cellsModel.add(cellModelNew);
                                    }
                                    // Each child row id is the request id followed by the dedup
                                    // key. The bar loop builds the same string for its group ids,
                                    // and that is what places each sub-bar on its resource row.
                                    String groupId = requestId.concat(id);
                                    // The child's parent id is the task row's id, and its entity
                                    // name and key are passed with the task object id.
                                    GanttRowDataModel ganttRowDataModelNew = new GanttRowDataModel(
                                            groupId, number, name, parentId,
                                            isLeaf, isExpend,
                                            level, cellsModel, new ArrayList(),
                                            metaKey, id, objId);
                                    // Resource rows take the resourcepic icon and respiccolor
                                    // colour from the Gantt source settings.
                                    GanttUtils.setGanttPictureBYGanttSourceObject("resourcepic",ganttSourceObj,ganttRowDataModelNew::setEntityFlagIndex,ganttRowDataModelNew::setEntityFlagSrc);
                                    ganttRowDataModelNew.setEntityFlagColor(ganttSourceObj.getString("respiccolor"));
                                    ganttRowDataModelNew.setDataModelType(context.getDataModelType());
                                    //子节点
                                    ganttRowDataModel.getChildNodes().add(ganttRowDataModelNew);
                                    ganttRowDataModelNew.setCellList(cellsModel);
                                    // The child is linked twice: as a tree child of the task row
                                    // and as a flat entry in the row list. Both are needed for the
                                    // task's row to show it.
                                    dataListNew.add(ganttRowDataModelNew);
                                }
                            }
                        } else {
                            // Tasks with no valid resource demand stay leaf rows with no children.
                            ganttRowDataModel.setIsSealf(true);
                        }
                    }
                }
                //taskDataList (任务)
                for (GanttTaskModel ganttTaskModel : taskDataList) {
                    // Every original bar is kept, whether or not its task has resources.
                    taskDataListNew.add(ganttTaskModel);

                    String objId = ganttTaskModel.getObjId();
                    // Only tasks that got child rows above get sub-bars, so a sub-bar never lacks
                    // a matching row.
                    if (addResourceIdSet.contains(objId)) {
                        Long objIdL = Long.valueOf(objId);
                        List<Map<String, Object>> list = pmtsTaskResourceEntryDataMap.get(objIdL);
                        if (!kd.bos.orm.util.CollectionUtils.isEmpty(list)) {
                            // This loop goes over the unsorted, undeduplicated list. Two entries
                            // for the same resource give two bars on one row, one for each demand
                            // period.
                            for (Map<String, Object> map : list) {
                                String id = objId + "_" + map.get("resourceId") + "_" + map.get("resourceMetaKey");
                                Date starttime = (Date) map.get("startTime");
                                Date endtime = (Date) map.get("endTime");
                                String groupId = requestId.concat(id);
                                GanttTaskModel subTaskModel = new GanttTaskModel();
                                // Each sub-bar starts as a copy of the task's own bar and is then
                                // restyled.
                                GanttDataUtils.copyProperties(subTaskModel, ganttTaskModel);
                                // A fixed blue colour marks resource demand bars. Resizing,
                                // dragging, link drawing and the left and right handles are all
                                // turned off, so these bars can't be edited from the chart.
                                subTaskModel.setBarColor("rgba(30,144,255,1)");
                                subTaskModel.setAdjustable(false);
                                subTaskModel.setIsLine(false);
                                subTaskModel.setDraggable(false);
                                subTaskModel.setLeftLine(false);
                                subTaskModel.setRightLine(false);
                                // All captions are blanked so that the copied task text doesn't
                                // appear again on every resource bar.
                                setCrossLableToNull(subTaskModel);
                                // Context menus and task links are replaced with empty lists, so
                                // resource bars offer no actions and draw no links.
                                subTaskModel.setMenus(new ArrayList<>(10));
                                // The group id ties this bar to the child row built for the same
                                // task and resource key.
                                subTaskModel.setGroupId(groupId);
                                subTaskModel.setTaskId(groupId);

                                //开始时间取当天零点，结束时间取当天23:59:59
                                Calendar calendar = Calendar.getInstance();
                                // The bar covers whole days. For example, a demand from 10:30 on
                                // the 3rd to 09:00 on the 5th is drawn from midnight of the 3rd to
                                // 23:59:59 of the 5th.
                                calendar.setTime(starttime);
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
                                subTaskModel.setStartDate(starttime.getTime());
                                subTaskModel.setEndDate(endtime.getTime());

                                // Drawn as a sub-bar with its label visible, in the first row slot
                                // of its group.
                                subTaskModel.setSubcross(true);
                                subTaskModel.setLabelIsShow(true);
                                subTaskModel.setCurRow(1);
                                subTaskModel.setTaskLink(new ArrayList<>(10));
                                //重新分配唯一的任务id
                                subTaskModel.setTaskId(getAddTaskId());
                                // The task id set from the group id earlier is replaced by a
                                // random "taskiduuid" id. Two bars on the same row therefore never
                                // share a task id.
                                taskDataListNew.add(subTaskModel);
                            }
                        }
                    }
                }
                // The shared post-processing runs on the new lists for the plan area, and whatever
                // it returns is merged into the data map.
                Map<String, Object> map = GanttDealDataUtils.dealData(dataListNew, taskDataListNew,context, GanttAreaTypeEnum.PLANAREA);
                dataMap.putAll(map);
                //去重
                removeDuplicateRows(dataListNew);
                //保证taskId唯一
                removeDuplicates(taskDataListNew);
                // These puts come after putAll, so the new lists replace any values under these
                // two keys, including any that dealData returned.
                dataMap.put("dataList",dataListNew);
                dataMap.put("taskDataList",taskDataListNew);
                // The same lists are cached under the chart's data model type, so later page
                // requests for this page read the rebuilt rows and bars.
                GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, context.getDataModelType(), "dataList", dataListNew);
                GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, context.getDataModelType(), "taskDataList", taskDataListNew);
            }

    }

    /**
     * Each call gives a new random id. The "taskiduuid" prefix marks it as one that
     * removeDuplicates may regenerate.
     */
    private String getAddTaskId() {
        return "taskiduuid"+UUID.randomUUID();
    }

    /**
     * Clears every caption slot of a bar (top, inner, bottom, right, left and title) by setting it
     * to an empty string.
     */
    private void setCrossLableToNull(GanttTaskModel ganttTaskModel) {
        ganttTaskModel.setDesc("");
        ganttTaskModel.setInnerDesc("");
        //下
        ganttTaskModel.setBotDesc("");
        ganttTaskModel.setRightDesc("");
        ganttTaskModel.setLeftDesc("");
        ganttTaskModel.setTitle("");
    }

    /**
     * Keeps the first row for each row id and drops later rows with the same id, leaving the order
     * unchanged. The list is rebuilt in place, so every holder of this list instance sees the
     * result.
     */
    private void removeDuplicateRows(List<GanttRowDataModel> dataListNew) {
        Set<String> seenIds = new HashSet<String>(16);
        List<GanttRowDataModel> uniqueList = new ArrayList<GanttRowDataModel>(10);
        for (GanttRowDataModel row : dataListNew) {
            String id = row.getId();
            if (seenIds.add(id)) {
                uniqueList.add(row);
            }
        }
        // The list is cleared and refilled rather than replaced, because the caller puts this same
        // instance into the data map and the cache.
        dataListNew.clear();
        dataListNew.addAll(uniqueList);
    }

    /**
     * 为taskId不含group且含taskiduuid的任务重新生成唯一taskId
     * @param taskDataListNew
     */
    private void removeDuplicates(List<GanttTaskModel> taskDataListNew) {
            // Only bars whose ids were made by getAddTaskId match, and group bars and
            // builder-assigned ids are left unchanged. Each match gets a new random id on every
            // call.
            for (GanttTaskModel ganttTaskModel : taskDataListNew) {
                String taskId = ganttTaskModel.getTaskId();
                if(!taskId.contains("group") && taskId.contains("taskiduuid") ) {
                    ganttTaskModel.setTaskId("taskiduuid"+UUID.randomUUID());
                }
            }
    }

    /**
     *将时间类型转换成字符串
     * @param startTime 时间
     * @param s 日期格式
     * @return
     */
    private String dateFormatToStr(Date startTime, String s) {
        // Any formatting failure, such as a null date, is logged and yields an empty string, so
        // the cell shows blank text.
        String result = "";
        try {
            // A new formatter is made on each call, so no formatter is shared between threads.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(s);
            result = simpleDateFormat.format(startTime);
        } catch (Exception e) {
            logger.info("kd.pmc.pmts.formplugin.gantt.extend.TaskGanttExtendDefaultImpl.dateFormatToStr data format error.",e);
        }
        return result;
    }

    /**
     *收集信息到一个map中
     * @param pmtsTasks
     * @return
     */
    private Map<Long, List<Map<String, Object>>> collectDataMap(List<DynamicObject> pmtsTasks) {
        // For each task id, returns a list of demand maps with the keys startTime, endTime,
        // resourceId, resourceNumber, resourceName, resourceMetaKey and entryId.
        Map<Long, List<Map<String, Object>>> pmtsTaskResourceEntryDataMap = new HashMap<>(16);
        if(null != pmtsTasks) {
            for (DynamicObject pmtsTask : pmtsTasks) {
                //获取任务ID
                Long pmtsTaskId = pmtsTask.getLong("id");
                //填充用户、用户组数据
                List<Map<String, Object>> mapList = pmtsTaskResourceEntryDataMap.computeIfAbsent(pmtsTaskId, k -> new ArrayList<>(10));
                // User and role entries come first, then equipment entries; the list keeps this
                // order, and the bar loop uses it unsorted.
                DynamicObjectCollection huentry = pmtsTask.getDynamicObjectCollection("hmresourcesentity");
                for (int i = 0; i < huentry.size(); i++) {
                    DynamicObject entry = huentry.get(i);
                    String hstype = entry.getString("hstype");
                    Date demandbegdate = entry.getDate("demandbegdate");
                    Date demandendate = entry.getDate("demandendate");
                    // Entries without both demand dates are skipped, so they never get a row or a
                    // bar.
                    if(Objects.isNull(demandbegdate) || Objects.isNull(demandendate)) {
                        continue;
                    }
                    String resourceEntity = "";
                    String startTimeEntity = "demandbegdate";
                    String endTimeEntity = "demandendate";
                    // Type "A" reads the resource from hsusersys and type "C" from
                    // manresourcegroup. Both use demandbegdate and demandendate as the period.
                    switch (hstype) {
                        case "A":
                            resourceEntity = "hsusersys";
                            break;
                        case "C":
                            resourceEntity = "manresourcegroup";
                            break;
                        default:break;
                    }
                    // packageDataMap gives null when the period is missing or inverted, and such
                    // entries are not added.
                    Map<String, Object> dataMap = packageDataMap(entry, resourceEntity, startTimeEntity, endTimeEntity);
                    if (dataMap != null) {
                        mapList.add(dataMap);
                    }
                }
                //填充设备数据
                DynamicObjectCollection equipmententry = pmtsTask.getDynamicObjectCollection("equipmententry");
                // Equipment entries use their own field names: equipmentnum for the resource, and
                // demandbegindate and demandenddate for the period.
                for (int i = 0; i < equipmententry.size(); i++) {
                    DynamicObject entry = equipmententry.get(i);
                    Date demandbegdate = entry.getDate("demandbegindate");
                    Date demandendate = entry.getDate("demandenddate");
                    if(Objects.isNull(demandbegdate) || Objects.isNull(demandendate)) {
                        continue;
                    }
                    // Equipment maps have the same shape as user and role maps, so the sorting and
                    // dedup code handles all three the same way.
                    Map<String, Object> dataMap = packageDataMap(entry, "equipmentnum", "demandbegindate", "demandenddate");
                    if (dataMap != null) {
                        mapList.add(dataMap);
                    }
                }
            }
        }
        return pmtsTaskResourceEntryDataMap;
    }

    /**
     * 把entry数据封装成map集合
     * @param entry
     * @param resourceEntity
     * @param startTimeEntity
     * @param endTimeEntity
     * @return
     */
    private Map<String, Object> packageDataMap(DynamicObject entry, String resourceEntity, String startTimeEntity, String endTimeEntity) {
        // Builds one flat map per entry so that the row and bar builders need no knowledge of the
        // entry type.
        Map<String, Object> innerDataMap = new HashMap<>(16);
        // 获取用户/用户组/设备的开始时间  结束时间  资源名称 资源标识 资源ID
        Date startTime = entry.getDate(startTimeEntity);
        Date endTime = entry.getDate(endTimeEntity);
        //时间缺失或开始时间晚于结束时间时不处理
        if(null == startTime || null == endTime || startTime.after(endTime)) {
            // A period that starts after it ends is rejected, and so is one missing either date. A
            // one-day demand, where start equals end, is kept.
            return null;
        }
        innerDataMap.put("startTime",startTime);
        innerDataMap.put("endTime",endTime);
        // An empty reference gives id 0 with an empty number, name and entity name. All such
        // entries of one task therefore share a dedup key.
        DynamicObject resourceDyn = entry.getDynamicObject(resourceEntity);
        // The id is stored boxed as a Long, which is the type the sort comparator casts it to.
        long resourceId = null == resourceDyn ? 0L : resourceDyn.getLong("id");
        innerDataMap.put("resourceId",resourceId);
        String resourceNumber = null == resourceDyn ? "" : resourceDyn.getString("number");
        innerDataMap.put("resourceNumber", resourceNumber);
        String resourceName = null == resourceDyn ? "" : resourceDyn.getString("name");
        innerDataMap.put("resourceName",resourceName);
        // The entity name tells users, role groups and equipment apart in both the sort order and
        // the dedup key.
        String resourceMetaKey = null == resourceDyn ? "" : resourceDyn.getDataEntityType().getName();
        innerDataMap.put("resourceMetaKey",resourceMetaKey);
        // entryId is stored for each demand, but the row and bar code here doesn't read it.
        innerDataMap.put("entryId",entry.getLong("id"));
        return innerDataMap;
    }

    /**
     * Runs two decorators on every task bar in a fixed order, cross labels first and links second,
     * so the link decorator sees the bar as the cross decorator left it.
     */
    @Override
    public void changeTaskModel(TaskComponent taskComponent) {
        ChangeTaskCrossExtend crossExtend = new ChangeTaskCrossExtend();
        crossExtend.setComponent(taskComponent);
        crossExtend.decorateMethod();
        ChangeTaskLinkExtend changeTaskLinkExtend = new ChangeTaskLinkExtend();
        changeTaskLinkExtend.setComponent(taskComponent);
        changeTaskLinkExtend.decorateMethod();
    }

    @Override
    public void changeResourceModel(ResourceComponent resourceComponent) {
        // Changes the row in place: it fills the long-number cell for every row type, then sets
        // icons, colours and menus according to whether the row is a task, a WBS node or a
        // project.
        GanttRowDataModel rowData = resourceComponent.getRowdata();
        //设置长编号
        List<GanttCellModel> cellModels = rowData.getCellList();
        // Only the first cell flagged longnumber is filled; if no such column is shown, the long
        // number is not computed.
        List<GanttCellModel> longNumberCell = cellModels.stream().filter(cellModel -> cellModel.getFieldFlag().equals("longnumber")).collect(Collectors.toList());
        if (longNumberCell.size()>0) {
            GanttCellModel cellModel = longNumberCell.get(0);
            String longNumber = getLongNumber(resourceComponent);
            cellModel.setVal(longNumber);
        }
        // The Gantt source object holds the configured icon keys and colours that every branch
        // below reads.
        DynamicObject sourceObj = resourceComponent.getContext().getmGanttSourceObj();
        //设置任务行的图标、颜色和菜单
        if (StringUtils.equals("pmts_task", resourceComponent.getDynobj().getDynamicObjectType().getName())) {
            //控制显示序号的标志位
            rowData.setSq(resourceComponent.getDynobj().getBoolean("showseq"));
            String entityFlagIndex = rowData.getEntityFlagIndex();
            String entityFlagIndex1 = rowData.getEntityFlagIndex1();
            String entityFlagIndex2 = rowData.getEntityFlagIndex2();
            String entityFlagIndex3 = rowData.getEntityFlagIndex3();

            // A scheduletype of "3" switches the icon to the milestone icon and removes the split
            // menu.
            String scheduleType = resourceComponent.getDynobj().getString("scheduletype");
            Boolean importantTask = resourceComponent.getDynobj().getBoolean("importanttask");
            Boolean isSpecial = resourceComponent.getDynobj().getBoolean("isspecial");
            // The warning thresholds come from the page-show settings cached for this page, which
            // must be cached before rows are decorated.
            String pageId = resourceComponent.getContext().getPageId();
            //拿到缓存
            GanttPageShowModel showModel = (GanttPageShowModel) GanttCacheUtils.getCacheBigObject(pageId, "pageShowSet");
            //提前预警天数
            BigDecimal advanceWarningDay = showModel.getAdvanceWarningDay();
            //逾期预警天数
            BigDecimal overdueWarningDay = showModel.getOverdueWarningDay();
            //计划完成时间
            Date planenddate = resourceComponent.getDynobj().getDate("planenddate");
            //按当前时间与计划完成时间的差值显示绿色、黄色或红色
            if (null != planenddate) {
                // The progress icon, in slot 1, is shown only when a plan end date exists, and its
                // colour depends on the day difference.
                GanttUtils.setGanttPictureBYGanttSourceObject("progresspic", sourceObj, rowData::setEntityFlagIndex1, rowData::setEntityFlagSrc1);
                // The difference is today minus the plan end date in whole days, so a negative
                // value means the end is still ahead.
                long i = calculateDaysDifference(planenddate);
                // Worked cases with an advance threshold of 3 and an overdue threshold of 5: an
                // end 10 days ahead gives -10 and is green; 2 days ahead gives -2 and is yellow; 4
                // days past gives 4, which is under 5, and is yellow; 7 days past gives 7 and is
                // red.
                if (null == planenddate || (i < 0 && advanceWarningDay.compareTo(BigDecimal.valueOf(i).abs()) < 0)) {
                    rowData.setEntityFlagColor1("green");
                } else if (i <= 0 || overdueWarningDay.compareTo(BigDecimal.valueOf(i)) > 0) {
                    rowData.setEntityFlagColor1("yellow");

                }else {
                    // 设置为红色
                    rowData.setEntityFlagColor1("red");
                }
            }
            // The task icon is set first, so a milestone only needs to replace the icon and colour
            // in the main slot.
            GanttUtils.setGanttPictureBYGanttSourceObject("taskpic",sourceObj,rowData::setEntityFlagIndex,rowData::setEntityFlagSrc);
            rowData.setEntityFlagColor(sourceObj.getString("taskpiccolor"));
            if (StringUtils.equals("3", scheduleType)) {
                GanttUtils.setGanttPictureBYGanttSourceObject("stonepic", sourceObj, rowData::setEntityFlagIndex, rowData::setEntityFlagSrc);
                rowData.setEntityFlagColor(sourceObj.getString("stonepiccolor"));
            }
            // Important tasks get a second icon in slot 2 alongside the main icon.
            if (importantTask) {
                GanttUtils.setGanttPictureBYGanttSourceObject("importtaskpic", sourceObj, rowData::setEntityFlagIndex2, rowData::setEntityFlagSrc2);
                rowData.setEntityFlagColor2(sourceObj.getString("imptpiccolor"));
            }
            // The special-task icon in slot 3 needs both the context's risk display switch and the
            // task's isspecial flag.
            if(resourceComponent.getContext().getShowRisk() && isSpecial) {
                GanttUtils.setGanttPictureBYGanttSourceObject("specialtaskpic", sourceObj, rowData::setEntityFlagIndex3, rowData::setEntityFlagSrc3);
                rowData.setEntityFlagColor3(sourceObj.getString("spclpiccolor"));
            }
            //编号含"&"时只显示第一段
            if (rowData.getNumber().contains("&")) {
                // Only cells whose text equals the full row number are cut to the text before the
                // first "&". For example, "T010&2" shows as "T010", and other cells keep their
                // text.
                for (GanttCellModel cellModel : cellModels) {
                    if (StringUtils.isNotEmpty(cellModel.getVal())) {
                        if (cellModel.getVal().equals(rowData.getNumber())) {
                            cellModel.setVal(cellModel.getVal().split("&")[0]);
                        }
                    }
                }
            }
            //类型为3的任务去掉拆分菜单
            if (StringUtils.equals(scheduleType, "3")) {
                // The filtered menus go into a new list, and null entries are dropped together
                // with the taskSplit item.
                List<GanttEnumModel> ganttEnumModels = rowData.getMenus();
                List<GanttEnumModel> collect = new ArrayList<>(10);
                if (null != ganttEnumModels) {
                    for (GanttEnumModel ganttEnumModel : ganttEnumModels) {
                        if (null != ganttEnumModel && !StringUtils.equals(ganttEnumModel.getCbNumber(), "taskSplit")) {
                            collect.add(ganttEnumModel);
                        }
                    }
                }
                // The row always gets a new list, even when it had no menus before.
                rowData.setMenus(collect);
            }
        }else if(StringUtils.equals("pmts_wbs", resourceComponent.getDynobj().getDynamicObjectType().getName())) {
            // WBS rows are made editable and take the WBS icon and colour.
            rowData.setEditable(true);
            GanttUtils.setGanttPictureBYGanttSourceObject("wbspic",sourceObj ,rowData::setEntityFlagIndex, rowData::setEntityFlagSrc);
            rowData.setEntityFlagColor(sourceObj.getString("wbspiccolor"));
            // costobj为否时禁用快速定义下一任务菜单
            boolean costobj = resourceComponent.getDynobj().getBoolean("costobj");
            // Only the fastdefinednexttask item is copied, with its number, name and index. The
            // other menu objects stay shared references in the new list.
            List<GanttEnumModel> sharedMenus = rowData.getMenus();
            if (sharedMenus != null) {
                List<GanttEnumModel> menus = new ArrayList<>(sharedMenus.size());
                for (GanttEnumModel menu : sharedMenus) {
                    if ("fastdefinednexttask".equals(menu.getCbNumber())) {
                        //复制菜单，避免修改共享对象
                        GanttEnumModel copy = new GanttEnumModel();
                        copy.setCbNumber(menu.getCbNumber());
                        copy.setCbLocalname(new LocaleString(menu.getCbName()));
                        copy.setIndex(menu.getIndex());
                        // The quick next-task item is disabled whenever costobj is false, and
                        // enabled when it is true.
                        copy.setDisabled(!costobj);
                        menus.add(copy);
                    } else {
                        menus.add(menu);
                    }
                }
                // The row gets the new list, so the list the row held before is never changed.
                rowData.setMenus(menus);
            }
        }else if(StringUtils.equals("pmpd_project", resourceComponent.getDynobj().getDynamicObjectType().getName())){
            // Project rows only get the project icon and colour; their menus and cells are kept.
            GanttUtils.setGanttPictureBYGanttSourceObject("projectpic",sourceObj ,rowData::setEntityFlagIndex, rowData::setEntityFlagSrc);
            rowData.setEntityFlagColor(sourceObj.getString("projectpiccolor"));
        }


    }


    //逐级拼接上级编号，以"\"分隔
    private String getLongNumber(ResourceComponent resourceComponent) {
        // A null component ends the recursion, and it is what makes the top row's long number just
        // its own number.
        if (resourceComponent == null) {
            return "";
        }
        // The parent component is cast to ResourceComponent, so every ancestor in the chain must
        // be a resource component.
        String longNumber = getLongNumber((ResourceComponent) resourceComponent.getParentComponent());
        DynamicObject dynobj = resourceComponent.getDynobj();
        String number = dynobj.getString("number");
        // Numbers are joined from the root down with a single backslash. For example, project P1
        // over WBS W2 over task T3 gives P1\W2\T3.
        return longNumber.equals("") ? number : longNumber + "\\" + number;
    }

    /**
     * Returns whole days from the target date to today, both set to midnight. The result is
     * positive when the target is past, negative when it is ahead, and 0 for today or a null date.
     */
    private long calculateDaysDifference(Date targetDate) {
        if (null == targetDate) {
            return 0L;
        }
        // Uses the server's current time and default time zone, so the result changes at local
        // midnight.
        Date today = new Date();
        //当前日期零点
        Calendar calToday = Calendar.getInstance();
        calToday.setTime(today);
        calToday.set(Calendar.HOUR_OF_DAY, 0);
        calToday.set(Calendar.MINUTE, 0);
        calToday.set(Calendar.SECOND, 0);
        calToday.set(Calendar.MILLISECOND, 0);
        //目标日期零点
        Calendar cal = Calendar.getInstance();
        cal.setTime(targetDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Both sides are at midnight, so the difference normally divides exactly. For example, a
        // target three days ahead gives -259200000 ms, or -3 days.
        long diffInMillies = calToday.getTimeInMillis() - cal.getTimeInMillis();
        // Integer division rounds toward zero, so any leftover part of a day is dropped.
        long diffInDays = diffInMillies / (1000 * 60 * 60 * 24);
        return diffInDays;
    }

    /**
     * Group rows are left exactly as the builder made them.
     */
    @Override
    public void changeGroupModel(GroupComponent groupComponent) {

    }

    /**
     * Menu visibility on resource rows is left unchanged; the menus themselves are set in
     * changeResourceModel.
     */
    @Override
    public void changeMenusVisiable(ResourceComponent resourceComponent) {
    }
}
