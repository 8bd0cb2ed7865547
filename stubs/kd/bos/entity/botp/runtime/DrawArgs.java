// Stand-in for the host's arguments of a draw (a target bill filled from chosen source bills by a conversion rule).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * Holds the settings of a draw as plain fields; the selected rows, cleared entries and custom
 * parameters are created once and handed out live, so callers fill them in place.
 */
public class DrawArgs {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String targetPageId;
    private String ruleId;
    private boolean buildConvReport;
    private OpInfo opInfo;
    private final List<ListSelectedRow> selectedRows = new ArrayList<>();
    private final List<String> clearEntrys = new ArrayList<>();
    private final Map<String, String> customParams = new HashMap<>();

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getTargetPageId() {
        return targetPageId;
    }

    public void setTargetPageId(String targetPageId) {
        this.targetPageId = targetPageId;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setBuildConvReport(boolean buildConvReport) {
        this.buildConvReport = buildConvReport;
    }

    public void setOpInfo(OpInfo opInfo) {
        this.opInfo = opInfo;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public List<String> getClearEntrys() {
        return clearEntrys;
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }

    public void addCustomParam(String key, String value) {
        customParams.put(key, value);
    }
}
