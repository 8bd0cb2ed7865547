/*
 * Backs a modal form where people and equipment are planned for a resource definition, held in two
 * entry grids: hmresourcesentity for people or people groups and equipmententry for equipment. The
 * opening form passes both grids in as JSON arrays under the custom params "data" and "eqdata",
 * and afterCreateNewData fills the grids from them. While editing, clicking the name cell opens a
 * multi-select list of users or groups, and typing a name resolves it by exact match. Each row can
 * open a time-rule form whose result comes back through closedCallBack. On confirm,
 * beforeDoOperation checks required fields and quantities, then confirmOp sends both grids back to
 * the parent under the same two keys and closes the form.
 */
package kd.pmc.pmpd.formplugin.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Acts as the form plugin and also as the F7 listener for the equipment field; registerListener
 * wires both listeners up.
 */
public class ResourcePreDefineEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Field keys shared by the fill, validation, lookup and export code; they must match the
     * entity's field names.
     */
    private static final String HUMAN = "human";
    private static final String EQUIPMENTNUM = "equipmentnum";
    private static final String HMRESOURCESENTITY = "hmresourcesentity";

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only clicks on the humanname cell open the picker; registerListener subscribes to that
        // key only, so other sources are not expected here.
        Control sourceField = (Control) evt.getSource();
        if (StringUtils.equals(sourceField.getKey(), "humanname")) {
            showBillList(sourceField.getKey());
        }

    }

    /**
     * Opens the user or group list for the first selected people row. The list's close callback
     * uses the form id as its action id, so closedCallBack can send the result to
     * bosUserCloseCallBack or manGroupCloseCallBack.
     */
    private void showBillList(String sourcekey) {
        if (!StringUtils.isEmpty(sourcekey)) {
            EntryGrid entryGrid = this.getView().getControl(HMRESOURCESENTITY);
            // With no selected row there is no target row for the picked values, so nothing opens.
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            // The row's hstype picks the list; getFormId sends every value other than the group
            // entity, empty included, to the user list.
            String hstype = (String) this.getModel().getValue("hstype", rowIndex);
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(getFormId(hstype), false);
            QFilter qFilter = buildQfiliter(hstype, rowIndex);
            showParameter.getListFilterParameter().setFilter(qFilter);

            CloseCallBack closeCallBack = new CloseCallBack(this, getFormId(hstype));
            showParameter.setMultiSelect(true);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Action ids come from two places: the list pickers opened in showBillList use the form
        // id, and the rule forms opened by hmEimeRuleSet and eqTimeRuleSet use hmsourceshow and
        // eqsourceshow.
        switch (actionId) {
            case "bos_user":
                bosUserCloseCallBack(returnData);
                break;
            case "mpdm_manresourcegroup":
                manGroupCloseCallBack(returnData);
                break;
            case "hmsourceshow":
                hmsourceCloseCallBack(returnData);
                break;
            case "eqsourceshow":
                eqsourceCloseCallBack(returnData);
                break;
            default:
                break;
        }
    }

    /**
     * Takes the rule id returned by the rule form and stores it on the current equipment row. Any
     * other return shape, such as a missing pkValue or a non-Long id, is ignored and the row keeps
     * its old rule.
     */
    private void eqsourceCloseCallBack(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) returnData;
            Object value = map.get("pkValue");
            if (value instanceof Long) {
                int rowIndex = this.getModel().getEntryCurrentRowIndex("equipmententry");
                this.getModel().setValue("eqrule", value, rowIndex);
            }
        }
    }

    private void hmsourceCloseCallBack(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) returnData;
            Object value = map.get("pkValue");
            if (value instanceof Long) {
                // The row is read again at close time; the rule form is modal, so it is still the
                // row that opened it.
                int rowIndex = this.getModel().getEntryCurrentRowIndex(HMRESOURCESENTITY);
                this.getModel().setValue("hmrule", value, rowIndex);
            }
        }
    }

    /**
     * Writes the picked groups into the people grid. The first group overwrites the selected row
     * and each further group goes into a newly appended row. Each row gets the group's name, its
     * id and its canuseqty as the default demand.
     */
    private void manGroupCloseCallBack(Object returnData) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
        // A cancelled picker returns null, and an empty selection changes nothing.
        if (Objects.isNull(rows) || (rows == null || rows.isEmpty())) {
            return;
        }
        List<Object> pkValues = new ArrayList<>(16);
        rows.forEach((t) -> pkValues.add(t.getPrimaryKeyValue()));
        EntryGrid entryGrid = this.getView().getControl(HMRESOURCESENTITY);
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        int rowIndex = entryGrid.getSelectRows()[0];
        // One query loads name and canuseqty for every picked id, and the results are keyed by
        // primary key for the row loop below.
        DynamicObject[] load = BusinessDataServiceHelper.load("mpdm_manresourcegroup", "id,name,canuseqty",
                new QFilter[]{new QFilter("id", "in", pkValues)});
        Map<Object, String> nameMapping = Arrays.stream(load).collect(Collectors.toMap(t -> t.getPkValue(), t -> t.getString("name")));
        Map<Object, Integer> canuseqtyMapping = Arrays.stream(load).collect(Collectors.toMap(t -> t.getPkValue(), t -> t.getInt("canuseqty")));
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObjectCollection hmresourcesentity = bill.getDynamicObjectCollection(HMRESOURCESENTITY);
        int size = pkValues.size();
        int length = hmresourcesentity.size();
        // Appends one row fewer than the picks, because the first pick reuses the selected row.
        for (int i = 0; i < size - 1; i++) {
            hmresourcesentity.addNew();
        }

        // Row choice example: with 3 existing rows, row 1 selected and 3 groups picked, two rows
        // are appended (size 5). Group 0 goes to row 1, group 1 to row 3, group 2 to row 4,
        // because length starts at the old size 3 and counts up.
        for (int i = 0; i < pkValues.size(); i++) {
            Object pkvalue = pkValues.get(i);
            int row = 0;
            if (i == 0) {
                row = rowIndex;
            } else {
                row = length++;
            }
            this.getModel().setValue("hstype", "mpdm_manresourcegroup", row);
            this.getModel().setValue("humanname", nameMapping.get(pkvalue), row);
            this.getModel().setValue(HUMAN, pkvalue, row);
            this.getModel().setValue("demandperson", canuseqtyMapping.get(pkvalue), row);
        }
        // Rows were appended directly on the entity collection rather than through the model, so
        // the whole view is refreshed afterwards.
        this.getView().updateView();
    }

    /**
     * Same row placement as manGroupCloseCallBack, but for users: it sets type, name and id only
     * and leaves demandperson untouched.
     */
    private void bosUserCloseCallBack(Object returnData) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
        if (Objects.isNull(rows) || (rows == null || rows.isEmpty())) {
            return;
        }
        List<Object> pkValues = new ArrayList<>(16);
        rows.forEach((t) -> pkValues.add(t.getPrimaryKeyValue()));
        EntryGrid entryGrid = this.getView().getControl(HMRESOURCESENTITY);
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        int rowIndex = entryGrid.getSelectRows()[0];
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_user", "id,name",
                new QFilter[]{new QFilter("id", "in", pkValues)});
        Map<Object, String> nameMapping = Arrays.stream(load).collect(Collectors.toMap(t -> t.getPkValue(), t -> t.getString("name")));
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObjectCollection hmresourcesentity = bill.getDynamicObjectCollection(HMRESOURCESENTITY);
        int size = pkValues.size();
        int length = hmresourcesentity.size();
        for (int i = 0; i < size - 1; i++) {
            hmresourcesentity.addNew();
        }

        for (int i = 0; i < pkValues.size(); i++) {
            Object pkvalue = pkValues.get(i);
            int row = 0;
            if (i == 0) {
                row = rowIndex;
            } else {
                row = length++;
            }
            this.getModel().setValue("hstype", "bos_user", row);
            this.getModel().setValue("humanname", nameMapping.get(pkvalue), row);
            this.getModel().setValue(HUMAN, pkvalue, row);
        }
        this.getView().updateView();
    }

    /**
     * Builds the filter for the people picker. For users, it limits the list to ids found in the
     * user field of mpdm_manuperson. For any type, it then excludes every id already held in any
     * row's human field.
     */
    private QFilter buildQfiliter(String hstype, int rowIndex) {
        QFilter res = null;
        Set<Long> ids = new HashSet<>();
        if (StringUtils.equals(getFormId(hstype), "bos_user")) {
            // Reads every mpdm_manuperson record with no filter; try-with-resources closes the
            // DataSet once the ids are collected.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("querymanperson", "mpdm_manuperson", "user",
                    null, "")) {
                for (Row d : dataSet) {
                    Long user = d.getLong("user");
                    if (!Objects.isNull(user)) {
                        ids.add(user);
                    }
                }
            }
            res = new QFilter("id", "in", ids);

        }
        // hids gathers human ids from all rows whatever their type, so user ids and group ids are
        // excluded together.
        Set<Object> hids = new HashSet<>();
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(HMRESOURCESENTITY);
        for (DynamicObject entry : entrys) {
            Object eq = entry.get(HUMAN);
            if (!Objects.isNull(eq)) {
                hids.add(eq);
            }
        }
        // For a group row with no ids used yet, res stays null and the list opens unfiltered. For
        // a user row, the "not in" clause is AND-ed onto the "in" clause.
        if (!hids.isEmpty() && Objects.isNull(res)) {
            res = new QFilter("id", "not in", hids);
        } else if (!hids.isEmpty() && Objects.nonNull(res)) {
            res.and(new QFilter("id", "not in", hids));
        }
        return res;
    }

    /**
     * Maps a row type to a list form id; only the group entity is kept, and every other value
     * falls back to bos_user.
     */
    private String getFormId(String type) {
        String res = "bos_user";
        if (StringUtils.equals(type, "mpdm_manresourcegroup")) {
            res = "mpdm_manresourcegroup";
        }
        return res;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the equipment field gets the F7 listener, so beforeF7Select sees equipmentnum
        // events only.
        BasedataEdit skillProficiency = this.getView().getControl(EQUIPMENTNUM);
        skillProficiency.addBeforeF7SelectListener(this);
        this.addClickListeners("humanname");
    }


    /**
     * Seeds both grids from the parent's JSON, then locks the form unless status is "A".
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object res = customParams.get("data");
        // Values that are not JSONArray, including missing keys, are skipped and leave the grid as
        // the template made it.
        if (res instanceof JSONArray) {
            JSONArray data = (JSONArray) res;
            fillByData(data);
        }
        Object eqdata = customParams.get("eqdata");
        if (eqdata instanceof JSONArray) {
            JSONArray data = (JSONArray) eqdata;
            fillByEqData(data);
        }
        Object status = customParams.get("status");
        // The status is cached as a string so the rule forms opened later get the same mode; a
        // missing status is stored as "null".
        this.getPageCache().put("status", String.valueOf(status));
        // Any status other than exactly "A", a missing one included, disables the add and delete
        // buttons and both grids.
        if (!Objects.equals("A", status)) {
            this.getView().setEnable(Boolean.FALSE, "newmanentry");
            this.getView().setEnable(Boolean.FALSE, "deletemanentry");
            this.getView().setEnable(Boolean.FALSE, "newequentry");
            this.getView().setEnable(Boolean.FALSE, "deleteequentry");
            this.getView().setEnable(Boolean.FALSE, HMRESOURCESENTITY);
            this.getView().setEnable(Boolean.FALSE, "equipmententry");
        }
    }

    /**
     * Adds one equipment row per array element and fills them by position.
     */
    private void fillByEqData(JSONArray data) {
        DynamicObjectCollection entryentity = (DynamicObjectCollection) this.getModel().getValue("equipmententry");
        int size = data.size();
        for (int i = 0; i < size; i++) {
            entryentity.addNew();
        }
        // Values are written to indexes 0 to size-1, so they land on the new rows only when the
        // grid starts empty. Elements that are not JSONObject leave their row blank.
        for (int i = 0; i < data.size(); i++) {
            Object o = data.get(i);
            if (o instanceof JSONObject) {
                JSONObject json = (JSONObject) o;
                this.getModel().setValue(EQUIPMENTNUM, json.get(EQUIPMENTNUM), i);
                this.getModel().setValue("demandqty", json.get("demandqty"), i);
                this.getModel().setValue("eqrule", json.get("eqrule"), i);
                // The parent's row id is kept in eqentryid and sent back by confirmOp; a missing
                // id becomes "0".
                this.getModel().setValue("eqentryid", Objects.isNull(json.get("id")) ? "0" : json.get("id"), i);
            }
        }
    }

    /**
     * Fills the people grid by position, the same way fillByEqData fills equipment.
     */
    private void fillByData(JSONArray data) {
        DynamicObjectCollection entryentity = (DynamicObjectCollection) this.getModel().getValue(HMRESOURCESENTITY);
        int size = data.size();
        for (int i = 0; i < size; i++) {
            entryentity.addNew();
        }
        for (int i = 0; i < data.size(); i++) {
            Object o = data.get(i);
            if (o instanceof JSONObject) {
                JSONObject json = (JSONObject) o;
                // The incoming hstype is a one-letter code that getHumanType turns into an entity
                // name. The id is read from hsusersys for code "A" and from manresourcegroup for
                // every other code.
                this.getModel().setValue("hstype", getHumanType(json.getString("hstype")), i);
                this.getModel().setValue(HUMAN, StringUtils.equals(json.getString("hstype"), "A") ? json.get("hsusersys")
                        : json.get("manresourcegroup"), i);
                this.getModel().setValue("humanname", json.getString("humanname"), i);
                this.getModel().setValue("demandperson", json.get("demandperson"), i);
                this.getModel().setValue("hmrule", json.get("hmrule"), i);
                // The parent's row id is kept in huentryid; a missing id becomes "0", and
                // confirmOp sends it back under "id".
                this.getModel().setValue("huentryid", Objects.isNull(json.get("id")) ? "0" : json.get("id"), i);
            }
        }
    }

    /**
     * A 人力资源
     * C 人力资源组
     */
    private String getHumanType(String type) {
        // Unknown codes give an empty type, and the confirm check then reports that row as missing
        // its type.
        String res = "";
        switch (type) {
            case "A":
                res = "bos_user";
                break;
            case "C":
                res = "mpdm_manresourcegroup";
                break;
            default:
                break;
        }
        return res;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Row numbers are gathered per problem kind and joined with a full-width comma, so one
        // message lists every bad row, for example "2，5".
        StringJoiner stringJoiner = new StringJoiner("，");
        StringJoiner sjEquipment = new StringJoiner("，");

        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // Only the confirm operation is checked. Every check runs even after an earlier one has
        // cancelled, so all problems are reported together.
        if (StringUtils.equals(key, "confirm")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection eqentry = dataEntity.getDynamicObjectCollection("equipmententry");
            for (int i = 0; i < eqentry.size(); i++) {
                DynamicObject entry = eqentry.get(i);
                DynamicObject dynamicObject = entry.getDynamicObject(EQUIPMENTNUM);
                // A row with no equipment is reported as missing its code. Otherwise its demand is
                // compared with the equipment's canuseqty: canuseqty 5 and demandqty 6 reports
                // that row.
                if (Objects.isNull(dynamicObject)) {
                    sjEquipment.add(String.valueOf(i + 1));
                } else {
                    int canuseqty = dynamicObject.getInt("canuseqty");
                    int demandqty = entry.getInt("demandqty");
                    if (demandqty > canuseqty) {
                        stringJoiner.add(String.valueOf((i + 1)));
                    }
                }
            }
            if (stringJoiner.length() > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "设备资源预定义第%1$s行分录预估需求数量需小于等于设备可用数量。", "ResourcePreDefineEditPlugin_0", "mmc-fmm-formplugin", new Object[0]), stringJoiner.toString()));
                args.setCancel(true);
            }
            if (sjEquipment.length() > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("设备资源预定义第%1$s行分录需填写设备编码。", "ResourcePreDefineEditPlugin_3", "mmc-fmm-formplugin", new Object[0]), sjEquipment.toString()));
                args.setCancel(true);
            }

            StringJoiner husjType = new StringJoiner("，");
            StringJoiner husjQty = new StringJoiner("，");
            StringJoiner husjHuman = new StringJoiner("，");
            StringJoiner husjHu = new StringJoiner("，");
            DynamicObjectCollection huentry = dataEntity.getDynamicObjectCollection(HMRESOURCESENTITY);
            // Group ids in rows of the group type are loaded in one query; null and 0L ids are
            // left out because they point to no record.
            Set<Object> groupIds = huentry.stream().filter(t -> StringUtils.equals("mpdm_manresourcegroup", t.getString("hstype")) && !Objects.isNull(t.get(HUMAN)) && !Objects.equals(t.get(HUMAN), 0L)).map(t -> t.get(HUMAN)).collect(Collectors.toSet());
            Map<Object, Integer> res = new HashMap<>();
            try (DataSet ds = QueryServiceHelper.queryDataSet("querygroup", "mpdm_manresourcegroup", "id,canuseqty",
                    new QFilter[]{new QFilter("id", "in", groupIds)}, null)
            ) {
                for (Row d : ds) {
                    res.put(d.get("id"), d.getInteger("canuseqty"));
                }
            }
            // Each row lands in at most one bucket. Missing type comes first, then a blank name,
            // split by whether the row is a user row or a group row. Only after that is a group's
            // capacity checked.
            for (int i = 0; i < huentry.size(); i++) {
                DynamicObject entry = huentry.get(i);
                String type = entry.getString("hstype");
                if (StringUtils.isEmpty(type)) {
                    husjType.add(String.valueOf((i + 1)));
                } else {
                    Object human = entry.get(HUMAN);
                    String humanname = entry.getString("humanname");
                    if (StringUtils.equals("bos_user", type) && StringUtils.isBlank(humanname)) {
                        husjHu.add(String.valueOf(i + 1));
                    } else if (StringUtils.isBlank(humanname)) {
                        husjHuman.add(String.valueOf((i + 1)));
                    } else if (res.containsKey(human)) {
                        Integer useqty = res.get(human);
                        if (useqty < entry.getInt("demandperson")) {
                            husjQty.add(String.valueOf((i + 1)));
                        }
                    }
                }
            }

            if (husjType.length() > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("人力资源预定义第%1$s行分录需填写类型。", "ResourcePreDefineEditPlugin_1", "mmc-fmm-formplugin", new Object[0]), husjType.toString()));
                args.setCancel(true);
            }
            if (husjHuman.length() > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("人力资源预定义第%1$s行分录需填写人力资源组字段。", "ResourcePreDefineEditPlugin_6", "mmc-fmm-formplugin", new Object[0]), husjHuman.toString()));
                args.setCancel(true);
            }
            if (husjHu.length() > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("人力资源预定义第%1$s行分录需填写人员字段。", "ResourcePreDefineEditPlugin_4", "mmc-fmm-formplugin", new Object[0]), husjHu.toString()));
                args.setCancel(true);
            }
            if (husjQty.length() > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("人力资源预定义第%1$s行分录需求人数需小于等于人力资源组可用数量。", "ResourcePreDefineEditPlugin_2", "mmc-fmm-formplugin", new Object[0]), husjQty.toString()));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Dispatches by operation key: confirm exports the grids, and the two rule-set keys open
        // the rule form for the current row.
        switch (operateKey) {
            case "confirm":
                confirmOp();
                break;
            case "hmtimeruleset":
                hmEimeRuleSet();
                break;
            case "eqtimeruleset":
                eqTimeRuleSet();
                break;
            default:
                break;
        }
    }

    /**
     * 人力时间规则设置
     */
    private void hmEimeRuleSet() {


        // A negative index means no current people row, so no rule form is opened.
        int row = this.getModel().getEntryCurrentRowIndex(HMRESOURCESENTITY);
        if (row < 0) {
            return;
        }
        // When the row already has a rule, its id is passed as pkId so the form opens that record
        // for editing; otherwise the form opens without one.
        DynamicObject rule = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "hmrule", row);
        Map<String, Object> para = new HashMap<>(16);
        para.put("formId", "fmm_resourcescheme");
        if (Objects.nonNull(rule)) {
            para.put("pkId", String.valueOf(rule.getPkValue()));
        }

        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(para);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Passes the cached status on so the rule form gets the same mode as this form.
        formShowParameter.setCustomParam("status", this.getPageCache().get("status"));
        // hmsourceshow sends the returned rule id to hmsourceCloseCallBack, which writes it into
        // hmrule of the current people row.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "hmsourceshow"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 设备时间规则设置
     */
    private void eqTimeRuleSet() {
        // Same flow as hmEimeRuleSet but for the equipment grid; eqsourceshow brings the result
        // back to eqsourceCloseCallBack.
        int row = this.getModel().getEntryCurrentRowIndex("equipmententry");
        if (row < 0) {
            return;
        }
        DynamicObject rule = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "eqrule", row);
        Map<String, Object> para = new HashMap<>(16);
        para.put("formId", "fmm_resourcescheme");
        if (Objects.nonNull(rule)) {
            para.put("pkId", String.valueOf(rule.getPkValue()));
        }

        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(para);
        formShowParameter.setCustomParam("status", this.getPageCache().get("status"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "eqsourceshow"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 确认事件
     */
    private void confirmOp() {
        // Serialises both grids into the same "data" and "eqdata" keys that afterCreateNewData
        // reads, hands them to the parent, then closes the form.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection huentrys = dataEntity.getDynamicObjectCollection(HMRESOURCESENTITY);
        Map<String, Object> customParams = new HashMap<>(8);

        JSONArray param = new JSONArray();
        for (int i = 0; i < huentrys.size(); i++) {
            DynamicObject subentry = huentrys.get(i);
            JSONObject tempt = new JSONObject();
            String type = subentry.getString("hstype");
            tempt.put("hstype", type);

            Object human = subentry.get(HUMAN);
            // The id goes under hsusersys for user rows and under manresourcegroup for every other
            // type, matching the keys fillByData reads.
            if (StringUtils.equals("bos_user", type)) {
                tempt.put("hsusersys", Objects.isNull(human) ? null : human);
            } else {
                tempt.put("manresourcegroup", Objects.isNull(human) ? null : human);
            }

            DynamicObject hmRule = subentry.getDynamicObject("hmrule");
            // A row without a rule sends 0L instead of null.
            tempt.put("hmrule", Objects.isNull(hmRule) ? 0L : hmRule.getPkValue());

            int demandPerson = subentry.getInt("demandperson");
            tempt.put("demandperson", demandPerson);
            Object subpkValue = subentry.getPkValue();
            tempt.put("id", subpkValue);
            // seq is the 1-based position of the row in the grid.
            tempt.put("seq", (i + 1));
            Object id = subentry.get("huentryid");
            // This replaces the pkValue put under "id" above, so the parent receives the huentryid
            // text, or "0" when it is unset.
            tempt.put("id", Objects.isNull(id) ? "0" : String.valueOf(id));
            param.add(tempt);
        }
        customParams.put("data", param);


        DynamicObjectCollection eqentrys = dataEntity.getDynamicObjectCollection("equipmententry");
        JSONArray tempts = new JSONArray();
        for (int i = 0; i < eqentrys.size(); i++) {
            DynamicObject subentry = eqentrys.get(i);
            JSONObject tempt = new JSONObject();

            DynamicObject equipmentnum = subentry.getDynamicObject(EQUIPMENTNUM);
            // Equipment is sent as its primary key, or null when the row has none.
            tempt.put(EQUIPMENTNUM, Objects.isNull(equipmentnum) ? null : equipmentnum.getPkValue());

            Integer demandqty = subentry.getInt("demandqty");
            tempt.put("demandqty", demandqty);

            DynamicObject eqRule = subentry.getDynamicObject("eqrule");
            tempt.put("eqrule", Objects.isNull(eqRule) ? 0L : eqRule.getPkValue());
            Object subpkValue = subentry.get("eqentryid");
            // Unlike the people rows, eqentryid is passed through as stored, with no "0" default
            // and no conversion to text.
            tempt.put("id", subpkValue);
            tempt.put("seq", (i + 1));
            tempts.add(tempt);
        }
        customParams.put("eqdata", tempts);

        this.getView().returnDataToParent(customParams);
        this.getView().close();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent bfs) {
        String name = bfs.getProperty().getName();

        switch (name) {
            case "equipmentnum":
                equBeforeF7Sel(bfs);
                break;
            // The human case takes no action; this listener is not registered on that field
            // anyway.
            case HUMAN:
                break;
            default:
                break;
        }
    }

    /**
     * 设备过滤，排除已选设备
     */
    private void equBeforeF7Sel(BeforeF7SelectEvent bfs) {
        // Limits the equipment F7 list to items not already chosen in any row, the current row's
        // own value included.
        ListShowParameter fsp = (ListShowParameter) bfs.getFormShowParameter();
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObjectCollection preEntry = bill.getDynamicObjectCollection("equipmententry");
        Set<Object> ids = new HashSet<>();
        for (DynamicObject entry : preEntry) {
            DynamicObject skill = entry.getDynamicObject(EQUIPMENTNUM);
            if (!Objects.isNull(skill)) {
                ids.add(skill.getPkValue());
            }
        }
        QFilter qFilter = new QFilter("id", "not in", ids);
        fsp.getListFilterParameter().setFilter(qFilter);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Each changed row is handled on its own, so a change that touches several rows updates
        // each of them.
        for (ChangeData changeData : changeSet) {
            switch (name) {
                case EQUIPMENTNUM:
                    equProChange(changeData);
                    break;
                case "humanname":
                    humanChange(changeData);
                    break;

                default:
                    break;
            }

        }
    }


    /**
     * A blank name clears the row's id and demand; otherwise the name is looked up and any lookup
     * message is shown as a tip.
     */
    private void humanChange(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        String orderno = (String) this.getModel().getValue("humanname", rowIndex);
        if (StringUtils.isBlank(orderno)) {
            this.getModel().setValue(HUMAN, null, rowIndex);
            this.getModel().setValue("demandperson", null, rowIndex);
        } else {
            String setOrderInfo = setOrderInfo(rowIndex, orderno);
            if (StringUtils.isNotBlank(setOrderInfo)) {
                this.getView().showTipNotification(setOrderInfo);
            }
        }
    }

    /**
     * Resolves a typed name by exact match against the entity given by the row's hstype. A user
     * match sets only the id. A group match sets the id and defaults demandperson to the group's
     * canuseqty. With no match, the name is cleared and a message with the 1-based row number is
     * returned.
     */
    private String setOrderInfo(int rowIndex, String orderno) {
        String result = "";
        if (StringUtils.isNotBlank(orderno)) {
            QFilter filter = new QFilter("name", "=", orderno);
            // Rows with an empty or unknown hstype skip the lookup and return an empty message.
            String hstype = (String) this.getModel().getValue("hstype", rowIndex);
            if (StringUtils.equals(hstype, "bos_user")) {
                DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user",
                        filter.toArray());
                if (!Objects.isNull(user)) {
                    this.getModel().setValue(HUMAN, user.getPkValue(), rowIndex);
                } else {
                    result = String.format(ResManager.loadKDString("人力资源分录第%1$s行分录无对应名称资源。", "ResourcePreDefineEditPlugin_5", "mmc-fmm-formplugin", new Object[0]), rowIndex + 1);
                    this.getModel().setValue("humanname", "", rowIndex);
                }
            } else if (StringUtils.equals(hstype, "mpdm_manresourcegroup")) {
                DynamicObject group = BusinessDataServiceHelper
                        .loadSingle("mpdm_manresourcegroup", filter.toArray());
                if (Objects.isNull(group)) {
                    result = String.format(ResManager.loadKDString("人力资源分录第%1$s行分录无对应名称资源。", "ResourcePreDefineEditPlugin_5", "mmc-fmm-formplugin", new Object[0]), rowIndex + 1);
                    this.getModel().setValue("humanname", "", rowIndex);

                } else {
                    this.getModel().setValue(HUMAN, group.getPkValue(), rowIndex);
                    this.getModel().setValue("demandperson", group.getInt("canuseqty"), rowIndex);
                }
            }
        }
        return result;
    }

    /**
     * Picking equipment sets demandqty to its canuseqty. Clearing the field gives a
     * non-DynamicObject value and leaves demandqty as it was.
     */
    private void equProChange(ChangeData changeData) {

        Object newValue = changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        if (newValue instanceof DynamicObject) {
            int canuseqty = ((DynamicObject) newValue).getInt("canuseqty");
            this.getModel().setValue("demandqty", canuseqty, rowIndex);
        }
    }

}
