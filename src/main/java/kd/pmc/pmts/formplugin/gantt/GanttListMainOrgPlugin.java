/*
 * List plugin that limits and defaults the use-org filter of a base data list. Allowed orgs are
 * found by a chain of calls. First come the user's permitted orgs for the entity's app. Then come
 * the enabled control-unit orgs of the entity's control view in bos_org_structure. Last, those
 * ids, an optional org-function property filter and an optional control-plugin extension filter
 * are applied to bos_org. The chosen org id is kept in the page cache under verifyOrg, createOrg
 * and createorg, and it is rewritten on filter init and on search, so later readers of the cache
 * see the latest org.
 */
package kd.pmc.pmts.formplugin.gantt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.bdctrl.BaseDataListPlugin;
import kd.bos.list.IListView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class GanttListMainOrgPlugin extends BaseDataListPlugin {
    /**
     * Only delegates to the base class; kept as an override point.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        String fieldName = args.getFieldName();
        // Both the filter column and its F7 picker are limited to the same allowed org id list, so
        // the user can neither type nor pick an org outside it.
        if(StringUtils.equals("useorg.name",fieldName)){
            String entityType = getEntityNumber();
            DynamicObjectCollection allUseOrg = getAllUseOrg(entityType);
            List<Long> id =allUseOrg.stream().map(x->x.getLong("id")).collect(Collectors.toList());
            args.addCustomQFilter(new QFilter("id","in",id));
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        if(StringUtils.equals("useorg.name",fieldName)){
            String entityType = getEntityNumber();
            DynamicObjectCollection allUseOrg = getAllUseOrg(entityType);
            List<Long> id =allUseOrg.stream().map(x->x.getLong("id")).collect(Collectors.toList());
            args.addCustomQFilter(new QFilter("id","in",id));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Every new data cycle recomputes the allowed orgs and seeds the cache; defaultOrg is null
        // when the user has no allowed org.
        String entityType = getEntityNumber();
        DynamicObjectCollection allUseOrg = getAllUseOrg(entityType);
        String defaultOrg = getDefaultUseOrg(allUseOrg);
        getPageCache().put("verifyOrg", defaultOrg);
        getPageCache().put("createOrg", defaultOrg);
        getPageCache().put("createorg", defaultOrg);
        getPageCache().put("mainOrgField", "useorg");
        // Stored as a JSON array holding the single field name useorg.name.
        getPageCache().put("needFilterFields", SerializationUtils.toJsonString(Collections.singletonList("useorg.name")));
    }


    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        String entityType = getEntityNumber();
        FilterColumn useOrgColumn = args.getFilterColumn("useorg.name");
        // Lists without a use-org filter column need no defaulting.
        if (useOrgColumn==null){
            return;
        }
        List<Object> defaultValues = useOrgColumn.getDefaultValues();
        // With no saved default the column gets the login org or first allowed org and becomes
        // required and single-select; otherwise the first existing default value is taken as the
        // current org.
        if(CollectionUtils.isEmpty(defaultValues)){
            DynamicObjectCollection allUseOrg = getAllUseOrg(entityType);
            String defaultOrg = getDefaultUseOrg(allUseOrg);
            // Only the first common filter column named useorg.name is changed; the cast assumes
            // that column is a CommonFilterColumn.
            args.getCommonFilterColumns().stream().filter(filterColumn -> StringUtils.equals(filterColumn.getFieldName(), "useorg.name")).findFirst().ifPresent(filterColumn -> {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                commonFilterColumn.setDefaultValue(defaultOrg);
                //设置组织必录且单选
                commonFilterColumn.setMustInput(true);
                commonFilterColumn.setMulti(false);
            });

        }else {
            String org = defaultValues.get(0).toString();
            getPageCache().put("verifyOrg", org);
            getPageCache().put("createOrg", org);
            getPageCache().put("createorg", org);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        IListModel listModel = ((IListView) this.getView()).getListModel();
        // Only base data lists record the custom filter and the chosen org; other entity types
        // skip the whole step.
        if (listModel.getDataEntityType() instanceof BasedataEntityType){
            // Each custom filter entry is a map whose FieldName and Value hold lists; an empty or
            // missing custom filter leaves the cache as it was.
            List<Map<String, List<Object>>> customFilter = (List<Map<String, List<Object>>>) args.getFilterValues().get("customfilter");
            if(CollectionUtils.isEmpty(customFilter)){
                return;
            }
            String customfilterSer = SerializationUtils.toJsonString(customFilter);
            getPageCache().put("customfilter",customfilterSer);
            for (Map<String, List<Object>> stringListMap : customFilter) {
                // A field name containing "useorg" counts as the use-org filter, and its first
                // value becomes the current org; an empty value list changes nothing.
                if(stringListMap.get("FieldName").get(0).toString().contains("useorg")){
                    List<Object> value = stringListMap.get("Value");
                    if(!CollectionUtils.isEmpty(value)){
                        String orgId = value.get(0).toString();
                        getPageCache().put("verifyOrg", orgId);
                        getPageCache().put("createOrg", orgId);
                        getPageCache().put("createorg", orgId);
                    }
                }
            }
        }
    }

    /**
     * Builds the allowed-org list for one entity from a permission result and returns bos_org rows
     * with id and name, sorted by id.
     */
    private DynamicObjectCollection getAllUseOrg(String entityType,String entityNumber,HasPermOrgResult result){
        // When the entity has a use-org function and that function maps to an org property, only
        // orgs whose property is true are kept.
        String useOrgFunc = BaseDataServiceHelper.getUseOrgFunc(entityNumber);
        QFilter[] filters = null;
        // Permission filter on the structure's org field; it is applied only when the user lacks
        // permission on all orgs.
        QFilter idsFilter = new QFilter("org","in",result.getHasPermOrgs());
        List<QFilter> filterList = new ArrayList<>();
        if(!StringUtils.isEmpty(useOrgFunc)){
            String orgFuncPro = OrgServiceHelper.getOrgBizPro(useOrgFunc);
            if(StringUtils.isNotEmpty(orgFuncPro)){
                QFilter orgFuncFilter = new QFilter(orgFuncPro,"=",true);
                filterList.add(orgFuncFilter);
            }
        }
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
        // Control view id: the entity's control view when one exists, else the fixed id 16.
        Long view = 0L;
        if (null==ctrlview){
            view = 16L;
        }else{
            view = ctrlview.getLong("id");
        }
        QFilter f2 = new QFilter("view.id","=",view);
        QFilter f3 = new QFilter("isctrlunit","=",true);
        QFilter f4 = new QFilter("enable","=",true);
        QFilter[] qfilters = null;
        // Users with all-org permission get every enabled control-unit org of the view; others
        // also need the org to be in their permitted set.
        if(result.hasAllOrgPerm()){
            qfilters = new QFilter[]{f2, f3, f4};
        }else{
            qfilters = new QFilter[]{f2, f3, f4,idsFilter};
        }
        Set<Long> viewOrgIds = new HashSet<>(16);
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(BaseDataListPlugin.class.getName(), "bos_org_structure", "org.id", qfilters, "");) {
            Iterator iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Long orgId = row.getLong("org.id");
                // Null org ids are skipped, so the set holds only real ids, and duplicates
                // collapse.
                if (orgId != null) {
                    viewOrgIds.add(orgId);
                }
            }
        }
        // The variable is reused as a filter on bos_org ids; an empty set yields an "in" over no
        // ids.
        idsFilter= new QFilter("id", "in",viewOrgIds);
        filterList.add(idsFilter);
        // Adds the base data control plugin's extension org filter, when one exists, to the same
        // list.
        getAllUseOrg(filterList,entityType);
        filters = filterList.toArray(new QFilter[0]);
       // Sorting by id makes the first row, which getDefaultUseOrg falls back to, the lowest
       // allowed org id.
       return  QueryServiceHelper.query("bos_org", "id,name", filters, "id");
    }

    /**
     * Appends, and never replaces, the extension filter supplied by the entity's control plugin;
     * either being null adds nothing.
     */
    private void getAllUseOrg(List<QFilter> filterList,String entityType) {
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityType);
        if (baseDataCtrlPlugin != null) {
            QFilter extendOrgQFilter = baseDataCtrlPlugin.getExtendOrgQFilter();
            if (extendOrgQFilter != null) {
                filterList.add(extendOrgQFilter);
            }
        }
    }


    /**
     * Entry point for the allowed orgs of the current user; a null permission result gives an
     * empty collection rather than a query.
     */
    private DynamicObjectCollection getAllUseOrg(String entityType){
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String appid = getAppId();
        String entityNumber = getEntityNumber();
        // Permissions are read for the current user, app and entity against a fixed permission
        // item id.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, entityNumber, "47150e89000000ac");
        return result == null ? new DynamicObjectCollection() : getAllUseOrg(entityType,entityNumber,result);

    }


    /**
     * Resolves the app id from the form's app number; a blank number returns null, and a failing
     * lookup falls back to the entity's own app id.
     */
    private String getAppId() {
        MainEntityType met = EntityMetadataCache.getDataEntityType(getEntityNumber());
        String appNumber = getView().getFormShowParameter().getAppId();
        String appid = null;
        if (!StringUtils.isBlank(appNumber)) {
            //按应用编码取应用id，取不到时使用实体所属应用id
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }
        }
        return appid;
    }

    /**
     * Maps the list's bill form id to its entity type id through the form metadata cache.
     */
    private String getEntityNumber() {
        String entity = ((AbstractListView)this.getView()).getBillFormId();
        entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
        return entity;
    }

    /**
     * Prefers the login org when it is in the list, else the first row. Example: ids [100, 200]
     * with login org 200 give "200"; login org 300 gives "100"; an empty list gives null.
     */
    private String getDefaultUseOrg(DynamicObjectCollection col) {
        String defaultUseOrg = null;
        if (!col.isEmpty()) {
            defaultUseOrg =String.valueOf(col.get(0).get("id"));
        }

        long longinOrg = RequestContext.get().getOrgId();
        Iterator iterator = col.iterator();

        while(iterator.hasNext()) {
            DynamicObject obj = (DynamicObject)iterator.next();
            if (longinOrg == obj.getLong("id")) {
                defaultUseOrg = String.valueOf(longinOrg);
            }
        }
        return defaultUseOrg;
    }

}
