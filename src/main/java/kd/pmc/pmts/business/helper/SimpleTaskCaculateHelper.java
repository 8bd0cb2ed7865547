/*
 * Keeps the plan dates of tasks consistent with the successor links stored in each task's
 * successor entry. checkCycle walks successors depth-first, loading each one by id, and throws a
 * business exception if the walk comes back to the starting task. caculateNewTask moves each
 * successor later by just enough to satisfy its relation code, keeping the successor's duration,
 * then saves it and repeats from that successor. updateReleationTask copies a task's predecessor
 * entry into the successor entries of its old and new predecessors. updateDateByDayOne moves a
 * task to the project's day-one date and then pushes its successors.
 */
package kd.pmc.pmts.business.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务时间简单计算：按后置任务分录（postpositiontaskentry）的任务关系推后后置任务的计划时间，检查前后置关系循环，
 * 同步前置任务的后置分录，无前置任务时从项目第一天开始。
 * 任务关系：1 完成-开始，2 完成-完成，3 开始-开始，4 开始-完成
 */
public class SimpleTaskCaculateHelper {

    private static final String TASK = "pmts_task";

    /**
     * Each row of this entry holds the successor task reference in postpositiontask and the
     * relation code (1 to 4) in taskrelationtwo.
     */
    private static final String POST_ENTRY = "postpositiontaskentry";

    private static final String POST_TASK = "postpositiontask";

    /**
     * 沿后置任务查找，回到任务自身时报错
     */
    public static void checkCycle(DynamicObject task) {
        // The visited set starts empty and never holds the start task, so a return to the start is
        // caught by comparing ids, not by the set.
        checkCycle(task, task, new HashSet<>(16));
    }

    private static void checkCycle(DynamicObject task, DynamicObject start, Set<Long> visited) {
        for (DynamicObject entry : task.getDynamicObjectCollection(POST_ENTRY)) {
            DynamicObject post = entry.getDynamicObject(POST_TASK);
            if (post == null) {
                continue;
            }
            long postId = post.getLong("id");
            // Only loops that pass back through the start task raise the error; a loop among later
            // successors that never reaches the start is cut off by the visited set and ends
            // without error.
            if (postId == start.getLong("id")) {
                throw new KDBizException(ResManager.loadKDString("任务“%s”的前置、后置任务形成循环，请检查。", "SimpleTaskCaculateHelper_0",
                        "mmc-fmm-business", start.getString("name")));
            }
            // visited.add returns false for an id already seen, so each successor is loaded and
            // descended into at most once per check; the descent uses the record loaded by id, not
            // the entry's reference.
            DynamicObject stored = visited.add(postId) ? BusinessDataServiceHelper.loadSingle(postId, TASK) : null;
            if (stored != null) {
                checkCycle(stored, start, visited);
            }
        }
    }

    /**
     * 按任务关系推后后置任务（工期不变）并保存，再依次计算其后置任务；已满足关系的后置任务不变，其后置任务照样计算
     */
    public static void caculateNewTask(DynamicObject task) {
        caculateNewTask(task, new HashSet<>(16));
    }

    private static void caculateNewTask(DynamicObject task, Set<Long> done) {
        Date start = task.getDate("planstartdate");
        Date end = task.getDate("planenddate");
        // done holds the ids on the current recursion path, so a task met again on its own path
        // returns at once and a loop cannot recurse forever; a task missing either plan date stops
        // the walk at that point.
        if (start == null || end == null || !done.add(task.getLong("id"))) {
            return;
        }
        for (DynamicObject entry : task.getDynamicObjectCollection(POST_ENTRY)) {
            DynamicObject post = entry.getDynamicObject(POST_TASK);
            // The successor is reloaded by id so that its current stored dates and its own
            // successor entry are used.
            post = post == null ? null : BusinessDataServiceHelper.loadSingle(post.getLong("id"), TASK);
            if (post == null || post.getDate("planstartdate") == null || post.getDate("planenddate") == null) {
                continue;
            }
            Date postStart = post.getDate("planstartdate");
            Date postEnd = post.getDate("planenddate");
            long shift;
            // Example for relation 1 (finish-start): the task ends on day 10 and the successor
            // starts on day 8, so shift is 2 days and the successor moves to start on day 10. A
            // null relation becomes "null" and falls to the default, which means no shift.
            switch (String.valueOf(entry.getString("taskrelationtwo"))) {
                case "1":
                    shift = end.getTime() - postStart.getTime();
                    break;
                case "2":
                    shift = end.getTime() - postEnd.getTime();
                    break;
                case "3":
                    shift = start.getTime() - postStart.getTime();
                    break;
                case "4":
                    shift = start.getTime() - postEnd.getTime();
                    break;
                default:
                    shift = 0L;
                    break;
            }
            // Only a positive shift moves the successor, so a successor that already meets the
            // relation is never pulled earlier; its own successors are still walked on the next
            // line.
            if (shift > 0) {
                post.set("planstartdate", new Date(postStart.getTime() + shift));
                post.set("planenddate", new Date(postEnd.getTime() + shift));
                SaveServiceHelper.save(new DynamicObject[] {post});
            }
            caculateNewTask(post, done);
        }
        // Removing the id on exit makes done a path set, so a task reached through two
        // predecessors is handled on each path and can be pushed further by the later one.
        done.remove(task.getLong("id"));
    }

    /**
     * 前置任务分录改动后，同步各前置任务的后置任务分录：不再是前置的去掉本任务，新的前置加上本任务（关系同前置分录）
     */
    public static void updateReleationTask(DynamicObject task, DynamicObject before) {
        // The union of current and previous predecessor ids covers added, kept and removed
        // predecessors alike.
        Map<Long, DynamicObject> now = preEntries(task);
        Set<Long> changed = new HashSet<>(now.keySet());
        changed.addAll(preEntries(before).keySet());
        for (Long preId : changed) {
            DynamicObject pre = BusinessDataServiceHelper.loadSingle(preId, TASK);
            if (pre == null) {
                continue;
            }
            DynamicObjectCollection posts = pre.getDynamicObjectCollection(POST_ENTRY);
            // Any existing row pointing at this task is removed first, so a kept predecessor ends
            // up with exactly one row and a removed one ends up with none.
            posts.removeIf(entry -> entry.getDynamicObject(POST_TASK) != null
                    && entry.getDynamicObject(POST_TASK).getLong("id") == task.getLong("id"));
            DynamicObject preEntry = now.get(preId);
            if (preEntry != null) {
                DynamicObject post = posts.addNew();
                post.set(POST_TASK, task);
                // The relation code is copied from the predecessor-side field taskrelation into
                // the successor-side field taskrelationtwo.
                post.set("taskrelationtwo", preEntry.get("taskrelation"));
            }
            SaveServiceHelper.save(new DynamicObject[] {pre});
        }
    }

    private static Map<Long, DynamicObject> preEntries(DynamicObject task) {
        // LinkedHashMap keeps entry order; if two rows name the same predecessor, the later row
        // wins.
        Map<Long, DynamicObject> entries = new LinkedHashMap<>(16);
        for (DynamicObject entry : task.getDynamicObjectCollection("prepositiontaskentry")) {
            DynamicObject pre = entry.getDynamicObject("prepositiontask");
            if (pre != null) {
                entries.put(pre.getLong("id"), entry);
            }
        }
        return entries;
    }

    /**
     * 没有前置任务的任务从项目第一天（isdayone 任务的计划开始时间）开始，工期不变，保存后再推后其后置任务
     */
    public static void updateDateByDayOne(DynamicObject task) {
        DynamicObject project = task.getDynamicObject("projectnum");
        Date dayOne = project == null ? null : PmtsTaskValueHelper.queryDayOneDate(project.getLong("id"), task.getLong("version"));
        Date start = task.getDate("planstartdate");
        Date end = task.getDate("planenddate");
        // The day-one task itself is left where it is, and nothing happens when the project, the
        // day-one date or either plan date is missing.
        if (dayOne == null || start == null || end == null || task.getBoolean("isdayone")) {
            return;
        }
        task.set("planstartdate", dayOne);
        // Duration is kept: a task running from the 3rd to the 7th, with day one on the 1st,
        // becomes the 1st to the 5th.
        task.set("planenddate", new Date(dayOne.getTime() + end.getTime() - start.getTime()));
        SaveServiceHelper.save(new DynamicObject[] {task});
        caculateNewTask(task);
    }
}
