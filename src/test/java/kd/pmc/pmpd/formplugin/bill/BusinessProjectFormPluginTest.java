/*
 * Exercises the project form's business-project handling: setting isbusiproj draws a number from
 * code rule 1 into busiprojnumb and number, clearing it restores the formal number, and closing
 * unsaved gives the drawn number back. Further tests cover the flag's enabled state on stored
 * projects, the confirm step of the conversion operation, and the tip after a failed WBS push on
 * audit. The Host records prompts and messages in its transcript, and its store holds the rule's
 * serial counter.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class BusinessProjectFormPluginTest {
    /**
     * The rule puts 'SJ' before a four-digit serial that starts at 0, so the first draw is SJ0001.
     */
    private static final String RULE = "{bos_coderule: [{id: 1, number: '3YVA=Q9RUZXL', prefix: 'SJ', digits: 4, serial: 0}]}";
    /**
     * Project 1 is a stored business project, project 2 a formal one.
     */
    private static final String PROJECTS = "{pmpd_project: [{id: 1, number: 'SJ0009', isbusiproj: true}, {id: 2, number: 'F-2', isbusiproj: false}]}";

    /**
     * Types a formal number before setting the flag, so the flag change finds an existing number
     * to keep aside.
     */
    private static FormView newProject(Host host) {
        FormView view = host.open("pmpd_project", "{}");
        host.play(view, "{set: 'number', value: 'F-1'}");
        host.play(view, "{set: 'isbusiproj', value: true}");
        return view;
    }

    @Test
    public void businessFlagDrawsANumberAndGivesTheFormalOneBack() {
        Host host = new Host().seed(RULE);
        FormView view = newProject(host);
        assertEquals("SJ0001", view.getModel().getValue("busiprojnumb"));
        assertEquals("SJ0001", view.getModel().getValue("number"));
        host.play(view, "{set: 'isbusiproj', value: false}");
        assertNull(view.getModel().getValue("busiprojnumb"));
        assertEquals("F-1", view.getModel().getValue("number"));
        // Setting the flag again reuses SJ0001 rather than drawing SJ0002, which is why the serial
        // stays at 1.
        host.play(view, "{set: 'isbusiproj', value: true}");
        assertEquals("SJ0001", view.getModel().getValue("number"));
        assertEquals(1L, host.store().load("bos_coderule", 1L).getLong("serial"));
    }

    @Test
    public void earlierEditsStillAskToBeSavedAfterTheFlag() {
        Host host = new Host().seed(RULE);
        FormView view = newProject(host);
        host.play(view, "{close: true}");
        // The number was typed before the flag was set, and closing still raises the save prompt,
        // so flag handling did not drop those edits.
        assertTrue(host.transcript().stream().anyMatch(line -> line.startsWith("asks to save changes: ")));
    }

    @Test
    public void withoutCodeRuleTheNumberStays() {
        Host host = new Host();
        FormView view = newProject(host);
        // With no rule seeded, the flag only raises an error and the number keeps its typed value.
        assertTrue(host.transcript().contains("error: 无商机项目编码规则，请联系管理员。"));
        assertEquals("F-1", view.getModel().getValue("number"));
        host.play(view, "{set: 'isbusiproj', value: false}");
        assertEquals("F-1", view.getModel().getValue("number"));
    }

    @Test
    public void storedBusinessProjectKeepsItsFlag() {
        Host host = new Host().seed(PROJECTS);
        host.open("pmpd_project", "{pkId: 1}");
        host.open("pmpd_project", "{pkId: 2}");
        // The stored business project 1 gets the flag disabled, while formal project 2 keeps it
        // enabled.
        assertTrue(host.transcript().containsAll(List.of("enable isbusiproj = false", "enable isbusiproj = true")));
    }

    @Test
    public void conversionAsksEachTime() {
        Host host = new Host().seed(PROJECTS);
        FormView view = host.open("pmpd_project", "{pkId: 1}");
        // The first attempt is cancelled so that a Yes/No confirmation can be shown.
        host.play(view, "{operation: 'contoformalproj'}");
        assertTrue(host.transcript().containsAll(List.of("confirm [contoformalproj] YesNo: 您是否转为正式项目？", "operation contoformalproj cancelled")));
        // Answering Yes reruns the operation and reports success.
        host.play(view, "{confirm: 'contoformalproj', result: 'Yes'}");
        assertTrue(host.transcript().containsAll(List.of("operation contoformalproj", "success: 已转为正式项目，请注意项目号的变更。")));
        // The answer is not remembered: a new attempt is cancelled again for a fresh confirmation.
        host.play(view, "{operation: 'contoformalproj'}");
        assertEquals("operation contoformalproj cancelled", host.transcript().get(host.transcript().size() - 1));
    }

    @Test
    public void failedWbsPushAfterAuditIsShown() {
        Host host = new Host().seed(PROJECTS);
        FormView view = host.open("pmpd_project", "{pkId: 2}");
        // The audit's message is quoted inside the tip text.
        host.play(view, "{operation: 'audit', message: 'no WBS template'}");
        assertTrue(host.transcript().contains("tip: 自动下推WBS失败“no WBS template”。"));
    }

    @Test
    public void closingAnUnsavedProjectGivesItsNumberBack() {
        Host host = new Host().seed(RULE);
        FormView view = newProject(host);
        // Cancelling the close keeps SJ0001 held, so a second new project draws SJ0002.
        host.play(view, "{close: true, answer: 'Cancel'}");
        assertEquals("SJ0002", newProject(host).getModel().getValue("busiprojnumb"));
        // Closing for real gives SJ0001 back, the next draw reuses it, and the serial stays at 2.
        host.play(view, "{close: true}");
        FormView next = newProject(host);
        assertEquals("SJ0001", next.getModel().getValue("busiprojnumb"));
        assertEquals(2L, host.store().load("bos_coderule", 1L).getLong("serial"));
    }
}
