/*
 * Carries the state of the configuration screen: the selected node id and name, a base
 * configuration id, an entity key, and the field configurations of that entity.
 */
package kd.industry.model.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置界面参数：选择的节点、基础配置及其字段配置
 */
public class EntitySetingParam {
    private String selectNodeId;
    private String selectNodeName;
    private long baseConfigId;
    private String entityKey;
    /**
     * Never null: it starts empty and setBaseDataConfigs swaps a null argument for a new empty
     * list, so addBaseDataConfigs needs no null check.
     */
    private List<BaseDataConfig> baseDataConfigs = new ArrayList<>();

    public String getSelectNodeId() {
        return selectNodeId;
    }

    public void setSelectNodeId(String selectNodeId) {
        this.selectNodeId = selectNodeId;
    }

    public String getSelectNodeName() {
        return selectNodeName;
    }

    public void setSelectNodeName(String selectNodeName) {
        this.selectNodeName = selectNodeName;
    }

    public long getBaseConfigId() {
        return baseConfigId;
    }

    public void setBaseConfigId(long baseConfigId) {
        this.baseConfigId = baseConfigId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public List<BaseDataConfig> getBaseDataConfigs() {
        // Returns the live list, so a caller's changes show up here.
        return baseDataConfigs;
    }

    public void setBaseDataConfigs(List<BaseDataConfig> baseDataConfigs) {
        // A non-null list is kept as given, so later changes the caller makes to it are visible
        // here.
        this.baseDataConfigs = baseDataConfigs == null ? new ArrayList<>() : baseDataConfigs;
    }

    public void addBaseDataConfigs(BaseDataConfig baseDataConfig) {
        baseDataConfigs.add(baseDataConfig);
    }
}
