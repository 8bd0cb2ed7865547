/*
 * Route version initialisation state per organisation, and the fmm app parameter that switches
 * route version management on. Old routes are pdm_route rows of the organisation (createorg) that
 * have no route version yet. The initialisation state of an organisation is its
 * fmm_routeversioninit row: status "1" while the initialisation runs, "2" once it has finished.
 */
package kd.mmc.fmm.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.business.bom.BomReplaceUtils;

/**
 * 工艺路线旧版本初始化工具类
 */
public class RouteOldVsersionInitUtils {

    /** 初始化记录实体 */
    public static final String INIT_ENTITY = "fmm_routeversioninit";
    /** 初始化状态：执行中 */
    public static final String STATUS_RUNNING = "1";
    /** 初始化状态：已完成 */
    public static final String STATUS_END = "2";

    /**
     * 是否存在旧版本的工艺路线：录入了旧版本名称而没有工艺路线版本
     */
    public static boolean isExistsHisRtByParam(Long orgId) {
        // Reads the organisation's routes that have no route version and reports true as soon as
        // one has a non-empty old version name; an organisation with no such routes gives false.
        return getNoVersionRoutes(orgId).stream().anyMatch(rt -> StringUtils.isNotEmpty(rt.getString("version")));
    }

    /**
     * 是否存在状态不为空且没有工艺路线版本的工艺路线
     */
    public static boolean isExistsHisNullVersionRt(Long orgId) {
        // Same set of routes as above, but tested on the status field instead of the version name.
        return getNoVersionRoutes(orgId).stream().anyMatch(rt -> StringUtils.isNotEmpty(rt.getString("status")));
    }

    /**
     * 校验版本名称：同一编码的工艺路线不能有相同的旧版本名称
     * @return 提示信息，为空表示有效
     */
    public static String checkVersionNameIsValide(Long orgId) {
        Set<String> keys = new HashSet<>(16);
        for (DynamicObject rt : getNoVersionRoutes(orgId)) {
            String version = rt.getString("version");
            // The key is number, a hyphen and version name, so route A with version V1 twice fails
            // while A-V1 and B-V1 pass; routes without a version name are not checked.
            if (StringUtils.isNotEmpty(version) && !keys.add(rt.getString("number") + "-" + version)) {
                // Stops at the first repeat, so the message names only one route and version.
                return String.format(ResManager.loadKDString("工艺路线“%1$s”存在重复的版本名称“%2$s”，无法初始化。", "RouteOldVsersionInitUtils_0", "mmc-fmm-common", new Object[0]), rt.getString("number"), version);
            }
        }
        return "";
    }

    public static boolean isInitRunning(Long orgId) {
        // Set.of rejects null, so a null orgId throws instead of returning false.
        return !getStatusOrgId(Set.of(orgId), STATUS_RUNNING).isEmpty();
    }

    public static boolean isEndInit(Long orgId) {
        // True once the organisation's init row has status 2, finished.
        return !getStatusOrgId(Set.of(orgId), STATUS_END).isEmpty();
    }

    public static Set<Long> getEndInitStatusOrgId(Set<Long> orgIds) {
        // Returns only those of the given organisations whose initialisation has finished; the
        // running variant below works the same way.
        return getStatusOrgId(orgIds, STATUS_END);
    }

    public static Set<Long> getIsRunningStatusOrgId(Set<Long> orgIds) {
        return getStatusOrgId(orgIds, STATUS_RUNNING);
    }

    public static String getOrgName(Long orgId) {
        // An unknown organisation gives empty text.
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[] {new QFilter("id", "=", orgId)});
        return org == null ? "" : org.getString("name");
    }

    public static String getOrgNames(Set<Long> orgIds) {
        // The names of the organisations found are joined with the Chinese enumeration comma; ids
        // with no bos_org row are skipped, and the order is that of the query.
        return QueryServiceHelper.query("bos_org", "name", new QFilter[] {new QFilter("id", "in", orgIds)}).stream()
                .map(org -> org.getString("name")).collect(Collectors.joining("、"));
    }

    /**
     * @param isAllOrg 1：所有生产组织，0：选中的组织
     */
    public static Set<Long> getOrgIdSet(String isAllOrg, String selectOrgids) {
        // Any value other than "1", null included, uses the selected ids.
        if (!"1".equals(isAllOrg)) {
            return ParseStringToLongSet(selectOrgids);
        }
        // A LinkedHashSet keeps the organisations in the order the query returns them.
        return QueryServiceHelper.query("bos_org", "id", new QFilter[] {new QFilter("fisproduce", "=", true)}).stream()
                .map(org -> org.getLong("id")).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * 逗号分隔的id串转为集合，也接受集合的文本形式，如“[3, 7]”
     */
    public static Set<Long> ParseStringToLongSet(String ids) {
        return BomReplaceUtils.ParseStringToLongSet(ids);
    }

    /**
     * 保存制造基础应用参数
     */
    public static void setBizAppParamData(Long orgId, String paramNumber, boolean value) {
        // Only this one parameter is passed to saveAppParameter.
        Map<String, Object> params = new HashMap<>(1);
        params.put(paramNumber, value);
        SystemParamServiceHelper.saveAppParameter(buildAppParam(orgId), params);
    }

    private static AppParam buildAppParam(Long orgId) {
        // The fmm app row supplies the app id and its organisation view type; if the app row is
        // missing, bizApp is null and the next line throws.
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc", new QFilter[] {new QFilter("number", "=", "fmm")});
        AppParam appParam = new AppParam();
        appParam.setAppId(bizApp.getString("id"));
        appParam.setViewType(bizApp.getString("orgfunc"));
        appParam.setOrgId(orgId);
        appParam.setActBookId(0L);
        return appParam;
    }

    private static List<DynamicObject> getNoVersionRoutes(Long orgId) {
        // The "is null" filter on routeversion picks routes not yet linked to a route version;
        // only the fields the checks read are queried.
        return QueryServiceHelper.query("pdm_route", "number,version,status,routeversion",
                new QFilter[] {new QFilter("createorg", "=", orgId), new QFilter("routeversion", "is null", null)});
    }

    private static Set<Long> getStatusOrgId(Set<Long> orgIds, String status) {
        // Keeps those of the given organisations that have an init row with this status, collected
        // into a set so repeated rows collapse.
        return QueryServiceHelper.query(INIT_ENTITY, "org", new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("status", "=", status)})
                .stream().map(row -> row.getLong("org")).collect(Collectors.toSet());
    }
}
