/*
 * Bill plugin for the assisting project-manager form. It registers itself as the F7 listener on
 * the project-manager user field and on the multi-select organization field. In beforeF7Select it
 * gives each picker a list filter: users with usertype "1", or the manageable-organization filter
 * from ProjectOrgManageTplHelper. After loading, a non-empty result from
 * CommonUtils.validateBaseRef locks the user and creating-org fields.
 */
package kd.pmc.pmpd.formplugin.base;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.pmc.pmbd.common.util.CommonUtils;
import kd.pmc.pmpd.business.project.ProjectOrgManageTplHelper;

/**
 * 协同项目经理信息插件。
 */
public class AsstProjectManagerInfoPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {



    @Override
    public void registerListener( EventObject e ){

        super.registerListener( e );

        // 将某个过滤监听器添加到 F7 基础资料字段。
        BasedataEdit mgUser = getView().getControl( "pjmguser" );
        if ( StringUtils.isNotBlank( mgUser ) ) {
            // Registering this plugin itself routes both pickers through the one beforeF7Select
            // method below.
            mgUser.addBeforeF7SelectListener( this );
        }
        MulBasedataEdit mulpjmgorg = ( MulBasedataEdit ) getView().getControl( "mulpjmgorg" );
        if ( StringUtils.isNotBlank( mulpjmgorg ) ) {
            mulpjmgorg.addBeforeF7SelectListener( this );
        }

    }

    @Override
    public void afterCreateNewData( EventObject e ){
        super.afterCreateNewData( e );
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Only the current entity is checked. Any non-empty returned string disables pjmguser and
        // createorg, and an empty one leaves them editable.
        String baseRef = CommonUtils.validateBaseRef( new DynamicObject[] {this.getModel().getDataEntity()} );
        if( baseRef.length() > 0 ) {
            this.getView().setEnable( false, "pjmguser" ,"createorg" );
        }
    }

    @Override
    public void propertyChanged( PropertyChangedArgs e ){
        super.propertyChanged( e );
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        QFilter qfilter = null;
        // 获取字段的数据模型属性
        String sourceID = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();

        switch(sourceID)
        {
            // 项目经理过滤下拉列表的用户
            case "pjmguser":
                //按用户类型过滤用户
                qfilter = new QFilter( "usertype", "=", "1" );
                break;
            case "mulpjmgorg":
                //过滤可管理的组织
                qfilter = ProjectOrgManageTplHelper.getAllManageOrgFilter();
                break;
            default :
                break;
        }

        // For fields not handled by the switch nothing is set, so their picker's list filter is
        // left as it was.
        if ( qfilter != null){
            showParameter.getListFilterParameter().setFilter( qfilter );
        }
    }


}
