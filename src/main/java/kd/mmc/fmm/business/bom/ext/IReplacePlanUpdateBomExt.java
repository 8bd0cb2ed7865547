package kd.mmc.fmm.business.bom.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 物料替代方案更新BOM清单扩展接口（扩展点 FMM_REPLACEPLAN_UPDATEBOM_EXT）
 */
public interface IReplacePlanUpdateBomExt {
	/**
	 * BOM界面上按替代方案新增替代分录后
	 */
	void afterUpdateBomByForm(IDataModel model, DynamicObject bomEntryMainObj, DynamicObject repObj, int rowIndex);

	/**
	 * 配方单界面上按替代方案新增替代分录后
	 */
	void afterUpdateProgrameByForm(IDataModel model, DynamicObject bomEntryMainObj, DynamicObject repObj, int rowIndex);
}
