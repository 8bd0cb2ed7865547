/*
 * Shared fixture for the task gantt command tests: one seed string, plus helpers that open
 * pmts_task_gantt and pick bars and rows out of the gantt data the page caches. bar and row read
 * through TaskPreGanttSeed.bars and rows, so they only work on a view that has already been opened
 * and drawn.
 */
package kd.pmc.pmts.formplugin.gantt;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import standin.FormView;
import standin.Host;

/**
 * The task gantt's seed: project 1 (P1) with WBS 3 (no cost object); task 50 in two segments, needing user 70, followed
 * (finish to start) by milestone 51, the project's day one; task 52 released. User 7 may see tasks and modify tasks and WBS
 * in org 1, the gantt's org.
 */
public final class TaskGanttSeed {
    /**
     * Task 50 has segments 90 and 91 and two demands; the second demand (61) has no end date. Its
     * successor entry 80 points at 51, and 51's predecessor entry 81 points back at 50, both with
     * relation '1'. The perm_grant rows are for user 7 in org 1 on pmts_task and pmts_wbs.
     */
    public static final String SEED = "{perm_grant: [{id: 1, user: 7, org: 1, app: 'pmts', entity: 'pmts_task', permitem: '4715e1f1000000ac'},"
            + "   {id: 2, user: 7, org: 1, app: 'pmts', entity: 'pmts_wbs', permitem: '4715e1f1000000ac'},"
            + "   {id: 3, user: 7, org: 1, entity: 'pmts_task', permitem: '47150e89000000ac'}],"
            + " bos_org: [{id: 1, name: 'HQ'}], bos_org_structure: [{id: 11, org: {id: 1}, view: {id: 16}, isctrlunit: true, enable: true}],"
            + " pmpd_project: [{id: 1, number: 'P1', name: 'Plant', expstartdate: '2026-12-01', expfinshdate: '2026-12-31', planstarttime: '2026-12-02'}],"
            + " pmts_wbs: [{id: 3, number: 'W1', name: 'Build', projectnum: 1, costobj: false}],"
            + " bos_user: [{id: 70, number: 'U70', name: 'Zhang'}],"
            + " pmts_task: [{id: 50, number: 'T50', name: 'Assemble', projectnum: 1, wbs: 3, scheduletype: '1', importanttask: true,"
            + "   isspecial: true, planstartdate: '2026-12-01', planenddate: '2026-12-05', baseplanstartdate: '2026-12-01', baseplanenddate: '2026-12-04',"
            + "   subsectionentry: [{id: 90, subplanstartdate: '2026-12-01', subsubplanenddate: '2026-12-02', baseplanstartdate: '2026-12-01',"
            + "     baseplanenddate: '2026-12-02'}, {id: 91, subplanstartdate: '2026-12-04', subsubplanenddate: '2026-12-05',"
            + "     baseplanstartdate: '2026-12-03', baseplanenddate: '2026-12-04'}],"
            + "   hmresourcesentity: [{id: 60, hstype: 'A', hsusersys: 70, demandbegdate: '2026-12-02', demandendate: '2026-12-04'},"
            + "     {id: 61, hstype: 'A', hsusersys: 70, demandbegdate: '2026-12-05'}],"
            + "   postpositiontaskentry: [{id: 80, postpositiontask: 51, taskrelationtwo: '1'}]},"
            + "  {id: 51, number: 'T51', name: 'Test', projectnum: 1, wbs: 3, scheduletype: '3', isdayone: true,"
            + "   planstartdate: '2026-12-06', planenddate: '2026-12-06', prepositiontaskentry: [{id: 81, prepositiontask: 50, taskrelation: '1'}]},"
            + "  {id: 52, number: 'T52', name: 'Pack', projectnum: 1, wbs: 3, scheduletype: '1', releasestatus: '1',"
            + "   planstartdate: '2026-12-02', planenddate: '2026-12-04'}]}";

    /**
     * Static helpers only; the class is never instantiated.
     */
    private TaskGanttSeed() {
    }

    /** The task gantt of project 1 opened by user 7 in org 1. */
    public static FormView open(Host host) {
        return host.seed(SEED).open("pmts_task_gantt", "{user: 7, org: 1, filters: [['projectnum.id', '=', 1]]}");
    }

    /** The bar of a task's segment (entry id null for a whole bar) of a cross type. */
    public static GanttTaskModel bar(FormView view, String taskId, String segment, String crossType) {
        // Matches on object id, on sub entry id compared as strings (so a null segment matches a
        // null getTaskSubEntryId, since "null" equals "null"), and on cross type. Bars whose task
        // id starts with taskiduuid are skipped. The first match wins, and get() throws
        // NoSuchElementException when nothing matches.
        return TaskPreGanttSeed.bars(view).stream().filter(b -> b.getObjId().equals(taskId) && String.valueOf(b.getTaskSubEntryId()).equals(String.valueOf(segment))
                && crossType.equals(b.getCrossType()) && !b.getTaskId().startsWith("taskiduuid")).findFirst().get();
    }

    public static GanttRowDataModel row(FormView view, String entityFlag, String objId) {
        // Returns the first cached row with the given entity flag and object id, for example
        // pmts_wbs and 3; it throws when there is none.
        return TaskPreGanttSeed.rows(view).stream().filter(r -> r.getEntityFlag().equals(entityFlag) && r.getObjId().equals(objId)).findFirst().get();
    }

    public static String day(long time) {
        // Formats epoch milliseconds as yyyy-MM-dd in the JVM default time zone, for example
        // giving 2026-12-10 for task 52's start after a drag.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }
}
