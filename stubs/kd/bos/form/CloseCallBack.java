// Stand-in for the host's close callback: when a shown form closes, the plug-in hears it under the action id.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private final IFormPlugin plugin;
    private final String className;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.className = null;
        this.actionId = actionId;
    }

    /**
     * The plug-in named by its class, on the form that shows the child; the host tells every plug-in there. A class that
     * is an ICloseCallBack is made and told itself.
     */
    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
