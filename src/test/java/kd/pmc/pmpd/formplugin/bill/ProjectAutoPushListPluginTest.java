/*
 * Audits on the project list and compares the transcript lines added after the audit. A JSON
 * message with a non-empty autopush_result adds a tip naming that result, while plain text or an
 * empty result adds nothing after the operation line. Recording the transcript size first keeps
 * the lines from opening out of the comparison.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class ProjectAutoPushListPluginTest {

    @Test
    public void auditShowsTheWbsPushFailure() {
        Host host = new Host();
        FormView list = host.open("pmpd_project_list", "{}");
        int from = host.transcript().size();
        host.play(list, "{operation: 'audit', message: '{\"autopush_result\": \"no WBS template\"}'}");
        assertEquals(List.of("operation audit", "tip: 自动下推WBS失败“no WBS template”。"),
                host.transcript().subList(from, host.transcript().size()));
    }

    @Test
    public void unreadableOrEmptyResultsShowNothing() {
        Host host = new Host();
        FormView list = host.open("pmpd_project_list", "{}");
        int from = host.transcript().size();
        // Not JSON, so it adds no line, not even an error. The second message parses but its
        // result is empty.
        host.play(list, "{operation: 'audit', message: 'audited 3 projects'}");
        host.play(list, "{operation: 'audit', message: '{\"autopush_result\": \"\"}'}");
        assertEquals(List.of("operation audit", "operation audit"), host.transcript().subList(from, host.transcript().size()));
    }
}
