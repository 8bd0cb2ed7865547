// Stand-in for another module's gantt data helper: copies a bar's properties onto another bar.
package kd.bd.mpdm.common.gantt.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;

public class GanttDataUtils {
    /** Every property of src onto dest; lists are copied, so dest's lists are its own. */
    public static void copyProperties(GanttTaskModel dest, GanttTaskModel src) {
        for (Field field : GanttTaskModel.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            try {
                Object value = field.get(src);
                field.set(dest, value instanceof List ? new ArrayList<>((List<?>) value) : value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
