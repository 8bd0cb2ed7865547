// Stand-in for the host's tree list model: the tree model of a tree list.
package kd.bos.mvc.list;

import kd.bos.list.TreeModel;

public class TreeListModel extends TreeModel {
}
