package kd.pmc.pmts.business.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务时间简单计算：按后置任务分录（postpositiontaskentry）的任务关系推后后置任务的计划时间，检查前后置关系循环。
 * 任务关系：1 完成-开始，2 完成-完成，3 开始-开始，4 开始-完成
 */
public class SimpleTaskCaculateHelper {

    private static final String TASK = "pmts_task";

    private static final String POST_ENTRY = "postpositiontaskentry";

    private static final String POST_TASK = "postpositiontask";

    /**
     * 沿后置任务查找，回到任务自身时报错
     */
    public static void checkCycle(DynamicObject task) {
        checkCycle(task, task, new HashSet<>(16));
    }

    private static void checkCycle(DynamicObject task, DynamicObject start, Set<Long> visited) {
        for (DynamicObject entry : task.getDynamicObjectCollection(POST_ENTRY)) {
            DynamicObject post = entry.getDynamicObject(POST_TASK);
            if (post == null) {
                continue;
            }
            long postId = post.getLong("id");
            if (postId == start.getLong("id")) {
                throw new KDBizException(ResManager.loadKDString("任务“%s”的前置、后置任务形成循环，请检查。", "SimpleTaskCaculateHelper_0",
                        "mmc-fmm-business", start.getString("name")));
            }
            DynamicObject stored = visited.add(postId) ? BusinessDataServiceHelper.loadSingle(postId, TASK) : null;
            if (stored != null) {
                checkCycle(stored, start, visited);
            }
        }
    }

    /**
     * 按任务关系推后后置任务（工期不变）并保存，再依次计算其后置任务；已满足关系的后置任务不变
     */
    public static void caculateNewTask(DynamicObject task) {
        caculateNewTask(task, new HashSet<>(16));
    }

    private static void caculateNewTask(DynamicObject task, Set<Long> done) {
        Date start = task.getDate("planstartdate");
        Date end = task.getDate("planenddate");
        if (start == null || end == null || !done.add(task.getLong("id"))) {
            return;
        }
        for (DynamicObject entry : task.getDynamicObjectCollection(POST_ENTRY)) {
            DynamicObject post = entry.getDynamicObject(POST_TASK);
            post = post == null ? null : BusinessDataServiceHelper.loadSingle(post.getLong("id"), TASK);
            if (post == null || post.getDate("planstartdate") == null || post.getDate("planenddate") == null) {
                continue;
            }
            Date postStart = post.getDate("planstartdate");
            Date postEnd = post.getDate("planenddate");
            long shift;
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
            if (shift > 0) {
                post.set("planstartdate", new Date(postStart.getTime() + shift));
                post.set("planenddate", new Date(postEnd.getTime() + shift));
                SaveServiceHelper.save(new DynamicObject[] {post});
                caculateNewTask(post, done);
            }
        }
    }
}
