// Stand-in for the host's close callback by class: a class named in a CloseCallBack that hears the shown form close.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent closedCallBackEvent);
}
