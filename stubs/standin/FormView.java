// The stand-in host's open form: the plug-ins' view of it, and what it showed the user, kept for the transcript and tests.
package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.CustomControl;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.FieldTip;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.report.ReportList;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.cache.PageCache;

public class FormView implements BillView {
    final Host host;
    final Meta meta;
    final FormShowParameter parameter;
    final List<AbstractFormPlugin> plugins;
    final Map<String, ConfirmCallBackListener> confirms = new HashMap<>();
    /** The custom values of the confirms shown, by callback id. */
    final Map<String, String> confirmValues = new HashMap<>();
    /** The close callbacks of the forms this form showed, by action id. */
    final Map<String, CloseCallBack> closeCallBacks = new HashMap<>();
    private final String pageId;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> mustInput = new HashMap<>();
    DataModel model;
    /** The form that showed this one, or null. */
    FormView parent;
    Object returnData;
    boolean closed;
    /** Opened by a copy operation: its record is a copy of another. */
    boolean copied;

    protected FormView(Host host, Meta meta, FormShowParameter parameter, List<AbstractFormPlugin> plugins, String pageId) {
        this.host = host;
        this.meta = meta;
        this.parameter = parameter;
        this.plugins = plugins;
        this.pageId = pageId;
    }

    public String formId() {
        return meta.id;
    }

    /** What the last setEnable said of a control (key[row] for a field of an entry row), or null when no plug-in set it. */
    public Boolean enabled(String key) {
        return enabled.get(key);
    }

    /** What the last setVisible said of a control, or null when no plug-in set it. */
    public Boolean visible(String key) {
        return visible.get(key);
    }

    /** What the last setMustInput said of a field, or null when no plug-in set it. */
    public Boolean mustInput(String key) {
        return mustInput.get(key);
    }

    /** A date picker's min or max bound, as the user sees it. */
    public void pickerBound(String key, String bound, Date date) {
        host.say(bound + "date " + key + " = " + Host.show(date));
    }

    public void mustInput(String key, boolean flag) {
        mustInput.put(key, flag);
        host.say("mustinput " + key + " = " + flag);
    }

    /** The data given to returnDataToParent, or null. */
    public Object returnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(pageId);
    }

    @Override
    public void cacheFormShowParameter() {
        // the stand-in keeps the show parameter in memory for the page's life
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    /** The form's metadata as forms/<formId>.json has it, for the stand-in's parts that read more of it (the gantt). */
    public JSONObject metadata() {
        return meta.json;
    }

    /** Shows a line to the user, for the view's controls and the stand-in's parts that show more than a view does (the gantt). */
    public void say(String line) {
        host.say(line);
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type != IPageCache.class) {
            throw new UnsupportedOperationException("view service " + type.getName());
        }
        return type.cast(getPageCache());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control control = newControl(k);
            if (control == null) {
                OnGetControlArgs args = new OnGetControlArgs(this, k);
                plugins.forEach(p -> p.onGetControl(args));
                return args.getControl();
            }
            control.setKey(k);
            control.setView(this);
            return control;
        });
    }

    /** A control of the kind the metadata gives it: a toolbar, tab, bill list, entry grid or field edit of the field's type. */
    private Control newControl(String k) {
        String kind = meta.controls.get(k);
        if ("toolbar".equals(kind)) {
            return new Toolbar();
        }
        if ("reportlist".equals(kind)) {
            ReportList list = new ReportList();
            meta.columns.forEach(name -> {
                ReportColumn column = new ReportColumn();
                column.setFieldKey(name);
                list.getColumns().add(column);
            });
            return list;
        }
        if (kind != null && kind.startsWith("operationcolumn:")) {
            return new OperationColumn();
        }
        if ("treeentrygrid".equals(kind)) {
            return new TreeEntryGrid();
        }
        if ("entrygrid".equals(kind)) {
            return new EntryGrid();
        }
        if ("billlist".equals(kind)) {
            return new BillList();
        }
        if ("progressbar".equals(kind)) {
            return new ProgressBar();
        }
        if ("label".equals(kind)) {
            return new Label();
        }
        if ("tree".equals(kind)) {
            return new TreeView();
        }
        if ("search".equals(kind)) {
            return new Search();
        }
        if ("vector".equals(kind)) {
            return new Vector();
        }
        if ("filtercontainer".equals(kind)) {
            return new FilterContainer();
        }
        if (meta.layout.containsKey(k)) {
            return new Container();
        }
        if ("attachmentpanel".equals(kind)) {
            return new AttachmentPanel();
        }
        if ("button".equals(kind)) {
            return new Button();
        }
        if ("custom".equals(kind)) {
            return new CustomControl();
        }
        if ("tab".equals(kind)) {
            return new Tab();
        }
        if ("f7selectedlist".equals(kind)) {
            return new F7SelectedList();
        }
        Field field = meta.entityType.findField(k);
        if (field == null) {
            return kind != null || meta.layout.values().stream().anyMatch(items -> items.contains(k)) ? new Control() : null;
        }
        switch (field.type()) {
            case "entry":
                return new EntryGrid();
            case "mulbasedata":
                return new MulBasedataEdit();
            case "basedata":
                return new BasedataEdit();
            case "date":
                return new DateTimeEdit();
            case "combo":
                return new ComboEdit();
            case "decimal":
                return new DecimalEdit();
            case "text":
                return new TextEdit();
            default:
                return new FieldEdit();
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
            host.say("enable " + key + " = " + enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + row + "]", enable);
            host.say("enable " + key + "[" + row + "] = " + enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
            host.say("visible " + key + " = " + show);
        }
    }

    /** The stand-in shows each value as it changes; a refreshed entry shows its rows. */
    @Override
    public void updateView(String... keys) {
        for (String key : keys) {
            if (model != null && model.getValue(key) instanceof DynamicObjectCollection) {
                host.say("entry " + key + " rows " + Host.show(model.getValue(key)));
            }
        }
    }

    @Override
    public void updateView(String entryKey, int row) {
        if (controls.get(entryKey) instanceof EntryGrid && model != null && row >= 0 && row < model.getEntryRowCount(entryKey)) {
            ((EntryGrid) controls.get(entryKey)).packageRow(row, model.getEntryRowEntity(entryKey, row));
        }
    }

    /** The form is drawn: the rows of the grids that plug-ins asked for are packed. */
    void drawn() {
        new ArrayList<>(controls.keySet()).forEach(key -> {
            for (int row = 0; controls.get(key) instanceof EntryGrid && row < model.getEntryRowCount(key); row++) {
                updateView(key, row);
            }
        });
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public String getEntityId() {
        return meta.entityType.getName();
    }

    @Override
    public void showMessage(String message) {
        host.say("message: " + message);
    }

    /** A control added to a container: shown, and asked for as the client would. */
    public void added(String containerKey, Map<String, Object> item) {
        host.say("add control " + item.get("key") + " to " + containerKey + " " + item);
        getControl((String) item.get("key"));
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        host.say("update " + key + " " + metadata);
    }

    @Override
    public void showSuccessNotification(String message) {
        host.say("success: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        host.say("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        host.say("error: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        host.say("message: " + message + (detail == null ? "" : "\n" + detail));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.put(listener.getCallBackId(), listener);
        host.say("confirm [" + listener.getCallBackId() + "] " + options + ": " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> btnNameMaps, String customValue) {
        if (listener == null) {
            // a message box that nobody answers
            host.say("message box " + options + ": " + title + (message == null || message.isEmpty() ? "" : "\n" + message));
            return;
        }
        confirmValues.put(listener.getCallBackId(), customValue);
        showConfirm(title == null || title.isEmpty() ? message : message == null || message.isEmpty() ? title : title + "\n" + message, options, listener);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        result.getAllErrorOrValidateInfo().forEach(info -> host.say("error: " + info.getMessage()));
    }

    @Override
    public void showForm(FormShowParameter showParameter) {
        if (showParameter.getCloseCallBack() != null) {
            closeCallBacks.put(showParameter.getCloseCallBack().getActionId(), showParameter.getCloseCallBack());
        }
        host.show(showParameter, this);
    }

    @Override
    public IFormView getView(String pageId) {
        return host.view(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : host.view(pageId);
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        host.say(tip.toString());
    }

    /** The stand-in's client calls back at once: the plug-ins hear clientCallBack. */
    @Override
    public void addClientCallBack(String name) {
        host.say("client callback " + name);
        plugins.forEach(p -> p.clientCallBack(new ClientCallBackEvent(this, name)));
    }

    /** The stand-in shows a child's changes as they happen, so there is nothing more to send. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return host.operate(this, operateKey, null, true, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return host.operate(this, operateKey, null, true, option);
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        host.say("return to parent: " + Host.show(data));
    }

    @Override
    public void close() {
        // the host asks the plug-ins first, as when the user closes the form
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(event));
        if (event.isCancel()) {
            host.say("close " + formId() + " cancelled");
            return;
        }
        host.close(this);
    }

    @Override
    public IFormView getMainView() {
        return null;
    }

    List<Toolbar> toolbars() {
        List<Toolbar> toolbars = new ArrayList<>();
        meta.controls.forEach((key, kind) -> {
            if ("toolbar".equals(kind)) {
                toolbars.add(getControl(key));
            }
        });
        return toolbars;
    }
}
