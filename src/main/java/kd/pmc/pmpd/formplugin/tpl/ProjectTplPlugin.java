/*
 * Fills the project manager field pjmanagersys from the creating organization, both when a new
 * bill is created with that field still empty and each time createorg changes. The manager is
 * looked up through ProjectHelper.getAutoAsstProjectManager using the organization's primary key.
 * A positive ID is written into the field, and any other result clears it.
 */
package kd.pmc.pmpd.formplugin.tpl;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.pmc.pmpd.business.project.ProjectHelper;

public class ProjectTplPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void initialize() {
        super.initialize();


    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        DynamicObject pjmanagerObj =  (DynamicObject)this.getModel().getValue("pjmanagersys");
        // Only fills in when no manager is present yet, so a value already supplied to the new
        // bill is kept.
        if(StringUtils.isBlank(pjmanagerObj)){
            setProjectManager();
        }
    }

    /**
     * 字段值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String ctlKey =e.getProperty().getName();

        switch ( ctlKey){
            // Any change of the creating organization, including clearing it, derives the manager
            // again and overwrites one picked by hand.
            case "createorg":
                this.setProjectManager();
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit manageOrg = (BasedataEdit)  getView().getControl("createorg");
        manageOrg.addBeforeF7SelectListener(this);
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {

    }

    private void setProjectManager() {
        //根据创建组织带出默认项目经理，没有则清空
        DynamicObject orgObj = (DynamicObject) this.getModel().getValue("createorg");
        // Starts at 0 so that an empty organization falls through to the clearing branch below.
        Long pjManagerID = 0L;
        if (StringUtils.isNotBlank(orgObj)) {
            pjManagerID = ProjectHelper.getAutoAsstProjectManager((Long)orgObj.getPkValue());
        }
        // Zero or a negative ID clears the field. For example, an empty createorg leaves 0 here,
        // so no manager from the previous organization is kept.
        if (pjManagerID>0) {
            this.getModel().setValue ("pjmanagersys", pjManagerID);
        }else{
            this.getModel().setValue ("pjmanagersys", null);
        }
    }

}
