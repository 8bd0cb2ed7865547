// Stand-in for another module's gantt list plug-in: builds a gantt page's rows and bars from the store through the
// extensions its metadata lists, caches and shows them, and runs the command registered for a gantt event.
package kd.bd.mpdm.common.gantt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.gantt.enums.GanttAreaTypeEnum;
import kd.bd.mpdm.common.gantt.extend.GanttExtendInterface;
import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCrossModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCycleModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttEnumModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttEventSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskMoveSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttViewSchemModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttDecorator;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractResourceFilterDecorator;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.ResourceComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.TaskComponent;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttDealDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttMenusUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bd.mpdm.common.gantt.ganttevent.itf.IGanttCommandClosedCallBack;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCellModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttFilterArg;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttYLinesModel;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.FormView;
import standin.Store;

/**
 * The gantt's settings are the "gantt" part of the page's metadata: "rows", the levels of left rows ({entity, parent:
 * field naming the object of the level above; optional selfParent: field naming an object of the same level that the row
 * sits under instead, and fallbackParent: field naming an object further up that the row sits under when its parent's
 * row is not drawn}); "tasks", the entity whose objects get bars ({entity, entry: entry rows that each get bars, row:
 * field naming the object of the last row level the bars go on}); "crosses", the kinds of bar ({type, obj, start, end,
 * color; isline and labelisshow: whether its bars are linked and labelled, true unless false}); "source" and
 * "jobViewScheme", the settings records the extensions read; "extends", "decorators" and "filterDecorators", class
 * names. Optional: a row level's "menus" (keys); "columns", the cells of each row (field names); "commands" ({event
 * key: class}), "adjust" ({entity: class}) and "menus" ({key: caption} of bars), registered for the gantt;
 * "timelineFillType", "dateLines" (types) and "pageShowSet" ({advanceWarningDay, overdueWarningDay}). The list's filters
 * are the page's filter arguments; they limit the objects of the bars.
 */
public class GanttListPlugin extends AbstractListPlugin {
    private static final AtomicLong REQUESTS = new AtomicLong();

    @Override
    public void afterBindData(EventObject e) {
        build(getView());
    }

    /** A gantt event: "select" (args: the rows, entity#objId), "adjust" (args: the moved bar) or a registered command key; others are not the gantt's. */
    @Override
    public void customEvent(CustomEventArgs e) {
        IFormView view = getView();
        String billFormId = ((ListView) view).getBillFormId();
        String event = e.getEventName();
        if ("select".equals(event)) {
            Set<String> chosen = new HashSet<>(JSON.parseArray(e.getEventArgs(), String.class));
            List<GanttRowDataModel> rows = rows(view);
            rows.forEach(row -> row.setIsSelect(chosen.contains(row.getEntityFlag() + "#" + row.getObjId())));
            return;
        }
        String className = "adjust".equals(event)
                ? GanttTaskMoveSingleton.getSingleInstance().getAdjustCommand(JSON.parseObject(e.getEventArgs()).getString("metaKey"), billFormId)
                : GanttEventSingleton.getSingleInstance().getEventCommand(event, billFormId);
        if (className == null) {
            return;
        }
        AbstractGanttCommand command = (AbstractGanttCommand) create(className);
        command.execute(new GanttCommandContext(view, e.getEventArgs(), this, new GanttFilterArg(filters(view), e.getEventArgs())));
    }

    /** A form a command showed closed: the command registered under the action id takes it back. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String className = GanttEventSingleton.getSingleInstance().getEventCommand(e.getActionId(), ((ListView) getView()).getBillFormId());
        Object command = className == null ? null : create(className);
        if (command instanceof IGanttCommandClosedCallBack) {
            ((IGanttCommandClosedCallBack) command).closedCallBack(e);
        }
    }

    private static List<QFilter> filters(IFormView view) {
        return ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters();
    }

    /** The commands, adjust commands and bar menus the gantt's metadata names. */
    private static void register(JSONObject gantt, String billFormId) {
        JSONObject commands = gantt.getJSONObject("commands");
        JSONObject adjust = gantt.getJSONObject("adjust");
        JSONObject menus = gantt.getJSONObject("menus");
        if (commands != null) {
            commands.forEach((key, className) -> GanttEventSingleton.getSingleInstance().registerEventCommand(key, billFormId, (String) className));
        }
        if (adjust != null) {
            adjust.forEach((entity, className) -> GanttTaskMoveSingleton.getSingleInstance().registerAdjustCommandNew(entity, billFormId, (String) className));
        }
        int index = 0;
        for (String key : menus == null ? Set.<String>of() : menus.keySet()) {
            GanttMenusUtils.registerTaskMenums(new LocaleString(menus.getString(key)), key, index++,
                    gantt.getJSONObject("tasks").getString("entity") + "_" + billFormId);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<GanttRowDataModel> rows(IFormView view) {
        Object rows = GanttCacheUtils.getCacheBigObjectWithDataModel(view.getPageCache(), null, "dataList");
        return rows == null ? new ArrayList<>() : (List<GanttRowDataModel>) rows;
    }

    /** Builds the page's rows and bars, caches them per page and shows them. */
    public static void build(IFormView view) {
        JSONObject gantt = ((FormView) view).metadata().getJSONObject("gantt");
        String billFormId = ((ListView) view).getBillFormId();
        GanttViewSchemModel scheme = new GanttViewSchemModel();
        GanttCycleModel cycle = new GanttCycleModel();
        JSONObject crosses = gantt.getJSONObject("crosses");
        for (String key : crosses.keySet()) {
            JSONObject setting = crosses.getJSONObject(key);
            GanttCrossModel cross = new GanttCrossModel();
            cross.setCrossId(key);
            cross.setCrossType(setting.getString("type"));
            cross.setCrossObj(setting.getString("obj"));
            cross.setCrossObjType(setting.getString("obj"));
            cross.setCrossColorVal(setting.getString("color"));
            cross.setIsline(!Boolean.FALSE.equals(setting.getBoolean("isline")));
            cross.setLabelisshow(!Boolean.FALSE.equals(setting.getBoolean("labelisshow")));
            scheme.getCorssSet().put(key, cross);
            cycle.getGanttBarTimeMap().put(key, new String[] {setting.getString("start"), setting.getString("end")});
        }
        register(gantt, billFormId);
        scheme.setTimelineFillType(gantt.getIntValue("timelineFillType"));
        for (Object type : optional(gantt, "dateLines")) {
            scheme.getyLinesList().add(new GanttYLinesModel(type.toString()));
        }
        JSONObject pageShowSet = gantt.getJSONObject("pageShowSet");
        if (pageShowSet != null) {
            GanttCacheUtils.cacheBigObject(view.getPageId(), "pageShowSet",
                    new GanttPageShowModel(pageShowSet.getBigDecimal("advanceWarningDay"), pageShowSet.getBigDecimal("overdueWarningDay")));
        }
        String requestId = "r" + REQUESTS.incrementAndGet();
        GanttBuildContext context = new GanttBuildContext(requestId, view.getPageId(), billFormId, null,
                record("gantt_source", gantt.getJSONObject("source")), record("gantt_jobviewscheme", gantt.getJSONObject("jobViewScheme")),
                scheme, cycle, new GanttFilterArg(filters(view), null));
        List<GanttExtendInterface> extensions = new ArrayList<>();
        for (Object name : gantt.getJSONArray("extends")) {
            GanttExtendInterface extension = (GanttExtendInterface) create(name.toString());
            if (extension.getBillFormTag().contains(billFormId)) {
                extensions.add(extension);
            }
        }
        JSONObject tasks = gantt.getJSONObject("tasks");
        String taskEntity = tasks.getString("entity");
        Map<String, GanttRowDataModel> rowsByObj = new LinkedHashMap<>();
        Map<String, ResourceComponent> componentsByObj = new HashMap<>();
        List<GanttRowDataModel> roots = new ArrayList<>();
        List<DynamicObject> taskObjs = null;
        String level = null;
        for (JSONObject rowLevel : gantt.getJSONArray("rows").toJavaList(JSONObject.class)) {
            String entity = rowLevel.getString("entity");
            String parentField = rowLevel.getString("parent");
            List<DynamicObject> objs = load(gantt, entity, entity.equals(taskEntity), context, extensions);
            taskObjs = entity.equals(taskEntity) ? objs : taskObjs;
            if (rowLevel.containsKey("selfParent")) {
                Map<String, DynamicObject> byId = objs.stream().collect(Collectors.toMap(o -> String.valueOf(o.getPkValue()), o -> o, (a, b) -> a));
                objs.sort(Comparator.comparingInt(o -> depth(o, rowLevel.getString("selfParent"), byId)));
            }
            for (DynamicObject obj : objs) {
                String parentKey = parentField == null ? null : parentKey(obj, rowLevel, level, rowsByObj);
                GanttRowDataModel parent = rowsByObj.get(parentKey);
                if (parentField != null && parent == null) {
                    continue;
                }
                String objId = String.valueOf(obj.getPkValue());
                GanttRowDataModel row = new GanttRowDataModel(requestId + entity + objId, obj.getString("number"), obj.getString("name"),
                        parent == null ? null : parent.getId(), true, true, parent == null ? 0 : parent.getLevel() + 1, new ArrayList<>(),
                        new ArrayList<>(), entity, objId, parent == null ? null : parent.getObjId());
                if (parent == null) {
                    roots.add(row);
                } else {
                    parent.getChildNodes().add(row);
                }
                for (Object key : optional(rowLevel, "menus")) {
                    GanttEnumModel menu = new GanttEnumModel();
                    menu.setCbNumber(key.toString());
                    menu.setCbLocalname(new LocaleString(key.toString()));
                    row.getMenus().add(menu);
                }
                for (Object field : optional(gantt, "columns")) {
                    GanttCellModel cell = new GanttCellModel();
                    cell.setColIndex(row.getCellList().size());
                    cell.setFieldFlag(field.toString());
                    cell.setVal(GanttUtils.getResouceValue(context, obj, field.toString(), null));
                    row.getCellList().add(cell);
                }
                rowsByObj.put(entity + "#" + objId, row);
                ResourceComponent component = new ResourceComponent(context, obj, row, componentsByObj.get(parentKey));
                componentsByObj.put(entity + "#" + objId, component);
                context.getResourceComp().add(component);
                extensions.forEach(x -> x.changeResourceModel(component));
                extensions.forEach(x -> x.changeMenusVisiable(component));
            }
            level = entity;
        }
        List<GanttRowDataModel> rows = new ArrayList<>();
        roots.forEach(root -> flatten(root, rows));
        if (taskObjs == null) {
            taskObjs = load(gantt, taskEntity, true, context, extensions);
        }
        List<GanttTaskModel> bars = new ArrayList<>();
        List<GanttEnumModel> menus = GanttMenusUtils.getTaskMenus(taskEntity + "_" + billFormId);
        for (DynamicObject obj : taskObjs) {
            TaskComponent component = new TaskComponent(context, obj);
            String objId = String.valueOf(obj.getPkValue());
            List<DynamicObject> lines = tasks.containsKey("entry") ? obj.getDynamicObjectCollection(tasks.getString("entry")) : List.of(obj);
            for (DynamicObject line : lines) {
                GanttRowDataModel row = rowsByObj.get(level + "#" + line.getLong(tasks.getString("row")));
                for (GanttCrossModel cross : row == null ? new ArrayList<GanttCrossModel>() : scheme.getCorssSet().values()) {
                    String[] fields = cycle.getGanttBarTimeMap().get(cross.getCrossId());
                    Date start = line.getDate(fields[0]);
                    Date end = line.getDate(fields[1]);
                    if (start == null || end == null) {
                        continue;
                    }
                    String lineId = String.valueOf(line.getPkValue());
                    GanttTaskModel bar = new GanttTaskModel(row.getId(), requestId + cross.getCrossObj() + "_" + cross.getCrossType() + "_" + objId + "_" + lineId,
                            cross.getCrossId(), cross.getCrossObj(), cross.getCrossType(), new ArrayList<>(menus), start.getTime(), end.getTime(),
                            obj.getString("name"), obj.getString("number"), cross.getLabelisshow(), objId, row.getObjId());
                    bar.setTaskEntryId(lineId);
                    bar.setMetaKey(taskEntity);
                    bar.setBarColor(cross.getCrossColorVal());
                    bar.setAdjustable(true);
                    bar.setDraggable(true);
                    bar.setLeftLine(cross.getIsline());
                    bar.setRightLine(cross.getIsline());
                    component.getGanttTaskModel().add(bar);
                }
            }
            for (Object name : optional(gantt, "decorators")) {
                AbstractGanttDecorator decorator = (AbstractGanttDecorator) create(name.toString());
                decorator.setComponent(component);
                decorator.createGanttModel();
            }
            extensions.forEach(x -> x.changeTaskModel(component));
            bars.addAll(component.getGanttTaskModel());
        }
        extensions.forEach(x -> x.changeDataAfterBuilder(context, rows, bars));
        Map<String, Object> data = new HashMap<>(GanttDealDataUtils.dealData(rows, bars, context, GanttAreaTypeEnum.PLANAREA));
        extensions.forEach(x -> x.changeAllDataAfterBuilder(context, data));
        GanttCacheUtils.cacheBigObjectWithDataModel(view.getPageCache(), null, "dataList", data.get("dataList"));
        GanttCacheUtils.cacheBigObjectWithDataModel(view.getPageCache(), null, "taskDataList", data.get("taskDataList"));
        show((FormView) view, scheme, data);
    }

    /** The objects of an entity that the extensions' fields and filters (and the filter decorators, for rows) select. */
    private static List<DynamicObject> load(JSONObject gantt, String entity, boolean task, GanttBuildContext context,
            List<GanttExtendInterface> extensions) {
        Set<String> fields = new LinkedHashSet<>();
        List<QFilter> filters = new ArrayList<>();
        for (GanttExtendInterface extension : extensions) {
            extension.addEntityField(entity, context, fields);
            if (task) {
                extension.addTaskFilter(entity, context, filters);
            } else {
                extension.addResourceFilter(entity, context, filters);
            }
        }
        if (task) {
            filters.addAll(context.getFilterArg().getQFilters());
        }
        for (Object name : task ? List.of() : optional(gantt, "filterDecorators")) {
            AbstractResourceFilterDecorator decorator = (AbstractResourceFilterDecorator) create(name.toString());
            decorator.setContext(context);
            decorator.decorator(filters);
        }
        return Store.current().select(entity, filters);
    }

    /**
     * The key (entity#objId) of the row the object sits under: the row of its own level that its "selfParent" names, else
     * the row of the level above that its "parent" names, else the row that its "fallbackParent" refers to; null when
     * none is drawn.
     */
    private static String parentKey(DynamicObject obj, JSONObject rowLevel, String level, Map<String, GanttRowDataModel> rowsByObj) {
        String selfParent = rowLevel.getString("selfParent");
        DynamicObject fallback = rowLevel.containsKey("fallbackParent") ? obj.getDynamicObject(rowLevel.getString("fallbackParent")) : null;
        return Stream.of(selfParent == null ? null : rowLevel.getString("entity") + "#" + obj.getLong(selfParent),
                level + "#" + obj.getLong(rowLevel.getString("parent")),
                fallback == null ? null : fallback.getDynamicObjectType().getName() + "#" + fallback.getPkValue())
                .filter(rowsByObj::containsKey).findFirst().orElse(null);
    }

    /** How many of the level's objects are above the object through the field (at most their count, should they loop). */
    private static int depth(DynamicObject obj, String field, Map<String, DynamicObject> byId) {
        int depth = 0;
        for (DynamicObject above = byId.get(String.valueOf(obj.getLong(field))); above != null && depth < byId.size();
                above = byId.get(String.valueOf(above.getLong(field)))) {
            depth++;
        }
        return depth;
    }

    /** The array under the key; empty when there is none. */
    private static List<Object> optional(JSONObject json, String key) {
        return json.getJSONArray(key) == null ? List.of() : json.getJSONArray(key);
    }

    private static void flatten(GanttRowDataModel row, List<GanttRowDataModel> rows) {
        rows.add(row);
        row.getChildNodes().forEach(child -> flatten(child, rows));
    }

    private static DynamicObject record(String entity, JSONObject json) {
        return (DynamicObject) Store.fromJson(entity, json == null ? new JSONObject() : json);
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** Shows the time axis, the rows (entity#objId number name, indented by level) and each row's bars. */
    @SuppressWarnings("unchecked")
    private static void show(FormView view, GanttViewSchemModel scheme, Map<String, Object> data) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        List<GanttRowDataModel> rows = (List<GanttRowDataModel>) data.get("dataList");
        List<GanttTaskModel> bars = (List<GanttTaskModel>) data.get("taskDataList");
        view.say("gantt " + (scheme.getStart() == 0 ? "" : day.format(new Date(scheme.getStart())) + "~" + day.format(new Date(scheme.getEnd())) + ", ")
                + (scheme.getRankStart() == 0 ? "" : "rank start " + day.format(new Date(scheme.getRankStart())) + ", ")
                + scheme.getyLinesList().stream().filter(l -> l.getTime() != 0)
                        .map(l -> "date line " + l.getDatelinetype() + " " + day.format(new Date(l.getTime())) + ", ").collect(Collectors.joining())
                + rows.size() + " rows, " + bars.size() + " bars");
        Set<GanttTaskModel> shown = new HashSet<>();
        for (GanttRowDataModel row : rows) {
            view.say("  ".repeat(row.getLevel() + 1) + row.getEntityFlag() + "#" + row.getObjId() + " " + row.getNumber() + " " + row.getName()
                    + row.getCellList().stream().map(c -> " | " + c.getFieldFlag() + " " + c.getVal()).collect(Collectors.joining())
                    + icon(row.getEntityFlagIndex(), row.getEntityFlagColor()) + icon(row.getEntityFlagIndex1(), row.getEntityFlagColor1())
                    + icon(row.getEntityFlagIndex2(), row.getEntityFlagColor2()) + icon(row.getEntityFlagIndex3(), row.getEntityFlagColor3())
                    + (row.getMenus().isEmpty() ? "" : " menus " + menus(row.getMenus())));
            for (GanttTaskModel bar : bars) {
                if (row.getId().equals(bar.getGroupId()) && shown.add(bar)) {
                    view.say("  ".repeat(row.getLevel() + 2) + "bar " + bar.getMetaKey() + "#" + bar.getObjId() + " entry " + bar.getTaskEntryId()
                            + (bar.getTaskSubEntryId() == null ? "" : "/" + bar.getTaskSubEntryId()) + " " + bar.getCrossType() + " "
                            + day.format(new Date(bar.getStartDate())) + "~" + day.format(new Date(bar.getEndDate()))
                            + (bar.getDesc() == null || bar.getDesc().isEmpty() ? "" : " desc " + bar.getDesc())
                            + (bar.getTitle() == null || bar.getTitle().isEmpty() ? "" : " title " + bar.getTitle())
                            + " menus " + menus(bar.getMenus())
                            + bar.getTaskLink().stream().map(l -> " link " + l.getTaskLinkId() + " " + l.getStartLinePosType() + "-" + l.getEndLinePosType())
                                    .collect(Collectors.joining()));
                }
            }
        }
    }

    private static String icon(String index, String color) {
        return index == null ? "" : " icon " + index + (color == null ? "" : " " + color);
    }

    /** Menu keys; a disabled one is marked so. */
    private static List<String> menus(List<GanttEnumModel> menus) {
        return menus.stream().map(m -> m.getCbNumber() + (m.isDisabled() ? " (disabled)" : "")).collect(Collectors.toList());
    }
}
