/*
 * Embeds a filtered list of sfc_mromanuftech_pmc bills in the flexpanelap container after the task
 * binds its data. The current record's primary key goes to BindOrderUtils, which returns linked
 * sfc_mromanuftech entry ids as strings. These ids are converted to Long and used to filter on
 * oprentryentity.id. If no ids are found, no list is shown. The list opens as a non-lookup view
 * with its filter panel hidden.
 */
package kd.pmc.pmts.formplugin.bill;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.pmc.pmts.common.util.BindOrderUtils;

/**
 * <p>任务生产制造：展示工单</p>
 *
 */
public class TaskShowOrderPlugin extends AbstractFormPlugin {


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("sfc_mromanuftech_pmc");

        showParameter.setSendToClient(true);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flexpanelap");

        showParameter.setCustomParam("isShowFilter", Boolean.FALSE);

        showParameter.setLookUp(false);

        Object pkValue = this.getModel().getDataEntity().getPkValue();
        List<String> sfc_mromanuftech = BindOrderUtils.getSourceBillEntryIds(pkValue.toString(), "sfc_mromanuftech");
        List<Long> ids = BindOrderUtils.stringToLong(sfc_mromanuftech);

        if(ids.isEmpty()) return;

        QFilter qFilter = new QFilter("oprentryentity.id", "in", BindOrderUtils.stringToLong(sfc_mromanuftech));
        showParameter.getListFilterParameter().getQFilters().add(qFilter);

        this.getView().showForm(showParameter);
    }
}
