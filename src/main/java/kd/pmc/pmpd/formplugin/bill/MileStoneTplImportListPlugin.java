/*
 * Cancels both row double-clicks and hyperlink clicks in the list, so neither action runs its
 * default handling.
 */
package kd.pmc.pmpd.formplugin.bill;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class MileStoneTplImportListPlugin extends AbstractListPlugin {

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        evt.setCancel(true);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        args.setCancel(true);
    }
}
