/*
 * Restricts the main-organization picker on a bill form. When the bill's entity type declares a
 * main organization field, F7 selection on it is limited to the ids from
 * OrgHelper.getOrgStructureProject(). Bills with no main organization get no filter.
 */
package kd.pmc.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.pmc.fmm.business.helper.OrgHelper;

public class OrgEditPlugin extends AbstractBillPlugIn {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 根据主属性组织进行管控，单据没有主属性组织，不做过滤。

        BillEntityType billEntityType = (BillEntityType) this.getModel().getDataEntityType();
        String mainOrg = billEntityType.getMainOrg();
        if ( StringUtils.isNotEmpty( mainOrg ) ){
            BasedataEdit mainOrgField = (BasedataEdit) this.getControl( mainOrg );
            // The filter is built inside the listener, so OrgHelper.getOrgStructureProject() is
            // called each time the picker opens.
            mainOrgField.addBeforeF7SelectListener( beforeF7SelectEvent -> {
                // 主组织只能选择工程管理组织结构中的组织。
                beforeF7SelectEvent.addCustomQFilter( new QFilter( "id", "in", OrgHelper.getOrgStructureProject() ) );
            } );

        }

    }
}
