package kd.mmc.fmm.formplugin.programe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Host;

public class ProgrameEditPluginTest {
    static final String DATA = "{bos_org: [{id: 1, fisinventory: true}], bd_measureunits: [{id: 7}],"
            + " bd_material: [{id: 100, number: 'M100', name: 'Bike', baseunit: 7}, {id: 200, name: 'Frame', baseunit: 7},"
            + " {id: 300, name: 'Wheel', baseunit: 7}, {id: 400, name: 'Kit', baseunit: 7}],"
            + " bd_materialmftinfo: [{id: 40, masterid: 400, useorg: 1, status: 'C', enable: '1', materialattr: '10020'}],"
            + " mpdm_bomtype: [{id: 11}, {id: 12}], mpdm_bomexpandconfig: [{id: 5, entryentity: [{bomtype: 11}]}],"
            + " mpdm_materialplan: [{id: 60, material: 100, createorg: 1, status: 'C', enable: '1', yield: 0.9}],"
            + " pdm_mftbom: [{id: 900, materialid: 100, useorg: 1, type: 11, enable: '1', status: 'C', headoutputpercent: 100, yieldrate: 0.98,"
            + " entry: [{id: 901, entrymaterialid: 200, entryunit: 7, entryqtytype: 'A', entryqtynumerator: 1, entryqtydenominator: 1},"
            + " {id: 902, entrymaterialid: 300, entryunit: 7, entryqtytype: 'A', entryqtynumerator: 2, entryqtydenominator: 1}]},"
            + " {id: 910, materialid: 200, useorg: 1, type: 11, enable: '1', status: 'C',"
            + " entry: [{id: 911, entrymaterialid: 400, entryunit: 7, entryqtytype: 'A', entryqtynumerator: 3, entryqtydenominator: 1}]},"
            + " {id: 920, materialid: 100, useorg: 1, type: 12, enable: '1', status: 'C', entry: []}]}";

    /** A new formula of org 1 with expand config 5 and the given product material. */
    static FormView withMaterial(Host host, long material) {
        FormView view = host.open("fmm_programe", "{}");
        host.play(view, "{set: 'createorg', value: 1}");
        host.play(view, "{set: 'expandconfig', value: 5}");
        host.play(view, "{set: 'material', value: " + material + "}");
        return view;
    }

    static DynamicObjectCollection components(FormView view) {
        return view.getModel().getEntryEntity("groupentity");
    }

    @Test
    public void firstMaterialLoadsItsDefaultBom() {
        Host host = new Host().seed(DATA);
        FormView view = withMaterial(host, 100);
        assertEquals(900L, view.getModel().getDataEntity().getLong("bom"));
        assertEquals(7L, view.getModel().getDataEntity().getLong("baseunit"));
        assertEquals("0.98", view.getModel().getValue("yieldrate").toString());
        DynamicObjectCollection rows = components(view);
        assertEquals(2, rows.size());
        DynamicObject wheel = rows.get(1);
        assertEquals(300L, wheel.getLong("entrymaterial"));
        assertEquals("Wheel", wheel.getString("entrydesc"));
        assertEquals("B", wheel.getString("createtype"));
        assertEquals(0, wheel.getBigDecimal("assignnumerator").compareTo(new java.math.BigDecimal(2)));
        assertTrue(host.transcript().contains("success: 加载成功。"));
    }
}
