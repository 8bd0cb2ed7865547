/*
 * Builds a per-day load report for the resources kept in mpdm_resource and returns it as a DataSet
 * from query. createQeuryParam turns the filter panel (type, duration, resource.id, resourcetype)
 * into a QueryEntity of QFilters. query then reads either project team members or task human,
 * human group and equipment entries, joins them to mpdm_resource, and turns each resource's date
 * intervals, clipped to the duration range, into a difference array with one slot per day.
 * createPersonPlanDataSet prefix-sums those arrays into one row per resource, with a percentage
 * cell and a numeric cell for each day plus an overall load column. Every conversion re-reads the
 * duration range through getQueryDateOp, so all arrays share the same day indexing.
 */
package kd.pmc.pmpd.formplugin.report;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * @description: 人员负载报表
 */

public class ResourceLoadReportQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * The info calls in query print the filters, id sets and intermediate maps of each pass.
     */
    private static Log logger = LogFactory.getLog(ResourceLoadReportQueryPlugin.class);


    /**
     * The second argument is not read. When the entity is pmts_task, three passes (persons, human
     * resource groups, equipment) feed the same maps; otherwise a single pass reads project team
     * members. Every pass follows one pattern: query the source rows, collect the ids they
     * reference, fetch the matching mpdm_resource rows, left join, drop rows without a resource,
     * then build maps keyed by resourcenumber.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        // When resource.id items are present, createQeuryParam also runs mpdm_resource lookups,
        // which narrow the source filters before any pass runs.
        QueryEntity queryEntity = createQeuryParam(reportQueryParam);

        DataSet res = null;
        // Report range. With no duration items, both ends are the current time, so getDuration
        // yields 1 and the report covers a single day.
        DateOp queryDateOp = getQueryDateOp(reportQueryParam);
        // Maps a resource id to its group and capacity. createPersonPlanDataSet looks up every row
        // key here, and each pass fills this map and the arrays from the same joined rows.
        Map<Object, ResourceOp> resourceOpMap = new HashMap<>(16);
        // createQeuryParam sets pmts_task whenever the filter type is not "A", so this test picks
        // the path.
        if (StringUtils.equals(queryEntity.getEntity(), "pmts_task")) {

            // groupArray holds per-day difference arrays of assignment counts, which feed the load
            // column. groupCanUseArray holds the arrays behind the daily cells, weighted by
            // demandqty for groups and equipment. A resource key met again in a later pass is
            // replaced by putAll, not summed.
            Map<Object, int[]> groupArray = new HashMap<>(16);
            Map<Object, int[]> groupCanUseArray = new HashMap<>(16);
            try (
                    DataSet ds = QueryServiceHelper.queryDataSet("queryperson", queryEntity.getEntity(),
                            "id,hmresourcesentity.hsusersys as hsusersys," +
                                    "hmresourcesentity.demandbegdate as addteamdata,hmresourcesentity.demandendate as leaveteamdata",

                            queryEntity.getHumanQfilter().toArray(), null)
            ) {


                logger.info("人员过滤器为" + Arrays.toString(queryEntity.getHumanQfilter().toArray()));
                // Distinct persons named on the matched task entries. Duplicates across tasks
                // collapse here, but the joined rows below still keep one row per entry.
                Set<Object> ids = new HashSet<>();
                for (Row d : ds.copy()) {
                    Object person = d.get("hsusersys");
                    ids.add(person);
                }
                logger.info("人员初步查出数据为" + ids);

                // Resource rows whose person is among those ids. They are further limited by the
                // resourcetype group filter and by the selected resource ids when either is set.
                QFilter qf = new QFilter("person", "in", ids);
                if (Objects.nonNull(queryEntity.getGroupQfiliter()))
                    qf.and(queryEntity.getGroupQfiliter());
                if (Objects.nonNull(queryEntity.getResourceQfiliter()))
                    qf.and(queryEntity.getResourceQfiliter());
                logger.info("人员资源过滤器为" + qf.toArray());

                // Selects the resource id, person and group under the names that the join and the
                // map builders read.
                try (DataSet sources = QueryServiceHelper.queryDataSet("queryresource", "mpdm_resource"
                        , "id as resourcenumber,person as resourceperson,group",
                        qf.toArray(), null);

                ) {

                    // The left join keeps every task entry row and attaches the matching resource
                    // columns. An entry whose person has several resources yields one row per
                    // resource.
                    res = ds.leftJoin(sources)
                            .on("hsusersys", "resourceperson")
                            .select(ds.getRowMeta().getFieldNames(), sources.getRowMeta().getFieldNames())
                            .finish();

                    // Removes entries that found no resource, so only rows tied to a resource id
                    // reach the maps.
                    res = res.filter("resourcenumber != 0 and resourcenumber != null");
                    // Persons carry no capacity column, so a constant canuseqty of 1 is added.
                    // Each overlapping assignment then counts as one unit against a capacity of
                    // one, and one assignment per day reads as 100%.
                    res = res.addField("1", "canuseqty");
                    // Every reader below works on res.copy() rather than res, including the
                    // conversions repeated inside the log calls.
                    resourceOpMap.putAll(convertDataSetToResourceMap(res.copy()));
                    logger.info("资源所在信息为" + convertDataSetToResourceMap(res.copy()));

                    // One list of clipped [add, leave] intervals per resourcenumber; demandqty
                    // stays 0 for persons.
                    Map<Object, List<DateOp>> personMap = convertDataSetToPersonMap(res.copy(), reportQueryParam);
                    logger.info("人员相关分步" + convertDataSetToPersonMap(res.copy(), reportQueryParam));

                    Map<Object, int[]> tempt = convertPersonMapToArray(personMap, reportQueryParam);
                    logger.info("人员数量差分数组" + convertPersonMapToArray(personMap, reportQueryParam));

                    // For persons, both maps receive the same count arrays, so the daily cells and
                    // the load column come from the same counts.
                    groupArray.putAll(tempt);
                    groupCanUseArray.putAll(tempt);


                }
            }


            // Second pass: task entries of hstype C that name a human resource group, with the
            // demanded headcount read from demandperson.
            try (DataSet ds = QueryServiceHelper.queryDataSet("querygroup", queryEntity.getEntity(),
                    "id,hmresourcesentity.manresourcegroup as manresourcegroup," +
                            "hmresourcesentity.demandbegdate as addteamdata," +
                            "hmresourcesentity.demandendate as leaveteamdata," +
                            "hmresourcesentity.demandperson as demandqty",
                    queryEntity.getHumanGroupQfilter().toArray(), null)
            ) {


                logger.info("人力资源组过滤器为" + queryEntity.getHumanGroupQfilter().toArray());
                Set<Object> ids = new HashSet<>();
                for (Row d : ds.copy()) {
                    Object person = d.get("manresourcegroup");
                    ids.add(person);
                }
                logger.info("人力资源组初步查出数据为" + ids);
                // Group entries are matched through the resource's personresource field instead of
                // person.
                QFilter qf = new QFilter("personresource", "in", ids);
                if (Objects.nonNull(queryEntity.getGroupQfiliter()))
                    qf.and(queryEntity.getGroupQfiliter());
                if (Objects.nonNull(queryEntity.getResourceQfiliter()))
                    qf.and(queryEntity.getResourceQfiliter());
                logger.info("人力资源组资源过滤器为" + qf.toArray());

                // Here canuseqty comes from the linked personresource record, unlike the constant
                // 1 used for persons.
                try (DataSet sources = QueryServiceHelper.queryDataSet("queryresource", "mpdm_resource"
                        , "id as resourcenumber,group,personresource as resourceperson,personresource.canuseqty as canuseqty",
                        qf.toArray(), null);

                ) {


                    // Matches each group entry to the resource whose personresource equals the
                    // entry's manresourcegroup.
                    res = ds.leftJoin(sources)
                            .on("manresourcegroup", "resourceperson")
                            .select(ds.getRowMeta().getFieldNames(), sources.getRowMeta().getFieldNames())
                            .finish();

                    res = res.filter("resourcenumber != 0 and resourcenumber != null");
                    logger.info("资源所在信息为" + convertDataSetToResourceMap(res.copy()));
                    resourceOpMap.putAll(convertDataSetToResourceMap(res.copy()));


                    // These intervals carry demandqty, so the same rows give both a count array
                    // and a quantity-weighted array.
                    Map<Object, List<DateOp>> personMap = convertDataSetToGroupMap(res.copy(), reportQueryParam);
                    logger.info("人力资源组相关分步" + convertDataSetToGroupMap(res.copy(), reportQueryParam));

                    // Count array: one unit per overlapping entry, feeding the load column.
                    groupArray.putAll(convertPersonMapToArray(personMap, reportQueryParam));
                    logger.info("人力资源组单独差分数组" + convertPersonMapToArray(personMap, reportQueryParam));

                    // Weighted array: demandqty per overlapping entry, feeding the daily
                    // percentages against canuseqty.
                    groupCanUseArray.putAll(convertGroupMapToArray(personMap, reportQueryParam));
                    logger.info("人力资源组可用数量差分数组" + convertGroupMapToArray(personMap, reportQueryParam));


                }
            }
            // Third pass: equipment entries with their demanded quantity, matched to resources
            // through the equipment field, which also supplies canuseqty.
            try (
                    DataSet ds = QueryServiceHelper.queryDataSet("queryequipment", queryEntity.getEntity(),
                            "id,equipmententry.equipmentnum as equipmentnum," +
                                    "equipmententry.demandqty as demandqty," +
                                    "equipmententry.demandenddate as leaveteamdata," +
                                    "equipmententry.demandbegindate as addteamdata",
                            queryEntity.getEquipQfilter().toArray(), null);
            ) {


                Set<Object> ids = new HashSet<>();
                logger.info("设备过滤器为" + queryEntity.getEquipQfilter().toArray());
                for (Row d : ds.copy()) {
                    Object person = d.get("equipmentnum");
                    ids.add(person);
                }
                logger.info("设备初步查出数据为" + ids);
                QFilter qf = new QFilter("equipment", "in", ids);
                if (Objects.nonNull(queryEntity.getGroupQfiliter()))
                    qf.and(queryEntity.getGroupQfiliter());
                if (Objects.nonNull(queryEntity.getResourceQfiliter()))
                    qf.and(queryEntity.getResourceQfiliter());
                logger.info("设备资源过滤器为" + qf.toArray());

                try (DataSet sources = QueryServiceHelper.queryDataSet("queryresource", "mpdm_resource"
                        , "id as resourcenumber,group,equipment as resourceperson,equipment.canuseqty as canuseqty",
                        qf.toArray(), null);

                ) {

                    res = ds.leftJoin(sources)
                            .on("equipmentnum", "resourceperson")
                            .select(ds.getRowMeta().getFieldNames(), sources.getRowMeta().getFieldNames())
                            .finish();

                    res = res.filter("resourcenumber != 0 and resourcenumber != null");
                    logger.info("资源所在信息为" + convertDataSetToResourceMap(res.copy()));
                    resourceOpMap.putAll(convertDataSetToResourceMap(res.copy()));

                    // The log call and the next line each build the same map from separate copies.
                    logger.info("设备相关分步" + convertDataSetToGroupMap(res.copy(), reportQueryParam));
                    Map<Object, List<DateOp>> personMap = convertDataSetToGroupMap(res.copy(), reportQueryParam);
                    groupArray.putAll(convertPersonMapToArray(personMap, reportQueryParam));
                    logger.info("设备单独差分数组" + convertPersonMapToArray(personMap, reportQueryParam));

                    groupCanUseArray.putAll(convertGroupMapToArray(personMap, reportQueryParam));
                    logger.info("设备可用数量差分数组" + convertGroupMapToArray(personMap, reportQueryParam));

                }
            }
            Algo algo = Algo.create("resourceArray");

            // The result replaces the joined sets: one row per key of groupArray, with daily cells
            // taken from groupCanUseArray.
            res = createPersonPlanDataSet(groupArray, groupCanUseArray, queryDateOp.getAddDate(), queryDateOp.getLeaveDate(), algo, resourceOpMap);
        } else {

            // Project team path: members with their join and leave dates, filtered by the qFilter
            // that createQeuryParam sets for type A.
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryperson", queryEntity.getEntity(),
                    "id," +
                            "entryentity.subentryentity.enterprisehmresposys as person," +
                            "entryentity.subentryentity.addteamdata as addteamdata," +
                            "entryentity.subentryentity.leaveteamdata as leaveteamdata",
                    queryEntity.getqFilter().toArray(), null);
            ) {
                Set<Object> ids = new HashSet<>();
                for (Row d : ds.copy()) {
                    Object person = d.get("person");
                    ids.add(person);
                }

                QFilter qf = new QFilter("person", "in", ids);
                if (Objects.nonNull(queryEntity.getGroupQfiliter()))
                    qf.and(queryEntity.getGroupQfiliter());
                if (Objects.nonNull(queryEntity.getResourceQfiliter()))
                    qf.and(queryEntity.getResourceQfiliter());

                try (DataSet sources = QueryServiceHelper.queryDataSet("queryresource", "mpdm_resource"
                        , "id as resourcenumber,person as resourceperson,group",
                        qf.toArray(), null);

                ) {

                    // Member rows join on person, as in the task person pass.
                    res = ds.leftJoin(sources)
                            .on("person", "resourceperson")
                            .select(ds.getRowMeta().getFieldNames(), sources.getRowMeta().getFieldNames())
                            .finish();

                    res = res.filter("resourcenumber != 0 and resourcenumber != null");
                    // Same constant capacity of 1 as in the task person pass.
                    res = res.addField("1", "canuseqty");

                    resourceOpMap.putAll(convertDataSetToResourceMap(res.copy()));

                    Map<Object, List<DateOp>> personMap = convertDataSetToPersonMap(res.copy(), reportQueryParam);
                    Map<Object, int[]> personArray = convertPersonMapToArray(personMap, reportQueryParam);
                    Algo algo = Algo.create("personArray");
                    // The single-map overload is used, so the load column and the daily cells both
                    // come from the member count array.
                    res = createPersonPlanDataSet(personArray, queryDateOp.getAddDate(), queryDateOp.getLeaveDate(), algo, resourceOpMap);

                }
            }


        }

        return res;
    }

    /**
     * Builds the resourcenumber-to-ResourceOp lookup; for a repeated resourcenumber, the last row
     * wins. A missing canuseqty reaches createPersonPlanDataSet, which skips that resource.
     */
    private Map<Object, ResourceOp> convertDataSetToResourceMap(DataSet ds) {
        Map<Object, ResourceOp> res = new HashMap<>();

        for (Row d : ds) {
            Object reourcenumber = d.get("resourcenumber");
            Object group = d.get("group");
            Integer canuseqty = d.getInteger("canuseqty");
            res.put(reourcenumber, new ResourceOp(reourcenumber, group, canuseqty));
        }

        return res;
    }


    /**
     * Builds the column layout from the range start: column 0 is resourcenumber, column 1 is load,
     * then two columns per day. A day's first column is named sun1, sun2… on Sundays, sat1, sat2…
     * on Saturdays, and k plus the yyyyMMdd date otherwise; the second column is always t plus the
     * date. Example: three days starting on a Friday give k and t of that Friday, then sat1 and t
     * of Saturday, then sun1 and t of Sunday. dayRange must be even and at least 2. The passed
     * calendar is advanced one day per pair.
     */
    public static RowMeta createPersonPlanRowMeta(Calendar calendar, int dayRange, SimpleDateFormat sdf) {
        String[] feildColumn = new String[dayRange];
        DataType[] dataTypes = new DataType[dayRange];
        feildColumn[0] = "resourcenumber";
        dataTypes[0] = DataType.LongType;
        feildColumn[1] = "load";
        dataTypes[1] = DataType.StringType;
        int sunIdx = 1;
        int satIdx = 1;
        for (int i = 2; i < dayRange; i++) {
            Date time = calendar.getTime();
            int week = calendar.get(Calendar.DAY_OF_WEEK);
            String sdftime = sdf.format(time);
            String fname;
            if (week == Calendar.SUNDAY) {
                fname = "sun" + sunIdx++;
            } else if (week == Calendar.SATURDAY) {
                fname = "sat" + satIdx++;
            } else {
                fname = "k" + sdftime;
            }
            feildColumn[i] = fname;
            dataTypes[i] = DataType.StringType;
            // Second column of the pair. Together with the loop's own i++, this advances two
            // columns per day.
            i++;
            feildColumn[i] = "t" + sdftime;
            dataTypes[i] = DataType.StringType;
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return RowMetaFactory.createRowMeta(feildColumn, dataTypes);
    }


    /**
     * Overload for when the same arrays serve as both the count and the capacity-use arrays.
     */
    public static DataSet createPersonPlanDataSet(Map<Object, int[]> personArray, Date startTime, Date endTime, Algo algo, Map<Object, ResourceOp> resourceOpMap) {
        return createPersonPlanDataSet(personArray, personArray, startTime, endTime, algo, resourceOpMap);
    }


    /**
     * Emits one row per key of personArray. For each day, the two cells hold the running sum of
     * personCanUseQtyArray up to that day, times 100, divided by canuseqty: once as a percent
     * string and once as a number. Column 1 is the sum of the running counts from personArray over
     * all days, times 100, divided by the day count. Each key needs an entry in resourceOpMap and
     * in personCanUseQtyArray, and each array needs at least as many slots as there are days.
     */
    public static DataSet createPersonPlanDataSet(Map<Object, int[]> personArray, Map<Object, int[]> personCanUseQtyArray, Date startTime, Date endTime, Algo algo, Map<Object, ResourceOp> resourceOpMap) {
        // Two columns per day plus resourcenumber and load; a 3-day range gives 8 columns.
        int dayRange = getDuration(startTime, endTime) * 2 + 2;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startTime);

        // The yyyyMMdd pattern supplies the date suffix of the k and t column names.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        // The calendar is advanced while the layout is built, so it is not reused afterwards.
        RowMeta rowMeta = createPersonPlanRowMeta(calendar, dayRange, sdf);


        DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(rowMeta);
        for (Map.Entry<Object, int[]> entry : personArray.entrySet()) {
            Object resourceNumber = entry.getKey();
            int[] value = entry.getValue();
            Object[] objects = new Object[dayRange];
            objects[0] = resourceNumber;
            int[] canUseQtyArrar = personCanUseQtyArray.get(resourceNumber);
            ResourceOp resourceOp = resourceOpMap.get(resourceNumber);
            Integer canuseqty = resourceOp.getCanuseqty();

            // Resources with no capacity are left out of the report entirely, which also keeps the
            // divisions below from dividing by zero.
            if (canuseqty == null || canuseqty.intValue() == 0) {
                continue;
            }
            int load = 0;
            int sumload = 0;
            int singleLoad = 0;
            // i steps by two (the loop plus the ++i below), so i/2-1 walks days 0, 1, 2… and reads
            // only the first duration slots. The extra last slot of each difference array is never
            // read.
            for (int i = 2; i < dayRange; i++) {
                // Running sums turn the difference arrays into per-day values. Example: with 3
                // days, a weighted array of [2,0,-2,0] and canuseqty 4, the days read 2, 2 and 0,
                // giving 50%, 50% and 0%.
                singleLoad += canUseQtyArrar[i / 2 - 1];
                load += value[i / 2 - 1];
                sumload += load;
                // Integer division truncates, so 2 of 3 shows 66%, not 67%.
                objects[i] = singleLoad * 100 / resourceOp.getCanuseqty() + "%";

                objects[++i] = singleLoad * 100 / resourceOp.getCanuseqty();

            }
            // sumload totals the per-day counts; counts of 1, 1 and 0 over 3 days give 2*100/3 =
            // 66%. canuseqty plays no part here, so the figure reads as the average number of
            // concurrent entries per day, in percent.
            int averageLoad = sumload * 100 / getDuration(startTime, endTime);
            objects[1] = averageLoad + "%";
            dataSetBuilder.append(objects);
        }


        return dataSetBuilder.build();

    }


    /**
     * Uses the same day mapping as convertPersonMapToArray, but each interval adds its demandqty
     * instead of 1, so prefix sums give the demanded quantity per day.
     */
    private Map<Object, int[]> convertGroupMapToArray(Map<Object, List<DateOp>> personMap, ReportQueryParam reportQueryParam) {
        DateOp queryDateOp = getQueryDateOp(reportQueryParam);
        // Range length in days. Arrays get one spare slot, at index duration, for intervals that
        // reach the range end.
        int duration = getDuration(queryDateOp.getAddDate(), queryDateOp.getLeaveDate());
        Map<Object, int[]> res = new HashMap<>(16);
        for (Map.Entry<Object, List<DateOp>> personEntry : personMap.entrySet()) {
            int[] tempt = new int[duration + 1];
            List<DateOp> value = personEntry.getValue();
            for (DateOp dateOp : value) {
                int demandqty = dateOp.getDemandqty();
                Date addDate = dateOp.getAddDate();
                // Intervals arrive already clipped to the range start, so begin is not negative.
                int begin = (int) ChronoUnit.DAYS.between(queryDateOp.getAddDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate(), addDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
                tempt[begin] += demandqty;

                Date leaveDate = dateOp.getLeaveDate();
                // end counts days from the clipped leave date to the range end, and getDuration
                // makes it at least 1. The decrement at duration - end + 1 therefore stops the
                // interval right after its leave day. Example: duration 5 and a leave date two
                // days before the range end give end 2 and a decrement at slot 4, so day 3 is the
                // last day counted.
                int end = getDuration(leaveDate, queryDateOp.getLeaveDate());
                if (end != 0) {
                    tempt[duration - end + 1] -= demandqty;
                } else {
                    tempt[duration - end] -= demandqty;
                }
            }
            res.put(personEntry.getKey(), tempt);
        }
        return res;
    }


    /**
     * Builds a difference array of assignment counts per resource: +1 at the interval's start slot
     * and -1 just after its leave day, so prefix sums give how many intervals cover each day.
     */
    private Map<Object, int[]> convertPersonMapToArray(Map<Object, List<DateOp>> personMap, ReportQueryParam reportQueryParam) {
        DateOp queryDateOp = getQueryDateOp(reportQueryParam);
        int duration = getDuration(queryDateOp.getAddDate(), queryDateOp.getLeaveDate());
        Map<Object, int[]> res = new HashMap<>(16);
        for (Map.Entry<Object, List<DateOp>> personEntry : personMap.entrySet()) {
            int[] tempt = new int[duration + 1];
            List<DateOp> value = personEntry.getValue();
            for (DateOp dateOp : value) {
                Date addDate = dateOp.getAddDate();
                int begin = (int) ChronoUnit.DAYS.between(queryDateOp.getAddDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate(), addDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
                // Intervals of the same resource that overlap on a day add up, so a count of 2
                // means two concurrent assignments.
                tempt[begin]++;

                Date leaveDate = dateOp.getLeaveDate();
                int end = getDuration(leaveDate, queryDateOp.getLeaveDate());
                if (end != 0) {
                    tempt[duration - end + 1]--;
                } else {
                    tempt[duration - end]--;
                }
            }
            res.put(personEntry.getKey(), tempt);
        }
        return res;
    }


    /**
     * Returns the whole calendar days between the two dates' local dates in the system default
     * time zone. A same-day pair returns 1, which keeps the array sizes and the load division
     * nonzero. The result is negative when endTime falls on an earlier day.
     */
    private static int getDuration(Date startTime, Date endTime) {
        long numOfDays = ChronoUnit.DAYS.between(
                startTime.toInstant()
                        .atZone(ZoneId.systemDefault()).toLocalDate(),
                endTime.toInstant()
                        .atZone(ZoneId.systemDefault()).toLocalDate()
        );
        int result = (int) numOfDays;
        if (result == 0) {
            result = 1;
        }
        return result;
    }


    /**
     * Groups the joined rows by resourcenumber into intervals that carry demandqty, each clipped
     * to the report range. A start before the range is moved to the range start, and an end after
     * the range is moved to the range end.
     */
    private Map<Object, List<DateOp>> convertDataSetToGroupMap(DataSet ds, ReportQueryParam reportQueryParam) {
        Map<Object, List<DateOp>> res = new HashMap<>(16);
        DateOp dateOp = getQueryDateOp(reportQueryParam);
        Date addTeamDate = dateOp.getAddDate();
        Date leaveTeamDate = dateOp.getLeaveDate();
        List<DateOp> dateOps = null;
        for (Row d : ds) {
            Object resourcenumber = d.get("resourcenumber");

            if (res.containsKey(resourcenumber)) {
                dateOps = res.get(resourcenumber);
            } else {
                dateOps = new ArrayList<>();
                res.put(resourcenumber, dateOps);
            }
            Date addDate = d.getDate("addteamdata");
            Date leaveDate = d.getDate("leaveteamdata");
            // Clipping to the range keeps the array indexes derived from these dates inside the
            // report days.
            if (addTeamDate.after(addDate))
                addDate = addTeamDate;
            if (leaveTeamDate.before(leaveDate))
                leaveDate = leaveTeamDate;


            // The getInteger result is unboxed into the int constructor parameter.
            DateOp tempt = new DateOp(addDate, leaveDate, d.getInteger("demandqty"));
            dateOps.add(tempt);
        }

        return res;
    }

    /**
     * Same grouping and clipping as convertDataSetToGroupMap, but the intervals keep demandqty 0
     * because only their count is used.
     */
    private Map<Object, List<DateOp>> convertDataSetToPersonMap(DataSet ds, ReportQueryParam reportQueryParam) {

        Map<Object, List<DateOp>> res = new HashMap<>(16);
        DateOp dateOp = getQueryDateOp(reportQueryParam);
        Date addTeamDate = dateOp.getAddDate();
        Date leaveTeamDate = dateOp.getLeaveDate();
        for (Row d : ds) {
            Object resourcenumber = d.get("resourcenumber");
            List<DateOp> dateOps = null;
            if (res.containsKey(resourcenumber)) {
                dateOps = res.get(resourcenumber);
            } else {
                dateOps = new ArrayList<>();
                res.put(resourcenumber, dateOps);
            }
            Date addDate = d.getDate("addteamdata");
            Date leaveDate = d.getDate("leaveteamdata");

            if (addTeamDate.after(addDate))
                addDate = addTeamDate;
            if (leaveTeamDate.before(leaveDate))
                leaveDate = leaveTeamDate;

            DateOp tempt = new DateOp(addDate, leaveDate);
            dateOps.add(tempt);
        }
        return res;
    }

    /**
     * Reads the duration filter's first two items as the range start and end. An empty or absent
     * list leaves both at the current time, and a non-empty list must hold at least two items.
     */
    private DateOp getQueryDateOp(ReportQueryParam reportQueryParam) {
        DateOp res = new DateOp(new Date(), new Date());

        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<FilterItemInfo> durations = filterInfo.getFilterItems("duration");
        if (CollectionUtils.isEmpty(durations)) return res;
        Date startTime = durations.get(0).getDate();
        Date endTime = durations.get(1).getDate();
        res.setAddDate(startTime);
        res.setLeaveDate(endTime);

        return res;
    }

    /**
     * Per-resource attributes for the report rows; category holds the resource's group, and
     * canuseqty is its capacity, the divisor of the daily percentages.
     */
    class ResourceOp {
        private Object resourcenumber;
        private Object category;
        private Integer canuseqty;


        public ResourceOp(Object resourcenumber, Object category, Integer canuseqty) {
            this.resourcenumber = resourcenumber;
            this.category = category;
            this.canuseqty = canuseqty;
        }

        public ResourceOp(Object resourcenumber, Object category) {
            this.resourcenumber = resourcenumber;
            this.category = category;
        }

        public Object getResourcenumber() {
            return resourcenumber;
        }

        public void setResourcenumber(Object resourcenumber) {
            this.resourcenumber = resourcenumber;
        }

        public Object getCategory() {
            return category;
        }

        public void setCategory(Object category) {
            this.category = category;
        }

        public Integer getCanuseqty() {
            return canuseqty;
        }

        public void setCanuseqty(Integer canuseqty) {
            this.canuseqty = canuseqty;
        }
    }

    /**
     * An [add, leave] date pair with an optional demanded quantity. dates[0] is the start and
     * dates[1] the end; the single-date setters write into the current array, so an array passed
     * to setDates is changed by them.
     */
    class DateOp {
        private Date[] dates = new Date[2];
        private int demandqty = 0;

        public DateOp() {
        }

        public DateOp(Date addDate, Date leaveDate) {
            dates[0] = addDate;
            dates[1] = leaveDate;
        }

        public DateOp(Date addDate, Date leaveDate, int demandqty) {
            dates[0] = addDate;
            dates[1] = leaveDate;
            this.demandqty = demandqty;
        }


        public int getDemandqty() {
            return demandqty;
        }

        public void setDemandqty(int demandqty) {
            this.demandqty = demandqty;
        }

        public Date[] getDates() {
            return dates;
        }

        public void setDates(Date[] dates) {
            this.dates = dates;
        }

        public Date getLeaveDate() {
            return dates[1];
        }

        public Date getAddDate() {
            return dates[0];
        }

        public void setAddDate(Date addDate) {
            this.dates[0] = addDate;
        }

        public void setLeaveDate(Date leaveDate) {
            this.dates[1] = leaveDate;
        }
    }

    /**
     * Translates the filter panel into a QueryEntity. resourcetype picks one of three fixed group
     * ids as the group filter. Type A targets project team members, and any other type targets
     * task human, human group and equipment entries. Both paths keep only entries whose interval
     * overlaps the duration range, and selected resource ids narrow the entries to the people,
     * groups or equipment those resources point to.
     */
    public QueryEntity createQeuryParam(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        QueryEntity queryEntity = new QueryEntity();
        String type = filterInfo.getString("type");
        List<FilterItemInfo> durations = filterInfo.getFilterItems("duration");
        List<FilterItemInfo> resourceIds = filterInfo.getFilterItems("resource.id");
        FilterItemInfo resourcetype = filterInfo.getFilterItem("resourcetype");
        // Without a resourcetype the group filter stays null, and query then skips it.
        if (!Objects.isNull(resourcetype)) {
            String reType = resourcetype.getString();
            if (StringUtils.equals(reType, "A")) {
                // These three group ids are the same ones used below to sort selected resources
                // into persons, equipment and human resource groups.
                queryEntity.setGroupQfiliter(new QFilter("group", "=", 2216810681590708224L));
            } else if (StringUtils.equals(reType, "B")) {
                queryEntity.setGroupQfiliter(new QFilter("group", "=", 2216145859190504448L));
            } else {
                queryEntity.setGroupQfiliter(new QFilter("group", "=", 2218335321538482176L));
            }
        }


        if (StringUtils.equals("A", type)) {


            queryEntity.setEntity("pmpd_projectteam");

            QFilter qf = new QFilter("entryentity.subentryentity.enterprisehmresposys",
                    "is not null", "");
            qf.and(new QFilter("entryentity.subentryentity.enterprisehmresposys", "!=", 0));
            qf.and(new QFilter("billstatus", "=", "C"));
            // An entry is kept when it starts before the range end and ends on or after the range
            // start, which is the interval-overlap test.
            DateOp rangeOp = getQueryDateOp(reportQueryParam);

            QFilter dateNotNull = new QFilter("entryentity.subentryentity.addteamdata", "is not null", "");
            dateNotNull.and(new QFilter("entryentity.subentryentity.leaveteamdata", "is not null", ""));
            qf.and(dateNotNull);
            QFilter beginQf = new QFilter("entryentity.subentryentity.addteamdata",
                    "<", rangeOp.getLeaveDate());


            QFilter endQf = new QFilter("entryentity.subentryentity.leaveteamdata", ">=", rangeOp.getAddDate());

            qf.and((beginQf.and(endQf)));
            // Resource ids may arrive as a list or as a single Long; other value types are
            // ignored.
            if (!Objects.isNull(resourceIds) && !resourceIds.isEmpty()) {
                List<Object> ids = new ArrayList<>(16);
                for (FilterItemInfo resourceId : resourceIds) {
                    Object value = resourceId.getValue();
                    if (value instanceof List) {
                        ids.addAll((List<?>) value);
                    } else if (value instanceof Long) {
                        ids.add(value);
                    }
                }
                // Resources are mapped to their person ids because project team entries reference
                // people, not resources.
                Set<Object> sourceIds = new HashSet<>(16);
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryresource", "mpdm_resource",
                        "id,person", new QFilter[]{new QFilter("id", "in", ids)}, "")) {
                    for (Row d : ds) {
                        sourceIds.add(d.get("person"));
                    }
                }
                QFilter resourceQf = new QFilter("entryentity.subentryentity.enterprisehmresposys",
                        "in", sourceIds);
                qf.and(resourceQf);
            }


            queryEntity.setqFilter(qf);
        } else {
            // This path reads durations.get(0) and get(1) without a check, so it needs a duration
            // filter with both ends.
            queryEntity.setEntity("pmts_task");
            // Human entries: hstype A with a user, both demand dates set and overlapping the
            // range, task status C and release status 1.
            QFilter humQf = new QFilter("hmresourcesentity.hstype", "=", "A");
            humQf.and(new QFilter("hmresourcesentity.hsusersys", "is not null", null));
            humQf.and(new QFilter("hmresourcesentity.hsusersys", "!=", 0));
            humQf.and(new QFilter("hmresourcesentity.demandbegdate", "is not null", null));
            humQf.and(new QFilter("hmresourcesentity.demandendate", "is not null", null));
            humQf.and(new QFilter("hmresourcesentity.demandbegdate", "<", durations.get(1).getDate()));
            humQf.and(new QFilter("hmresourcesentity.demandendate", ">=", durations.get(0).getDate()));
            humQf.and(new QFilter("status", "=", "C"));
            humQf.and(new QFilter("releasestatus", "=", "1"));
            queryEntity.setHumanQfilter(humQf);

            // Human group entries: the same conditions, applied to hstype C entries that name a
            // resource group.
            QFilter humGroupQf = new QFilter("hmresourcesentity.hstype", "=", "C");
            humGroupQf.and(new QFilter("hmresourcesentity.manresourcegroup", "is not null", null));
            humGroupQf.and(new QFilter("hmresourcesentity.manresourcegroup", "!=", 0));
            humGroupQf.and(new QFilter("hmresourcesentity.demandbegdate", "is not null", null));
            humGroupQf.and(new QFilter("hmresourcesentity.demandendate", "is not null", null));
            humGroupQf.and(new QFilter("hmresourcesentity.demandbegdate", "<", durations.get(1).getDate()));
            humGroupQf.and(new QFilter("hmresourcesentity.demandendate", ">=", durations.get(0).getDate()));
            humGroupQf.and(new QFilter("status", "=", "C"));
            humGroupQf.and(new QFilter("releasestatus", "=", "1"));
            queryEntity.setHumanGroupQfilter(humGroupQf);

            // Equipment entries: the same overlap and status conditions, using the equipment
            // entry's own date fields.
            QFilter eqQf = new QFilter("equipmententry.demandbegindate", "is not null", null);
            eqQf.and(new QFilter("equipmententry.demandenddate", "is not null", null));
            eqQf.and(new QFilter("equipmententry.demandbegindate", "<", durations.get(1).getDate()));
            eqQf.and(new QFilter("equipmententry.demandenddate", ">=", durations.get(0).getDate()));
            eqQf.and(new QFilter("equipmententry.equipmentnum", "is not null", null));
            eqQf.and(new QFilter("equipmententry.equipmentnum", "!=", 0));
            eqQf.and(new QFilter("status", "=", "C"));
            eqQf.and(new QFilter("releasestatus", "=", "1"));
            queryEntity.setEquipQfilter(eqQf);
            if (!Objects.isNull(resourceIds) && !resourceIds.isEmpty()) {
                List<Object> ids = new ArrayList<>(16);
                List<Object> personIds = new ArrayList<>(16);
                List<Object> groupIds = new ArrayList<>(16);
                List<Object> equipments = new ArrayList<>(16);
                for (FilterItemInfo resourceId : resourceIds) {
                    Object value = resourceId.getValue();
                    if (value instanceof List) {
                        ids.addAll((List<?>) value);
                    } else if (value instanceof Long) {
                        ids.add(value);
                    }
                }
                // Also applied to every mpdm_resource lookup in query, so only the selected
                // resources appear in the report.
                queryEntity.setResourceQfiliter(new QFilter("id", "in", ids));


                // Each selected resource is sorted by its group into the person, equipment or
                // personresource id it points to, so each pass's source filter keeps only entries
                // for those.
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryresource", "mpdm_resource",
                        "id,group,person,equipment,personresource", new QFilter[]{new QFilter("id", "in", ids)}, "")) {
                    for (Row d : ds) {
                        Object group = d.get("group");
                        if (Objects.equals(group, 2216810681590708224L)) {
                            personIds.add(d.get("person"));
                        } else if (Objects.equals(group, 2216145859190504448L)) {
                            equipments.add(d.get("equipment"));
                        } else if (Objects.equals(group, 2218335321538482176L)) {
                            groupIds.add(d.get("personresource"));
                        }

                    }
                }
                // An empty list adds no condition, so a pass whose resource kind was not selected
                // still reads all its entries; the resource filter on the later join then drops
                // them.
                if (!personIds.isEmpty()){
                    queryEntity.getHumanQfilter().and(new QFilter("hmresourcesentity.hsusersys", "in", personIds));
                }
                if (!equipments.isEmpty()){
                    queryEntity.getEquipQfilter().and(new QFilter("equipmententry.equipmentnum", "in", equipments));
                }
                if (!groupIds.isEmpty()){
                    queryEntity.getHumanGroupQfilter().and(new QFilter("hmresourcesentity.manresourcegroup", "in", groupIds));
                }


            }

        }

        return queryEntity;
    }

    /**
     * Holds the query plan built by createQeuryParam. It carries the entity name, qFilter for the
     * project team path, the three task filters for the task path, and the resource and group
     * filters applied to every mpdm_resource lookup. The resource and group filters stay null when
     * not set.
     */
    class QueryEntity {
        private String entity;
        private QFilter qFilter;
        private String selectfield;

        private QFilter humanQfilter;
        private QFilter equipQfilter;

        private QFilter humanGroupQfilter;

        private QFilter resourceQfiliter;

        private QFilter groupQfiliter;

        public QFilter getGroupQfiliter() {
            return groupQfiliter;
        }

        public void setGroupQfiliter(QFilter groupQfiliter) {
            this.groupQfiliter = groupQfiliter;
        }

        public QFilter getResourceQfiliter() {
            return resourceQfiliter;
        }

        public void setResourceQfiliter(QFilter resourceQfiliter) {
            this.resourceQfiliter = resourceQfiliter;
        }

        public QueryEntity() {
        }

        public QFilter getHumanQfilter() {
            return humanQfilter;
        }

        public void setHumanQfilter(QFilter humanQfilter) {
            this.humanQfilter = humanQfilter;
        }

        public QFilter getEquipQfilter() {
            return equipQfilter;
        }

        public void setEquipQfilter(QFilter equipQfilter) {
            this.equipQfilter = equipQfilter;
        }

        public QFilter getHumanGroupQfilter() {
            return humanGroupQfilter;
        }

        public void setHumanGroupQfilter(QFilter humanGroupQfilter) {
            this.humanGroupQfilter = humanGroupQfilter;
        }

        public QueryEntity(String entity, QFilter qFilter, String selectfield) {
            this.entity = entity;
            this.qFilter = qFilter;
            this.selectfield = selectfield;
        }

        public String getEntity() {
            return entity;
        }

        public void setEntity(String entity) {
            this.entity = entity;
        }

        public QFilter getqFilter() {
            return qFilter;
        }

        public void setqFilter(QFilter qFilter) {
            this.qFilter = qFilter;
        }

        public String getSelectfield() {
            return selectfield;
        }

        public void setSelectfield(String selectfield) {
            this.selectfield = selectfield;
        }

    }


}
