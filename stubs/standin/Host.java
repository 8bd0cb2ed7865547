// The stand-in host and its runner: opens a form from forms/<formId>.json, fires its plug-ins' events as the host
// would, plays a scenario's actions, and prints a transcript of what the user would see.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.entity.filter.CompareType;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public final class Host {
    private final List<String> transcript = new ArrayList<>();
    private final Store store = new Store(transcript);
    private final List<FormView> views = new ArrayList<>();
    /** The record that a copy operation hands to the new form it opens, or null. */
    private DynamicObject copying;
    /** Page ids stay unique across hosts, as page caches outlive them. */
    private static final AtomicLong PAGES = new AtomicLong();
    /** The host that runs now: the session's views are its forms. */
    private static Host current;

    public Host() {
        current = this;
        Store.use(store);
        RequestContext.get().set(0L, 0L);
    }

    /** mvn -q -B compile exec:java -Dexec.args="formId [scenario.json]" */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: standin.Host <formId> [scenario.json]");
            System.exit(2);
        }
        JSONObject scenario = args.length > 1
                ? JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8), Feature.OrderedField) : new JSONObject();
        Host host = new Host();
        host.seed(scenario.getJSONObject("data"));
        JSONArray sql = scenario.getJSONArray("sql");
        host.sql(sql == null ? new String[0] : sql.toArray(new String[0]));
        FormView view = host.open(args[0], scenario);
        if (view != null) {
            JSONArray actions = scenario.getJSONArray("actions");
            for (int i = 0; actions != null && i < actions.size(); i++) {
                host.play(view, actions.getJSONObject(i));
            }
            if (view.model != null) {
                host.say("data: " + show(view.model.getDataEntity().values()));
            }
            // a record form that the actions opened and left open, such as a copy, shows its data too
            host.views.stream().filter(v -> v != view && !v.closed && v.model != null && !(v.parameter instanceof ListShowParameter))
                    .forEach(v -> host.say("data of " + v.formId() + ": " + show(v.model.getDataEntity().values())));
        }
        host.transcript.forEach(System.out::println);
    }

    public Store store() {
        return store;
    }

    /** Every line the user would have seen so far. */
    public List<String> transcript() {
        return transcript;
    }

    void say(String line) {
        transcript.add(line);
    }

    /** Puts rows into the store: {entity: [row, …], …}. */
    public Host seed(JSONObject data) {
        if (data != null) {
            data.forEach((entity, rows) -> ((JSONArray) rows).forEach(row -> store.insert(entity, (JSONObject) row)));
        }
        return this;
    }

    /** Runs SQL on the stand-in's database, such as the create table of a table that a job's SQL reads. */
    public Host sql(String... statements) {
        for (String statement : statements) {
            DB.execute(DBRoute.of(null), statement, new Object[0]);
        }
        return this;
    }

    public Host seed(String json) {
        return seed(JSON.parseObject(json));
    }

    /** Opens a form as the user would: show holds status, pkId and params; null when the open was cancelled. */
    public FormView open(String formId, JSONObject show) {
        if (show.containsKey("user") || show.containsKey("org")) {
            RequestContext.get().set(show.getLongValue("user"), show.getLongValue("org"));
        }
        Meta meta = Meta.load(formId);
        FormShowParameter parameter;
        if ("list".equals(meta.kind) || "gantt".equals(meta.kind)) {
            parameter = new ListShowParameter();
            ((ListShowParameter) parameter).setBillFormId(meta.billFormId);
            JSONArray filters = show.getJSONArray("filters");
            for (int i = 0; filters != null && i < filters.size(); i++) {
                JSONArray f = filters.getJSONArray(i);
                ((ListShowParameter) parameter).getListFilterParameter().getQFilters().add(new QFilter(f.getString(0), f.getString(1), Store.fromJson(meta.entityType.getName(), f.get(2))));
            }
        } else if ("report".equals(meta.kind)) {
            parameter = new ReportShowParameter();
        } else {
            parameter = new BillShowParameter();
            ((BillShowParameter) parameter).setPkId(show.get("pkId"));
        }
        parameter.setFormId(formId);
        parameter.setStatus(show.containsKey("status") ? OperationStatus.valueOf(show.getString("status"))
                : parameter instanceof ListShowParameter ? OperationStatus.VIEW : null);
        if (show.containsKey("params")) {
            parameter.getCustomParams().putAll(show.getJSONObject("params"));
        }
        if (show.containsKey("custPlugins")) {
            show.getJSONArray("custPlugins").forEach(name -> parameter.addCustPlugin((String) name));
        }
        if (show.containsKey("parent")) {
            // the form that shows this one, such as a gantt page, opens first
            return open(parameter, open(show.getString("parent"), new JSONObject()));
        }
        return open(parameter);
    }

    public FormView open(String formId, String show) {
        return open(formId, JSON.parseObject(show, Feature.OrderedField));
    }

    FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /** Opens a form that the parent view showed. */
    FormView open(FormShowParameter parameter, FormView parent) {
        Meta meta = Meta.load(parameter.getFormId());
        // custom parameters travel as JSON (keys in order, dates as yyyy-MM-dd HH:mm:ss text), as between the host's client and server
        parameter.setCustomParams(JSON.parseObject(JSON.toJSONString(parameter.getCustomParams(), SerializerFeature.WriteDateUseDateFormat), Feature.OrderedField));
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        List<String> names = new ArrayList<>(meta.plugins);
        names.addAll(parameter.custPlugins());
        for (String name : names) {
            try {
                plugins.add((AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            say("open " + parameter.getFormId() + " cancelled: " + pre.getCancelMessage());
            if (pre.getCancelFormShowParameter() != null) {
                show(pre.getCancelFormShowParameter());
            }
            return null;
        }
        // a page id the opener gave the form is kept, as the host does
        String pageId = parameter.getPageId() != null ? parameter.getPageId() : parameter.getFormId() + "#" + PAGES.incrementAndGet();
        parameter.setPageId(pageId);
        FormView view = "list".equals(meta.kind) || "gantt".equals(meta.kind) ? new ListView(this, meta, parameter, plugins, pageId)
                : "report".equals(meta.kind) ? new ReportView(this, meta, parameter, plugins, pageId)
                : new FormView(this, meta, parameter, plugins, pageId);
        view.parent = parent;
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
        views.add(view);
        if (!"list".equals(meta.kind)) {
            GetEntityTypeEventArgs type = new GetEntityTypeEventArgs(meta.entityType);
            plugins.forEach(p -> p.getEntityType(type));
            view.model = new DataModel(view, record(view, type.getNewEntityType() != null ? type.getNewEntityType() : meta.entityType));
        }
        plugins.forEach(p -> p.setView(view));
        say("open " + parameter.getFormId() + " " + parameter.getStatus()
                + (parameter.getCustomParams().isEmpty() ? "" : " params " + show(parameter.getCustomParams())));
        try {
            plugins.forEach(AbstractFormPlugin::initialize);
            plugins.forEach(p -> p.registerListener(new EventObject(view)));
            if ("list".equals(meta.kind)) {
                openList(view);
            } else {
                if ("gantt".equals(meta.kind)) {
                    // a gantt page is a list page: its list plug-ins hear its toolbars
                    view.toolbars().forEach(toolbar -> listPlugins(view).forEach(toolbar::addItemClickListener));
                }
                if ("gantt".equals(meta.kind) && !meta.commonFilters.isEmpty()) {
                    filterColumns(view, listPlugins(view));
                }
                openRecord(view);
            }
        } catch (KDBizException e) {
            say("error: " + e.getMessage());
        }
        return view;
    }

    /** A new record of the form's entity, or the stored one that the show parameter names. */
    private DynamicObject record(FormView view, MainEntityType type) {
        if (isNew(view) && view.parameter instanceof BillShowParameter && ((BillShowParameter) view.parameter).getPkId() != null
                && Boolean.TRUE.equals(view.parameter.getCustomParam("iscopy"))) {
            // a new record shown with another's id and iscopy is a copy of that one, as the copy operation gives
            copying = Store.copyOf(store.load(view.meta.entityType.getName(), ((BillShowParameter) view.parameter).getPkId()));
        }
        if (copying != null) {
            DynamicObject data = copying;
            copying = null;
            view.copied = true;
            return data;
        }
        if (isNew(view)) {
            DynamicObject data = new DynamicObject(type);
            data.set("id", 0L);
            type.fields().forEach((name, field) -> data.set(name, field.initial()));
            String mainOrg = type instanceof BillEntityType ? ((BillEntityType) type).getMainOrg() : null;
            if (mainOrg != null && RequestContext.get().getOrgId() != 0L) {
                data.set(mainOrg, store.load("bos_org", RequestContext.get().getOrgId()));
            }
            return data;
        }
        Object pkId = ((BillShowParameter) view.parameter).getPkId();
        DynamicObject stored = store.load(view.meta.entityType.getName(), pkId);
        if (stored == null) {
            throw new IllegalArgumentException(view.formId() + " has no record " + pkId);
        }
        DynamicObject data = new DynamicObject(type);
        data.getDataEntityState().setFromDatabase(true);
        stored.values().forEach(data::set);
        type.fields().forEach((name, field) -> {
            if (field.entryType() != null && data.get(name) == null) {
                data.set(name, field.initial());
            } else if (field.entryType() != null) {
                // a stored entry row has each declared field, a missing one at its initial value
                data.getDynamicObjectCollection(name).forEach(row -> field.entryType().fields().forEach((f, rowField) -> {
                    if (!row.values().containsKey(f)) {
                        row.set(f, rowField.initial());
                    }
                }));
            }
        });
        return data;
    }

    private static boolean isNew(FormView view) {
        // a dynamic form has no stored record: it always starts with new data
        return view.parameter.getStatus() == OperationStatus.ADDNEW || !(view.parameter instanceof BillShowParameter) || "form".equals(view.meta.kind)
                || ((BillShowParameter) view.parameter).getPkId() == null;
    }

    private void openRecord(FormView view) {
        if (view.copied) {
            view.plugins.forEach(p -> p.afterCopyData(new EventObject(view)));
        } else if (isNew(view)) {
            view.plugins.forEach(p -> p.afterCreateNewData(new EventObject(view)));
        } else {
            view.plugins.forEach(p -> p.afterLoadData(new EventObject(view)));
        }
        view.plugins.forEach(p -> p.beforeBindData(new EventObject(view)));
        view.plugins.forEach(p -> p.afterBindData(new EventObject(view)));
        view.meta.controls.forEach((key, kind) -> {
            if ("filtercontainer".equals(kind)) {
                FilterContainer container = view.getControl(key);
                List<FilterColumn> common = new ArrayList<>();
                view.meta.commonFilters.forEach(name -> common.add(new CommonFilterColumn(name)));
                FilterContainerInitEvent init = new FilterContainerInitEvent(container, common);
                container.getInitListeners().forEach(l -> l.filterContainerInit(init));
                say("filter container " + key + " columns " + common.stream().map(FilterColumn::getFieldName).collect(Collectors.toList()));
                container.getAfterBindDataListeners().forEach(l -> l.afterBindData(new AfterBindDataEvent(container)));
            }
        });
        view.drawn();
    }

    private void openList(FormView view) {
        List<AbstractListPlugin> plugins = listPlugins(view);
        plugins.stream().filter(p -> p instanceof StandardTreeListPlugin)
                .forEach(p -> ((StandardTreeListPlugin) p).initializeTree(new EventObject(view)));
        plugins.stream().filter(p -> p instanceof StandardTreeListPlugin)
                .forEach(p -> ((StandardTreeListPlugin) p).initTreeToolbar(new EventObject(view)));
        for (Toolbar toolbar : view.toolbars()) {
            plugins.forEach(toolbar::addItemClickListener);
        }
        filterColumns(view, plugins);
        view.plugins.forEach(p -> p.afterCreateNewData(new EventObject(view)));
        SetFilterEvent filter = new SetFilterEvent(null, new ArrayList<>(((ListShowParameter) view.parameter).getListFilterParameter().getQFilters()));
        plugins.forEach(p -> p.setFilter(filter));
        List<QFilter> filters = new ArrayList<>(filter.getQFilters());
        filters.addAll(filter.getCustomQFilters());
        if ("billlist".equals(view.meta.controls.get("billlistap")) && view.<BillList>getControl("billlistap").filter() != null) {
            filters.add(view.<BillList>getControl("billlistap").filter());
        }
        String entity = view.meta.entityType.getName();
        List<DynamicObject> rows = Arrays.asList(BusinessDataServiceHelper.load(entity, null, filters.toArray(new QFilter[0]), filter.getOrderBy()));
        say("list rows " + rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList())
                + (filters.isEmpty() ? "" : " where " + filters) + (filter.getOrderBy() == null ? "" : " order by " + filter.getOrderBy()));
        for (AbstractListPlugin plugin : plugins) {
            if (plugin instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) plugin).refreshNode(new RefreshNodeEvent(view));
                say("tree filter " + ((ListView) view).getTreeModel().getTreeFilter());
            }
        }
        if (!view.meta.columns.isEmpty()) {
            listRows((ListView) view, plugins, filters);
        }
        view.plugins.forEach(p -> p.afterBindData(new EventObject(view)));
        if (((ListView) view).getTreeModel().getRoot().getText() != null) {
            say("tree root " + ((ListView) view).getTreeModel().getRoot().getText());
        }
    }

    /** The list's filter columns: each common column's options from the entity it refers to, then filterContainerInit. */
    private void filterColumns(FormView view, List<AbstractListPlugin> plugins) {
        List<FilterColumn> common = new ArrayList<>();
        for (String name : view.meta.commonFilters) {
            String ref = refEntity(view, name);
            CommonFilterColumn column = ref == null ? new CommonFilterColumn(name) : new CommonBaseDataFilterColumn(name);
            column.setEntityType(view.meta.entityType);
            column.setType(ref == null ? "text" : "basedata");
            if (ref != null) {
                SetFilterEvent event = new SetFilterEvent(name);
                plugins.forEach(p -> p.filterColumnSetFilter(event));
                for (DynamicObject row : store.select(ref, event.getCustomQFilters())) {
                    column.getComboItems().add(new ComboItem(String.valueOf(row.getPkValue())));
                }
            }
            common.add(column);
        }
        List<FilterColumn> scheme = new ArrayList<>();
        view.meta.schemeFilters.forEach(name -> scheme.add(new FilterColumn(name)));
        FilterContainerInitArgs args = new FilterContainerInitArgs(common, scheme);
        plugins.forEach(p -> p.filterContainerInit(args));
        for (FilterColumn column : args.getCommonFilterColumns()) {
            CommonFilterColumn c = (CommonFilterColumn) column;
            say("filter " + c.getFieldName() + (c.isMulti() ? " multi" : " single") + (c.isMustInput() ? " required" : "")
                    + (c.getDefaultValue() == null ? "" : " default " + c.getDefaultValue()) + " options "
                    + c.getComboItems().stream().map(i -> i.getValue() + (i.getCaption() == null ? "" : " " + i.getCaption()))
                    .collect(Collectors.toList()));
        }
        say("scheme filters " + args.getSchemeFilterColumns().stream().map(c -> c.getFieldName() + (c instanceof SchemeFilterColumn
                ? " " + ((SchemeFilterColumn) c).getFilterField().getCompareTypes().stream().map(CompareType::getId).collect(Collectors.toList()) : ""))
                .collect(Collectors.toList()));
    }

    /** A list with columns shows the values of its first page of rows, read by its data provider, which a plug-in may replace. */
    private void listRows(ListView view, List<AbstractListPlugin> plugins, List<QFilter> filters) {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(view);
        args.setListDataProvider(new ListDataProvider());
        plugins.forEach(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider();
        provider.setList(view.meta.entityType, filters, view.meta.columns);
        for (DynamicObject row : provider.getData(0, 100)) {
            say("list row " + show(row.values()));
        }
    }

    /** The user pushes the list's selected rows to target bills by a conversion rule: the target bills as converted. */
    private void push(ListView view, String targetEntity, String ruleId) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(view.getEntityTypeId());
        args.setTargetEntityNumber(targetEntity);
        args.setRuleId(ruleId);
        args.setSelectedRows(view.getSelectedRows());
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        say("push " + targetEntity + (result.isSuccess() ? "" : " failed: " + result.getMessage()));
        result.targets().forEach(bill -> say("pushed " + targetEntity + ": " + show(bill.values())));
    }

    /** The user opens a list row (or, with no row, adds a new bill): its bill, in the form the list's plug-ins choose. */
    private void openRow(ListView view, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(view.meta.entityType.getName());
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(view, parameter);
        listPlugins(view).forEach(p -> p.beforeShowBill(event));
        show(parameter);
    }

    private static List<AbstractListPlugin> listPlugins(FormView view) {
        List<AbstractListPlugin> plugins = new ArrayList<>();
        view.plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> plugins.add((AbstractListPlugin) p));
        return plugins;
    }

    /** The entity that a field, or a filter path such as org.id or entry.org.id, refers to; null for a plain field. */
    private static String refEntity(FormView view, String path) {
        String[] parts = path.split("\\.");
        Field field = view.meta.entityType.fields().get(parts[0]);
        if (field != null && field.entryType() != null && parts.length > 1) {
            field = field.entryType().fields().get(parts[1]);
        }
        return field == null ? null : field.refEntity();
    }

    /**
     * Plays one action on the view, or on the last open form named by "form":
     * {set, value[, row]} {item, toolbar} {click} {node, tree} {search, control} {link, row, list} {filterSearch} {operation, message, success} {f7} {filterF7} {confirm, result} {closed, data}
     * {query: {filter field: value or [values]}} (a report's search) {dblclick: column, row} (a report cell; on a list, a row by
     * primary key: "billlistap" double-clicks it, a field name clicks its hyperlink)
     * {select, rows} (entry rows by index, focusing and clicking the first; list rows by primary key or [pk, entry pk] pair,
     * tree nodes by id) {custom, event, args} {close}
     * {import: [bill, …], option} (source bills of an import, as the import file gives them, and the import's options)
     * {openRow: pk} (a list row opened) {closed, rows} (a list closed with the rows picked: pks, [pk, entry pk] pairs, or {id, number, name})
     * {f7Selected, row, rows} (several records picked in an entry field's F7: the row takes the first, new rows below it the
     * others, then afterF7Select)
     * {listSearch: {schemefilter: [{FieldName: [f], Value: [v]}]}} (a list's filter search with its values; openRow null adds a new bill)
     * {progress: bar} (a progress bar's poll: its listeners set what it shows)
     * {filter: field, value: [v, …]} (a list's filter column set) {controlFilter: field, value: [v, …]} (a list's control filter set) {tab: tab, page: pageKey}
     * {push: target entity, rule: rule id} (a list's selected rows pushed to target bills by a conversion rule).
     */
    public void play(FormView view, JSONObject action) {
        FormView target = view;
        if (action.containsKey("form")) {
            target = last(action.getString("form"));
        }
        try {
            if (action.containsKey("query")) {
                ((ReportView) target).query(action.getJSONObject("query"));
            } else if (action.containsKey("dblclick") && target instanceof ListView) {
                openRow((ListView) target, action.getString("dblclick"), Store.fromJson("", action.get("row")));
            } else if (action.containsKey("dblclick")) {
                ((ReportView) target).doubleClick(action.getString("dblclick"), action.getIntValue("row"));
            } else if (action.containsKey("set")) {
                set(target, action.getString("set"), Store.fromJson(action.getString("set"), action.get("value")), action.getIntValue("row"));
            } else if (action.containsKey("remove")) {
                F7SelectedList list = target.getControl(action.getString("remove"));
                say("remove " + (action.containsKey("value") ? action.getString("value") : "all") + " from " + action.getString("remove"));
                F7SelectedListRemoveEvent event = new F7SelectedListRemoveEvent(list, action.get("value"));
                list.getRemoveListeners(!action.containsKey("value")).forEach(l -> l.RemoveClick(event));
            } else if (action.containsKey("tab")) {
                TabSelectEvent event = new TabSelectEvent(target.getControl(action.getString("tab")), action.getString("page"));
                ((Tab) target.getControl(action.getString("tab"))).getTabSelectListeners().forEach(l -> l.tabSelected(event));
            } else if (action.containsKey("item")) {
                item(target, action.getString("item"), action.containsKey("toolbar") ? action.getString("toolbar") : "toolbarap");
            } else if (action.containsKey("click")) {
                click(target, action.getString("click"));
            } else if (action.containsKey("node")) {
                TreeView tree = target.getControl(action.containsKey("tree") ? action.getString("tree") : "treeview");
                say("click node " + action.getString("node"));
                tree.getTreeState().setFocusNodeId(action.getString("node"));
                for (TreeNodeClickListener listener : tree.getTreeNodeClickListeners()) {
                    listener.treeNodeClick(new TreeNodeEvent(tree, action.getString("node")));
                }
            } else if (action.containsKey("link")) {
                BillList list = target.getControl(action.containsKey("list") ? action.getString("list") : "billlistap");
                list.getSelectedRows().clear();
                list.getSelectedRows().add(new ListSelectedRow(Store.fromJson("", action.get("row"))));
                say("click link " + action.getString("link") + " of row " + action.get("row"));
                list.getHyperClickListeners().forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(list, action.getString("link"))));
            } else if (action.containsKey("listSearch")) {
                say("list search " + action.getJSONObject("listSearch"));
                FilterContainerSearchClickArgs search = new FilterContainerSearchClickArgs(action.getJSONObject("listSearch"));
                listPlugins(target).forEach(p -> p.filterContainerSearchClick(search));
            } else if (action.containsKey("filterSearch")) {
                FilterContainer container = target.getControl(action.getString("filterSearch"));
                say("filter search " + action.getString("filterSearch"));
                container.getSearchClickListeners().forEach(l -> l.click(new SearchClickEvent(container)));
            } else if (action.containsKey("search")) {
                Search search = target.getControl(action.containsKey("control") ? action.getString("control") : "searchap");
                SearchEnterEvent event = new SearchEnterEvent(search, action.getString("search"));
                say("search " + action.getString("search"));
                for (SearchEnterListener listener : search.getEnterListeners()) {
                    List<String> suggestions = listener.getSearchList(event);
                    if (suggestions != null) {
                        say("search suggestions " + suggestions);
                    }
                }
                search.getEnterListeners().forEach(listener -> listener.search(event));
            } else if (action.containsKey("operation")) {
                operate(target, action.getString("operation"), action.getString("message"), !Boolean.FALSE.equals(action.getBoolean("success")),
                        OperateOption.create());
            } else if (action.containsKey("f7")) {
                f7(target, action.getString("f7"));
            } else if (action.containsKey("filterF7")) {
                filterF7(target, action.getString("filterF7"));
            } else if (action.containsKey("confirm")) {
                confirm(target, action.getString("confirm"), MessageBoxResult.valueOf(action.getString("result")));
            } else if (action.containsKey("select")) {
                select(target, action.getString("select"), action.getJSONArray("rows"));
            } else if (action.containsKey("f7Selected")) {
                f7Selected(target, action.getString("f7Selected"), action.getIntValue("row"), action.getJSONArray("rows"));
            } else if (action.containsKey("custom")) {
                CustomEventArgs event = new CustomEventArgs(target, action.getString("event"), action.getString("args"));
                say("custom event " + action.getString("custom") + " " + action.getString("event") + " " + action.getString("args"));
                target.plugins.forEach(p -> p.customEvent(event));
            } else if (action.containsKey("push")) {
                push((ListView) target, action.getString("push"), action.getString("rule"));
            } else if (action.containsKey("openRow")) {
                openRow((ListView) target, Store.fromJson(null, action.get("openRow")));
            } else if (action.containsKey("progress")) {
                ProgressBar bar = target.getControl(action.getString("progress"));
                ProgressEvent event = new ProgressEvent(bar);
                bar.getProgressListeners().forEach(l -> l.onProgress(event));
                say("progress " + action.getString("progress") + " polled: " + event.getProgress() + "% " + event.getText());
            } else if (action.containsKey("close")) {
                userClose(target, action.getString("answer"));
            } else if (action.containsKey("filter")) {
                listFilter(target, action.getString("filter"), action.getJSONArray("value"));
            } else if (action.containsKey("controlFilter")) {
                controlFilter((ListView) target, action.getString("controlFilter"), action.getJSONArray("value"));
            } else if (action.containsKey("import")) {
                importData(target, action.getJSONArray("import"), action.containsKey("option") ? action.getJSONObject("option") : new JSONObject());
            } else if (action.containsKey("closed")) {
                ClosedCallBackEvent event = new ClosedCallBackEvent(target, action.getString("closed"),
                        action.containsKey("rows") ? selected(action.getJSONArray("rows")) : returned(action.get("data")));
                // the plug-in that showed the form with this action id hears it; without one, every plug-in does
                closedCallBack(target, target.closeCallBacks.get(event.getActionId()), event);
            } else {
                throw new IllegalArgumentException("unknown action " + action);
            }
        } catch (KDBizException e) {
            say("error: " + e.getMessage());
        }
    }

    /** The last open form with this id, such as one a plug-in showed. */
    public FormView last(String formId) {
        return views.stream().filter(v -> v.formId().equals(formId) && !v.closed)
                .reduce((a, b) -> b).orElseThrow(() -> new IllegalStateException("no open form " + formId));
    }

    /** The user opens a list row by double click, or by the hyperlink of a field: the plug-ins may cancel it, else its bill opens. */
    private void openRow(ListView view, String key, Object pk) {
        view.select(pk);
        boolean cancel;
        if ("billlistap".equals(key)) {
            ListRowClickEvent event = new ListRowClickEvent(view, view.getSelectedRows());
            listPlugins(view).forEach(p -> p.listRowDoubleClick(event));
            cancel = event.isCancel();
        } else {
            ListSelectedRowCollection rows = view.getSelectedRows();
            HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(view, key, 0, rows.get(rows.size() - 1)));
            listPlugins(view).forEach(p -> p.billListHyperLinkClick(args));
            cancel = args.isCancel();
        }
        say("open row " + pk + " by " + key + (cancel ? " cancelled" : ""));
        if (!cancel) {
            openRow(view, pk);
        }
    }

    public void play(FormView view, String action) {
        play(view, JSON.parseObject(action));
    }

    /** A value typed into a field (of an entry row, which it focuses): the plug-ins may refuse it before it reaches the model. */
    private void set(FormView view, String field, Object value, int row) {
        BeforeFieldPostBackEvent before = new BeforeFieldPostBackEvent(view, field, value, row);
        view.plugins.forEach(p -> p.beforeFieldPostBack(before));
        if (before.isCancel()) {
            say("input " + field + " cancelled");
            return;
        }
        String entry = view.meta.entityType.entryOf(field);
        if (entry != null) {
            view.model.currentRows.put(entry, row);
        }
        view.model.setValue(field, value, row);
    }

    private void click(FormView view, String key) {
        Control control = view.getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        control.getClickListeners().forEach(l -> l.beforeClick(before));
        if (before.isCancel()) {
            say("click " + key + " cancelled");
            return;
        }
        say("click " + key);
        control.getClickListeners().forEach(l -> l.click(new EventObject(control)));
    }

    private void select(FormView view, String key, JSONArray ids) {
        Control control = view.getControl(key);
        if (control instanceof EntryGrid) {
            EntryGrid grid = (EntryGrid) control;
            grid.selectRows(ids.stream().mapToInt(r -> ((Number) r).intValue()).toArray());
            if (!ids.isEmpty()) {
                view.model.currentRows.put(key, ids.getIntValue(0));
                RowClickEvent event = new RowClickEvent(grid, ids.getIntValue(0));
                grid.getRowClickListeners().forEach(l -> l.entryRowClick(event));
            }
        } else if (control instanceof TreeView) {
            ((TreeView) control).getTreeState().check(ids.toJavaList(String.class));
            TreeNodeCheckEvent event = new TreeNodeCheckEvent(control);
            ((TreeView) control).getTreeNodeCheckListeners().forEach(l -> l.treeNodeCheck(event));
        } else if (view instanceof ListView) {
            ((ListView) view).select(ids.toArray());
            if (control instanceof BillList && !ids.isEmpty()) {
                // the user clicks the rows: the list's row click listeners hear it
                ListRowClickEvent event = new ListRowClickEvent(control, ((ListView) view).getSelectedRows());
                ((BillList) control).getListRowClickListeners().forEach(l -> l.listRowClick(event));
            }
            return;
        } else {
            ListSelectedRowCollection rows = ((BillList) control).getSelectedRows();
            rows.clear();
            ids.forEach(id -> rows.add(new ListSelectedRow(Store.fromJson(key, id))));
            ListRowClickEvent event = new ListRowClickEvent(control, rows);
            ((BillList) control).getListRowClickListeners().forEach(l -> l.listRowClick(event));
        }
        say("select " + key + " rows " + ids);
    }

    /** List rows as a list returns them: each a pk or a [pk, entry pk] pair. */
    private static ListSelectedRowCollection selected(JSONArray rows) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (Object row : rows) {
            if (row instanceof JSONObject) {
                // a row as the list shows it: {id, number, name}
                JSONObject shown = (JSONObject) row;
                selected.add(new ListSelectedRow(Store.fromJson("", shown.get("id")), shown.getString("number"), shown.getString("name"), null, 0L));
                continue;
            }
            selected.add(row instanceof JSONArray ? new ListSelectedRow(Store.fromJson("", ((JSONArray) row).get(0)), Store.fromJson("", ((JSONArray) row).get(1)))
                    : new ListSelectedRow(Store.fromJson("", row)));
        }
        return selected;
    }

    /** Several records picked in an entry field's F7: the row takes the first, new rows below it the others. */
    private void f7Selected(FormView view, String fieldKey, int row, JSONArray ids) {
        String entry = view.model.entryOf(fieldKey);
        say("F7 " + fieldKey + " picked " + ids);
        if (ids.size() > 1) {
            view.model.appendEntryRow(entry, row, ids.size() - 1);
        }
        for (int i = 0; i < ids.size(); i++) {
            view.model.setValue(fieldKey, Store.fromJson("", ids.get(i)), row + i);
        }
        BasedataEdit edit = view.getControl(fieldKey);
        AfterF7SelectEvent event = new AfterF7SelectEvent(edit, row, selected(ids));
        for (AfterF7SelectListener listener : edit.getAfterF7SelectListeners()) {
            listener.afterF7Select(event);
        }
    }

    private void item(FormView view, String itemKey, String toolbarKey) {
        Control toolbar = view.getControl(toolbarKey);
        // a tab passes on the clicks of the toolbar items it holds
        List<ItemClickListener> listeners = toolbar instanceof Tab ? ((Tab) toolbar).getItemClickListeners() : ((Toolbar) toolbar).getItemClickListeners();
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
        for (ItemClickListener listener : listeners) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            say("item " + itemKey + " cancelled");
            return;
        }
        say("item " + itemKey);
        ItemClickEvent click = new ItemClickEvent(toolbar, itemKey);
        for (ItemClickListener listener : listeners) {
            listener.itemClick(click);
        }
    }

    /**
     * Runs an operation between beforeDoOperation and afterDoOperation; message and success stand for the server's result.
     * The form's metadata may make it add a row to an entry or delete its selected rows.
     */
    OperationResult operate(FormView view, String key, String message, boolean success, OperateOption option) {
        FormOperate operate = "save".equals(key) ? new Save(key, option) : "submit".equals(key) ? new Submit(key, option)
                : "delete".equals(key) ? new Delete(key, option) : new FormOperate(key, option);
        operate.setView(view);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        view.plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            say("operation " + key + " cancelled");
            return new OperationResult(null, false);
        }
        say("operation " + key + (success ? "" : " failed"));
        String[] kind = view.meta.operations.getOrDefault(key, "").split(":");
        if (success && "newentry".equals(kind[0])) {
            int[] added = view.model.appendEntryRow(kind[1], view.model.getEntryRowCount(kind[1]) - 1, 1);
            if (view.getControl(kind[1]) instanceof EntryGrid) {
                // the grid selects the new row
                ((EntryGrid) view.getControl(kind[1])).selectRows(added);
            }
        } else if (success && "insertrow".equals(kind[0])) {
            view.model.insertEntryRow(kind[1], view.model.getEntryCurrentRowIndex(kind[1]));
        } else if (success && "insertentry".equals(kind[0])) {
            view.model.batchInsertEntryRow(kind[1], view.model.getEntryCurrentRowIndex(kind[1]), 1);
        } else if (success && "deleteentry".equals(kind[0])) {
            view.model.deleteEntryRows(kind[1], ((EntryGrid) view.getControl(kind[1])).getSelectRows());
        }
        if (success && view.model != null && ("save".equals(key) || "submit".equals(key))) {
            store.save(view.model.getDataEntity());
            view.model.saved();
        }
        if (success && view instanceof ListView && "new".equals(key)) {
            // a list's new opens a new bill of its entity, with the list as its parent
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(((ListView) view).getBillFormId());
            bill.setStatus(OperationStatus.ADDNEW);
            view.showForm(bill);
        }
        if (success && view.model != null && "delete".equals(key) && view.model.getDataEntity().getLong("id") != 0L) {
            store.delete(view.meta.entityType.getName(), view.model.getDataEntity().getPkValue());
        }
        if (success && "close".equals(key)) {
            close(view);
        }
        if (success && view.model != null && "refresh".equals(key) && view.model.getDataEntity().getLong("id") != 0L) {
            view.model.reload(store.load(view.meta.entityType.getName(), view.model.getDataEntity().getPkValue()));
        }
        if (success && view.model != null && "copy".equals(key)) {
            // the copy opens as a new record of the same form, with no ids of the original
            copying = Store.copyOf(view.model.getDataEntity());
            FormShowParameter copy = new BillShowParameter();
            copy.setFormId(view.formId());
            copy.setStatus(OperationStatus.ADDNEW);
            show(copy);
        }
        OperationResult result = new OperationResult(message, success);
        result.setSponsor(view.getPageId());
        if (success && view instanceof ListView) {
            result.getSuccessPkIds().addAll(Arrays.asList(((ListView) view).getSelectedRows().getPrimaryKeyValues()));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        view.plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    /** The user sets a list's filter column: the list keeps its filter in the page cache as customfilter, as the host does. */
    private void listFilter(FormView view, String fieldName, JSONArray values) {
        JSONArray filters = JSON.parseArray(view.getPageCache().get("customfilter"));
        if (filters == null) {
            filters = new JSONArray();
        }
        filters.removeIf(f -> fieldName.equals(((JSONObject) f).getString("FieldName")));
        JSONObject filter = new JSONObject();
        filter.put("FieldName", fieldName);
        filter.put("Value", values);
        filters.add(filter);
        view.getPageCache().put("customfilter", filters.toJSONString());
        say("list filter " + fieldName + " = " + values);
        if (view instanceof ListView) {
            // then the search: the list plug-ins hear the filter values, each field name and its values as lists
            List<Map<String, List<Object>>> search = new ArrayList<>();
            filters.forEach(f -> search.add(Map.of("FieldName", List.of(((JSONObject) f).get("FieldName")), "Value", ((JSONObject) f).getJSONArray("Value"))));
            FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(Map.of("customfilter", search));
            listPlugins(view).forEach(p -> p.filterContainerSearchClick(args));
        }
    }

    /** The list's control filter of a field is set (as its tree or a filter search sets it): the list sets its filter again and shows it. */
    private void controlFilter(ListView view, String fieldName, JSONArray values) {
        view.getControlFilters().getFilters().put(fieldName, new ControlFilter(new ArrayList<>(values)));
        say("control filter " + fieldName + " = " + values);
        SetFilterEvent filter = new SetFilterEvent(null, new ArrayList<>(((ListShowParameter) view.parameter).getListFilterParameter().getQFilters()));
        listPlugins(view).forEach(p -> p.setFilter(filter));
        List<QFilter> filters = new ArrayList<>(filter.getQFilters());
        filters.addAll(filter.getCustomQFilters());
        say("list filter " + filters);
    }

    /**
     * Imports source bills: initImportData once with all of them, then beforeImportData for each; shows each outcome.
     * option holds the import's choices, such as importtype.
     */
    private void importData(FormView view, JSONArray bills, JSONObject option) {
        List<Map<String, Object>> sourceDataList = new ArrayList<>();
        bills.forEach(bill -> sourceDataList.add((JSONObject) bill));
        InitImportDataEventArgs init = new InitImportDataEventArgs(sourceDataList);
        view.plugins.forEach(p -> p.initImportData(init));
        for (int i = 0; i < sourceDataList.size(); i++) {
            if (!init.getCancelMessages(i).isEmpty()) {
                say("import bill " + i + " cancelled: " + init.getCancelMessages(i));
                continue;
            }
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(sourceDataList.get(i), option);
            view.plugins.forEach(p -> p.beforeImportData(before));
            ImportDataEventArgs after = new ImportDataEventArgs(sourceDataList.get(i));
            if (!before.isCancel() && before.isFireAfterImportData()) {
                importHead(view, sourceDataList.get(i));
                view.plugins.forEach(p -> p.afterImportData(after));
            }
            say("import bill " + i + (before.isCancel() || after.isCancel() ? " cancelled: " + before.getCancelMessages() + after.getCancelMessages()
                    : ": " + show(sourceDataList.get(i))));
        }
    }

    /** The model takes an imported bill's header values, with no change events: a reference by its id or number. */
    private void importHead(FormView view, Map<String, Object> bill) {
        view.model.beginInit();
        bill.forEach((key, value) -> {
            Field field = view.meta.entityType.fields().get(key);
            if (field != null && field.entryType() == null) {
                Map<?, ?> ref = value instanceof Map ? (Map<?, ?>) value : null;
                Object id = ref == null ? value : ref.get("id") != null ? ref.get("id")
                        : store.select(field.refEntity(), List.of(new QFilter("number", "=", ref.get("number")))).stream().findFirst().map(DynamicObject::getPkValue).orElse(null);
                view.model.setValue(key, id);
            }
        });
        view.model.endInit();
    }

    /** Opens the F7 picker of a base-data field: the rows the user may pick. */
    public List<DynamicObject> f7(FormView view, String fieldKey) {
        Field field = view.meta.entityType.findField(fieldKey);
        ListShowParameter picker = new ListShowParameter();
        picker.setFormId("bos_listf7");
        picker.setBillFormId(field.refEntity());
        BasedataEdit edit = view.getControl(fieldKey);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, field, picker);
        String entry = view.model.entryOf(fieldKey);
        event.setRow(entry == null ? -1 : view.model.getEntryCurrentRowIndex(entry));
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            say("F7 " + fieldKey + " cancelled");
            return new ArrayList<>();
        }
        List<QFilter> filters = new ArrayList<>(picker.getListFilterParameter().getQFilters());
        filters.add(picker.getListFilterParameter().getFilter());
        filters.add(edit.getQFilter());
        return pick("F7 " + fieldKey, field.refEntity(), filters);
    }

    /** Opens the F7 picker of a list filter column such as org.id: the rows the user may pick. */
    public List<DynamicObject> filterF7(FormView view, String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(fieldName);
        listPlugins(view).forEach(p -> p.filterContainerBeforeF7Select(event));
        return pick("filter F7 " + fieldName, refEntity(view, fieldName), event.getCustomQFilters());
    }

    private List<DynamicObject> pick(String what, String entity, List<QFilter> filters) {
        List<DynamicObject> rows = store.select(entity, filters);
        say(what + " -> " + entity + " where " + filters.stream().filter(f -> f != null).collect(Collectors.toList())
                + ": " + rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        return rows;
    }

    private void confirm(FormView view, String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener listener = view.confirms.remove(callBackId);
        if (listener == null) {
            throw new IllegalStateException("no confirm " + callBackId + " is shown");
        }
        say("answer [" + callBackId + "] " + result);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, callBackId, result, view.confirmValues.remove(callBackId));
        if (listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(event);
        } else {
            view.plugins.forEach(p -> p.confirmCallBack(event));
        }
    }

    /** Shows a form: recorded (a list with its filters), and opened in this host when the project has its metadata; the opened view or null. */
    FormView show(FormShowParameter parameter) {
        return show(parameter, null);
    }

    /** Shows a form that the parent view showed. */
    FormView show(FormShowParameter parameter, FormView parent) {
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        say("show form " + parameter.getFormId() + " " + parameter.getStatus()
                + (parameter.getOpenStyle().getShowType() == null ? "" : " " + parameter.getOpenStyle().getShowType())
                + (pkId == null ? "" : " pkId " + pkId)
                + (parameter.getOpenStyle().getTargetKey() == null ? "" : " in " + parameter.getOpenStyle().getTargetKey())
                + (parameter instanceof ListShowParameter ? list((ListShowParameter) parameter) : "")
                + (parameter.getCustomParams().isEmpty() ? "" : " params " + show(parameter.getCustomParams()))
                + (parameter instanceof ReportShowParameter && ((ReportShowParameter) parameter).getQueryParam() != null
                        ? " filter " + ((ReportShowParameter) parameter).getQueryParam().getFilter().getFilterItems() : "")
                + (parameter.getCaption() == null ? "" : " caption " + parameter.getCaption()));
        if (parameter instanceof ListShowParameter && parameter.getOpenStyle().getShowType() == ShowType.InContainer
                && Meta.find(((ListShowParameter) parameter).getBillFormId() + "_list") != null) {
            // a list shown in a container of the page opens there, as its bill's list form (<billFormId>_list)
            parameter.setFormId(((ListShowParameter) parameter).getBillFormId() + "_list");
        }
        return Meta.find(parameter.getFormId()) != null ? open(parameter, parent) : null;
    }

    /** A shown list's bill and filters, as the transcript shows them. */
    private static String list(ListShowParameter parameter) {
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        filters.add(parameter.getListFilterParameter().getFilter());
        filters.removeIf(f -> f == null);
        return " of " + parameter.getBillFormId() + (parameter.isMultiSelect() ? " multi-select" : "") + (filters.isEmpty() ? "" : " where " + filters)
                + (parameter.getListFilterParameter().getOrderBy() == null ? "" : " order by " + parameter.getListFilterParameter().getOrderBy());
    }

    /**
     * The user closes the form: beforeClosed, then the host asks about unsaved changes when the check is on; the answer
     * Cancel keeps the form open.
     */
    private void userClose(FormView view, String answer) {
        BeforeClosedEvent event = new BeforeClosedEvent(view);
        view.plugins.forEach(p -> p.beforeClosed(event));
        if (event.isCancel()) {
            say("close " + view.formId() + " cancelled");
            return;
        }
        if (event.isCheckDataChange() && view.model != null && view.model.getDataChanged()) {
            say("asks to save changes: " + view.model.getChangeDesc());
            if ("Cancel".equals(answer)) {
                say("close " + view.formId() + " cancelled");
                return;
            }
        }
        close(view);
    }

    /** The current host's open form with the page id, or null. */
    public static FormView page(String pageId) {
        return current.view(pageId);
    }

    /** The open form with the page id, or null. */
    FormView view(String pageId) {
        return views.stream().filter(v -> pageId.equals(v.getPageCache().getPageId())).findFirst().orElse(null);
    }

    /**
     * Closes a form; a form shown with a close callback hands its returned data to the opener's plug-in. Then the page
     * is released.
     */
    void close(FormView view) {
        view.closed = true;
        say("close " + view.formId());
        CloseCallBack callBack = view.parameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), view.returnData));
        } else if (callBack != null) {
            FormView opener = views.stream().filter(v -> v.closeCallBacks.get(callBack.getActionId()) == callBack).findFirst().orElse(null);
            closedCallBack(opener, callBack, new ClosedCallBackEvent(opener, callBack.getActionId(), view.returnData));
        }
        view.plugins.forEach(p -> p.pageRelease(new EventObject(view)));
    }

    /**
     * The plug-in that showed the form with this action id hears it; a class named by the callback that is an
     * ICloseCallBack is made and hears it; else every plug-in of the opener does.
     */
    private static void closedCallBack(FormView opener, CloseCallBack callBack, ClosedCallBackEvent event) {
        if (callBack != null && callBack.getPlugin() != null) {
            callBack.getPlugin().closedCallBack(event);
            return;
        }
        try {
            Class<?> named = callBack == null || callBack.getClassName() == null ? null : Class.forName(callBack.getClassName());
            if (named != null && ICloseCallBack.class.isAssignableFrom(named) && !IFormPlugin.class.isAssignableFrom(named)) {
                ((ICloseCallBack) named.getDeclaredConstructor().newInstance()).closedCallBack(event);
                return;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (opener != null) {
            opener.plugins.forEach(p -> p.closedCallBack(event));
        }
    }

    /** Data a child form returns, as a scenario writes it: a map's yyyy-MM-dd texts are the dates it returned. */
    private static Object returned(Object data) {
        if (data instanceof JSONObject) {
            ((JSONObject) data).replaceAll((k, v) -> v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( .*)?") ? Field.date((String) v) : v);
        }
        return data;
    }

    /** A value as the transcript shows it (a multi-select row as the record it refers to): a record as entity#id. */
    static String show(Object value) {
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        if (value instanceof DynamicObject && ((DynamicObject) value).values().containsKey("fbasedataid")) {
            return show(((DynamicObject) value).get("fbasedataid"));
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return obj.getDataEntityType().getName() + "#" + obj.getPkValue();
        }
        if (value instanceof Map) {
            Map<String, String> shown = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> shown.put(String.valueOf(k), show(v)));
            return shown.toString();
        }
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof DynamicObjectCollection) {
            // entry rows: their values, leaving out the empty ones
            return ((DynamicObjectCollection) value).stream().map(row -> {
                Map<String, Object> held = new LinkedHashMap<>(row.values());
                held.values().removeIf(v -> v == null);
                return show(held);
            }).collect(Collectors.toList()).toString();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(Host::show).collect(Collectors.toList()).toString();
        }
        return String.valueOf(value);
    }
}
