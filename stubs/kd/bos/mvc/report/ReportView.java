// Stand-in for the host's report view; an interface here: its list control and the query it last ran.
package kd.bos.mvc.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.report.ReportList;

public interface ReportView extends IFormView {
    ReportList getReportList();

    ReportQueryParam getQueryParam();
}
