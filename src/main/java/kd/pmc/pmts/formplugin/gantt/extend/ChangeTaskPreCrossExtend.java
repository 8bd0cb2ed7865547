package kd.pmc.pmts.formplugin.gantt.extend;

/**
 * @Description 前置任务扩展
 *
 */
public class ChangeTaskPreCrossExtend {

}
