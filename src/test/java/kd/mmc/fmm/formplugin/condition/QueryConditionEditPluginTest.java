/*
 * Checks how a BOM or route form filters its entry rows by a query condition and date, and
 * remembers the condition per user in fmm_bom_memorycard. On opening, a saved bill in status C
 * takes the user's card: condition A shows all rows and hides the date, C filters by the chosen
 * date, and D by the current date. Unaudit shows every row, a successful audit reapplies the card,
 * and closing writes the condition back, creating a card when none exists.
 */
package kd.mmc.fmm.formplugin.condition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Host;

public class QueryConditionEditPluginTest {
    /**
     * Bill 1 is saved in status C with three rows of validity ranges: row 11 ends just before row
     * 12 begins, and row 13 spans both. Bill 2 is in status A. The string leaves the seed open so
     * that CARD or a brace can close it.
     */
    private static final String BOM = "{bos_org: [{id: 1}], pdm_mftbom: [{id: 1, status: 'C', createorg: 1, querycondition: 'A', entry: ["
            + "{id: 11, entryvaliddate: '2026-01-01', entryinvaliddate: '2026-06-30'},"
            + " {id: 12, entryvaliddate: '2026-07-01', entryinvaliddate: '2099-12-31'},"
            + " {id: 13, entryvaliddate: '2020-01-01', entryinvaliddate: '2099-12-31'}]}, {id: 2, status: 'A', entry: [{id: 21}]}]";
    /**
     * User 9's card for pdm_mftbom; %s takes the condition, and its query date falls inside rows
     * 11 and 13 but before row 12 starts.
     */
    private static final String CARD = ", fmm_bom_memorycard: [{id: 5, userid: 9, mftbomid: 0, entitytype: 'pdm_mftbom', querycondition: '%s', querydate: '2026-03-01'}]}";

    /**
     * Lists row ids in model order, which is the order the assertions compare.
     */
    private static List<Object> rows(FormView view, String entry) {
        return ((DynamicObjectCollection) view.getModel().getValue(entry)).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static FormView bom(Host host) {
        return host.open("pdm_mftbom", "{user: 9, pkId: 1}");
    }

    /**
     * C with the card's date keeps rows 11 and 13 and shows the date field.
     */
    @Test
    public void theRememberedConditionIsRestoredOnOpen() {
        Host host = new Host().seed(BOM + String.format(CARD, "C"));
        FormView view = bom(host);
        assertEquals("C", view.getModel().getValue("querycondition"));
        assertEquals(true, view.visible("querydate"));
        assertEquals(List.of(11L, 13L), rows(view, "entry"));
    }

    @Test
    public void aCardForAllRowsClearsTheDateAndTodayFiltersByToday() {
        Host host = new Host().seed(BOM + String.format(CARD, "A"));
        FormView all = bom(host);
        // Condition A clears the card's date and hides the field, so all three rows stay.
        assertNull(all.getModel().getValue("querydate"));
        assertEquals(false, all.visible("querydate"));
        assertEquals(List.of(11L, 12L, 13L), rows(all, "entry"));

        Host today = new Host().seed(BOM + String.format(CARD, "D"));
        // Condition D fills in the date on its own.
        assertNotNull(bom(today).getModel().getValue("querydate"));
    }

    @Test
    public void onlyASavedBillInStatusCIsFiltered() {
        Host host = new Host().seed(BOM + String.format(CARD, "C"));
        FormView view = host.open("pdm_mftbom", "{user: 9, pkId: 2}");
        // Bill 2 is in status A, so the card is ignored and its row stays.
        assertEquals(null, view.getModel().getValue("querycondition"));
        assertEquals(List.of(21L), rows(view, "entry"));
    }

    @Test
    public void theConditionAndTheDateFilterTheRows() {
        Host host = new Host().seed(BOM + "}");
        FormView view = bom(host);
        host.play(view, "{set: 'querycondition', value: 'C'}");
        assertEquals("no date yet: every row", List.of(11L, 12L, 13L), rows(view, "entry"));
        // The first date chosen equals row 12's valid date, which comes after row 11 ends.
        host.play(view, "{set: 'querydate', value: '2026-07-01'}");
        assertEquals("a row counts from its valid date", List.of(12L, 13L), rows(view, "entry"));
        host.play(view, "{set: 'querydate', value: '2026-08-01'}");
        assertEquals(List.of(12L, 13L), rows(view, "entry"));
        // Clearing the date puts the previous value back.
        host.play(view, "{set: 'querydate', value: null}");
        assertEquals("clearing puts the old date back", "2026-08-01", String.format("%tF", view.getModel().getValue("querydate")));
        host.play(view, "{set: 'querycondition', value: 'A'}");
        assertEquals(false, view.visible("querydate"));
        assertEquals(List.of(11L, 12L, 13L), rows(view, "entry"));
        // D filters by the current date, which here leaves rows 12 and 13.
        host.play(view, "{set: 'querycondition', value: 'D'}");
        assertEquals(List.of(12L, 13L), rows(view, "entry"));
    }

    @Test
    public void aRowWithoutValidityDatesStopsTheFilter() {
        Host host = new Host().seed("{pdm_mftbom: [{id: 1, status: 'C', entry: [{id: 11, entryvaliddate: '2026-01-01'}]}]}");
        FormView view = bom(host);
        host.play(view, "{set: 'querycondition', value: 'D'}");
        // With D, a row lacking its invalid date raises the tip.
        assertTrue(host.transcript().contains("tip: 组件生失效时间有误。"));
    }

    @Test
    public void aRowWithoutValidityDatesLeavesEveryRowShown() {
        Host host = new Host().seed("{pdm_mftbom: [{id: 1, status: 'C', entry: [{id: 11, entryvaliddate: '2026-01-01', entryinvaliddate: '2099-12-31'},"
                + " {id: 12, entryvaliddate: '2026-01-01'}]}]}");
        FormView view = bom(host);
        host.play(view, "{set: 'querycondition', value: 'D'}");
        // A row missing its end date stops the filtering, so both rows remain.
        assertEquals(List.of(11L, 12L), rows(view, "entry"));
    }

    @Test
    public void unauditShowsEveryRowAndAuditRestoresTheCard() {
        Host host = new Host().seed(BOM + String.format(CARD, "C"));
        FormView view = bom(host);
        // Unaudit shows all rows; only a successful audit applies condition C again.
        host.play(view, "{operation: 'unaudit'}");
        assertEquals(List.of(11L, 12L, 13L), rows(view, "entry"));
        host.play(view, "{operation: 'audit', success: false}");
        assertEquals(List.of(11L, 12L, 13L), rows(view, "entry"));
        host.play(view, "{operation: 'audit'}");
        assertEquals(List.of(11L, 13L), rows(view, "entry"));
    }

    @Test
    public void closingRemembersTheCondition() {
        Host host = new Host().seed(BOM + String.format(CARD, "C"));
        FormView view = bom(host);
        host.play(view, "{set: 'querycondition', value: 'A'}");
        host.play(view, "{close: true}");
        // Closing updates card 5 with A and a modify date and turns the change check off, so no
        // save prompt appears.
        DynamicObject card = host.store().load("fmm_bom_memorycard", 5L);
        assertEquals("A", card.get("querycondition"));
        assertNotNull(card.get("modifydate"));
        assertTrue("the change check is off", !host.transcript().stream().anyMatch(l -> l.startsWith("asks to save")));

        Host first = new Host().seed(BOM + "}");
        host.play(bom(first), "{close: true}");
        // With no card, closing creates one for user 9 and pdm_mftbom, taking org 1, which matches
        // the bill's createorg.
        DynamicObject created = first.store().select("fmm_bom_memorycard", List.of()).get(0);
        assertEquals(9L, created.get("userid"));
        assertEquals("pdm_mftbom", created.get("entitytype"));
        assertEquals(1L, created.getLong("org"));
    }

    @Test
    public void aRouteShowsTheProcessesOfTheSelectedRow() {
        // Route row 0 has process sequence 10, and processes 31 and 33 have parent 10.
        Host host = new Host().seed("{pdm_route: [{id: 1, status: 'C', querycondition: 'A', entryentity: [{id: 1, processseq: 10}, {id: 2, processseq: 20}],"
                + " processentry: [{id: 31, parent: 10, operationno: '0010'}, {id: 32, parent: 20, operationno: '0020'}, {id: 33, parent: 10, operationno: '0030'}]}]}");
        FormView view = host.open("pdm_route", "{pkId: 1}");
        host.play(view, "{select: 'entryentity', rows: [0]}");
        // Setting the condition refreshes processentry1 with the processes of the selected row;
        // the second copy carries operation 0030 and row3 2.
        host.play(view, "{set: 'querycondition', value: ''}");
        assertEquals(2, view.getModel().getEntryRowCount("processentry1"));
        assertEquals("0030", view.getModel().getValue("operationno3", 1));
        assertEquals(2L, view.getModel().getValue("row3", 1));
    }
}
