/*
 * Field keys of the task subsection form.
 */
package kd.pmc.pmts.common.consts;

public class TaskSubsectionConst {

    /** 分段开始时间字段 */
    public static final String[] ENTRY_STARTDATETIME_KEYS = {"subplanstartdate"};

    /** 分段结束时间字段 */
    public static final String[] ENTRY_ENDDATETIME_KEYS = {"subsubplanenddate"};
}
