/*
 * Backs a dialog in which the resource-demand rows of one pre-scheduled task for one resource are
 * viewed and adjusted. When the form is created, custom parameters from the opening form drive two
 * loads: the resource goes into the header, and the task's existing demand rows go into the entry
 * grid, sorted by begin and end date. For the bindsource operation type, one default row is
 * appended after them. The page cache carries the task's plan start and end as formatted strings,
 * and the ids of the rows that were shown, so later events can reuse them. On btnok the rows are
 * checked for overlapping times and for a count of one to five; after success they are split into
 * updates and additions, returned to the parent form, and the dialog is closed.
 */
package kd.pmc.pmts.formplugin.bill;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmts.business.helper.TaskPreHelper;

/**
 * TaskPre管理-资源明细维护 - 表单插件
 */
public class PmtsTaskPreAdjustPlugin extends AbstractFormPlugin {

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    private void initData() {
        // Runs once from afterCreateNewData. The header must be filled before the entry rows,
        // because the default row built for bindsource reads canuseqty from the model.
        // mpdmresourceid must be a numeric string, since it is parsed with Long.parseLong.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String tasksourceentryid = (String) formShowParameter.getCustomParam("tasksourceentryid");// 任务资源明细ID
        String taskid = (String) formShowParameter.getCustomParam("taskid");// 任务ID
        String mpdmresourceid = (String) formShowParameter.getCustomParam("mpdmresourceid");// 资源ID
        String optype = (String) formShowParameter.getCustomParam("optype");// 操作类型
        DynamicObject sourceDyn = querySourceDyn("mpdm_resource", Long.parseLong(mpdmresourceid));// 资源
        this.getModel().setValue("taskid", taskid);
        setHeadResourceInfoBySource(sourceDyn);// 资源信息排出到表头

        setTaskEntryInfo(taskid, mpdmresourceid, optype, sourceDyn);// 任务对应资源的排出信息

    }

    private void setTaskEntryInfo(String taskid, String mpdmresourceid, String optype, DynamicObject sourceDyn) {
        // Does nothing unless task id, resource id and operation type are all non-blank. The plan
        // dates are cached before any row is built, because initAddInfoMap reads them back from
        // the page cache.
        if (StringUtils.isNotBlank(taskid) && StringUtils.isNotBlank(mpdmresourceid) && StringUtils.isNotBlank(optype)) {
            TaskPreHelper taskPreHelper = new TaskPreHelper();
            DynamicObject taskPreDyn = queryTaskPre(Long.parseLong(taskid));// 任务
            getModel().setValue("pmtstaskpre",taskPreDyn);
            // 任务排出的开始时间，结束时间
            getPageCache().put( "planstartdateStr", dateToString(taskPreDyn.getDate("planstartdate"), "yyyy-MM-dd HH:mm:ss"));
            getPageCache().put( "planenddateStr", dateToString(taskPreDyn.getDate("planenddate"), "yyyy-MM-dd HH:mm:ss"));
            // Existing rows come back keyed by task resource entry id. Sorting them first makes
            // the grid show them by ascending begin date, with ties broken by end date.
            Map<Long, Map<String, Object>> taskPreInfoMp = taskPreHelper.queryTaskPreSourceEntryResourceInfo(taskPreDyn, Long.parseLong(mpdmresourceid));
            Map<Long, Map<String, Object>> sortMap = sortMapByDates(taskPreInfoMp, "demandbegdate", "demandendate");

            List<Map<String, Object>> addInfoList = new ArrayList<>(16);
            // For bindsource the existing rows come first and the single default row is appended
            // after them. For sourceedit only the existing rows are shown. Any other type fills no
            // rows but still caches the shown ids.
            switch (optype) {
                case "bindsource":// 任务绑定资源，打开该界面，需要初始化一条默认数据
                    initAddInfoMap(addInfoList, sourceDyn);
                    setTaskEntryTableValueSetter(addInfoList, sortMap);
                    break;
                case "sourceedit":// 编辑任务已绑定的资源，打开该界面
                    setTaskEntryTableValueSetter(addInfoList, sortMap);
                    break;
            }
            Set<Long> taskPreShowSourceEntryIdSet = sortMap.keySet();
            // pageCache存值
            // 预排结果的entryid,在点击确定时,与前端任务资源明细信息一起返回
            if (CollectionUtils.isNotEmpty(taskPreShowSourceEntryIdSet)) {
                // Stored as a comma-joined string, so ids 101 and 102 become "101,102", which
                // afterDoOperationBtnOk splits back into longs. Nothing is written when no rows
                // existed, so that method must handle the key being absent.
                getPageCache().put("taskPreShowSourceEntryIdSet", taskPreShowSourceEntryIdSet.stream().map(String::valueOf).collect(Collectors.joining(",")));
            }
        }
    }

    /**
     *  字符转换为时间
    */
    public Date stringToDate(String dateStr, String pattern) {
        // Returns null instead of throwing when the text does not match the pattern, so callers
        // receive an empty date rather than an exception.
        Date result = null;
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        try {
            result = sdf.parse(dateStr);
        } catch (ParseException e) {
        }
        return result;
    }
    /**
     *  时间转换为字符
    */
    public String dateToString(Date date, String pattern) {
        // A null date or pattern yields null rather than being formatted.
        if (date == null || pattern == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(date);
    }


    /**
     *  获取任务信息
     */
    private DynamicObject queryTaskPre(Long taskid) {
        // Requests only the header plan dates and the listed sourceentryentity fields of the task,
        // which is what the helper and the cached plan dates read.
        QFilter qFilter = new QFilter("id", "=",  taskid);
        String entityNumber = "pmts_task_pre";
        String selectProperties = "id,planstartdate,planenddate,sourceentryentity.resourcedemandqty,sourceentryentity.resourcedemandbegindate,sourceentryentity.resourcedemandenddate,sourceentryentity.resourcetype,sourceentryentity.id,sourceentryentity.opuser2,sourceentryentity.sourceentryid,sourceentryentity.publishtype2,sourceentryentity.publishType,sourceentryentity.optype2,sourceentryentity.opuser2,sourceentryentity.mpdmresourceid";

        return BusinessDataServiceHelper.loadSingle(entityNumber, selectProperties, qFilter.toArray());
    }

    /**
     * 任务预排可用数量，根据资源可用数量默认初始化
     *
     * @param addInfoList 初始化信息
     * @param sourceDyn   资源信息
     */
    private void initAddInfoMap(List<Map<String, Object>> addInfoList, DynamicObject sourceDyn) {
        // Builds the default row. Its quantity equals the resource's available count already set
        // on the header, and its period spans the task's cached plan start and end. Entry id 0
        // marks it as a new row for afterDoOperationBtnOk. No row is added when the resource was
        // not found.
        if (null != sourceDyn && null != addInfoList) {
            Map<String, Object> addInfoMap = new HashMap<>(16);
            addInfoMap.put("demandqty", getModel().getValue("canuseqty"));
            addInfoMap.put("demandbegindate", stringToDate(getPageCache().get("planstartdateStr"),"yyyy-MM-dd HH:mm:ss"));
            addInfoMap.put("demandenddate", stringToDate(getPageCache().get("planenddateStr"),"yyyy-MM-dd HH:mm:ss"));
            addInfoMap.put("taskpresourceentryid", 0L);
            addInfoList.add(addInfoMap);
        }
    }

    /**
     * 批量数据填充行
     *
     * @param addInfList 新增行列表
     * @param preInfoMp  可用时间，任务资源明细ID和数据Map
     */
    private void setTaskEntryTableValueSetter(List<Map<String, Object>> addInfList, Map<Long, Map<String, Object>> preInfoMp) {
        // beginInit and endInit bracket the batch so the rows are created in one step, and the
        // grid view is refreshed afterwards. The field order here fixes the column order of every
        // addRow array below.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("demandqty");
        vs.addField("demandbegindate");
        vs.addField("demandenddate");
        vs.addField("taskpresourceentryid");

        if (null != preInfoMp && preInfoMp.size() > 0) {
            for (Map.Entry<Long, Map<String, Object>> entry : preInfoMp.entrySet()) {
                Long taskpresourceentryid = entry.getKey();// 任务资源明细ID
                Map<String, Object> valueMap = entry.getValue();
                // Existing rows keep their own entry id. Their quantity is read from the
                // demandperson key, the same key afterDoOperationBtnOk uses for the quantity it
                // returns.
                if (null != valueMap && valueMap.size() > 0) {
                    //  需求时间已经排序了
                    vs.addRow(new Object[]{
                            valueMap.get("demandperson"),
                            valueMap.get("demandbegdate"),
                            valueMap.get("demandendate"),
                            taskpresourceentryid
                    });
                }
            }
        }
        // Added rows follow the existing ones, so a default row always appears last in the grid.
        if (CollectionUtils.isNotEmpty(addInfList)) {
            for (Map<String, Object> addInfoMp : addInfList) {
                vs.addRow(new Object[]{
                        addInfoMp.get("demandqty"),
                        addInfoMp.get("demandbegindate"),
                        addInfoMp.get("demandenddate"),
                        addInfoMp.get("taskpresourceentryid")
                });
            }
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 任务资源排出信息放置表头
     *
     * @param sourceDyn 资源信息
     */
    private void setHeadResourceInfoBySource(DynamicObject sourceDyn) {
        // Fills the header from the resource: the resource itself, and its type and available
        // quantity as computed by TaskPreHelper. Person, human-resource group and equipment are
        // set only when the resource carries them; otherwise each field is left unchanged. A null
        // resource leaves the header empty.
        if (null != sourceDyn) {
            getModel().setValue("mpdmresourceid", sourceDyn);
            DynamicObject person = sourceDyn.getDynamicObject("person");//人员
            TaskPreHelper taskPreHelper = new TaskPreHelper();
            String resourcetype = taskPreHelper.getMpdmResourceType(sourceDyn);
            getModel().setValue("resourcetype", resourcetype);// 资源类型
            // 获取可用资源数量
            int canuseqty = taskPreHelper.getMpdmResourceCanuseqty(sourceDyn);
            getModel().setValue("canuseqty", canuseqty);// 可用资源数量

            if (null != person) {
                getModel().setValue("user", person);
            }

            DynamicObject personresource = sourceDyn.getDynamicObject("personresource");//人力资源组
            if (null != personresource) {
                getModel().setValue("manresourcegroup", personresource);
            }

            DynamicObject equipment = sourceDyn.getDynamicObject("equipment");//设备
            if (null != equipment) {
                getModel().setValue("equipment", equipment);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Loading happens once the new model exists, since every step writes into it.
        initData();
    }

    /**
     * 资源信息
     *
     * @param entity  实体标识
     * @param pkValue 资源主键
     * @return 资源
     */
    private DynamicObject querySourceDyn(String entity, Object pkValue) {
        return BusinessDataServiceHelper.loadSingleFromCache(pkValue, entity);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // A missing operate source falls back to an empty key, so only btnok triggers the checks.
        String key = (op != null ? op.getOperateKey() : "");
        if (key.equals("btnok")) {
            btnOkCheck(args);
        }
    }

    /**
     * @description 点击确定前校验
     */
    private void btnOkCheck(BeforeDoOperationEventArgs args) {
        // Collects both validation messages before deciding, so the user sees the overlap error
        // and the row-count error together. Any error cancels the operation.
        List<String> errorList = new ArrayList<>(10);
        String checkEntryDateOverLapResult = checkEntryDateOverLap();
        if (StringUtils.isNotEmpty(checkEntryDateOverLapResult)) {
            errorList.add(checkEntryDateOverLapResult);
        }
        String checkEntrySizeResult = checkEntrySize();
        if (StringUtils.isNotEmpty(checkEntrySizeResult)) {
            errorList.add(checkEntrySizeResult);
        }
        if(CollectionUtils.isNotEmpty(errorList)){
            for (String s:errorList) {
                this.getView().showErrorNotification(s);
            }
            args.setCancel(true);
            return;
        }
    }

    /**
     * 分录是否时间重合
     *
     * @return 错误信息
     */
    private String checkEntryDateOverLap() {
        String result = "";
        // Every row gets the same personId: the header resource id, or 0 when none is set. The
        // helper therefore compares all rows against each other as one group. Rows are keyed by
        // their seq, and the helper's error text fills the row placeholder of the message.
        Long mpdmresourceid = null == getModel().getValue("mpdmresourceid") ? 0 : ((DynamicObject) getModel().getValue("mpdmresourceid")).getLong("id");
        Map<Integer, Map<String, Object>> paramDataMap = new HashMap<>(16);
        DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entrys) {
            Map<String, Object> innerDataMap = new HashMap<>(16);// 内层的数据
            innerDataMap.put("personId", mpdmresourceid);
            innerDataMap.put("startTime", entry.getDate("demandbegindate"));
            innerDataMap.put("endTime", entry.getDate("demandenddate"));
            paramDataMap.put(entry.getInt("seq"), innerDataMap);
        }

        // An empty grid skips the helper; checkEntrySize reports that case instead.
        if (paramDataMap.size() > 0) {
            TaskPreHelper taskPreHelper = new TaskPreHelper();
            Map<Long, List<Set<Integer>>> groupedIntersections = taskPreHelper.findGroupedIntersectionsByPerson(paramDataMap);
            String errorInfo = taskPreHelper.getErrorInfo(groupedIntersections, mpdmresourceid, null);
            if (errorInfo.length() > 0) {
                result = String.format(ResManager.loadKDString("资源明细第%1$s行分录需求时间有重合。", "PmtsTaskPreAdjustPlugin_0", "mmc-fmm-formplugin"), errorInfo);
            }
        }
        return result;
    }

    private String checkEntrySize() {
        String result = "";
        // The allowed range is 1 to 5 rows. Zero rows and six rows each produce a message, while
        // three rows produce an empty string. A null collection is treated as valid here.
        DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
        if (null != entrys) {
            int size = entrys.size();
            if (size < 1) {
                result = ResManager.loadKDString("资源明细分录至少录入1条。", "PmtsTaskPreAdjustPlugin_1", "mmc-fmm-formplugin");
            } else if (size > 5) {
                result = ResManager.loadKDString("资源明细分录不能超过5条。", "PmtsTaskPreAdjustPlugin_2","mmc-fmm-formplugin");
            }
        }

        return result;
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        OperationResult operationResult = e.getOperationResult();
        // btnok returns data only when the operation reported success. newentry fills defaults
        // into the added row.
        switch (operate.getOperateKey()) {
            // 点击确定
            case "btnok":
                if (null != operationResult && operationResult.isSuccess()) {
                    afterDoOperationBtnOk();
                }
                break;
            // 新增分录
            case "newentry":
                afterDoOperationNewEntry();
                break;
            default:
                break;
        }
    }
    /**
     * 如果只选中1行，设置默认可用资源数量，任务排出的开始时间，结束时间
     */
    private void afterDoOperationNewEntry() {
        // Defaults are applied only when exactly one row is selected, which is taken to be the row
        // just added; with no selection or several rows selected, nothing changes. The values
        // mirror the bindsource default row: the header's available quantity, and the task's
        // cached plan start and end.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (Objects.isNull(selectRows)){
            return;
        }
        if (selectRows.length == 1){
            int selectRow = selectRows[selectRows.length - 1];
            getModel().setValue("demandqty", getModel().getValue("canuseqty"), selectRow);
            getModel().setValue("demandbegindate", stringToDate(getPageCache().get("planstartdateStr"),"yyyy-MM-dd HH:mm:ss"), selectRow);
            getModel().setValue("demandenddate", stringToDate(getPageCache().get("planenddateStr"),"yyyy-MM-dd HH:mm:ss"), selectRow);
        }


    }

    private void afterDoOperationBtnOk() {
        // Builds the map handed back to the parent form. It holds isbtnok, the rows split by entry
        // id, the ids shown on opening, the task id, the resource id (0 when none) and the
        // operation type.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("isbtnok", true);
        DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
        Map<Long, Map<String, Object>> sourceEntryMap = new HashMap<>(16);// 更新任务源的分录
        List<Map<String, Object>> sourceEntryAddList = new ArrayList<>(10);// 新增任务源的分录
        for (DynamicObject entry : entrys) {
            // Rows with entry id 0 were added in this dialog and go to sourceEntryAddList. Others
            // are keyed by their id in sourceEntryMap, so two rows with the same non-zero id would
            // leave only the last one.
            Long taskpresourceentryid = entry.getLong("taskpresourceentryid");
            Map<String, Object> tempMap = new HashMap<>(16);// 任务源的分录数据
            tempMap.put("demandperson", entry.getBigDecimal("demandqty"));//需求量
            Date startTime = entry.getDate("demandbegindate");
            Date endTime = entry.getDate("demandenddate");
            // Dates are widened to whole days. A start at 14:30 becomes 00:00:00.000 of that day,
            // and an end at 09:15 becomes 23:59:59.000 of its day. Both dates are expected to be
            // present on every row.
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
            tempMap.put("demandbegdate", startTime);
            tempMap.put("demandendate", endTime);
            if (Objects.equals(taskpresourceentryid, 0L)) {// 新增
                sourceEntryAddList.add(tempMap);
            } else {// 更新
                sourceEntryMap.put(taskpresourceentryid, tempMap);
            }

        }
        resultMap.put("sourceEntryMap", sourceEntryMap);
        resultMap.put("sourceEntryAddList", sourceEntryAddList);
        // 预排结果entryid
        Set<Long> taskPreShowSourceEntryIdSet = new HashSet<>();
        // Restores the ids cached when the rows were loaded. An absent or empty cache entry yields
        // an empty set.
        String taskPreShowSourceEntryIdSetStr = getPageCache().get("taskPreShowSourceEntryIdSet");
        if(StringUtils.isNotEmpty(taskPreShowSourceEntryIdSetStr)){
            String[] split = taskPreShowSourceEntryIdSetStr.split(",");
            for (String s:split) {
                taskPreShowSourceEntryIdSet.add(Long.valueOf(s));
            }
        }
        resultMap.put("taskPreShowSourceEntryIdSet", taskPreShowSourceEntryIdSet);
        // 任务ID，资源ID，操作类型
        resultMap.put("taskid", getModel().getValue("taskid"));
        Long mpdmresourceid = null == getModel().getValue("mpdmresourceid") ? 0 : ((DynamicObject) getModel().getValue("mpdmresourceid")).getLong("id");
        resultMap.put("mpdmresourceid", mpdmresourceid);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String optype = (String) formShowParameter.getCustomParam("optype");// 操作类型
        resultMap.put("optype", optype);

        // The data is handed to the parent before the dialog closes.
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }


    /**
     * 按照需求开始时间和结束时间对Map排序
     */
    private Map<Long, Map<String, Object>> sortMapByDates(
            Map<Long, Map<String, Object>> originalMap,
            String beginDateName,
            String endDateName) {

        // 创建一个新的列表来存储entries
        List<Map.Entry<Long, Map<String, Object>>> entryList = new ArrayList<>(originalMap.entrySet());

        // 使用自定义比较器对entryList进行排序
        entryList.sort((entry1, entry2) -> {
            // Each value must hold non-null dates under both keys, since the comparator calls
            // compareTo on them. Entries sort by begin date, and equal begin dates fall back to
            // end date, so a row 08:00–12:00 precedes one of 08:00–18:00. The sorted entries are
            // copied into a LinkedHashMap, which keeps that order. Keys are unique in the source
            // map, so the merge function never has to choose.
            Map<String, Object> map1 = entry1.getValue();
            Map<String, Object> map2 = entry2.getValue();

            Date beginDate1 = (Date) map1.get(beginDateName);
            Date beginDate2 = (Date) map2.get(beginDateName);
            Date endDate1 = (Date) map1.get(endDateName);
            Date endDate2 = (Date) map2.get(endDateName);

            // 先按照开始时间比较
            int beginDateCompare = beginDate1.compareTo(beginDate2);
            if (beginDateCompare != 0) {
                return beginDateCompare;
            }

            // 如果开始时间相同，则按照结束时间比较
            return endDate1.compareTo(endDate2);
        });

        // 将排序后的entries收集到一个新的有序Map中
        return entryList.stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (oldValue, newValue) -> oldValue, // 在合并时保留旧值
                        LinkedHashMap::new // 指定有序的LinkedHashMap作为目标Map类型
                ));
    }
}
