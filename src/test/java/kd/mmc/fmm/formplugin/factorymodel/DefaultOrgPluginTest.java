/*
 * Drives the factory-model form (fmm_factorymodel) through a Host seeded with orgs, org relations,
 * locations, warehouses, warehouse setups, materials and one saved model, and checks what the form
 * defaults, clears, enables and requires as fields change. Each test builds its own Host from
 * DATA, opens a FormView, replays field edits with play and queries lookups with f7, so no state
 * passes between tests. Lookup results are compared as ordered id lists, so the order the form
 * returns rows in matters as much as which rows it returns.
 */
package kd.mmc.fmm.formplugin.factorymodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class DefaultOrgPluginTest {
    /**
     * Orgs 2 and 3 are inventory orgs and org 1 is not; warehouse 20 opens locations and lists 7
     * and 9 (its middle entry has none), warehouse 21 does not; org 3 sets up 20 with start status
     * 'B' and 21 with 'A'; only material 41 has cost info, created by org 2; model 5 already holds
     * a cost org, cost warehouse and call-in org.
     */
    private static final String DATA = "{bos_org: [{id: 1, fisinventory: false}, {id: 2, fisinventory: true}, {id: 3, fisinventory: true}],"
            + " bos_org_relation: [{id: 1, fromorg: 1, toorg: 2, fromviewtype: '10', toviewtype: '05'},"
            + " {id: 2, fromorg: 1, toorg: 3, fromviewtype: '04', toviewtype: '05'}, {id: 3, fromorg: 2, toorg: 3, fromviewtype: '04', toviewtype: '05'}],"
            + " bd_location: [{id: 7}, {id: 8}, {id: 9}],"
            + " bd_warehouse: [{id: 20, createorg: {id: 3}, isopenlocation: true, entryentity: [{id: 1, location: {id: 7}}, {id: 2}, {id: 3, location: {id: 9}}]},"
            + " {id: 21, createorg: {id: 2}, isopenlocation: false, entryentity: []}],"
            + " im_warehousesetup: [{id: 1, org: {id: 3}, warehouse: {id: 20}, startstatus: 'B', enable: '1'},"
            + " {id: 2, org: {id: 3}, warehouse: {id: 21}, startstatus: 'A', enable: '1'}],"
            + " bd_material: [{id: 40}, {id: 41}], bd_materialcostinfo: [{id: 1, material: 41, createorg: 2}],"
            + " fmm_factorymodel: [{id: 5, createorg: 1, costsetorg: 2, costwarehouse: 20, callinorg: 3}]}";

    /**
     * Keeps the order the lookup returned, so the equality checks order as well as content.
     */
    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    public void aNewRecordTakesTheCostOrgFromTheCreatingOrg() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("fmm_factorymodel", "{org: 1}");
        // Org 1 is not an inventory org; the expected cost org 2 is the target of org 1's only
        // relation with from-view type '10'.
        assertEquals(2L, ((DynamicObject) view.getModel().getValue("costsetorg")).getPkValue());
        assertEquals(false, view.enabled("costlocation"));

        // Org 3 is an inventory org and becomes its own cost org.
        FormView inventory = host.open("fmm_factorymodel", "{org: 3}");
        assertEquals(3L, ((DynamicObject) inventory.getModel().getValue("costsetorg")).getPkValue());
    }

    @Test
    public void loadingRebuildsTheMandatoryAndEnabledFlags() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("fmm_factorymodel", "{pkId: 5}");
        // Model 5 has a call-in org, so the call-in warehouse is required, and its cost warehouse
        // 20 opens locations, so the cost location is enabled.
        assertEquals(true, view.mustInput("callinwarehouse"));
        assertEquals(true, view.enabled("costlocation"));
    }

    @Test
    public void changesClearAndFillTheDependentFields() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("fmm_factorymodel", "{}");
        host.play(view, "{set: 'createorg', value: 2}");
        assertEquals(2L, ((DynamicObject) view.getModel().getValue("costsetorg")).getPkValue());
        // Org 3 alone would default to itself, yet the cost org set by the first change stays 2.
        host.play(view, "{set: 'createorg', value: 3}");
        assertEquals("a filled cost org is kept", 2L, ((DynamicObject) view.getModel().getValue("costsetorg")).getPkValue());

        host.play(view, "{set: 'costwarehouse', value: 20}");
        assertEquals(true, view.enabled("costlocation"));
        assertEquals(true, view.mustInput("costlocation"));
        host.play(view, "{set: 'costlocation', value: 7}");
        // Warehouse 21 does not open locations, so the chosen location 7 is cleared and the field
        // is locked again.
        host.play(view, "{set: 'costwarehouse', value: 21}");
        assertNull(view.getModel().getValue("costlocation"));
        assertEquals(false, view.enabled("costlocation"));
        // Changing the cost org drops the cost warehouse chosen under the previous one.
        host.play(view, "{set: 'costsetorg', value: 3}");
        assertNull(view.getModel().getValue("costwarehouse"));

        host.play(view, "{set: 'callinorg', value: 3}");
        host.play(view, "{set: 'callinwarehouse', value: 20}");
        host.play(view, "{set: 'callinlocation', value: 7}");
        // Switching the call-in warehouse drops the location picked from the previous warehouse.
        host.play(view, "{set: 'callinwarehouse', value: 21}");
        assertNull(view.getModel().getValue("callinlocation"));
        // Clearing the call-in org empties its warehouse and lifts the must-input flag set while
        // it was filled.
        host.play(view, "{set: 'callinorg', value: null}");
        assertNull(view.getModel().getValue("callinwarehouse"));
        assertEquals(false, view.mustInput("callinwarehouse"));
    }

    @Test
    public void theLookupsOfferOnlyWhatTheFilledFieldsAllow() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("fmm_factorymodel", "{org: 1}");
        // Org 3 is the target of org 1's only '04' relation, and org 1 itself is not an inventory
        // org.
        assertEquals(List.of(3L), ids(host.f7(view, "callinorg")));
        assertEquals(List.of(2L, 3L), ids(host.f7(view, "costsetorg")));
        host.play(view, "{set: 'callinorg', value: 3}");
        // Org 3 sets up warehouses 20 and 21, but only 20, with start status 'B', is offered.
        assertEquals(List.of(20L), ids(host.f7(view, "callinwarehouse")));
        host.play(view, "{set: 'callinwarehouse', value: 20}");
        // Locations come from warehouse 20's entries; entry 2 has none, so 8 is left out.
        assertEquals(List.of(7L, 9L), ids(host.f7(view, "callinlocation")));
        assertEquals(List.of(20L), ids(host.f7(view, "costwarehouse")));
        // Only material 41 has cost info, and it was created by org 2, the default cost org.
        assertEquals(List.of(41L), ids(host.f7(view, "materiel")));
        host.play(view, "{set: 'costwarehouse', value: 21}");
        assertEquals("a warehouse without locations leaves the lookup open", List.of(7L, 8L, 9L), ids(host.f7(view, "costlocation")));
    }

    @Test
    public void anInventoryCreatingOrgMayPickItselfAsCallInOrg() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("fmm_factorymodel", "{org: 2}");
        // Org 2 is an inventory org, so it is offered along with org 3, the target of its '04'
        // relation.
        assertEquals(List.of(2L, 3L), ids(host.f7(view, "callinorg")));
    }

    @Test
    public void eachLookupWaitsForTheFieldBeforeIt() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("fmm_factorymodel", "{}");
        // Each lookup is tried on a blank form, where the field it depends on is empty, and must
        // be cancelled.
        for (String field : new String[] {"callinorg", "callinwarehouse", "callinlocation", "costsetorg", "costwarehouse", "costlocation", "materiel"}) {
            host.f7(view, field);
            assertTrue(host.transcript().contains("F7 " + field + " cancelled"));
        }
        // Messages are matched as whole transcript lines prefixed with their kind, tip or error,
        // so a changed wording or level fails the check.
        assertTrue(host.transcript().contains("tip: 请录入调入库存组织。"));
        assertTrue(host.transcript().contains("error: 请先录入“调入库存组织”。"));
        assertTrue(host.transcript().contains("tip: 请先录入调入仓库，再录入调出仓库。"));
        assertTrue(host.transcript().contains("tip: 请先录入生产组织。"));
        assertTrue(host.transcript().contains("tip: 请先录入“成本结转组织”。"));
        assertTrue(host.transcript().contains("tip: 请先录入“成本结转仓库”，再录入“成本结转仓位”。"));
    }
}
