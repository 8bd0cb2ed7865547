/*
 * Covers resource presetting on milestone template rows: the resourcepresient button is locked on
 * rows whose biztype is not the task type 'C', presetting a saved row opens pmpd_resourcepredefin
 * with that row's stored human and equipment rows, confirming writes back to the store, and a new
 * row takes returned data into the form. The rows helper reads row 12's stored sub-entries, so
 * tests can tell stored values from those held in the form model.
 */
package kd.pmc.pmpd.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class MileStoneResourcePresientPluginTest {

    /**
     * Template row 11 is a WBS node of type 'B'; row 12 beneath it is a task with one human row
     * for user 7 and one equipment row for equipment 51.
     */
    private static final String SEED = "{bos_user: [{id: 7, name: 'Li Lei'}], mpdm_manresourcegroup: [{id: 31, name: 'Fitters', canuseqty: 4}],"
            + "mpdm_equipment: [{id: 51, name: 'Crane', canuseqty: 3}], fmm_resourcescheme: [{id: 5, name: 'Day shift'}],"
            + "pmpd_milestonetpl: [{id: 1, number: 'TPL1', status: 'A', treeentryentity: ["
            + "{id: 11, pid: 0, biztype: 'B', wbsname: 'Engine'},"
            + "{id: 12, pid: 11, biztype: 'C', taskname: 'Drain oil',"
            + " hmresourcesentity: [{id: 121, hstype: 'A', hsusersys: 7, demandperson: 1, hmrule: 5}],"
            + " equipmententry: [{id: 122, equipmentnum: 51, demandqty: 2}]}]}]}";

    /**
     * Set by open, so the rows helper reads the same store the form uses.
     */
    private Host host;

    private FormView open() {
        host = new Host().seed(SEED);
        return host.open("pmpd_milestonetpl", "{pkId: 1}");
    }

    /** The stored rows of a sub-entry of the template's row 12, each as its fields' values. */
    private String rows(String entry, String... fields) {
        StringBuilder text = new StringBuilder();
        // Index 1 of the tree entry is template row 12; the template is loaded afresh from the
        // store on each call.
        for (DynamicObject row : host.store().load("pmpd_milestonetpl", 1L).getDynamicObjectCollection("treeentryentity").get(1).getDynamicObjectCollection(entry)) {
            for (String field : fields) {
                Object value = row.get(field);
                // The first field gets no leading comma and a reference is written as its primary
                // key, so a row prints like 1,51,3,null;.
                text.append(field.equals(fields[0]) ? "" : ",").append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            text.append(';');
        }
        return text.toString();
    }

    @Test
    public void theResourceButtonIsLockedOnRowsThatAreNoTasks() {
        FormView view = open();
        assertTrue(host.transcript().containsAll(List.of("draw treeentryentity[0].resourcepresient [resourcepresient locked]",
                "draw treeentryentity[1].resourcepresient [resourcepresient]")));
        host.play(view, "{set: 'biztype', value: 'A', row: 1}");
        // Changing row 1's biztype to 'A' redraws its button locked at once.
        assertEquals("draw treeentryentity[1].resourcepresient [resourcepresient locked]", host.transcript().get(host.transcript().size() - 1));
    }

    @Test
    public void presettingOpensWithTheStoredRowsOfASavedRow() {
        FormView view = open();
        host.play(view, "{select: 'treeentryentity', rows: [1]}");
        // The form row's human rows are cleared first, so the opened data must come from the
        // store, not the model.
        view.getModel().getEntryRowEntity("treeentryentity", 1).getDynamicObjectCollection("hmresourcesentity").clear();
        host.play(view, "{operation: 'resourcepresient'}");
        // data carries the human rows with the user's name as humanname, eqdata the equipment
        // rows, and status the template's status 'A'.
        assertTrue(host.transcript().contains("show form pmpd_resourcepredefin ADDNEW Modal params {data=[{hstype=A, demandperson=1, hsusersys=7,"
                + " manresourcegroup=null, id=121, hmrule=5, humanname=Li Lei, seq=1}], eqdata=[{demandqty=2, id=122, equipmentnum=51, seq=1, eqrule=null}],"
                + " status=A}"));
    }

    @Test
    public void aSavedRowsResourcesAreWrittenToItsTables() {
        FormView view = open();
        host.play(view, "{select: 'treeentryentity', rows: [1]}");
        host.play(view, "{operation: 'resourcepresient'}");
        host.play(view, "{form: 'pmpd_resourcepredefin', set: 'demandqty', value: 3}");
        // Confirming the dialog after demandqty was changed to 3 saves to row 12's stored
        // sub-entries.
        host.play(view, "{form: 'pmpd_resourcepredefin', operation: 'confirm'}");
        assertEquals("1,A,7,null,1,5;", rows("hmresourcesentity", "seq", "hstype", "hsusersys", "manresourcegroup", "demandperson", "hmrule"));
        assertEquals("1,51,3,null;", rows("equipmententry", "seq", "equipmentnum", "demandqty", "eqrule"));
        // The form row's human entry stays empty, so the write went to the store alone.
        assertEquals(0, view.getModel().getEntryRowEntity("treeentryentity", 1).getDynamicObjectCollection("hmresourcesentity").size());
        // presetting again shows the stored values
        host.play(view, "{operation: 'resourcepresient'}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("show form pmpd_resourcepredefin") && l.contains("eqdata=[{demandqty=3,")));
    }

    @Test
    public void aNewRowTakesTheReturnedResourcesInTheForm() {
        FormView view = open();
        int row = view.getModel().createNewEntryRow("treeentryentity");
        host.play(view, "{select: 'treeentryentity', rows: [" + row + "]}");
        // Closing sourceshow returns entity names as hstype, which must come out as 'A' for
        // bos_user and 'C' for mpdm_manresourcegroup.
        host.play(view, "{closed: 'sourceshow', data: {data: [{hstype: 'bos_user', hsusersys: 7, demandperson: 1, hmrule: 5},"
                + " {hstype: 'mpdm_manresourcegroup', manresourcegroup: 31, demandperson: 3}], eqdata: [{equipmentnum: 51, demandqty: 2, eqrule: 0}]}}");
        DynamicObject entry = view.getModel().getEntryRowEntity("treeentryentity", row);
        DynamicObject user = entry.getDynamicObjectCollection("hmresourcesentity").get(0);
        DynamicObject group = entry.getDynamicObjectCollection("hmresourcesentity").get(1);
        assertEquals(List.of("A", 7L, 1L, 5L), List.of(user.get("hstype"), user.getLong("hsusersys"), user.get("demandperson"), user.getLong("hmrule")));
        assertEquals(List.of("C", 31L, 3L), List.of(group.get("hstype"), group.getLong("manresourcegroup"), group.get("demandperson")));
        assertEquals(51L, entry.getDynamicObjectCollection("equipmententry").get(0).getLong("equipmentnum"));
        // The store still holds only the original human row, so the returned data went to the form
        // alone.
        assertEquals("1,A,7,null,1,5;", rows("hmresourcesentity", "seq", "hstype", "hsusersys", "manresourcegroup", "demandperson", "hmrule"));
    }
}
