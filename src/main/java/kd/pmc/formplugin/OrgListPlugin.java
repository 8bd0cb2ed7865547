/*
 * Limits the main-organization filter on a bill list to enabled, unfrozen control-unit
 * organizations of the ProjectManageSchemeDefault structure view, and blocks creating bills when
 * that filter offers no choices. The main-org field name comes from the list model's
 * BillEntityType, and an empty name makes the handlers return early. The common filter column for
 * the main org is made single-select and required, and scheme conditions on its name and number
 * are removed. Both the common filter and its F7 picker get an "id in" condition from
 * getCtrlUnitOrgIds, whose result is kept as JSON in the page cache. filterContainerInit stores
 * the filter caption when there are no combo items, and beforeItemClick reads it to cancel the new
 * button.
 */
package kd.pmc.formplugin;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据的主组织，需要根据控制单位过滤。
 */
public class OrgListPlugin extends AbstractListPlugin {
    private static final String ID_SUFFIX = ".id";
    private static final String NAME_SUFFIX = ".name";
    private static final String NUMBER_SUFFIX = ".number";
    /**
     * Page-cache key for the JSON set of control-unit org ids. It is filled on the first
     * successful lookup and reused afterwards.
     */
    private static final String CACHEKEY_ORG = "bill_ctrlorgids";
    /**
     * Page-cache key for the main-org filter caption. It is set only when that filter has no combo
     * items, and its presence alone blocks the new button.
     */
    private static final String CACHEKEY_ORG_CAPTION = "org_caption";

    // region events
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter( args );
        String mainOrg = getMainOrg();
        if ( StringUtils.isEmpty( mainOrg ) ) {
            return;
        }

        String fieldName = args.getFieldName();
        // Matches the org field under any of its three paths. For example, with main org "org",
        // the names "org.id", "org.name" and "org.number" all get the filter.
        if ( ( mainOrg + NAME_SUFFIX ).equals( fieldName ) || ( mainOrg + NUMBER_SUFFIX ).equals( fieldName ) ||
                ( mainOrg + ID_SUFFIX ).equals( fieldName ) ) {
            args.addCustomQFilter( new QFilter( "id", "in", getCtrlUnitOrgIds() ) );
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit( args );
        String mainOrg = getMainOrg();
        if ( StringUtils.isEmpty( mainOrg ) ) {
            return;
        }

        // 组织变为单选
        String mainOrgId = mainOrg + ID_SUFFIX;
        String mainOrgName = mainOrg + NAME_SUFFIX;
        String mainOrgNumber = mainOrg + NUMBER_SUFFIX;
        // Only the first common column on the main org is changed, whichever of the three paths it
        // uses.
        args.getCommonFilterColumns().stream().filter( filterColumn -> {
            String fieldName = filterColumn.getFieldName();
            return mainOrgNumber.equals( fieldName ) || mainOrgName.equals( fieldName ) || mainOrgId.equals( fieldName );
        } ).findFirst().ifPresent( filterColumn -> {
            CommonFilterColumn commonFilterColumn = ( CommonFilterColumn ) filterColumn;
            commonFilterColumn.setMulti( false );
            commonFilterColumn.setMustInput( true );

            List< ComboItem > comboItems = commonFilterColumn.getComboItems();
            // 没有可选组织时，记录组织标题，新增时用于提示
            if ( comboItems.isEmpty() ) {
                // The localized caption is kept so the later error message can name the filter
                // that has no values.
                getPageCache().put( CACHEKEY_ORG_CAPTION, commonFilterColumn.getCaption().getLocaleValue() );
            }
        } );

        // 方案条件，不允许按组织名称、编码查询
        List< FilterColumn > schemeFilterColumns = args.getSchemeFilterColumns();
        // Only the name and number conditions are dropped from the scheme filter; the ".id" column
        // stays available.
        schemeFilterColumns.removeIf( schemeFilterColumn ->
                schemeFilterColumn.getFieldName().equals( mainOrgName ) || schemeFilterColumn.getFieldName().equals( mainOrgNumber )
        );

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select( args );
        String fieldName = args.getFieldName();
        // Only the ".id" path is matched here, and there is no early return when the bill has no
        // main org.
        if ( StringUtils.equals( fieldName, getMainOrg() + ".id" ) ) {
            args.addCustomQFilter( new QFilter( "id", "in", getCtrlUnitOrgIds() ) );
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick( evt );
        if ( "tblnew".equals( evt.getItemKey() ) ) {
            String caption = getPageCache().get( CACHEKEY_ORG_CAPTION );
            // Any cached caption cancels the click. The caption is passed to String.format as the
            // argument of the localized message.
            if ( caption != null ) {
                this.getView().showErrorNotification( String.format( ResManager.loadKDString( "因为%s为空值无法新增。",
                        "OrgListPlugin_0", "mmc-fmm-formplugin", new Object[0] ), caption ) );
                evt.setCancel( true );
            }
        }
    }
    // endregion

    // region methods
    private Set<Object> getCtrlUnitOrgIds() {
        String cacheJson = getPageCache().get( CACHEKEY_ORG );
        // Once the set is cached it is reused for the rest of the page's life and never queried
        // again.
        if ( cacheJson != null ) {
            return ( Set<Object> ) SerializationUtils.fromJsonString( cacheJson, Set.class );
        }

        // All four conditions must hold: the org is enabled, it is a control unit, it is not
        // frozen, and it belongs to the view numbered ProjectManageSchemeDefault.
        QFilter[] filters = new QFilter[]{
                new QFilter( "org.enable", "=", Boolean.TRUE ),
                new QFilter( "isctrlunit", "=", Boolean.TRUE ),
                new QFilter( "isfreeze", "=", Boolean.FALSE ),
                new QFilter( "view.number", "=", "ProjectManageSchemeDefault" ),// 获取当前工程管理场景下所有组织结构
        };

        Map< Object, DynamicObject > structureMap =
                BusinessDataServiceHelper.loadFromCache( "bos_org_structure", "org", filters);
        // An empty result is returned without being cached, so the query runs again on the next
        // call.
        if ( structureMap.isEmpty() ) {
            return Collections.emptySet();
        }

        Set< Object > ids = new HashSet<>( structureMap.size() );
        for ( Map.Entry<Object, DynamicObject> entry : structureMap.entrySet() ) {
            // Each structure row contributes its org_id, and the map keys are not used. Rows
            // sharing an org collapse to one id in the set.
            ids.add( entry.getValue().get( "org_id" ) );
        }

        getPageCache().put( CACHEKEY_ORG, SerializationUtils.toJsonString( ids ) );
        return ids;
    }

    /**
     * Reads the main-org field name from the list's bill entity type. Callers treat an empty
     * result as "no main org".
     */
    private String getMainOrg() {
        IListView listView = ( IListView ) this.getView();
        return ( ( BillEntityType ) listView.getListModel().getDataEntityType() ).getMainOrg();
    }
    // endregion
}
