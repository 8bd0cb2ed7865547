/*
 * Checks the progress form that runs a batch change over recipes and reports back to the form that
 * opened it. Tests either reach it from the range form by entering a process row and confirming
 * the change, or open it directly. When opened directly with change type 'Z', the run does nothing
 * and polling stays at 0%. Each poll of progressbarap is logged with its percentage and text.
 * Closing the form consults page-cache keys such as opexception and opProgressStop.
 */
package kd.mmc.fmm.formplugin.programe.batchmodify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class ProgrameBatchProgessBarFormPluginTest {
    /**
     * Holds one enabled recipe, 11, with one process row numbered 10.
     */
    private static final String DATA = "{fmm_programe: [{id: 11, number: 'P1', enable: '1', entryentity: [{id: 101, processno: '10',"
            + " validate: '2026-01-01', invalidate: '2099-01-01'}]}]}";

    /** A progress form whose run does nothing: its change type is none of the known ones. */
    private static FormView idle(Host host) {
        // The parent fmm_batchlogdetail gives the failure test a form to read the handed-back
        // exception from.
        return host.open("fmm_programebatchprogess", "{parent: 'fmm_batchlogdetail', params: {bomidArr: [11], changetype: 'Z'}}");
    }

    @Test
    public void finishedRunShowsDoneThenClosesAndReports() {
        Host host = new Host().seed(DATA);
        FormView range = host.open("fmm_batchprogramerange", "{params: {programeIdList: [11], changeOrg: 1, changetype: 'A',"
                + " entryModifyFileds: [], groupModifyFileds: [], effectiveDate: '2026-12-01 00:00:00'}}");
        // Adds one process row with a stage description and process number 20, selects recipe 11,
        // and confirms the change, which opens the progress form at 0/1.
        host.play(range, "{operation: 'add_pro'}");
        host.play(range, "{set: 'prostatgedesc', row: 0, value: '焊接'}");
        host.play(range, "{set: 'processno', row: 0, value: '20'}");
        host.play(range, "{select: 'billlistap', rows: [11]}");
        host.play(range, "{click: 'btn_change'}");
        host.play(range, "{confirm: 'confirm', result: 'Yes'}");
        assertTrue(host.transcript().contains("text lblprogress = 处理进度：0/1。"));
        // The first poll reports 99% and 1/1. The second poll closes the progress form, and the
        // range form reports 1 success and 0 failures and leaves an empty opexception.
        host.play(range, "{form: 'fmm_programebatchprogess', progress: 'progressbarap'}");
        assertTrue(host.transcript().contains("progress progressbarap polled: 99% 完成"));
        assertTrue(host.transcript().contains("text lblprogress = 处理进度：1/1。"));
        host.play(range, "{form: 'fmm_programebatchprogess', progress: 'progressbarap'}");
        assertTrue(host.transcript().contains("close fmm_programebatchprogess"));
        assertTrue(host.transcript().contains("message box None: 变更已完成，成功1条，失败0条。\r\n"));
        assertEquals("", range.getPageCache().get("opexception"));
    }

    @Test
    public void nothingStartsWithoutRecipes() {
        Host host = new Host();
        // With an empty bomidArr, the poll reports 0% not started and no transcript line ends in
        // "started".
        FormView view = host.open("fmm_programebatchprogess", "{params: {bomidArr: []}}");
        host.play(view, "{progress: 'progressbarap'}");
        assertTrue(host.transcript().contains("progress progressbarap polled: 0% 未开始"));
        assertTrue(host.transcript().stream().noneMatch(l -> l.endsWith("started")));
    }

    @Test
    public void leavingAnUnfinishedRunIsAskedAndStopsIt() {
        Host host = new Host().seed(DATA);
        FormView view = idle(host);
        host.play(view, "{progress: 'progressbarap'}");
        assertTrue(host.transcript().contains("progress progressbarap polled: 0% 进行中。"));
        // Closing an unfinished run is cancelled and asks checkContinue. Answering No stores "0"
        // in opProgressStop and keeps the run going.
        host.play(view, "{close: true}");
        assertTrue(host.transcript().contains("close fmm_programebatchprogess cancelled"));
        host.play(view, "{confirm: 'checkContinue', result: 'No'}");
        assertEquals("0", view.getPageCache().get("opProgressStop"));
        host.play(view, "{close: true}");
        // Answering Yes stops the run, so the next poll reports it cancelled and the label says
        // the task was terminated. The following close then goes through and is the last
        // transcript line.
        host.play(view, "{confirm: 'checkContinue', result: 'Yes'}");
        host.play(view, "{progress: 'progressbarap'}");
        assertTrue(host.transcript().contains("progress progressbarap polled: 0% 已取消执行。"));
        assertTrue(host.transcript().contains("text lblprogress = 当前任务已终止。"));
        host.play(view, "{close: true}");
        assertTrue(host.transcript().get(host.transcript().size() - 1).equals("close fmm_programebatchprogess"));
    }

    @Test
    public void failedRunShowsTheExceptionAndHandsItToTheParent() {
        Host host = new Host().seed(DATA);
        FormView view = idle(host);
        // Seeding opexception makes the poll show the exception text, and the close copies that
        // text into the parent form's page cache.
        view.getPageCache().put("opexception", "未查到产品配方信息。");
        host.play(view, "{progress: 'progressbarap'}");
        assertTrue(host.transcript().contains("progress progressbarap polled: 0% 出现异常：未查到产品配方信息。"));
        host.play(view, "{close: true}");
        assertEquals("未查到产品配方信息。", host.last("fmm_batchlogdetail").getPageCache().get("opexception"));
    }
}
