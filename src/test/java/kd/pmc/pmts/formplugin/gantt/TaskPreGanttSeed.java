/*
 * Fixture for the task pre-plan gantt pages: one seed string, an opener for user 7 in org 1, and
 * readers of the row and bar lists that the gantt keeps in GanttBigObjectCache under the page id.
 * TaskGanttSeed's bar and row helpers use the same readers.
 */
package kd.pmc.pmts.formplugin.gantt;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import standin.FormView;
import standin.Host;

/** The task pre-plan gantt's seed: user 7 may open it, one task-pre (5) of project 1 needs person 11 and press 12. */
public final class TaskPreGanttSeed {
    /**
     * Task-pre 5 comes from task 50 through srcid and has two demands. Entry 501 is for person
     * resource 11 from 12-02 to 12-05, and 502 is for equipment resource 12 (equipment 5, two
     * usable) from 12-06 to 12-09. The app parameter row sets keyresmanage on for org 1, and
     * project 2 has no task-pre.
     */
    public static final String SEED = "{perm_grant: [{id: 1, user: 7, org: 1, app: 'pmts', entity: 'pmts_task', permitem: '47150e89000000ac'}],"
            + " bos_org_structure: [{id: 1, org: 1}],"
            + " bos_appparameter: [{id: 1, appid: '25UOO50T1AI2', org: 1, keyresmanage: true}],"
            + " pmpd_project: [{id: 1, number: 'P1', name: 'Plant'}, {id: 2, number: 'P2', name: 'Idle'}],"
            + " mpdm_resource: [{id: 11, number: 'R11', name: 'Zhang', group: {id: 1, number: 'manperson'}, person: 70},"
            + "   {id: 12, number: 'R12', name: 'Press', group: {id: 3, number: 'equipment'}, equipment: {id: 5, canuseqty: 2}}],"
            + " bos_user: [{id: 70, name: 'Zhang'}, {id: 7, name: 'Li'}], mpdm_equipment: [{id: 5, number: 'E5'}],"
            + " pmts_task: [{id: 50, number: 'T50', name: 'Assemble', planstartdate: '2026-12-01', planenddate: '2026-12-20',"
            + "   hmresourcesentity: [{id: 60, hstype: 'A', hsusersys: 70}], equipmententry: [{id: 61, equipmentnum: 5}]}],"
            + " pmts_task_pre: [{id: 5, number: 'T50', name: 'Assemble', projectnum: 1, srcid: 50, status: 'C', keyresourcedemand: true,"
            + "   planstartdate: '2026-12-01', planenddate: '2026-12-20', sourceentryentity: ["
            + "   {id: 501, mpdmresourceid: 11, resourcetype: 'A', userid: 70, resourcedemandqty: 1, resourcedemandbegindate: '2026-12-02',"
            + "     resourcedemandenddate: '2026-12-05', publishtype2: 'A'},"
            + "   {id: 502, mpdmresourceid: 12, resourcetype: 'D', equipmentid: 5, resourcedemandqty: 1, resourcedemandbegindate: '2026-12-06',"
            + "     resourcedemandenddate: '2026-12-09', publishtype2: 'A'}]}]}";

    /**
     * Static helpers only; the class is never instantiated.
     */
    private TaskPreGanttSeed() {
    }

    /** The gantt page opened by user 7 on the seed. */
    public static FormView open(Host host, String formId) {
        // The same user and org are used for every form id passed in.
        return host.seed(SEED).open(formId, "{user: 7, org: 1}");
    }

    @SuppressWarnings("unchecked")
    public static List<GanttRowDataModel> rows(FormView view) {
        // Reads the page's dataList entry; the unchecked cast assumes that key holds row models.
        return (List<GanttRowDataModel>) GanttBigObjectCache.get(view.getPageId(), "dataList");
    }

    @SuppressWarnings("unchecked")
    public static List<GanttTaskModel> bars(FormView view) {
        // Reads the page's taskDataList entry, the bars that callers filter by task entry id or
        // object id.
        return (List<GanttTaskModel>) GanttBigObjectCache.get(view.getPageId(), "taskDataList");
    }
}
