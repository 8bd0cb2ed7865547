/*
 * Copies the selected WBS, tasks and milestones into new standard records: WBS and tasks become
 * fmm_standardtask with biztype C and A, and milestones become fmm_standardmilestone. Only number
 * and name are copied, and all new records go to one save call.
 */
package kd.pmc.pmts.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.common.model.SaveStandardTaskModel;

/**
 * 另存为标准任务工具类：WBS存为业务类型C、任务存为业务类型A的标准任务（fmm_standardtask），里程碑存为里程碑标准（fmm_standardmilestone）
 */
public class SaveStandardTaskUtils {

    /**
     * These are the field lists callers load the sources with; they must include number and name,
     * which add reads.
     */
    public static String getWbsFields() {
        return "id,number,name";
    }

    public static String getTaskFields() {
        return "id,number,name,scheduletype";
    }

    public static void saveStandardTask(SaveStandardTaskModel model) {
        List<DynamicObject> standards = new ArrayList<>();
        add(standards, model.getWbsCol(), "fmm_standardtask", "C");
        add(standards, model.getTaskCol(), "fmm_standardtask", "A");
        add(standards, model.getMileCol(), "fmm_standardmilestone", null);
        SaveServiceHelper.save(standards.toArray(new DynamicObject[0]));
    }

    /**
     * A null bizType leaves biztype unset; source order is kept within each group.
     */
    private static void add(List<DynamicObject> standards, DynamicObjectCollection sources, String entity, String bizType) {
        for (DynamicObject source : sources) {
            DynamicObject standard = BusinessDataServiceHelper.newDynamicObject(entity);
            standard.set("number", source.getString("number"));
            standard.set("name", source.getString("name"));
            if (bizType != null) {
                standard.set("biztype", bizType);
            }
            standards.add(standard);
        }
    }
}
