package kd.mmc.fmm.business.bom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 替代方案更新BOM的扩展插件基类：替代关系维护插件的getExtPlugin可返回其子类
 */
public abstract class AbstractReplacePlanUpdateBomExtPlugin {
	/**
	 * 新增替代分录后
	 */
	public abstract void afterUpdateBom(IDataModel model, DynamicObject bomEntryMainObj, DynamicObject repObj, int rowIndex);
}
