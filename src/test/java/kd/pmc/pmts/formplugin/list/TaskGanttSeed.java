package kd.pmc.pmts.formplugin.list;

import com.alibaba.fastjson.JSON;

import standin.FormView;
import standin.Host;

/**
 * The master plan gantt's seed: WBS 1 of project 1 holds task 11 and milestone 12; user 7's data rule allows project 2 only,
 * and user 7 may modify tasks (not WBS) in org 1.
 */
public final class TaskGanttSeed {
    public static final String SEED = "{perm_grant: [{id: 1, user: 7, org: 1, app: 'pmts', entity: 'pmts_task', permitem: '4715e1f1000000ac'}],"
            + " bos_org: [{id: 1, number: 'O1'}], pmpd_project: [{id: 1, number: 'P1', name: 'Plant'}, {id: 2, number: 'P2', name: 'Mill'}],"
            + " bos_devportal_bizapp: [{id: 'FMM1', number: 'fmm'}],"
            + " perm_datarule: [{id: 1, user: 7, app: 'FMM1', entity: 'pmpd_project', permitem: '47150e89000000ac', field: 'id', value: 2}],"
            + " pmts_wbs: [{id: 1, number: 'W1', name: 'Frame', projectnum: 1, costobj: true}],"
            + " pmts_task: [{id: 11, number: 'T11', name: 'Weld', wbs: 1, projectnum: 1, scheduletype: '1', orderno: 1,"
            + "   planstartdate: '2026-12-01', planenddate: '2026-12-05'},"
            + "   {id: 12, number: 'T12', name: 'Handover', wbs: 1, projectnum: 1, scheduletype: '3', orderno: 2,"
            + "   planstartdate: '2026-12-06', planenddate: '2026-12-06'}]}";

    private TaskGanttSeed() {
    }

    /** The gantt page opened by user 7 in org 1, with the given rows selected (entity#id). */
    public static FormView open(Host host, String... rows) {
        FormView view = host.seed(SEED).open("pmts_task_masterplan", "{user: 7, org: 1}");
        host.play(view, "{custom: 'ganttap', event: 'select', args: " + JSON.toJSONString(rows) + "}");
        return view;
    }
}
