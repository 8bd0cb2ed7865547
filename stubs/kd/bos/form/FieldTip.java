// Stand-in for the host's tip on a field: its level, kind, field key and text, and whether it clears an earlier tip.
package kd.bos.form;

public class FieldTip {
    public enum FieldTipsLevel { Error }

    public enum FieldTipsTypes { notNull }

    private final FieldTipsLevel level;
    private final String fieldKey;
    private final String tip;
    private boolean success;

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.level = level;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** As the user sees it: the tip on the field, or its clearing. */
    @Override
    public String toString() {
        return success ? "field tip " + fieldKey + " cleared" : "field tip " + fieldKey + " " + level + ": " + tip;
    }
}
