/*
 * Holds one node's scene-parameter configuration: the node, the scene parameter, its group,
 * organization ids and one ScenParamConfigEntrys per parameter entity. It is Serializable, and
 * getKey identifies it by node plus scene parameter.
 */
package kd.industry.model.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 节点场景参数配置：节点、场景参数、场景分组、组织及各参数实体的字段设置
 */
public class ScenParamConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String nodeId;
    private Long sceneParamId;
    private long scengroupId;
    /**
     * Both lists are final and start empty; they grow only through addOrgfields and setEntrys, and
     * the getters hand out the live lists.
     */
    private final List<Long> orgfields = new ArrayList<>();
    private final List<ScenParamConfigEntrys> entrys = new ArrayList<>();

    /**
     * 配置的键：节点id_场景参数id
     */
    public String getKey() {
        // Plain concatenation: node 'n1' with parameter 5 gives 'n1_5', and an unset part appears
        // as 'null'.
        return nodeId + "_" + sceneParamId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setSceneParamId(Long sceneParamId) {
        this.sceneParamId = sceneParamId;
    }

    public long getScengroupId() {
        return scengroupId;
    }

    public void setScengroupId(long scengroupId) {
        this.scengroupId = scengroupId;
    }

    public List<Long> getOrgfields() {
        return orgfields;
    }

    public void addOrgfields(long orgId) {
        orgfields.add(orgId);
    }

    public List<ScenParamConfigEntrys> getEntrys() {
        return entrys;
    }

    /**
     * 每个参数实体一组字段设置，逐组追加
     */
    public void setEntrys(ScenParamConfigEntrys paramConfigEntrys) {
        // Nothing checks paramEntityId, so adding the same entity twice keeps both groups.
        entrys.add(paramConfigEntrys);
    }
}
