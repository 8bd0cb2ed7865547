// Stand-in for the host's custom control event: the event's name and its argument text.
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {
    private final String eventName;
    private final String eventArgs;

    public CustomEventArgs(Object source, String eventName, String eventArgs) {
        super(source);
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
