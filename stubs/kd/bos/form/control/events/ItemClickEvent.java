// Stand-in for the host's toolbar item click event.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {
    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    /** The operation the item runs; the stand-in's toolbar items run the operation of their own key. */
    public String getOperationKey() {
        return itemKey;
    }
}
