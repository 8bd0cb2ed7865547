// Stand-in for the host's bill view; an interface here, as callers only test for it.
package kd.bos.mvc.bill;

import kd.bos.bill.IBillView;
import kd.bos.mvc.base.BaseView;

public interface BillView extends BaseView, IBillView {
}
