// Stand-in for another module's registry of gantt adjust commands: the class that saves a dragged or resized bar, by entity and gantt.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GanttTaskMoveSingleton {
    private static final GanttTaskMoveSingleton INSTANCE = new GanttTaskMoveSingleton();
    private final Map<String, String> commands = new ConcurrentHashMap<>();

    public static GanttTaskMoveSingleton getSingleInstance() {
        return INSTANCE;
    }

    public void registerAdjustCommandNew(String entityId, String billFormId, String className) {
        commands.put(entityId + "@" + billFormId, className);
    }

    /** The class registered for bars of the entity on the gantt, or null. */
    public String getAdjustCommand(String entityId, String billFormId) {
        return commands.get(entityId + "@" + billFormId);
    }
}
