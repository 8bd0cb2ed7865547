// Stand-in for the host's view of a bill.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    String getPageId();
}
