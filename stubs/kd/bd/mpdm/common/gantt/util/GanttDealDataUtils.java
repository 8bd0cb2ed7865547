// Stand-in for another module's gantt data arranging: the rows, the bars and the rows by id, as a build hands them on.
package kd.bd.mpdm.common.gantt.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.enums.GanttAreaTypeEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;

public class GanttDealDataUtils {
    public static Map<String, Object> dealData(List<GanttRowDataModel> rows, List<GanttTaskModel> tasks, GanttBuildContext context,
            GanttAreaTypeEnum area) {
        Map<String, GanttRowDataModel> rowsById = new LinkedHashMap<>();
        rows.forEach(row -> rowsById.put(row.getId(), row));
        Map<String, Object> data = new HashMap<>();
        data.put("dataList", rows);
        data.put("taskDataList", tasks);
        data.put("dataListMap", rowsById);
        return data;
    }
}
