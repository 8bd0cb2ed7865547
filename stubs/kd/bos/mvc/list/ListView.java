// Stand-in for the host's list view; an interface here, as callers only test for it and read its entity.
package kd.bos.mvc.list;

import kd.bos.list.IListView;

public interface ListView extends IListView {
    String getEntityTypeId();
}
