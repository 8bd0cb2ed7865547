/*
 * Fills a load-detail form from a JSON parameter passed by the caller. On new-data creation it
 * reads the "param" custom parameter and runs one of four queries for records whose demand or team
 * window covers the given date. Type "B" queries pmts_task demand rows for a person (resourceType
 * A), a piece of equipment (B) or a person group (anything else), and hides the project columns.
 * Any other type queries pmpd_projectteam membership and hides the task columns. Results are
 * collected as ResourceDateOp holders, and fillEntry writes one entry row per holder.
 */
package kd.pmc.pmpd.formplugin.base;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PmpdLoadQueryPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData( EventObject e ) {
        super.afterCreateNewData( e );
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map< String, Object > customParams = formShowParameter.getCustomParams();
        fillData( customParams );
    }

    private void fillData( Map< String, Object > customParams ) {
        // The caller must pass "param" as a fastjson JSONObject. A missing key fails here with a
        // NullPointerException, and another type fails with a ClassCastException.
        JSONObject param = ( JSONObject )customParams.get( "param" );
        // Every query keeps rows whose begin is on or before this date and whose end is on or
        // after it. For example, a demand from the 1st to the 10th matches a date of the 5th or
        // the 10th, but not the 11th.
        Date date = param.getDate( "date" );
        Object resourceId = param.get( "resourceId" );
        String resourceType = param.getString( "resourceType" );

        QFilter qf = null;
        // 16 is only the starting capacity; the list grows with however many rows are found.
        List< ResourceDateOp > resourceDateOps = new ArrayList<>( 16 );
        String type = param.getString( "type" );
        // Any type other than "B", including null, goes to the team-load branch.
        if( StringUtils.equals( "B", type ) ) {
            //资源负荷
            if( StringUtils.equals( "A", resourceType ) ) {
                //人力资源
                qf = new QFilter( "hmresourcesentity.hstype", "=", "A" );
                qf.and( new QFilter( "hmresourcesentity.hsusersys", "=", resourceId ) );
                qf.and( new QFilter( "hmresourcesentity.demandbegdate", "is not null", null ) );
                qf.and( new QFilter( "hmresourcesentity.demandendate", "is not null", null ) );
                qf.and( new QFilter( "status", "=", "C" ) );
                qf.and( new QFilter( "releasestatus", "=", "1" ) );
                qf.and( new QFilter( "hmresourcesentity.demandbegdate", "<=", date ) );
                qf.and( new QFilter( "hmresourcesentity.demandendate", ">=", date ) );
                //查询任务负荷
                DataSet ds = QueryServiceHelper.queryDataSet( "querytask_person", "pmts_task", "id,hmresourcesentity.hsusersys as hsusersys," +
                        "hmresourcesentity.demandbegdate as addteamdata,hmresourcesentity.demandendate as leaveteamdata", qf.toArray(), null );
                // The finally block closes the DataSet even if reading a row throws.
                try {
                    //需求日期
                    for( Row d : ds ) {
                        // Person demands carry no quantity, so 0 is stored.
                        resourceDateOps.add( new ResourceDateOp( d.get( "id" ), d.getDate( "addteamdata" ), d.getDate( "leaveteamdata" ), 0 ) );
                    }
                } finally {
                    if( ds != null ) {
                        ds.close();
                    }
                }

            } else if( StringUtils.equals( "B", resourceType ) ) {
                //设备资源
                qf = new QFilter( "equipmententry.demandbegindate", "is not null", null );
                qf.and( new QFilter( "equipmententry.demandenddate", "is not null", null ) );
                qf.and( new QFilter( "equipmententry.demandbegindate", "<=", date ) );
                qf.and( new QFilter( "equipmententry.demandenddate", ">=", date ) );
                // Equipment rows are matched by their equipmentnum being equal to resourceId.
                qf.and( new QFilter( "equipmententry.equipmentnum", "=",  resourceId ) );
                qf.and( new QFilter( "status", "=", "C" ) );
                qf.and( new QFilter( "releasestatus", "=", "1" ) );
                //查询任务负荷
                DataSet ds = QueryServiceHelper.queryDataSet( "querytask_equipment", "pmts_task",
                        "id,equipmententry.equipmentnum as equipmentnum,equipmententry.demandqty as demandqty,equipmententry.demandenddate as leaveteamdata,equipmententry.demandbegindate as addteamdata",
                        qf.toArray(), null );
                try {
                    //需求日期
                    for( Row d : ds ) {
                        // demandqty is read as an Integer and unboxed, so a null from getInteger
                        // would throw here.
                        resourceDateOps.add( new ResourceDateOp( d.get( "id" ), d.getDate( "addteamdata" ), d.getDate( "leaveteamdata" ), d.getInteger("demandqty").intValue() ) );
                    }
                } finally {
                    if( ds != null ) {
                        ds.close();
                    }
                }
            } else {
                //人力资源分类
                qf = new QFilter( "hmresourcesentity.hstype", "=", "C" );
                qf.and( new QFilter( "hmresourcesentity.manresourcegroup", "=", resourceId ) );
                qf.and( new QFilter( "hmresourcesentity.demandbegdate", "is not null", null ) );
                qf.and( new QFilter( "hmresourcesentity.demandendate", "is not null", null ) );
                qf.and( new QFilter( "hmresourcesentity.demandbegdate", "<=", date ) );
                qf.and( new QFilter( "hmresourcesentity.demandendate", ">=", date ) );
                qf.and( new QFilter( "status", "=", "C" ) );
                qf.and( new QFilter( "releasestatus", "=", "1" ) );
                //查询任务负荷
                DataSet ds = QueryServiceHelper.queryDataSet( "querytask_equipment", "pmts_task",
                        "id,hmresourcesentity.manresourcegroup as manresourcegroup,hmresourcesentity.demandbegdate as addteamdata," +
                                "hmresourcesentity.demandendate as leaveteamdata,hmresourcesentity.demandperson as demandqty",
                        qf.toArray(), null );
                try {
                    //需求日期
                    for( Row d : ds ) {
                        resourceDateOps.add( new ResourceDateOp( d.get( "id" ), d.getDate( "addteamdata" ), d.getDate( "leaveteamdata" ),
                                d.getInteger("demandqty").intValue() ) );
                    }
                } finally {
                    if( ds != null ) {
                        ds.close();
                    }
                }
            }
            // Task-load rows have no project, so the project columns are hidden.
            this.getView().setVisible( false, "project", "projectname" );

        } else {
            //团队负荷
            qf = new QFilter( "entryentity.subentryentity.enterprisehmresposys", "=", resourceId );
            qf.and( new QFilter( "billstatus", "=", "C" ) );
            qf.and( new QFilter( "entryentity.subentryentity.addteamdata", "is not null", "" ) );
            qf.and( new QFilter( "entryentity.subentryentity.leaveteamdata", "is not null", "" ) );
            qf.and( new QFilter( "entryentity.subentryentity.addteamdata", "<=", date ) );
            qf.and( new QFilter( "entryentity.subentryentity.leaveteamdata", ">=", date ) );
            //查询团队负荷
            DataSet ds = QueryServiceHelper.queryDataSet( "queryteam_person", "pmpd_projectteam", "id,pmpdproject," +
                            "entryentity.subentryentity.enterprisehmresposys as person,entryentity.subentryentity.addteamdata as addteamdata," +
                            "entryentity.subentryentity.leaveteamdata as leaveteamdata",
                    qf.toArray(), null );
            try {
                //项目日期
                for( Row d : ds ) {
                    // The project id, not the team bill id, becomes the load id. Team membership
                    // has no quantity, so 0 is stored.
                    resourceDateOps.add( new ResourceDateOp( d.get( "pmpdproject" ), d.getDate( "addteamdata" ), d.getDate( "leaveteamdata" ), 0 ) );
                }
            } finally {
                if( ds != null ) {
                    ds.close();
                }
            }
            // Team-load rows have no task or quantity, so those columns are hidden.
            this.getView().setVisible( false, "task", "taskname", "demandqty" );

        }

        // fillEntry writes the load id to project only when type is "A"; every other type writes
        // it to task.
        fillEntry( resourceDateOps, type );

    }

    private void fillEntry( List< ResourceDateOp > resourceDateOps, String type ) {

        // With no results the entry is left untouched and the view is not refreshed.
        if( resourceDateOps.isEmpty() ) {
            return;
        }

        //填充分录
        DynamicObject bill = this.getModel().getDataEntity( true );
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection( "entryentity" );
        int size = resourceDateOps.size();

        for( int i = 0; i < size; i++ ) {
            // All rows are added before any value is set. setValue by index i then writes to rows
            // 0 to size-1, which are these new rows only when the entry starts empty.
            entryentity.addNew();
        }

        for( int i = 0; i < resourceDateOps.size(); i++ ) {
            ResourceDateOp resource = resourceDateOps.get( i );
            if( StringUtils.equals( "A", type ) ) {
                getModel().setValue( "project", resource.getLoadId(), i );
            } else {
                getModel().setValue( "task", resource.getLoadId(), i );
            }

            this.getModel().setValue( "begintime", resource.getBeginDate(), i );
            this.getModel().setValue( "endtime", resource.getEndDate(), i );
            this.getModel().setValue( "demandqty", resource.getDemandqty(), i );
        }
        // One updateView after all values are set pushes the filled rows to the client.
        this.getView().updateView();

    }

    @Override
    public void registerListener( EventObject e ) {
        super.registerListener( e );
    }

    /**
     * Holder for one load result: the task or project id, the demand or team window, and the
     * demanded quantity, which is 0 for person and team rows.
     */
    class ResourceDateOp {
        private Object loadId;

        private Date beginDate;

        private Date endDate;

        private int demandqty;

        public ResourceDateOp( Object loadId, Date beginDate, Date endDate, int demandqty ) {
            this.loadId = loadId;
            this.beginDate = beginDate;
            this.endDate = endDate;
            this.demandqty = demandqty;
        }

        public int getDemandqty() {
            return demandqty;
        }

        public void setDemandqty( int demandqty ) {
            this.demandqty = demandqty;
        }

        public Object getLoadId() {
            return loadId;
        }

        public void setLoadId( Object loadId ) {
            this.loadId = loadId;
        }

        public Date getBeginDate() {
            return beginDate;
        }

        public void setBeginDate( Date beginDate ) {
            this.beginDate = beginDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public void setEndDate( Date endDate ) {
            this.endDate = endDate;
        }
    }
}
