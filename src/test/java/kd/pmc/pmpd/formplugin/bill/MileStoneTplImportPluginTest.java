/*
 * Checks tree-aware ticking in the partial-import view of a milestone template: ticking a row adds
 * every row beneath it, unticking removes them, and the resulting selection is kept in the page
 * cache under selectrow.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.form.control.EntryGrid;
import standin.FormView;
import standin.Host;

public class MileStoneTplImportPluginTest {

    /** Engine (row 0) holds Pump (row 1), which holds Drain oil (row 2); Done (row 3) stands alone. */
    private static final String TEMPLATE = "{pmpd_milestonetpl: [{id: 1, number: 'TPL1', treeentryentity: ["
            + "{id: 11, pid: 0, biztype: 'B', wbsname: 'Engine'}, {id: 12, pid: 11, biztype: 'B', wbsname: 'Pump'},"
            + "{id: 13, pid: 12, biztype: 'C', taskname: 'Drain oil'}, {id: 14, pid: 0, biztype: 'A', milestonename: 'Done'}]}]}";

    private Host host;

    private FormView open() {
        host = new Host().seed(TEMPLATE);
        return host.open("pmpd_milestonetpl_partimp", "{pkId: 1}");
    }

    /**
     * Reads the grid's selection after the plugin has adjusted it.
     */
    private static int[] selected(FormView view) {
        return ((EntryGrid) view.getControl("treeentryentity")).getSelectRows();
    }

    @Test
    public void tickingARowTicksEveryRowBelowIt() {
        FormView view = open();
        host.play(view, "{select: 'treeentryentity', rows: [0]}");
        // Ticking Engine adds Pump and, through Pump, Drain oil.
        assertArrayEquals(new int[] {0, 1, 2}, selected(view));
        assertEquals("[0,1,2]", view.getPageCache().get("selectrow"));
    }

    @Test
    public void untickingARowUnticksItsDescendants() {
        FormView view = open();
        host.play(view, "{select: 'treeentryentity', rows: [1, 3]}");
        // Pump's child, row 2, is appended after the rows that were ticked.
        assertArrayEquals(new int[] {1, 3, 2}, selected(view));
        // Going from rows 1, 3, 2 to rows 2, 3 unticks Pump, so its child 2 goes too, leaving only
        // 3.
        host.play(view, "{select: 'treeentryentity', rows: [2, 3]}");
        assertArrayEquals(new int[] {3}, selected(view));
    }

    @Test
    public void aSelectionOfTheSameSizeOrOfEveryRowStaysAsItIs() {
        FormView view = open();
        host.play(view, "{select: 'treeentryentity', rows: [3]}");
        // Swapping one ticked row for another keeps the count at one, and the selection stays as
        // given without Engine's descendants.
        host.play(view, "{select: 'treeentryentity', rows: [0]}");
        assertArrayEquals(new int[] {0}, selected(view));
        // A selection of every row is left unchanged.
        host.play(view, "{select: 'treeentryentity', rows: [0, 1, 2, 3]}");
        assertArrayEquals(new int[] {0, 1, 2, 3}, selected(view));
    }
}
