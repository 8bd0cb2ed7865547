/*
 * Adds a resource-presetting button to each row of the milestone template's tree grid and
 * exchanges that row's human-resource and equipment sub-entries with a modal form. The button is
 * locked unless the row's biztype is "C", and a biztype change redraws the row so the lock follows
 * it. Running the operation collects the row's sub-entries into JSON arrays and opens
 * "pmpd_resourcepredefin" with the close action "sourceshow". When that form returns, a row not
 * yet in the database gets its sub-entries rebuilt in the model. A stored row has its detail table
 * rows replaced by direct SQL and its in-memory sub-entries emptied.
 */
package kd.pmc.pmpd.formplugin.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class  MileStoneResourcePresientPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl("treeentryentity");
        // The listener runs as each grid row is packaged for display, so the lock is worked out
        // row by row from that row's own biztype.
        entryGrid.addPackageDataListener(pkEvent -> {
            Object biztype = pkEvent.getRowData().get("biztype");
            if (pkEvent.getSource() instanceof OperationColumn) {
                if ("resourcepresient".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                    // For an operation column the formatted value is the list of buttons shown in
                    // the cell, and locking an item disables only that row's button.
                    List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                    for (OperationColItem operationColItem : operationColItems) {
                        if ("resourcepresient".equalsIgnoreCase(operationColItem.getOperationKey())) {
                            // Any biztype other than "C", including an empty one, locks the
                            // button; for example a row with biztype "A" shows it disabled.
                            if (!Objects.equals(biztype, "C")) {
                                operationColItem.setLocked(true);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only "resourcepresient" is handled; any other operation key matches no case and does
        // nothing here.
        switch (operateKey) {
            case "resourcepresient":
                this.resourcePresient(args);
                break;
        }
    }

    private void resourcePresient(AfterDoOperationEventArgs args) {
        // The sub-entries read below belong to whichever tree row is current, so the dialog always
        // shows that row's resources.
        int row = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("treeentryentity");
        DynamicObject entry = entrys.get(row);
        Object pkValue = entry.getPkValue();
        // A null or 0 primary key marks a row that has never been saved, and such a row is read
        // straight from the form model.
        if(!Objects.isNull(pkValue)&&!Objects.equals(pkValue,0L)){
            // For a saved row the stored bill is reloaded, because sourceshowOp empties the
            // in-memory sub-entries after writing stored rows to the database, so only the
            // database copy still holds them.
            boolean exist = QueryServiceHelper.exists("pmpd_milestonetpl",  bill.getPkValue());
            if (exist){
                DynamicObject newbill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pmpd_milestonetpl");
                DynamicObjectCollection entity = newbill.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject en:entity) {
                    Object tempt = en.getPkValue();
                    // The stored entry with the same id replaces the form's row; if none matches,
                    // the form's own row is used unchanged.
                    if(Objects.equals(tempt, pkValue)){
                        entry = en;
                    }
                }
            }
        }

        // Each human-resource sub-entry becomes one JSON object carrying referenced data as
        // primary keys, with null where a reference is empty.
        DynamicObjectCollection humentrys = entry.getDynamicObjectCollection("hmresourcesentity");
        JSONArray param = new JSONArray();
        JSONObject tempt;
        for (int i = 0, size = humentrys.size(); i < size; i++) {
            DynamicObject subentry = humentrys.get(i);
            tempt = new JSONObject();
            // hmresourcesentity
            String type = subentry.getString("hstype");

            tempt.put("hstype", type);

            DynamicObject hmRule = subentry.getDynamicObject("hmrule");
            tempt.put("hmrule", Objects.isNull(hmRule) ? null : hmRule.getPkValue());
            // hmresourcesentity-technology
            DynamicObject skillprociency = subentry.getDynamicObject("hsusersys");
            tempt.put("hsusersys", Objects.isNull(skillprociency) ? null : skillprociency.getPkValue());

            if (!Objects.isNull(skillprociency)) {
                tempt.put("humanname", skillprociency.getString("name"));
            }
            // hmresourcesentity-manresourcegroup
            DynamicObject manresourcegroup = subentry.getDynamicObject("manresourcegroup");
            tempt.put("manresourcegroup", Objects.isNull(manresourcegroup) ? null : manresourcegroup.getPkValue());
            // When both a skill level and a resource group are set, the group's name is written
            // last and so is the humanname that is sent.
            if (!Objects.isNull(manresourcegroup)) {
                tempt.put("humanname", manresourcegroup.getString("name"));
            }
            // hmresourcesentity-demandperson
            int demandPerson = subentry.getInt("demandperson");
            tempt.put("demandperson", demandPerson);
            Object subpkValue = subentry.getPkValue();
            tempt.put("id", subpkValue);
            // seq is the 1-based position in the collection, so the third sub-entry is sent with
            // seq 3 whatever its stored sequence.
            tempt.put("seq", i + 1);
            param.add(tempt);
        }

        DynamicObjectCollection eqentrys = entry.getDynamicObjectCollection("equipmententry");
        JSONArray tempts = new JSONArray();
        for (int i = 0, size = eqentrys.size(); i < size; i++) {
            DynamicObject subentry = eqentrys.get(i);
            tempt = new JSONObject();
            DynamicObject equipmentnum = subentry.getDynamicObject("equipmentnum");
            tempt.put("equipmentnum", Objects.isNull(equipmentnum) ? null : equipmentnum.getPkValue());
            Integer demandqty = subentry.getInt("demandqty");
            tempt.put("demandqty", demandqty);
            DynamicObject eqRule = subentry.getDynamicObject("eqrule");
            tempt.put("eqrule", Objects.isNull(eqRule) ? null : eqRule.getPkValue());
            Object subpkValue = subentry.getPkValue();
            tempt.put("id", subpkValue);
            tempt.put("seq", i + 1);

            tempts.add(tempt);
        }

        // The dialog receives both arrays plus the bill's current status under fixed keys.
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("data", param);
        customParams.put("eqdata", tempts);
        customParams.put("status", this.getModel().getValue("status"));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pmpd_resourcepredefin");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParams(customParams);
        // The action id "sourceshow" is how closedCallBack recognises this dialog when it closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "sourceshow"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cbe) {
        super.closedCallBack(cbe);

        Object returnData = cbe.getReturnData();
        String actionId = cbe.getActionId();
        // Only the "sourceshow" action is handled; other callbacks are ignored.
        switch (actionId) {
            case "sourceshow":
                this.sourceshowOp(returnData);
                break;
        }
    }

    /***
     * 资源保存赋值
     */
    private void sourceshowOp(Object returnData) {
        // A null result means the dialog was closed without returning anything, and nothing
        // changes.
        if (Objects.isNull(returnData)) {
            return;
        }
        int rowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("treeentryentity");
        // The current tree row is read again here, so it must still be the row the dialog was
        // opened for.
        DynamicObject entry = entrys.get(rowIndex);
        DynamicObjectCollection huentrys = entry.getDynamicObjectCollection("hmresourcesentity");
        DynamicObjectCollection eqentrys = entry.getDynamicObjectCollection("equipmententry");
        Object pkValue = entry.getPkValue();

        // The dialog's result must be a Map holding "data" and "eqdata" JSONArrays in the same
        // layout that resourcePresient sent.
        if (!(returnData instanceof Map)) {
            return;
        }
        Map res = (Map) returnData;
        JSONArray eqdata = (JSONArray) res.get("eqdata");
        JSONArray data = (JSONArray) res.get("data");

        // The check runs on the tree row id and decides between editing the model and writing the
        // database directly.
        boolean exist = QueryServiceHelper.exists("pmpd_milestonetpl",
                new QFilter[]{new QFilter("treeentryentity.id", "=", pkValue)});
        if (!exist) {
            huentrys.clear();
            eqentrys.clear();
            int size = data.size();
            for (int i = 0; i < size; i++) {
                // All rows are added first so that setValue by index has a row to write into for
                // every element of data.
                huentrys.addNew();
            }
            for (int i = 0; i < data.size(); i++) {
                Object item = data.get(i);
                if (!(item instanceof JSONObject)) {
                    continue;
                }
                JSONObject json = (JSONObject) item;
                String hsType = json.getString("hstype");
                // "bos_user" becomes type "A" with a user reference; any other hstype becomes "C"
                // with a resource group, so an hstype of null also ends up as "C".
                if (StringUtils.equals(hsType, "bos_user")) {
                    this.getModel().setValue("hstype", "A",i);
                    this.getModel().setValue("hsusersys", json.get("hsusersys"),i);
                } else {
                    this.getModel().setValue("hstype", "C",i);
                    this.getModel().setValue("manresourcegroup", json.get("manresourcegroup"),i);
                }
                this.getModel().setValue("demandperson", json.get("demandperson"),i);
                this.getModel().setValue("hmrule", json.get("hmrule"),i);
            }
            int eqsize = eqdata.size();
            // Equipment rows follow the same pattern: add every row, then fill by the same index;
            // items that are not JSON objects leave an empty row.
            for (int i = 0; i < eqsize; i++) {
                eqentrys.addNew();
            }
            for (int i = 0; i < eqdata.size(); i++) {
                Object item = eqdata.get(i);
                if (!(item instanceof JSONObject)) {
                    continue;
                }
                JSONObject json = (JSONObject) item;
                this.getModel().setValue("equipmentnum", json.get("equipmentnum"),i);
                this.getModel().setValue("demandqty", json.get("demandqty"),i);
                this.getModel().setValue("eqrule", json.get("eqrule"),i);
            }
        } else {
            // The stored path bypasses the model and builds one parameter array per row for the
            // batch inserts below.
            List<Object[]> hsParams = new ArrayList<>();
            List<Object[]> eqParams = new ArrayList<>();
            for (Object item : data) {
                JSONObject row = (JSONObject) item;
                long id = ID.genLongId();
                String hsType = row.getString("hstype");
                Object hstype = "A";
                Object hsusersys = 0L;
                Object manresourcegroup = 0L;
                // Empty references are written as 0 rather than null, and for type "A" rows the
                // group column is always 0 (and for "C" rows the user column is 0).
                Object hmRule = row.get("hmrule")==null ? 0L :row.get("hmrule");
                if (StringUtils.equals(hsType, "bos_user")) {
                    hsusersys =   row.get("hsusersys")==null ? 0L :row.get("hsusersys");
                } else {
                    hstype = "C";
                    manresourcegroup = row.get("manresourcegroup")==null ? 0L :row.get("manresourcegroup");
                }
                Object seq = row.get("seq")==null ? 0 :row.get("seq");
                Object demandperson = row.get("demandperson")==null ? 0L :row.get("demandperson");
                // The array order must match the column list of the INSERT into t_fmm_mile_hs.
                hsParams.add(new Object[]{pkValue, Long.valueOf(id), seq, hstype, hsusersys, manresourcegroup, demandperson, hmRule});
            }
            for (Object item : eqdata) {
                JSONObject row = (JSONObject) item;
                long id = ID.genLongId();
                Object equipmentnum =  row.get("equipmentnum")==null ? 0 :row.get("equipmentnum");
                Object eqRule =  row.get("eqrule")==null ? 0 :row.get("eqrule");
                Object seq =  row.get("seq")==null ? 0 :row.get("seq");
                Object demandqty =  row.get("demandqty")==null ? 0 :row.get("demandqty");
                eqParams.add(new Object[]{pkValue, Long.valueOf(id), seq, equipmentnum, demandqty, eqRule});
            }
            DBRoute pmc = new DBRoute("scm");
            // Deleting by fentryid before inserting replaces all detail rows of this entry, and
            // each inserted row gets a newly generated detail id.
            DB.execute(pmc, "delete from t_fmm_mile_hs where fentryid = ?", new Object[]{pkValue});
            DB.execute(pmc, "delete from t_fmm_mile_eq where fentryid = ?", new Object[]{pkValue});
            if (!hsParams.isEmpty()) {
                DB.executeBatch(pmc, "INSERT INTO t_fmm_mile_hs(fentryid, fdetailid, fseq, fhstype, fhsusersys, fmanresourcegroup,fdemandperson,fhmrule) VALUES(?, ?, ?, ?, ?, ?, ?, ?)", hsParams);
            }
            if (!eqParams.isEmpty()) {
                DB.executeBatch(pmc, "INSERT INTO t_fmm_mile_eq(fentryid, fdetailid, fseq, fequipmentnum, fdemandqty,feqrule) VALUES(?, ?, ?, ?, ?, ?)", eqParams);
            }
            // The model's copies are emptied after the write, leaving the stored rows as the only
            // copy, which resourcePresient reloads.
            huentrys.clear();
            eqentrys.clear();
        }
        // The whole view is refreshed so the grids show the rebuilt or emptied sub-entries.
        this.getView().updateView();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        switch (name) {
            case "biztype":
                // Every change in the set is used, and redrawing each changed row runs the
                // package-data listener again so the button lock follows the new biztype.
                for (ChangeData changeData : e.getChangeSet()) {
                    int rowIndex = changeData.getRowIndex();
                    this.getView().updateView("treeentryentity", rowIndex);
                }
                break;
        }
    }
}
