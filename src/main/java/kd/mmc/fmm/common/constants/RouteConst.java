package kd.mmc.fmm.common.constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 工艺路线导入的共享数据
 */
public class RouteConst {

    /** 工艺路线版本：“物料或物料组编码-版本规则编码-版本名称” -> 版本 */
    public static final Map<String, Object> routeVerMap = new HashMap<>(16);

    /** 已存在的工艺路线：编码 -> 创建组织编码列表 */
    public static final Map<String, Object> existRoute = new HashMap<>(16);

    /** 工程变更中的工艺路线：编码 -> 创建组织编码列表 */
    public static final Map<String, Object> existEcnRoute = new HashMap<>(16);

    /** 导入文件中录入的列：字段 -> 录入的子列（number、name） */
    public static final Map<String, Object> columnMap = new HashMap<>(16);

    /** 物料的基本单位：物料编码或名称 -> 单位 */
    public static final Map<String, Object> materialUnitMap = new HashMap<>(16);

    /** 工序说明：工序编码 -> 说明 */
    public static final Map<String, Object> operatDescMap = new HashMap<>(16);

    /** 工作中心的作业控制策略和资源活动：工作中心编码或名称 -> {processstrategy, processactivetable} */
    public static final Map<String, Object> operatActiveMap = new HashMap<>(16);

    /** 加工类型：作业控制策略编码或名称 -> 加工类型 */
    public static final Map<String, Object> machTypeMap = new HashMap<>(16);
}
