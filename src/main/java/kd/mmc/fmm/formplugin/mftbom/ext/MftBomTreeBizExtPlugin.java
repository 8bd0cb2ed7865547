/*
 * The default of the BOM tree business extension point: it keeps every node, queries no extra
 * fields and leaves the node colours as the tree set them.
 */
package kd.mmc.fmm.formplugin.mftbom.ext;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

public class MftBomTreeBizExtPlugin implements IMftBomTreeBizExt {

    @Override
    public Boolean addBomEntryNodeExt(TreeNode node, DynamicObject bom, DynamicObject bomEntry) {
        return Boolean.TRUE;
    }

    @Override
    public String getBomSelectPropertiesExt() {
        return "";
    }

    @Override
    public Boolean setNodeColorByBomExt(TreeNode node, Row row, String hasChild) {
        return Boolean.FALSE;
    }
}
