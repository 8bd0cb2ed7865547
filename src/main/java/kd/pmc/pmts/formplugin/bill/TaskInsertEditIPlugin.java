/*
 * Prefills a task bill opened from a quick-definition entry point, then renumbers sibling tasks
 * after a successful save. beforeBindData reads custom parameters set by the opener and writes
 * them into the model before the form binds. afterDoOperation reads the same parameters again, so
 * they must keep the same values across both calls. After a save it shifts the order numbers of
 * other tasks under the same parent and project. It then flags the Gantt page cache named by
 * ganttPageId so that page knows to redraw.
 */
package kd.pmc.pmts.formplugin.bill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TaskInsertEditIPlugin extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String entity = (String) this.getView().getFormShowParameter().getCustomParam("entity");
        // For a fresh insert, project and createorg arrive as strings and are parsed to Long, so
        // both must be numeric. The creating org is copied into both createorg and useorg.
        if ("fastdefined".equals(entity)) {
            //项目id
            String project = (String) this.getView().getFormShowParameter().getCustomParam("project");
            //创建组织id
            String org = (String) this.getView().getFormShowParameter().getCustomParam("createorg");
            this.getModel().setValue("projectnum", Long.parseLong(project));
            this.getModel().setValue("createorg", Long.parseLong(org));
            this.getModel().setValue("useorg", Long.parseLong(org));
            //父级id
            String parentWBS = (String) this.getView().getFormShowParameter().getCustomParam("parentWBS");
            // Without parentWBS the wbs field keeps its form default. afterDoOperation treats that
            // case as wbs 0 when it picks the siblings to renumber.
            if (parentWBS != null) {
                this.getModel().setValue("wbs", Long.parseLong(parentWBS));
            }
            String operation = (String) this.getView().getFormShowParameter().getCustomParam("operation");
            // Operation sets the schedule type: "1" for a task insert, and "3" for a milestone
            // insert. A milestone insert also relabels the name, number and plan start date
            // captions with localized text. Any other operation leaves scheduletype unset.
            if ("fastdefinedtask".equals(operation)) {
                //任务插入
                this.getModel().setValue("scheduletype", "1");
            } else if ("fastdefinedmilepost".equals(operation)) {
                //里程碑插入
                this.getModel().setValue("scheduletype", "3");
                TextEdit name = this.getControl("name");
                name.setCaption(new LocaleString(ResManager.loadKDString("里程碑名称", "TaskInsertEditIPlugin_0", "mmc-fmm-formplugin", new Object[0])));
                TextEdit number = this.getControl("number");
                number.setCaption(new LocaleString(ResManager.loadKDString("里程碑编码", "TaskInsertEditIPlugin_1", "mmc-fmm-formplugin", new Object[0])));
                DateTimeEdit planStartDate =this.getControl("planstartdate");
                planStartDate.setCaption(new LocaleString(ResManager.loadKDString("计划时间", "TaskInsertEditIPlugin_5", "mmc-fmm-formplugin", new Object[0])));
            }
            String plantype = (String) this.getView().getFormShowParameter().getCustomParam("plantype");
            if (plantype != null) {
                this.getModel().setValue("plantype", Long.parseLong(plantype));
            }
            // orderno is the order of the row the insert started from, so the new task takes the
            // next slot; for example, 5 becomes 6.
            Integer orderno = (Integer) this.getView().getFormShowParameter().getCustomParam("orderno");
            if (orderno != null) {
                orderno = orderno + 1;
                this.getModel().setValue("orderno", orderno);
            }
        } else if ("fastdefinedCopy".equals(entity)) {
            String project = (String) this.getView().getFormShowParameter().getCustomParam("project");
            String org = (String) this.getView().getFormShowParameter().getCustomParam("createorg");
            this.getModel().setValue("projectnum", Long.parseLong(project));
            this.getModel().setValue("createorg", Long.parseLong(org));
            this.getModel().setValue("useorg", Long.parseLong(org));
            String scheduletype = (String) this.getView().getFormShowParameter().getCustomParam("scheduletype");
            if ("3".equals(scheduletype)) {
                TextEdit name = this.getControl("name");
                name.setCaption(new LocaleString(ResManager.loadKDString("里程碑名称", "TaskInsertEditIPlugin_0", "mmc-fmm-formplugin", new Object[0])));
                TextEdit number = this.getControl("number");
                number.setCaption(new LocaleString(ResManager.loadKDString("里程碑编码", "TaskInsertEditIPlugin_1", "mmc-fmm-formplugin", new Object[0])));
                DateTimeEdit planStartDate =this.getControl("planstartdate");
                planStartDate.setCaption(new LocaleString(ResManager.loadKDString("计划时间", "TaskInsertEditIPlugin_5", "mmc-fmm-formplugin", new Object[0])));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        String entity = (String) this.getView().getFormShowParameter().getCustomParam("entity");
        if ("save".equals(key) && "fastdefined".equals(entity)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                Integer orderno = (Integer) this.getView().getFormShowParameter().getCustomParam("orderno");
                Long ordernotaskid = (Long) this.getView().getFormShowParameter().getCustomParam("ordernotaskid");
                String parentWBS = (String) this.getView().getFormShowParameter().getCustomParam("parentWBS");
                String project = (String) this.getView().getFormShowParameter().getCustomParam("project");
                // Selects tasks of the same project and parent WBS (0 at the top level) whose
                // orderno is at or above the passed value. The saved task and the one given by
                // ordernotaskid are excluded.
                QFilter orderNoQfilter = new QFilter("orderno", ">=", orderno);
                if (parentWBS != null) {
                    orderNoQfilter.and(new QFilter("wbs", "=", Long.parseLong(parentWBS)));
                } else {
                    orderNoQfilter.and(new QFilter("wbs", "=", 0L));
                }
                Long id = Long.parseLong(this.getModel().getValue("id").toString());
                orderNoQfilter.and(new QFilter("id", "!=", id));
                orderNoQfilter.and(new QFilter("id", "!=", ordernotaskid));
                orderNoQfilter.and(new QFilter("projectnum", "=", Long.parseLong(project)));
                // With no row chosen in the gantt there is no order position, and no sibling moves.
                DynamicObject[] dyns = orderno == null ? new DynamicObject[0]
                        : BusinessDataServiceHelper.load("pmts_task", "id,orderno", new QFilter[]{orderNoQfilter}, "orderno asc");
                if (dyns != null && dyns.length > 0) {
                    // Numbering starts two above the passed orderno because the new task already
                    // holds orderno + 1. With orderno 5 and matches at 5, 6 and 9 (loaded
                    // ascending), the matches become 7, 8 and 9 and keep their relative order.
                    int order = orderno + 1;
                    for (int i = 0; i < dyns.length; i++) {
                        order += 1;
                        dyns[i].set("orderno", order);

                    }
                }
                SaveServiceHelper.save(dyns);
                //刷新甘特图
                String ganttPageId = (String) this.getView().getFormShowParameter().getCustomParam("ganttPageId");
                if(StringUtils.isNotBlank(ganttPageId)){
                    IPageCache pageCache = SessionManager.getCurrent().getPageCache(ganttPageId);
                    if(pageCache!=null){
                        pageCache.put("needUpdateGantt", "true");
                    }
                }
            }
        }
    }
}
