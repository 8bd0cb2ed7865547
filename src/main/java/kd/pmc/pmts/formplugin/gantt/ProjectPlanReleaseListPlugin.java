/*
 * Controls which project plan release versions a list shows and remembers the projects a user
 * filtered on. setFilter limits the list to the latest version per project for the allowed version
 * types. It then saves the project ids picked in the filter bar into a pmts_historyquerycase
 * record keyed by user and form id. filterContainerInit reads that record back through
 * queryHistoryCase and sets those projects as the filter's defaults, so a saved selection is
 * restored the next time the filter bar is built.
 */
package kd.pmc.pmts.formplugin.gantt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.business.helper.ProjectPlanReleaseHelper;

public class ProjectPlanReleaseListPlugin extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().getPageCache().put("isShow", "1");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 对方案列表进行过滤, 同一项目只显示最新的一个方案即可.
        Map<Object, Object> latestMap = new LinkedHashMap<>(16);
        IListView listView = (IListView) this.getView();
        String billFormId = listView.getBillFormId();
        QFilter qFilter = new QFilter("versiontype", "in", ProjectPlanReleaseHelper.PLANTYPE_VERSIONTYPE.values());
        // 排除键 0 对应的版本类型
        qFilter = qFilter.and(new QFilter("versiontype", "!=", ProjectPlanReleaseHelper.PLANTYPE_VERSIONTYPE.get(0L)));
        // The release form replaces the whole filter instead of narrowing it, so the two lists
        // split the mapped version types between them with no overlap.
        if (StringUtils.equals("fmm_projectplan_release", billFormId)) {
            // 只查询键 0 对应的版本类型
            qFilter = new QFilter("versiontype", "=", ProjectPlanReleaseHelper.PLANTYPE_VERSIONTYPE.get(0L));
        }
        // Rows come ordered by createtime, and the LinkedHashMap keeps one entry per projectnum,
        // so a later row overwrites an earlier one. For example, versions v1 then v2 of project P
        // leave P mapped to v2, the most recently created.
        DynamicObjectCollection versions = QueryServiceHelper.query("mpdm_gantt_version_task", "id,projectnum", qFilter.toArray(), "createtime");
        for (DynamicObject version : versions) {
            latestMap.put(version.get("projectnum"), version.get("id"));
        }
        // Only these latest version ids can appear in the list.
        e.getQFilters().add(new QFilter("id", "in", latestMap.values()));
        // 查找过滤栏中的项目
        ControlFilters controlFilters = ((ListView) listView).getControlFilters();
        Map<String, ControlFilter> filters = controlFilters.getFilters();
        // The selection is saved only when the filter bar has a projectnum.id filter with values;
        // an empty selection returns early and leaves any saved record as it was.
        if (filters.containsKey("projectnum.id")) {
            ControlFilter controlFilter = filters.get("projectnum.id");
            List<Object> value = controlFilter.getValue();
            if (value.isEmpty())
                return;
            List<Long> ids = new ArrayList<>();
            // Values may be strings or Longs. Null, empty strings and other types are dropped, and
            // a non-numeric string makes Long.valueOf throw.
            for (Object o : value) {
                if (Objects.isNull(o))
                    continue;
                if (o instanceof String && !StringUtils.isEmpty((String) o))
                    ids.add(Long.valueOf((String) o));
                else if (o instanceof Long)
                    ids.add((Long) o);
            }
            createHistoryQueryCase(ids, billFormId);
        }
    }

    /**
     * 实现功能:
     * 存储用户在项目计划发布功能中，选择的筛选的项目到工作缓存实体中
     *
     * @param name ,表单的业务编码，作为历史业务查询器的业务编码信息
     * @param ids  ，记录选中的项目
     */
    private void createHistoryQueryCase(List<Long> ids, String name) {
        // The record is found by pairing the current user id with the form id in historybdtype;
        // the user id must be numeric for Long.valueOf.
        String userId = RequestContext.get().getUserId();
        QFilter ext = new QFilter("user", "=", Long.valueOf(userId));
        ext.and(new QFilter("historybdtype", "=", name));
        DynamicObject history = BusinessDataServiceHelper.loadSingleFromCache("pmts_historyquerycase", ext.toArray());
        if (!Objects.isNull(history)) {
            // 若对应的 用户 的选择项目的工作缓存实体中存在已记录的项目
            DynamicObjectCollection dycol = history.getDynamicObjectCollection("releaseselectedproject");
            // The saved project entries are replaced as a whole by the new selection rather than
            // merged, so the record holds only the latest choice.
            DynamicObjectCollection res = createReleaseProject(ids, dycol.getDynamicObjectType());
            history.set("releaseselectedproject", res);
            SaveServiceHelper.save(new DynamicObject[]{history});
        } else {
            // 若对应的用户的选择项目的工作缓存实体中，不存在记录的项目
            DynamicObject bos = BusinessDataServiceHelper.newDynamicObject("pmts_historyquerycase");
            bos.set("historybdtype", name);
            bos.set("user", userId);
            DynamicObjectCollection dycol = bos.getDynamicObjectCollection("releaseselectedproject");
            DynamicObjectCollection res = createReleaseProject(ids, dycol.getDynamicObjectType());
            bos.set("releaseselectedproject", res);
            SaveServiceHelper.save(new DynamicObject[]{bos});
        }
    }

    /**
     * 实现功能:将查询出来的项目转换为发布项目分录dynamicobjectcollection
     *
     * @param ids  需要的项目ids
     * @param type entityType
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection createReleaseProject(List<Long> ids, DynamicObjectType type) {
        // Projects are loaded as full pmpd_project objects. Each loaded object is wrapped in a new
        // entry row of the given type under fbasedataid, one row per object.
        DynamicObject[] pmts_projects = BusinessDataServiceHelper.load(ids.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("pmpd_project"));
        DynamicObjectCollection res = new DynamicObjectCollection();
        for (DynamicObject pro : pmts_projects) {
            DynamicObject tempt = new DynamicObject(type);
            tempt.set("fbasedataid", pro);
            res.add(tempt);
        }
        return res;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 用户选择的项目在 setFilter 中存储，这里只需要读取
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            // Stripping the .id, .name and .number suffixes lets the projectnum column match
            // however it is bound; for example, projectnum.number becomes projectnum.
            String fieldName = commonFilterColumn.getFieldName().replace(".id", "").replace(".name", "").replace(".number", "");
            if (StringUtils.equals("projectnum", fieldName)) {
                // 从工作缓存实体中读取用户的选择项目，作为过滤栏的默认值
                Object[] res = queryHistoryCase();
                // Defaults are set only when saved ids exist, so a user with no history keeps the
                // column's normal defaults.
                if (!Objects.isNull(res) && res.length > 0)
                    commonFilterColumn.setDefaultValues(res);
            }
        }
    }

    /**
     * 实现功能:根据用户id，当前单据，来判断是否存在对应的缓存记录，若不存在，默认为空返回，否则从缓存中读取项目ids
     *
     * @return String[]
     */
    private String[] queryHistoryCase() {
        // Uses the same user and form-id key that createHistoryQueryCase writes. It returns the
        // saved project primary keys as strings, the form setFilter later parses back with
        // Long.valueOf, and an empty array when there is no record or no entries.
        String userId = RequestContext.get().getUserId();
        List<String> res = new ArrayList<>();
        IListView listView = (IListView) this.getView();
        String name = listView.getBillFormId();
        QFilter ext = new QFilter("user", "=", Long.valueOf(userId));
        ext.and(new QFilter("historybdtype", "=", name));
        DynamicObject history = BusinessDataServiceHelper.loadSingleFromCache("pmts_historyquerycase", ext.toArray());
        if (!Objects.isNull(history)) {
            //若该单据存在对应的历史查询记录，则获取控制查询的实体对象
            DynamicObjectCollection qfilterjson = history.getDynamicObjectCollection("releaseselectedproject");
            if (Objects.isNull(qfilterjson) || qfilterjson.isEmpty())
                return res.toArray(new String[0]);
            for (DynamicObject pro : qfilterjson) {
                Object fbasedataid = pro.getDynamicObject("fbasedataid").getPkValue();
                res.add(String.valueOf(fbasedataid));
            }
        }
        return res.toArray(new String[0]);
    }
}
