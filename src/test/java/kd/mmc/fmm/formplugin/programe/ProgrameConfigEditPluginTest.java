/*
 * Checks the parameter form fmm_proparamsconfig. When opened with params.data, a new record takes
 * orgId into createorg and isRate into israte. Without data, createorg stays empty. Changing
 * createorg reloads israte from that org's stored config, or false when the org has none.
 */
package kd.mmc.fmm.formplugin.programe;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class ProgrameConfigEditPluginTest {
    /**
     * Only org 2 has a stored config, with israte true. Org 3 has none, which gives the false
     * case.
     */
    private static final String DATA = "{bos_org: [{id: 1}, {id: 2}, {id: 3}], fmm_proparamsconfig: [{id: 9, createorg: 2, israte: true}]}";

    @Test
    public void newRecordTakesTheDefaultsPassedIn() {
        Host host = new Host().seed(DATA);
        // Org 1 has no stored record here, so israte true can only come from the passed isRate.
        FormView view = host.open("fmm_proparamsconfig", "{params: {data: {orgId: 1, isRate: true}}}");
        assertEquals(1L, view.getModel().getDataEntity().getLong("createorg"));
        assertEquals(true, view.getModel().getValue("israte"));
    }

    @Test
    public void withoutDataTheFormKeepsItsOwnDefaults() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("fmm_proparamsconfig", "{}");
        assertEquals(null, view.getModel().getValue("createorg"));
    }

    @Test
    public void orgChangeReadsTheOrgsStoredRateFlag() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("fmm_proparamsconfig", "{}");
        // Org 2 switches israte to its stored true. Org 3, which has no record, switches it back
        // to false, so the value is not kept from the previous org.
        host.play(view, "{set: 'createorg', value: 2}");
        assertEquals(true, view.getModel().getValue("israte"));
        host.play(view, "{set: 'createorg', value: 3}");
        assertEquals(false, view.getModel().getValue("israte"));
    }
}
