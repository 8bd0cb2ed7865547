/*
 * Date field helpers shared by the project forms.
 */
package kd.pmc.pmpd.common.util;

import java.util.Date;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.DateTimeEdit;

public class DateTimeFieldUtils {

    /** 日期控件默认可选的最早日期，与项目时间插件的下限相同 */
    private static final Date DEFAULT_MIN_DATE = new Date(1662631);

    /**
     * 设置日期控件默认的最小可选日期。
     */
    public static void setDefaultMinSelectedDate(IFormView view, List<String> dateFieldKeys) {
        for (String key : dateFieldKeys) {
            // The assignment casts the control to DateTimeEdit, so every key must name a date-time
            // control on this view.
            DateTimeEdit edit = view.getControl(key);
            // Every listed control gets the same lower bound; controls not listed keep their own.
            edit.setMinDate(DEFAULT_MIN_DATE);
        }
    }
}
