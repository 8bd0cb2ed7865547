/*
 * The to-do workbench's nodes: which records each node counts and lists for the current user.
 * Clues (pmps_clueget) wait for allocation (allotstatus A, created by the user) or for the
 * follower's confirmation (allotstatus B). Opportunities (pmps_bismanage) wait for processing
 * (billstatus A, followed by the user) or for review (billstatus B). WBS (pmts_wbs) and tasks
 * (pmts_task, by taskstatus A/B/C) are those the user is responsible for.
 */
package kd.pmc.pmts.business.workbench;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class MyToDoBusinessHelper {

    /**
     * 节点对应的过滤条件；未知节点返回空列表。
     */
    public static List<QFilter> getQFilterList(String nodeKey) {
        long userId = RequestContext.get().getCurrUserId();
        List<QFilter> filters = new ArrayList<>();
        switch (nodeKey) {
            case "clue_pending_allocation":
                filters.add(new QFilter("creator", QCP.equals, userId));
                filters.add(new QFilter("allotstatus", QCP.equals, "A"));
                break;
            case "clue_pending_confirmation":
                filters.add(new QFilter("follower", QCP.equals, userId));
                filters.add(new QFilter("allotstatus", QCP.equals, "B"));
                break;
            case "opportunity_pending_proce":
                filters.add(new QFilter("follower", QCP.equals, userId));
                filters.add(new QFilter("billstatus", QCP.equals, "A"));
                break;
            case "opportunity_pending_revie":
                filters.add(new QFilter("billstatus", QCP.equals, "B"));
                break;
            case "my_wbs":
                filters.add(new QFilter("responspersonsys", QCP.equals, userId));
                break;
            case "task_not_started":
            case "task_in_progress":
            case "task_completed":
                filters.add(new QFilter("responspersonsys", QCP.equals, userId));
                filters.add(new QFilter("taskstatus", QCP.equals, taskStatus(nodeKey)));
                break;
            default:
                break;
        }
        return filters;
    }

    /**
     * 节点统计的实体。
     */
    public static String getQueryName(String nodeKey) {
        if (nodeKey.startsWith("clue_")) {
            return "pmps_clueget";
        }
        if (nodeKey.startsWith("opportunity_")) {
            return "pmps_bismanage";
        }
        return "my_wbs".equals(nodeKey) ? "pmts_wbs" : "pmts_task";
    }

    /** 任务状态：未开始A、进行中B、已完成C */
    private static String taskStatus(String nodeKey) {
        switch (nodeKey) {
            case "task_not_started":
                return "A";
            case "task_in_progress":
                return "B";
            default:
                return "C";
        }
    }
}
