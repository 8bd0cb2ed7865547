// Stand-in for the host's form plug-in interface: the events a shown dialog or child form answers to.
package kd.bos.form.plugin;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin {
    void confirmCallBack(MessageBoxClosedEvent event);

    void closedCallBack(ClosedCallBackEvent event);
}
