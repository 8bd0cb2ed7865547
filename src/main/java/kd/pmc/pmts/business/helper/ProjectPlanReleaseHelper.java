/*
 * 项目计划发布：发布时记下计划版本（mpdm_gantt_version_task）及其任务快照，并将任务标记为已发布；
 * 取消发布时删除该版本及其快照，任务恢复为未发布。
 */
package kd.pmc.pmts.business.helper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProjectPlanReleaseHelper {

    /** 计划类型 → 版本类型；键 0 为项目计划发布的版本类型 */
    public static final Map<Long, String> PLANTYPE_VERSIONTYPE;

    /** 任务快照带到版本中的字段 */
    private static final String[] TASK_FIELDS = {"number", "name", "projectnum", "plantype", "scheduletype", "wbs", "createorg",
            "planstartdate", "planenddate", "responsorg", "responspersonsys", "projectstage", "planarea", "trade"};

    static {
        Map<Long, String> map = new HashMap<>(4);
        // Only key 0 is mapped, so the getOrDefault in release yields A for every plan type.
        map.put(0L, "A");
        // Wrapped as unmodifiable so callers can read the mapping but not change it.
        PLANTYPE_VERSIONTYPE = Collections.unmodifiableMap(map);
    }

    /**
     * 发布：新建版本（编码、名称取自版本名称对话框的返回），把 dataIds 中的任务复制为该版本的快照，并将任务标记为已发布。
     */
    public static void release(Map<String, Object> dialogData, long projectId, long planTypeId, Set<Long> dataIds, String filterStr) {
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject("mpdm_gantt_version_task");
        version.set("number", dialogData.get("number"));
        version.set("name", dialogData.get("name"));
        version.set("projectnum", BusinessDataServiceHelper.loadSingle(projectId, "pmpd_project"));
        // A plan type of 0 means none, so the version's plantype stays empty.
        version.set("plantype", planTypeId == 0L ? null : BusinessDataServiceHelper.loadSingle(planTypeId, "pmbd_plantype"));
        // Falls back to the key-0 type when the plan type has no entry of its own.
        version.set("versiontype", PLANTYPE_VERSIONTYPE.getOrDefault(planTypeId, PLANTYPE_VERSIONTYPE.get(0L)));
        version.set("createtime", new Date());
        // The version is saved first so the snapshots can refer to it.
        SaveServiceHelper.save(new DynamicObject[]{version});

        // Loads id, releasestatus and the snapshot fields. Ids with no task are dropped, so
        // snapshots match loaded tasks one to one.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("pmts_task", "id,releasestatus," + String.join(",", TASK_FIELDS), new QFilter[]{new QFilter("id", "in", dataIds)});
        DynamicObject[] snapshots = new DynamicObject[tasks.length];
        for (int i = 0; i < tasks.length; i++) {
            snapshots[i] = BusinessDataServiceHelper.newDynamicObject("pmts_task");
            for (String field : TASK_FIELDS) {
                // Each snapshot is a new pmts_task with the copied fields and a version reference.
                // The live tasks carry no version, which is how unRelease tells them apart.
                snapshots[i].set(field, tasks[i].get(field));
            }
            snapshots[i].set("version", version);
            // Only the live task is marked released; snapshots keep no releasestatus set here.
            tasks[i].set("releasestatus", "1");
        }
        // Live tasks are saved before their snapshots, one save call per array.
        SaveServiceHelper.save(tasks);
        SaveServiceHelper.save(snapshots);
    }

    /**
     * 取消发布：删除版本及其任务快照，项目当前版本的已发布任务恢复为未发布。
     */
    public static void unRelease(Object versionPk) {
        DynamicObject version = BusinessDataServiceHelper.loadSingle(versionPk, "mpdm_gantt_version_task");
        // An unknown version id changes nothing.
        if (version == null) {
            return;
        }
        // Current tasks are those with no version or version 0; snapshots carry a version and are
        // excluded.
        QFilter current = new QFilter("version", "is null", null).or("version", "=", 0L);
        // The reset covers every released current task of the version's project, not only the
        // tasks copied into this version.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("pmts_task", "id,releasestatus", new QFilter[]{
                new QFilter("projectnum", "=", version.getDynamicObject("projectnum").getPkValue()), current,
                new QFilter("releasestatus", "=", "1")});
        for (DynamicObject task : tasks) {
            task.set("releasestatus", "0");
        }
        SaveServiceHelper.save(tasks);
        // Snapshot tasks are deleted before the version record they point at.
        DeleteServiceHelper.delete("pmts_task", new QFilter[]{new QFilter("version", "=", versionPk)});
        DeleteServiceHelper.delete("mpdm_gantt_version_task", new QFilter[]{new QFilter("id", "=", versionPk)});
    }
}
