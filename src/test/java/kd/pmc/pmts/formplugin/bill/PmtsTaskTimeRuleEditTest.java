/*
 * Opens task 50 and checks how resource time rules, stored as start and end percentages of the
 * task's plan, turn into dated demand rows for people and equipment. A rule with several periods
 * gives a resource one row per period, and a rule with a single period merges the resource's rows.
 * Saving a rule in its own form re-applies it to the row the form was opened from. The pmpd
 * parameter decides whether a new plan end moves the dated rows.
 */
package kd.pmc.pmts.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class PmtsTaskTimeRuleEditTest {
    /**
     * Task 50 runs ten days from 2026-12-01; rule 90 needs a resource in the first 40 % and the last 40 % of it, rule 91
     * all along. Press 5 is on rule 90's row pair, person 71 on rule 91; person 70 has no rule. The pmpd parameter
     * resourcedatechangebyplan is on when asked for.
     */
    private static String seed(boolean followPlan) {
        // The parameter row is stored for app 10, whose number is pmpd, at org 0; followPlan sets
        // resourcedatechangebyplan.
        return "{bos_devportal_bizapp: [{id: 10, number: 'pmpd'}],"
                + " bos_appparameter: [{id: 11, appid: 10, org: 0, resourcedatechangebyplan: " + followPlan + "}],"
                + " bos_user: [{id: 70, name: 'Zhang'}, {id: 71, name: 'Li'}], mpdm_equipment: [{id: 5, number: 'E5'}],"
                + " fmm_resourcescheme: [{id: 90, name: 'Ends', timebillentry: [{startpercent: 0, endpercent: 40}, {startpercent: 60, endpercent: 100}]},"
                + "   {id: 91, name: 'All', timebillentry: [{startpercent: 0, endpercent: 100}]}],"
                + " pmts_task: [{id: 50, number: 'T50', name: 'Weld', status: 'A', planstartdate: '2026-12-01', planenddate: '2026-12-11',"
                + "   hmresourcesentity: [{id: 60, hstype: 'A', hsusersys: 70}, {id: 61, hstype: 'A', hsusersys: 71, hmrule: 91}],"
                + "   equipmententry: [{id: 62, equipmentnum: 5, eqrule: 90, demandbegindate: '2026-12-01', demandenddate: '2026-12-05'},"
                + "     {id: 63, equipmentnum: 5, eqrule: 90, demandbegindate: '2026-12-07', demandenddate: '2026-12-11'}]}]}";
    }

    private Host host;

    /**
     * Each call seeds a new Host and replaces the field, so later plays go to the newest host.
     */
    private FormView open(boolean followPlan) {
        host = new Host().seed(seed(followPlan));
        return host.open("pmts_task", "{pkId: 50}");
    }

    private static List<String> dates(FormView view, String entry, String begin, String end) {
        List<String> dates = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
            // A missing date formats as 'null', which the expected lists use for undated rows.
            dates.add(String.format("%tF..%tF", row.getDate(begin), row.getDate(end)));
        }
        return dates;
    }

    @Test
    public void aRuleSpreadsItsPeriodsOverTheRowsOfItsResource() {
        FormView view = open(false);
        // Over the ten-day plan, rule 90's 0–40 % is the first four days and its 60–100 % the last
        // four. Person 70 gets a second row for the second period right after its own, so person
        // 71's undated row moves to index 2.
        host.play(view, "{set: 'hmrule', value: 90, row: 0}");
        assertEquals(List.of("2026-12-01..2026-12-05", "2026-12-07..2026-12-11", "null..null"),
                dates(view, "hmresourcesentity", "demandbegdate", "demandendate"));
        assertEquals(70L, ((DynamicObject) view.getModel().getValue("hsusersys", 1)).getPkValue());
        // one period for the press: its second row goes
        host.play(view, "{set: 'eqrule', value: 91, row: 0}");
        assertEquals(List.of("2026-12-01..2026-12-11"), dates(view, "equipmententry", "demandbegindate", "demandenddate"));
    }

    @Test
    public void theRuleFormOpensForTheRowAndItsSaveAppliesTheRule() {
        FormView view = open(false);
        host.play(view, "{select: 'hmresourcesentity', rows: [1]}");
        // Row 1 is person 71 on rule 91, and the form opens that rule for editing in a modal view.
        host.play(view, "{operation: 'hmtimeruleset'}");
        assertTrue(host.transcript().contains("show form fmm_resourcescheme EDIT Modal pkId 91 params {pkId=91, status=A}"));
        FormView rule = host.last("fmm_resourcescheme");
        host.play(rule, "{set: 'name', value: 'Whole plan'}");
        host.play(rule, "{operation: 'save'}");
        // After the save the row still has rule 91, and its dates are filled from the rule's 0–100
        // % period.
        assertEquals(91L, ((DynamicObject) view.getModel().getValue("hmrule", 1)).getPkValue());
        // the changed rule is applied to its row
        assertEquals("2026-12-01..2026-12-11", dates(view, "hmresourcesentity", "demandbegdate", "demandendate").get(1));
    }

    @Test
    public void newPlanDatesMoveTheRowsWhenTheParameterIsOn() {
        FormView view = open(true);
        // With the parameter on, the plan grows to twenty days: 40 % is eight days and 60 % is
        // twelve, which gives the two new press periods.
        host.play(view, "{set: 'planenddate', value: '2026-12-21'}");
        assertEquals(List.of("2026-12-01..2026-12-09", "2026-12-13..2026-12-21"), dates(view, "equipmententry", "demandbegindate", "demandenddate"));
        // rows without a rule take the whole plan
        assertEquals("2026-12-01..2026-12-21", dates(view, "hmresourcesentity", "demandbegdate", "demandendate").get(1));

        FormView off = open(false);
        host.play(off, "{set: 'planenddate', value: '2026-12-21'}");
        // With the parameter off, the press rows keep their stored dates.
        assertEquals("2026-12-07..2026-12-11", dates(off, "equipmententry", "demandbegindate", "demandenddate").get(1));
    }
}
