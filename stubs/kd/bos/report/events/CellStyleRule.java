// Stand-in for the host's rule that colours a report column's cells when a condition on the row holds.
package kd.bos.report.events;

public class CellStyleRule {
    private String fieldKey;
    private String backgroundColor;
    private String condition;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
