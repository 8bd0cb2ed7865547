/*
 * Fills a confirmation dialog's grid from the data custom parameter, a JSON array with one row per
 * element. On donothing_ok it returns isOk true to the parent view and closes. If the parameter is
 * absent, the grid stays empty.
 */
package kd.pmc.pmts.formplugin.confirm;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 是否继续弹窗插件
 */
public class PmtsDeleteConfirmEdit extends AbstractFormPlugin {


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter paySettingShowParameter = this.getView().getFormShowParameter();
		JSONArray data = (JSONArray) paySettingShowParameter.getCustomParam("data");
		if (!Objects.isNull(data)){
			// Each element becomes a Map, and its five keys fill the row. A missing key leaves
			// that cell null.
			List<Map> dataList = data.toJavaList(Map.class);
			createTableData(dataList);
		}
	}

	private void createTableData(List<Map> dataList) {
		TableValueSetter vs = new TableValueSetter();
		// Fields are registered in the same order as the values in each addRow array, because
		// columns are matched by position.
		createTableSetter(vs);
		dataList.forEach(data -> {
			vs.addRow(new Object[]{
					data.get("tasktype"),
					data.get("number"),
					data.get("name"),
					data.get("taskentity"),
					data.get("taskentitytype")
			});
		});
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		// All rows are created in one batch in init mode, then the grid is refreshed once.
		model.beginInit();
		model.batchCreateNewEntryRow("entryentity",vs);
		model.endInit();
		this.getView().updateView("entryentity");
	}

	private void createTableSetter(TableValueSetter setter) {
		setter.addField("tasktype");
		setter.addField("number");
		setter.addField("name");
		setter.addField("taskentity");
		setter.addField("taskentitytype");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		switch (operateKey) {
			case "donothing_ok":
				donoting_okOp();
				break;
			default:
				break;
		}
	}

	private void donoting_okOp() {
		Map<String,Object> returnData = new HashMap<>(16);
		returnData.put("isOk",Boolean.TRUE);
		this.getView().returnDataToParent(returnData);
		this.getView().invokeOperation("close");
	}

}
