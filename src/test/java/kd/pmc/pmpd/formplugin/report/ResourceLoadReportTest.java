/*
 * Exercises the resource load report, whose query turns team memberships and task equipment demand
 * into one row per resource with a percentage per day. Its form plug-in groups the day columns by
 * month, colours them, filters the resource picker and opens a day's loads on double-click. DATA
 * seeds one person resource, 50 for user 1, in project 70's audited team for two days, and two
 * equipment resources: 8 with capacity 2 and 9 with none, each demanded once by task 30. Form
 * plug-in tests first pass the licence gate with behindTheGate, then call its hooks in the order a
 * report runs them.
 */
package kd.pmc.pmpd.formplugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.report.events.CellStyleRule;
import standin.Host;
import standin.ReportView;

public class ResourceLoadReportTest {
    /**
     * Group of resource 50, the one resource tied to a person; the resource picker test expects
     * type 'A' to filter on it.
     */
    private static final String PERSON = "2216810681590708224";
    private static final String DATA = "{bos_user: [{id: 1}], mpdm_resourcetype: [{id: " + PERSON + "}, {id: 2216145859190504448}],"
            + " mpdm_equipment: [{id: 8, canuseqty: 2}, {id: 9, canuseqty: 0}],"
            + " mpdm_resource: [{id: 50, group: " + PERSON + ", person: 1},"
            + "  {id: 51, group: 2216145859190504448, equipment: 8}, {id: 52, group: 2216145859190504448, equipment: 9}],"
            + " pmpd_project: [{id: 70}],"
            + " pmpd_projectteam: [{id: 40, billstatus: 'C', pmpdproject: 70, entryentity: [{subentryentity: ["
            + "  {enterprisehmresposys: 1, addteamdata: '2026-03-02', leaveteamdata: '2026-03-03'}]}]}],"
            + " pmts_task: [{id: 30, status: 'C', releasestatus: '1', equipmententry: ["
            + "  {equipmentnum: 8, demandqty: 1, demandbegindate: '2026-03-03', demandenddate: '2026-03-04'},"
            + "  {equipmentnum: 9, demandqty: 1, demandbegindate: '2026-03-03', demandenddate: '2026-03-04'}]}]}";
    /** Monday 2 March to Friday 6 March 2026: four report days. */
    private static final String WEEK = "duration: ['2026-03-02', '2026-03-06']";

    @Test
    public void openIsRefusedWithoutLicence() {
        Host host = new Host();
        // A plain Host has no licence, so opening is cancelled: open returns null and the first
        // transcript line records why.
        assertNull(host.open("pmpd_resourceloadrpt", "{}"));
        assertTrue(host.transcript().get(0).startsWith("open pmpd_resourceloadrpt cancelled: "));
    }

    @Test
    public void teamLoadIsTheShareOfEachDayInTheTeam() {
        Host host = new Host().seed(DATA);
        // Opening test_report rather than pmpd_resourceloadrpt runs the report's query without the
        // licence check.
        ReportView view = (ReportView) host.open("test_report", "{}");
        List<DynamicObject> rows = view.query(com.alibaba.fastjson.JSON.parseObject("{type: 'A', " + WEEK + "}"));
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(50L, ((DynamicObject) row.get("resourcenumber")).getPkValue());
        // User 1 is in the team on the 2nd and 3rd, so those columns read 100% and the 4th 0%; the
        // load column's 50% matches two full days over the four report days.
        assertEquals("100%", row.get("k20260302"));
        assertEquals("100%", row.get("k20260303"));
        assertEquals("0%", row.get("k20260304"));
        assertEquals("50%", row.get("load"));
    }

    @Test
    public void teamLoadWithoutDurationCoversOnlyToday() {
        // The membership is moved years earlier; with no duration the query covers only today, so
        // no membership overlaps and no row comes back.
        Host host = new Host().seed(DATA.replace("2026-03-02', leaveteamdata: '2026-03-03", "2020-03-02', leaveteamdata: '2020-03-03"));
        ReportView view = (ReportView) host.open("test_report", "{}");
        assertTrue(view.query(com.alibaba.fastjson.JSON.parseObject("{type: 'A'}")).isEmpty());
    }

    @Test
    public void equipmentLoadIsDemandOverCapacityAndNoCapacityIsSkipped() {
        Host host = new Host().seed(DATA);
        ReportView view = (ReportView) host.open("test_report", "{}");
        // Type 'B' reports equipment: resource 51 on equipment 8 needs 1 of its capacity 2 on the
        // 3rd, giving 50%, while resource 52 on equipment 9 has canuseqty 0 and gets no row.
        List<DynamicObject> rows = view.query(com.alibaba.fastjson.JSON.parseObject("{type: 'B', resourcetype: 'B', " + WEEK + "}"));
        assertEquals(1, rows.size());
        assertEquals(51L, ((DynamicObject) rows.get(0).get("resourcenumber")).getPkValue());
        assertEquals("0%", rows.get(0).get("k20260302"));
        assertEquals("50%", rows.get(0).get("k20260303"));
        // Besides each text column k plus the date, a row holds a numeric column t plus the date;
        // the style rules test that number.
        assertEquals(50, rows.get(0).get("t20260304"));
    }

    /** Behind the licence check: the form plug-in's events after preOpenForm, on a report with the same list. */
    private static ResourceLoadReportFormPlugin behindTheGate(ReportView view) {
        // Setting the view and calling registerListener repeats the setup that follows
        // preOpenForm, so the hooks run without the licence.
        ResourceLoadReportFormPlugin plugin = new ResourceLoadReportFormPlugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        return plugin;
    }

    @Test
    public void dayColumnsAreGroupedByMonthWithLoadColours() {
        Host host = new Host().seed(DATA);
        ReportView view = (ReportView) host.open("test_report", "{}");
        ResourceLoadReportFormPlugin plugin = behindTheGate(view);
        view.query(com.alibaba.fastjson.JSON.parseObject("{type: 'A', " + WEEK + "}"));
        // beforeQuery gets the parameters of the query just run; the day columns it builds from
        // them are the ones setCellStyleRules then colours.
        plugin.beforeQuery(view.getQueryParam());
        List<CellStyleRule> rules = new ArrayList<>();
        plugin.setCellStyleRules(rules);
        // The month group is the fifth and last top-level column, after four fixed ones; its key
        // joins the year with the month's name.
        ReportColumnGroup march = (ReportColumnGroup) view.getReportList().getColumns().get(4);
        assertEquals(5, view.getReportList().getColumns().size());
        assertEquals("2026年三月", march.getFieldKey());
        // Eight children for four days: each day's visible k column is followed by its hidden t
        // column, as the child at index 1 shows.
        assertEquals(8, march.getChildren().size());
        assertEquals("k20260302", march.getChildren().get(0).getFieldKey());
        assertTrue(((ReportColumn) march.getChildren().get(1)).isHide());
        assertTrue(((ReportColumn) view.getReportList().getColumns().get(0)).isFreeze());
        // Twelve rules over four days is three per day, each a condition on that day's numeric t
        // column.
        assertEquals(12, rules.size());
        assertEquals("t20260302<100", rules.get(1).getCondition());
        assertEquals("#A1E6B5", rules.get(1).getBackgroundColor());
    }

    @Test
    public void resourcePickerKeepsTheChosenTypesGroup() {
        Host host = new Host().seed(DATA);
        ReportView view = (ReportView) host.open("test_report", "{}");
        ResourceLoadReportFormPlugin plugin = behindTheGate(view);
        // With resourcetype 'A' in the filter, the resource picker offers only resources whose
        // group is PERSON.
        view.query(com.alibaba.fastjson.JSON.parseObject("{type: 'A', resourcetype: 'A', " + WEEK + "}"));
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent("resource.id");
        plugin.filterContainerBeforeF7Select(event);
        assertEquals("[group = " + PERSON + "]", event.getCustomQFilters().toString());
        // A later query with no resource type drops that limit, so the picker follows the latest
        // filter, not the first one.
        view.query(com.alibaba.fastjson.JSON.parseObject("{type: 'A', " + WEEK + "}"));
        BeforeFilterF7SelectEvent untyped = new BeforeFilterF7SelectEvent("resource.id");
        plugin.filterContainerBeforeF7Select(untyped);
        assertTrue(untyped.getCustomQFilters().isEmpty());
    }

    @Test
    public void doubleClickOnADayOpensThatDaysLoads() {
        Host host = new Host().seed(DATA);
        ReportView view = (ReportView) host.open("test_report", "{}");
        behindTheGate(view);
        view.query(com.alibaba.fastjson.JSON.parseObject("{type: 'A', " + WEEK + "}"));
        // Double-clicking row 0 in the column for the 3rd opens pmpd_loadquery for user 1 and
        // fills its first entry row with project 70, the team's project.
        host.play(view, "{dblclick: 'k20260303', row: 0}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("open pmpd_loadquery") && l.contains("resourceId=1")));
        assertTrue(host.transcript().contains("value entryentity[0].project = pmpd_project#70"));
    }
}
