/*
 * Checks which orgs ctrlstrategyORGUtil reports as related to a creating org under different
 * control strategy codes. Each test first seeds assignment or org-structure rows through
 * AssignSeed.host(), then calls the util with org 1 and the REQUIRED set.
 */
package kd.mmc.fmm.formplugin.mftbom.autoassign.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import kd.mmc.fmm.formplugin.mftbom.AssignSeed;

public class ctrlstrategyORGUtilTest {
    /**
     * These are the orgs the caller asks about. No expected result contains an org outside this
     * set other than org 1, which is passed first.
     */
    private static final Set<Long> REQUIRED = new HashSet<>(Arrays.asList(2L, 3L));

    @Test
    public void assignedOrgsComeFromTheirStore() {
        // Data 31 of bd_materialmftinfo is assigned to orgs 3 and 4.
        AssignSeed.host().seed("{bd_assigndata: [{id: 81, entity: 'bd_materialmftinfo', dataid: 31, useorg: 3},"
                + "{id: 82, entity: 'bd_materialmftinfo', dataid: 31, useorg: 4}]}");
        ctrlstrategyORGUtil util = new ctrlstrategyORGUtil();
        assertEquals("old model: the UseReg table", new HashSet<>(Arrays.asList(1L, 2L)), util.getRelationOrg(1L, 12L, "bd_material", "2", REQUIRED));
        // batchGetRelationOrg maps a creating org to its data ids and answers per data id. Of the
        // assigned orgs 3 and 4, only 3 is in REQUIRED, which gives {1, 3}.
        assertEquals("new model: the assign service, org 4 not wanted", new HashSet<>(Arrays.asList(1L, 3L)),
                util.batchGetRelationOrg(Collections.singletonMap(1L, Collections.singleton(31L)), "bd_materialmftinfo", "1", REQUIRED).get(31L));
    }

    @Test
    public void otherStrategiesNeedNoAssignment() {
        // View 16 is the control view of bd_material. In it org 2 sits under org 1, and org 5 sits
        // under org 2.
        AssignSeed.host().seed("{bd_basedataview: [{id: 8, basedata: 'bd_material', ctrlview: {id: 16, number: '16'}}],"
                + "bos_org_structure: [{id: 91, org: 2, parent: 1, view: {id: 16, number: '16'}}, {id: 92, org: 5, parent: 2, view: {id: 16, number: '16'}}]}");
        ctrlstrategyORGUtil util = new ctrlstrategyORGUtil();
        assertEquals("shared by all", REQUIRED, util.getRelationOrg(1L, 11L, "bd_material", "5", REQUIRED));
        // Org 5 also lies below the creator but is not in REQUIRED, so only 1 and 2 come back.
        assertEquals("the control view below the creator", new HashSet<>(Arrays.asList(1L, 2L)), util.getRelationOrg(1L, 11L, "bd_material", "6", REQUIRED));
        assertEquals("private", Collections.singleton(1L), util.getRelationOrg(1L, 11L, "bd_material", "7", REQUIRED));
    }
}
