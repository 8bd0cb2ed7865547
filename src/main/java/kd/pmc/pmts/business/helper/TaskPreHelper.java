/*
 * Supports the resource pre-scheduling gantt. cacheInfo turns the page's filter fields into cached
 * date strings, QFilters and a resource id set for the gantt to read, and ganttRefresh recaches
 * before redrawing. The gantt drag and delete commands carry a bar JSON: barEntryId picks the
 * entry id from it, loadBySourceEntryId loads the whole pre-scheduling record that owns that
 * entry, and the entry is then changed and the record saved. adjustTaskPre applies a dialog result
 * in memory only. Every changed entry passes through markChanged, which stamps the operation type,
 * user and time and sets the publish status to "A".
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.CustomControl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmc.fmm.personplan.common.model.ResourceInfoModel;

/**
 * 资源预排（pmts_task_pre）帮助类：甘特图的缓存、刷新，以及资源需求分录（sourceentryentity）的调整、删除。
 * 分录的 publishtype2 为 "B" 的是已发布的原值，其余是预排中的工作行；工作行被修改后 publishtype2 为 "A"（未发布）。
 */
public class TaskPreHelper {

    private static final String TASK_PRE = "pmts_task_pre";

    private static final String SOURCE_ENTRY = "sourceentryentity";

    /**
     * 刷新甘特图：先按页面当前的查询条件重新缓存
     */
    public static void ganttRefresh(IFormView view) {
        // Caching comes first so that the redraw reads the page's current conditions, not stale
        // ones.
        cacheInfo(view);
        GanttUtils.ganttRefresh(view);
    }

    /**
     * 缓存甘特图查询条件：日期范围（毫秒字符串），所选项目、任务对应的资源预排过滤条件，及其资源 id
     */
    public static void cacheInfo(IFormView view) {
        IDataModel model = view.getModel();
        IPageCache pageCache = view.getPageCache();
        Date begindate = (Date) model.getValue("begindate");
        Date enddate = (Date) model.getValue("enddate");
        // A cleared date is cached as an empty string; otherwise the epoch milliseconds are stored
        // as text.
        pageCache.put("pmts_task_pre_begindate", begindate == null ? "" : String.valueOf(begindate.getTime()));
        pageCache.put("pmts_task_pre_enddate", enddate == null ? "" : String.valueOf(enddate.getTime()));
        Set<Long> projectIds = selectedIds(model.getValue("mulproject"));
        Set<Long> taskIds = selectedIds(model.getValue("multask"));
        // With no projects and no tasks selected, the filter stays null and the resource id set
        // stays empty; selecting tasks adds an srcid condition, joined with and.
        QFilter taskPreFilter = projectIds.isEmpty() ? null : new QFilter("projectnum", "in", projectIds);
        if (!taskIds.isEmpty()) {
            QFilter taskFilter = new QFilter("srcid", "in", taskIds);
            taskPreFilter = taskPreFilter == null ? taskFilter : taskPreFilter.and(taskFilter);
        }
        Set<Long> resourceIds = new HashSet<>(16);
        if (taskPreFilter != null) {
            // The query returns one row per entry, so the same resource may appear many times; the
            // Set removes the duplicates.
            for (DynamicObject row : QueryServiceHelper.query(TASK_PRE, "sourceentryentity.mpdmresourceid", taskPreFilter.toArray())) {
                resourceIds.add(row.getLong("sourceentryentity.mpdmresourceid"));
            }
        }
        // The same filter is cached under two keys, and the project filter is cached below by page
        // id, as null when no project is chosen.
        GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, null, "pmts_task_pre_filter", taskPreFilter);
        GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, null, TASK_PRE, taskPreFilter);
        GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, null, "mpdm_resource_id", resourceIds);
        GanttCacheUtils.cacheBigObject(view.getPageId(), "pmpd_project_filter",
                projectIds.isEmpty() ? null : new QFilter("id", "in", projectIds));
    }

    /** 多选基础资料的 id */
    private static Set<Long> selectedIds(Object value) {
        Set<Long> ids = new HashSet<>(16);
        // Only a multi-select collection yields ids, read from fbasedataid; any other value,
        // including null, gives an empty set.
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                ids.add(row.getLong("fbasedataid"));
            }
        }
        return ids;
    }

    /**
     * 默认日期范围：本月第一天至其后第 months 个月（含本月）的最后一天
     */
    public Tuple<Date, Date> getMonthDates(int months) {
        // Example: with today on 15 March and months 3, the range is 1 March 00:00:00 to 31 May
        // 23:59:59. A months value of 1 gives the end of the current month.
        Date today = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        // Calendar.add clamps the day when the target month is shorter, for example 31 January
        // plus one month gives the end of February; only the month matters afterwards.
        calendar.add(Calendar.MONTH, months - 1);
        return new Tuple<>(getFirstDayOfMonth(today), getLastDayOfMonth(calendar.getTime()));
    }

    public static Date getFirstDayOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return startOfDay(calendar);
    }

    public static Date getLastDayOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // getActualMaximum gives the true length of the month, for example 29 for a leap-year
        // February.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        // Milliseconds are set to zero, so the last instant of the range is 23:59:59.000.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static Date startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 预排条只取有需求开始、结束日期的分录
     */
    public void taskPreBarInitFilterAddDateRange(List<QFilter> qFilters, String beginField, String endField) {
        qFilters.add(new QFilter(beginField, "!=", null));
        qFilters.add(new QFilter(endField, "!=", null));
    }

    /**
     * 甘特图显示的分录：预排中的工作行（不含已发布的原值 "B"）
     */
    public static Set<Long> getTaskPreBarShowSourceEntryId(DynamicObject taskPre, DynamicObjectCollection sourceEntrys) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject entry : sourceEntrys) {
            // Any value other than "B", including null, counts as a working row and is shown.
            if (!"B".equals(entry.getString("publishtype2"))) {
                ids.add(entry.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 分录的需求日期是否完整，且与日期范围（有时）相交
     */
    public static boolean isSourceEntryDateRight(DynamicObject entry, Date begindate, Date enddate) {
        Date demandBegin = entry.getDate("resourcedemandbegindate");
        Date demandEnd = entry.getDate("resourcedemandenddate");
        if (demandBegin == null || demandEnd == null) {
            return false;
        }
        // The overlap test includes its end points: with a range of 1 to 31 May, an entry running
        // from 31 May to 3 June counts. A null range bound means no limit on that side.
        return (enddate == null || !demandBegin.after(enddate)) && (begindate == null || !demandEnd.before(begindate));
    }

    /**
     * 任务预排中该资源的工作分录（不含原值 "B"，需求日期完整）：分录 id → 需求数量 demandperson、需求开始 demandbegdate、需求结束 demandendate
     */
    public Map<Long, Map<String, Object>> queryTaskPreSourceEntryResourceInfo(DynamicObject taskPre, long resourceId) {
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>(16);
        for (DynamicObject entry : taskPre.getDynamicObjectCollection(SOURCE_ENTRY)) {
            // The entry is skipped when it is a published original row, belongs to another
            // resource, or has an incomplete demand date.
            if ("B".equals(entry.getString("publishtype2")) || entry.getLong("mpdmresourceid") != resourceId
                    || !isSourceEntryDateRight(entry, null, null)) {
                continue;
            }
            Map<String, Object> info = new HashMap<>(4);
            // These keys match the ones setDemand reads back from the adjustment dialog.
            info.put("demandperson", entry.getInt("resourcedemandqty"));
            info.put("demandbegdate", entry.getDate("resourcedemandbegindate"));
            info.put("demandendate", entry.getDate("resourcedemandenddate"));
            result.put(entry.getLong("id"), info);
        }
        return result;
    }

    /**
     * 按人员找出需求时间相交的行：行号 → {personId, startTime, endTime}；每人的相交行组（每组至少两行，相交可传递）
     */
    public Map<Long, List<Set<Integer>>> findGroupedIntersectionsByPerson(Map<Integer, Map<String, Object>> rowsBySeq) {
        Map<Long, List<Map.Entry<Integer, Map<String, Object>>>> byPerson = new LinkedHashMap<>(16);
        for (Map.Entry<Integer, Map<String, Object>> row : rowsBySeq.entrySet()) {
            // castToLong accepts numeric or string person ids; rows with no person id are grouped
            // together under a null key.
            byPerson.computeIfAbsent(TypeUtils.castToLong(row.getValue().get("personId")), k -> new ArrayList<>()).add(row);
        }
        Map<Long, List<Set<Integer>>> result = new LinkedHashMap<>(16);
        byPerson.forEach((personId, rows) -> {
            // Rows without both times are dropped before sorting, because the comparator casts and
            // compares the start dates directly.
            rows.removeIf(row -> row.getValue().get("startTime") == null || row.getValue().get("endTime") == null);
            rows.sort(Comparator.comparing(row -> (Date) row.getValue().get("startTime")));
            List<Set<Integer>> groups = new ArrayList<>();
            Set<Integer> group = new TreeSet<>();
            Date groupEnd = null;
            for (Map.Entry<Integer, Map<String, Object>> row : rows) {
                Date start = (Date) row.getValue().get("startTime");
                Date end = (Date) row.getValue().get("endTime");
                // This is a sweep over rows sorted by start: a row joins the group unless it
                // starts after the group's end, so touching ranges stay together. Example: rows 1
                // (1st–5th), 2 (4th–8th), 3 (8th–9th) and 4 (10th–12th) give the group {1,2,3},
                // and row 4 stands alone and is dropped.
                if (groupEnd != null && start.after(groupEnd)) {
                    if (group.size() > 1) {
                        groups.add(group);
                    }
                    group = new TreeSet<>();
                    groupEnd = null;
                }
                group.add(row.getKey());
                // groupEnd is the latest end seen in the group, which is what makes the overlap
                // chain through rows.
                groupEnd = groupEnd == null || end.after(groupEnd) ? end : groupEnd;
            }
            if (group.size() > 1) {
                groups.add(group);
            }
            if (!groups.isEmpty()) {
                result.put(personId, groups);
            }
        });
        return result;
    }

    /**
     * 人员相交行的行号，以逗号分隔（exceptSeqs 中的行除外，为 null 时不除外）；没有时为空串
     */
    public String getErrorInfo(Map<Long, List<Set<Integer>>> groupedIntersections, Long personId, Set<Integer> exceptSeqs) {
        List<String> seqs = new ArrayList<>();
        // A person with no groups yields an empty string. Row numbers come out in ascending order
        // within each group, since groups are TreeSets.
        for (Set<Integer> group : groupedIntersections.getOrDefault(personId, new ArrayList<>())) {
            group.stream().filter(seq -> exceptSeqs == null || !exceptSeqs.contains(seq)).forEach(seq -> seqs.add(String.valueOf(seq)));
        }
        return String.join(",", seqs);
    }

    /**
     * 资源类型名称：A 人员资源，C 部门人力资源，D 机器设备
     */
    public String getSSourceEntryTypeNameByResourceType(String resourceType) {
        // Null is mapped to "" because a switch on a null String would throw.
        switch (resourceType == null ? "" : resourceType) {
            case "A":
                return ResManager.loadKDString("人员资源", "TaskPreHelper_0", "mmc-fmm-business");
            case "C":
                return ResManager.loadKDString("部门人力资源", "TaskPreHelper_1", "mmc-fmm-business");
            case "D":
                return ResManager.loadKDString("机器设备", "TaskPreHelper_2", "mmc-fmm-business");
            default:
                return "";
        }
    }

    /**
     * 资源的资源类型：按资源分组 manperson → A，personresource → C，equipment → D
     */
    public String getMpdmResourceType(DynamicObject mpdmResource) {
        DynamicObject group = mpdmResource.getDynamicObject("group");
        // The type comes from the number of the resource's group; a missing group or an unknown
        // number gives "".
        switch (group == null ? "" : group.getString("number")) {
            case "manperson":
                return "A";
            case "personresource":
                return "C";
            case "equipment":
                return "D";
            default:
                return "";
        }
    }

    /**
     * 资源的可用数量：人员为 1，部门人力资源、设备取其可用数量
     */
    public int getMpdmResourceCanuseqty(DynamicObject mpdmResource) {
        // A resource of unknown type counts as having zero available quantity.
        switch (getMpdmResourceType(mpdmResource)) {
            case "A":
                return 1;
            case "C":
                return mpdmResource.getInt("personresource.canuseqty");
            case "D":
                return mpdmResource.getInt("equipment.canuseqty");
            default:
                return 0;
        }
    }

    /**
     * 发送左侧资源列表：名称或编码含搜索内容（页面缓存 filterVlue）的资源
     */
    public void sendPersonListData(IFormView view, String controlKey) {
        // The search text is read from the page-cache key spelled "filterVlue". When it is empty
        // every resource is sent; otherwise the match is a case-sensitive substring test on number
        // or name.
        String filterValue = view.getPageCache().get("filterVlue");
        List<ResourceInfoModel> resources = new ArrayList<>(16);
        // All resources are queried, and the filtering is done in memory.
        for (DynamicObject resource : QueryServiceHelper.query("mpdm_resource", "id,number,name", new QFilter[0])) {
            String number = resource.getString("number");
            String name = resource.getString("name");
            if (StringUtils.isEmpty(filterValue) || (number != null && number.contains(filterValue))
                    || (name != null && name.contains(filterValue))) {
                ResourceInfoModel model = new ResourceInfoModel();
                model.setObjId(resource.getString("id"));
                model.setNumber(number);
                model.setName(name);
                resources.add(model);
            }
        }
        CustomControl control = view.getControl(controlKey);
        // If the control is not found on the view, no data is sent.
        if (control != null) {
            control.setData(resources);
        }
    }

    /**
     * 单据显示参数：在新页签中查看单据
     */
    public static BillShowParameter createBillShowParam(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    public static OperateOption getOperateOption() {
        return OperateOption.create();
    }

    /**
     * 资源预排分录的来源单据：预排的来源任务
     */
    public Map<String, Object> querySourceInfoByTaskPreSourceEntryId(Long taskPreSourceEntryId) {
        DynamicObject taskPre = loadBySourceEntryId(taskPreSourceEntryId);
        Map<String, Object> sourceInfo = new HashMap<>(2);
        sourceInfo.put("formId", "pmts_task");
        // The form is always pmts_task, and the primary key is the srcid of the record that owns
        // the entry; it is null when no record owns that entry id.
        sourceInfo.put("pkID", taskPre == null ? null : taskPre.getLong("srcid"));
        return sourceInfo;
    }

    /**
     * 甘特图拖拽后保存：被拖动的条（分录）取新的需求日期；返回错误信息，无错误时为空
     */
    public String updateData(GanttCommandContext ctx, GanttLogModel ganttLogModel) {
        // The dragged bar's JSON, with its ids and new dates, arrives as the command's argument
        // string.
        JSONObject bar = JSONObject.parseObject(ctx.geteArgs());
        long entryId = barEntryId(bar);
        DynamicObject taskPre = loadBySourceEntryId(entryId);
        if (taskPre == null) {
            return ResManager.loadKDString("数据可能已被删除，请刷新后重试。", "TaskPreHelper_3", "mmc-fmm-business");
        }
        for (DynamicObject entry : taskPre.getDynamicObjectCollection(SOURCE_ENTRY)) {
            // Only the entry whose id matches is changed; the record's other entries are saved
            // unchanged. The change is stamped with the op type "adjust" and the current user.
            if (entry.getLong("id") == entryId) {
                entry.set("resourcedemandbegindate", TypeUtils.castToDate(bar.get("startDate")));
                entry.set("resourcedemandenddate", TypeUtils.castToDate(bar.get("endDate")));
                markChanged(entry, "adjust", UserServiceHelper.getCurrentUserId());
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {taskPre});
        // An empty string tells the caller that no error occurred.
        return "";
    }

    /**
     * 甘特图删除资源需求：删除条对应的分录；返回错误信息，无错误时为空
     */
    public String deleteData(GanttCommandContext ctx, GanttLogModel ganttLogModel) {
        long entryId = barEntryId(JSONObject.parseObject(ctx.geteArgs()));
        DynamicObject taskPre = loadBySourceEntryId(entryId);
        if (taskPre == null) {
            return ResManager.loadKDString("数据可能已被删除，请刷新后重试。", "TaskPreHelper_3", "mmc-fmm-business");
        }
        // If no entry matches, nothing is removed but the record is still saved.
        taskPre.getDynamicObjectCollection(SOURCE_ENTRY).removeIf(entry -> entry.getLong("id") == entryId);
        SaveServiceHelper.save(new DynamicObject[] {taskPre});
        return "";
    }

    /** 条对应的分录 id：任务视图的资源子条取子分录 id，否则取分录 id */
    private static long barEntryId(JSONObject bar) {
        String subEntryId = bar.getString("taskSubEntryId");
        // The sub-entry id is used only when it is non-empty, numeric and not "0"; otherwise
        // taskEntryId is used. A non-numeric id becomes 0.
        String entryId = StringUtils.isNotEmpty(subEntryId) && StringUtils.isNumeric(subEntryId) && !"0".equals(subEntryId) ? subEntryId
                : bar.getString("taskEntryId");
        return StringUtils.isNumeric(entryId) ? Long.parseLong(entryId) : 0L;
    }

    private static DynamicObject loadBySourceEntryId(long entryId) {
        // Filtering on the entry id returns the owning header record together with all of its
        // entries.
        return BusinessDataServiceHelper.loadSingle(TASK_PRE, new QFilter("sourceentryentity.id", "=", entryId).toArray());
    }

    /**
     * 调整资源预排：按调整界面返回的数据更新、新增分录，删除打开时显示、确认时已去掉的分录（尚未保存）
     */
    public void adjustTaskPre(DynamicObject taskPre, Long mpdmresourceid, Map<String, Object> dialogResult, Long userId) {
        // The dialog result supplies the op type, the edited entries keyed by id, the ids shown
        // when the dialog opened, and the list of new rows.
        String optype = (String) dialogResult.get("optype");
        Map<Long, Map<?, ?>> updates = new HashMap<>(16);
        Map<?, ?> sourceEntryMap = (Map<?, ?>) dialogResult.get("sourceEntryMap");
        if (sourceEntryMap != null) {
            sourceEntryMap.forEach((id, values) -> updates.put(TypeUtils.castToLong(id), (Map<?, ?>) values));
        }
        Set<Long> shownIds = new HashSet<>(16);
        Collection<?> shown = (Collection<?>) dialogResult.get("taskPreShowSourceEntryIdSet");
        if (shown != null) {
            shown.forEach(id -> shownIds.add(TypeUtils.castToLong(id)));
        }
        DynamicObjectCollection entrys = taskPre.getDynamicObjectCollection(SOURCE_ENTRY);
        // An entry that was shown but is missing from the edits was removed in the dialog, so it
        // is deleted here. Entries that were never shown, such as original "B" rows or other
        // resources' rows, are kept.
        entrys.removeIf(entry -> shownIds.contains(entry.getLong("id")) && !updates.containsKey(entry.getLong("id")));
        for (DynamicObject entry : entrys) {
            Map<?, ?> values = updates.get(entry.getLong("id"));
            if (values != null) {
                setDemand(entry, values, optype, userId);
            }
        }
        List<?> adds = (List<?>) dialogResult.get("sourceEntryAddList");
        if (adds != null && !adds.isEmpty()) {
            // The resource is loaded only when there are rows to add; group is among the loaded
            // fields because getMpdmResourceType reads it.
            DynamicObject resource = BusinessDataServiceHelper.loadSingle(mpdmresourceid, "mpdm_resource", "id,number,name,group");
            for (Object values : adds) {
                DynamicObject entry = entrys.addNew();
                entry.set("mpdmresourceid", resource);
                entry.set("resourcetype", getMpdmResourceType(resource));
                // New entries take a copy of the resource's number and name at the time of adding.
                entry.set("sourcenumber", resource.getString("number"));
                entry.set("sourcename", resource.getString("name"));
                setDemand(entry, (Map<?, ?>) values, optype, userId);
            }
        }
    }

    private static void setDemand(DynamicObject entry, Map<?, ?> values, String optype, Long userId) {
        // The values from the dialog are converted with castToInt and castToDate, so either
        // strings or typed values work.
        entry.set("resourcedemandqty", TypeUtils.castToInt(values.get("demandperson")));
        entry.set("resourcedemandbegindate", TypeUtils.castToDate(values.get("demandbegdate")));
        entry.set("resourcedemandenddate", TypeUtils.castToDate(values.get("demandendate")));
        markChanged(entry, optype, userId);
    }

    /** 记下分录的修改：操作类型、操作人、操作时间，并置为未发布 */
    private static void markChanged(DynamicObject entry, String optype, Long userId) {
        entry.set("optype2", optype);
        entry.set("opuser2", userId);
        entry.set("optime2", new Date());
        // Setting "A" marks the entry as unpublished, and also keeps it visible in
        // getTaskPreBarShowSourceEntryId, which hides only "B" rows.
        entry.set("publishtype2", "A");
    }
}
