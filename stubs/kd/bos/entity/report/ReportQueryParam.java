// Stand-in for the host's report query parameters: the filter.
package kd.bos.entity.report;

public class ReportQueryParam {
    private final FilterInfo filter;

    public ReportQueryParam() {
        this(new FilterInfo());
    }

    public ReportQueryParam(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }
}
