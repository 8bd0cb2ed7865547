/*
 * Loads, through one shared instance, the feature-material records whose feature-info entries
 * reference any of the given feature types, as a map keyed by primary key.
 */
package kd.mmc.fmm.business.bom;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 特征物料加载：按特征类找出所属的特征物料
 */
public class BOMFeatureMatEntryLoadBusiness {
    /** 特征物料：materielnum 为物料，分录 featureinfo 的 featuretype 为所属特征类 */
    private static final String FEATURE_MATERIAL = "mpdm_featurematerial";

    /**
     * Holds no state that changes, so one shared instance serves every caller.
     */
    private static final BOMFeatureMatEntryLoadBusiness INSTANCE = new BOMFeatureMatEntryLoadBusiness();

    public static BOMFeatureMatEntryLoadBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * 属于任一特征类的特征物料，按主键
     */
    public Map<Object, DynamicObject> getFeatureMat(Set<Long> featureTypeIds) {
        QFilter filter = new QFilter("featureinfo.featuretype", "in", featureTypeIds);
        // Only materielnum and the feature types are selected, so other properties of the returned
        // objects are not loaded.
        return BusinessDataServiceHelper.loadFromCache(FEATURE_MATERIAL, "materielnum,featureinfo.featuretype", new QFilter[]{filter});
    }
}
