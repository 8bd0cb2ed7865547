/*
 * Maps field tags to setting values for one parameter entity, keeping insertion order through a
 * LinkedHashMap, and is Serializable so it can travel inside ScenParamConfig.
 */
package kd.industry.model.bean;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一个参数实体的字段设置：字段标识 => 值
 */
public class ScenParamConfigEntrys implements Serializable {
    private static final long serialVersionUID = 1L;

    private String paramEntityId;
    private final Map<String, String> fieldSettings = new LinkedHashMap<>();

    public String getParamEntityId() {
        return paramEntityId;
    }

    public void setParamEntityId(String paramEntityId) {
        this.paramEntityId = paramEntityId;
    }

    public Map<String, String> getFieldSettings() {
        return fieldSettings;
    }

    public void putFieldSettings(String fieldTag, String value) {
        // Putting an existing tag again replaces its value but keeps its first position.
        fieldSettings.put(fieldTag, value);
    }
}
