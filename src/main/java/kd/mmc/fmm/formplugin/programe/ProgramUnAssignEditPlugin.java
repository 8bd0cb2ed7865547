/*
 * Runs the cancel-allocation form, which lets a user cancel part or all of the assigned quantity,
 * fixed scrap rate or output ratio of material rows and their stage rows. Rows arrive as JSON in
 * the "data" custom parameter and are loaded when the form is created. After binding, each row's
 * editable fields are set from the "isproRate" flag and the row's product type. Stage-grid clicks
 * store the selected stage indexes in the page cache, keyed by the material row id. The "ok"
 * operation reads that cache to validate; tab switches read it to restore selections.
 */
package kd.mmc.fmm.formplugin.programe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.fmm.business.programe.ProgramAssignBusiness;

/**
 * 
 * 取消分配界面插件
 */
public class ProgramUnAssignEditPlugin extends AbstractFormPlugin implements RowClickEventListener,TabSelectListener{

	/**
	 * Listens for row clicks on both grids and for tab changes. If stage-grid clicks are not
	 * captured, the page cache never gets stage selections, and stageQtyVal then skips every stage
	 * check.
	 */
	@Override
	public void registerListener(EventObject e) {
		EntryGrid groupGrid =  this.getView().getControl("groupentity");//切换展示分录的状态
		groupGrid.addRowClickListener(this);
		EntryGrid stageGrid =  this.getView().getControl("stageentity");//切换展示分录的状态
		stageGrid.addRowClickListener(this);
		
		Tab tabap=getView().getControl("tabap");
		tabap.addTabSelectListener(this);
	}
	
	@Override
    public void afterBindData(EventObject e){
		super.afterBindData(e);
		IDataModel dm = this.getModel ();
		// Both "isproRate" here and the product type below decide which cancel field a row uses;
		// stageQtyVal applies the same rule when it checks rows.
		boolean isproRate = isProRate();
		if(!isproRate) {
			this.getView().setVisible(false, new String[]{"cancerprorate"});
			this.getView().setVisible(false, new String[]{"assignentryprorate"});
		}
		DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");
		for(int i=0;i<groupEntryCol.size();i++) {
			DynamicObject groupObj = groupEntryCol.get(i);
			String prodType = groupObj.getString("prodtype");
			
			// Rows of type A or B under the output-ratio mode may only edit the cancel output
			// ratio. All other rows edit the cancel quantity and the cancel fixed scrap rate
			// instead.
			if(isproRate&&("A".equals(prodType)||"B".equals(prodType))) {
				this.getView().setEnable(true, i, new String[]{"cancerprorate"});
				this.getView().setEnable(false, i, new String[]{"cancernum"});
				this.getView().setEnable(false, i, new String[]{"assignfixscrap"});
			}else {
				this.getView().setEnable(false, i, new String[]{"cancerprorate"});
				this.getView().setEnable(true, i, new String[]{"cancernum"});
				this.getView().setEnable(true, i, new String[]{"assignfixscrap"});
			}
		}
	}
	
	
	/**
	 * Returns false when the "data" parameter is absent. A missing or unconvertible "isproRate"
	 * value ends in the catch block and also gives false, so the non-ratio layout is the default.
	 */
	private boolean isProRate() {
		boolean isproRate = false;
		JSONObject dataObj = (JSONObject)this.getView().getFormShowParameter().getCustomParam("data");
		if(dataObj != null) {
			try {
				 isproRate = dataObj.getBoolean("isproRate");
			}catch(Exception e) {
				isproRate = false;
			}
			
		}
		return isproRate;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		JSONObject dataObj = (JSONObject)this.getView().getFormShowParameter().getCustomParam("data");
		// Without the "data" parameter the form opens with empty entries.
		if(dataObj ==null) {
			return;
		}
		
		JSONArray groupArray = dataObj.getJSONArray("groupArray");
		loadGroupEntry(groupArray);
		this.getView().updateView();
	}
	
	
	/**
	 * 读取物料分录内容
	 * @param groupArray
	 */
	private void loadGroupEntry(JSONArray groupArray) {
		IDataModel dm = this.getModel ();
		int index = 0;

		if (null == groupArray || groupArray.isEmpty() ) {
			return;
		}
		
		for (int i = 0;i < groupArray.size();i++) {
			
			// Only the insert position is derived from this value; every field below is written at
			// the row index that appendEntryRow returns.
			index += i;
			JSONObject data=(JSONObject)groupArray.get(i);
			
			int[] row = dm.appendEntryRow("groupentity", index, 1);
			int currentIndex = row[0];
			dm.setValue("groupseq", data.get("seq"), currentIndex);
			dm.setValue("groupentity.id", data.get("id"), currentIndex);
			dm.setValue("prodtype", data.get("prodtype"), currentIndex);
			dm.setValue("entrymaterial", data.get("entrymaterial"), currentIndex);
			dm.setValue("entryunit", data.get("entryunit"), currentIndex);
			dm.setValue("entrydesc", data.get("entrydesc"), currentIndex);
			dm.setValue("entryversion", data.get("entryversion"), currentIndex);
			dm.setValue("entryauxproperty", data.get("entryauxproperty"), currentIndex);
			dm.setValue("entryqtytype", data.get("entryqtytype"), currentIndex);
			dm.setValue("qtynumerator", data.get("qtynumerator"), currentIndex);
			dm.setValue("qtydenominator", data.get("qtydenominator"), currentIndex);
			dm.setValue("entryisjumplevel", data.get("entryisjumplevel"), currentIndex);
			dm.setValue("groupid", data.get("groupid"), currentIndex);
			dm.setValue("assignrate", data.get("assignrate"), currentIndex);
			dm.setValue("assignentryprorate", data.get("assignentryprorate"), currentIndex);// 分配产出比
			
			// The cancel fields start equal to the assigned values, so an untouched row cancels
			// everything. Such a row passes qtyValidator, because equal values are neither greater
			// nor short of a full cancel.
			dm.setValue("cancernum", data.get("qtynumerator"), currentIndex);
			dm.setValue("assignfixscrap", data.get("assignrate"), currentIndex);
			dm.setValue("cancerprorate", data.get("assignentryprorate"), currentIndex);

			dm.setValue("groupstatgedesc", data.get("groupstatgedesc"), currentIndex);
			
			dm.setValue("pgroupid", data.get("pgroupid"), currentIndex);
			dm.setValue("groupentity.id", data.get("id"), currentIndex);
			dm.setValue("cgroupid", data.get("cgroupid"), currentIndex);
			
			dm.setValue("entryprono", data.get("entryprono"), currentIndex);//计划跟踪号
			dm.setValue("prodstage", data.get("prodstage"), currentIndex);//产品阶段
			dm.setValue("groupstatgedesc", data.get("groupstatgedesc"), currentIndex);
			
			dm.setValue("stage", data.get("stage"), currentIndex);
			
			
			// Stage rows are nested under their material row. They are loaded only when the JSON
			// carries a "stageentity" value, which is cast to JSONArray.
			Object stageObj = data.get("stageentity");
			if(stageObj !=null) {
				JSONArray stageArray = (JSONArray)data.get("stageentity");
				DynamicObject groupEntryObj = dm.getEntryRowEntity("groupentity", currentIndex);
				loadStageEntry(groupEntryObj , stageArray);				
			}
			
		}

	}
	
	/**
	 * 读取阶梯分录
	 * @param groupEntryObj
	 * @param stageArray
	 */
	private void loadStageEntry (DynamicObject groupEntryObj,JSONArray stageArray) {
		
		// Nothing is added for a missing row, a null stage array or an empty stage array.
		if(groupEntryObj == null ||stageArray == null || stageArray.isEmpty() ) {
			return;
		}
		DynamicObjectCollection stageEntryCol = groupEntryObj.getDynamicObjectCollection("stageentity");
		
		for (int i = 0;i < stageArray.size();i++) {
			JSONObject data=(JSONObject)stageArray.get(i);
			
			DynamicObject stageEntryObj = stageEntryCol.addNew();
			stageEntryObj.set("batchstartqty", data.get("batchstartqty"));
			stageEntryObj.set("batchendqty", data.get("batchendqty"));
			stageEntryObj.set("isstagefix", data.get("isstagefix"));
			stageEntryObj.set("assignedstagenumerator", data.get("assignedstagenumerator"));
			stageEntryObj.set("assginedstagedenominator", data.get("assginedstagedenominator"));
			// Each unassign quantity and unassign fixed scrap starts at the full assigned value.
			// stageQtyVal later compares these pairs, so by default a stage row cancels its whole
			// allocation.
			stageEntryObj.set("unassignqty", data.get("assignedstagenumerator"));
			stageEntryObj.set("assginedstagefixscrap", data.get("assginedstagefixscrap"));
			stageEntryObj.set("unassginfixscrap", data.get("assginedstagefixscrap"));
			stageEntryObj.set("id", data.get("id"));
			stageEntryObj.set("stagesourceid", data.get("stagesourceid"));
			
		}	
		// The stage rows were added directly to the row's data entity, not through setValue.
		// Refreshing the model cache and the view makes them visible.
		this.getModel ().updateCache();
		this.getView ().updateView();
	}
	
	/**
	 * Material-grid clicks pass the clicked row, the user and the view to the business class,
	 * which checks child materials along with the clicked row. Stage-grid clicks save the current
	 * stage selection.
	 */
	@Override
	public void entryRowClick(RowClickEvent e) {
		//多选
		IFormView fv = this.getView ();
		IDataModel dm = this.getModel ();
		EntryGrid entryGrid = (EntryGrid) e.getSource();
		String entryName = entryGrid.getEntryKey();
		
		RequestContext rc = RequestContext.get();
		long userId = rc.getCurrUserId();
		int index = e.getRow();
		
		ProgramAssignBusiness business = new ProgramAssignBusiness();
		if("groupentity".equals(entryName)) {//物料
			
			int[] indexArray = entryGrid.getSelectRows();
			// The linked check is skipped when row 0 is reported and no rows are selected.
			if(index == 0 && indexArray.length == 0) {
				return;
			}
			
			business.setChildGroupChecked(entryGrid,userId,index,fv,dm);//联动勾选子物料
		}else if("stageentity".equals(entryName)) {//阶梯
			
			setStageEntryDataToCatch();	
			
		}
		
	}
		
	/**
	 * 把分录对应的阶梯信息存到缓存中
	 */
	private void setStageEntryDataToCatch () {
		IFormView fv = this.getView ();
		IDataModel dm = this.getModel ();
		ProgramAssignBusiness business = new ProgramAssignBusiness();
		
		EntryGrid stageEntryGrid = this.getView().getControl("stageentity");
		int[] indexArray = stageEntryGrid.getSelectRows();
		int groupIndex =  dm.getEntryCurrentRowIndex("groupentity");
		DynamicObject groupObj = dm.getEntryRowEntity("groupentity", groupIndex);
		String groupId = groupObj.getString("id");
	
		IPageCache pageCatch = fv.getPageCache();
		
		// The whole cache map is read, this row's entry is replaced and the map is written back,
		// so selections saved for other material rows are kept.
		Map<String,String> stageSelectedData = pageCatch.getAll();
		if(stageSelectedData == null) {
			stageSelectedData = new HashMap<>(64);
		}
		String indexArrayStr = business.intArrayToString(indexArray);
		stageSelectedData.put(groupId, indexArrayStr);
		pageCatch.put(stageSelectedData);
		
	}
	
	
	/**
	 * After a successful "ok", the business class handles the selected entries under
	 * "pro_unassign". The form closes only when that call returns true; otherwise it stays open.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		IFormView fv = this.getView ();
		IDataModel dm = this.getModel ();
		
		FormOperate operate = (FormOperate)e.getSource();
		String opKey = operate.getOperateKey();
		if("ok".equals(opKey)) {
			ProgramAssignBusiness business = new ProgramAssignBusiness();
			boolean isSelectedRow = business.getSelectEntry(fv, dm,"pro_unassign");
			if(isSelectedRow) {
				this.getView().close();
				return;
			}
		}
		
	}
	
	/**
	 * Both validators always run. Each failure cancels the operation and shows its own tip, so the
	 * user can see two notifications at once.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args ) {
		super.beforeDoOperation(args);
		
		FormOperate operate = (FormOperate)args.getSource();
		String opKey = operate.getOperateKey();
		IDataModel dm = this.getModel ();
		if("ok".equals(opKey)) {
			String errorMsg = qtyValidator();
			if(errorMsg != null && !"".equals(errorMsg)) {
				args.setCancel(true);
				this.getView().showTipNotification(errorMsg);
			}
			String stageErrorMsg = stageQtyVal();
			if(stageErrorMsg != null && !"".equals(stageErrorMsg)) {
				args.setCancel(true);
				this.getView().showTipNotification(stageErrorMsg);
			}
		}
	}
	
	/**
	 * 物料用量校验
	 * 取消分配时 取消分配数量不能大于 分配数量，
	 * 取消分配固定损耗率不能大于分配的固定损耗率
	 * 当取消分配数量全部取消时，才进行固定损耗率的取消
	 */
	private String qtyValidator() { 
		// Checks only the selected material rows; every message is numbered with the row index
		// plus one and separated from the previous one by a line break.
		IFormView fv = this.getView ();
		IDataModel dm = this.getModel ();
		EntryGrid groupGrid =  this.getView().getControl("groupentity");
		int[] groupRows = groupGrid.getSelectRows();
		StringBuilder errorMsg = new StringBuilder();
		
		DynamicObjectCollection entryCol = dm.getEntryEntity("groupentity");
		for(int index : groupRows) {
			DynamicObject entryObj = entryCol.get(index);
			BigDecimal qtynumerator = entryObj.getBigDecimal("qtynumerator");//用量/分子
			BigDecimal assignProRate = entryObj.getBigDecimal("assignentryprorate");//分配产出比
			
			BigDecimal cancernum = entryObj.getBigDecimal("cancernum");//取消数量
			
			BigDecimal assignrate = entryObj.getBigDecimal("assignrate");//分配固定损耗率
			BigDecimal assignfixscrap = entryObj.getBigDecimal("assignfixscrap");//取消分配固定损耗率
			
			BigDecimal cancerprorate = entryObj.getBigDecimal("cancerprorate");//取消产出比
			
			// Example: an assigned quantity of 10 with a cancel quantity of 12 gives the "greater
			// than assigned" message for this row.
			if(qtynumerator.compareTo(cancernum)<0) {
				
				if(errorMsg.length() > 0) {
					errorMsg.append("\n");
				}
				String msg = String.format(ResManager.loadKDString("第“%1$s”行取消数量不能大于分配数量。","ProgramUnAssignEditPlugin_1", "mmc-fmm-formplugin", new Object[0]), index+1);
				errorMsg.append(msg);
				
			}
			
			if(assignProRate.compareTo(cancerprorate)<0) {
				
				if(errorMsg.length() > 0) {
					errorMsg.append("\n");
				}
				String msg = String.format(ResManager.loadKDString("第“%1$s”行取消产出比不能大于分配产出比。","ProgramUnAssignEditPlugin_10", "mmc-fmm-formplugin", new Object[0]), index+1);
				errorMsg.append(msg);
				
			}
			
			// The cancel fixed scrap rate may equal the assigned rate but must not exceed it.
			if(assignrate.compareTo(assignfixscrap)<0) {
				
				if(errorMsg.length() > 0) {
					errorMsg.append("\n");
				}
				String msg = String.format(ResManager.loadKDString("第“%1$s”行取消分配固定损耗率不能大于分配固定损耗率。","ProgramUnAssignEditPlugin_2", "mmc-fmm-formplugin", new Object[0]), index+1);
				errorMsg.append(msg);
				
			}
			
			// A full quantity cancel also requires the full fixed scrap to be cancelled. Example:
			// quantity 10 with cancel 10, assigned rate 0.05 and cancel rate 0.02 is rejected.
			if(qtynumerator.compareTo(cancernum) == 0) {
				
				if(assignfixscrap.compareTo(assignrate)<0) {
							
					if(errorMsg.length() > 0) {
						errorMsg.append("\n");
					}
					String msg = String.format(ResManager.loadKDString("第“%1$s”行用量已全部取消， 已分配固定损耗率也需全部取消。","ProgramUnAssignEditPlugin_3", "mmc-fmm-formplugin", new Object[0]), index+1);
					errorMsg.append(msg);
							
				}
						
			}
		}
		return errorMsg.toString();
	}
	
	/**
	 * Runs stage checks on the selected material rows, using the stage indexes saved in the page
	 * cache under each row's "id".
	 */
	public String stageQtyVal() {

		boolean isproRate = isProRate();
		StringBuilder errorMsg = new StringBuilder();
		ProgramAssignBusiness business = new ProgramAssignBusiness();
		Map<String,String> catchMap = this.getView().getPageCache().getAll();
		DynamicObjectCollection groupCol = this.getModel().getEntryEntity("groupentity");
		EntryGrid grid = (EntryGrid)this.getView().getControl("groupentity");
		int[] selectIndex = grid.getSelectRows();
		
		for(int i : selectIndex) {
			DynamicObject groupObj = groupCol.get(i);
			BigDecimal cancernum = groupObj.getBigDecimal("cancernum");
			
			BigDecimal cancerprorate = groupObj.getBigDecimal("cancerprorate");
			String prodType = groupObj.getString("prodtype");
			String stageEntryId = groupObj.getString("id");
			String seqStr = catchMap.get(stageEntryId);
			// A row has something to cancel when its active cancel field is above zero (the output
			// ratio for type A or B in ratio mode, the quantity otherwise) or when stage rows were
			// selected for it. If neither holds, the row is reported.
			if(isproRate&&("A".equals(prodType)||"B".equals(prodType))) {
				if(cancerprorate.compareTo(BigDecimal.ZERO)<=0) {
					if(seqStr == null || "".equals(seqStr)) {
						if(errorMsg.length() > 0) {
							errorMsg.append("\n");
						}
						String msg = String.format(ResManager.loadKDString("第“%1$s”行不存在需要取消分配的物料数据或阶梯数据，请修改。","ProgramUnAssignEditPlugin_6", "mmc-fmm-formplugin", new Object[0]), i+1);
						errorMsg.append(msg);
					}
				}
			}else {
				if(cancernum.compareTo(BigDecimal.ZERO)<=0) {
					if(seqStr == null || "".equals(seqStr)) {
						if(errorMsg.length() > 0) {
							errorMsg.append("\n");
						}
						String msg = String.format(ResManager.loadKDString("第“%1$s”行不存在需要取消分配的物料数据或阶梯数据，请修改。","ProgramUnAssignEditPlugin_6", "mmc-fmm-formplugin", new Object[0]), i+1);
						errorMsg.append(msg);
					}
				}
			}
			
			
			
			// Rows with no saved stage selection have no stage rows to check.
			if(seqStr == null || "".equals(seqStr)) {
				continue;
			}
			
			
			
			DynamicObjectCollection stageEntryCol = groupObj.getDynamicObjectCollection("stageentity");
			int[] stageIndexArray = business.stringToArray(seqStr);
			
			for(int index : stageIndexArray) {
				DynamicObject stageEntry = stageEntryCol.get(index);
				BigDecimal assignQty = stageEntry.getBigDecimal("unassignqty");//取消分配数量
				BigDecimal assignFixRate = stageEntry.getBigDecimal("unassginfixscrap");//取消分配固定损耗率
				BigDecimal toBeAssignQty = stageEntry.getBigDecimal("assignedstagenumerator");//要被取消分配的数量
				BigDecimal ToBeAssignFixRate = stageEntry.getBigDecimal("assginedstagefixscrap");
				
				// The unassign quantity must be above zero and at most the assigned quantity.
				// Example: assigned 5 with unassign 6, or unassign 0, produces this message.
				if((assignQty.compareTo(BigDecimal.ZERO) <= 0) || assignQty.compareTo(toBeAssignQty) > 0) {
					if(errorMsg.length() > 0) {
						errorMsg.append("\n");
					}
					String msg = String.format(ResManager.loadKDString("第“%1$s”行物料对应第“%2$s”阶梯信息，取消分配数量必须大于0且少于分配数量。", "ProgramUnAssignEditPlugin_4", "mmc-fmm-formplugin", new Object[0]), i+1, index+1);
					errorMsg.append(msg);
				}
				
				// Zero is allowed here, unlike the quantity check; only a negative rate or a rate
				// above the assigned rate is rejected.
				if((assignFixRate.compareTo(BigDecimal.ZERO) < 0) || assignFixRate.compareTo(ToBeAssignFixRate) > 0) {
					if(errorMsg.length() > 0) {
						errorMsg.append("\n");
					}
					String msg = String.format(ResManager.loadKDString("第“%1$s”行物料对应第“%2$s”阶梯信息，取消分配固定损耗率必须少于分配固定损耗率。", "ProgramUnAssignEditPlugin_5", "mmc-fmm-formplugin", new Object[0]), i+1, index+1);
					errorMsg.append(msg);
				}
				
				// Cancelling the whole stage quantity requires cancelling the whole stage fixed
				// scrap as well. Example: assigned 5 with unassign 5, and a fixed scrap of 0.03
				// with unassign 0.01, is rejected.
				if(assignQty.compareTo(toBeAssignQty) == 0) {
					if(assignFixRate.compareTo(ToBeAssignFixRate) < 0) {
						if(errorMsg.length() > 0) {
							errorMsg.append("\n");
						}
						String msg = String.format(ResManager.loadKDString("第“%1$s”行物料对应第“%2$s”阶梯信息，分配用量已经全部取消，分配固定损耗率也需全部取消。", "ProgramUnAssignEditPlugin_7", "mmc-fmm-formplugin", new Object[0]), i+1, index+1);
						errorMsg.append(msg);
					}
					
				}
			}
			
			
		}
		
		return errorMsg.toString();
		
	}
	
	
	
	/**
	 * Opening the stage tab needs a current material row whose quantity type is "C". Any other
	 * type sends the user back to the material tab with a tip. For a "C" row, the stage rows saved
	 * for it are selected again.
	 */
	public void tabSelected(TabSelectEvent e) {
		String tabPageKey= e.getTabKey();
		
		ProgramAssignBusiness business = new ProgramAssignBusiness();
		IFormView fv = this.getView ();
		IDataModel dm = this.getModel ();
		EntryGrid stageEntryGrid = this.getView().getControl("stageentity");
	
		
		if("grouptabpageap".equals(tabPageKey)) {
			
		}else {
			if("stagetabpageap".equals(tabPageKey)) {
		
				IPageCache pageCatch = fv.getPageCache();
					
				Map<String,String> stageSelectedData = pageCatch.getAll();
				int groupIndex = dm.getEntryCurrentRowIndex("groupentity");
				// Index -1 means no material row is current, so there is no row whose stages could
				// be shown.
				if(groupIndex == -1) {
					fv.showTipNotification(ResManager.loadKDString("请选择一行物料数据。","ProgramUnAssignEditPlugin_8", "mmc-fmm-formplugin", new Object[0]));
					return;
				}
				
				DynamicObject groupObj = dm.getEntryRowEntity("groupentity", groupIndex);

				if(groupObj == null) {
					return;
				}
				String qtyType = groupObj==null?"":groupObj.getString("entryqtytype");
				if(!"C".equals(qtyType)) {
					Tab matTab = (Tab)this.getView().getControl("tabap");
					matTab.activeTab("grouptabpageap");
					fv.showTipNotification(String.format(ResManager.loadKDString("第“%s”行物料，用量类型不为“阶梯”，不能设置阶梯用量。","ProgramUnAssignEditPlugin_9", "mmc-fmm-formplugin", new Object[0]), groupIndex+1));
					return;
				}else {
					if(stageSelectedData == null) {
						return;
					}
					if(groupIndex == -1) {
						return;
					}
					String groupId = groupObj.getString("id");
					String indexArrayStr = stageSelectedData.get(groupId);
					// The first restored stage row also becomes the focused row.
					int[] stageIndexArray = business.stringToArray(indexArrayStr);
					if(stageIndexArray != null && stageIndexArray.length > 0) {
						stageEntryGrid.selectRows(stageIndexArray, stageIndexArray[0]);
					}
					
				}
			}
		}
		
	}
}
