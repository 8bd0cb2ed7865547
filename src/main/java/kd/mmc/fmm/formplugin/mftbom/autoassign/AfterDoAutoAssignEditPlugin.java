/*
 * Guards the bill form's bar_assign toolbar item. Before the click proceeds, the current record's
 * primary key is passed, alone in a list, to BOMAssignUtil.checkBOMValidator. Any returned error
 * text is shown in a message and the click is cancelled. registerListener must run first so that
 * item clicks from bar_assign and tbmain reach beforeItemClick.
 */
package kd.mmc.fmm.formplugin.mftbom.autoassign;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.fmm.formplugin.mftbom.autoassign.utils.BOMAssignUtil;

/**
 * 点击分配按钮监听
 */
public class AfterDoAutoAssignEditPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("bar_assign");
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // The key is lowercased so the match is case-insensitive; every other item, tbmain's
        // included, returns without any check.
        String itemKey = evt.getItemKey().toLowerCase();
        if (!"bar_assign".equals(itemKey)) {
            return;
        }
        // 单据界面的单据id
        Long filterConditionId = (Long) this.getModel().getDataEntity().getPkValue();
        List<Long> autoAssignPlanIdList = new ArrayList<>();
        // The validator takes a list, so the single record is wrapped in one.
        autoAssignPlanIdList.add(filterConditionId);
        StringBuilder errorMessage = BOMAssignUtil.checkBOMValidator(autoAssignPlanIdList);
        if (errorMessage.length() > 0) {
            this.getView().showMessage(ResManager.loadKDString("\u5206\u914d\u5931\u8d25", "AfterDoAssignPlugin_0", "mmc-fmm-formplugin", new Object[0]), errorMessage.toString(),
                    MessageTypes.Default);
            // Cancelling stops the assign action; an empty builder means no errors, and the click
            // goes ahead.
            evt.setCancel(true);
        }

    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }
}
