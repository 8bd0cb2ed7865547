/*
 * Covers two operations of the formula list fmm_programe_list: paramsconfig and showbatchlog.
 * Tests select list rows by formula primary key, run the operation, and read the host transcript
 * for the opened form, its parameters, or the tip. paramsconfig resolves the single creating org
 * of the selection to its stored settings. showbatchlog collects every batch log whose detail rows
 * name a selected formula.
 */
package kd.mmc.fmm.formplugin.programe;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.FormView;
import standin.Host;

public class ProgrameAssignConfigListPluginTest {
    /**
     * Formulas 1 and 2 belong to org 1 and formula 3 to org 2. Org 1 has stored config 9 with
     * israte true. Log 50 names formulas 1 and 2, and log 51 names only formula 2.
     */
    private static final String DATA = "{bos_org: [{id: 1}, {id: 2}], fmm_proparamsconfig: [{id: 9, createorg: 1, israte: true}],"
            + " fmm_programe: [{id: 1, createorg: 1}, {id: 2, createorg: 1}, {id: 3, createorg: 2}],"
            + " fmm_programebatchlog: [{id: 50, logdetailentry: [{programeid: 1}, {programeid: 2}]}, {id: 51, logdetailentry: [{programeid: 2}]}]}";

    @Test
    public void paramsConfigOpensTheOrgsStoredSettings() {
        Host host = new Host().seed(DATA);
        FormView list = host.open("fmm_programe_list", "{}");
        // Formulas 1 and 2 share org 1, so exactly one org is selected and config 9 opens in edit
        // mode. Its params carry that org id and its israte value.
        host.play(list, "{select: 'billlistap', rows: [1, 2]}");
        host.play(list, "{operation: 'paramsconfig'}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("show form fmm_proparamsconfig EDIT Modal pkId 9 params")
                && l.contains("isRate=true") && l.contains("orgId=1")));
    }

    @Test
    public void paramsConfigNeedsExactlyOneOrg() {
        Host host = new Host().seed(DATA);
        FormView list = host.open("fmm_programe_list", "{}");
        // Formulas 1 and 3 come from orgs 1 and 2. The operation is refused with a tip and
        // reported as cancelled.
        host.play(list, "{select: 'billlistap', rows: [1, 3]}");
        host.play(list, "{operation: 'paramsconfig'}");
        assertTrue(host.transcript().contains("tip: 只能按照单个组织维护参数设置。"));
        assertTrue(host.transcript().contains("operation paramsconfig cancelled"));
        // A fresh list with nothing selected must open no form at all.
        FormView none = host.open("fmm_programe_list", "{}");
        host.play(none, "{operation: 'paramsconfig'}");
        assertTrue(host.transcript().stream().noneMatch(l -> l.startsWith("show form")));
    }

    @Test
    public void batchLogOpensTheLogsOfTheSelectedFormulas() {
        Host host = new Host().seed(DATA);
        FormView list = host.open("fmm_programe_list", "{}");
        // Formula 2 appears in the details of both logs, so both ids 50 and 51 are passed in
        // batchbomlogs to a new main tab.
        host.play(list, "{select: 'billlistap', rows: [2]}");
        host.play(list, "{operation: 'showbatchlog'}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.endsWith("MainNewTabPage of fmm_programebatchlog params {batchbomlogs=[50, 51]}")));
    }

    @Test
    public void formulasNeverChangedOnlyTip() {
        Host host = new Host().seed(DATA);
        FormView list = host.open("fmm_programe_list", "{}");
        // Formula 3 appears in no log detail, so only a tip is shown.
        host.play(list, "{select: 'billlistap', rows: [3]}");
        host.play(list, "{operation: 'showbatchlog'}");
        assertTrue(host.transcript().contains("tip: 选择的产品配方没有进行变更。"));
    }
}
