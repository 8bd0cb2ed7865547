/*
 * Refreshes the list after any project state operation, so the rows show their new status.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

public class ProjectStateChangeList extends AbstractListPlugin {
    private static Set<String> operate;

    static {
        operate = new HashSet<>(8);
        operate.add("PASS_S");
        operate.add("ongoing_s");
        operate.add("failed_s");
        operate.add("financialclosure_s");
        operate.add("businessclosure_s");
        operate.add("suspend_s");
        operate.add("quit_s");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate op = (FormOperate)e.getSource();
        String key = op != null ? op.getOperateKey() : "";
        // The set is needed for PASS_S, whose upper-case suffix fails the case-sensitive endsWith
        // check; every other listed key would match _s anyway.
        if (operate.contains(key) || (StringUtils.isNotEmpty(key) && key.endsWith("_s"))) {
            this.getView().invokeOperation("refresh");
        }
    }
}
