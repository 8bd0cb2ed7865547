// Stand-in for the host's list view; an interface here, as callers only test for it and read its entity.
package kd.bos.mvc.list;

public interface ListView extends AbstractListView {
    String getEntityTypeId();
}
