/*
 * Opens the publish form as user 7 over the gantt seed plus CHANGES and checks which unpublished
 * source-entry changes it lists and how it pairs before and after dates. It also checks how
 * publishing reacts when the changed entries have been deleted elsewhere. Each test reseeds the
 * host. deleteEntries edits the stored task-pre behind the open form, so the form's rows still
 * name the deleted entries when publish runs.
 */
package kd.pmc.pmts.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmc.pmts.formplugin.gantt.TaskPreGanttSeed;
import standin.FormView;
import standin.Host;

public class PmtsTaskPrePublishEditTest {
    /**
     * Beside the gantt seed, task-pre 6 holds user 7's unpublished changes: person Zhang moved (entry 601, its
     * before-dates in the "B" entry 603) and press added (602); user 8's change (604) is not user 7's.
     */
    private static final String CHANGES = "{bos_user: [{id: 8, name: 'Wang'}],"
            + " pmts_task_pre: [{id: 6, number: 'T51', name: 'Paint', projectnum: 1, srcid: 51,"
            + " sourceentryentity: ["
            + "  {id: 601, sourceentryid: 60, publishtype2: 'A', opuser2: 7, optype2: 'B', mpdmresourceid: 11, resourcetype: 'A',"
            + "   userid: 70, resourcedemandbegindate: '2026-12-03', resourcedemandenddate: '2026-12-06', sourcename: 'Zhang'},"
            + "  {id: 603, sourceentryid: 60, publishtype2: 'B', resourcedemandbegindate: '2026-12-02', resourcedemandenddate: '2026-12-05'},"
            + "  {id: 602, sourceentryid: 61, publishtype2: 'A', opuser2: 7, optype2: 'A', mpdmresourceid: 12, resourcetype: 'D',"
            + "   equipmentid: 5, resourcedemandbegindate: '2026-12-07', resourcedemandenddate: '2026-12-08', sourcename: 'Press'},"
            + "  {id: 604, sourceentryid: 62, publishtype2: 'A', opuser2: 8, sourcename: 'Other'}]}]}";

    private Host host;

    /**
     * The form is opened as user 7 in org 1 with a parent page id; host is kept for deleteEntries.
     */
    private FormView open() {
        host = new Host().seed(TaskPreGanttSeed.SEED).seed(CHANGES);
        return host.open("pmts_task_pre_publish", "{user: 7, org: 1, parent: 'pmts_task_pre_pc'}");
    }

    /** Another user deletes the source entries of task-pre 6 with the given ids. */
    private void deleteEntries(long... ids) {
        // Loads task-pre 6 from the store, removes the matching source entries and saves it back.
        DynamicObject taskPre = host.store().load("pmts_task_pre", 6L);
        for (long id : ids) {
            taskPre.getDynamicObjectCollection("sourceentryentity").removeIf(e -> e.getLong("id") == id);
        }
        host.store().save(taskPre);
    }

    @Test
    public void listsTheUsersChangesWithTheirDatesBefore() {
        FormView view = open();
        // Only 601 and 602 are listed: 603 is the 'B' copy holding 601's before-dates, and 604
        // belongs to user 8.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(601L, view.getModel().getValue("entryid", 0));
        // Row 0's before start comes from 603, which shares sourceentryid 60 with 601, and its
        // after end comes from 601.
        assertEquals("2026-12-02", String.format("%tF", view.getModel().getValue("startdatebefore", 0)));
        assertEquals("2026-12-06", String.format("%tF", view.getModel().getValue("enddateafter", 0)));
        assertEquals(70L, view.getModel().getValue("userid", 0));
        assertEquals("Paint", view.getModel().getValue("taskname", 0));
        // taskname and sourcetaskid are task-pre 6's name and srcid.
        assertEquals(51L, view.getModel().getValue("sourcetaskid", 0));
        // The added Press row has no 'B' copy, so it has no before date.
        assertNull(view.getModel().getValue("startdatebefore", 1));
        assertEquals(5L, view.getModel().getValue("equipmentid", 1));
    }

    @Test
    public void publishAsksAboutDeletedSourcesAndTellsTheGantt() {
        FormView view = open();
        // With one of the two listed entries deleted, publish asks a Yes/No question naming the
        // deleted resource.
        deleteEntries(602);
        host.play(view, "{operation: 'publish'}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("confirm [checkDeleteEntryInfo] YesNo") && l.contains("资源Press已被删除，请确认是否发布。")));
        // Remembers the transcript length so that the success message is looked for only after the
        // answer.
        int shown = host.transcript().size();
        host.play(view, "{confirm: 'checkDeleteEntryInfo', result: 'Yes'}");
        assertTrue(host.transcript().subList(shown, host.transcript().size()).contains("success: 发布成功。"));
    }

    @Test
    public void aFailedPublishIsNotToldAsASuccess() {
        FormView view = open();
        // The publish result is made to fail, and no success line may follow.
        host.play(view, "{operation: 'publish', message: 'locked', success: false}");
        assertTrue(host.transcript().stream().noneMatch(l -> l.contains("发布成功")));
    }

    @Test
    public void publishOfOnlyDeletedSourcesIsRefused() {
        FormView view = open();
        deleteEntries(601, 602);
        host.play(view, "{operation: 'publish'}");
        // Either order of the two names is accepted, since the test does not fix the order in
        // which they are joined.
        assertTrue(host.transcript().contains("error: 资源Zhang,Press已被删除。") || host.transcript().contains("error: 资源Press,Zhang已被删除。"));
        assertTrue(host.transcript().stream().noneMatch(l -> l.contains("发布成功")));
    }
}
