// Stand-in for the host's close callback: when a shown form closes, the plug-in hears it under the action id.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    /** The plug-in named by its class, on the form that shows the child; the host tells every plug-in there. */
    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
