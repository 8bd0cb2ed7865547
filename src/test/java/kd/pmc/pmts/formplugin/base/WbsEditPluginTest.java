/*
 * Exercises the WBS edit form against one project calendar: a new WBS takes defaults from its
 * project, and plan start, duration and end are kept in line through the calendar's working days.
 * Rest days found at save or submit are asked about, and a stored WBS with a cost object locks its
 * finance tab. DATA has gaps on purpose: project 8 has no account org or calendar, project 9 no
 * create org, and WBS 5 has a cost object and an ampersand in its number. Each test replays edits
 * through Host and reads the model, page cache and transcript.
 */
package kd.pmc.pmts.formplugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import standin.FormView;
import standin.Host;

public class WbsEditPluginTest {
    /** Project P7 on calendar 100 (March 2026; the 7th and 8th are rest days), its accounting org 11. */
    static final String DATA = "{bos_org: [{id: 10, fisaccounting: true}, {id: 11}],"
            + " mpdm_timeunit: [{id: 1, number: 'day', calrate: 86400}],"
            + " mpdm_calendar: [{id: 100, startdate: '2026-03-01', enddate: '2026-03-31', dateentry: ["
            + "{workdate: '2026-03-02', datetype: '1'}, {workdate: '2026-03-03', datetype: '1'}, {workdate: '2026-03-04', datetype: '1'},"
            + " {workdate: '2026-03-05', datetype: '1'}, {workdate: '2026-03-06', datetype: '1'}, {workdate: '2026-03-07', datetype: '3'},"
            + " {workdate: '2026-03-08', datetype: '4'}, {workdate: '2026-03-09', datetype: '1'}]}],"
            + " pmpd_project: [{id: 7, number: 'P7', createorg: 10, pjcale: 100, timeunit: 1, isbusiproj: true, accountorg: 11,"
            + " profitcenter: 10, costcarrymethod: '1'}, {id: 8, number: 'P8', createorg: 10, timeunit: 1}, {id: 9, number: 'P9', pjcale: 100}],"
            + " pmts_wbs: [{id: 5, number: 'W01&7', status: 'A', projectnum: 7, createorg: 10, accountingorg: 10,"
            + " planstartdate: '2026-03-02', planenddate: '2026-03-06', plandays: 5, durationunit: 1},"
            + " {id: 6, number: 'W02', projectnum: 7, createorg: 10, plandays: 5, durationunit: 1}],"
            + " cad_costobject: [{id: 90, wbs: 5}]}";

    private static FormView newWbs(Host host) {
        // The project comes in through the open params, not a field edit, so its defaults are in
        // place as soon as the form opens.
        return host.open("pmts_wbs", "{org: 10, params: {project: 7}}");
    }

    @Test
    public void aNewWbsTakesTheProjectsDefaults() {
        FormView view = newWbs(new Host().seed(DATA));
        IDataModel model = view.getModel();
        assertEquals(1L, ((DynamicObject) model.getValue("durationunit")).getPkValue());
        assertEquals(true, model.getValue("isbusiwbs"));
        assertEquals(true, model.getValue("costobj"));
        assertEquals(false, model.getValue("isplan"));
        assertEquals(10L, ((DynamicObject) model.getValue("profitcenter")).getPkValue());
        assertEquals("1", model.getValue("costcarrymethod"));
        // accountingorg comes from project 7's accountorg 11, even though create org 10 is itself
        // an accounting org.
        assertEquals(11L, ((DynamicObject) model.getValue("accountingorg")).getPkValue());
    }

    @Test
    public void withoutTheProjectsAccountOrgTheAccountingCreateOrgIsTaken() {
        FormView view = new Host().seed(DATA).open("pmts_wbs", "{org: 10, params: {project: 8}}");
        // Project 8 has no accountorg, so the form falls back to create org 10, which is flagged
        // fisaccounting.
        assertEquals(10L, ((DynamicObject) view.getModel().getValue("accountingorg")).getPkValue());
    }

    @Test
    public void anotherProjectBringsItsCalendarAndChecksThePlan() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmts_wbs", "{org: 10}");
        host.play(view, "{set: 'planstartdate', value: '2026-04-02'}");
        host.play(view, "{set: 'planenddate', value: '2026-04-03'}");
        // With no project chosen, the plan dates only bring a tip; the calendar check waits for a
        // project.
        assertTrue(host.transcript().contains("tip: 请选择项目。"));
        host.play(view, "{set: 'projectnum', value: 7}");
        // Picking project 7 bounds the date fields to calendar 100's range, the 1st to the 31st,
        // and then reports that the April start lies outside it.
        assertTrue(host.transcript().containsAll(List.of("mindate planstartdate = 2026-03-01", "maxdate actualenddate = 2026-03-31",
                "error: 计划开始时间超出日历范围，修改成日历范围内方可提交。")));
        assertEquals(true, view.getModel().getValue("costobj"));
    }

    @Test
    public void aStoredWbsIsBoundedByItsCalendarAndShowsItsNumberUpToTheAmpersand() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmts_wbs", "{pkId: 5}");
        assertTrue(host.transcript().contains("maxdate planenddate = 2026-03-31"));
        // The stored number is W01&7; the form shows only the part before the ampersand.
        assertEquals("W01", view.getModel().getValue("number"));
    }

    @Test
    public void startDurationAndEndFollowTheCalendar() {
        Host host = new Host().seed(DATA);
        FormView view = newWbs(host);
        IDataModel model = view.getModel();
        host.play(view, "{set: 'planstartdate', value: '2026-03-04'}");
        host.play(view, "{set: 'plandays', value: 3}");
        // the 4th, 5th and 6th, ending on the rest day 7th: no prompt is asked at save
        assertEquals("2026-03-07", String.format("%tF", model.getValue("planenddate")));
        // noconfirmday in the page cache marks an end worked out from the calendar, so the save
        // asks nothing about it.
        assertEquals("true", view.getPageCache().get("noconfirmday"));
        // Setting the end by hand recounts the duration: from the 4th the listed working days are
        // the 4th, 5th, 6th and 9th, giving 4, and the flag is cleared.
        host.play(view, "{set: 'planenddate', value: '2026-03-10'}");
        assertEquals(0, new BigDecimal(4).compareTo((BigDecimal) model.getValue("plandays")));
        assertNull(view.getPageCache().get("noconfirmday"));
    }

    @Test
    public void aRestDayAtSaveIsAskedAndNoTakesTheNextWorkingDay() {
        Host host = new Host().seed(DATA);
        FormView view = newWbs(host);
        host.play(view, "{set: 'planstartdate', value: '2026-03-07'}");
        host.play(view, "{set: 'planenddate', value: '2026-03-09'}");
        host.play(view, "{operation: 'save'}");
        // A start on the rest day 7th cancels the save and asks; No moves the start past the 8th,
        // also a rest day, to the 9th and saves, so the record gets an id.
        assertTrue(host.transcript().contains("operation save cancelled"));
        host.play(view, "{confirm: 'isStartExceedSave', result: 'No'}");
        assertEquals("2026-03-09", String.format("%tF", view.getModel().getValue("planstartdate")));
        assertTrue(view.getModel().getDataEntity().getLong("id") != 0L);
    }

    @Test
    public void yesKeepsBothRestDaysAfterAskingForEach() {
        Host host = new Host().seed(DATA);
        FormView view = newWbs(host);
        host.play(view, "{set: 'planstartdate', value: '2026-03-07'}");
        host.play(view, "{set: 'planenddate', value: '2026-03-08'}");
        host.play(view, "{operation: 'submit'}");
        // Submit asks about the start and the end separately; Yes to both keeps the 7th and 8th,
        // and the record is saved.
        host.play(view, "{confirm: 'isStartExceedSubmit', result: 'Yes'}");
        host.play(view, "{confirm: 'isEndExceedSubmit', result: 'Yes'}");
        assertEquals("2026-03-08", String.format("%tF", view.getModel().getValue("planenddate")));
        assertTrue(view.getModel().getDataEntity().getLong("id") != 0L);
    }

    @Test
    public void aProjectWithoutCreateOrgCannotBeChecked() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmts_wbs", "{org: 10}");
        host.play(view, "{set: 'projectnum', value: 9}");
        // Project 9 has no create org, so choosing it reports an error instead of running the
        // calendar check.
        assertTrue(host.transcript().contains("error: 创建组织为空。"));
    }

    @Test
    public void costObjectsLockTheFinanceTab() {
        FormView view = new Host().seed(DATA).open("pmts_wbs", "{pkId: 5}");
        // WBS 5 has cost object 90, so the finance tab is disabled; a new WBS never sets the tab's
        // state.
        assertEquals(false, view.enabled("tabpageap_fin"));
        FormView fresh = newWbs(new Host().seed(DATA));
        assertNull(fresh.enabled("tabpageap_fin"));
    }

    @Test
    public void treeFieldsAloneAskNothingOnClose() {
        Host host = new Host().seed(DATA);
        FormView view = host.open("pmts_wbs", "{pkId: 6}");
        // Changing only longnumber and closing asks nothing. On the second open fullname and
        // plandays change, and the close prompt names only plandays.
        host.play(view, "{set: 'longnumber', value: 'W01.W02'}");
        host.play(view, "{close: true}");
        FormView edited = host.open("pmts_wbs", "{pkId: 6}");
        host.play(edited, "{set: 'fullname', value: 'Build'}");
        host.play(edited, "{set: 'plandays', value: 2}");
        host.play(edited, "{close: true}");
        assertEquals(List.of("asks to save changes: plandays: 5 -> 2"),
                host.transcript().stream().filter(l -> l.startsWith("asks")).collect(java.util.stream.Collectors.toList()));
    }
}
