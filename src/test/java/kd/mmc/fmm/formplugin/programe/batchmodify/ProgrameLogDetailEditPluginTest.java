/*
 * Checks how the batch-log detail form fills its content field from a stored log's content_tag,
 * opening the form on a seeded Host with the log id passed as the pkId parameter.
 */
package kd.mmc.fmm.formplugin.programe.batchmodify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class ProgrameLogDetailEditPluginTest {
    @Test
    public void contentShowsLabelsAndPairsInStoredOrder() {
        Host host = new Host().seed("{fmm_programebatchlog: [{id: 50, content_tag: '[\"批量修改物料\",{\"物料\":\"M1\",\"用量\":2},\"批次\"]'}]}");
        FormView view = host.open("fmm_batchlogdetail", "{params: {pkId: '50'}}");
        // The JSON array becomes text: each string label is followed by a blank line, and each
        // object becomes one tab-indented line of key：value pairs, each ended by a full-width
        // semicolon, in stored order.
        assertEquals("批量修改物料\n\n\t物料：M1；用量：2；\n批次\n\n", view.getModel().getValue("content"));
    }

    @Test
    public void plainTextIsShownRawAndAMissingLogLeavesTheField() {
        Host host = new Host().seed("{fmm_programebatchlog: [{id: 50, content_tag: '旧格式'}]}");
        assertEquals("旧格式", host.open("fmm_batchlogdetail", "{params: {pkId: '50'}}").getModel().getValue("content"));
        // Id 9 has no stored log, so content stays null rather than becoming empty text.
        assertNull(host.open("fmm_batchlogdetail", "{params: {pkId: '9'}}").getModel().getValue("content"));
    }
}
