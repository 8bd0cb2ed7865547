/*
 * Limits the responspersonsys picker to the team members of the bill's selected project, and
 * clears the chosen person whenever the project changes. The member IDs come from
 * FmmProjectTeamUtils.getPersonByProject, keyed by the id of the current projectnum value.
 */
package kd.pmc.pmts.formplugin.base;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.pmc.fmm.personplan.common.util.FmmProjectTeamUtils;

/**
 * WBS负责人F7过滤表单插件：按项目团队成员过滤
 */
public class WbsResponsibleFilterPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit responsPerson = this.getControl("responspersonsys");
        responsPerson.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals("responspersonsys", name)) {
            DynamicObject project = (DynamicObject) this.getModel().getValue("projectnum");
            // No project, or a null member list, leaves the picker unfiltered.
            if (project != null) {
                List<Long> userList = FmmProjectTeamUtils.getPersonByProject(project.getLong("id"));
                if (userList != null) {

                    // The member IDs are read again each time the picker opens, so they always
                    // match the project chosen at that moment.
                    beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", userList));

                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if(StringUtils.equals(e.getProperty().getName(),"projectnum")){
            // Clearing the field stops a person picked from the previous project's team from
            // staying on the bill.
            this.getModel().setValue("responspersonsys", null);

        }
    }
}
