// Stand-in for another module's gantt menu registry: right-click menus of bars, by group (entity id and gantt).
package kd.bd.mpdm.common.gantt.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttEnumModel;
import kd.bos.dataentity.entity.LocaleString;

public class GanttMenusUtils {
    private static final Map<String, Map<String, GanttEnumModel>> GROUPS = new ConcurrentHashMap<>();

    public static void registerTaskMenums(LocaleString caption, String key, int index, String group) {
        GanttEnumModel menu = new GanttEnumModel();
        menu.setCbNumber(key);
        menu.setCbLocalname(caption);
        menu.setIndex(index);
        GROUPS.computeIfAbsent(group, k -> new ConcurrentHashMap<>()).put(key, menu);
    }

    /** The group's menus in index order; a new list. */
    public static List<GanttEnumModel> getTaskMenus(String group) {
        List<GanttEnumModel> menus = new ArrayList<>(GROUPS.getOrDefault(group, Map.of()).values());
        menus.sort(Comparator.comparingInt(GanttEnumModel::getIndex));
        return menus;
    }
}
