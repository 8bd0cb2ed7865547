/*
 * Version switches for programes: the material's own version flag, the organisation's programe
 * parameter, and finding or creating the type C bd_bomversion_new row for a bill's material.
 */
package kd.mmc.fmm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.fmm.business.programe.ProgrameConfigBusness;

/**
 * 配方版本工具
 */
public class ProgrameVersionUtils {

	/**
	 * 物料是否启用版本
	 */
	public static boolean isMaterialVsersion(DynamicObject material) {
		// A null material counts as not versioned.
		return material != null && material.getBoolean("isenablematerialversion");
	}

	/**
	 * 组织的配方参数是否启用配方版本
	 */
	public static boolean isProgrameVsersion(long orgId) {
		DynamicObject params = new ProgrameConfigBusness().getOrgParams(orgId);
		// An organisation without programe parameters counts as not versioned.
		return params != null && params.getBoolean("isversion");
	}

	/**
	 * 配方物料的配方版本（类型C）：已有时取第一个，没有时新建一个
	 */
	public static DynamicObject createAndGetProgrameVersion(DynamicObject bill, boolean flag, Object option) {
		DynamicObject material = bill.getDynamicObject("material");
		// A bill without a material gets no version, and nothing is saved.
		if (material == null) {
			return null;
		}
		DynamicObject version = BusinessDataServiceHelper.loadSingle("bd_bomversion_new",
				new QFilter[] { new QFilter("material", "=", material.getPkValue()), new QFilter("type", "=", "C") });
		if (version == null) {
			version = BusinessDataServiceHelper.newDynamicObject("bd_bomversion_new");
			// A new version is numbered as the material number plus -V1 and is saved at once,
			// before it is returned.
			version.set("number", material.getString("number") + "-V1");
			version.set("material", material);
			version.set("type", "C");
			SaveServiceHelper.save(new DynamicObject[] { version });
		}
		return version;
	}
}
