// Stand-in for another module's gantt command context: the gantt page, its plug-in and the event's arguments.
package kd.bd.mpdm.common.gantt.ganttmodel;

import kd.bos.form.IFormView;

public class GanttCommandContext {
    private final IFormView view;
    private final String eArgs;

    public GanttCommandContext(IFormView view, String eArgs) {
        this.view = view;
        this.eArgs = eArgs;
    }

    public IFormView getView() {
        return view;
    }

    public String geteArgs() {
        return eArgs;
    }
}
