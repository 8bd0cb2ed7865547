/*
 * Date arithmetic in seconds.
 */
package kd.pmc.pmts.common.util;

import java.util.Date;

/**
 * Shifts dates by whole seconds, converted to milliseconds; negative values move backwards, which
 * reduceSecond relies on.
 */
public class DateUtil {

    /**
     * 日期加上秒数。
     */
    public static Date addSecond(Date date, long seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }

    /**
     * 日期减去秒数。
     */
    public static Date reduceSecond(Date date, long seconds) {
        return addSecond(date, -seconds);
    }
}
