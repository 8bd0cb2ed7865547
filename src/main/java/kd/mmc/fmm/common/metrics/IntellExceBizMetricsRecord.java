/*
 * Collects the labels and start time for one metrics measurement; recordStartTime must be called
 * first, because getStartTime stays 0 until then.
 */
package kd.mmc.fmm.common.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 业务性能指标记录：实体、操作编码、处理记录数与开始时间
 */
public class IntellExceBizMetricsRecord {

    /**
     * The map keeps insertion order, so labels print in the order the setters were called; setting
     * a label again replaces its value.
     */
    private final Map<String, String> labels = new LinkedHashMap<>(4);

    private long startTime;

    public void setEntity(String entity) {
        labels.put("entity", entity);
    }

    public void setNumber(String number) {
        labels.put("number", number);
    }

    public void setIdcount(String idcount) {
        labels.put("idcount", idcount);
    }

    public void recordStartTime() {
        this.startTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns the live map, not a copy, so changes made by callers affect this record.
     */
    public Map<String, String> getLabels() {
        return labels;
    }
}
