/*
 * Loads the recipe parameter settings record whose createorg equals the given org id, reading only
 * id, createorg, israte and isversion; ProgramBusiness.isProRate reads israte from it.
 */
package kd.mmc.fmm.business.programe;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 产品配方参数设置业务类
 */
public class ProgrameConfigBusness {

    /**
     * 获取组织的配方参数设置
     * @param orgId 组织ID
     * @return 该组织的参数设置，没有时为null
     */
    public DynamicObject getOrgParams(long orgId) {
        return BusinessDataServiceHelper.loadSingle("fmm_proparamsconfig", "id,createorg,israte,isversion",
                new QFilter[] { new QFilter("createorg", "=", orgId) });
    }
}
