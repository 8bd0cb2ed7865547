/*
 * Remembers, per user and per list entity, the project last used in the list's projectnum filter
 * and offers it back as that filter's default. setFilter stores the first selected project id in a
 * pmts_historyquerycase record keyed by user and historybdtype (the entity name), creating the
 * record the first time. filterContainerInit reads that value back and checks it against the
 * user's data rule on pmpd_project for the current org. When the stored project falls outside that
 * rule, it substitutes a permitted project. The two paths share only the stored record, so the
 * default follows the last filtered query.
 */
package kd.pmc.pmts.formplugin.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 项目级默认视图：记录用户上一次查询的项目，并作为项目过滤条件的默认值
 */

public class PmtsGanttProjectDefaultList extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(PmtsGanttProjectDefaultList.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        IFormView view = getView();
        if (view instanceof ListView) {
            ControlFilters controlFilters = ((ListView) view).getControlFilters();
            Map<String, ControlFilter> filters = controlFilters.getFilters();
            // Only the project filter is tracked; when the user has not filtered by projectnum.id,
            // nothing is recorded.
            ControlFilter controlFilter = filters.get("projectnum.id");
            if (Objects.isNull(controlFilter)) {
                return;
            }
            List<Object> value = controlFilter.getValue();
            if (value.isEmpty())
                return;
            // Only the first selected value is kept; for example, filtering by projects 101 and
            // 102 stores 101 alone.
            Object o = value.get(0);
            if (value.isEmpty())
                return;
            //创建历史查询记录
            createHistoryQueryCase(o);
        }
    }


    /**
     * Keeps one history record per user and entity. An existing record has its qfilterjson
     * overwritten; otherwise a new one is created with user, historybdtype and the value. The
     * lookup uses the same user and historybdtype filter as queryHistoryCase, so both read and
     * write the same record.
     */
    private void createHistoryQueryCase(Object o) {
        String userId = RequestContext.get().getUserId();
        String name = getModel().getDataEntityType().getName();
        QFilter ext = new QFilter("user", "=", Long.valueOf(userId));
        ext.and(new QFilter("historybdtype", "=", name));

        DynamicObject history = BusinessDataServiceHelper.loadSingleFromCache("pmts_historyquerycase", ext.toArray());
        if (!Objects.isNull(history)) {
            history.set("qfilterjson", o);
            SaveServiceHelper.save(new DynamicObject[]{history});
        } else {
            DynamicObject bos = BusinessDataServiceHelper.newDynamicObject("pmts_historyquerycase");
            bos.set("historybdtype", name);
            bos.set("user", userId);
            bos.set("qfilterjson", o);
            SaveServiceHelper.save(new DynamicObject[]{bos});
        }
    }

    /**
     * 默认项目初始化
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        PermissionService service = (PermissionService) ServiceFactory.getService(PermissionService.class);

        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            // Field names are compared with the .id and .name suffixes removed, so projectnum.id,
            // projectnum.name and projectnum all match.
            String fieldName = commonFilterColumn.getFieldName().replace(".id", "").replace(".name", "");
            if (StringUtils.equals("projectnum", fieldName)) {
                // The data rule is fetched for app fmm, the current user and a list holding only
                // the current org id.
                String appid = AppMetadataCache.getAppInfo("fmm").getId();
                long currUserId = RequestContext.getOrCreate().getCurrUserId();
                long orgId = RequestContext.getOrCreate().getOrgId();
                logger.info(currUserId + "" + orgId);

                QFilter pmpd_project1 = service.getDataRuleWithoutDim(currUserId, appid, "pmpd_project", "47150e89000000ac", new ArrayList<Long>() {
                    {
                        add(RequestContext.getOrCreate().getOrgId());
                    }
                });

                logger.info("filiter1是否为空" + Objects.isNull(pmpd_project1));
                logger.info("获取的filiter1为" + pmpd_project1);

                //获取历史项目
                String res = queryHistoryCase();
                logger.info("res:" + res);
                // With no stored history, the column's default is left untouched.
                if (!StringUtils.isEmpty(res)) {
                    // A null data rule skips the permission check and the stored project is used
                    // unchanged.
                    if (Objects.nonNull(pmpd_project1)) {
                        // Checks that the stored id, parsed with Long.valueOf, is a project the
                        // rule allows; a non-numeric stored value throws NumberFormatException
                        // here.
                        boolean exist = QueryServiceHelper.exists("pmpd_project", new QFilter("id", "=", Long.valueOf(res)).and(pmpd_project1).toArray());
                        //如果 历史项目有值但不在本权限内，则自动取第一条权限里的数据,不做全局数据判断.
                        if (!exist) {
                            // Falls back to whichever permitted project queryOne returns; if none
                            // is permitted, res keeps the stored id. For example, stored id 500
                            // outside a rule permitting 7 and 9 yields 7 or 9 as the default.
                            DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmpd_project", "id", pmpd_project1.toArray());
                            if (Objects.nonNull(dynamicObject)) {
                                res = dynamicObject.get("id").toString();
                            } else {
                                DynamicObject project = QueryServiceHelper.queryOne("pmpd_project", "id", pmpd_project1.toArray());
                                if (Objects.nonNull(project))
                                    res = project.get("id").toString();
                            }
                        }
                    }
                    // The default is set as the id in string form.
                    commonFilterColumn.setDefaultValue(res);
                }
            }
        }
    }


    /**
     * 获取历史查询条件
     */
    private String queryHistoryCase() {
        // Returns the stored qfilterjson for the current user and this list's entity name, or an
        // empty string when there is no record or the value is empty.
        String userId = RequestContext.get().getUserId();
        String res = "";
        String name = getModel().getDataEntityType().getName();
        QFilter ext = new QFilter("user", "=", Long.valueOf(userId));
        ext.and(new QFilter("historybdtype", "=", name));
        DynamicObject history = BusinessDataServiceHelper.loadSingleFromCache("pmts_historyquerycase", ext.toArray());
        if (!Objects.isNull(history)) {
            String qfilterjson = history.getString("qfilterjson");
            if (!StringUtils.isEmpty(qfilterjson)) {
                res = qfilterjson;
            }
        }
        return res;
    }


}
