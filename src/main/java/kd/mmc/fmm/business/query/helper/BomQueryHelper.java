/*
 * Loads the manufacturing BOM for a material. A fixed set of filters (material, base-data
 * visibility for the organisation, enabled, status C) is narrowed by the optional BOM types,
 * version and auxiliary property, and the first row in orderBy order is returned.
 */
package kd.mmc.fmm.business.query.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * BOM查询助手
 */
public class BomQueryHelper {

	/**
	 * 物料在组织下可用的已审核、可用的BOM，按BOM类型（为空时不限）、版本与辅助属性（为空时不限）取第一张
	 *
	 * @return BOM，没有时为null
	 */
	public static DynamicObject getBomFromCache(DynamicObject material, long orgId, DynamicObject manuVersion, Set<Long> bomTypeIds,
			DynamicObject auxProperty, Long configuredCodeId, DynamicObject requireType, DynamicObject wbs, DynamicObject project,
			DynamicObject track, Date expandTime, String selectProperties, String orderBy) {
		List<QFilter> filters = new ArrayList<>(8);
		filters.add(new QFilter("materialid", "=", material.getPkValue()));
		filters.add(BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId));
		filters.add(new QFilter("enable", "=", "1"));
		filters.add(new QFilter("status", "=", "C"));
		// A null or empty bomTypeIds adds no filter, so any BOM type matches rather than none.
		if (bomTypeIds != null && !bomTypeIds.isEmpty()) {
			filters.add(new QFilter("type", "in", bomTypeIds));
		}
		if (manuVersion != null) {
			filters.add(new QFilter("version", "=", manuVersion.getPkValue()));
		}
		if (auxProperty != null) {
			filters.add(new QFilter("auxproperty", "=", auxProperty.getPkValue()));
		}
		// selectProperties decides which fields the returned object carries, and orderBy decides
		// which match comes first when several BOMs pass the filters.
		DynamicObject[] boms = BusinessDataServiceHelper.load("pdm_mftbom", selectProperties, filters.toArray(new QFilter[0]), orderBy);
		// An empty result gives null, so callers must check before use.
		return boms.length == 0 ? null : boms[0];
	}
}
