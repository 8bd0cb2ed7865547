// Stand-in for another module's gantt helper: refresh of a gantt page, picture and cell values from the gantt source settings.
package kd.bd.mpdm.common.gantt.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bd.mpdm.common.gantt.GanttListPlugin;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCellModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;

public class GanttUtils {
    /** Builds the gantt page's rows and bars again and shows them. */
    public static void ganttRefresh(IFormView view) {
        GanttListPlugin.build(view);
    }

    /** Hands the picture that the source object holds in picField (its picindex and picsrc) to the setters. */
    public static void setGanttPictureBYGanttSourceObject(String picField, DynamicObject sourceObj, Consumer<String> setIndex,
            Consumer<String> setSrc) {
        DynamicObject picture = sourceObj.getDynamicObject(picField);
        if (picture != null) {
            setIndex.accept(picture.getString("picindex"));
            setSrc.accept(picture.getString("picsrc"));
        }
    }

    /** The pictures of picture fields: field flag, then entity, to the picture set on the source's field entry. */
    public static Map<String, Map<String, DynamicObject>> getFieldPictrueMap(DynamicObjectCollection fieldEntries) {
        Map<String, Map<String, DynamicObject>> pictures = new HashMap<>();
        for (DynamicObject entry : fieldEntries) {
            DynamicObject picture = entry.getDynamicObject("fieldpic");
            if (picture != null) {
                pictures.computeIfAbsent(entry.getString("entryfieldflag"), k -> new HashMap<>())
                        .put(entry.getString("entryentityname.number"), picture);
            }
        }
        return pictures;
    }

    /** A field's value as a cell shows it: a record by its name, a date in the format (yyyy-MM-dd when none), empty for null. */
    public static String getResouceValue(GanttBuildContext context, DynamicObject obj, String field, String format) {
        Object value = obj.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(StringUtils.isNotBlank(format) ? format : "yyyy-MM-dd").format((Date) value);
        }
        return value == null ? "" : value.toString();
    }

    /** A picture field's cell carries the picture's index as its tag. */
    public static void handlerPicture(Map<String, Map<String, DynamicObject>> pictures, GanttCellModel cell, String field,
            GanttBuildContext context, DynamicObject obj) {
        DynamicObject picture = pictures.getOrDefault(field, Map.of()).get(obj.getDynamicObjectType().getName());
        if (picture != null) {
            cell.setCellTag(picture.getString("picindex"));
        }
    }
}
