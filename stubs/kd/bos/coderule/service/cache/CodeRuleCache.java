// Stand-in for the host's code rule cache: the rule is read from the store each time.
package kd.bos.coderule.service.cache;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class CodeRuleCache {
    /** The bos_coderule row whose number is the rule id, or null. */
    public static CodeRuleInfo reloadCodeRuleById(String ruleId) {
        List<DynamicObject> rules = Store.current().select("bos_coderule", List.of(new QFilter("number", "=", ruleId)));
        return rules.isEmpty() ? null : new CodeRuleInfo(rules.get(0));
    }
}
