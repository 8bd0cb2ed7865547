/*
 * Exercises a milestone's invoice plan entry. Its picker lists invoice plans whose business bill
 * is one of the project's demand source bills. Each picked plan row fills an entry row with its
 * bill, row, date, rate and amount, and rows are added beyond the clicked one. Clearing a row's
 * display text empties that row, and the picker needs a project. Each test opens milestone 30,
 * which starts with one empty row.
 */
package kd.pmc.pmts.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class MilestoneInvoicePlanFormPluginTest {
    /** Project 7 comes from contract 900, which has invoice plans 41 (two rows) and 42; milestone 30 has one empty row. */
    private static final String SEED = "{pmpd_project: [{id: 7, number: 'P7', demandsourceentry: [{id: 71, demandsourcebillid: 900}]},"
            + "   {id: 8, number: 'P8'}],"
            + " msbd_invoiceplan: [{id: 41, billno: 'IP41', bizbillid: 900, invoiceplanentry: ["
            + "     {id: 411, invoicedate: '2026-06-01', invoicerate: 30, invoiceamount: 300},"
            + "     {id: 412, invoicedate: '2026-09-01', invoicerate: 70, invoiceamount: 700}]},"
            + "   {id: 42, billno: 'IP42', bizbillid: 900, invoiceplanentry: [{id: 421, invoicedate: '2026-12-01', invoicerate: 100,"
            + "     invoiceamount: 50}]}],"
            + " pmts_task: [{id: 30, number: 'M30', projectnum: 7, invoiceplan: [{id: 301}]}]}";

    @Test
    public void picksFillTheClickedRowAndAddRowsForTheRest() {
        Host host = new Host().seed(SEED);
        FormView view = host.open("pmts_milestone", "{pkId: 30}");
        // billno is disabled on open, so it is only ever filled from a pick.
        assertTrue(host.transcript().contains("enable billno = false"));
        host.play(view, "{select: 'invoiceplan', rows: [0]}");
        host.play(view, "{click: 'invoiceplanentrystr'}");
        // Project 7's demand source bill is 900, so the list holds only plans on bill 900 and does
        // not merge rows, letting each plan row be picked on its own.
        assertTrue(host.transcript().contains("show form bos_listf7 ADDNEW of msbd_invoiceplan where [bizbillid in [900]] params {ismergerows=false}"));
        // The close key carries the clicked row, 0; each pick is a pair of plan id and entry row
        // id.
        host.play(view, "{closed: 'invoiceplanSelect_0', rows: [[41, 412], [42, 421]]}");
        // The text joins the bill number with the entry's position: 412 is the second row of plan
        // 41, giving IP41-2 and its amount 700.
        assertEquals("IP41-2", view.getModel().getValue("invoiceplanentrystr", 0));
        assertEquals(41L, view.getModel().getValue("invoiceplanid", 0));
        assertEquals(412L, view.getModel().getValue("invoiceplanentry", 0));
        assertEquals(0, new BigDecimal(700).compareTo((BigDecimal) view.getModel().getValue("invoiceamt", 0)));
        // The second pick adds row 1, filled from the only row of plan 42.
        assertEquals("IP42-1", view.getModel().getValue("invoiceplanentrystr", 1));
        assertEquals("2026-12-01", String.format("%tF", view.getModel().getValue("invoicedate", 1)));

        // emptying the text empties the row
        host.play(view, "{set: 'invoiceplanentrystr', value: '', row: 0}");
        assertNull(view.getModel().getValue("billno", 0));
        assertNull(view.getModel().getValue("invoiceplanid", 0));
        assertEquals("IP42", view.getModel().getValue("billno", 1));
        // Save still goes ahead with row 0 emptied, and the invoiceplan entry's rows show in the
        // transcript.
        host.play(view, "{operation: 'save'}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("entry invoiceplan rows")));
    }

    @Test
    public void aProjectWithoutSourceBillsListsNoPlansAndNoProjectNone() {
        Host host = new Host().seed(SEED);
        FormView view = host.open("pmts_milestone", "{pkId: 30}");
        host.play(view, "{set: 'projectnum', value: 8}");
        host.play(view, "{select: 'invoiceplan', rows: [0]}");
        host.play(view, "{click: 'invoiceplanentrystr'}");
        // Project 8 has no demand source bills, so the filter uses bizbillid -1, which no seeded
        // plan has.
        assertTrue(host.transcript().stream().anyMatch(l -> l.contains("of msbd_invoiceplan") && l.contains("bizbillid = -1")));
        host.play(view, "{set: 'projectnum', value: null}");
        host.play(view, "{click: 'invoiceplanentrystr'}");
        // With no project set, clicking the field only brings a tip.
        assertTrue(host.transcript().contains("tip: 请先选择项目。"));
    }
}
