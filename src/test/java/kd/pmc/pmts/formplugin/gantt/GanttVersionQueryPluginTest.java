/*
 * Runs the pmts_ganttversionquery report over fixed tasks and renders each row as task number,
 * version label and milestone flag. Tasks with no version form the current plan, labelled 当前版本,
 * and tasks with a version carry that version's name. In the expected lists, rows are ordered by
 * task number, with the current plan before a version for the same number. Task 34 belongs to
 * project 71 and is absent from every result.
 */
package kd.pmc.pmts.formplugin.gantt;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.ReportView;

public class GanttVersionQueryPluginTest {
    private static final String DATA = "{bos_org: [{id: 1}], pmpd_project: [{id: 70}, {id: 71}],"
            + " mpdm_gantt_version_task: [{id: 5, name: 'V1'}, {id: 6, name: 'V2'}],"
            + " pmts_task: [{id: 31, number: 'T0002', name: 'B', createorg: 1, projectnum: 70, scheduletype: '3'},"
            + "  {id: 32, number: 'T0001', name: 'A', createorg: 1, projectnum: 70, version: 5, scheduletype: '1'},"
            + "  {id: 33, number: 'T0001', name: 'A', createorg: 1, projectnum: 70, scheduletype: '1'},"
            + "  {id: 35, number: 'T0001', name: 'A', createorg: 1, projectnum: 70, version: 6, scheduletype: '1'},"
            + "  {id: 34, number: 'T0009', name: 'Z', createorg: 1, projectnum: 71, scheduletype: '1'}]}";

    private static List<String> query(String filter) {
        ReportView view = (ReportView) new Host().seed(DATA).open("pmts_ganttversionquery", "{}");
        List<DynamicObject> rows = view.query(JSON.parseObject(filter));
        // ismilestone is 1 for task 31, the one with scheduletype '3', and 0 for the tasks of type
        // '1'.
        return rows.stream().map(r -> r.get("taskno") + " " + r.get("version") + " " + r.get("ismilestone")).collect(Collectors.toList());
    }

    @Test
    public void versionAndCurrentPlanOfTheProjectSideBySide() {
        // Version 5 brings in task 32 as V1, and the current-plan flag brings in tasks 33 and 31;
        // task 35 of version 6 is left out.
        assertEquals(List.of("T0001 当前版本 0", "T0001 V1 0", "T0002 当前版本 1"),
                query("{org: 1, pprojectnum: 70, versionone: 5, iscurrentversion: true}"));
    }

    @Test
    public void twoVersionsWithoutTheCurrentPlan() {
        // Versions 5 and 6 give tasks 32 and 35, and the unversioned tasks 31 and 33 stay out.
        assertEquals(List.of("T0001 V1 0", "T0001 V2 0"), query("{org: 1, pprojectnum: 70, versionone: 5, versiontwo: 6, iscurrentversion: false}"));
    }

    @Test
    public void scheduleTypeNarrowsTheRows() {
        // With schedule type '3', only task 31 is left.
        assertEquals(List.of("T0002 当前版本 1"), query("{org: 1, pprojectnum: 70, pscheduletype: '3', iscurrentversion: false}"));
    }
}
