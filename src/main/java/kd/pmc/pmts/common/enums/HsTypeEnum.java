/*
 * Kinds of a human-resource row of a task: a named user or a role.
 */
package kd.pmc.pmts.common.enums;

public enum HsTypeEnum {

    /** 人员 */
    USER("A"),

    /** 角色 */
    ROLE("B");

    private final String value;

    HsTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
