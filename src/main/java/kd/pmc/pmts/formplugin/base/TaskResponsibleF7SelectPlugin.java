/*
 * Restricts the person pickers on the responspersonsys header field and the hsusersys entry column
 * to the members of the bill's selected project. It also clears those picks when the project
 * changes. The member list is fetched from FmmProjectTeamUtils.getPersonByProject with the
 * project's id each time a picker opens, so it always follows the current projectnum value.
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
 * 任务负责人资源分配表单插件
 */
public class TaskResponsibleF7SelectPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Both fields share this plugin as their listener, and beforeF7Select tells them apart by
        // property name.
        BasedataEdit responsPerson = this.getControl("responspersonsys");
        responsPerson.addBeforeF7SelectListener(this);
        BasedataEdit user = this.getControl("hsusersys");
        user.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals("responspersonsys", name) || StringUtils.equals("hsusersys", name)) {
            DynamicObject project = (DynamicObject) this.getModel().getValue("projectnum");
            // With no project, or a null member list, no filter is added and the picker keeps its
            // usual list.
            if (project != null) {
                List<Long> userList = FmmProjectTeamUtils.getPersonByProject(project.getLong("id"));
                if (userList != null) {

                    // The id in-filter limits choices to the returned member IDs and is added
                    // alongside any filters already on the event.
                    beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", userList));

                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if(StringUtils.equals(e.getProperty().getName(),"projectnum")){
            // Picks made for the old project may not belong to the new project's team, so the
            // header person and hsusersys on every row of hmresourcesentity are reset.
            this.getModel().setValue("responspersonsys", null);
            int entryRowCount = this.getModel().getEntryRowCount("hmresourcesentity");
            for(int i=0; i<entryRowCount; i++){
                this.getModel().setValue("hsusersys", null, i);
            }
        }
    }
}
