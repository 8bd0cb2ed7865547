// Stand-in for the host's list hyperlink click event: the list row's field the user clicked.
package kd.bos.list.events;

import java.util.EventObject;

public class ListHyperLinkClickEvent extends EventObject {
    public ListHyperLinkClickEvent(Object source) {
        super(source);
    }
}
