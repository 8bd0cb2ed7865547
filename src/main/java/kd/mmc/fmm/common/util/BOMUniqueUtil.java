/*
 * Checks that a manufacturing BOM is unique within its creating organisation. It builds one filter
 * per unique field from the BOM's own values, excludes the BOM itself, and looks for any other
 * pdm_mftbom row that matches all of them. The second method reads a text parameter of the fmm
 * application for the organisation of the current request.
 */
package kd.mmc.fmm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * BOM唯一性校验工具类
 */
public class BOMUniqueUtil {

    /**
     * 决定BOM唯一的字段：BOM类型、产品编码、辅助属性、配置编码、BOM版本、项目
     */
    private static final String[] UNIQUE_FIELDS = {"type", "materialid", "auxproperty", "configuredcode", "version", "wbs"};

    /**
     * BOM唯一性校验：创建组织下不允许存在唯一字段都相同的其他BOM
     *
     * @param bom  BOM数据，创建组织为要校验的组织
     * @param mode 校验场景，assign：分配（同一BOM分配生成的数据不算重复）
     * @return 错误信息，空串表示校验通过
     */
    public static String bomUniqueCheck(DynamicObject bom, String mode) {
        List<QFilter> filters = new ArrayList<>(UNIQUE_FIELDS.length + 3);
        // createorg must be set on the BOM, otherwise getPkValue is called on null and throws.
        filters.add(new QFilter("createorg", "=", bom.getDynamicObject("createorg").getPkValue()));
        // Excluding the BOM's own id keeps an already saved BOM from matching itself.
        filters.add(new QFilter("id", "!=", bom.getPkValue()));
        if ("assign".equals(mode)) {
            // In assign mode, rows whose masterid is this BOM's id are also excluded, so rows
            // created by assigning this BOM are not reported as duplicates.
            filters.add(new QFilter("masterid", "!=", bom.getPkValue()));
        }
        for (String field : UNIQUE_FIELDS) {
            Object value = bom.get(field);
            // Base-data fields compare by primary key and plain values compare as they are, so a
            // BOM is a duplicate only when all six fields are equal.
            filters.add(new QFilter(field, "=", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        }
        // One match is enough for the message, so only a single row with id and number is loaded.
        DynamicObject sameBom = BusinessDataServiceHelper.loadSingle("pdm_mftbom", "id,number", filters.toArray(new QFilter[0]));
        if (sameBom == null) {
            return "";
        }
        DynamicObject org = bom.getDynamicObject("createorg");
        // The organisation name falls back to empty text when missing, so the message still
        // formats.
        return ResManager.loadKDString("组织“%1$s”下已存在相同的BOM“%2$s”。", "BOMUniqueUtil_0", "mmc-fmm-common",
                MMCUtils.getDynamicObjectStringData(org, "name"), sameBom.getString("number"));
    }

    /**
     * 取制造应用参数的文本值，参数或应用不存在时返回null
     */
    public static String getStringParamValue(String key) {
        // If the fmm app is missing, the method returns null before any parameter lookup.
        String appId = BizAppServiceHelp.getAppIdByAppNumber("fmm");
        if (appId == null) {
            return null;
        }
        // Parameters are read from the cache for the organisation in RequestContext, not for an
        // organisation passed in.
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(appId, RequestContext.get().getOrgId()), key);
        return value == null ? null : value.toString();
    }
}
