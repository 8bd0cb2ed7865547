/*
 * List-view counterpart of the form check. Before the tbl_assign toolbar item runs, the primary
 * keys of the rows selected in billListAp are each converted to Long and handed to
 * BOMAssignUtil.checkBOMValidator. Any returned error text is shown and the click is cancelled.
 * With nothing selected, no validation runs and the click proceeds. getEntityNumber resolves the
 * list's bill form id to its entity type id through FormMetadataCache.
 */
package kd.mmc.fmm.formplugin.mftbom.autoassign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.mmc.fmm.formplugin.mftbom.autoassign.utils.BOMAssignUtil;

/**
 * 自动分配单列表-分配-插件
 *
 */
public class AfterDoAutoAssignListPlugin extends AbstractListPlugin {


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey().toLowerCase();
        BillList billList = this.getView().getControl("billListAp");
        // The selection is read before the item key is tested, so this control lookup runs on
        // every item click.
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (!"tbl_assign".equals(itemKey)) {
            return;
        }
        if (rows.isEmpty()) {
            return;
        }
        Object[] primaryKeyValues = rows.getPrimaryKeyValues();
        List<Long> autoAssignPlanIdList = new ArrayList<>(primaryKeyValues.length);
        // Each key goes through toString and Long.valueOf, so a Long 123 or a string "123" both
        // become 123L; non-numeric text throws NumberFormatException.
        Arrays.stream(primaryKeyValues).forEach(planDetailId -> autoAssignPlanIdList.add(Long.valueOf(planDetailId.toString())));
        StringBuilder errorMessage = BOMAssignUtil.checkBOMValidator(autoAssignPlanIdList);
        if (errorMessage.length() > 0) {
            this.getView().showMessage(ResManager.loadKDString("\u5206\u914d\u5931\u8d25", "AfterDoAssignPlugin_0", "mmc-fmm-formplugin", new Object[0]), errorMessage.toString(),
                    MessageTypes.Default);
            // Cancelling here blocks the assign operation for the whole selection, even if only
            // one row failed validation.
            evt.setCancel(true);
        }
    }

    private String getEntityNumber() {
        String entity = ((AbstractListView) this.getView()).getBillFormId();
        // The form id from the list view is mapped to the entity type id held in its cached form
        // config.
        entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
        return entity;
    }
}
