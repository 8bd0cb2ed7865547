// Stand-in for the host's report form plug-in base: the report's events, each a no-op here.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.events.CellStyleRule;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public ReportQueryParam getQueryParam() {
        return ((ReportView) getView()).getQueryParam();
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
    }
}
