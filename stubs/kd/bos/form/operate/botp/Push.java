// Stand-in for the host's push and draw UI: the conversion report shows the failure to the user.
package kd.bos.form.operate.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.form.IFormView;

public class Push {
    public static void showReport(IFormView view, DrawArgs args, ConvertOperationResult result) {
        view.showErrorNotification(result.getMessage());
    }
}
