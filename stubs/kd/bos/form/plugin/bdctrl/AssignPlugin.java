// Stand-in for the host's base-data assign dialog plug-in: btn_assign assigns the records selected in billlistap
// (entityNumber) to the orgs checked in treeviewap, other than useOrgId and each record's creating org.
package kd.bos.form.plugin.bdctrl;

import java.util.EventObject;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import standin.Meta;
import standin.Store;

public class AssignPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_assign");
    }

    /** New-model entities keep assignments as bd_assigndata rows in the store, the others in their H2 table <alias>UseReg. */
    @Override
    public void click(EventObject evt) {
        if (!"btn_assign".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String entity = (String) getView().getFormShowParameter().getCustomParam("entityNumber");
        String useOrgId = String.valueOf((Object) getView().getFormShowParameter().getCustomParam("useOrgId"));
        MainEntityType type = Meta.type(entity);
        for (ListSelectedRow row : ((BillList) getControl("billlistap")).getSelectedRows()) {
            DynamicObject data = Store.current().load(entity, row.getPrimaryKeyValue());
            for (String org : ((TreeView) getControl("treeviewap")).getTreeState().getCheckedNodeIds()) {
                if (org.equals(useOrgId) || data.getLong("createorg") == Long.parseLong(org)) {
                    continue;
                }
                if (BaseDataCommonService.isNewModel(entity)) {
                    DynamicObject assign = new DynamicObject(Meta.type("bd_assigndata"));
                    assign.set("id", 0L);
                    assign.set("entity", entity);
                    assign.set("dataid", data.getPkValue());
                    assign.set("useorg", Long.valueOf(org));
                    Store.current().save(assign);
                } else {
                    DB.execute(DBRoute.of(type.getDBRouteKey()), "insert into " + type.getAlias() + "UseReg (fdataid, fuseorgid, fisassign) values (?, ?, '1')",
                            new Object[] {data.getPkValue(), Long.valueOf(org)});
                }
            }
        }
    }
}
