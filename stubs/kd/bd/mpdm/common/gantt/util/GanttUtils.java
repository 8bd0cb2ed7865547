// Stand-in for another module's gantt helper: refresh of a gantt page, picture and cell values from the gantt source settings.
package kd.bd.mpdm.common.gantt.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bd.mpdm.common.gantt.GanttListPlugin;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCellModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttFilterArg;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLinkTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;

public class GanttUtils {
    /** Builds the gantt page's rows and bars again and shows them. */
    public static void ganttRefresh(IFormView view) {
        GanttListPlugin.build(view);
    }

    /** The first value of a filter column that the gantt page's user set (its page cache customfilter); null when none. */
    public static Object getFilterValue(String fieldName, String pageId) {
        JSONArray filters = JSON.parseArray(new PageCache(pageId).get("customfilter"));
        for (int i = 0; filters != null && i < filters.size(); i++) {
            JSONArray values = filters.getJSONObject(i).getJSONArray("Value");
            if (fieldName.equals(filters.getJSONObject(i).getString("FieldName"))) {
                // an id set as a number reads as a Long, as the host's id filters give it
                return values == null || values.isEmpty() ? null : values.get(0) instanceof Integer ? values.getLong(0) : values.get(0);
            }
        }
        return null;
    }

    /** The row a gantt event was sent about, from its JSON. */
    public static GanttRowDataModel getRowDataModel(String filterDataJson) {
        return JSON.parseObject(filterDataJson, GanttRowDataModel.class);
    }

    /** The link a line drawn between two bars makes, from its JSON. */
    public static GanttLinkTaskModel getGanttLinkTaskModel(String filterDataJson) {
        return JSON.parseObject(filterDataJson, GanttLinkTaskModel.class);
    }

    /** The page's list filters. */
    public static List<QFilter> getQFilterList(GanttFilterArg filterArg) {
        return filterArg.getQFilters();
    }

    /**
     * The relation code of a line from one side of a bar to a side of another: 1 end to start, 2 end to end, 3 start to
     * start, 4 start to end (sides right = end, left = start); null for other sides.
     */
    public static String convertRelationsToValue(String startLinePosType, String endLinePosType) {
        String sides = startLinePosType + "-" + endLinePosType;
        return "right-left".equals(sides) ? "1" : "right-right".equals(sides) ? "2" : "left-left".equals(sides) ? "3"
                : "left-right".equals(sides) ? "4" : null;
    }

    /** The sides of a relation code (startLinePosType, endLinePosType); empty for an unknown code. */
    public static Map<String, String> convertRelationsToString(String code) {
        Map<String, String> sides = new HashMap<>();
        String[] pair = "1".equals(code) ? new String[] {"right", "left"} : "2".equals(code) ? new String[] {"right", "right"}
                : "3".equals(code) ? new String[] {"left", "left"} : "4".equals(code) ? new String[] {"left", "right"} : null;
        if (pair != null) {
            sides.put("startLinePosType", pair[0]);
            sides.put("endLinePosType", pair[1]);
        }
        return sides;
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
