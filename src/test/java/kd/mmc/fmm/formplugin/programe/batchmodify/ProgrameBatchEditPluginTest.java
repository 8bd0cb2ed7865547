/*
 * Drives the batch-edit entry form for recipes through a Host seeded from a JSON-like data string,
 * and checks what the form shows and does. Each test seeds a fresh Host, opens the form as user 7
 * in org 1, and replays user actions with play. It then reads model values, control enabled flags,
 * lookup (F7) results or the Host's transcript of UI events. The helpers row and ticked find
 * field-list rows by the field number stored in each row rather than by position, so the tests do
 * not depend on row order.
 */
package kd.mmc.fmm.formplugin.programe.batchmodify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class ProgrameBatchEditPluginTest {
    /**
     * User 7 holds item P369 in org 2 and item PBOM in org 3 on fmm_programe, and org 1, where the
     * form opens, has no grant. Recipes 11 to 13 belong to org 2 and recipe 14 to org 3. Recipes
     * 12 and 13 share material 22, which the query test relies on.
     */
    private static final String DATA = "{perm_permitem: [{id: 'P369', number: 'QXX0369'}, {id: 'PBOM', number: 'BATCHMFTBOMMODIFY'}],"
            + " perm_grant: [{id: 1, user: 7, org: 2, app: 'fmm', entity: 'fmm_programe', permitem: 'P369'},"
            + " {id: 2, user: 7, org: 3, app: 'fmm', entity: 'fmm_programe', permitem: 'PBOM'}],"
            + " bos_org: [{id: 1}, {id: 2}, {id: 3}], bd_material: [{id: 21, number: 'M1'}, {id: 22, number: 'M2'}],"
            + " fmm_programe: [{id: 11, number: 'P1', createorg: 2, material: 21}, {id: 12, number: 'P2', createorg: 2, material: 22},"
            + " {id: 13, number: 'P3', createorg: 2, material: 22}, {id: 14, number: 'P4', createorg: 3, material: 21}]}";

    /**
     * Opens the form for user 7 in current org 1 and returns null when the open is cancelled, as
     * the permission test expects.
     */
    private static FormView open(Host host) {
        return host.open("fmm_batchprogrameedit", "{user: 7, org: 1}");
    }

    /**
     * Scans the rows of entry for the one whose "filednumber" + suffix cell equals field. Suffix
     * "" reads the main list, and "1" reads the group list through column filednumber1. An unknown
     * field throws IllegalArgumentException naming it, so the test fails at once instead of
     * reading a bad row index.
     */
    private static int row(FormView view, String entry, String suffix, String field) {
        for (int i = 0; i < view.getModel().getEntryRowCount(entry); i++) {
            if (field.equals(view.getModel().getValue("filednumber" + suffix, i))) {
                return i;
            }
        }
        throw new IllegalArgumentException(field);
    }

    /**
     * Reads only the main list's isupdate column, so it suits entryfiledlist rows only; group-list
     * ticks are read directly from isupdate1.
     */
    private static Object ticked(FormView view, String field) {
        return view.getModel().getValue("isupdate", row(view, "entryfiledlist", "", field));
    }

    @Test
    public void opensOnlyWithTheBatchModifyPermission() {
        // Renaming the org-2 grant's item to PX leaves only the PBOM grant in org 3, and the form
        // must then refuse to open and log the cancel message.
        Host host = new Host().seed(DATA.replace("permitem: 'P369'", "permitem: 'PX'"));
        assertNull(open(host));
        assertTrue(host.transcript().contains("open fmm_batchprogrameedit cancelled: 无产品配方维护->批量修改权限。"));
    }

    @Test
    public void defaultOrgIsAPermittedOrgWhenTheCurrentOneIsNot() {
        // Org 1 has no grant, and org 2 is the only org with the P369 grant, so the default org
        // falls back to id 2.
        FormView view = open(new Host().seed(DATA));
        assertEquals(2L, ((DynamicObject) view.getModel().getValue("orgchange")).getPkValue());
    }

    @Test
    public void fieldListsHoldTheRangeFormsColumnsWithTheirDefaultTicksAndLocks() {
        FormView view = open(new Host().seed(DATA));
        // activeentity is a heading row for the activity detail, and its member field activenum is
        // expected directly beneath it at active + 1.
        int active = row(view, "entryfiledlist", "", "activeentity");
        assertEquals("工序活动明细", view.getModel().getValue("filedname", active));
        assertEquals("activenum", view.getModel().getValue("filednumber", active + 1));
        assertEquals(Boolean.TRUE, ticked(view, "processno"));
        assertEquals(Boolean.FALSE, ticked(view, "count"));
        // Locked rows show as a disabled tick, addressed as isupdate[row]. Here both prostatge and
        // the first row under the activity heading are locked.
        assertEquals(Boolean.FALSE, view.enabled("isupdate[" + row(view, "entryfiledlist", "", "prostatge") + "]"));
        assertEquals(Boolean.FALSE, view.enabled("isupdate[" + (active + 1) + "]"));
        // The group list uses the suffix-1 columns. Its entrymaterial row is both ticked and
        // locked, so it is always part of a group change.
        int stage = row(view, "groupentityfiledlist", "1", "stageentity");
        assertEquals("阶梯信息", view.getModel().getValue("filedname1", stage));
        assertEquals(Boolean.TRUE, view.getModel().getValue("isupdate1", row(view, "groupentityfiledlist", "1", "entrymaterial")));
        assertEquals(Boolean.FALSE, view.enabled("isupdate1[" + row(view, "groupentityfiledlist", "1", "entrymaterial") + "]"));
    }

    @Test
    public void linkedTicksFollowEachOther() {
        Host host = new Host().seed(DATA);
        FormView view = open(host);
        // Each step checks a linked tick. Ticking validate also ticks invalidate, and ticking the
        // activity heading ticks basicqty.
        host.play(view, "{set: 'isupdate', row: " + row(view, "entryfiledlist", "", "validate") + ", value: true}");
        assertEquals(Boolean.TRUE, ticked(view, "invalidate"));
        host.play(view, "{set: 'isupdate', row: " + row(view, "entryfiledlist", "", "activeentity") + ", value: true}");
        assertEquals(Boolean.TRUE, ticked(view, "basicqty"));
        // Unticking isstage clears parentprocessno and basicqty and also locks basicqty's tick.
        host.play(view, "{set: 'isupdate', row: " + row(view, "entryfiledlist", "", "isstage") + ", value: false}");
        assertEquals(Boolean.FALSE, ticked(view, "parentprocessno"));
        assertEquals(Boolean.FALSE, ticked(view, "basicqty"));
        assertEquals(Boolean.FALSE, view.enabled("isupdate[" + row(view, "entryfiledlist", "", "basicqty") + "]"));
        // In the group list, ticking prodtype also ticks investproduct.
        host.play(view, "{set: 'isupdate1', row: " + row(view, "groupentityfiledlist", "1", "prodtype") + ", value: true}");
        assertEquals(Boolean.TRUE, view.getModel().getValue("isupdate1", row(view, "groupentityfiledlist", "1", "investproduct")));
    }

    @Test
    public void oneFromPickFillsTheToFieldAndSeveralLockIt() {
        Host host = new Host().seed(DATA);
        FormView view = open(host);
        // A single from-recipe is copied into programto (pk 11). Two from-recipes clear programto
        // and disable it, and an empty pick enables it again.
        host.play(view, "{set: 'programfrom', value: [11]}");
        assertEquals(11L, ((DynamicObject) view.getModel().getValue("programto")).getPkValue());
        host.play(view, "{set: 'programfrom', value: [11, 12]}");
        assertNull(view.getModel().getValue("programto"));
        assertEquals(Boolean.FALSE, view.enabled("programto"));
        host.play(view, "{set: 'programfrom', value: []}");
        assertEquals(Boolean.TRUE, view.enabled("programto"));
    }

    @Test
    public void pickersAreLimitedToPermittedOrgsAndTheChosenOrg() {
        Host host = new Host().seed(DATA);
        FormView view = open(host);
        // Only org 2 carries the P369 grant, so the org lookup offers one org. The recipe lookup
        // offers the three org-2 recipes 11, 12 and 13, not recipe 14 of org 3.
        assertEquals(1, host.f7(view, "orgchange").size());
        assertEquals(3, host.f7(view, "programfrom").size());
        // With the org cleared, the material lookup comes back empty and a tip asking for the
        // production org is logged.
        host.play(view, "{set: 'orgchange', value: null}");
        assertTrue(host.f7(view, "promaterialto").isEmpty());
        assertTrue(host.transcript().contains("tip: 请先填写【生产组织】。"));
    }

    @Test
    public void queryOpensTheRangeFormWithTheRecipesInRangeAndTheTickedFields() {
        Host host = new Host().seed(DATA);
        FormView view = open(host);
        // Change type F with from-material 22 selects recipes 12 and 13, the org-2 recipes on
        // material 22. The range form must receive them together with changeOrg 2, type F, and the
        // default-ticked group fields entryauxproperty and entrymaterial.
        host.play(view, "{set: 'changetypegroup', value: 'F'}");
        host.play(view, "{set: 'promaterialfrom', value: [22]}");
        host.play(view, "{set: 'effectivedate', value: '2026-12-01'}");
        host.play(view, "{item: 'query', toolbar: 'tbmain'}");
        // findFirst().get() throws when the range form was never shown, failing the test. Passing
        // shown as the assertion message prints the logged line on failure.
        String shown = host.transcript().stream().filter(l -> l.startsWith("show form fmm_batchprogramerange ADDNEW MainNewTabPage")).findFirst().get();
        assertTrue(shown, shown.contains("programeIdList=[12, 13]") && shown.contains("changeOrg=2") && shown.contains("changetype=F")
                && shown.contains("groupModifyFileds=[entryauxproperty, entrymaterial]") && shown.contains("effectiveDate=2026-12-01"));
    }

    @Test
    public void queryWithoutOrgOnlyTips() {
        Host host = new Host().seed(DATA);
        FormView view = open(host);
        // Once the org is cleared, query only logs the tip and opens no form.
        host.play(view, "{set: 'orgchange', value: null}");
        host.play(view, "{item: 'query', toolbar: 'tbmain'}");
        assertTrue(host.transcript().contains("tip: 请先填写【生产组织】。"));
        assertTrue(host.transcript().stream().noneMatch(l -> l.startsWith("show form")));
    }
}
