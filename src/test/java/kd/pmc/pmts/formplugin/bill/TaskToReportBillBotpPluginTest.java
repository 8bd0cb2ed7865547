/*
 * Pushes task 21 to pmts_taskreport with conversion rule r1, which maps activity quantity, unit
 * and start and runs TaskToReportBillBotpPlugin, then checks the work-hour rows produced. The push
 * is first played from the task list and checked on the transcript. It is then repeated directly
 * through ConvertServiceHelper so the target rows can be inspected.
 */
package kd.pmc.pmts.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import standin.FormView;
import standin.Host;

public class TaskToReportBillBotpPluginTest {
    private static final String DATA = "{pmts_task: [{id: 21, number: 'T21', activityentry: [{actqty: 1.5, actunit: {id: 10}},"
            + " {actqty: 2, actunit: {id: 9}, actestartdate: '2026-03-02'}, {actqty: 3, actunit: {id: 7}}, {actqty: 0, actunit: {id: 8}},"
            + " {actqty: 90, actunit: {id: 8}}]}],"
            + " botp_convertrule: [{id: 'r1', fieldmap: [{target: 'acthoursentry.actqty', source: 'activityentry.actqty'},"
            + " {target: 'acthoursentry.actunit', source: 'activityentry.actunit'},"
            + " {target: 'acthoursentry.actestartdate', source: 'activityentry.actestartdate'}],"
            + " plugins: ['kd.pmc.pmts.formplugin.bill.TaskToReportBillBotpPlugin']}]}";

    private static long minutes(DynamicObject row) {
        // Whole minutes between a row's start and end; the long division drops any remainder below
        // a minute.
        return (row.getDate("acteenddate").getTime() - row.getDate("actestartdate").getTime()) / 60000L;
    }

    @Test
    public void aPushedTaskReportsItsHoursEndingNow() {
        Host host = new Host().seed(DATA);
        FormView list = host.open("pmts_task_list", "{}");
        host.play(list, "{select: 'billlistap', rows: [21]}");
        // Taken before the push, so an end stamped during the push cannot be earlier than this.
        long before = new Date().getTime();
        host.play(list, "{push: 'pmts_taskreport', rule: 'r1'}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("pushed pmts_taskreport: ") && l.contains("actqty=1.5, actunit=actunit#10")));
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("pmts_task");
        args.setTargetEntityNumber("pmts_taskreport");
        args.setRuleId("r1");
        args.getSelectedRows().add(new ListSelectedRow(21L));
        // A second push of the same row with the same rule, whose result exposes the target bills.
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        DynamicObjectCollection rows = result.targets().get(0).getDynamicObjectCollection("acthoursentry");
        // 1.5 in unit 10 spans 90 minutes.
        assertEquals(90L, minutes(rows.get(0)));
        // The end is the moment of the push, and the start lies the computed span before it.
        assertEquals(true, rows.get(0).getDate("acteenddate").getTime() >= before);
        // 90 in unit 8 gives one whole minute.
        assertEquals(1L, minutes(rows.get(4)));
        // a row with its start, an unknown unit or no quantity keeps its times
        assertEquals("2026-03-02", String.format("%tF", rows.get(1).getDate("actestartdate")));
        assertNull(rows.get(1).getDate("acteenddate"));
        assertNull(rows.get(2).getDate("acteenddate"));
        assertNull(rows.get(3).getDate("actestartdate"));
    }
}
