/*
 * Adds two operations to the formula assignment list. For "paramsconfig", beforeDoOperation
 * cancels the operation unless exactly one main organization is selected. afterDoOperation then
 * loads that organization's parameter record and opens it in a modal edit form. For
 * "showbatchlog", the primary keys of the selected rows are matched against batch log detail
 * entries, and the matching log ids are handed to a log list opened in a new tab.
 */
package kd.mmc.fmm.formplugin.programe;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.business.programe.ProgrameConfigBusness;

/**
 * 
 * @Description 产品配方分配列表插件
 */
public class ProgrameAssignConfigListPlugin extends AbstractListPlugin {

	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate opKey = (AbstractOperate) e.getSource();
        if ("paramsconfig".equals(opKey.getOperateKey())) {
        	List<Long> orgList = getSelectedMainOrgIds();
        	// Cancelling here stops the operation before afterDoOperation runs, so a selection of
        	// zero organizations or of several, such as two, never reaches the config form.
        	if (orgList.size() > 1 || orgList.isEmpty()) {
        		getView().showTipNotification(ResManager.loadKDString("只能按照单个组织维护参数设置。", "ProgrameAssignConfigListPlugin_0", "mmc-fmm-formplugin"));
        		e.setCancel(true);
        	}
        }
    }
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String opKey = e.getOperateKey();
		ProgrameConfigBusness business = new ProgrameConfigBusness();
		// 参数设置
		if ("paramsconfig".equals(opKey)) {
			List<Long> orgList = getSelectedMainOrgIds();
			// The selection is read again after the operation, so this guard repeats the check; an
			// empty list ends the handler without opening anything.
			if (orgList.isEmpty()) {
				return;
			}
			// 只能取第一个
			long orgId = orgList.get(0);
			DynamicObject configObj = business.getOrgParams(orgId);
			// When no parameter record is stored, the form gets a null id and isRate false, so it
			// opens with no existing record for that organization.
			Object configPkId = configObj == null ? null : configObj.getPkValue();
			boolean isRate = configObj == null ? false : configObj.getBoolean("israte");
            // The form receives this JSON as the custom parameter "data", holding the organization
            // id, the record id and the rate flag.
            JSONObject obj = new JSONObject();
            obj.put("orgId", orgId);
            obj.put("id", configPkId);
            obj.put("isRate", isRate);
            this.showConfigSetForm(obj, configPkId, "paramsconfig", "fmm_proparamsconfig");
        } else if ("showbatchlog".equals(opKey)) {
            this.buildBatchLogPage(e);
        }
	}
	
	/**
	 * 展示获取的参数
	 * @param obj
	 * @param pkId
	 * @param opType
	 * @param formId
	 */
    private void showConfigSetForm(JSONObject obj, Object pkId, String opType, String formId) {
    	BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(formId);
        baseShowParameter.setCustomParam("data", obj);
        baseShowParameter.setShowTitle(true);
        OperationStatus operationStatus = OperationStatus.EDIT;
        baseShowParameter.setStatus(operationStatus);
        baseShowParameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        baseShowParameter.setPkId(pkId);
        // The callback key is the operation key, so the close event can be recognized by
        // "paramsconfig".
        CloseCallBack closeCallBack = new CloseCallBack(this, opType);
        baseShowParameter.setCloseCallBack(closeCallBack);
        StyleCss css = new StyleCss();
        // The modal dialog always opens at a fixed inline size of 1080 by 300.
        css.setWidth("1080");
        css.setHeight("300");
        baseShowParameter.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(baseShowParameter);
    }
    
	private void buildBatchLogPage(AfterDoOperationEventArgs args) {
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Set<Long> batchBomLogs = new HashSet(16);
        // With no selected rows, no query runs and the log list still opens, carrying an empty id
        // set.
        if (selectedRows.isEmpty()) {
            this.showBatchLog(batchBomLogs);
            return;
        }
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // Finds every batch log whose detail entries reference any of the selected formula primary
        // keys.
        DataSet batchBomLogDataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), "fmm_programebatchlog", "id", new QFilter[]{new QFilter("logdetailentry.programeid", "in", primaryKeyValues)}, "id");
        // If no log matches, a tip is shown and no page opens.
        if (batchBomLogDataSet.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的产品配方没有进行变更。", "ProgrameAssignConfigListPlugin_1", "mmc-fmm-formplugin"));
            batchBomLogDataSet.close();
            return;
        }
        // Collecting into a set keeps each log id only once, even when it matches several selected
        // formulas.
        while(batchBomLogDataSet.hasNext()) {
            Row row = batchBomLogDataSet.next();
            Long logPk = row.getLong("id");
            batchBomLogs.add(logPk);
        }
        batchBomLogDataSet.close();
        this.showBatchLog(batchBomLogs);
    }

    private void showBatchLog(Set<Long> batchBomLogs) {
        ListShowParameter showParameter = new ListShowParameter();
        Map<String, Object> params = new HashMap(1);
        // The ids travel as the custom parameter "batchbomlogs", and the log list opens as a new
        // main tab page.
        params.put("batchbomlogs", batchBomLogs);
        showParameter.setCustomParams(params);
        showParameter.setBillFormId("fmm_programebatchlog");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

}
