/*
 * Drives the list of batch-change log records. afterCreateNewData narrows the list to the ids
 * handed in as batchbomlogs. billListHyperLinkClick replaces the default link behaviour and opens
 * either the model referenced by a log entry, in edit mode, or the log's detail form, in view
 * mode. Both go through showForm, which passes the record id as a string pkId custom parameter and
 * opens the form modally.
 */
package kd.mmc.fmm.formplugin.programe.batchmodify;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProgrameLogListPlugin extends AbstractListPlugin {

    private static final String FMM_PROGRAME = "fmm_programe";
    private static final String FMM_PROGRAMEBATCHLOG = "fmm_programebatchlog";
    /**
     * Field name of the model number column as reported by a link click; the switch below compares
     * against this exact spelling.
     */
    private static final String Programe_NUMBER = "programeumber";
    private static final String SHOWCONTENT = "showcontent";

    private static final String FMM_BATCHLOGDETAIL = "fmm_batchlogdetail";

    private static final String PKID = "pkId";
    private static final String BILLLISTID = "billlistap";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object batchbomlogs = customParams.get("batchbomlogs");

        Set<Object> collect = new HashSet<>(8);
        // Only a JSONArray is used; anything else, or an empty array, adds no filter to the list.
        if(batchbomlogs instanceof JSONArray) {
            collect = ((JSONArray) batchbomlogs)
                    .stream().collect(Collectors.toSet());
        }
        if(!collect.isEmpty()) {
            BillList billList = this.getControl(BILLLISTID);
            // Collecting into a set drops duplicate ids before the in filter is built.
            billList.setFilter(new QFilter("id", "in", collect));
            billList.refresh();
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        if(currentRow == null)
            return;
        Object primaryKeyValue = currentRow.getPrimaryKeyValue();
        Object entryPrimaryKeyValue = currentRow.getEntryPrimaryKeyValue();
        // -1 marks a missing or non-Long key, and the link helpers treat a negative id as nothing
        // to open.
        Long pkId = -1L;
        Long entryPkId = -1L;
        if(primaryKeyValue instanceof Long){
            pkId = (Long)primaryKeyValue;
        }
        if(entryPrimaryKeyValue instanceof Long){
            entryPkId = (Long)entryPrimaryKeyValue;
        }
        String eventName = hyperLinkClickEvent.getFieldName();

        int rowIndex = hyperLinkClickEvent.getRowIndex();

        // 取消默认超链接处理
        args.setCancel(true);
        boolean flag = true;
        // Only the two handled fields do anything; clicks on any other linked field are cancelled
        // above and then ignored.
        switch (eventName) {
            case Programe_NUMBER:
                // 型号编码打开型号详情
                QFilter qfFilter = new QFilter("logdetailentry.id", "=", entryPkId);
                DynamicObject queryOne = QueryServiceHelper.queryOne(FMM_PROGRAMEBATCHLOG, "logdetailentry.programeid", new QFilter[]{qfFilter});
                Object bomPKObj = queryOne == null ? null : queryOne.get("logdetailentry.programeid");
                Long bomId = -1L;
                if(bomPKObj instanceof  Long){
                    bomId = (Long)bomPKObj;
                }
                flag = linkBom(rowIndex, bomId);
                break;
            case SHOWCONTENT:
                // 内容
                flag = linkContent(pkId);
                // Only the content link shows a tip when nothing opened; a failed model link stays
                // silent.
                if (!flag)
                    getView().showTipNotification(
                            ResManager.loadKDString("选择的BOM不存在。", "BatchMFTBomLogListPlugin_0", "mmc-pdm-formplugin", new Object[0]));

                break;
        }
    }

    private boolean linkContent(Long pkId){
        if (pkId < 0)
            return false;
        return showForm(FMM_BATCHLOGDETAIL, pkId, ShowType.Modal, OperationStatus.VIEW);
    }

    /**
     * The page id is the form id followed by the record id, for example fmm_batchlogdetail and 123
     * give fmm_batchlogdetail123, so each record gets its own page.
     */
    private boolean showForm(String formId, Long pkId, ShowType showType, OperationStatus status) {
        if (StringUtils.isEmpty(formId) || pkId < 0)
            return false;

        // 组装表单打开参数
        Map<String, Object> para = new HashMap<>();
        para.put("formId", formId);
        // Passed as a String, which ProgrameLogDetailEditPlugin accepts when it reads pkId.
        para.put(PKID, String.valueOf(pkId));

        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.setPageId(formId + String.valueOf(pkId));
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setStatus(status);
        this.getView().showForm(showParameter);
        return true;
    }

    /**
     * 以编辑状态打开选中项对应的型号
     * @param rowIndex
     * @param clickBomID
     * @return 是否已打开
     */
    private boolean linkBom(int rowIndex, Long clickBomID){
        // rowIndex is only checked for being non-negative and is not otherwise used.
        if (rowIndex < 0 || clickBomID < 0)
            return false;
        // 型号存在时以编辑状态打开
        QFilter qFilterNo = new QFilter("id", "=", clickBomID);
        // The model must still exist in fmm_programe; if it is gone, false is returned and no tip
        // is shown.
        boolean exists = QueryServiceHelper.exists(FMM_PROGRAME, new QFilter[]{qFilterNo});

        if (!exists){

            return false;
        }

        DynamicObject bomDO = QueryServiceHelper.queryOne(FMM_PROGRAME, "id", new QFilter[]{qFilterNo});

        Object bomObj = bomDO.get("id");

        // The form opens only when the reloaded id is a Long; otherwise the link does nothing.
        if(bomObj instanceof  Long){
            return  showForm(FMM_PROGRAME, clickBomID, ShowType.Modal, OperationStatus.EDIT);
        }

        return false;
    }
}
