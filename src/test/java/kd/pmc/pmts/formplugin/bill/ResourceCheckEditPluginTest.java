/*
 * Checks the resource check form opened for task 50: it lists the task's person and equipment
 * demand rows that lack a begin or an end date, and it writes dates entered there back to the
 * task. Each test calls open(), which gives the form a new Host and a new store. The test then
 * plays user actions on the returned view. It reads results from the view's model, from the Host
 * transcript of tips, or from the task reloaded through dates(). Saving selected rows with
 * savedata and checking all rows with confirm are tested separately.
 */
package kd.pmc.pmts.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class ResourceCheckEditPluginTest {
    /** Task 50: person 70 (row 60) and press 6 (row 62) lack demand dates, press 5 (row 61) has them. */
    private static final String SEED = "{bos_user: [{id: 70, number: 'U70', name: 'Zhang'}],"
            + " mpdm_equipment: [{id: 5, number: 'E5', name: 'Lathe'}, {id: 6, number: 'E6', name: 'Press'}],"
            + " pmts_task: [{id: 50, number: 'T50', name: 'Assemble', planstartdate: '2026-12-01', planenddate: '2026-12-20',"
            + "   hmresourcesentity: [{id: 60, hsusersys: 70}],"
            + "   equipmententry: [{id: 61, equipmentnum: 5, demandbegindate: '2026-12-02', demandenddate: '2026-12-04'},"
            + "     {id: 62, equipmentnum: 6, demandenddate: '2026-12-09'}]}]}";

    /**
     * Set by open(); dates() and the transcript checks read this Host, so each test must call
     * open() first.
     */
    private Host host;

    private FormView open() {
        // A new Host per call keeps one test's saved dates out of the next test.
        host = new Host().seed(SEED);
        // The taskids parameter limits the check to the demands of task 50.
        return host.open("pmts_resourcecheck", "{params: {taskids: [50]}}");
    }

    /** The demand dates of a row of task 50 in the store. */
    private String dates(String entry, int row, String begin, String end) {
        // The row is a position in the stored entry collection, not an entry id: in
        // equipmententry, position 1 is the press row with id 62.
        DynamicObject demand = host.store().load("pmts_task", 50L).getDynamicObjectCollection(entry).get(row);
        // %tF prints yyyy-MM-dd; a missing date prints as null, so a string compare also catches a
        // date that was never written.
        return String.format("%tF %tF", demand.getDate(begin), demand.getDate(end));
    }

    @Test
    public void rowsAreTheDemandsWithoutDates() {
        FormView view = open();
        // Press 5 has both dates, so only person row 60 and press row 62 are listed, with the
        // person first.
        assertEquals(2, view.getModel().getEntryRowCount("resexceptionentry"));
        assertEquals("bos_user", view.getModel().getValue("type", 0));
        assertEquals("Zhang", view.getModel().getValue("resourcename", 0));
        // tasknumber holds the task's id 50, not its number 'T50'.
        assertEquals(50L, view.getModel().getValue("tasknumber", 0));
        assertEquals("mpdm_equipment", view.getModel().getValue("type", 1));
        // entryid keeps the id of the source demand row so that a save can find it again.
        assertEquals(62L, view.getModel().getValue("entryid", 1));
    }

    @Test
    public void savingARowWritesItsDatesToItsTable() {
        FormView view = open();
        // savedata acts on the selected list rows; here only the press row is selected.
        host.play(view, "{select: 'resexceptionentry', rows: [1]}");
        // The 10th falls after the press row's seeded end on the 9th, so this save must be refused
        // with the tip that the begin date must precede the end date.
        host.play(view, "{set: 'demandbegindate', value: '2026-12-10', row: 1}");
        host.play(view, "{operation: 'savedata'}");
        assertTrue(host.transcript().contains("tip: 需求开始日期须早于需求结束日期。"));
        // The 7th precedes the 9th, so this second save goes through.
        host.play(view, "{set: 'demandbegindate', value: '2026-12-07', row: 1}");
        host.play(view, "{operation: 'savedata'}");
        // Only the begin date came from the form; the end date is the seeded 9th.
        assertEquals("2026-12-07 2026-12-09", dates("equipmententry", 1, "demandbegindate", "demandenddate"));
    }

    @Test
    public void aRowWithoutDatesIsRefused() {
        FormView view = open();
        // Row 0 is the person row, which has neither date, so a single save raises both tips.
        host.play(view, "{select: 'resexceptionentry', rows: [0]}");
        host.play(view, "{operation: 'savedata'}");
        assertTrue(host.transcript().contains("tip: 请填入需求开始日期。"));
        assertTrue(host.transcript().contains("tip: 请填入需求结束日期。"));
    }

    @Test
    public void confirmChecksEveryRowThenWritesThemAll() {
        FormView view = open();
        // confirm checks every row before it writes anything, and it reports rows counted from 1.
        host.play(view, "{operation: 'confirm'}");
        // Both rows lack a begin date, but only row 1 (the person) lacks an end date, so the two
        // tips list different rows.
        assertTrue(host.transcript().contains("tip: 资源异常清单第1，2行分录请填入需求开始日期。"));
        assertTrue(host.transcript().contains("tip: 资源异常清单第1行分录请填入需求结束日期。"));
        // the task's plan dates
        host.play(view, "{select: 'resexceptionentry', rows: [0]}");
        // querybytask fills the selected row from the task's plan dates: end on the 20th.
        host.play(view, "{operation: 'querybytask'}");
        assertEquals("2026-12-20", String.format("%tF", view.getModel().getValue("demandenddate", 0)));
        // The press row has its end on the 9th and still needs a begin date; the 5th is earlier,
        // so confirm can now pass.
        host.play(view, "{set: 'demandbegindate', value: '2026-12-05', row: 1}");
        host.play(view, "{operation: 'confirm'}");
        // Person demand rows use the field names demandbegdate and demandendate, which differ from
        // the equipment field names.
        assertEquals("2026-12-01 2026-12-20", dates("hmresourcesentity", 0, "demandbegdate", "demandendate"));
        assertEquals("2026-12-05 2026-12-09", dates("equipmententry", 1, "demandbegindate", "demandenddate"));
        // Press 5 was never listed, so its seeded dates stay as they were.
        assertEquals("2026-12-02 2026-12-04", dates("equipmententry", 0, "demandbegindate", "demandenddate"));
        // the check finds no demands without dates any more
        assertEquals(0, host.open("pmts_resourcecheck", "{params: {taskids: [50]}}").getModel().getEntryRowCount("resexceptionentry"));
    }
}
