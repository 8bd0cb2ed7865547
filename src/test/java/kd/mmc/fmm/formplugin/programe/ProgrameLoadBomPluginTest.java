/*
 * Checks what the formula form does when a BOM-loaded component row is switched to jump level. It
 * reuses ProgrameEditPluginTest's data and helpers and adds BOMs 900 and 910, both of which use
 * replacement group 1.
 */
package kd.mmc.fmm.formplugin.programe;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Host;

public class ProgrameLoadBomPluginTest {
    /** BOM 900 with replacement group 1 on both rows; the frame's BOM 910 has its own group 1 and two stepped quantities. */
    private static final String BOMS = "{pdm_mftbom: [{id: 900, materialid: 100, useorg: 1, type: 11, enable: '1', status: 'C',"
            + " entry: [{id: 901, entrymaterialid: 200, entryunit: 7, entryqtytype: 'A', entryqtynumerator: 2, entryqtydenominator: 1,"
            + " entryreplacegroup: '1', reppriority: 1}, {id: 902, entrymaterialid: 300, entryunit: 7, entryqtytype: 'A',"
            + " entryqtynumerator: 1, entryqtydenominator: 1, entryreplacegroup: '1', reppriority: 2}]},"
            + " {id: 910, materialid: 200, useorg: 1, type: 11, enable: '1', status: 'C', entry: [{id: 911, entrymaterialid: 400,"
            + " entryunit: 7, entryqtytype: 'C', entryqtynumerator: 3, entryqtydenominator: 1, entryreplacegroup: '1',"
            + " qtyentry: [{batchstartqty: 0, batchendqty: 10, qtynumerator: 3, qtydenominator: 1}, {batchstartqty: 10, batchendqty: 20,"
            + " qtynumerator: 2, qtydenominator: 1}]}]}]}";

    @Test
    public void childRowsTakeAFreeReplacementGroupTheirStagesAndTheParentsQuantity() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA).seed(BOMS);
        FormView view = ProgrameEditPluginTest.withMaterial(host, 100);
        DynamicObjectCollection rows = ProgrameEditPluginTest.components(view);
        // Both rows of BOM 900 arrive with the BOM's replacement group 1.
        assertEquals("1", rows.get(0).getString("entryreplacegroup"));
        assertEquals("1", rows.get(1).getString("entryreplacegroup"));
        // Turning on jump level for row 0, which holds material 200, expands BOM 910 below the
        // loaded rows as row 2.
        host.play(view, "{set: 'entryisjumplevel', value: true, row: 0}");
        DynamicObject child = rows.get(2);
        // BOM 910's own group 1 is already in use on the form, so the child row is given the free
        // group 2.
        assertEquals("2", child.getString("entryreplacegroup"));
        // The child's quantity is its BOM quantity times the parent's: 3 × 2 = 6.
        assertEquals("6", child.getBigDecimal("entryqtynumerator").stripTrailingZeros().toPlainString());
        assertEquals(1, child.getInt("parentmatno"));
        DynamicObjectCollection stages = child.getDynamicObjectCollection("stageentity");
        assertEquals(2, stages.size());
        // The second step, 10 to 20, has numerator 2, and times the parent's 2 this gives 4. The
        // assigned stage numerator starts equal to it.
        assertEquals("4", stages.get(1).getBigDecimal("stagenumerator").stripTrailingZeros().toPlainString());
        assertEquals(stages.get(1).getBigDecimal("stagenumerator"), stages.get(1).getBigDecimal("assignstagenumerator"));
        // The loaded child row cannot itself be switched to jump level.
        assertEquals(false, view.enabled("entryisjumplevel[2]"));
    }
}
