/*
 * Checks the insert form that the gantt opens to add a task or a milestone after a chosen row.
 * params() builds the open parameters: project, org, parent WBS, plan type and operation, plus an
 * optional position fragment made of orderno and ordernotaskid. The form is prefilled from these
 * parameters. Saving renumbers the later sibling tasks, and when a ganttPageId is passed it sets
 * needUpdateGantt in that page's cache.
 */
package kd.pmc.pmts.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.cache.PageCache;
import standin.FormView;
import standin.Host;

public class TaskInsertEditIPluginTest {
    /**
     * The four sibling tasks of WBS 5 have unsorted order numbers 5, 6, 9 and 2, so tests can tell
     * which ones move.
     */
    private static final String DATA = "{bos_org: [{id: 1}], pmpd_project: [{id: 7}], pmbd_plantype: [{id: 2}], pmts_wbs: [{id: 5}],"
            + " pmts_task: [{id: 3000000001, projectnum: 7, wbs: 5, orderno: 5}, {id: 3000000002, projectnum: 7, wbs: 5, orderno: 6},"
            + " {id: 3000000003, projectnum: 7, wbs: 5, orderno: 9}, {id: 3000000004, projectnum: 7, wbs: 5, orderno: 2}]}";

    /**
     * The position fragment must begin with a comma or be empty, since it is appended inside the
     * params object.
     */
    private static String params(String operation, String position) {
        return "{params: {entity: 'fastdefined', project: '7', createorg: '1', parentWBS: '5', plantype: '2', operation: '" + operation + "'"
                + position + "}}";
    }

    @Test
    public void aMilestoneInsertIsPrefilledAfterTheChosenRow() {
        Host host = new Host().seed(DATA);
        // The chosen row is task 3000000001 with orderno 5.
        FormView view = host.open("pmts_task_insert", params("fastdefinedmilepost", ", orderno: 5, ordernotaskid: 3000000001"));
        IDataModel model = view.getModel();
        assertEquals(7L, ((DynamicObject) model.getValue("projectnum")).getPkValue());
        assertEquals(1L, ((DynamicObject) model.getValue("useorg")).getPkValue());
        assertEquals(5L, ((DynamicObject) model.getValue("wbs")).getPkValue());
        // The milestone operation sets scheduletype '3'.
        assertEquals("3", model.getValue("scheduletype"));
        // The new record goes right after the chosen row: 5 + 1 = 6.
        assertEquals(6L, ((Number) model.getValue("orderno")).longValue());
        assertTrue(host.transcript().contains("caption planstartdate = 计划时间"));
    }

    @Test
    public void savingMovesTheLaterSiblingsDownAndFlagsTheGantt() {
        Host host = new Host().seed(DATA);
        // Any open page can serve as the gantt; only its page id is passed on.
        FormView gantt = host.open("pmts_deleteconfirm", "{}");
        FormView view = host.open("pmts_task_insert", params("fastdefinedtask", ", orderno: 5, ordernotaskid: 3000000001, ganttPageId: '"
                + gantt.getPageId() + "'"));
        // The task operation sets scheduletype '1'.
        assertEquals("1", view.getModel().getValue("scheduletype"));
        host.play(view, "{operation: 'save'}");
        // The chosen row keeps 5 and the new task takes 6. Siblings ordered after it are
        // renumbered one by one from 7, so 6 becomes 7 and 9 becomes 8, while 2 stays.
        assertEquals(5, host.store().load("pmts_task", 3000000001L).getInt("orderno"));
        assertEquals(7, host.store().load("pmts_task", 3000000002L).getInt("orderno"));
        assertEquals(8, host.store().load("pmts_task", 3000000003L).getInt("orderno"));
        assertEquals(2, host.store().load("pmts_task", 3000000004L).getInt("orderno"));
        // The flag is stored as the string "true" in the gantt's own page cache.
        assertEquals("true", new PageCache(gantt.getPageId()).get("needUpdateGantt"));
    }

    @Test
    public void withNoChosenRowTheSiblingsStay() {
        Host host = new Host().seed(DATA);
        // Without orderno and ordernotaskid no siblings are renumbered.
        FormView view = host.open("pmts_task_insert", params("fastdefinedtask", ""));
        host.play(view, "{operation: 'save'}");
        assertEquals(6, host.store().load("pmts_task", 3000000002L).getInt("orderno"));
    }
}
