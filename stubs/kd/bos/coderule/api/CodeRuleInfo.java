// Stand-in for the host's code rule: a bos_coderule row (number = the rule id, prefix, digits, serial = the last number given).
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleInfo {
    private final DynamicObject rule;

    public CodeRuleInfo(DynamicObject rule) {
        this.rule = rule;
    }

    /** The stand-in's stored rule. */
    public DynamicObject rule() {
        return rule;
    }
}
