/*
 * Checks a programe after a batch edit and collects every failure into one message instead of
 * stopping at the first. It walks the process entries (entryentity), checking process numbers for
 * repeats and each row's dates, then the component entries (groupentity), checking their dates. An
 * empty result string means the programe passed.
 */
package kd.mmc.fmm.business.programe.batch;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.mmc.fmm.business.programe.ProgramBusiness;

/**
 * 产品配方批量修改后的校验
 */
public class ProgrameBatchValidatorBusiness {

    /**
     * 校验修改后的配方：工序号不能重复，工序与组件的生效日期不能晚于失效日期
     *
     * @return 校验不通过的提示，通过时为空串
     */
    public static String validator(DynamicObject programe) {
        ProgramBusiness business = new ProgramBusiness();
        StringBuilder message = new StringBuilder();
        Set<String> processnos = new HashSet<>(16);
        int row = 1;
        for (DynamicObject entry : programe.getDynamicObjectCollection("entryentity")) {
            String processno = entry.getString("processno");
            // Set.add returns false for a number already seen, so the second and each later
            // occurrence adds a message; two null process numbers also count as a repeat.
            if (!processnos.add(processno)) {
                message.append(ResManager.loadKDString("工序号%s重复。", "ProgrameBatchValidatorBusiness_0", "mmc-fmm-business", processno));
            }
            // ProgramBusiness.validateVal judges the date order; row is one-based and counts every
            // entry, so the message points at the user's visible row.
            if (!business.validateVal(entry.getDate("validate"), entry.getDate("invalidate"))) {
                message.append(ResManager.loadKDString("工序第%s行生效日期晚于失效日期。", "ProgrameBatchValidatorBusiness_1", "mmc-fmm-business", row));
            }
            row++;
        }
        // The counter is reset so component rows are numbered from 1 on their own, not after the
        // process rows.
        row = 1;
        for (DynamicObject entry : programe.getDynamicObjectCollection("groupentity")) {
            if (!business.validateVal(entry.getDate("entryvaliddate"), entry.getDate("entryinvaliddate"))) {
                message.append(ResManager.loadKDString("组件第%s行生效日期晚于失效日期。", "ProgrameBatchValidatorBusiness_2", "mmc-fmm-business", row));
            }
            row++;
        }
        return message.toString();
    }
}
