/*
 * List plugin for assisting project-manager info. It declares a button key and a list-control key,
 * but its listener registration only calls the parent, item clicks do nothing, and showProjectList
 * has an empty body.
 */
package kd.pmc.pmpd.formplugin.base;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 协同项目经理信息列表插件。
 */
public class AsstProjectManagerInfoListPlugin extends AbstractListPlugin {

    /**
     * 查看项目列表按钮标识。
     */
    private static final String OPR_PROJECTINFO = "projectinfo";
    /**
     * 单据列表控件标识。
     */
    public static final String KEY_BILLLISTTAP = "billlistap";


    @Override
    public void registerListener( EventObject e ){

        super.registerListener( e );
    }

    @Override
    public void itemClick( ItemClickEvent evt ) {
    }

    /**
     * 查看项目列表。
     */
    private void showProjectList( ) {


    }

}
