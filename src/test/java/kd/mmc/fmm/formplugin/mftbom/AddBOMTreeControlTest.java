/*
 * Checks the BOM-tree column settings form (pdm_tree_bomcontrol), whose grid lists one row per
 * material column with a visible flag. The form builds the grid from the optional control map in
 * its params, or from five default columns when no map is passed, locks the visible cell of the
 * first two rows, and on OK returns the grid as a map and closes. The rows helper renders each
 * grid row as label=visible so a whole grid compares as one string.
 */
package kd.mmc.fmm.formplugin.mftbom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class AddBOMTreeControlTest {

    private static List<String> rows(FormView view) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            // A row without a label is concatenated as the text null, which is how an unknown key
            // shows up.
            rows.add(row.getString("fieldkey") + "=" + row.getBoolean("visible"));
        }
        return rows;
    }

    @Test
    public void gridStartsWithTheFiveMaterialColumns() {
        Host host = new Host();
        FormView view = host.open("pdm_tree_bomcontrol", "{}");
        assertEquals("[物料编码=true, 物料名称=true, 规格型号=false, 辅助属性=false, 物料属性=false]", rows(view).toString());
        assertEquals(false, view.enabled("visible[0]"));
        assertEquals(false, view.enabled("visible[1]"));
        // Row 2's cell was never locked or unlocked, so enabled reports null rather than true.
        assertNull(view.enabled("visible[2]"));
    }

    @Test
    public void gridFollowsTheGivenSettingsInTheirOrder() {
        Host host = new Host();
        FormView view = host.open("pdm_tree_bomcontrol",
                "{params: {control: {materialattr: true, 'masterid.name': false, 'masterid.number': true, other: true}}}");
        // Rows follow the map's order, not the default order, and the unknown key's row is hidden
        // although true was passed.
        assertEquals("an unknown key still takes a row", "[物料属性=true, 物料名称=false, 物料编码=true, null=false]", rows(view).toString());
        assertEquals("rows 0 and 1 are locked whatever they hold", false, view.enabled("visible[0]"));
        assertEquals(false, view.enabled("visible[1]"));
    }

    @Test
    public void showAllAndHideAllLeaveNumberAndName() {
        Host host = new Host();
        FormView view = host.open("pdm_tree_bomcontrol", "{params: {control: {'masterid.number': false, auxproperty: false, 'masterid.name': false}}}");
        host.play(view, "{item: 'btnallshow', toolbar: 'advcontoolbarap'}");
        // Show all turns on the auxiliary-property row but leaves the number and name rows as they
        // were, although the name row sits at index 2 here.
        assertEquals("[物料编码=false, 辅助属性=true, 物料名称=false]", rows(view).toString());
        host.play(view, "{item: 'btnallhide', toolbar: 'advcontoolbarap'}");
        assertEquals("[物料编码=false, 辅助属性=false, 物料名称=false]", rows(view).toString());
    }

    @Test
    public void okReturnsTheSettingsInGridOrder() {
        Host host = new Host();
        FormView view = host.open("pdm_tree_bomcontrol", "{}");
        host.play(view, "{item: 'btnallshow', toolbar: 'advcontoolbarap'}");
        host.play(view, "{click: 'btnok'}");
        Map<?, ?> settings = (Map<?, ?>) view.returnData();
        // Keys come back in grid order with each row's flag, after show all set every optional
        // column visible.
        assertEquals("{masterid.number=true, masterid.name=true, masterid.modelnum=true, auxproperty=true, materialattr=true}", settings.toString());
        assertTrue(view.isClosed());
    }

    @Test
    public void okOnAnEmptyGridKeepsTheFormOpen() {
        Host host = new Host();
        FormView view = host.open("pdm_tree_bomcontrol", "{params: {control: {}}}");
        host.play(view, "{click: 'btnok'}");
        // With no rows there is nothing to return, so OK neither sets return data nor closes the
        // form.
        assertNull(view.returnData());
        assertFalse(view.isClosed());
    }
}
