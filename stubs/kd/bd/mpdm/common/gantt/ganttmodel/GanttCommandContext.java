// Stand-in for another module's gantt command context: the gantt page, its plug-in and the event's arguments.
package kd.bd.mpdm.common.gantt.ganttmodel;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class GanttCommandContext {
    private final IFormView view;
    private final String eArgs;
    private final Object plugin;
    private final GanttFilterArg filterArg;

    public GanttCommandContext(IFormView view, String eArgs, Object plugin, GanttFilterArg filterArg) {
        this.view = view;
        this.eArgs = eArgs;
        this.plugin = plugin;
        this.filterArg = filterArg;
    }

    public IFormView getView() {
        return view;
    }

    public String geteArgs() {
        return eArgs;
    }

    /** The gantt page's plug-in that runs the command. */
    public Object getPlugin() {
        return plugin;
    }

    public GanttFilterArg getFilterArg() {
        return filterArg;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }
}
