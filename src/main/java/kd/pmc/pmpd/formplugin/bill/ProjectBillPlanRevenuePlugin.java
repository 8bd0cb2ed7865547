/*
 * Handles the plan revenue toolbar button on a project bill. It looks up pmts_planrevenue bills
 * whose projectid equals the current project's primary key and opens the result in a new main tab.
 * An existing bill is opened in edit mode. Otherwise a new one is created, with the project id and
 * a lockProject flag passed as custom params.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 打开项目对应的计划收入单，已存在则编辑，否则新建
 */
public class ProjectBillPlanRevenuePlugin extends AbstractBillPlugIn implements ItemClickListener {

    private static final String BTN_PLAN_REVENUE = "btn_planrevenue";
    private static final String TOOLBAR = "toolbarap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listens on the whole toolbar, so itemClick must filter for the plan revenue button
        // itself.
        this.addItemClickListeners(new String[]{TOOLBAR});
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        String itemKey = e.getItemKey();
        if (!BTN_PLAN_REVENUE.equals(itemKey)) {
            return;
        }

        Object pkValue = getModel().getDataEntity().getPkValue();
        // The primary key is parsed through its string form, so it must be numeric or parseLong
        // throws.
        long projectId = Long.parseLong(String.valueOf(pkValue));

        QFilter filter = new QFilter("projectid", QCP.equals, projectId);
        DynamicObjectCollection results = QueryServiceHelper.query("pmts_planrevenue", "id", new QFilter[]{filter});

        boolean hasBill = results != null && !results.isEmpty();

        BillShowParameter showParam = new BillShowParameter();
        showParam.setFormId("pmts_planrevenue");
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        if (hasBill) {
            // If several plan revenue bills match, the first one returned is edited.
            long billId = results.get(0).getLong("id");
            showParam.setPkId(billId);
            showParam.setStatus(OperationStatus.EDIT);
        } else {
            showParam.setStatus(OperationStatus.ADDNEW);
            // Both params are passed as strings; the project id is the same value used in the
            // lookup filter.
            showParam.getCustomParams().put("projectid", String.valueOf(projectId));
            showParam.getCustomParams().put("lockProject", "true");
        }

        this.getView().showForm(showParam);
    }
}
