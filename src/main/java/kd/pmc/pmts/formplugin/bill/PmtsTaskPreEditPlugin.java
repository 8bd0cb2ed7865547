/*
 * Fills and validates a dialog for one resource demand of a pmts_task_pre record, then hands the
 * edited values back to the opening view. When new data is created, the custom parameters choose
 * the fill source: either an existing source entry, or a picked mpdm_resource together with a
 * task. Both paths read from queryTaskPreInfo and load referenced objects through querySourceDyn.
 * On the btnok operation, beforeDoOperation runs the date check and then the quantity check, and
 * cancels on the first failure. afterDoOperation returns the model values to the parent and closes
 * the dialog only when the operation succeeded.
 */
package kd.pmc.pmts.formplugin.bill;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class PmtsTaskPreEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Each custom parameter is cast to String, so the parent must pass these ids as strings or
        // the cast throws ClassCastException.
        String tasksourceentryid = (String) formShowParameter.getCustomParam("tasksourceentryid");
        String taskid = (String) formShowParameter.getCustomParam("taskid");
        String mpdmresourceid = (String) formShowParameter.getCustomParam("mpdmresourceid");
        //源单变更触发的单据资源填充
        if (StringUtils.isNotBlank(tasksourceentryid) && !StringUtils.equals("0",tasksourceentryid)) {
            // This branch runs only when tasksourceentryid is non-blank and not "0", so "0" counts
            // as no entry. Filtering on the entry id limits the query to that source entry row.
            QFilter qFilter = new QFilter("sourceentryentity.id", "=", Long.parseLong(tasksourceentryid));
            Map<String, Object> dataMap = queryTaskPreInfo(qFilter);
            String resourcetype = (String) dataMap.get("resourcetype");
            this.getModel().setValue("resourcetype", resourcetype);
            // If no row matched, the map has no "demandqty" key, and unboxing the null throws
            // NullPointerException.
            int demandqty = (int) dataMap.get("demandqty");
            //按人资源默认1
            if (StringUtils.equals("A", resourcetype)) {
                // Type "A" ignores the stored quantity and always uses 1.
                demandqty = 1;
                //设置用户
                DynamicObject user = this.querySourceDyn("bos_user", dataMap.get("userid"));
                this.getModel().setValue("user", user);
            } else if (StringUtils.equals("C", resourcetype)) {
                //设置人力资源组
                DynamicObject manresourcegroup = this.querySourceDyn("mpdm_manresourcegroup",dataMap.get("resourcemanresourcegroup"));
                this.getModel().setValue("manresourcegroup", manresourcegroup);
            } else if (StringUtils.equals("D", resourcetype)) {
                //设置设备
                DynamicObject equipment = this.querySourceDyn("mpdm_equipment",dataMap.get("equipmentid"));
                this.getModel().setValue("equipment", equipment);
            }
            // The quantity is set after the type branches so that the "A" override applies. Types
            // other than A, C and D keep the stored quantity and set no resource field.
            this.getModel().setValue("demandqty", demandqty);
            this.getModel().setValue("demandbegindate", dataMap.get("demandbegindate"));
            this.getModel().setValue("demandenddate", dataMap.get("demandenddate"));
            // Storing the entry id here lets afterDoOperation return it to the parent as
            // taskpresourceentryid.
            this.getModel().setValue("taskpresourceentryid",Long.parseLong(tasksourceentryid));
        } else if (StringUtils.isNotBlank(mpdmresourceid) && StringUtils.isNotBlank(taskid)) {
            //单据上资源点选填充
            QFilter qFilter = new QFilter("id", "=", Long.parseLong(taskid));
            Map<String, Object> dataMap = queryTaskPreInfo(qFilter);
            this.getModel().setValue("demandbegindate", dataMap.get("planstartdate"));
            this.getModel().setValue("demandenddate", dataMap.get("planenddate"));
            this.getModel().setValue("taskid",Long.parseLong(taskid));
            // resourceDyn is dereferenced on the next line without a null check, so the id must
            // point to an existing mpdm_resource.
            DynamicObject resourceDyn = this.querySourceDyn("mpdm_resource", Long.parseLong(mpdmresourceid));
            this.getModel().setValue("mpdmresource", resourceDyn);
            // The defaults "A" and 1 apply when the resource has no group or its group number is
            // neither "personresource" nor "equipment". Example: group "personresource" with
            // canuseqty 5 gives type "C" and quantity 5.
            String resourcetype = "A";
            DynamicObject group = resourceDyn.getDynamicObject("group");
            String groupNumber = "";
            if (group != null) {
                groupNumber = group.getString("number");
            }
            int demandqty = 1;
            if (StringUtils.equals("personresource", groupNumber)) {
                DynamicObject personresource = resourceDyn.getDynamicObject("personresource");
                if(null != personresource){
                    demandqty = personresource.getInt("canuseqty");
                }
                // This is set even when personresource is null, which leaves the field empty.
                this.getModel().setValue("manresourcegroup", personresource);
                resourcetype = "C";
            } else if (StringUtils.equals("equipment", groupNumber)) {
                DynamicObject equipment = resourceDyn.getDynamicObject("equipment");
                if (null != equipment){
                    demandqty = equipment.getInt("canuseqty");
                }
                this.getModel().setValue("equipment", equipment);
                resourcetype = "D";
            }
            this.getModel().setValue("resourcetype", resourcetype);
            this.getModel().setValue("demandqty", demandqty);
        }
    }

    private DynamicObject querySourceDyn(String entity,Object pkValue){
        // Loads one object by primary key through the cached data service. The key comes first and
        // the entity name second.
        return BusinessDataServiceHelper.loadSingleFromCache(pkValue,entity);
    }

    /**
     * 查询任务预排及其资源分录信息
     */
    private Map<String, Object> queryTaskPreInfo(QFilter qFilter) {
        // Every row writes the same keys, so when several rows match, the last row's values win.
        // When no row matches, the map comes back empty.
        Map<String, Object> result = new HashMap<>(16);
        String entityNumber = "pmts_task_pre";
        String selectProperties = "id,planstartdate,planenddate,sourceentryentity.resourcedemandqty,sourceentryentity.resourcedemandbegindate," +
                "sourceentryentity.resourcedemandenddate,sourceentryentity.resourcetype,sourceentryentity.mpdmresourceid.group.number,sourceentryentity.userid," +
                "sourceentryentity.resourcemanresourcegroup,sourceentryentity.equipmentid";
        // The query name joins the class name and the entity name. try-with-resources closes the
        // DataSet even if reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_query" + entityNumber, entityNumber, selectProperties,
                qFilter.toArray(), null)) {
            for (Row row : dataSet) {
                result.put("resourcetype", row.getString("sourceentryentity.resourcetype"));
                result.put("resourceidgroupnumber", row.getString("sourceentryentity.mpdmresourceid.group.number"));
                result.put("demandqty", row.getInteger("sourceentryentity.resourcedemandqty"));
                result.put("demandbegindate", row.getDate("sourceentryentity.resourcedemandbegindate"));
                result.put("demandenddate", row.getDate("sourceentryentity.resourcedemandenddate"));
                result.put("userid", row.getLong("sourceentryentity.userid"));
                result.put("resourcemanresourcegroup", row.getLong("sourceentryentity.resourcemanresourcegroup"));
                result.put("equipmentid", row.getLong("sourceentryentity.equipmentid"));
                result.put("planstartdate", row.getDate("planstartdate"));
                result.put("planenddate", row.getDate("planenddate"));
            }
        }
        return result;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // A null source gives an empty key, so no check runs for it.
        String key = op != null ? op.getOperateKey() : "";
        if (key.equals("btnok")) {
            btnOkCheck(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate)e.getSource();
        // Data is returned only after a successful btnok. A cancelled operation leaves the dialog
        // open with its error notification.
        if ("btnok".equals(operate.getOperateKey()) && e.getOperationResult().isSuccess()) {
            Map<String, Object> hashMap = new HashMap<>();
            hashMap.put("isbtnok", true);
            //需求数量 开始日期  结束日期
            hashMap.put("demandqty",this.getModel().getValue("demandqty"));
            hashMap.put("demandbegindate",this.getModel().getValue("demandbegindate"));
            hashMap.put("demandenddate",this.getModel().getValue("demandenddate"));
            hashMap.put("taskpresourceentryid",this.getModel().getValue("taskpresourceentryid"));
            hashMap.put("taskid",this.getModel().getValue("taskid"));
            //返回资源ID,未选资源时为0
            Long mpdmresourceid = null == this.getModel().getValue("mpdmresource") ? 0L : ((DynamicObject)this.getModel().getValue("mpdmresource")).getLong("id");
            hashMap.put("mpdmresourceid",mpdmresourceid);
            // The map is returned before close so the parent's close callback can read it.
            this.getView().returnDataToParent(hashMap);
            this.getView().close();
        }
    }

    /**
     * The date check runs before the quantity check. Each failure returns immediately, so at most
     * one notification is shown per click.
     */
    private void btnOkCheck(BeforeDoOperationEventArgs args) {
        //开始、结束日期
        String checkDateInfo = this.checkDate();
        if (StringUtils.isNotEmpty(checkDateInfo)) {
            this.getView().showErrorNotification(checkDateInfo);
            args.setCancel(true);
            return;
        }
        //需求数量 是否大于可用数量
        String checkCanUseQtyInfo = this.checkCanUseQty();
        if (StringUtils.isNotEmpty(checkCanUseQtyInfo)) {
            this.getView().showErrorNotification(checkCanUseQtyInfo);
            args.setCancel(true);
            return;
        }
    }

    /**
     * Only types "C" and "D" are compared with canuseqty. Type "A" and any other type always pass.
     * A null resourcetype would make the switch throw NullPointerException. Example: demandqty 6
     * against canuseqty 4 returns the formatted message with 6 and 4.
     */
    private String checkCanUseQty() {
        String result = "";
        String resourcetype = (String) this.getModel().getValue("resourcetype");
        int demandqty = (int) this.getModel().getValue("demandqty");
        switch (resourcetype){
            case "C":
                //人力资源组
                DynamicObject manresourcegroupDyn = (DynamicObject) this.getModel().getValue("manresourcegroup");
                // With no group selected, the comparison is skipped and the check passes.
                if(null != manresourcegroupDyn){
                    if(demandqty > manresourcegroupDyn.getInt("canuseqty")){
                        result = String.format(ResManager.loadKDString("需求数量“%1$s”不可大于资源的可用数量“%2$s”。", "PmtsTaskPreEditPlugin_3", "mmc-fmm-formplugin"), demandqty,manresourcegroupDyn.getInt("canuseqty"));
                    }
                }
                break;
            case "D":
                // The equipment path mirrors the group path and reads canuseqty from the equipment
                // object.
                DynamicObject equipmentDyn = (DynamicObject) this.getModel().getValue("equipment");
                if(null != equipmentDyn){
                    if(demandqty > equipmentDyn.getInt("canuseqty")){
                        result = String.format(ResManager.loadKDString("需求数量“%1$s”不可大于资源的可用数量“%2$s”。", "PmtsTaskPreEditPlugin_3", "mmc-fmm-formplugin"), demandqty,equipmentDyn.getInt("canuseqty"));
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns the first failing message, or an empty string when both dates are set and in order.
     */
    private String checkDate() {
        String result = "";
        Date demandbegindate = (Date) this.getModel().getValue("demandbegindate");
        Date demandenddate = (Date) this.getModel().getValue("demandenddate");
        if (null == demandbegindate) {
            result = ResManager.loadKDString("开始日期不能为空。", "PmtsTaskPreEditPlugin_0", "mmc-fmm-formplugin");
        } else if (null == demandenddate) {
            result = ResManager.loadKDString("结束日期不能为空。", "PmtsTaskPreEditPlugin_1", "mmc-fmm-formplugin");
        } else if (demandbegindate.after(demandenddate)) {
            result = ResManager.loadKDString("开始日期必须早于结束日期。", "PmtsTaskPreEditPlugin_2", "mmc-fmm-formplugin");
        }
        return result;
    }

}
