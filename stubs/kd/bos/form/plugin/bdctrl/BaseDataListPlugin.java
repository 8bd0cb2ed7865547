// Stand-in for the host's list plug-in of base data: the list plug-in's events, nothing of its own.
package kd.bos.form.plugin.bdctrl;

import kd.bos.list.plugin.AbstractListPlugin;

public class BaseDataListPlugin extends AbstractListPlugin {
}
