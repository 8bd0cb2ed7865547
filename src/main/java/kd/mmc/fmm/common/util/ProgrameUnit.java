package kd.mmc.fmm.common.util;

/**
 * 产品配方的常量
 */
public class ProgrameUnit {
	/** 物料分录中由BOM加载生成的系统字段，导入时不取导入值 */
	public static final String[] NO_REPLACE_SYS_FIELDS_GROUP_ENTRY = { "bomentryid", "sourceid", "createtype", "pgroupid", "cgroupid" };
}
