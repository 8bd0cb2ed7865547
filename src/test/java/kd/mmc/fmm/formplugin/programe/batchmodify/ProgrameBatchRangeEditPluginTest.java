/*
 * Exercises the range form, where recipes found by a batch query are listed and the change rows
 * are entered, checked, confirmed and sent to the progress form. open passes candidate ids 11 to
 * 13, org 1, a change-type letter, and the ticked entry and group field lists. The form's layout,
 * required flags, lookups and checks differ by that letter. Tests drive the form with play and
 * answer its confirm dialogs. They then read the model, control states, F7 results and the
 * transcript.
 */
package kd.mmc.fmm.formplugin.programe.batchmodify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

public class ProgrameBatchRangeEditPluginTest {
    /**
     * Recipes 11 and 12 are enabled and 13 is not. Stage 33 appears only on recipe 13. Material 21
     * uses auxiliary properties and 22 does not. BOM versions 41 and 42 belong to materials 21 and
     * 22, and warehouse 71 holds location 81 but not 82.
     */
    private static final String DATA = "{bos_org: [{id: 1}], mpdm_processstage: [{id: 31, number: 'S1'}, {id: 32, number: 'S2'}, {id: 33, number: 'S3'}],"
            + " bd_material: [{id: 21, number: 'M1', isuseauxpty: true}, {id: 22, number: 'M2'}],"
            + " bd_bomversion_new: [{id: 41, material: 21}, {id: 42, material: 22}], bd_location: [{id: 81}, {id: 82}],"
            + " bd_warehouse: [{id: 71, entryentity: [{location: {id: 81}}]}],"
            + " fmm_programe: [{id: 11, number: 'P1', enable: '1', status: 'A', entryentity: [{processno: '10', prostatge: 31}]},"
            + " {id: 12, number: 'P2', enable: '1', status: 'C', entryentity: [{processno: '10', prostatge: 32}, {processno: '20', prostatge: 31}]},"
            + " {id: 13, number: 'P3', enable: '0', entryentity: [{processno: '10', prostatge: 33}]}]}";

    private static FormView open(Host host, String changetype, String entryFields, String groupFields) {
        return host.open("fmm_batchprogramerange", "{params: {programeIdList: [11, 12, 13], changeOrg: 1, changetype: '" + changetype
                + "', entryModifyFileds: " + entryFields + ", groupModifyFileds: " + groupFields + ", effectiveDate: '2026-12-01 00:00:00'}}");
    }

    /**
     * Maps rows to their primary keys so lookup results can be compared as id lists.
     */
    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** Answers the confirm shown last. */
    private static void answer(Host host, FormView view, String result) {
        // reduce((a, b) -> b) keeps the last "confirm [" line. The callback id runs from index 9,
        // just past "confirm [", up to "] ", so "confirm [confirm] OKCancel: ..." yields
        // "confirm", which is then replayed with result.
        String shown = host.transcript().stream().filter(l -> l.startsWith("confirm [")).reduce((a, b) -> b).get();
        host.play(view, new JSONObject().fluentPut("confirm", shown.substring(9, shown.indexOf("] "))).fluentPut("result", result));
    }

    @Test
    public void listShowsTheEnabledCandidatesAndSwitchesItsEntryView() {
        Host host = new Host().seed(DATA);
        FormView view = open(host, "A", "[]", "[]");
        // The list is filtered to the candidate ids and enable = 1, which leaves out disabled
        // recipe 13. switchview refreshes the same filter over groupentity.
        assertTrue(host.transcript().contains("list billlistap refreshed where [id in [11,12,13], enable = 1]"));
        host.play(view, "{operation: 'switchview'}");
        assertTrue(host.transcript().contains("list billlistap of groupentity refreshed where [id in [11,12,13], enable = 1]"));
    }

    @Test
    public void givenFieldsStartDisabled() {
        Host host = new Host().seed(DATA);
        // Fields named under enableFields start disabled, here count.
        FormView view = host.open("fmm_batchprogramerange", "{params: {changetype: 'A', changeOrg: 1, entryModifyFileds: [], groupModifyFileds: [],"
                + " enableFields: ['count']}}");
        assertEquals(Boolean.FALSE, view.enabled("count"));
    }

    @Test
    public void entriesAreSetUpPerChangeType() {
        Host host = new Host().seed(DATA);
        // Each block opens one change type. A hides the group tab and requires invalidate. B, with
        // count and parentprocessno ticked, requires count, lets only parentprocessno be edited,
        // disables advconap and stamps new rows with B.
        FormView add = open(host, "A", "[]", "[]");
        assertEquals(Boolean.FALSE, add.visible("tabpage_groupentity"));
        assertEquals(Boolean.TRUE, add.mustInput("invalidate"));
        FormView modify = open(host, "B", "['count', 'parentprocessno']", "[]");
        host.play(modify, "{operation: 'add_pro'}");
        assertEquals(Boolean.TRUE, modify.mustInput("count"));
        assertNull(modify.mustInput("processno"));
        assertEquals(Boolean.TRUE, modify.enabled("parentprocessno[0]"));
        assertEquals(Boolean.FALSE, modify.enabled("processno[0]"));
        assertEquals(Boolean.FALSE, modify.enabled("advconap"));
        assertEquals("B", modify.getModel().getValue("changetype", 0));
        // C hides advconap and requires prostatge. H, with stageentity ticked, hides the entry tab
        // and stamps new group rows with H. F, without stageentity, disables the stage page.
        FormView invalidate = open(host, "C", "[]", "[]");
        assertEquals(Boolean.FALSE, invalidate.visible("advconap"));
        assertEquals(Boolean.TRUE, invalidate.mustInput("prostatge"));
        FormView delete = open(host, "H", "[]", "['stageentity']");
        host.play(delete, "{operation: 'add_group'}");
        assertEquals(Boolean.FALSE, delete.visible("tabpage_entry"));
        assertEquals(Boolean.TRUE, delete.enabled("stageentity"));
        assertEquals("H", delete.getModel().getValue("groupchangetype", 0));
        FormView material = open(host, "F", "[]", "['fixscrap']");
        assertEquals(Boolean.FALSE, material.enabled("groustageppage"));
    }

    @Test
    public void lookupsAreNarrowedToTheCandidatesOrTheRow() {
        Host host = new Host().seed(DATA);
        FormView modify = open(host, "B", "['count']", "[]");
        host.play(modify, "{operation: 'add_pro'}");
        // The type-B stage lookup returns 31 and 32, the stages of enabled recipes 11 and 12.
        // Stage 33, used only by disabled recipe 13, is left out.
        assertEquals(List.of(31L, 32L), ids(host.f7(modify, "prostatge")));
        FormView add = open(host, "A", "[]", "[]");
        host.play(add, "{operation: 'add_pro'}");
        // Under type A, the stage lookup filters by useorg in [1]. The seeded stages carry no
        // useorg, so the result is empty.
        host.f7(add, "prostatge");
        assertTrue(host.transcript().contains("F7 prostatge -> mpdm_processstage where [useorg in [1]]: []"));
        FormView material = open(host, "F", "[]", "['entryversion']");
        host.play(material, "{operation: 'add_group'}");
        // Row-driven lookups: material 22 narrows versions to 42, and locations stay empty until
        // warehouse 71 is set, then show only 81. The out-warehouse lookup follows the row's
        // entryoutorg.
        host.play(material, "{set: 'entrymaterial', row: 0, value: 22}");
        assertEquals(List.of(42L), ids(host.f7(material, "entryversion")));
        assertTrue(ids(host.f7(material, "entrylocation")).isEmpty());
        host.play(material, "{set: 'entrywarehouse', row: 0, value: 71}");
        assertEquals(List.of(81L), ids(host.f7(material, "entrylocation")));
        host.play(material, "{set: 'entryoutorg', row: 0, value: 1}");
        host.f7(material, "entryoutwarehouse");
        assertTrue(host.transcript().contains("F7 entryoutwarehouse -> bd_warehouse where [useorg in [1]]: []"));
    }

    @Test
    public void changeIsCheckedThenConfirmedThenRunInTheProgressForm() {
        Host host = new Host().seed(DATA);
        FormView view = open(host, "A", "[]", "[]");
        // The checks fire in order. With no selected recipe the form tips to pick one, and with a
        // selected recipe but an empty process row it tips to fill in the stage.
        host.play(view, "{click: 'btn_change'}");
        assertTrue(host.transcript().contains("tip: 请选择要变更的产品配方。"));
        host.play(view, "{select: 'billlistap', rows: [11, 12]}");
        host.play(view, "{operation: 'add_pro'}");
        host.play(view, "{click: 'btn_change'}");
        assertTrue(host.transcript().contains("tip: 请填写工序/阶段。"));
        host.play(view, "{operation: 'add_pro'}");
        host.play(view, "{set: 'prostatgedesc', row: 0, value: '切割'}");
        host.play(view, "{set: 'prostatgedesc', row: 1, value: '焊接'}");
        host.play(view, "{click: 'btn_change'}");
        // Both rows lack a process number, so they count as duplicates, and the tip prints the
        // number as null.
        assertTrue(host.transcript().contains("tip: 存在重复的工序号null。"));
        host.play(view, "{set: 'processno', row: 0, value: '10'}");
        host.play(view, "{set: 'processno', row: 1, value: '20'}");
        host.play(view, "{set: 'validate', row: 1, value: '2026-12-01'}");
        host.play(view, "{set: 'invalidate', row: 1, value: '2026-12-01'}");
        host.play(view, "{click: 'btn_change'}");
        // Equal validity and expiry dates are rejected, so validity must be strictly earlier than
        // expiry.
        assertTrue(host.transcript().contains("tip: 生效日期不能大于等于失效日期。"));
        host.play(view, "{set: 'invalidate', row: 1, value: '2027-12-01'}");
        host.play(view, "{click: 'btn_change'}");
        // Once every check passes, confirming opens the progress form modally with the selected
        // ids as bomidArr.
        host.play(view, "{confirm: 'confirm', result: 'Yes'}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("show form fmm_programebatchprogess ADDNEW Modal params")
                && l.endsWith("bomidArr=[11, 12]}")));
    }

    @Test
    public void addingMaterialsAsksToAssignWhatTheSubmittedRecipesMiss() {
        Host host = new Host().seed(DATA);
        // In type E, material 21 uses auxiliary properties, so its property cell becomes editable
        // and submitting without it tips about row 1. Material 22 with prodtype D and a stage
        // assignment of 30 instead asks, in an OKCancel confirm, about quantities still to assign.
        FormView view = open(host, "E", "[]", "[]");
        host.play(view, "{select: 'billlistap', rows: [11, 12]}");
        host.play(view, "{operation: 'add_group'}");
        host.play(view, "{set: 'entrymaterial', row: 0, value: 21}");
        assertEquals(Boolean.TRUE, view.enabled("entryauxproperty[0]"));
        host.play(view, "{click: 'btn_change'}");
        assertTrue(host.transcript().contains("tip: 第1行的辅助属性未录入。"));
        host.play(view, "{set: 'entrymaterial', row: 0, value: 22}");
        host.play(view, "{set: 'prodtype', row: 0, value: 'D'}");
        host.play(view, "{set: 'prodstageassign', row: 0, value: 30}");
        host.play(view, "{click: 'btn_change'}");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("confirm [confirm] OKCancel: 存在材料组件的待分配用量")));
    }

    @Test
    public void confirmedChangeNeedsRowsAndTheResultIsReported() {
        Host host = new Host().seed(DATA);
        // Type G submitted with no rows passes the first confirm and then tips that feeding rows
        // are missing.
        FormView view = open(host, "G", "[]", "[]");
        host.play(view, "{select: 'billlistap', rows: [11]}");
        host.play(view, "{click: 'btn_change'}");
        host.play(view, "{confirm: 'confirm', result: 'Yes'}");
        assertTrue(host.transcript().contains("tip: 请填写工序投料信息。"));
        // The counts and error text seeded here stand for the progress results. The progressBar
        // close callback reports them, with the error text after a blank line, and refreshes the
        // list a second time.
        view.getPageCache().put("successNumFormBar", "1");
        view.getPageCache().put("errorNumFormBar", "2");
        view.getPageCache().put("errorMsgFormBar", "P2: 失败");
        host.play(view, "{closed: 'progressBar'}");
        assertTrue(host.transcript().contains("message box None: 变更已完成，成功1条，失败2条。\r\n\nP2: 失败"));
        assertEquals(2, host.transcript().stream().filter(l -> l.startsWith("list billlistap refreshed")).count());
    }

    @Test
    public void turningAStageOffAsksBeforeItsActivitiesGo() {
        Host host = new Host().seed(DATA);
        FormView view = open(host, "A", "[]", "[]");
        host.play(view, "{operation: 'add_pro'}");
        // Ticking isstage shows the activity toolbar. Unticking it once an activity exists asks
        // first: No restores the tick, and Yes deletes the activities and locks parentprocessno.
        host.play(view, "{set: 'isstage', row: 0, value: true}");
        assertEquals(Boolean.TRUE, view.visible("advcontoolbarap2"));
        host.play(view, "{operation: 'add_active'}");
        host.play(view, "{set: 'isstage', row: 0, value: false}");
        answer(host, view, "No");
        assertEquals(Boolean.TRUE, view.getModel().getValue("isstage", 0));
        host.play(view, "{set: 'isstage', row: 0, value: false}");
        answer(host, view, "Yes");
        assertEquals(0, view.getModel().getEntryRowCount("activeentity"));
        assertEquals(Boolean.FALSE, view.enabled("parentprocessno[0]"));
    }

    @Test
    public void leavingSteppedQuantitiesAsksBeforeTheStagesGo() {
        Host host = new Host().seed(DATA);
        FormView view = open(host, "F", "[]", "['entryqtytype', 'stageentity']");
        host.play(view, "{operation: 'add_group'}");
        // Quantity type C shows the stage page. With jump level ticked, selecting the row narrows
        // the type combo to A and B. Switching to B while stages exist asks first: No keeps C, and
        // Yes clears the stages and hides the page.
        host.play(view, "{set: 'entryqtytype', row: 0, value: 'C'}");
        assertEquals(Boolean.TRUE, view.visible("groustageppage"));
        host.play(view, "{set: 'entryisjumplevel', row: 0, value: true}");
        host.play(view, "{select: 'groupentity', rows: [0]}");
        assertTrue(host.transcript().contains("combo entryqtytype items [A, B]"));
        host.play(view, "{operation: 'add_stage'}");
        host.play(view, "{set: 'entryqtytype', row: 0, value: 'B'}");
        answer(host, view, "No");
        assertEquals("C", view.getModel().getValue("entryqtytype", 0));
        host.play(view, "{set: 'entryqtytype', row: 0, value: 'B'}");
        answer(host, view, "Yes");
        assertEquals(0, view.getModel().getEntryRowCount("stageentity"));
        assertEquals(Boolean.FALSE, view.visible("groustageppage"));
    }
}
