// Stand-in for the host's code rule service: a number handed back to its rule, given again before new ones.
package kd.bos.coderule.service;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Store;

public class CodeRuleServiceImp {
    public void recycleNumber(CodeRuleInfo codeRule, DynamicObject dataEntity, String number) {
        DynamicObject recycled = BusinessDataServiceHelper.newDynamicObject("bos_coderule_recycle");
        recycled.set("rule", codeRule.rule().get("number"));
        recycled.set("number", number);
        Store.current().save(recycled);
    }
}
