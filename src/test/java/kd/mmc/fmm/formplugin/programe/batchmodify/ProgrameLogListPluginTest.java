/*
 * Exercises the batch-log list: the batchbomlogs parameter limits the rows through an id-in
 * filter, and double-clicks on two columns open other forms. Each test seeds the shared DATA and
 * reads the Host transcript, which records refreshes, filters and shown forms as text lines.
 */
package kd.mmc.fmm.formplugin.programe.batchmodify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class ProgrameLogListPluginTest {
    /**
     * Log 50 has detail rows for programme 1, which exists, and programme 7, which does not; log
     * 51 has no content and no detail rows.
     */
    private static final String DATA = "{fmm_programe: [{id: 1, number: 'P1'}],"
            + " fmm_programebatchlog: [{id: 50, content_tag: '[\"批量新增工序\",{\"工序号\":\"10\",\"说明\":null}]',"
            + " logdetailentry: [{id: 500, programeid: 1}, {id: 501, programeid: 7}]}, {id: 51}]}";

    @Test
    public void listShowsOnlyTheGivenLogs() {
        Host host = new Host().seed(DATA);
        // Log 52 is seeded afterwards on the same Host, so the filter is checked against three
        // stored logs, of which 51 must drop out.
        host.seed("{fmm_programebatchlog: [{id: 52}]}").open("fmm_programebatchlog_list", "{params: {batchbomlogs: [50, 52]}}");
        assertTrue(host.transcript().contains("list billlistap refreshed where [id in [50, 52]]"));
        assertTrue(host.transcript().contains("list rows [50, 52] where [id in [50, 52]]"));
        // A plain string instead of a list gives no filter, so all three rows show.
        host.open("fmm_programebatchlog_list", "{params: {batchbomlogs: '50'}}");
        assertTrue("logs not given as a list leave the list whole", host.transcript().contains("list rows [50, 51, 52]"));
    }

    @Test
    public void programmeNumberOpensTheStillExistingRecipe() {
        Host host = new Host().seed(DATA);
        FormView list = host.open("fmm_programebatchlog_list", "{params: {batchbomlogs: [50]}}");
        // Row [50, 500] addresses detail entry 500 of log 50, whose programeid 1 matches a stored
        // programme.
        host.play(list, "{dblclick: 'programeumber', row: [50, 500]}");
        assertTrue(host.transcript().contains("show form fmm_programe EDIT Modal pkId 1 params {pkId=1}"));
        host.play(list, "{dblclick: 'programeumber', row: [50, 501]}");
        host.play(list, "{dblclick: 'programeumber', row: 51}");
        // Detail 501 points at the missing programme 7 and log 51 has no detail rows, so only the
        // first double-click opens a form.
        assertEquals(1, host.transcript().stream().filter(l -> l.startsWith("show form")).count());
    }

    @Test
    public void showContentOpensTheLogDetail() {
        Host host = new Host().seed(DATA);
        FormView list = host.open("fmm_programebatchlog_list", "{params: {batchbomlogs: [50]}}");
        host.play(list, "{dblclick: 'showcontent', row: 50}");
        assertTrue(host.transcript().contains("show form fmm_batchlogdetail VIEW Modal pkId 50 params {pkId=50}"));
        // A null value in a pair drops the colon and keeps only the key, as with the second key
        // here.
        assertEquals("批量新增工序\n\n\t工序号：10；说明；\n", host.last("fmm_batchlogdetail").getModel().getValue("content"));
    }
}
