// Stand-in for the host's code rule service: numbers from a rule on the store, recycled ones first.
package kd.bos.servicehelper.coderule;

import java.util.Comparator;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class CodeRuleServiceHelper {
    /** The smallest recycled number of the rule (bos_coderule_recycle rows: rule, number), or the rule's next one. */
    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        DynamicObject rule = codeRule.rule();
        List<DynamicObject> recycled = Store.current().select("bos_coderule_recycle", List.of(new QFilter("rule", "=", rule.get("number"))));
        if (!recycled.isEmpty()) {
            DynamicObject first = recycled.stream().min(Comparator.comparing(r -> r.getString("number"))).get();
            Store.current().delete("bos_coderule_recycle", first.getPkValue());
            return first.getString("number");
        }
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        Store.current().save(rule);
        return rule.getString("prefix") + String.format("%0" + rule.getLong("digits") + "d", serial);
    }
}
