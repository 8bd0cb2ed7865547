// Stand-in for another module's registry of gantt event commands: command class names by event key and gantt (bill form id).
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GanttEventSingleton {
    private static final GanttEventSingleton INSTANCE = new GanttEventSingleton();
    private final Map<String, String> commands = new ConcurrentHashMap<>();

    public static GanttEventSingleton getSingleInstance() {
        return INSTANCE;
    }

    public void registerEventCommand(String key, String billFormId, String className) {
        commands.put(key + "@" + billFormId, className);
    }

    /** The class registered for the key on the gantt, or null. */
    public String getEventCommand(String key, String billFormId) {
        return commands.get(key + "@" + billFormId);
    }
}
