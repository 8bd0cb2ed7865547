/*
 * Report data source that lists pmts_task rows for one org and project, so that task plans in
 * chosen versions can be compared. getQFilter turns the report filter into a QFilter: fixed org
 * and project, optional plan type and schedule type, and up to two versions, each of which can be
 * widened to include the current version. query then renames and reshapes the columns. An empty
 * version becomes a localized "current version" label, WBS and task numbers are cut to fixed
 * lengths, and a milestone flag is derived from the schedule type.
 */
package kd.pmc.pmts.formplugin.gantt;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GanttVersionQueryPlugin extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        QFilter qfilter=getQFilter(filterInfo);
        String select="version.name as version,projectnum,plantype," +
                "scheduletype,wbs.number as wbsnumber,wbs.name as wbsname,number as taskno,name as taskname," +
                "projectstage,planarea,trade,planstartdate,planenddate,responsorg,responspersonsys";
        // Rows are ordered by task number, then version, so each task's versions are listed side
        // by side.
        DataSet dataSet = QueryServiceHelper.queryDataSet("GanttVersionQuery","pmts_task",
                select,new QFilter[]{qfilter},"number,version");

        StringBuilder sb=new StringBuilder();
        // Rows with no version name, which are current-version tasks, show the localized label
        // instead of null.
        sb.append("case when version is null then '");
        sb.append(ResManager.loadKDString("当前版本","GanttVersionQueryPlugin_5","mmc-fmm-formplugin"));
        sb.append("' else version  end as version,projectnum,plantype,scheduletype," +
                "Left(wbsnumber,21) as wbsnumber,wbsname,case when scheduletype ='3' then '1' else '0'  end as ismilestone," +
                "Left(taskno,22) as taskno,taskname,projectstage,planarea,trade,planstartdate,planenddate,responsorg,responspersonsys");
        // select yields a new DataSet with the rebuilt columns, so the result must be reassigned.
        dataSet=dataSet.select(sb.toString());
        return dataSet;
    }

    /**
     * 组建过滤条件
     * @param filterInfo
     * @return
     */
    private QFilter getQFilter(FilterInfo filterInfo) {
        // The org and pprojectnum filter values are required, because their ids are read without a
        // null check; the org is matched against createorg.
        DynamicObject org=(DynamicObject) filterInfo.getValue("org");
        DynamicObject projectnum=(DynamicObject)filterInfo.getValue("pprojectnum");
        QFilter qf=new QFilter("createorg","=",org.get("id"));
        qf.and("projectnum","=",projectnum.get("id"));
        DynamicObject plantype=(DynamicObject)  filterInfo.getValue("pplantype");
        if(plantype!=null){
            getQfilter(qf,"plantype",plantype.getLong("id"));
        }
        String scheduletype=(String)  filterInfo.getValue("pscheduletype");
        if(StringUtils.isNotEmpty(scheduletype)){
            getQfilter(qf,"scheduletype",scheduletype);
        }
        DynamicObject versionone=(DynamicObject)  filterInfo.getValue("versionone");
        // iscurrentversion is unboxed, so the filter must supply a non-null Boolean; "current"
        // means a version that is null or 0.
        Boolean iscurrentversion=(Boolean) filterInfo.getValue("iscurrentversion");
        QFilter cqfilter=null;
        if(iscurrentversion){
            cqfilter=new QFilter("version","is null",null).or("version","=",0);
        }
        QFilter onefilter=null;
        // Version one, when chosen, matches its own id or, if current is ticked, also the current
        // rows.
        if(versionone!=null){
            QFilter vqfilterone=new QFilter("version","=",versionone.getLong("id"));
            onefilter=vqfilterone;
            if(cqfilter!=null){
                onefilter.or(cqfilter);
            }

        }
        QFilter twofilter=null;
        DynamicObject versiontwo=(DynamicObject)  filterInfo.getValue("versiontwo");
        if(versiontwo!=null){
            QFilter vqfiltertwo=new QFilter("version","=",versiontwo.getLong("id"));
            twofilter=vqfiltertwo;
            if(cqfilter!=null){
                twofilter.or(cqfilter);
            }
        }

        // Example: with both versions and current ticked, the condition is (v1 or current) or (v2
        // or current). With no version chosen, no version condition is added, even when current is
        // ticked.
        if(onefilter!=null && twofilter!=null){
            qf.and(onefilter.or(twofilter));
        }else if(onefilter!=null && twofilter==null){
            qf.and(onefilter);
        }else if(onefilter==null && twofilter!=null){
            qf.and(twofilter);
        }


        return qf;
    }



    /**
     * 构建过滤条件
     * @param qf
     * @param key
     * @param value
     */
    private void getQfilter(QFilter qf,String key,Object value){
        // Appends an equality condition with AND; a null base filter is left alone.
        if(qf!=null){
            qf.and(new QFilter(key,"=",value));
        }
    }
}
