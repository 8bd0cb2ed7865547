// Stand-in for the host's list view class: the bill form whose records it lists.
package kd.bos.mvc.list;

import kd.bos.list.IListView;

public interface AbstractListView extends IListView {
    String getBillFormId();
}
