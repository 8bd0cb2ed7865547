package kd.pmc.pmts.common.util;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 关联单据工具类
 */
public class BindOrderUtils {

    /**
     * 页面过滤条件中的项目（projectnum.id，多选时取第一个）；没有时为 0
     */
    public static long getProjectId(IFormView view) {
        for (QFilter filter : ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters()) {
            if ("projectnum.id".equals(filter.getProperty())) {
                Object value = filter.getValue() instanceof List ? ((List<?>) filter.getValue()).get(0) : filter.getValue();
                return Long.parseLong(value.toString());
            }
        }
        return 0L;
    }
}
