package kd.mmc.fmm.formplugin.mftbom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class MFTBOMTreeListNewPluginTest {
    /**
     * BOM 1 (audited) makes Bike M1 of Frame M2 and Tube M3; BOM 2 (not audited) makes the Frame of a Tube. Tubes are
     * no main products; all is usable by org 100 and of BOM type 7, which expand definition 50 holds.
     */
    static final String DATA = "{bos_org: [{id: 100, name: 'Org'}, {id: 200, name: 'Other'}],"
            + " mpdm_bomtype: [{id: 7, name: 'std', isecnupdate: true}, {id: 8, name: 'draft', isecnupdate: false}],"
            + " mpdm_bomexpandconfig: [{id: 50, entryentity: [{bomtype: {id: 7}}]}],"
            + " bd_material: [{id: 11, number: 'M1', name: 'Bike'}, {id: 12, number: 'M2', name: 'Frame'}, {id: 13, number: 'M3', name: 'Tube'}],"
            + " bd_materialmftinfo: [{id: 21, masterid: {id: 11, number: 'M1', name: 'Bike'}, ismainproduct: true, materialattr: '10040'},"
            + " {id: 22, masterid: {id: 12, number: 'M2', name: 'Frame'}, ismainproduct: true, materialattr: '10020'},"
            + " {id: 23, masterid: {id: 13, number: 'M3', name: 'Tube'}, ismainproduct: false, materialattr: '10040'}],"
            + " pdm_mftbom: [{id: 1, number: 'BOM-1', status: 'C', enable: '1', ctrlstrategy: '5', createorg: 100, useorg: 100, type: 7,"
            + " material: 21, materialid: 11, entry: [{id: 901, seq: 1, entrytype: 'A', entrymaterial: 22, entrymaterialid: 12},"
            + " {id: 902, seq: 2, entrytype: 'A', entrymaterial: 23, entrymaterialid: 13}]},"
            + " {id: 2, number: 'BOM-2', status: 'A', enable: '1', createorg: 100, useorg: 100, type: 7, material: 22, materialid: 12,"
            + " entry: [{id: 903, seq: 1, entrytype: 'A', entrymaterial: 23, entrymaterialid: 13}]}]}";

    static FormView open(Host host) {
        return host.open("pdm_bom_tree", "{user: 5, org: 100, params: {bomId: '1', businessOrgId: '100', bomExpandId: 50}}");
    }

    static List<String> nodes(Host host) {
        return host.transcript().stream().filter(l -> l.startsWith("tree node ")).collect(Collectors.toList());
    }

    @Test
    public void treeIsBuiltFromTheRootBomAndItsChildBoms() {
        Host host = new Host().seed(DATA);
        open(host);
        assertEquals("[tree node 1_top_0_0_true_true M1[Bike] #1BA854,"
                + " tree node 2_2_0_0_true_true M2[Frame] #FF991C under 1_top_0_0_true_true,"
                + " tree node 13_3_1_903_false_false M3[Tube] #FB2323 under 2_2_0_0_true_true,"
                + " tree node 13_1_1_902_false_false M3[Tube] #FB2323 under 1_top_0_0_true_true]", nodes(host).toString());
        assertTrue(host.transcript().contains("tree expand 2_2_0_0_true_true"));
        DynamicObject settings = host.store().select("fmm_userbtnset", java.util.Collections.emptyList()).get(0);
        assertEquals(5L, settings.getLong("userid"));
        assertEquals(true, settings.getBoolean("iscontlow"));
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("show form pdm_mftbom EDIT InContainer pkId 1 in flexchild")));
    }
}
