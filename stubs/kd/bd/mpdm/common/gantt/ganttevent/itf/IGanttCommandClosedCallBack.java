// Stand-in for another module's gantt command close callback: a command that takes back what its child form returned.
package kd.bd.mpdm.common.gantt.ganttevent.itf;

import kd.bos.form.events.ClosedCallBackEvent;

public interface IGanttCommandClosedCallBack {
    void closedCallBack(ClosedCallBackEvent event);
}
