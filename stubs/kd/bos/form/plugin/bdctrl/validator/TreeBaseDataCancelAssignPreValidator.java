// Stand-in for the host's pre-check of cancelling the assignment of tree base data: as the plain pre-check.
package kd.bos.form.plugin.bdctrl.validator;

import kd.bos.form.IFormView;

public class TreeBaseDataCancelAssignPreValidator extends BaseDataCancelAssignPreValidator {
    public TreeBaseDataCancelAssignPreValidator(IFormView view, String entityNumber, Long orgId, String opType) {
        super(view, entityNumber, opType);
    }
}
