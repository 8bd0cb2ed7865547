package kd.mmc.fmm.formplugin.programe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class ProgrameReplacePlanEditPluginTest {

    private static void printed(Host host, String line) {
        assertTrue(host.transcript() + "", host.transcript().stream().anyMatch(l -> l.contains(line)));
    }

    @Test
    public void advancedReplacementColumnsAreHiddenWhenItIsOff() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        host.open("fmm_programe", "{}");
        printed(host, "visible entryrepbynum");
        printed(host, "entrykittingrepclass");
    }

    @Test
    public void productTypeOfAReplacedRowStays() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView view = ProgrameEditPluginTest.withMaterial(host, 100);
        view.getModel().getEntryEntity("groupentity").get(0).set("entryreplacegroup", "1");
        host.play(view, "{set: 'prodtype', value: 'A', row: 0}");
        printed(host, "tip: 物料信息分录：第“1”行存在替代信息，不允许修改“产品类型”。");
        assertEquals("D", view.getModel().getEntryEntity("groupentity").get(0).getString("prodtype"));
    }

    @Test
    public void replacementOperationsNeedARow() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView view = ProgrameEditPluginTest.withMaterial(host, 100);
        host.play(view, "{operation: 'btn_addreplace'}");
        printed(host, "tip: 请选择一条物料信息分录数据。");
    }

    @Test
    public void substituteRowIsNotDeletedAsARow() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView view = ProgrameEditPluginTest.withMaterial(host, 100);
        view.getModel().getEntryEntity("groupentity").get(1).set("entryisreplace", true);
        view.getModel().getEntryEntity("groupentity").get(1).set("entryreplacegroup", "1");
        host.play(view, "{select: 'groupentity', rows: [1]}");
        host.play(view, "{operation: 'del_group'}");
        printed(host, "tip: 第“2”行是替代件，请通过“替代删除”实施删除。");
        assertEquals(2, view.getModel().getEntryEntity("groupentity").size());
    }

    @Test
    public void deletingAMainRowTakesItsSubstitutesAlong() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView view = ProgrameEditPluginTest.withMaterial(host, 100);
        for (int row = 0; row < 2; row++) {
            view.getModel().getEntryEntity("groupentity").get(row).set("createtype", "A");
            view.getModel().getEntryEntity("groupentity").get(row).set("entryreplacegroup", "1");
        }
        view.getModel().getEntryEntity("groupentity").get(1).set("entryisreplace", true);
        host.play(view, "{select: 'groupentity', rows: [0]}");
        host.play(view, "{operation: 'del_group'}");
        assertEquals(0, view.getModel().getEntryEntity("groupentity").size());
    }

    @Test
    public void newReplacementChecksTheProductType() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView view = ProgrameEditPluginTest.withMaterial(host, 100);
        view.getModel().getEntryEntity("groupentity").get(0).set("prodtype", "A");
        host.play(view, "{select: 'groupentity', rows: [0]}");
        host.play(view, "{operation: 'newreplace'}");
        printed(host, "只有“");
        printed(host, "operation newreplace cancelled");
    }

    @Test
    public void newReplacementMakesAGroupWithASubstituteRow() {
        Host host = new Host().seed(ProgrameEditPluginTest.DATA);
        FormView view = ProgrameEditPluginTest.withMaterial(host, 100);
        host.play(view, "{select: 'groupentity', rows: [0]}");
        host.play(view, "{operation: 'newreplace'}");
        assertEquals(3, view.getModel().getEntryEntity("groupentity").size());
        assertEquals("1", view.getModel().getEntryEntity("groupentity").get(0).getString("entryreplacegroup"));
        assertEquals(true, view.getModel().getEntryEntity("groupentity").get(1).getBoolean("entryisreplace"));
    }
}
