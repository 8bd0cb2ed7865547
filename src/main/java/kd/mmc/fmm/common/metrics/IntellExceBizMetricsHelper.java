/*
 * Logs operation timings at info level: the elapsed time is the current time minus the caller's
 * startTime, in milliseconds, printed together with a label map.
 */
package kd.mmc.fmm.common.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 业务性能指标：记录操作耗时
 */
public class IntellExceBizMetricsHelper {

    private static final Log logger = LogFactory.getLog(IntellExceBizMetricsHelper.class);

    public static void bizMetrics(long startTime, Map<String, String> labels) {
        logger.info("biz metrics " + labels + " cost " + (System.currentTimeMillis() - startTime) + "ms");
    }

    public static void bizMetrics(long startTime, String entity, Map<String, String> labels) {
        // The labels are copied, so adding entity leaves the caller's map untouched; the copy
        // keeps the caller's order, and an existing entity label is overwritten.
        Map<String, String> entityLabels = new LinkedHashMap<>(labels);
        entityLabels.put("entity", entity);
        bizMetrics(startTime, entityLabels);
    }
}
