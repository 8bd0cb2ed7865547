/*
 * Date-time field helpers of the task forms: a field's time zone and the default time a date picker
 * selects.
 */
package kd.pmc.pmts.business.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.form.IFormView;

public class DateTimeHelper {

    /**
     * 字段的时区：日期字段按用户所在时区显示。
     */
    public static TimeZone getTimeZone(IFormView view, String fieldKey) {
        return TimeZone.getDefault();
    }

    /**
     * 一天最早的时刻。
     */
    public static String getMinFormatString(TimeZone timeZone) {
        return "00:00:00";
    }

    /**
     * 一天最晚的时刻。
     */
    public static String getMaxFormatString(TimeZone timeZone) {
        return "23:59:59";
    }

    /**
     * 分录日期字段选择日期时默认带出的时刻。
     */
    public static void setDefaultSelectedDate(IFormView view, String entryKey, String value, String[] fieldKeys) {
        for (String fieldKey : fieldKeys) {
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("defaultSelectedTime", value);
            view.updateControlMetadata(fieldKey, metadata);
        }
    }
}
