package kd.mmc.fmm.formplugin.mftbom.ext;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

/**
 * BOM树形维护的业务扩展点（FMM_BOM_TREE_EXT）
 */
public interface IMftBomTreeBizExt {

    /**
     * 是否加入该节点；bomEntry 为分录行，BOM节点时为 null
     */
    Boolean addBomEntryNodeExt(TreeNode node, DynamicObject bom, DynamicObject bomEntry);

    /**
     * 节点着色时追加查询的BOM字段，以逗号开头，如 ",number"
     */
    String getBomSelectPropertiesExt();

    /**
     * 按BOM数据设置节点颜色；hasChild 为节点是否BOM节点
     */
    Boolean setNodeColorByBomExt(TreeNode node, Row row, String hasChild);
}
