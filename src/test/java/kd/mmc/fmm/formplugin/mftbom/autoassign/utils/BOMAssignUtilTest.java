/*
 * Checks the list parameter that BOMAssignUtil builds for auto-assign management. The bill form,
 * new-tab opening, entity and app parameters and caption are all taken from the three arguments
 * and the BOM entity.
 */
package kd.mmc.fmm.formplugin.mftbom.autoassign.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.mmc.fmm.formplugin.mftbom.AssignSeed;

public class BOMAssignUtilTest {

    @Test
    public void autoAssignManagementOpensForBoms() {
        AssignSeed.host();
        ListShowParameter list = BOMAssignUtil.getAutoAssignMangeForm("app1", "fmm", "page1");
        assertEquals("fmm_bom_autoassign", list.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
        assertEquals("pdm_mftbom", list.getCustomParam("entityNumber"));
        assertEquals("app1", list.getCustomParam("appId"));
        assertEquals("fmm", list.getCustomParam("ServiceAppId"));
        assertEquals("自动分配管理(物料清单)", list.getCaption());
    }
}
