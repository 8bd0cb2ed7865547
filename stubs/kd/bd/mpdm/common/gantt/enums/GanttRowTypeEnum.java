// Stand-in for another module's gantt row types: a text row carries no object.
package kd.bd.mpdm.common.gantt.enums;

public enum GanttRowTypeEnum {
    TEXT("text");

    private final String value;

    GanttRowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
