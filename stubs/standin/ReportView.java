// The stand-in host's open report: its list control, the query the user ran, and the rows the data plug-in gave.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public final class ReportView extends FormView implements kd.bos.mvc.report.ReportView {
    private ReportQueryParam queryParam = new ReportQueryParam(new FilterInfo());

    ReportView(Host host, Meta meta, FormShowParameter parameter, List<AbstractFormPlugin> plugins, String pageId) {
        super(host, meta, parameter, plugins, pageId);
    }

    @Override
    public ReportList getReportList() {
        return getControl(meta.controls.entrySet().stream().filter(c -> "reportlist".equals(c.getValue()))
                .map(Map.Entry::getKey).findFirst().orElseThrow(() -> new IllegalStateException(formId() + " has no report list")));
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /**
     * The user's search: the filter's values (an array gives one item a value, as a date range does), the form plug-ins'
     * verifyQuery, beforeQuery and cell style rules, then the data plug-in's query; prints the columns, rules and rows.
     */
    public List<DynamicObject> query(JSONObject filter) {
        FilterInfo info = new FilterInfo();
        filter.forEach((name, value) -> {
            // a filter field declared among the form's fields takes its type (a base-data id gives the record)
            Field field = meta.entityType.fields().get(name);
            if (value instanceof JSONArray) {
                ((JSONArray) value).forEach(v -> info.addFilterItem(name, v));
            } else {
                info.addFilterItem(name, field == null ? value : field.convert(value, host.store()));
            }
        });
        queryParam = new ReportQueryParam(info);
        List<AbstractReportFormPlugin> forms = plugins.stream().filter(p -> p instanceof AbstractReportFormPlugin)
                .map(p -> (AbstractReportFormPlugin) p).collect(Collectors.toList());
        if (!forms.stream().allMatch(p -> p.verifyQuery(queryParam))) {
            host.say("query refused");
            return new ArrayList<>();
        }
        forms.forEach(p -> p.beforeQuery(queryParam));
        List<CellStyleRule> rules = new ArrayList<>();
        forms.forEach(p -> p.setCellStyleRules(rules));
        ReportList list = getReportList();
        list.rows().clear();
        try (DataSet data = ((AbstractReportListDataPlugin) Class.forName(meta.query).getDeclaredConstructor().newInstance())
                .query(queryParam, null)) {
            String[] names = data.getRowMeta().getFieldNames();
            for (Row row : data) {
                DynamicObject obj = new DynamicObject(meta.entityType);
                for (String name : names) {
                    Field field = meta.entityType.fields().get(name);
                    obj.set(name, field == null ? row.get(name) : field.convert(row.get(name), host.store()));
                }
                list.rows().add(obj);
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(formId() + " query failed", e);
        }
        host.say("columns " + columns(list.getColumns()));
        rules.forEach(r -> host.say("style " + r.getFieldKey() + " " + r.getBackgroundColor() + " when " + r.getCondition()));
        for (int i = 0; i < list.rows().size(); i++) {
            host.say("row " + i + " " + Host.show(list.rows().get(i).values()));
        }
        return list.rows();
    }

    private static List<String> columns(List<AbstractReportColumn> columns) {
        List<String> shown = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                shown.add(column.getFieldKey() + columns(((ReportColumnGroup) column).getChildren()));
            } else {
                ReportColumn c = (ReportColumn) column;
                shown.add(c.getFieldKey() + (c.isHide() ? " (hidden)" : "") + (c.isFreeze() ? " (frozen)" : ""));
            }
        }
        return shown;
    }

    /** The user double-clicks a cell of the report list. */
    public void doubleClick(String fieldKey, int row) {
        ReportList list = getReportList();
        host.say("double click " + fieldKey + " row " + row);
        CellClickEvent event = new CellClickEvent(list, fieldKey, row);
        list.getCellClickListeners().forEach(l -> l.cellDoubleClick(event));
    }
}
