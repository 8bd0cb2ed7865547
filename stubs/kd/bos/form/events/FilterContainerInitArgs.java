// Stand-in for the host's list filter-panel init event: the common and the scheme filter columns.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> schemeFilterColumns;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns, List<FilterColumn> schemeFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
        this.schemeFilterColumns = schemeFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    /** A column added to the scheme (advanced) filter. */
    public void addFilterColumn(FilterColumn column) {
        schemeFilterColumns.add(column);
    }

    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn column : commonFilterColumns) {
            if (column.getFieldName().equals(fieldName)) {
                return column;
            }
        }
        return null;
    }
}
