/*
 * No-op implementation of IReplacePlanUpdateBomExt: both callbacks, after a replacement entry is
 * added on the BOM form or the recipe form, leave the model unchanged.
 */
package kd.mmc.fmm.business.bom.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 物料替代方案更新BOM清单扩展的默认实现：不做处理
 */
public class ReplacePlanUpdateBomExtPlugin implements IReplacePlanUpdateBomExt {
	@Override
	public void afterUpdateBomByForm(IDataModel model, DynamicObject bomEntryMainObj, DynamicObject repObj, int rowIndex) {
	}

	@Override
	public void afterUpdateProgrameByForm(IDataModel model, DynamicObject bomEntryMainObj, DynamicObject repObj, int rowIndex) {
	}
}
