// Stand-in for the host's pre-check of cancelling the assignment of base data: as the query pre-check.
package kd.bos.form.plugin.bdctrl.validator;

import kd.bos.form.IFormView;

public class BaseDataCancelAssignPreValidator extends BaseDataAssignQueryPreValidator {
    public BaseDataCancelAssignPreValidator(IFormView view, String entityNumber, String opType) {
        super(view, entityNumber, opType);
    }
}
