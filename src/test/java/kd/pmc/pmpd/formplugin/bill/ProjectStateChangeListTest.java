/*
 * Tests check which state operations on the project list are followed by a refresh. The after
 * helper plays one operation and returns only the transcript lines it added. ongoing_s and PASS_S
 * are each expected to be followed by a refresh, and unaudit is not. The host is not seeded.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class ProjectStateChangeListTest {

    private static List<String> after(Host host, FormView list, String operation) {
        // Records the transcript size before playing, so the sublist holds only the lines from
        // this operation.
        int from = host.transcript().size();
        host.play(list, "{operation: '" + operation + "'}");
        return host.transcript().subList(from, host.transcript().size());
    }

    @Test
    public void stateOperationsRefreshTheList() {
        Host host = new Host();
        FormView list = host.open("pmpd_project_list", "{}");
        assertEquals(List.of("operation ongoing_s", "operation refresh"), after(host, list, "ongoing_s"));
        assertEquals(List.of("operation PASS_S", "operation refresh"), after(host, list, "PASS_S"));
        assertEquals(List.of("operation unaudit"), after(host, list, "unaudit"));
    }
}
