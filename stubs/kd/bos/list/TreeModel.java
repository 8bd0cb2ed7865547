// Stand-in for the host's model of a tree list's tree: the filters on its nodes.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class TreeModel {
    private final List<QFilter> treeFilter = new ArrayList<>();

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }
}
