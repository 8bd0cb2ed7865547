/*
 * Holds the fields packed into a BOM tree node id. An id containing '_' is split into six segments
 * in this order: id, unique id, node type, entry id, has-child flag and main-product flag. For
 * example, "100_u1_2_55_true_false" gives id 100, unique id "u1", node type "2", entry id 55,
 * hasChild true and main product false. An id without '_' is read as a bare numeric id of type
 * "0", with hasChild and main product true and a null unique id and entry id.
 */
package kd.mmc.fmm.formplugin.mftbom.bomtree;

import kd.bos.dataentity.utils.StringUtils;

/**
 * @Description 内部构造树节点id的临时实体记录解析之后的参数
 * */
public class MFTTreeNodeIdParams {

    private Long id;

    private String uniqueId;

    private String nodeType;

    private Long entryId;

    private Boolean hasChild;

    private Boolean isMainProductId;

    public MFTTreeNodeIdParams() {

    }

    public MFTTreeNodeIdParams(String nodeId) {
        // The unique id segment must not itself contain '_'. Fewer than six segments throw
        // ArrayIndexOutOfBoundsException, and the first and fourth segments must parse as long.
        if (nodeId.indexOf('_') != -1) {
            String[] split = StringUtils.split(nodeId, "_");
            this.setId(Long.parseLong(split[0]));
            this.setUniqueId(split[1]);
            this.setNodeType(split[2]);
            this.setEntryId(Long.parseLong(split[3]));
            // Only the exact lowercase text "true" sets a flag; anything else reads as false.
            this.setHasChild("true".equals(split[4]));
            this.setMainProductId("true".equals(split[5]));
        } else {
            this.setId(Long.parseLong(nodeId));
            this.setNodeType("0");
            this.setHasChild(true);
            this.setMainProductId(true);
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Boolean getHasChild() {
        return hasChild;
    }

    public void setHasChild(Boolean hasChild) {
        this.hasChild = hasChild;
    }

    public Boolean getMainProductId() {
        return isMainProductId;
    }

    public void setMainProductId(Boolean mainProductId) {
        isMainProductId = mainProductId;
    }
}
