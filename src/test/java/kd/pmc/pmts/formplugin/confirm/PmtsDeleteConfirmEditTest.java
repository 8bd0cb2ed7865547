/*
 * Opens the delete confirmation form pmts_deleteconfirm with rows passed in the data parameter,
 * then checks the grid it fills and what the OK operation returns.
 */
package kd.pmc.pmts.formplugin.confirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Host;

public class PmtsDeleteConfirmEditTest {

    @Test
    public void showsTheRowsItIsGiven() {
        FormView view = new Host().open("pmts_deleteconfirm",
                "{params: {data: [{tasktype: 'WBS', number: 'W01', name: 'Design'}, {tasktype: 'TASK', number: 'T01', name: 'Draw', taskentity: 'pmts_task'}]}}");
        // Each element of data becomes one entryentity row, in order, and carries taskentity when
        // it is given.
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals("W01", rows.get(0).get("number"));
        assertEquals("pmts_task", rows.get(1).get("taskentity"));
    }

    @Test
    public void withoutDataTheGridStaysEmpty() {
        FormView view = new Host().open("pmts_deleteconfirm", "{}");
        // Without a data parameter, no rows are created.
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void okReturnsIsOkAndCloses() {
        Host host = new Host();
        FormView view = host.open("pmts_deleteconfirm", "{params: {data: []}}");
        // The command is passed as a parsed fastjson object instead of a string.
        host.play(view, com.alibaba.fastjson.JSON.parseObject("{operation: 'donothing_ok'}"));
        // OK returns a map with isOk set to true and closes the form.
        assertEquals(Boolean.TRUE, ((Map<?, ?>) view.returnData()).get("isOk"));
        assertTrue(view.isClosed());
    }
}
