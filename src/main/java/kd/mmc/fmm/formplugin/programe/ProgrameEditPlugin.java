package kd.mmc.fmm.formplugin.programe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bd.sbd.business.pdm.service.MFTBomValidateBusiness;
import kd.bd.sbd.utils.pdm.mftbom.ControlUtil;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.business.programe.ProcessNoBusiness;
import kd.mmc.fmm.business.programe.ProgramAutoAssignUtils;
import kd.mmc.fmm.business.programe.ProgramBusiness;
import kd.mmc.fmm.business.query.helper.BomQueryHelper;
import kd.mmc.fmm.common.util.CaptionUtils;
import kd.mmc.fmm.common.util.ConvertUtils;
import kd.mmc.fmm.common.util.FmmProgrameHelper;
import kd.mmc.fmm.common.util.MMCUtils;
import kd.mmc.fmm.common.util.ProgrameVersionUtils;

/**
 * 
 * 描述： 配方维护单据插件
 *
 */
public class ProgrameEditPlugin extends AbstractFormPlugin
	implements BeforeF7SelectListener, HyperLinkClickListener, IDataModelListener, RowClickEventListener, TabSelectListener{
    /**
     * Used only for warn-level traces of the BOM row key sets built by beginCacheIndex,
     * filterIndex and transferIdToSeq.
     */
    private static final Log log = LogFactory.getLog(ProgrameEditPlugin.class);
  /**
   * Toolbar of the activity entry; setActiveToolBarVisible shows it only while the selected
   * process row is a stage process.
   */
  private static final String ENTRY_ACTIVE_TOOLBAR = "advcontoolbarap2";
  /**
   * Base-data fields of a component row whose primary keys, or 0 when empty, start the row key
   * built by getKey; each value is followed by "-". The order must line up position for position
   * with KEY_LOAD_FIELDS, or keys from BOM load JSON will never match keys from model rows.
   */
  private static final String[] KEY_DYOBJ_FIELDS = { "entrymaterial", "entryversion", 
		                "entryunit", "entryauxproperty", "childbom", "entryowner"};
	/**
	 * Plain fields appended after KEY_DYOBJ_FIELDS in getKey, so the key ends with the BOM entry
	 * id and the replacement priority.
	 */
	private static final String[] KEY_COMMON_FIELDS = { "bomentryid", "reppriority"};
	/**
	 * Names of the same eight values as they appear in the JSON returned by
	 * ProgramBusiness.loadBom. For example, material 100, no version, unit 7, no auxiliary
	 * property, no child BOM, no owner, BOM entry 55 and priority 1 give "100-0-7-0-0-0-55-1-"
	 * from both getLoadKeys and getKey, which is how filterIndex finds the rows that a previous
	 * load created.
	 */
	private static final String[] KEY_LOAD_FIELDS = { "entrymaterialId", "entryversion", 
        "entryunit", "entryauxproperty", "id", "entryowner", "entry_Id", "reppriority"};

	/**
	 * Adds this plugin as the pre-lookup listener for every base-data field whose list
	 * beforeF7Select narrows. Each lookup control is null-checked, so a form layout without that
	 * field still opens. The two grids and the tab are used without a check, so those controls
	 * must exist on the form.
	 */
	@Override
	public void registerListener(final EventObject pEvent) {
		// 版本字段F7事件
		BasedataEdit verEdit = this.getControl("version");
		if(verEdit != null){
			verEdit.addBeforeF7SelectListener(this);
		}
		
		// 生产线字段F7事件
		BasedataEdit routeEdit = this.getControl("proroute");
		if(routeEdit != null){
			routeEdit.addBeforeF7SelectListener(this);
		}
		
		// BOM字段F7事件
		BasedataEdit bomEdit = this.getControl("bom");
		if(bomEdit != null){
			bomEdit.addBeforeF7SelectListener(this);
		}
		
		// 组件编码字段F7事件
		BasedataEdit groupMatEdit = this.getControl("entrymaterial");
		if(groupMatEdit != null){
			groupMatEdit.addBeforeF7SelectListener(this);
		}
		
		// 组件版本字段F7事件
		BasedataEdit groupVerEdit = this.getControl("entryversion");
		if(groupVerEdit != null){
			groupVerEdit.addBeforeF7SelectListener(this);
		}		
		
		// 工序映射事件
		BasedataEdit prostageEdit = this.getControl("prostatge");
		if(prostageEdit != null){
			prostageEdit.addBeforeF7SelectListener(this);
		}

		// 默认领料仓位事件
		BasedataEdit locationEdit = this.getControl("entrylocation");
		if(locationEdit != null){
			locationEdit.addBeforeF7SelectListener(this);
		}		
		// 默认发料仓位事件
		BasedataEdit outLocationEdit = this.getControl("entryoutlocation");
		if(outLocationEdit != null){
			outLocationEdit.addBeforeF7SelectListener(this);
		}
		
		// 用量类型事件
		this.addClickListeners(new String[] {"entryqtytype"});

		// Both grids report row clicks to entryRowClick, which tells them apart by entry key.
		AbstractGrid proGrid = this.getView().getControl("entryentity");
		proGrid.addRowClickListener(this);
 		EntryGrid groupGrid = this.getView().getControl("groupentity");
		groupGrid.addRowClickListener(this);
		
		// 页签切换事件
		Tab groupTab = this.getView().getControl("tabap");
		// Opening the component tab re-derives the per-row enable states and the visibility of the
		// stage page in tabSelected.
		groupTab.addTabSelectListener(this);

		// A click on the parent process number opens the picker form in click(); its result comes
		// back through closedCallBack under parentProcessno.
		this.addClickListeners(new String[] { "parentprocessno" });
		
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
		IDataModel dm = this.getModel();
	}
	
	/**
	 * After binding, reapplies view state that the bound data does not carry: version lock,
	 * activity toolbar, per-row component locks and the visibility of the output-ratio columns.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		IDataModel dm = this.getModel();
		
		setVersionLock(getCreateOrg(), getMaterial());

		// With no selected process row this is -1, which isStage treats as not a stage, so the
		// activity toolbar starts hidden.
		int rowIndex = getSelectRowIndex();
		this.getView().setVisible(isStage(rowIndex), new String[] { ENTRY_ACTIVE_TOOLBAR });
		this.loadGroupData();

		setProRateEnable();
	}
	
	/**
	 * Output-ratio mode is decided per create org by ProgramBusiness.isProRate; loadGroupData,
	 * prodtype changes, assign and unassign all branch on it for product types A and B.
	 */
	private boolean isProRate(){
		IDataModel dm = this.getModel();
		DynamicObject createOrg = (DynamicObject)dm.getValue("createorg");
		ProgramBusiness business = new ProgramBusiness();
		return business.isProRate(createOrg);
	}
	
	/**
	 * Shows the head ratio and the three row ratio columns together, and makes the head ratio
	 * mandatory only in output-ratio mode; outside that mode all four are hidden and the head
	 * ratio is optional.
	 */
	private void setProRateEnable(){
		IFormView fv = this.getView();
		DecimalEdit proRateEdit = (DecimalEdit)fv.getControl("prorate");
		if(isProRate()){
			fv.setVisible(true, new String[]{"prorate"});
			fv.setVisible(true, new String[]{"entryprorate"});
			fv.setVisible(true, new String[]{"assignentryprorate"});
			fv.setVisible(true, new String[]{"unassignentryprorate"});
			proRateEdit.setMustInput(true);
		}else{
			fv.setVisible(false, new String[]{"prorate"});
			fv.setVisible(false, new String[]{"entryprorate"});
			fv.setVisible(false, new String[]{"assignentryprorate"});
			fv.setVisible(false, new String[]{"unassignentryprorate"});
			proRateEdit.setMustInput(false);
		}
	}

	public void setActiveToolBarVisible(int rowIndex) {
		this.getView().setVisible(isStage(rowIndex), new String[] { ENTRY_ACTIVE_TOOLBAR });
	}

	/**
	 * A negative index means no row is selected and returns false without touching the model.
	 */
	public boolean isStage(int rowIndex) {
		if (rowIndex >= 0) {
			DynamicObject proEntryObj = this.getModel().getEntryRowEntity("entryentity", rowIndex);
			return proEntryObj.getBoolean("isstage");
		}
		return false;
	}

	/**
	 * Only the first selected row counts; -1 signals an empty selection.
	 */
	public int getSelectRowIndex() {
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		return selectRows.length > 0 ? selectRows[0] : -1;
	}
	
	/**
	 * 
	 * 描述: 加载组成信息分录数据
	 */
	public void loadGroupData(){
		// Recomputes which cells of every component row are editable. It runs after bind, after
		// each BOM load and on tab switch, because rows rebuilt by the model lose these view
		// states. Later rules override earlier ones for the same cell, so the order of the blocks
		// below matters.
		IFormView fv = this.getView();
		DynamicObjectCollection groupEntryCol = this.getModel().getEntryEntity("groupentity");
		boolean isproRate = isProRate();
		for(int i = 0; i < groupEntryCol.size(); i++){
			DynamicObject groupEntryObj = groupEntryCol.get(i);
			String createType = groupEntryObj.getString("createtype");
			String proEntryId = groupEntryObj.getString("proentryid");
			String prodtype = groupEntryObj.getString("prodtype");
			String entryMatAttr = groupEntryObj.getString("entrymaterialattr");
			String proentryId = groupEntryObj.getString("proentryid");
			String entryQtyType = groupEntryObj.getString("entryqtytype");
			boolean isJumpLevel = groupEntryObj.getBoolean("entryisjumplevel");
			BigDecimal assignnumerator = groupEntryObj.getBigDecimal("assignnumerator");
			
			// Rows whose createtype is B or C cannot change product type, material or unit;
			// getLoadGroup treats any non-empty createtype other than A as BOM-loaded and refuses
			// to delete such rows.
			if("B".equals(createType) || "C".equals(createType)){
				fv.setEnable(false, i, new String[]{"prodtype"});
				fv.setEnable(false, i, new String[]{"entrymaterial"});
				fv.setEnable(false, i, new String[]{"entryunit"});
				
			}
			
			// When the owner type is an organisation the owner cell is locked, matching what
			// entryOwnerTypeChange does when the type is picked.
			if("bos_org".equals(groupEntryObj.getString("entryownertype"))){
				fv.setEnable(false, i, new String[] { "entryowner" });
			}

			// A non-empty proentryid marks an assigned row, one tied to a process row. Its scrap,
			// description, version and ratio come from the assignment and are locked. Numerator
			// and denominator are locked only while assignnumerator is non-zero.
			if(proEntryId != null && !"".equals(proEntryId)){
				fv.setEnable(false, i, new String[]{"fixscrap"});
				fv.setEnable(false, i, new String[]{"entrydesc"});
				fv.setEnable(false, i, new String[]{"entryversion"});
				if(BigDecimal.ZERO.compareTo(assignnumerator) != 0){
					fv.setEnable(false, i, new String[]{"entryqtydenominator"});
					fv.setEnable(false, i, new String[]{"entryqtynumerator"});
				}
				fv.setEnable(false, i, new String[]{"scraprate"});
				fv.setEnable(false, i, new String[]{"entryprorate"});
			}
			
			// Product type C locks material, version and auxiliary property but leaves the unit
			// editable. Every other type locks the unit, because the entrymaterial change handler
			// copies it from the material's base unit.
			if("C".equals(prodtype)){
				fv.setEnable(false, i, new String[]{"entrymaterial"});
				fv.setEnable(false, i, new String[]{"entryversion"});
				fv.setEnable(false, i, new String[]{"entryauxproperty"});
			}else{
				fv.setEnable(false, i, new String[]{"entryunit"});
			}
			// Same rule as the prodtype change handler: the row ratio is editable only in
			// output-ratio mode and for types A and B.
			if(isproRate && ("A".equals(prodtype) || "B".equals(prodtype))){
				fv.setEnable(true, i, new String[]{"entryprorate"});
			}else{
				fv.setEnable(false, i, new String[]{"entryprorate"});
			}
			// Jump level is allowed unless the material attribute is 10020 (rejected as a virtual
			// part when picked as product material) or 10040, or the product or quantity type is
			// C. setJumpLevelEnable on the next call repeats this and also disables it for
			// assigned rows, so its result is the one that stays.
			if(!"10020".equals(entryMatAttr) && !"10040".equals(entryMatAttr) 
					&& !"C".equals(prodtype) && !"C".equals(entryQtyType)){
				fv.setEnable(true, i, new String[]{"entryisjumplevel"});
			}else{
				fv.setEnable(false, i, new String[]{"entryisjumplevel"});
			}
			setJumpLevelEnable(groupEntryObj,i);
			
			// Quantity type is locked for assigned rows, jump-level rows and types A and B; for
			// all other rows it stays editable.
			if((proentryId != null && !"".equals(proentryId)) || isJumpLevel 
					|| "A".equals(prodtype) || "B".equals(prodtype)){
				fv.setEnable(false, i, new String[] { "entryqtytype" });
			}else{
				fv.setEnable(true, i, new String[] { "entryqtytype" });
			}
			
			DynamicObject entryMatObj = groupEntryObj.getDynamicObject("entrymaterial");
			DynamicObject childBom = groupEntryObj.getDynamicObject("childbom");

			// Auxiliary property rules use the child BOM's create org when the row has one;
			// otherwise they use the head create org.
			DynamicObject createOrgObj = (DynamicObject)this.getModel().getValue("createorg");
			if(childBom != null){
				createOrgObj = (DynamicObject)childBom.get("createorg");
			}
			
			// isResetVal is false so auxiliary values already on loaded rows survive the rule
			// refresh.
			setEntryAuxp(entryMatObj, createOrgObj, false, i);
		}
	}
	
	@Override
	public void beforeClick(BeforeClickEvent e) {
		super.beforeClick(e);
	}
	
	/**
	 * 
	 * 描述： 菜单按钮操作
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		ProgramBusiness business = new ProgramBusiness();
		IDataModel dm = this.getModel();
		// Refills the quantity type combo before use, because ProgramBusiness.getComboItems offers
		// a different item list for jump-level rows than for ordinary rows.
		if("entryqtytype".equals(itemKey)){
			int index = dm.getEntryCurrentRowIndex("groupentity");
			DynamicObject entryObj = dm.getEntryRowEntity("groupentity", index);
			boolean isJump = entryObj.getBoolean("entryisjumplevel");
			ComboEdit edit = this.getControl("entryqtytype");
			List<ComboItem> list = business.getComboItems(isJump);
			edit.setComboItems(list);
		}
	}
	
	/**
	 * Row clicks on either grid land here. A component row refreshes the stage page and the
	 * quantity type combo items for that row; a process row only updates the activity toolbar,
	 * since the opType entryRowClick never raises the stage-clearing confirmation.
	 */
	@Override
	public void entryRowClick(RowClickEvent e) {
		EntryGrid entryGrid = (EntryGrid) e.getSource();
		String entryName = entryGrid.getEntryKey();
		int index = e.getRow();
		IDataModel dm = this.getModel();
		ProgramBusiness business = new ProgramBusiness();

		if ("groupentity".equals(entryName)) {
			isShowStageEntry(index, "entryRowClick");
			DynamicObject entryObj = dm.getEntryRowEntity("groupentity", index);
			// isShowStageEntry has already hidden the stage page for a missing row, so returning
			// here only skips the combo refresh.
			if (entryObj == null) {
				return;
			}

			boolean isJump = (Boolean)entryObj.getBoolean("entryisjumplevel");
			ComboEdit edit = this.getControl("entryqtytype");
			List<ComboItem> list = business.getComboItems(isJump);
			edit.setComboItems(list);
		}
		if ("entryentity".equals(entryName)) {
			isActiveAddDataEnable(index, "entryRowClick");
		}
	}
	
	/**
	 * Runs after an assignment on the to-be-assigned row. It drops stage rows with nothing left to
	 * assign (assignstagenumerator at or below zero) that are not themselves copies of another
	 * stage row (empty or "0" stagesourceid). Rows are collected first and removed afterwards so
	 * the collection is not changed while it is being iterated.
	 */
	private void removeAssignedStageEntry(DynamicObject entryObj){
		if (entryObj == null) {
			return;
		}

		// 清除已分配分录
		DynamicObjectCollection stageEntryCol = entryObj.getDynamicObjectCollection("stageentity");
		DynamicObjectCollection col = new DynamicObjectCollection();
		for (DynamicObject stageObj : stageEntryCol) {
			BigDecimal assignQty = stageObj.getBigDecimal("assignstagenumerator");
			String sourceId = stageObj.getString("stagesourceid");
			if (assignQty.compareTo(BigDecimal.ZERO) <= 0 && (sourceId == null || "".equals(sourceId) || "0".equals(sourceId))) {
				col.add(stageObj);
			}
		}
		stageEntryCol.removeAll(col);
		// Pushes the changed collection into the model and view caches so the stage grid shows the
		// removal.
		this.getModel().updateEntryCache(stageEntryCol);
		this.getModel().updateCache();
		this.getView().updateView("stageentity");
	}

	/**
	 * Shows or hides the activity toolbar for the row. A confirmation is raised only when called
	 * from a property change and the row has just become non-stage. Its answer arrives in
	 * confirmCallBack as del_active, where No sets isstage back to true.
	 */
	private void isActiveAddDataEnable(int index, String opType) {
		if (index >= 0) {
			DynamicObject proEntryObj = this.getModel().getEntryRowEntity("entryentity", index);
			boolean isStage = proEntryObj.getBoolean("isstage");
			this.setActiveToolBarVisible(index);
			if (!isStage && "propertyChange".equals(opType)) {
				JSONObject json = new JSONObject();
				json.put("callBackId", "del_active");
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(json.toJSONString(), this);
				this.getView().showConfirm(ResManager.loadKDString("关闭阶段将清空对应工序活动明细数据，请确认是否继续。", "ProgrameEditPlugin_8", "mmc-fmm-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
			}
		} else {
			this.setActiveToolBarVisible(index);
		}
	}

	/**
	 * 
	 * 描述：阶梯用量时显示组成信息的阶梯用量分录
	 */
	private void isShowStageEntry(int index,String opType){
		// The stage page is shown only for quantity type C, the stepped-quantity type named in the
		// confirmation text. Assigned rows get a read-only stage grid and a hidden stage toolbar,
		// since their stage rows are produced by assignment.
		IDataModel dm = this.getModel();
		IFormView fv = this.getView();
		DynamicObject groupObj = dm.getEntryRowEntity("groupentity",index);
		// A missing row hides the stage page and skips the jump-level refresh.
		if(groupObj == null){
			fv.setVisible(false, new String[]{"groustageppage"});
			return;
		}
		setJumpLevelEnable(groupObj, index);
		String entryqtytype = groupObj.getString("entryqtytype");
		String proEntryId = groupObj.getString("proentryid");
		if("C".equals(entryqtytype)){
			fv.setVisible(true, new String[]{"groustageppage"});
			if(proEntryId != null && !"".equals(proEntryId)){
				fv.setEnable(false, new String[]{"stageentity"});
				fv.setVisible(false, new String[]{"advcontoolbarap11"});
			}else{
				fv.setEnable(true, new String[]{"stageentity"});
				fv.setVisible(true, new String[]{"advcontoolbarap11"});
			}
		}else{
			fv.setVisible(false, new String[]{"groustageppage"});
		}
	}
	
	/**
	 * Stricter than the jump-level rule in loadGroupData: besides the material attribute and C
	 * checks, an assigned row (non-empty proentryid) can never toggle jump level.
	 */
	private void setJumpLevelEnable(DynamicObject groupEntryObj, int index){
		IFormView fv = this.getView();
		String prodtype = groupEntryObj.getString("prodtype");
		String entryMatAttr = groupEntryObj.getString("entrymaterialattr");
		String entryQtyType = groupEntryObj.getString("entryqtytype");
		String proentryId = groupEntryObj.getString("proentryid");

		if(!"10020".equals(entryMatAttr) && !"10040".equals(entryMatAttr)
				&& !"C".equals(prodtype) && !"C".equals(entryQtyType) && (proentryId == null || "".equals(proentryId))){
			fv.setEnable(true, index, new String[]{"entryisjumplevel"});
		}else{
			fv.setEnable(false, index, new String[]{"entryisjumplevel"});
		}
	}
	
	/**
	 * Collects extra QFilters for the lookup being opened and appends them to its list filter.
	 * Lookups not named below open unfiltered. A branch that returns early when a needed header
	 * value is missing also leaves the lookup unfiltered.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		IDataModel dm = this.getModel();
		String proName = e.getProperty().getName();
		ListShowParameter showParams = (ListShowParameter)e.getFormShowParameter();
		ListFilterParameter listFilterParams = showParams.getListFilterParameter();
			
		List<QFilter> qFilterList = new ArrayList<QFilter>(16);
		ProgramBusiness business = new ProgramBusiness();
		// Head version lookup lists only versions of the head material whose type is C.
		if("version".equals(proName)){
			DynamicObject matObj = (DynamicObject)dm.getValue("material");
			if(matObj == null){
				return;
			}
			long matId = matObj.getLong("id");
			QFilter filter = new QFilter("material","=",matId);
			filter.and(new QFilter("type","=","C"));
			qFilterList.add(filter);
		}else if("bom".equals(proName)){
			DynamicObject org = getCreateOrg();
			DynamicObject material = getMaterial();
			DynamicObject expand = getExpandConfig();
			if (org == null || material == null) {
				return;
			}
			
			QFilter qFilter = new QFilter("materialid","=",material.getLong("id"));
			qFilter.and(BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", org.getLong("id")));
			qFilter.and(new QFilter("enable","=","1"));
			qFilter.and(new QFilter("status","=","C"));
			if(expand != null){
				DynamicObjectCollection expendEntry = expand.getDynamicObjectCollection("entryentity");
				Set<Long> typeSet = new HashSet<Long>(expendEntry.size());
				
				for(int i = 0; i < expendEntry.size(); i++){
					DynamicObject entryObj = expendEntry.get(i);
					DynamicObject typeObj = entryObj.getDynamicObject("bomtype");
					// An entry without a BOM type adds 0. For example, entries with types 11, 12
					// and none give type in {11, 12, 0}, and the type filter is still applied.
					long typeId = typeObj == null ? 0 : typeObj.getLong("id");
					typeSet.add(typeId);
				}
				// 加入BOM类型过滤
				if(!typeSet.isEmpty()){
					QFilter typeFilter = new QFilter("type","in",typeSet);
					qFilter.and(typeFilter);
				}
			}
			qFilterList.add(qFilter);
		}else if("proroute".equals(proName)){
			// Production line lookup gets only a caption and no extra filter.
			showParams.setCaption(ResManager.loadKDString("生产线定义", "ProgrameEditPlugin_27", "mmc-fmm-formplugin", new Object[0]));
		}else if("entrymaterial".equals(proName)){
			int index = dm.getEntryCurrentRowIndex("groupentity");
			DynamicObject groupEntryObj = dm.getEntryRowEntity("groupentity",index);
			DynamicObjectCollection groupEntryCol = getModel().getEntryEntity("groupentity");
			DynamicObject matObj = (DynamicObject)dm.getValue("material");
			if(matObj == null){
				return;
			}
			long matId = matObj.getLong("id");
			Set<Long> matSet = new HashSet<Long>(64);
			matSet.add(matId);
			
			String prodType = groupEntryObj.getString("prodtype");
			// 制成品组件编码去除已有的联副产品和主材
			if("D".equals(prodType)){
				Set<Long> unionMatSet = business.getEntryUnionMat(groupEntryCol);
				matSet.addAll(unionMatSet);
			}else if("A".equals(prodType) || "B".equals(prodType)){
				Set<Long> stuffMatSet = business.getEntryStuffMat(groupEntryCol);
				matSet.addAll(stuffMatSet);
			}
			QFilter filter = new QFilter("id","not in",matSet);
			qFilterList.add(filter);
		}else if("entryversion".equals(proName)){
			int index = dm.getEntryCurrentRowIndex("groupentity");
			DynamicObject groupEntryObj = dm.getEntryRowEntity("groupentity",index);
			DynamicObject entryMat = groupEntryObj.getDynamicObject("entrymaterial");
			if(entryMat == null){
				return;
			}
			long entryMatId = entryMat.getLong("id");
			QFilter filter = new QFilter("material","=",entryMatId);
			qFilterList.add(filter);
		}else if("prostatge".equals(proName)){
			// 工序映射不追加过滤
		}else if("entryoutlocation".equals(proName) || 
				"entrylocation".equals(proName)){
			String wareHouseKey = "entryoutwarehouse";
			if("entrylocation".equals(proName)){
				wareHouseKey = "entrywarehouse";
			}
			
			List<Long> locationPKList = new ArrayList<Long>(16);
			
			int rowIndex = dm.getEntryCurrentRowIndex("groupentity");
			DynamicObject entryWarehouseDO = 
					MMCUtils.getDataModelDynamicObjectData(dm, wareHouseKey, rowIndex);
			if(entryWarehouseDO != null){
				// Loads only the warehouse header and its location entry, because just the
				// location primary keys are needed.
				StringBuilder sb = new StringBuilder();
				sb.setLength(0);
				sb.append("masterid");
				sb.append(", number");
				sb.append(", name");
				sb.append(", entryentity");
				sb.append(", entryentity.seq");
				sb.append(", entryentity.location");
				sb.append(", entryentity.location.masterid");
				sb.append(", entryentity.location.number");
				sb.append(", entryentity.location.name");
				DynamicObject warehouseDO = 
						BusinessDataServiceHelper.loadSingle
						(entryWarehouseDO.getPkValue(),"bd_warehouse",sb.toString());
				
				DynamicObjectCollection warehouseEntryDOC = 
						(warehouseDO == null ? null : warehouseDO.getDynamicObjectCollection("entryentity")); 
				
				if(warehouseEntryDOC != null){
					int warehouseEntryDOCSize =
							(warehouseEntryDOC == null ? 0 : warehouseEntryDOC.size());
					for(int index = 0;index < warehouseEntryDOCSize;index++){
						DynamicObject warehouseEntryDO = warehouseEntryDOC.get(index);
						if(warehouseEntryDO != null){
							DynamicObject locationDO = 
									MMCUtils.getDynamicObjectDynamicObjectData(warehouseEntryDO, "location");
							if(locationDO != null){
								locationPKList.add((Long)(locationDO.getPkValue()));
							}
						}						
					}
				}
				
			}
			// With no warehouse or no listed locations, an "id is null" filter leaves the lookup
			// empty instead of unfiltered.
			if(MMCUtils.isEmptyList(locationPKList)){
				qFilterList.add(new QFilter("id","is null",null));
			}else{
				qFilterList.add(new QFilter("id","in",locationPKList));
			}
			
		}
		// Filters are added to the list filter's existing QFilter list and the parameter is set
		// back on the event so the list opens with them.
		if(!MMCUtils.isEmptyList(qFilterList)){
			listFilterParams.getQFilters().addAll(qFilterList);
			if(listFilterParams != null){
				showParams.setListFilterParameter(listFilterParams);
			}
			
			e.setFormShowParameter(showParams);
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}
	
	/**
	 * Copied process rows get fresh ids, generated in one batch by ORM.genLongIds, so the copy's
	 * process rows do not share ids with the source bill. Component rows link to process rows by
	 * id through proentryid, so an assigned row is pointed at the new id of its process number.
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		
		DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
		ORM orm = ORM.create();
		long[] proEntryIds = orm.genLongIds(entryCol.getDynamicObjectType(),entryCol.size());
		Map<String, Long> proIdMap = new HashMap<String, Long>(entryCol.size());
	    for(int i = 0; i < entryCol.size(); i++){
			DynamicObject entryObj = entryCol.get(i);
			proIdMap.put(entryObj.getString("processno"), Long.valueOf(proEntryIds[i]));
			entryObj.set("id", proEntryIds[i]);
		}
		DynamicObjectCollection groupCol = getModel().getEntryEntity("groupentity");
		for(int i = 0; i < groupCol.size(); i++){
			DynamicObject groupObj = groupCol.get(i);
			String proEntryId = groupObj.getString("proentryid");
			if(proEntryId != null && !"".equals(proEntryId) && proIdMap.containsKey(groupObj.getString("entryprono"))){
				getModel().setValue("proentryid", proIdMap.get(groupObj.getString("entryprono")), i);
			}
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent arg0) {
		
	}
	
	/**
	 * Checks the denominator before the value reaches the model, so a rejected value never fires
	 * propertyChanged.
	 */
	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		super.beforeFieldPostBack(e);
		
		String key = e.getKey();
		if("entryqtydenominator".equals(key)){
			beforeDenominatorChanged(e);
		}
	}
	
	/**
	 * A denominator equal to zero is cancelled and the cell is redrawn with its previous value.
	 * loadChildBom divides numerator by denominator, so 3/0 would fail there.
	 */
	private void beforeDenominatorChanged(BeforeFieldPostBackEvent e){
		BigDecimal denominator = ConvertUtils.toBigDecimal(e.getValue());
		if(denominator.compareTo(BigDecimal.ZERO) == 0){
			e.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("“{0}”必须大于0。", "ProgrameEditPlugin_37", "mmc-fmm-formplugin", 
					new Object[]{
							CaptionUtils.getFieldCaption
							(getModel().getDataEntityType(), "entryqtydenominator")
					}));
			this.getView().updateView("entryqtydenominator", e.getRowIndex());
		}
	}
	
	/**
	 * Skips all handling while isIgnoreChangeListener is "true"; that flag is set around writes
	 * this plugin makes itself, such as the material rollback and the default BOM pick. Each entry
	 * of the change set is then handled separately with its own row index.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		if("true".equals(
				this.getPageCache().get("isIgnoreChangeListener"))){
			return;
		}
		
		String propertyName = e.getProperty().getName();
		ChangeData[] changeDatas = e.getChangeSet();
		for (ChangeData changeData : changeDatas) {
			Object oldVal = changeData.getOldValue();
			Object newVal = changeData.getNewValue();
			int index = changeData.getRowIndex();
			propertyChanged(propertyName, oldVal, newVal, index);
		}

	}

	/**
	 * Dispatches one field change by field name. Many branches write other fields through the
	 * model, which comes back through this method for those fields, so the order of writes inside
	 * a branch decides which follow-up handlers run.
	 */
	private void propertyChanged(String propertyName, Object oldVal, Object newVal,
			int index) {
		IDataModel dm = this.getView().getModel();
		IFormView fv = this.getView();
		ProgramBusiness business = new ProgramBusiness();
		// Product material change. Production info with material attribute 10020 is rejected by
		// restoring the old material. Otherwise version, base unit, auxiliary property and yield
		// rate are derived from the new material. A replaced material asks before clearing
		// components; a first material syncs units to process rows and picks the default BOM.
		if("material".equals(propertyName)){
			DynamicObject matObj = (DynamicObject)newVal;
			DynamicObject oldMatObj = (DynamicObject)oldVal;
			DynamicObject orgObj = (DynamicObject)dm.getValue("createorg");
			// 物料生产信息的物料属性为虚拟件时，不允许维护配方
			DynamicObject materialProdInfo = getMaterialProdInfo(orgObj,matObj);
			if(materialProdInfo != null){
				String materialAttr = materialProdInfo.getString("materialattr");
				if("10020".equals(materialAttr)){
					this.getView().showTipNotification
							(ResManager.loadKDString("“物料属性”等于“虚拟件”时不允许维护配方。", 
									"ProgrameEditPlugin_36", "mmc-fmm-formplugin", new Object[0]));
					// The flag makes the restoring setValue skip this handler, so the rollback
					// does not run the material branch again.
					this.getPageCache().put("isIgnoreChangeListener", "true");
					this.getModel().setValue("material", oldMatObj);
					this.getPageCache().put("isIgnoreChangeListener", "false");
					return;
				}
			}
			
			// 设置版本必录和解锁
			if(setHeadVersionEditInput(orgObj, matObj)){
				autoSetHeadVersionValue();
			}else{
				setHeadVersionValue(null);
			}
			setVersionLock(orgObj, matObj);
			
			// 设置物料对应的基本参数
			setBaseUnit(matObj);
			setAuxp(matObj, orgObj, materialProdInfo);
			setYieldrate(matObj, orgObj);
			
			// With a previous material the rest of the work waits for the user. isDeleteEntry does
			// the unit sync and default BOM pick only after Yes, and restores the old material
			// after No.
			if(oldMatObj != null){
				isDeleteGroupEntry("matChange", "material", oldVal, newVal,
						ResManager.loadKDString("产品编码", "ProgrameEditPlugin_14", "mmc-fmm-formplugin", new Object[0]));
			}

			if (oldMatObj == null) {
				Object unitObj = dm.getValue("baseunit");
				syncProEntryUnit(unitObj);
				setBomDefaultValue(orgObj, matObj, getExpandConfig(), 0l, "material");
			}
			
		}else if ("bom".equals(propertyName)){
			DynamicObject oldBom = (DynamicObject)oldVal;
			if(oldBom != null && getModel().getEntryEntity("groupentity").size() > 0){
				isDeleteGroupEntry("bomChange", "bom", oldVal, newVal, 
						ResManager.loadKDString("BOM", "ProgrameEditPlugin_31", "mmc-fmm-formplugin", new Object[0]));
			}else{
				beginCacheIndex(oldBom == null ? 0l : oldBom.getLong("id"), propertyName);
				loadHeadBom();
			}
		}else if("version".equals(propertyName)){
			
		}else if("createorg".equals(propertyName)){
			DynamicObject orgObj = (DynamicObject)newVal;
			DynamicObject matObj = getMaterial();
			setVersionLock(orgObj, matObj);
			DynamicObject oldOrgVal = (DynamicObject)oldVal;
			
			setBomDefaultValue(orgObj, matObj, getExpandConfig(), oldOrgVal == null?0l:oldOrgVal.getLong("id"), "createorg");

		}else if("expandconfig".equals(propertyName)){
			DynamicObject oldObj = (DynamicObject)oldVal;

			if(oldObj != null){
				isDeleteGroupEntry("expandChange", "expandconfig", oldVal, newVal,
						ResManager.loadKDString("BOM展开定义", "ProgrameEditPlugin_16", "mmc-fmm-formplugin", new Object[0]));
			}
		}else if("proroute".equals(propertyName)){
			DynamicObject oldObj = (DynamicObject)oldVal;
			DynamicObject newObj = (DynamicObject)newVal;

			if(oldObj != null){
				isDeleteGroupEntry("proRouteChange", "proroute", oldVal, newObj, 
						ResManager.loadKDString("生产线", "ProgrameEditPlugin_20", "mmc-fmm-formplugin", new Object[0]));
			}else{
				long newId = newObj == null ? 0 : newObj.getLong("id");
				addProEntry(newId);
			}
		}else if("processno".equals(propertyName)){
			if(newVal == null){
				return;
			}
			DynamicObject proRouteObj = (DynamicObject)dm.getValue("proroute");
			if(proRouteObj == null){
				// Writing null re-enters this handler with a null new value, which returns at the
				// top, so the clear does not loop.
				dm.setValue("processno", null, index);
				// 更新父级工序号
				updateParentProcessNo(oldVal, null);
				this.getView().showTipNotification
				(ResManager.loadKDString("请填写生产线。", "ProgrameEditPlugin_5", "mmc-fmm-formplugin", new Object[0]));
				return;
			}

			DynamicObjectCollection entryCol =  dm.getEntryEntity("entryentity");
			ProcessNoBusiness proBusines =  new ProcessNoBusiness();
			String errorMsg = proBusines.proNoRepeatVal(entryCol);
			if(errorMsg == null || "".equals(errorMsg)){
				// 更新父级工序号
				updateParentProcessNo(oldVal, newVal);
				business.syncProStage(fv, dm, "entryprono", newVal, index);
			}else{
				this.getView().showTipNotification(errorMsg);
				this.getPageCache().put("isIgnoreChangeListener", "true");
				dm.setValue("processno", oldVal, index);
				this.getPageCache().put("isIgnoreChangeListener", "false");
				return;
			}
		}else if("prostatge".equals(propertyName)){
			DynamicObject proStageObj = (DynamicObject)newVal;  
			DynamicObject createOrg = (DynamicObject)dm.getValue("createorg");
			DynamicObject proRoute = (DynamicObject)dm.getValue("proroute");
			
			if(proStageObj != null){
				String proName = proStageObj.getString("name");
				dm.setValue("prostatgedesc", proName, index);
			}else{
				dm.setValue("prostatgedesc", null, index);
			}

			DynamicObject proRouteProcess = business.getProRouteProcess(createOrg, proRoute, proStageObj);
			if(proRouteProcess != null){
				dm.setValue("isstage", proRouteProcess.get("stage"), index);
				dm.setValue("milestone", proRouteProcess.get("milestone"), index);
			}else{
				dm.setValue("isstage", Boolean.valueOf(false), index);
				dm.setValue("milestone", Boolean.valueOf(false), index);
			}
			
			business.syncProStage(fv, dm, "prodstage", proStageObj, index);
		}else if("prostatgedesc".equals(propertyName)){
			String prodStageDesc = (String)newVal;
			business.syncProStage(fv, dm, "groupstatgedesc", prodStageDesc, index);
		}else if("workcenter".equals(propertyName)){
			
		}else if("validate".equals(propertyName) || "invalidate".equals(propertyName)){
			Date validate = (Date)dm.getValue("validate");
			Date invalidate = (Date)dm.getValue("invalidate");
			ProgramBusiness proBusiness = new ProgramBusiness();
			boolean flag = proBusiness.validateVal(validate, invalidate);
			if(!flag){
				this.getView().showTipNotification
				             (ResManager.loadKDString("生效时间必须大于失效时间。", "ProgrameEditPlugin_6", "mmc-fmm-formplugin", new Object[0]));
				dm.setValue(propertyName, oldVal, index);
				return;
			}
			DynamicObjectCollection entryCol =  dm.getEntryEntity("entryentity");
			ProcessNoBusiness proBusines =  new ProcessNoBusiness();
			String errorMsg = proBusines.proNoRepeatVal(entryCol);
			if(errorMsg != null && !"".equals(errorMsg)){
				this.getView().showTipNotification(errorMsg);
			}
		}else if("isstage".equals(propertyName)){
			isActiveAddDataEnable(index, "propertyChange");
			String parentProcessNo = "";
			if((Boolean)newVal){
				parentProcessNo = getParentProcessNo(index);
			}
			dm.setValue("parentprocessno",parentProcessNo,index);
			boolean isStage = ((Boolean)newVal).booleanValue();
			business.syncProStage(fv, dm, "stage", isStage, index);
		}else if("activenum".equals(propertyName)){
			DynamicObject activeObj = (DynamicObject)newVal;
			if(activeObj != null){
				DynamicObject unitObj = (DynamicObject)activeObj.get("unit");
				dm.setValue("activeunit", unitObj, index);
			}
		}else if("entrymaterial".equals(propertyName)){
			DynamicObject entryMatObj = (DynamicObject)newVal;
			DynamicObject createOrgObj = (DynamicObject)dm.getValue("createorg");
			
			DynamicObject enrtyUnitObj = entryMatObj == null ? null : (DynamicObject)entryMatObj.get("baseunit");
			dm.setValue("entryunit", enrtyUnitObj, index);

			String matName = entryMatObj == null ? null : entryMatObj.getString("name");
			dm.setValue("entrydesc", matName, index);
			
			boolean isVerEnable = isVersionEnable(entryMatObj);
			if(isVerEnable){
				fv.setEnable(true, index, new String[]{"entryversion"});
			}else{
				fv.setEnable(false, index, new String[]{"entryversion"});
			}
			if (newVal != null){
				// 获取物料计划中的损耗率
				BigDecimal wastagerate = setScraprateformMaterialPlan(dm,fv,index);
				dm.setValue("scraprate",wastagerate,index);
			}
			business.setMatInfo(fv, dm, entryMatObj, index);
			setEntryAuxp(entryMatObj, createOrgObj, true, index);

			DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");
			// The row's cgroupid identifies children loaded under it, so deleteJumpChildGroup
			// removes exactly those rows.
			DynamicObject entryObj = groupEntryCol.get(index);
			Set<String> groupEntryIdSet = new HashSet<String>(groupEntryCol.size());
			if(entryObj != null){
				String groupEntryId = FmmProgrameHelper.getCGroupId(entryObj);
				groupEntryIdSet.add(groupEntryId);
			}
			
			// 清除该行已加载的跳层子件
			deleteJumpChildGroup(groupEntryCol, groupEntryIdSet);
			
			boolean isJump = ((Boolean)dm.getValue("entryisjumplevel", index)).booleanValue();
			if(isJump){// 重新加载跳层件信息
				loadChildBom(index);
			}
			
			fv.updateView();
		}else if("prodtype".equals(propertyName)){
			String prodType = (String)newVal;
			if("C".equals(prodType)){
				dm.setValue("investproduct", "B", index);
				dm.setValue("entrymaterial", null, index);
				fv.setEnable(false, index, new String[]{"entrymaterial"});
				fv.setEnable(false, index, new String[]{"entryauxproperty"});
				fv.setEnable(false, index, new String[]{"entryversion"});
				fv.setEnable(true, index, new String[]{"entryunit"});
				fv.setEnable(false, index, new String[]{"entryisjumplevel"});
			}else{
				fv.setEnable(true, index, new String[]{"entrymaterial"});
				fv.setEnable(true, index, new String[]{"entryauxproperty"});
				fv.setEnable(true, index, new String[]{"entryversion"});
				fv.setEnable(false, index, new String[]{"entryunit"});
				fv.setEnable(true, index, new String[]{"entryisjumplevel"});
				dm.setValue("investproduct", "B", index);
				if("D".equals(prodType)){
					dm.setValue("investproduct","A", index);
					fv.setEnable(false, index, new String[]{"entryunit"});
				}
			}
			if("D".equals(prodType)){
				dm.setValue("entryissuemode", "11010", index); // 联副产品默认倒冲
			}else{
				dm.setValue("entryissuemode", "11040", index);
			}
			if((isProRate() && ("A".equals(prodType) || "B".equals(prodType)))){
				fv.setEnable(true, index, new String[]{"entryprorate"});
			}else{
				fv.setEnable(false, index, new String[]{"entryprorate"});
			}
		}else if("entryqtytype".equals(propertyName)){
			String entryQtyType = (String)newVal;
			String oldQtyType = (String)oldVal;
			if(!"C".equals(entryQtyType) && "C".equals(oldQtyType)){
				JSONObject json = new JSONObject();
				json.put("callBackId", "qtyType");
				json.put("oldVal", oldVal);
				json.put("newVal", newVal);
				json.put("field", "entryqtytype");
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(json.toJSONString(),this);
				this.getView().showConfirm(ResManager.loadKDString("修改后的“用量类型”非阶梯用量，将删除阶梯信息，请确认是否修改。", "ProgrameEditPlugin_25", "mmc-fmm-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
			}else{
				isShowStageEntry(index, "propertyChange");
			}
			fv.updateView("stageentity");
			if("B".equals(entryQtyType)){
				this.getModel().setValue("scraprate", BigDecimal.ZERO, index);
			}
		}else if("entryoutwarehouse".equals(propertyName)){
			dm.setValue("entryoutlocation", null);
		}else if("entrywarehouse".equals(propertyName)){
			dm.setValue("entrylocation", null);
		}else if("entryisjumplevel".equals(propertyName)){
			boolean isJump = ((Boolean)newVal).booleanValue();
			if(!isJump){
				JSONObject json = new JSONObject();
				json.put("callBackId", "jumpLevelChange");
				json.put("oldVal", oldVal);
				json.put("newVal", newVal);
				json.put("field", "entryisjumplevel");
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(json.toJSONString(),this);
				this.getView().showConfirm(ResManager.loadKDString("修改跳层，将清空加载的组件信息，请确认切换？", "ProgrameEditPlugin_22", "mmc-fmm-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
			}else{
				boolean isLoad = loadChildBom(index);
				
				if(!isLoad){
					dm.beginInit();
					dm.setValue("entryisjumplevel", Boolean.valueOf(false), index);
					dm.endInit();
					fv.updateView("entryisjumplevel", index);
				}
			}
		}else if("entryqtynumerator".equals(propertyName)){
			BigDecimal entryqtynumerator = (BigDecimal)newVal;

			BigDecimal oldqtynumerator = (BigDecimal)oldVal;
			DynamicObject groupEntryObj = this.getModel().getEntryRowEntity("groupentity", index);
			String proEntryId = groupEntryObj.getString("proentryid");
			if(proEntryId != null && !"".equals(proEntryId)){
				updateAssignedEntryQtyNumber(oldqtynumerator, entryqtynumerator, index);
			}else{
				if(business.isQtyEnableChange(fv, dm, index)){
					business.syncEntryQty(fv, dm, propertyName, entryqtynumerator, index);
				}else{
					dm.setValue(propertyName, oldVal, index);
					fv.showTipNotification
					(ResManager.loadKDString("“标准用量：分子”/“标准用量：分母”大于该组件所有已分配分录的“分配用量：分子”/“分配用量：分母”的值之和，不允许修改。", 
							"ProgrameEditPlugin_18", "mmc-fmm-formplugin", new Object[0]));
				}
			}
		}else if("entryqtydenominator".equals(propertyName)){
			BigDecimal entryqtydenominator = (BigDecimal)newVal;
			DynamicObject groupEntryObj = this.getModel().getEntryRowEntity("groupentity", index);
			String proEntryId = groupEntryObj.getString("proentryid");
			String groupid = groupEntryObj.getString("groupid");
			if(proEntryId != null && !"".equals(proEntryId)){
				updateAssignedEntryQtydenominator(entryqtydenominator,groupid,new String[]{"entryqtydenominator","qtydenominator"});
			}else{
				if(business.isQtyEnableChange(fv, dm, index)){
					business.syncEntryQty(fv, dm, propertyName, entryqtydenominator,index);
				}else{
					dm.setValue(propertyName, oldVal, index);
					fv.showTipNotification
					(ResManager.loadKDString("“标准用量：分子”/“标准用量：分母”大于该组件所有已分配分录的“分配用量：分子”/“分配用量：分母”的值之和，不允许修改。", 
							"ProgrameEditPlugin_18", "mmc-fmm-formplugin", new Object[0]));
				}
				fv.updateView();

			}
		}else if("scraprate".equals(propertyName)){
			BigDecimal scraprate = (BigDecimal)newVal;
			business.syncEntryQty(fv, dm, propertyName, scraprate,index);
		}else if("fixscrap".equals(propertyName)){
			BigDecimal fixscrap = (BigDecimal)newVal;
			business.syncEntryQty(fv, dm, propertyName, fixscrap,index);
		}else if("entryprorate".equals(propertyName)){
			BigDecimal proRate = (BigDecimal)newVal;
			if(business.isProRateEnableChange(proRate, fv, dm, index)){
				business.syncEntryQty(fv, dm, propertyName, proRate,index);
			}else{
				dm.setValue(propertyName, oldVal, index);
				fv.showTipNotification
				(ResManager.loadKDString("标准产出比例不能少于该组件已分配产出比例之和，不允许修改。", 
						"ProgrameEditPlugin_33", "mmc-fmm-formplugin", new Object[0]));
			}
		}else if("entryownertype".equals(propertyName)){
			entryOwnerTypeChange(oldVal, newVal, index);
		}else if("stagenumerator".equals(propertyName)){
			BigDecimal oldQty = oldVal == null ? BigDecimal.ZERO : (BigDecimal)oldVal;
			business.syncStageEntryQty(fv, dm, index,oldQty);
			business.syncAssinedStageEntryQty(fv, dm, index);
		}else if("stagedenominator".equals(propertyName)){
			BigDecimal oldQty = oldVal == null ? BigDecimal.ZERO : (BigDecimal)oldVal;
			business.syncStageEntryQty(fv, dm, index,oldQty);
			business.syncAssinedStageEntryQty(fv, dm, index);
		}else if("stagefixscrap".equals(propertyName)){
			BigDecimal oldQty = oldVal == null ? BigDecimal.ZERO : (BigDecimal)oldVal;
			business.syncStageEntryQty(fv, dm, index,oldQty);
			business.syncAssinedStageEntryQty(fv, dm, index);
		}else if("stagescraprate".equals(propertyName)){
			business.syncAssinedStageEntryQty(fv, dm, index);
		}else if("batchstartqty".equals(propertyName)){
			business.syncAssinedStageEntryQty(fv, dm, index);
		}else if("batchendqty".equals(propertyName)){
			business.syncAssinedStageEntryQty(fv, dm, index);
		}else if("isstagefix".equals(propertyName)){
			business.syncAssinedStageEntryQty(fv, dm, index);
		}
		
	}
	
	/**
	 * Validates or rewrites operations before the platform runs them. Calling setCancel stops the
	 * standard operation; del_group and del_stage do their own row deletion and then cancel so the
	 * platform does not delete rows a second time.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		String opKey = operate.getOperateKey();
		IFormView fv = this.getView();
		IDataModel dm = this.getView().getModel();
		ProgramBusiness business = new ProgramBusiness();
		
		// Adding a process row needs a product material and no duplicate process numbers; both
		// checks run, so both messages can appear.
		if("add_pro".equals(opKey)){
			Object matObj = dm.getValue("material");
			if(matObj == null){
				this.getView().showTipNotification(ResManager.loadKDString("请填写产品编码。", "ProgrameEditPlugin_21", "mmc-fmm-formplugin", new Object[0]));
				e.setCancel(true);
			}
			DynamicObjectCollection entryCol =  dm.getEntryEntity("entryentity");
			ProcessNoBusiness proBusines =  new ProcessNoBusiness();
			String errorMsg = proBusines.proNoRepeatVal(entryCol);
			if(errorMsg != null && !"".equals(errorMsg)){
				e.setCancel(true);
				this.getView().showTipNotification(errorMsg);
			}
		}else if("del_pro".equals(opKey)){
			String errorMsg = isDeleteProEntryEable();
			if(errorMsg != null && !"".equals(errorMsg)){
				e.setCancel(true);
				this.getView().showTipNotification(errorMsg);
				return;
			}
			EntryGrid proGrid = this.getView().getControl("entryentity");
			int[] rowIndex = proGrid.getSelectRows();
			Set<String> delOpSet = new HashSet<String>(16);
			DynamicObjectCollection proEntryCol = dm.getEntryEntity("entryentity");
			for(int index : rowIndex){
				DynamicObject selectedObj = proEntryCol.get(index);
				delOpSet.add(selectedObj.getString("processno"));
			}
			// 删除工序行,则将上级工序号清空
			 if(!delOpSet.isEmpty()){
			for(int i = 0; i < proEntryCol.size(); i++){
				DynamicObject selectedObj = proEntryCol.get(i);
				String parentProcessNo = selectedObj.getString("parentprocessno");
				if(parentProcessNo != null && !"".equals(parentProcessNo) && delOpSet.contains(parentProcessNo)){
					dm.setValue("parentprocessno","",i);
				}
			}
			 }
		}else if("loadbom".equals(opKey)){
			DynamicObject matObj = (DynamicObject)dm.getValue("material"); 
			DynamicObject bomObj = (DynamicObject)dm.getValue("bom"); 
			DynamicObject expandconfigObj = (DynamicObject)dm.getValue("expandconfig");			
			if(matObj == null || expandconfigObj == null){
				this.getView().showTipNotification(ResManager.loadKDString("请填写物料编码和BOM展开设置。", "ProgrameEditPlugin_0", "mmc-fmm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}

			// BOM类型需存在于BOM展开设置中
			if(bomObj != null && !FmmProgrameHelper.checkBomTypeValid(bomObj, expandconfigObj)){
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("BOM“%1$s”的类型不存在于BOM展开设置中。", "ProgrameEditPlugin_32", "mmc-fmm-formplugin", new Object[0]),
								bomObj.getDynamicObject("type").getString("name")));
				e.setCancel(true);
				return;
			}
		}else if("del_group".equals(opKey)){
			if(e.isCancel()){
				return;
			}
			// 未分配完的已分配行不允许删除
			String indexStr = isEnableDelete();
			if(indexStr != null && !"".equals(indexStr)){
				String msg = String.format(ResManager.loadKDString("第\"%1$s\"行为分配数据，不能删除。", "ProgrameEditPlugin_17", "mmc-fmm-formplugin", new Object[0]),
						indexStr);
				this.getView().showTipNotification(msg);
				e.setCancel(true);
				return;
			}
			
			indexStr = getLoadGroup();
			if(indexStr != null && !"".equals(indexStr)){
				String msg = String.format(ResManager.loadKDString("第“%1$s”行为BOM加载数据，不能删除。", "ProgrameEditPlugin_23", "mmc-fmm-formplugin", new Object[0]),
						indexStr);
				this.getView().showTipNotification(msg);
				e.setCancel(true);
				return;
			}
			
			DynamicObjectCollection groupEntryCol = getModel().getEntryEntity("groupentity");
			// 删除跳层件组成信息数据
			Set<Integer> indexSet = new HashSet<Integer>(groupEntryCol.size());
			Set<String> jumpLevelGroupIdSet = getJumpLevelGroupIds();
			indexSet = business.getJumpChildGroupindex(groupEntryCol, jumpLevelGroupIdSet, indexSet);

			// 删除关联的已分配组成信息
			Set<Integer> assignDataSet = deleteAssignEntryData();
			indexSet.addAll(assignDataSet);
			// 删除选中分录
			EntryGrid entryGrid = fv.getControl("groupentity");
			int[] selectedRows = entryGrid.getSelectRows();
			for(int selectIndex : selectedRows){
				indexSet.add(selectIndex);
			}
			Integer[] retArray = indexSet.toArray(new Integer[indexSet.size()]);
			int[] indexArray = Arrays.stream(retArray).mapToInt(Integer :: valueOf).toArray();
			if(indexArray.length > 0){
				dm.deleteEntryRows("groupentity", indexArray);
				e.setCancel(true);
			}
		}else if ("submit".equals(opKey)) {
            IDataModel model = this.getModel();
            String msg = ProgramAutoAssignUtils.checkAutoAssignBySubmit(model.getEntryEntity("groupentity"));
            if (!StringUtils.isEmpty(msg)) {
                FormOperate source = (FormOperate) e.getSource();
                RefObject<String> afterConfirm = new RefObject<>();
                if (!source.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                    ConfirmCallBackListener listener = new ConfirmCallBackListener(opKey + "_checkassigndata",
                            this);
                    this.getView().showConfirm(msg, MessageBoxOptions.YesNo, listener);
                    e.setCancel(true);
                    return;
                }

            }
        } else if("save".equals(opKey)){
			DynamicObject model = getModel().getDataEntity();
			int proEntrySize = model.getDynamicObjectCollection("entryentity").size();
			int groupEntrySize = model.getDynamicObjectCollection("groupentity").size();
			
		}else if("del_stage".equals(opKey)){
			EntryGrid entryGrid = (EntryGrid)fv.getControl("stageentity");
			int[] selectRows = entryGrid.getSelectRows();
			DynamicObjectCollection entryCol = dm.getEntryEntity("stageentity");
			
			for(int i = 0; i < selectRows.length; i++){
				int index = selectRows[i];
				DynamicObject entryObj = entryCol.get(index);
				business.deleteRelationStage(dm, entryObj);
			}
			e.setCancel(true);
			dm.deleteEntryRows("stageentity", selectRows);

			fv.updateView();
		}else if("pro_assign".equals(opKey)){
			DynamicObjectCollection entryCol =  getModel().getEntryEntity("groupentity");
			for(int i = 0; i < entryCol.size(); i++){
				DynamicObject groupObj = entryCol.get(i);
				String msg = business.stageEntryVal(groupObj);
				if(msg != null && !"".equals(msg)){
					this.getView().showTipNotification(msg);
					e.setCancel(true);
					return;
				}
			}
		}else if("pro_unassign".equals(opKey)){
			DynamicObjectCollection entryCol =  getModel().getEntryEntity("groupentity");
			for(int i = 0; i < entryCol.size(); i++){
				DynamicObject groupObj = entryCol.get(i);
				String msg = business.stageEntryVal(groupObj);
				if(msg != null && !"".equals(msg)){
					this.getView().showTipNotification(msg);
					e.setCancel(true);
					return;
				}
			}
		}
	}
	
	/**
	 * Returns a message for the first selected process row that a component is assigned to, using
	 * a 1-based row number (selected index 2 reports row 3), or an empty string when none is
	 * assigned.
	 */
	private String isDeleteProEntryEable(){
		String retMsg = "";
		IDataModel dm = getModel();
		ProgramBusiness business = new ProgramBusiness();
		Set<Long> proIdSet = business.getAssignPro(dm);
		
		EntryGrid proGrid = this.getView().getControl("entryentity");
		int[] rowIndex = proGrid.getSelectRows();
		DynamicObjectCollection proEntryCol = dm.getEntryEntity("entryentity");
		for(int index : rowIndex){
			DynamicObject selectedObj = proEntryCol.get(index);
			long proEntryId = selectedObj.getLong("id");
			if(proIdSet.contains(proEntryId)){
				retMsg = String.format(ResManager.loadKDString("第“%1$s”行工序已经被分配，不能删除。", "ProgrameEditPlugin_9", "mmc-fmm-formplugin", new Object[0]),
						index + 1);
				break;
			}
		}
		return retMsg;
	}
	
	/**
	 * Lists, comma-separated and 1-based, the selected assigned rows (proentryid not empty and not
	 * "0") whose assignnumerator is zero or less. Selected indexes 0 and 4 give "1,5"; an empty
	 * result allows the delete.
	 */
	private String isEnableDelete(){
		EntryGrid entryGrid = this.getView().getControl("groupentity");
		DynamicObjectCollection groupEntryCol = getModel().getEntryEntity("groupentity");
		int[] selectRows = entryGrid.getSelectRows();
		StringBuilder msg = new StringBuilder();
		for(int i = 0; i < selectRows.length; i++){
			int index = selectRows[i];
			DynamicObject entryObj = groupEntryCol.get(index);
			BigDecimal assignnumerator = entryObj.getBigDecimal("assignnumerator");
			String proEntryId = entryObj.getString("proentryid");
			if(proEntryId != null && !"".equals(proEntryId) && !"0".equals(proEntryId) 
					&& assignnumerator.compareTo(BigDecimal.ZERO) <= 0){
					if(!"".equals(msg.toString())){
						msg.append(",");
						msg.append(index+1);
					}else{
						msg.append(index+1);
					}
			}
		}
		return msg.toString();
	}
	
	/**
	 * Collects cgroupid of the selected jump-level rows; getJumpChildGroupindex uses these to find
	 * the children loaded under them.
	 */
	private Set<String> getJumpLevelGroupIds(){
		DynamicObjectCollection groupEntryCol = getModel().getEntryEntity("groupentity");
		EntryGrid entryGrid = (EntryGrid)this.getView().getControl("groupentity");
		int[] selectRows = entryGrid.getSelectRows();
		Set<String> groupEntryIdSet = new HashSet<String>(groupEntryCol.size());
		for(int i = 0; i < selectRows.length; i++){
			int index = selectRows[i];
			DynamicObject entryObj = groupEntryCol.get(index);
			boolean isJump = entryObj.getBoolean("entryisjumplevel");
			String groupEntryId = entryObj.getString("cgroupid");
			if(isJump){
				groupEntryIdSet.add(groupEntryId);
			}
		}
		return groupEntryIdSet;
	}
	
	/**
	 * Lists, 1-based, the selected rows whose createtype is neither A nor empty, which del_group
	 * treats as BOM-loaded and refuses to delete.
	 */
	private String getLoadGroup(){
		EntryGrid entryGrid = this.getView().getControl("groupentity");
		DynamicObjectCollection groupEntryCol = getModel().getEntryEntity("groupentity");
		int[] selectRows = entryGrid.getSelectRows();
		StringBuilder indexStr = new StringBuilder();
		for(int i = 0; i < selectRows.length; i++){
			int index = selectRows[i];
			DynamicObject entryObj = groupEntryCol.get(index);
			String createType = entryObj.getString("createtype");
			if(!"A".equals(createType) && !"".equals(createType)){
				if(!"".equals(indexStr.toString())){
					indexStr.append(",");
					indexStr.append(index+1);
				}else{
					indexStr.append(index+1);
				}
			}
		}
		return indexStr.toString();
	}
	
	/**
	 * Runs the work that follows a successful operation: loading BOM rows, opening the assign and
	 * unassign forms, and refreshing after submit.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		FormOperate operate = (FormOperate)e.getSource();
		String opKey = operate.getOperateKey();
		IDataModel dm = this.getView().getModel();
		// Loading works on at most one selected component row. With none selected, the head BOM is
		// reloaded; the empty change field makes beginCacheIndex build keys from the current
		// header values. One selected row loads that row's child BOM.
		if("loadbom".equals(opKey)){
			IFormView fv = this.getView();
			EntryGrid groupGrid = fv.getControl("groupentity");
			int[] selectRow = groupGrid.getSelectRows();
			
			if(selectRow.length > 1){
				this.getView().showTipNotification(ResManager.loadKDString("只能选中一行数据进行加载。", "ProgrameEditPlugin_11", "mmc-fmm-formplugin", new Object[0]));
				return;
			}else if(selectRow.length < 1){
				this.beginCacheIndex(null, "");
				this.loadHeadBom();
			}else{
				this.loadChildBom(selectRow[0]);
			}
		}else if("pro_assign".equals(opKey)){
			JSONArray proArray = getSelectedProEntry();
			JSONArray groupArray = getSelectedGroupEntry();
			JSONObject obj = new JSONObject();
			obj.put("proArray", proArray);
			obj.put("groupArray", groupArray);
			obj.put("isproRate", isProRate());
			showConfigSetForm(obj,opKey,"fmm_programassign");
		}else if("pro_unassign".equals(opKey)){
			JSONArray groupArray = getAssignGroupEntry();
			JSONObject obj = new JSONObject();
			obj.put("isproRate", isProRate());
			obj.put("groupArray", groupArray);
			obj.put("groupArray", groupArray);
			showConfigSetForm(obj,opKey,"fmm_programunassign");
		}else if("submit".equals(opKey) && e.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
	}
	
	  /**
	   * Opens the assign or unassign form as a modal view at 90% of the window and passes the JSON
	   * payload as the custom parameter "data". The close callback action id is the op key, which
	   * closedCallBack uses to route the result.
	   */
	  private void showConfigSetForm(JSONObject obj, String opType,String formId) {
		    BaseShowParameter baseShowParameter = new BaseShowParameter();
		    baseShowParameter.setFormId(formId);
		    baseShowParameter.setCustomParam("data", obj);
		    baseShowParameter.setShowTitle(true);
		    if("pro_unassign".equals(opType)){
	    		 baseShowParameter.setCaption(ResManager.loadKDString("取消分配", "ProgrameEditPlugin_2", "mmc-pdm-formplugin", new Object[0]));
			}else{
				baseShowParameter.setCaption(ResManager.loadKDString("工序分配", "ProgrameEditPlugin_3", "mmc-pdm-formplugin", new Object[0]));
			} 
		    OperationStatus operationStatus = OperationStatus.VIEW;
		    baseShowParameter.setStatus(operationStatus);
		    baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		    CloseCallBack closeCallBack = new CloseCallBack(this, opType);
		    baseShowParameter.setCloseCallBack(closeCallBack);
		    StyleCss css = new StyleCss();
		    css.setWidth("90%");
		    css.setHeight("90%");
		    baseShowParameter.getOpenStyle().setInlineStyleCss(css);
		    this.getView().showForm(baseShowParameter);
	  }
	  
	  /**
	   * Applies results from child forms. pro_assign returns a JSON array, pro_unassign a JSON
	   * object with dataArray, and parentProcessno a process number string written to the first
	   * selected process row. A null result, as when the form is closed without data, changes
	   * nothing.
	   */
	  @Override
		public void closedCallBack(ClosedCallBackEvent evt) {
			super.closedCallBack(evt);
			String actionId = evt.getActionId();
			if("pro_assign".equals(actionId)){
				Object obj = evt.getReturnData();
				if(obj == null) return;
				JSONArray dataArray = JSONObject.parseArray(obj.toString());
				loadAssignData(dataArray);
			}else if("pro_unassign".equals(actionId)){
				Object obj = evt.getReturnData();
				if(obj == null) return;
				JSONObject dataObj = JSONObject.parseObject(obj.toString());
				loadUnAssignData(dataObj);
			} else if ("parentProcessno".equals(actionId)){
				String returnData =(String) evt.getReturnData();
				EntryGrid entryentity = this.getControl("entryentity");
				int[] selectRows = entryentity.getSelectRows();
				if(returnData != null && !"".equals(returnData)){
					this.getModel().setValue("parentprocessno",returnData,selectRows[0]);
				}
			}
		}
	  
	  /**
	   * 
	   * 描述: 分配数据加载到页面上
	   * @param dataArray
	   */
	private void loadAssignData(JSONArray dataArray) {
		// Applies each returned assignment. groupseq is the 1-based seq of the to-be-assigned row.
		// Amounts go to an existing assigned row with the same data or a new one appended at the
		// end, and the to-be-assigned row's remaining numerator, ratio and fixed scrap are
		// reduced. Deleting exhausted rows waits until the loop ends so later groupseq values
		// still point at the right rows.
		if (dataArray == null || dataArray.isEmpty()) {
			return;
		}

		ProgramBusiness business = new ProgramBusiness();
		boolean isproRate = isProRate();
		Set<Integer> removeSet = new HashSet<Integer>(64);
		for (int i = 0; i < dataArray.size(); i++) {
			// Read again on each pass because appending assigned rows changes the collection.
			DynamicObjectCollection groupCol = this.getModel().getEntryEntity("groupentity");
			int index = groupCol.size();
			JSONObject dataObj = (JSONObject) dataArray.get(i);

			int groupseq = dataObj.getInteger("groupseq");
			BigDecimal qtynumerator = dataObj.getBigDecimal("qtynumerator");// 已分配的分子
			BigDecimal assignfixscrap = dataObj.getBigDecimal("assignfixscrap");// 已分配的生产附损
			BigDecimal preProdRate = dataObj.getBigDecimal("proRate");// 已分配的产出比例
			String groupId = dataObj.getString("groupId");// 当前行的分组ID

			DynamicObject groupObj = groupCol.get(groupseq - 1);
			// 已存在相同的已分配行则累加，否则新增一行已分配行
			int sameAssignIndex = business.getSameAssign(dataObj, groupId, groupCol);
			DynamicObject assignGroupObj = null;
			// getSameAssign's result is passed to updateGroupRow, which reads index - 1, so it is
			// a 1-based seq and any positive value means a matching assigned row exists.
			if (sameAssignIndex > 0) {
				assignGroupObj = updateGroupRow(groupCol, sameAssignIndex, qtynumerator, assignfixscrap, preProdRate);
			} else {
				assignGroupObj = addAssignGroupRow(dataObj, groupObj, qtynumerator, assignfixscrap, preProdRate,
						index, groupId);
				// Read again after appending so groupObj is the live row of the refreshed
				// collection.
				groupCol = this.getModel().getEntryEntity("groupentity");
				groupObj = groupCol.get(groupseq - 1);
			}

			// 处理阶段用量行
			dealStageRow(dataObj, groupObj, assignGroupObj, business);

			// 待分配行扣减已分配的用量
			BigDecimal assignnumerator = groupObj.getBigDecimal("assignnumerator");
			// For example, remaining numerator 10 with 4 assigned leaves 6 and the row stays;
			// assigning all 10 leaves 0, and the row is queued for deletion once all its stage
			// rows are assigned.
			assignnumerator = assignnumerator.subtract(qtynumerator);
			
			BigDecimal unAssignProRate = groupObj.getBigDecimal("unassignentryprorate");
			unAssignProRate = unAssignProRate.subtract(preProdRate);
			
			String prodType = groupObj.getString("prodtype");
			boolean isAllStageEntryAssigned = business.isAllStageEntryAssigned(groupObj, "assignstagenumerator");
			// In output-ratio mode, types A and B count as fully assigned by their remaining ratio
			// instead of their numerator.
			if(isproRate && ("A".equals(prodType) || "B".equals(prodType))){
				if(isAllStageEntryAssigned && unAssignProRate.compareTo(BigDecimal.ZERO) <= 0){
					removeSet.add(groupseq - 1);
				}else{
					this.getModel().setValue("assignnumerator", assignnumerator, groupseq - 1);
					this.getModel().setValue("unassignentryprorate", unAssignProRate, groupseq - 1);
					this.getModel().setValue("groupid", groupId, groupseq - 1);
				}
			}else{
				if(isAllStageEntryAssigned && assignnumerator.compareTo(BigDecimal.ZERO) <= 0){
					removeSet.add(groupseq - 1);
				}else{
					this.getModel().setValue("assignnumerator", assignnumerator, groupseq - 1);
					this.getModel().setValue("unassignentryprorate", unAssignProRate, groupseq - 1);
					this.getModel().setValue("groupid", groupId, groupseq - 1);
				}
			}
			
			// 待分配行扣减已分配的生产附损
			BigDecimal tobeassignrate = groupObj.getBigDecimal("tobeassignrate");
			tobeassignrate = tobeassignrate.subtract(assignfixscrap);
			this.getModel().setValue("tobeassignrate", tobeassignrate, groupseq - 1);
		}
		
		// Turns the queued 0-based indexes into the array deleteEntryRows needs; the Set already
		// removed duplicates.
		int[] deleteArray = new int[removeSet.size()];
		int i = 0;
		for(int remIndex : removeSet){
			deleteArray[i] = remIndex;
			i++;
		}
		
		this.getModel().deleteEntryRows("groupentity", deleteArray);
		this.getModel().updateCache();
		this.getView().updateView();
	}
	
	/**
	 * Appends an assigned row that copies every field of the to-be-assigned row except seq, id and
	 * the stage entry. It links the row to the process row and stage, sets the numerator, fixed
	 * scrap and ratio to the assigned amounts and zeroes what is left to assign. The writes run in
	 * init mode so they do not fire propertyChanged.
	 */
	private DynamicObject addAssignGroupRow(JSONObject dataObj, DynamicObject groupObj, BigDecimal qtynumerator,
			BigDecimal assignfixscrap, BigDecimal preProRate, int index, String groupId) {
		if (groupObj == null || dataObj == null) {
			return null;
		}

		long prostatgeId = dataObj.getLong("prostatgeId");
		boolean isStage = dataObj.getBoolean("isstage");
		long proEntryId = dataObj.getLong("id");
		String proNo = dataObj.getString("processno");

		// 增加一行到已分配分录
		IDataModel dm = this.getModel();
		int[] row = dm.appendEntryRow("groupentity", index, 1);
		int currentIndex = row[0];
		DataEntityPropertyCollection groupProperties = groupObj.getDataEntityType().getProperties();
		dm.beginInit();
		for (IDataEntityProperty property : groupProperties) {
			String fieldName = property.getName();
			// 工序映射、工序描述赋值
			if ("prodstage".equals(fieldName) || "prodstage_id".equals(fieldName)) {
				dm.setValue(fieldName, Long.valueOf(prostatgeId), currentIndex);
				continue;
			}else if ("groupstatgedesc".equals(fieldName)) {
				dm.setValue(fieldName, dataObj.getString("prostatgedesc"), currentIndex);
				continue;
			}
			if("assignnumerator".equals(fieldName) || "tobeassignrate".equals(fieldName) ||  "unassignentryprorate".equals(fieldName)){
				dm.setValue(fieldName, BigDecimal.ZERO, currentIndex); // 待分配数为0
			}else if("qtynumerator".equals(fieldName)){ // 标准用量:分子
				dm.setValue(fieldName, qtynumerator, currentIndex);
			}else if("assignrate".equals(fieldName)){
				dm.setValue(fieldName, assignfixscrap, currentIndex);
			}else if("assignentryprorate".equals(fieldName)){
				dm.setValue(fieldName, preProRate, currentIndex);
			}else if("groupid".equals(fieldName)){
				dm.setValue(fieldName, groupId, currentIndex);
			}else if("stage".equals(fieldName)){
				dm.setValue(fieldName, Boolean.valueOf(isStage), currentIndex);
			}else if("proentryid".equals(fieldName)){
				dm.setValue(fieldName, Long.valueOf(proEntryId), currentIndex);
			}else if("entryprono".equals(fieldName)){
				dm.setValue(fieldName, proNo, currentIndex);
			}else if("seq".equals(fieldName) || "id".equals(fieldName) || "stageentity".equals(fieldName)){
				// 序号、主键及阶段分录不复制
			}else{
				// 其余字段复制自待分配行
				dm.setValue(fieldName, groupObj.get(fieldName), currentIndex);
			}
		}
		dm.endInit();
		// The new row is read back from the model so callers work on the live row, not on a copy.
		return dm.getEntryRowEntity("groupentity", currentIndex);
	}
	 
	/**
	 * 
	 * 描述： 处理阶段行信息
	 * @param groupData 分配数据
	 * @param groupObj 待分配行
	 * @param assignGroupObj 已分配行
	 * @param business
	 */
	private void dealStageRow(JSONObject groupData,DynamicObject groupObj,DynamicObject assignGroupObj,ProgramBusiness business){
		// For each assigned stage row in the result, reduces the source stage row's remaining
		// amounts and adds them to the assigned row's matching stage row, creating it when
		// missing. Source stage rows left with nothing to assign are removed at the end. For
		// example, remaining 5 with 2 assigned leaves 3.
		if(groupData == null || groupData.isEmpty() || groupObj == null){
			return;
		}
		JSONArray stageArray = groupData.getJSONArray("stageEntry");
		if(stageArray == null || stageArray.isEmpty()){
			return;
		}
		
		for(int i = 0; i < stageArray.size(); i++){
			JSONObject dataObj = (JSONObject)stageArray.get(i);
			String stageIdStr = dataObj.getString("stageEntryId");
			BigDecimal assignQty = dataObj.getBigDecimal("assignQty");
			BigDecimal assignFixRate = dataObj.getBigDecimal("assignFixRate");
			// The assigned row's stage copy is found by stagesourceid, which holds the id of the
			// source stage row it came from.
			DynamicObject stageEntryObj = business.getStageEntryObj(assignGroupObj, stageIdStr,"stagesourceid");
			
			// 被分配行信息更新
			DynamicObject stageEntry = business.getStageEntryObj(groupObj, stageIdStr,"id");
			BigDecimal stagenumerator = stageEntry.getBigDecimal("assignstagenumerator");
			stagenumerator = stagenumerator.subtract(assignQty);
			stageEntry.set("assignstagenumerator", stagenumerator);
			BigDecimal stagefixscrap = stageEntry.getBigDecimal("assginstagefixscrap");
			stagefixscrap = stagefixscrap.subtract(assignFixRate);
			stageEntry.set("assginstagefixscrap", stagefixscrap);

			// 1.存在则累加分配的阶段行
			DynamicObjectCollection stageEntryCol = assignGroupObj.getDynamicObjectCollection("stageentity");
			if(stageEntryObj != null){
				updateAssignedStageRow(stageEntryObj, assignQty, assignFixRate);
			}else{ // 2.不存在则新增已分配的阶段行
				addAssignedStageRow(stageEntryCol, stageEntry, assignQty, assignFixRate);
			}
			
		}
		
		// 删除已被分配的阶段分录
		removeAssignedStageEntry(groupObj);
	}
	
	 /**
     * 
     * 描述： 添加被分配的阶段行
     * @param stageEntryCol
     * @param stageEntry
     * @param assignQty
     * @param assignFixRate
     */
    private void addAssignedStageRow(DynamicObjectCollection stageEntryCol, DynamicObject stageEntry,
			BigDecimal assignQty, BigDecimal assignFixRate) {
		// Creates the assigned copy of a source stage row with a new id. Assigned amounts are set
		// to what was just assigned, remaining amounts to zero, and stagesourceid points at the
		// source row so later assignments add to it and unassign can find the source.
		if (stageEntryCol == null) {
			return;
		}
		
		// 1.被分配分录新增行信息
		DynamicObject stageObj = stageEntryCol.addNew();
		
		DataEntityPropertyCollection groupProperties = stageEntry.getDataEntityType().getProperties();
		ORM orm = ORM.create();
		long stageEntryId = orm.genLongId(stageEntryCol.getDynamicObjectType());	
		for (IDataEntityProperty property : groupProperties) {
			String fieldName = property.getName();
			if("seq".equals(fieldName)){
				continue;
			}else if("id".equals(fieldName)){
				stageObj.set(fieldName, stageEntryId);
			}else if("assignedstagenumerator".equals(fieldName)){
				stageObj.set(fieldName, assignQty);
			}else if("assginedstagefixscrap".equals(fieldName)){
				stageObj.set(fieldName, assignFixRate);
			}else if("assignstagenumerator".equals(fieldName) || "assginstagefixscrap".equals(fieldName)){ // 待分配数为0
				stageObj.set(fieldName, BigDecimal.ZERO);
			}else if("stagesourceid".equals(fieldName)){
				stageObj.set(fieldName, stageEntry.getString("id"));
			}else{
				stageObj.set(fieldName, stageEntry.get(fieldName));
			}
		}
	}

	/**
     * 
     * 描述： 更新已被分配的行
     * @param stageEntryObj
     */
	private void updateAssignedStageRow(DynamicObject stageEntryObj, BigDecimal assignQty, BigDecimal assignFixRate) {
		// Adds a further assignment to an assigned stage row that already exists.
		BigDecimal assignedstagenumerator = stageEntryObj.getBigDecimal("assignedstagenumerator");
		assignedstagenumerator = assignedstagenumerator.add(assignQty);
		stageEntryObj.set("assignedstagenumerator", assignedstagenumerator);
		
		BigDecimal assginedstagefixscrap = stageEntryObj.getBigDecimal("assginedstagefixscrap");
		assginedstagefixscrap = assginedstagefixscrap.add(assignFixRate);
		stageEntryObj.set("assginedstagefixscrap", assginedstagefixscrap);
	}
	/**
     * 
     * 描述： group entry row update
     * @param groupCol
     * @param index
     * @param qtynumerator
     * @param assignfixscrap
     * @param preProdRate
     */
	private DynamicObject updateGroupRow(DynamicObjectCollection groupCol, int index, BigDecimal qtynumerator,
			BigDecimal assignfixscrap, BigDecimal preProdRate) {
		// index is the 1-based seq from getSameAssign. The assigned row's numerator, fixed scrap
		// and ratio grow by the new assignment; for example, 4 plus 3 gives 7.
		if (groupCol == null || groupCol.isEmpty()) {
			return null;
		}
		// 已分配页签更新数据
		DynamicObject entryObj = groupCol.get(index - 1);
		BigDecimal entryqtynumerator = entryObj.getBigDecimal("qtynumerator");
		entryqtynumerator = entryqtynumerator.add(qtynumerator);
		entryObj.set("qtynumerator", entryqtynumerator);
		BigDecimal assignrate = entryObj.getBigDecimal("assignrate");
		assignrate = assignrate.add(assignfixscrap);
		entryObj.set("assignrate", assignrate);
		BigDecimal assignProRate = entryObj.getBigDecimal("assignentryprorate");
		assignProRate = assignProRate.add(preProdRate);
		entryObj.set("assignentryprorate", assignProRate);

		return entryObj;
	}
	  
	 /**
	  * Reverses each returned unassignment. The assigned row at groupseq loses the amounts, and
	  * the to-be-assigned row with the same groupid gets them back, or one is created. Stage rows
	  * are rolled back, and an assigned row left with nothing is queued for deletion after the
	  * loop. For example, assigned 4 with 4 cancelled becomes 0 and the row goes.
	  */
	 private void loadUnAssignData(JSONObject jsonObj) {
		 
		 JSONArray dataArray = jsonObj.getJSONArray("dataArray");
		 
		    if (dataArray == null || dataArray.isEmpty()) {
				return;
			}

			ProgramBusiness business = new ProgramBusiness();

			Set<Integer> removeSet = new HashSet<Integer>(128);
			boolean isproRate = isProRate();
			for (int i = 0; i < dataArray.size(); i++) {
				DynamicObjectCollection groupCol = this.getModel().getEntryEntity("groupentity");
				int unAssginIndex = groupCol.size();
				JSONObject dataObj = (JSONObject) dataArray.get(i);

				int groupseq = dataObj.getInteger("groupseq");
				BigDecimal qtynumerator = dataObj.getBigDecimal("qtynumerator");// 取消分配的用量分子
				BigDecimal assignfixscrap = dataObj.getBigDecimal("assignfixscrap");// 取消分配的生产附损
				BigDecimal cancerprorate = dataObj.getBigDecimal("cancerprorate");// 取消分配的产出比例
				String groupId = dataObj.getString("groupId");// 当前行的分组ID

				DynamicObject groupObj = groupCol.get(groupseq - 1);
				// 已分配行扣减用量分子、生产附损、产出比例
				BigDecimal entryqtynumerator = groupObj.getBigDecimal("qtynumerator");
				entryqtynumerator = entryqtynumerator.subtract(qtynumerator);
				groupObj.set("qtynumerator", entryqtynumerator);

				BigDecimal assignrate = groupObj.getBigDecimal("assignrate");
				assignrate = assignrate.subtract(assignfixscrap);
				groupObj.set("assignrate", assignrate);
				
				BigDecimal assignProRate = groupObj.getBigDecimal("assignentryprorate");
				assignProRate = assignProRate.subtract(cancerprorate);
				groupObj.set("assignentryprorate", assignProRate);

				// 有待分配行则累加用量分子、生产附损、产出比例
				int index = business.getToBeAssignedGroup(groupCol, groupId);
				DynamicObject toBeAssignGroupObj = null;
				if (index >= 0) {
					toBeAssignGroupObj = groupCol.get(index);
					BigDecimal assignnumerator = toBeAssignGroupObj.getBigDecimal("assignnumerator");
					assignnumerator = assignnumerator.add(qtynumerator);
					toBeAssignGroupObj.set("assignnumerator", assignnumerator);

					BigDecimal tobeassignrate = toBeAssignGroupObj.getBigDecimal("tobeassignrate");
					tobeassignrate = tobeassignrate.add(assignfixscrap);
					toBeAssignGroupObj.set("tobeassignrate", tobeassignrate);

					BigDecimal unAssignProRate = toBeAssignGroupObj.getBigDecimal("unassignentryprorate");
					unAssignProRate = unAssignProRate.add(cancerprorate);
					toBeAssignGroupObj.set("unassignentryprorate", unAssignProRate);

				} else {
					// 没有待分配行，则新增一行
					toBeAssignGroupObj = addUnAssignGroupRow(groupObj, unAssginIndex, qtynumerator, assignfixscrap,cancerprorate);
					// Read again after appending so groupObj is the live assigned row.
					groupCol = this.getModel().getEntryEntity("groupentity");
					groupObj = groupCol.get(groupseq - 1);
				}

				// 回退阶段分录
				String prodType = groupObj.getString("prodtype");
				dealUnAssignStageRow(dataObj, groupObj, toBeAssignGroupObj, business);
				boolean isAllStageEntryAssigned = business.isAllStageEntryAssigned(groupObj, "assignedstagenumerator");
				// In output-ratio mode, types A and B are judged by the assigned ratio left; other
				// rows by the numerator left. Both also need every stage row to have nothing
				// assigned.
				if(isproRate && ("A".equals(prodType) || "B".equals(prodType))){
					if(isAllStageEntryAssigned && assignProRate.compareTo(BigDecimal.ZERO) <= 0){
						removeSet.add(groupseq - 1);
					}
				}else{
					if(isAllStageEntryAssigned && entryqtynumerator.compareTo(BigDecimal.ZERO) <= 0){
						removeSet.add(groupseq - 1);
					}
				}
				
				
			}

			// Turns the queued 0-based indexes into the array deleteEntryRows needs.
			Integer[] retArray = removeSet.toArray(new Integer[removeSet.size()]);
			int[] retIntArray = Arrays.stream(retArray).mapToInt(Integer :: valueOf).toArray();
			this.getModel().deleteEntryRows("groupentity", retIntArray);
			this.getModel().updateCache();
			this.getView().updateView();
		}

		/**
	     * 
	     * 描述： 加一条未分配行信息
	     * @param unAssignGroupObj 已分配行
	     * @param index
	     * @param qtynumerator
	     * @param assignfixscrap
	     * @param cancerprorate
	     * @return 新增的待分配行
	     */
		private DynamicObject addUnAssignGroupRow(DynamicObject unAssignGroupObj, int index, BigDecimal qtynumerator,
				BigDecimal assignfixscrap, BigDecimal cancerprorate) {
			// Builds a to-be-assigned row from an assigned one. Process link, stage and
			// description are cleared, the stage flag is false, the remaining numerator, fixed
			// scrap and ratio are set to the cancelled amounts and the assigned numerator and
			// ratio are zero. Init mode keeps these writes from firing propertyChanged.
			IDataModel dm = this.getModel();
			int[] row = dm.appendEntryRow("groupentity", index, 1);
			int currentIndex = row[0];
			DataEntityPropertyCollection groupProperties = unAssignGroupObj.getDataEntityType().getProperties();
			dm.beginInit();
			for (IDataEntityProperty property : groupProperties) {
				String fieldName = property.getName();
				// 工序映射不赋值
				if ("prodstage".equals(fieldName) || "prodstage_id".equals(fieldName)) {
					dm.setValue(fieldName, null, currentIndex);
				} else if ("entryprono".equals(fieldName)) {
					dm.setValue(fieldName, null, currentIndex);
				} else if ("groupstatgedesc".equals(fieldName)) {
					dm.setValue(fieldName, null, currentIndex);
				} else if ("proentryid".equals(fieldName)) {
					dm.setValue(fieldName, null, currentIndex);
				} else if ("assignnumerator".equals(fieldName)) {
					dm.setValue(fieldName, qtynumerator, currentIndex);
				} else if ("qtynumerator".equals(fieldName)) {
					dm.setValue(fieldName, BigDecimal.ZERO, currentIndex);
				} else if ("tobeassignrate".equals(fieldName)) {
					dm.setValue(fieldName, assignfixscrap, currentIndex);
				} else if ("unassignentryprorate".equals(fieldName)) {
					dm.setValue(fieldName, cancerprorate, currentIndex);
				} else if ("stage".equals(fieldName)) {
					dm.setValue(fieldName, Boolean.valueOf(false), currentIndex);
				} else if ("assignentryprorate".equals(fieldName)) {
					dm.setValue(fieldName, BigDecimal.ZERO, currentIndex);
				} else if("seq".equals(fieldName) || "id".equals(fieldName) || "stageentity".equals(fieldName)){
					// 序号、主键及阶段分录不复制
				} else {
					dm.setValue(fieldName, unAssignGroupObj.get(fieldName), currentIndex);
				}
			}
			dm.endInit();
			return dm.getEntryRowEntity("groupentity", currentIndex);
		}

		/**
		 * assigenGroupObj is the assigned row and sourceGroupObj the to-be-assigned row. Each
		 * cancelled stage amount is taken from the assigned stage row and returned to the source
		 * stage row named by its stagesourceid, which is recreated if it was removed after being
		 * fully assigned.
		 */
		private void dealUnAssignStageRow(JSONObject groupData, DynamicObject assigenGroupObj,DynamicObject sourceGroupObj, ProgramBusiness business) {
			if(groupData == null || groupData.isEmpty() || assigenGroupObj == null){
				return;
			}
			JSONArray stageArray = groupData.getJSONArray("stageEntry");
			if(stageArray == null || stageArray.isEmpty()){
				return;
			}		
			for(int i = 0; i < stageArray.size(); i++){
				JSONObject dataObj = (JSONObject)stageArray.get(i);
				String stageIdStr = dataObj.getString("stageEntryId");
				BigDecimal assignQty = dataObj.getBigDecimal("assignQty");
				BigDecimal assignFixRate = dataObj.getBigDecimal("assignFixRate");
				
				// 已分配分录更新数据
				DynamicObject stageEntry = business.getStageEntryObj(assigenGroupObj, stageIdStr,"id");
				BigDecimal stagenumerator = stageEntry.getBigDecimal("assignedstagenumerator");
				stagenumerator = stagenumerator.subtract(assignQty);
				stageEntry.set("assignedstagenumerator", stagenumerator);
				BigDecimal stagefixscrap = stageEntry.getBigDecimal("assginedstagefixscrap");
				stagefixscrap = stagefixscrap.subtract(assignFixRate);
				stageEntry.set("assginedstagefixscrap", stagefixscrap);
				
				// 获取关联的原分录编号
				String srouceId = stageEntry.getString("stagesourceid");
				DynamicObject sourceStageEntryObj = business.getStageEntryObj(sourceGroupObj,srouceId, "id");
				if(sourceStageEntryObj != null){
					updateUnAssignedStageRow(sourceStageEntryObj, assignQty, assignFixRate);
				}else{
					addUnAssignedStageRow(sourceGroupObj, stageEntry, assignQty, assignFixRate);
				}
				
			}
		}

		 /**
		  * The first parameter is the to-be-assigned group row. The recreated stage row takes its
		  * id from stagesourceid, so it gets back the identity the assigned copy points to. Its
		  * remaining amounts equal what was returned, its assigned amounts are zero and its own
		  * source is cleared. A stage row without a source is skipped.
		  */
		 private void addUnAssignedStageRow(DynamicObject sourceStageEntryObj, DynamicObject stageEntry,
					BigDecimal assignQty, BigDecimal assignFixRate) {
				String sourceId = stageEntry.getString("stagesourceid");
				if(sourceId == null || "".equals(sourceId)){
					return;
				}
			 DynamicObjectCollection stageEntryCol = sourceStageEntryObj.getDynamicObjectCollection("stageentity");
				// 待分配分录新增行信息
				DynamicObject stageObj = stageEntryCol.addNew();
				
				DataEntityPropertyCollection groupProperties = stageEntry.getDataEntityType().getProperties();
				for (IDataEntityProperty property : groupProperties) {
					String fieldName = property.getName();
					if("seq".equals(fieldName)){
						continue;
					}else if("id".equals(fieldName)){
						stageObj.set(fieldName, Long.valueOf(sourceId));
					}else if("assignstagenumerator".equals(fieldName)){
						stageObj.set(fieldName, assignQty);
					}else if("assginstagefixscrap".equals(fieldName)){
						stageObj.set(fieldName, assignFixRate);
					}else if("assignedstagenumerator".equals(fieldName) || "assginedstagefixscrap".equals(fieldName)){ // 已分配数为0
						stageObj.set(fieldName, BigDecimal.ZERO);
					}else if("stagesourceid".equals(fieldName)){
						stageObj.set(fieldName, "");
					}else{
						stageObj.set(fieldName, stageEntry.get(fieldName));
					}
				}
		 }
		 
		 /**
		  * Adds returned amounts back to the remaining fields of a source stage row that still
		  * exists.
		  */
		 private void updateUnAssignedStageRow(DynamicObject sourceStageEntryObj,
					BigDecimal assignQty, BigDecimal assignFixRate) {
				BigDecimal assignedstagenumerator = sourceStageEntryObj.getBigDecimal("assignstagenumerator");
				assignedstagenumerator = assignedstagenumerator.add(assignQty);
				sourceStageEntryObj.set("assignstagenumerator", assignedstagenumerator);
				
				BigDecimal assginedstagefixscrap = sourceStageEntryObj.getBigDecimal("assginstagefixscrap");
				assginedstagefixscrap = assginedstagefixscrap.add(assignFixRate);
				sourceStageEntryObj.set("assginstagefixscrap", assginedstagefixscrap);
		 }

	  
	  /**
	   * Sends every process row that has both a process number and a description, not only
	   * selected rows, with id, number, stage and stage flag for the assign form to choose from.
	   */
	  private JSONArray getSelectedProEntry(){
		  JSONArray retArray = new JSONArray();
		  IDataModel dm = getModel();
		  DynamicObjectCollection entryCol = dm.getEntryEntity("entryentity");
		  		  
		  for(int i = 0; i < entryCol.size(); i++){
			  JSONObject obj = new JSONObject();
			  DynamicObject entryObj = entryCol.get(i);
			  String prostatgedesc = entryObj.getString("prostatgedesc");
			  String processno = entryObj.getString("processno");
			  if(prostatgedesc != null && !"".equals(prostatgedesc) && processno != null && !"".equals(processno) ){
					  DynamicObject proStageObj = entryObj.getDynamicObject("prostatge");
					  obj.put("id", entryObj.getLong("id"));
					  obj.put("processno", entryObj.getInt("processno"));
					  obj.put("prostatge", proStageObj == null ? null : proStageObj.getLong("id"));
					  obj.put("prostatgedesc", entryObj.getString("prostatgedesc"));
					  obj.put("isstage", entryObj.getBoolean("isstage"));
					  retArray.add(obj);					  
			  }
		  }
		  
		  return retArray;
	  }
	  
	  
	  /**
	   * 描述： 获取可分配的组件分录行
	   * @return
	   */
	  private JSONArray getSelectedGroupEntry(){
		  // Sends component rows that still have something to assign. In output-ratio mode types A
		  // and B need a positive remaining ratio; other rows need a positive remaining numerator
		  // or at least one stage row not fully assigned.
		  JSONArray retArray = new JSONArray();
		  IDataModel dm = getModel();
		  ProgramBusiness business = new ProgramBusiness();
		  DynamicObjectCollection entryCol = dm.getEntryEntity("groupentity");
		  boolean isproRate = isProRate();
		  for(int i = 0; i < entryCol.size(); i++){
			  JSONObject obj = new JSONObject();
			  DynamicObject entryObj = entryCol.get(i);
			  BigDecimal assignnumerator = entryObj.getBigDecimal("assignnumerator");
			  BigDecimal unAssignProRate = entryObj.getBigDecimal("unassignentryprorate");
			  String prodType = entryObj.getString("prodtype");
			  // 当前行没有被全部分配才可以进行分配
			  boolean isAllStageEntryAssigned = business.isAllStageEntryAssigned(entryObj, "assignstagenumerator");
			  if(isproRate && ("A".equals(prodType) || "B".equals(prodType)) 
					  ? unAssignProRate.compareTo(BigDecimal.ZERO) > 0 
					  : !isAllStageEntryAssigned || assignnumerator.compareTo(BigDecimal.ZERO) > 0){
				  DynamicObject matObj = entryObj.getDynamicObject("entrymaterial");
				  DynamicObject verObj = entryObj.getDynamicObject("entryversion");
				  DynamicObject auxpObj = entryObj.getDynamicObject("entryauxproperty");
				  DynamicObject unitObj = entryObj.getDynamicObject("entryunit");
				  obj.put("id", entryObj.getLong("id"));
				  obj.put("seq", entryObj.getInt("seq"));
				  obj.put("prodtype", entryObj.getString("prodtype"));
				  obj.put("entrymaterial", matObj == null ? null : matObj.getLong("id"));
				  obj.put("entrydesc", entryObj.getString("entrydesc"));
				  obj.put("entryunit", unitObj == null ? null : unitObj.getLong("id"));
				  obj.put("entryversion", verObj == null ? null : verObj.getLong("id"));
				  obj.put("entryauxproperty", auxpObj == null ? null : auxpObj.getLong("id"));
				  obj.put("entryqtytype", entryObj.getString("entryqtytype"));
				  obj.put("assignnumerator", entryObj.getBigDecimal("assignnumerator"));
				  obj.put("assigndenominator", entryObj.getBigDecimal("assigndenominator"));
				  obj.put("entryisjumplevel", entryObj.getBoolean("entryisjumplevel"));
				  obj.put("groupid", entryObj.getString("groupid"));
				  obj.put("tobeassignrate", entryObj.getBigDecimal("tobeassignrate"));
				  obj.put("sourceid", entryObj.getString("sourceid"));
				  obj.put("pgroupid", entryObj.getString("pgroupid"));
				  obj.put("cgroupid", entryObj.getString("cgroupid"));
				  obj.put("unassignentryprorate", entryObj.getBigDecimal("unassignentryprorate"));
				  setAssignedStageEntryData(entryObj, obj, "pro_assign");
				  retArray.add(obj);					  
			  }
		  }
		  
		  return retArray;
	  }
	  
	  /**
	     * 
	     * 描述： 把阶段分录内容放入到obj中
	     * @param entryObj 组成信息行
	     * @param obj 组成信息数据对象
	     * @param opType 操作类型
	     */
	    private void setAssignedStageEntryData(DynamicObject entryObj, JSONObject obj,String opType) {
	    	// Adds the row's stage entries as a JSON array. For pro_assign, stage rows with
	    	// nothing left to assign are skipped, and for pro_unassign those with nothing
	    	// assigned; for example, remaining 0 and assigned 3 is sent for unassign but not for
	    	// assign. Any other opType sends every stage row.
	    	if(entryObj == null || obj == null){
	    		return;
	    	}
	    	JSONArray stageArray = new JSONArray();
	    	DynamicObjectCollection stageEntryCol = entryObj.getDynamicObjectCollection("stageentity");
	    	for(int i = 0; i < stageEntryCol.size(); i++){
		    	 JSONObject stageObj = new JSONObject();
		    	 DynamicObject stageEntryObj = stageEntryCol.get(i);
		    	 BigDecimal assignQty = stageEntryObj.getBigDecimal("assignstagenumerator");
		    	 BigDecimal unAssignQty = stageEntryObj.getBigDecimal("assignedstagenumerator");
		    	 // 分配时跳过待分配用量为0的行，取消分配时跳过已分配用量为0的行
		    	 if((assignQty.compareTo(BigDecimal.ZERO) > 0 || !"pro_assign".equals(opType))
		    			 && (unAssignQty.compareTo(BigDecimal.ZERO) > 0 || !"pro_unassign".equals(opType))){
			    	 stageObj.put("batchstartqty", stageEntryObj.getBigDecimal("batchstartqty"));
			    	 stageObj.put("batchendqty", stageEntryObj.getBigDecimal("batchendqty"));
			    	 stageObj.put("isstagefix", stageEntryObj.getBoolean("isstagefix"));
			    	 stageObj.put("assignstagenumerator", stageEntryObj.getBigDecimal("assignstagenumerator"));
			    	 stageObj.put("assginstagedenominator", stageEntryObj.getBigDecimal("assginstagedenominator"));
			    	 stageObj.put("assginstagefixscrap", stageEntryObj.getBigDecimal("assginstagefixscrap"));
			    	 stageObj.put("id", stageEntryObj.getLong("id"));
			    	 stageObj.put("assignedstagenumerator", stageEntryObj.getBigDecimal("assignedstagenumerator"));
			    	 stageObj.put("assginedstagedenominator", stageEntryObj.getBigDecimal("assginedstagedenominator"));
			    	 stageObj.put("assginedstagefixscrap", stageEntryObj.getBigDecimal("assginedstagefixscrap"));
			    	 stageObj.put("stagesourceid", stageEntryObj.getLong("stagesourceid"));
			    	 stageArray.add(stageObj);
		    	 }
	    	}
	    	obj.put("stageentity", stageArray);
	    }
	  
	  /**
	   * Sends every assigned component row (proentryid not empty and not "0"), with its assigned
	   * amounts, process link and assigned stage amounts, to the unassign form.
	   */
	  private JSONArray getAssignGroupEntry(){
		  JSONArray retArray = new JSONArray();
		  IDataModel dm = getModel();
		  DynamicObjectCollection entryCol = dm.getEntryEntity("groupentity");
		  for(int i = 0; i < entryCol.size(); i++){
			  JSONObject obj = new JSONObject();
			  DynamicObject entryObj = entryCol.get(i);
			  String proEntryId = entryObj.getString("proentryid");
			  if(proEntryId != null && !"".equals(proEntryId)
					  && !"0".equals(proEntryId)){
				  DynamicObject matObj = entryObj.getDynamicObject("entrymaterial");
				  DynamicObject verObj = entryObj.getDynamicObject("entryversion");
				  DynamicObject auxpObj = entryObj.getDynamicObject("entryauxproperty");
				  DynamicObject prodStageObj = entryObj.getDynamicObject("prodstage");
				  DynamicObject unitObj = entryObj.getDynamicObject("entryunit");
				  obj.put("id", entryObj.getLong("id"));
				  obj.put("seq", entryObj.getInt("seq"));
				  obj.put("prodtype", entryObj.getString("prodtype"));
				  obj.put("entrymaterial", matObj == null ? null : matObj.getLong("id"));
				  obj.put("entrydesc", entryObj.getString("entrydesc"));
				  obj.put("entryunit", unitObj == null ? null : unitObj.getLong("id"));
				  obj.put("entryversion", verObj == null ? null : verObj.getLong("id"));
				  obj.put("entryauxproperty", auxpObj == null ? null : auxpObj.getLong("id"));
				  obj.put("entryqtytype", entryObj.getString("entryqtytype"));
				  obj.put("qtynumerator", entryObj.getBigDecimal("qtynumerator"));
				  obj.put("qtydenominator", entryObj.getBigDecimal("qtydenominator"));
				  obj.put("entryisjumplevel", entryObj.getBoolean("entryisjumplevel"));
				  obj.put("prodstage", prodStageObj == null ? null : prodStageObj.getLong("id"));
				  obj.put("groupid", entryObj.getString("groupid"));
				  obj.put("assignrate", entryObj.getBigDecimal("assignrate"));
				  obj.put("assignentryprorate", entryObj.getBigDecimal("assignentryprorate"));
				  obj.put("proentryid", entryObj.getString("proentryid"));
				  obj.put("groupstatgedesc", entryObj.getString("groupstatgedesc"));
				  obj.put("pgroupid", entryObj.getString("pgroupid"));
				  obj.put("cgroupid", entryObj.getString("cgroupid"));
				  obj.put("entryprono", entryObj.getString("entryprono"));
				  obj.put("groupstatgedesc", entryObj.getString("groupstatgedesc"));
				  obj.put("stage",entryObj.getBoolean("stage"));
				  setAssignedStageEntryData(entryObj, obj,"pro_unassign");
				  retArray.add(obj);
			  }
		  }
		  
		  return retArray;
	  }
	
	/**
	 * 
	 * 描述: 加载表头BOM
	 */
	private void loadHeadBom(){
		// Reloads the head BOM into the component rows. Rows created by an earlier head load
		// (createtype B) are removed only when filterIndex finds their keys in the cached set, so
		// rows from the earlier BOM are replaced and other rows stay. The load ignores the head
		// version and uses quantity 1.
		IDataModel dm = this.getModel();
		DynamicObject matObj = (DynamicObject)dm.getValue("material"); 
		DynamicObject bomObj = (DynamicObject)dm.getValue("bom"); 
		
		DynamicObjectCollection groupEntryCol = getModel().getEntryEntity("groupentity");
		ProgramBusiness business = new ProgramBusiness();
		int[] indexArray = business.getSeqByCreateType(groupEntryCol, "B");
		indexArray = filterIndex(indexArray);
	    if(matObj == null || (indexArray).length > 0){
			dm.deleteEntryRows("groupentity", indexArray);
	    }
	    
	    DynamicObject auxpObj = (DynamicObject)dm.getValue("auxpro");
	    DynamicObject version = null;
		
		this.loadBom(matObj, version, auxpObj, null, "proLoad", BigDecimal.ONE, null,bomObj);
		// A chosen BOM also supplies the head output ratio and yield rate, overwriting what the
		// material plan set.
		if(bomObj !=null){
			// 带出BOM的产出比例和产出率
			DynamicObject bomitem = QueryServiceHelper.queryOne("pdm_mftbom", "id,headoutputpercent,yieldrate", new QFilter[]{new QFilter("id","=",bomObj.getLong("id"))});
			if(bomitem!=null){
				dm.setValue("prorate", bomitem.get("headoutputpercent"));
				this.getView().updateView("prorate");
				dm.setValue("yieldrate", bomitem.get("yieldrate"));
				this.getView().updateView("yieldrate");
			}
		}
	}
	
	/**
	 * Loads the child BOM of a jump-level component row with a material. Children from an earlier
	 * load under the same cgroupid are removed first. The quantity is numerator / denominator at
	 * scale 10, HALF_UP, so 1/3 loads 0.3333333333 per unit.
	 */
	private boolean loadChildBom(int index) {
		DynamicObjectCollection groupEntryCol = getModel().getEntryEntity("groupentity");
		DynamicObject groupoObj = groupEntryCol.get(index);
		String groupEntryId = FmmProgrameHelper.getCGroupId(groupoObj);
		DynamicObject entryMat = groupoObj.getDynamicObject("entrymaterial");
		DynamicObject entryVer = groupoObj.getDynamicObject("entryversion");
		
		DynamicObject auxpObj = groupoObj.getDynamicObject("entryauxproperty");
		boolean isJumpLevel = groupoObj.getBoolean("entryisjumplevel");
		String createType = groupoObj.getString("createtype");
		// 不是跳层件不能进行数据加载
		if (!isJumpLevel) {
			this.getView().showTipNotification(ResManager.loadKDString("非跳层件不能进行数据加载。", "ProgrameEditPlugin_12", "mmc-fmm-formplugin", new Object[0]));
			return false;
		}
		if (entryMat == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写组件编码。", "ProgrameEditPlugin_13", "mmc-fmm-formplugin", new Object[0]));
			return false;
		}

		// 删除已有的组成信息
		Set<String> groupEntryIdSet = new HashSet<String>(groupEntryCol.size());
		groupEntryIdSet.add(groupEntryId);
		deleteJumpChildGroup(groupEntryCol, groupEntryIdSet);

		// 获取数量
		BigDecimal entryQty = (groupoObj.getBigDecimal("entryqtynumerator"))
				.divide(groupoObj.getBigDecimal("entryqtydenominator"), 10, RoundingMode.HALF_UP);

		// 按组件编码、版本、组件分录ID、辅助属性、数量加载
		return loadBom(entryMat, entryVer, auxpObj, groupEntryId, "entryLoad", entryQty,
				createType, null);
	}
	
	/**
	 * 
	 * 描述: 加载物料对应的BOM到组成信息
	 * @param matObj 物料
	 * @param verObj 版本
	 * @return 是否加载成功
	 */

	private boolean loadBom(DynamicObject matObj, DynamicObject verObj, DynamicObject auxpObj,
			String groupEntryId,String loadType,BigDecimal qty, String createType,DynamicObject sbom){
		// Runs ProgramBusiness.loadBom for the org, material, version, expand config, auxiliary
		// property, quantity and BOM, then inserts the rows starting after getMaxIndex. A head
		// load needs a chosen BOM and reports both no result and an empty result; a child load
		// reports only a null result, so an empty one still returns true.
		IFormView fv = this.getView();
		IDataModel dm = this.getModel();
		DynamicObject orgObj = (DynamicObject)dm.getValue("createorg");
		DynamicObject expandconfigObj = (DynamicObject)dm.getValue("expandconfig");
		
		long orgId = orgObj == null ? 0 : orgObj.getLong("id");
		long matId = matObj == null ? 0 : matObj.getLong("id");
		long verId = verObj == null ? 0 : verObj.getLong("id");
		long auxpId = auxpObj == null ? 0 : auxpObj.getLong("id");
		long configId = expandconfigObj == null ? 0 : expandconfigObj.getLong("id");

		DynamicObjectCollection entryCol = dm.getEntryEntity("groupentity");
		ProgramBusiness business = new ProgramBusiness();
		int index = business.getMaxIndex(entryCol);
		if(sbom == null && "proLoad".equals(loadType)){// 表头加载时未选BOM给提示
			this.getView().showTipNotification
			(ResManager.loadKDString("请先选择BOM。", 
					"ProgrameEditPlugin_34", "mmc-fmm-formplugin", new Object[0]));
			return false;
		}
		JSONArray dataArray = business.loadBom(orgId, matId, verId, configId, auxpId, qty,sbom==null?0:sbom.getLong("id"));
		if(dataArray == null || (dataArray.isEmpty() && "proLoad".equals(loadType))){// 表头加载无数据时提示，子件加载无数据不提示
			this.getView().showTipNotification(ResManager.loadKDString("不存在满足条件的BOM。", "ProgrameEditPlugin_10", "mmc-fmm-formplugin", new Object[0]));
			return false;
		}
		
		Map<Object,DynamicObject> matMap = business.getMaterial(dataArray);
		
		// Inserting inside init mode keeps the new rows from firing propertyChanged; the cache
		// update, view refresh and loadGroupData afterwards apply the locks to the new rows.
		dm.beginInit();
		insertGroupEntryData(fv, dm, dataArray, index, matMap, loadType, groupEntryId, "D", "A",createType);
		dm.endInit();
		
		dm.updateCache();
		fv.updateView("groupentity");
		loadGroupData();
		
		fv.showSuccessNotification(ResManager.loadKDString("加载成功。", "ProgrameEditPlugin_1", "mmc-fmm-formplugin", new Object[0]));
		return true;
	}
	
	
	/**
	 * Row insertion is done by ProgrameLoadBomPlugin.insertGroupEntryData with the same arguments.
	 */
	public void insertGroupEntryData(IFormView fv, IDataModel dm, JSONArray dataArray, int index,
			Map<Object, DynamicObject> matMap, String loadType, String groupEntryId, String prodtype,
			String investproduct, String createType) {
		ProgrameLoadBomPlugin boms = new ProgrameLoadBomPlugin();
		boms.insertGroupEntryData(fv, dm, dataArray, index, matMap, loadType, groupEntryId, prodtype, investproduct,
				createType);
	}
	
	/**
	 * 
	 * 描述: 获取选中行同组的已分配行索引
	 * @return 待删除的行索引
	 */
	private Set<Integer> deleteAssignEntryData(){
		// For each selected row, collects the 0-based indexes (seq - 1) of every assigned row with
		// the same groupid, so deleting a component also deletes what was split off from it.
		DynamicObjectCollection groupEntryCol = getModel().getEntryEntity("groupentity");
		if(groupEntryCol == null || groupEntryCol.isEmpty()){
			return new HashSet<Integer>(1);
		}
		EntryGrid entryGrid = this.getView().getControl("groupentity");
		int[] selectRows = entryGrid.getSelectRows();
		Set<Integer> deleteSet = new HashSet<Integer>(groupEntryCol.size());
		for(int index : selectRows){
			DynamicObject entryObj = groupEntryCol.get(index);
			String groupId = entryObj.getString("groupid");
			for(int i = 0; i < groupEntryCol.size(); i++){
				DynamicObject groupObj = groupEntryCol.get(i);
				int seq = groupObj.getInt("seq");
				String entryGroupId = groupObj.getString("groupid");
				String proEntryId = groupObj.getString("proentryid");
				if(proEntryId != null && !"".equals(proEntryId) && groupId != null && groupId.equals(entryGroupId)){
					deleteSet.add(seq - 1);
				}
			}
		}
		return deleteSet;
	}
	
	/**
	 * Fills defaults in rows just added to any of the three entries, told apart by entity type
	 * name. insertRow is negative for an appended row and the target position for an inserted one.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		IFormView fv = this.getView();
		IDataModel dm = this.getModel();
		int insertRow = e.getInsertRow();
		String entryName = e.getRowDataEntities()[0].getDataEntity().getDataEntityType().getName();
		ProgramBusiness business = new ProgramBusiness();
		int index = e.getRowDataEntities()[0].getRowIndex();
		if("entryentity".equals(entryName)){
			DynamicObject entryObj = dm.getEntryRowEntity("entryentity", index);
			ORM orm = ORM.create();
			// The id is generated at once, before saving, because component rows link to process
			// rows by this id through proentryid.
			long entryId = orm.genLongId(entryObj.getDataEntityType());
			entryObj.set("id", Long.valueOf(entryId));
			DynamicObject proRouteObj = (DynamicObject)dm.getValue("proroute");
			DynamicObject proCtrStrategy = proRouteObj == null ? null : proRouteObj.getDynamicObject("processstrategy");
			dm.setValue("proctrlstrategy", proCtrStrategy, index);
			DynamicObject baseUnitObj = (DynamicObject)dm.getValue("baseunit");
			dm.setValue("probaseunit", baseUnitObj, index);
			DynamicObject matObj = (DynamicObject)dm.getValue("material");
			if(matObj != null){
				DynamicObject matUnitObj = matObj.getDynamicObject("baseunit");
				dm.setValue("prounit", matUnitObj, index);
			}
			// 追加行时自动生成下一个工序号
			if(insertRow < 0){
				DynamicObjectCollection entryCol = dm.getEntryEntity("entryentity");
				int nextProNo = business.getNextProNo(entryCol);
				dm.setValue("processno", Integer.valueOf(nextProNo), index);
			}
			this.getModel().updateCache();
			this.getView().updateView("entryentity");
		}else if("groupentity".equals(entryName)){
			DynamicObject matObj = (DynamicObject)dm.getValue("material");
			DynamicObject entryObj = dm.getEntryRowEntity("groupentity", index);
			// cgroupid is set from the row itself, so children later loaded under this row can be
			// found by it.
			entryObj.set("parentmat", matObj);
			entryObj.set("cgroupid", FmmProgrameHelper.getCGroupId(entryObj));
			isShowStageEntry(index, "afterAddRow");
			this.getModel().updateCache();
			this.getView().updateView();
		}else if("stageentity".equals(entryName)){
			DynamicObject entryObj = dm.getEntryRowEntity("stageentity", index);
			ORM orm = ORM.create();
			long entryId = orm.genLongId(entryObj.getDataEntityType());
			entryObj.set("id", Long.valueOf(entryId));
			// For an inserted stage row the defaults go to the insert position.
			if(insertRow >= 0){
				index = insertRow;
			}
			int groupIndex = dm.getEntryCurrentRowIndex("groupentity");
			BigDecimal wastagerate = setScraprateformMaterialPlan(dm, fv, groupIndex);
			dm.setValue("stagescraprate", wastagerate, index);
			// 新阶梯行的批量起始数接续已有的最大批量终止数
			DynamicObjectCollection stageEntryCol = dm.getEntryEntity("stageentity");
			// The new batch range continues from the highest end quantity among this row's stage
			// rows and, when the row has a groupid, its assigned copies. For example, a maximum
			// end of 100 gives start 100 and end 101; with nothing yet the range is 0 to 1.
			BigDecimal maxEndQty = business.getMaxEndQty(stageEntryCol);
			DynamicObject groupObj = dm.getEntryRowEntity("groupentity", groupIndex);
			String groupId = groupObj.getString("groupid");
			DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");
			if(groupId != null && !"".equals(groupId)){
				BigDecimal assignMaxEndQty = business.getAssignStageMaxEndQty(groupEntryCol, groupId);
				maxEndQty = maxEndQty.compareTo(assignMaxEndQty) >= 0 ? maxEndQty : assignMaxEndQty;
			}
			if(maxEndQty.compareTo(BigDecimal.ZERO) > 0){
				BigDecimal startQty = maxEndQty;
				dm.setValue("batchstartqty", startQty, index);
				BigDecimal endQty = startQty.add(BigDecimal.ONE);
				dm.setValue("batchendqty", endQty, index);
			}else{
				dm.setValue("batchstartqty", BigDecimal.ZERO, index);
				dm.setValue("batchendqty", BigDecimal.ONE, index);
			}
		}
	}
	
	/**
	 * 
	 * 描述: 按生产线带出工序分录
	 * @param proRouteId 生产线ID
	 */
	private void addProEntry(long proRouteId){
		// Adds one process row per process of the production line, copying number, stage,
		// description, parent, stage and milestone flags, head base unit and the line's process
		// strategy. Stage processes also get activity rows from the line.
		IDataModel dm = this.getModel();
		DynamicObject orgObj = (DynamicObject)dm.getValue("createorg");
		DynamicObject matObj = (DynamicObject)dm.getValue("material");
		DynamicObject baseUnit = matObj == null ? null : matObj.getDynamicObject("baseunit");
		ProgramBusiness business = new ProgramBusiness();
		DynamicObjectCollection proEntryCol = business.getProRouteProcess(proRouteId, orgObj);
		DynamicObject proRouteObj = BusinessDataServiceHelper.loadSingle("mpdm_workcentre",
				new QFilter[]{new QFilter("id", "=", Long.valueOf(proRouteId))});
		DynamicObject stratety = proRouteObj == null ? null : proRouteObj.getDynamicObject("processstrategy");
		int index = -1;
		for(int i = 0; i < proEntryCol.size(); i++){
			index += i;
			DynamicObject entryObj = proEntryCol.get(i);
			int[] row = dm.appendEntryRow("entryentity", index, 1);
			int currentIndex = row[0];
			// A stage value that is not a Boolean counts as non-stage, so no activity rows are
			// generated for it.
			boolean isStage = entryObj.get("stage") instanceof Boolean
					? ((Boolean)entryObj.get("stage")).booleanValue() : false;
			dm.setValue("processno", entryObj.get("procNo"), currentIndex);
			dm.setValue("prostatge", entryObj.get("proNum"), currentIndex);
			dm.setValue("prostatgedesc", entryObj.get("proDesc"), currentIndex);
			dm.setValue("parentprocessno", entryObj.get("parentProNo"), currentIndex);
			dm.setValue("isstage", entryObj.get("stage"), currentIndex);
			dm.setValue("milestone", entryObj.get("milestone"), currentIndex);
			dm.setValue("probaseunit", baseUnit, currentIndex);
			dm.setValue("proctrlstrategy", stratety, currentIndex);
			if(isStage && proRouteObj != null){
				setActiveInfo(proRouteObj, dm, currentIndex);
			}
		}
		this.getView().updateView();
		setActiveToolBarVisible(getSelectRowIndex());
	}
	
	/**
	 * 
	 * 描述: 按生产线的工序活动及资源生成工序活动明细
	 */
	private void setActiveInfo(DynamicObject proRouteObj, IDataModel dm, int currentIndex){
		// Replaces the activity rows of the process row. Each line activity with a process number
		// gives one row, or one row per line resource when resources exist; for example, 2
		// activities and 3 resources give 6 rows. Nothing changes when the line has no activities.
		DynamicObjectCollection proActiveTables = proRouteObj.getDynamicObjectCollection("processactivetable");
		DynamicObjectCollection reSouces = proRouteObj.getDynamicObjectCollection("entryresouce");
		Object optionV = dm.getValue("activeentity", currentIndex);
		if(proActiveTables.isEmpty() || optionV == null){
			return;
		}
		DynamicObjectCollection actives = (DynamicObjectCollection)optionV;
		actives.clear();
		for(DynamicObject proActive : proActiveTables){
			DynamicObject processNumber = proActive.getDynamicObject("processnumber");
			if(processNumber == null){
				continue;
			}
			if(reSouces.isEmpty()){
				DynamicObject active = actives.addNew();
				active.set("activenum", processNumber);
				active.set("activeunit", proActive.getDynamicObject("processunit"));
				active.set("basicqty", proActive.getBigDecimal("processqty"));
				active.set("activeformula", proActive.getDynamicObject("activeformula"));
				active.set("activereportformula", proActive.getDynamicObject("reportformula"));
				continue;
			}
			// 每个资源生成一行活动
			for(int i = 0; i < reSouces.size(); i++){
				DynamicObject reSouce = reSouces.get(i);
				DynamicObject active = actives.addNew();
				active.set("activenum", processNumber);
				active.set("activeunit", proActive.getDynamicObject("processunit"));
				active.set("basicqty", proActive.getBigDecimal("processqty"));
				active.set("activeformula", proActive.getDynamicObject("activeformula"));
				active.set("activereportformula", proActive.getDynamicObject("reportformula"));
				active.set("resouce", reSouce.getDynamicObject("resource"));
			}
		}
	}
	
	/**
	 * 
	 * 描述: 字段变更时确认是否清空已加载数据
	 */
	private void isDeleteGroupEntry(String opType, String field, Object oldVal, Object newVal, String fieldName){
		// Asks whether to clear loaded data after a header change. The callback id is JSON
		// carrying the op type, the old id, the field and, when needed, the new material's unit id
		// or the new line id, which isDeleteEntry reads after the answer. A line change while
		// components are linked to stages returns without asking.
		JSONObject json = new JSONObject();
		long oldId = oldVal == null ? 0 : ((DynamicObject)oldVal).getLong("id");
		json.put("callBackId", opType);
		json.put("oldVal", oldId);
		if("matChange".equals(opType) && newVal != null){
			DynamicObject newMatObj = (DynamicObject)newVal;
			DynamicObject unitObj = newMatObj.getDynamicObject("baseunit");
			long unitId = unitObj == null ? 0 : unitObj.getLong("id");
			json.put("unitId", unitId);
		}else if("proRouteChange".equals(opType) && newVal != null){
			DynamicObject newObj = (DynamicObject)newVal;
			long newId = newObj == null ? 0 : newObj.getLong("id");
			json.put("newVal", newId);
		}else if("bomChange".equals(opType) && newVal != null){
			// BOM变更无需记录新值
		}
		json.put("field", field);
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(json.toJSONString(), this);
		String msg = String.format(ResManager.loadKDString("修改“%1$s”，将清空加载的物料信息，是否切换。",
				"ProgrameEditPlugin_4", "mmc-fmm-formplugin", new Object[0]), fieldName);
		if("proRouteChange".equals(opType)){
			// 组成信息已关联工序时不提示
			if(hasProRount()){
				long newId = newVal == null ? 0 : ((DynamicObject)newVal).getLong("id");
				return;
			}
			msg = String.format(ResManager.loadKDString("修改“%1$s”，将清空工序以及物料信息，是否修改。",
					"ProgrameEditPlugin_24", "mmc-fmm-formplugin", new Object[0]), fieldName);
		}
		this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
	}
	
	/**
	 * 
	 * 描述: 判断组成信息是否已关联工序映射
	 * @return boolean 是否存在关联工序
	 */
	private boolean hasProRount(){
		// True when any component row has a process stage, meaning it is already tied to the
		// current process rows.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("groupentity");
		for(DynamicObject entryObj : entryEntity){
			DynamicObject stage = entryObj.getDynamicObject("prodstage");
			if(stage != null){
				return true;
			}
		}
		return false;
	}

	/**
	 * The head version is editable exactly when setHeadVersionEditInput says a version is
	 * required.
	 */
	private void setVersionLock(DynamicObject orgObj, DynamicObject materialObj){
		this.getView().setEnable(Boolean.valueOf(setHeadVersionEditInput(orgObj, materialObj)), new String[]{"version"});
	}

	/**
	 * Caches the keys of rows loaded with the old value of the changed field, then, with org,
	 * material and expand config all set, picks the default BOM for today with no version and the
	 * config's BOM types and loads it. Otherwise the BOM is cleared and the cached BOM-loaded rows
	 * are removed. The flag stays on through loadHeadBom, so its writes do not fire the bom
	 * branch.
	 */
	private void setBomDefaultValue(DynamicObject orgObj, DynamicObject materialObj, DynamicObject expandConfig,Long oldValue, String changeFileName){
		// 按空版本获取默认BOM
		this.beginCacheIndex(oldValue, changeFileName);
		if (orgObj != null && materialObj != null && expandConfig != null) {
			DynamicObject manuversion = null;
			
			Set<Long> bomTypeIDSet = FmmProgrameHelper.getBomTypeIdSet(expandConfig);
			DynamicObject auxproperty = null;
			Long configuredcodeID = 0L;
			DynamicObject requireType = null;
			DynamicObject wbs = null;
			DynamicObject project = null;
			DynamicObject track = null;

			Date expendbomtime = new Date();
			String selectProperties = "";
			String orderByStr = "";
			DynamicObject bom = BomQueryHelper.getBomFromCache(materialObj,orgObj.getLong("id"), manuversion,
					bomTypeIDSet, auxproperty, configuredcodeID, requireType,
					wbs, project, track, expendbomtime, selectProperties, orderByStr);
			
			getPageCache().put("isIgnoreChangeListener", "true");
			getModel().setValue("bom", bom);
			this.loadHeadBom();
			getPageCache().put("isIgnoreChangeListener", "false");
			
		}else {
			getPageCache().put("isIgnoreChangeListener", "true");
			getModel().setValue("bom", null);
			getPageCache().put("isIgnoreChangeListener", "false");
			DynamicObjectCollection groupEntryCol = getModel().getEntryEntity("groupentity");
			ProgramBusiness business = new ProgramBusiness();
			int[] indexArray = business.getSeqByCreateType(groupEntryCol, "B");
			indexArray = filterIndex(indexArray);
			if(materialObj == null || indexArray.length > 0){
				this.getModel().deleteEntryRows("groupentity", indexArray);
			}
		}
	}
	
	 /**
	  * Returns the wastage rate from the enabled plan with status C for the row's material under
	  * the create org, or zero when there is none.
	  */
	 private BigDecimal setScraprateformMaterialPlan(IDataModel dm, IFormView fv, int index){
		    DynamicObject createorg = (DynamicObject)dm.getValue("createorg");
		    long createorgId = createorg.getLong("id");
		    DynamicObjectCollection groupentity = dm.getEntryEntity("groupentity");
		    DynamicObject entryMaterial = groupentity.get(index).getDynamicObject("entrymaterial");
		    long entryMaterialId = entryMaterial == null ? 0 :entryMaterial.getLong("id");
		    QFilter qFilter = new QFilter("material.createorg.id", "=", Long.valueOf(createorgId))
		      .and("masterid.id", "=", Long.valueOf(entryMaterialId))
		      .and("status","=","C")
		      .and("enable","=","1");
		    DynamicObject dynamicObject = 
		      BusinessDataServiceHelper.loadSingle("mpdm_materialplan", 
		      "wastagerate", new QFilter[] { qFilter });
		    if (dynamicObject == null) {
		      return BigDecimal.ZERO;
		    }
		    return dynamicObject.getBigDecimal("wastagerate");
		  }
	
	/**
	 * 
	 * 描述: 判断表头版本是否必录
	 * @return 是否必录
	 */
	private boolean setHeadVersionEditInput(DynamicObject createOrgObj, DynamicObject matObj){
		// Returns whether the head version is required: the material enables versions, or failing
		// that the create org enables formula versions. With no material it also clears the
		// mandatory mark on the version control.
		IFormView view = this.getView();
		BasedataEdit verEdit = view.getControl("version");
		boolean isInput = false;
		if(matObj == null){
			verEdit.setMustInput(isInput);
		}else{
			isInput = ProgrameVersionUtils.isMaterialVsersion(matObj);
			if(!isInput && createOrgObj != null){
				isInput = ProgrameVersionUtils.isProgrameVsersion((Long)createOrgObj.getPkValue());
			}
		}
		return isInput;
	}
	
	/**
	 * Fills the head version from ProgrameVersionUtils, which works from the current bill data.
	 */
	private void autoSetHeadVersionValue(){
		DynamicObject version = ProgrameVersionUtils.createAndGetProgrameVersion(this.getModel().getDataEntity(true), false, null);
		setHeadVersionValue(version);
	}
	
	/**
	 * Written in init mode so the version change does not fire propertyChanged, then the view is
	 * refreshed.
	 */
	private void setHeadVersionValue(DynamicObject version){
		this.getModel().beginInit();
		this.getModel().setValue("version", version);
		this.getModel().endInit();
		this.getView().updateView("version");
	}
	
	/**
	 * 
	 * 描述: 获取当前主组织
	 * @return 当前主组织对象
	 */
	private DynamicObject getCreateOrg(){
		Object orgObj = this.getModel().getValue("createorg");
		return orgObj == null ? null : (DynamicObject)orgObj;
	}
	
	/**
	 * 
	 * 描述: 获取当前物料信息
	 * @return 当前物料对象
	 */
	private DynamicObject getMaterial(){
		Object materialObj = this.getModel().getValue("material");
		return materialObj == null ? null : (DynamicObject)materialObj;
	}
	/**
	 * 
	 * 描述: 获取当前BOM展开配置
	 * @return BOM展开配置对象
	 */
	private DynamicObject getExpandConfig(){
		Object expandConfigObj = this.getModel().getValue("expandconfig");
		return expandConfigObj == null ? null : (DynamicObject)expandConfigObj;
	}
	
	/**
	 * True only when the material is set and enables material versions.
	 */
	private boolean isVersionEnable(DynamicObject matObj){
		boolean retFlag = false;
		if(matObj == null){
			return retFlag;
		}
		boolean isOpneVer = matObj.getBoolean("isenablematerialversion");
		if(isOpneVer){
			retFlag = true;
		}
		return retFlag;
	}
	
	/**
	 * 
	 * 描述: 设置基本单位
	 * @param matObj 物料基础资料对象
	 */
	private void setBaseUnit(DynamicObject matObj) {
		// Copies the material's base unit to the head; a null material leaves the head unit as it
		// is.
		if(matObj == null){
			return;
		}
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		DynamicObject baseUnit = (DynamicObject)matObj.get("baseunit");
		model.setValue("baseunit", baseUnit);
		view.updateView("baseunit");
	}

	/**
	 * Sets the enable and mandatory state of a row's auxiliary property. The rules use the
	 * material's production info under the org, or the material itself when there is none. Without
	 * a material or org the value is cleared. isResetVal decides whether an existing value is
	 * wiped.
	 */
	private void setEntryAuxp (DynamicObject matObj, DynamicObject createOrgObj, boolean isResetVal, int index) {
		IFormView fv = this.getView();
		IDataModel dm = this.getModel();
		if (matObj != null && createOrgObj != null) {
			long matId = matObj.getLong("id");
			long orgId = createOrgObj.getLong("id");
			
			DynamicObject matInfoObj = this.getMaterialProdInfo(matId, orgId);
			matInfoObj = matInfoObj == null ? matObj : matInfoObj;
			boolean isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(matInfoObj,null,createOrgObj);
			this.setAuxpEnble(fv, dm, isAuxpEnable, index, "entryauxproperty");
			boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(matInfoObj,null,createOrgObj);
			this.setAuxpMustInput(fv, dm, isAuxpMustInput, index, "entryauxproperty", isResetVal);
		}else{
			dm.setValue("entryauxproperty", null, index);
		}
	}
	
	
	/**
	 * 
	 * 描述: 设置辅助属性
	 */
	private void setAuxp(DynamicObject matObj, DynamicObject createOrgObj, DynamicObject materialProdInfo){
		// Applies the same auxiliary property rules to the head field, passing -1 as row index to
		// mean the head, and always clears the head value.
		IFormView fv = this.getView();
		IDataModel dm = this.getModel();
		DynamicObject matInfoObj = (materialProdInfo==null?matObj:materialProdInfo);
		boolean isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(matInfoObj,null,createOrgObj);
		this.setAuxpEnble(fv, dm, isAuxpEnable, -1, "auxpro");

		boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(matInfoObj,null,createOrgObj);
		this.setAuxpMustInput(fv, dm, isAuxpMustInput, -1, "auxpro", true);
	}
	
	/**
	 * 
	 * 描述: 辅助属性是否可编辑设置
	 */
	private void setAuxpEnble(IFormView fv, IDataModel dm,boolean isAuxpEnable, int rowIndex, String fieldName){
		// A row index of 0 or more changes only that row's cell; the head field also changes
		// visibility, so an auxiliary property that is not allowed is hidden there.
		if (!isAuxpEnable) {
			if(rowIndex >= 0){
				fv.setEnable(Boolean.FALSE, rowIndex, new String[]{fieldName});
				fv.updateView(fieldName, rowIndex);
				
			}else{
				fv.setEnable(Boolean.FALSE, new String[]{fieldName});
				fv.setVisible(Boolean.FALSE, new String[]{fieldName});	
				
			}
		}else{
			if(rowIndex >= 0){
				fv.setEnable(Boolean.TRUE, rowIndex, new String[]{fieldName});
				fv.updateView(fieldName, rowIndex);
			}else{
				fv.setEnable(Boolean.TRUE, new String[]{fieldName});
				fv.setVisible(Boolean.TRUE, new String[]{fieldName});	
			}
		}	
	}
	
	/**
	 * 
	 * 描述: 辅助属性是否必录设置
	 */
	private void setAuxpMustInput(IFormView fv, IDataModel dm, boolean isAuxpMustInput, int rowIndex, String fieldName, boolean isResetVal){
		// Sets or clears the mandatory mark through ControlUtil, optionally clears the value, and
		// redraws the cell or head field.
		if (!isAuxpMustInput) {
			if(rowIndex >= 0){
				ControlUtil.setControlMustInput(fv, fieldName, "", false, rowIndex);
				
				if(isResetVal){
					dm.setValue(fieldName, null, rowIndex);
				}
				fv.updateView(fieldName, rowIndex);
			}else{
				ControlUtil.setControlMustInput(fv, fieldName, "", false);
				if(isResetVal){
					dm.setValue(fieldName, null);
				}
			}
		}else{
			if(rowIndex >= 0){				
				ControlUtil.setControlMustInput(fv, fieldName, ResManager.loadKDString("请填写辅助属性。", "ProgrameEditPlugin_7",
						"bd-mpdm-formplugin", new Object[0]), true, rowIndex);
				if(isResetVal){
					dm.setValue(fieldName, null, rowIndex);
				}
				fv.updateView(fieldName, rowIndex);
			}else{
				ControlUtil.setControlMustInput(fv, fieldName, ResManager.loadKDString("请填写辅助属性。", "ProgrameEditPlugin_7",
						"bd-mpdm-formplugin", new Object[0]), true);
				if(isResetVal){
					dm.setValue(fieldName, null);
				}
				fv.updateView(fieldName);
			}
		}	
		
		
	}
	
	/**
	 * 
	 * 描述: 设置产出率
	 */
	private void setYieldrate(DynamicObject matObj, DynamicObject createOrgObj){
		// Takes the yield rate from the enabled plan with status C for the material and org, or 1
		// when there is none; a missing material or org leaves it as it is.
		if (matObj == null || createOrgObj == null) {
			return;
		}
		IFormView fv = this.getView();
		IDataModel dm = this.getModel();
		long matId = matObj.getLong("id");
		long orgId = createOrgObj.getLong("id");
		// 从物料计划中获取产出率
		QFilter[] filters = new QFilter[4];
		filters[0] = new QFilter("material","=",matId);
		filters[1] = new QFilter("createorg","=",orgId);
		filters[2] = new QFilter("status","=","C");
		filters[3] = new QFilter("enable","=","1");
		DynamicObject materialplanDO = MaterialPlanQueryHelper.getSingleDataCacheByQFilter(filters);
		if(materialplanDO != null){
			dm.setValue("yieldrate", materialplanDO.getBigDecimal("yield"));
		}else{
			dm.setValue("yieldrate", BigDecimal.ONE);
		}
		fv.updateView("yieldrate");
	}
	
    /**
     * Handles Yes/No answers. submit_checkassigndata uses a plain id; every other callback id is
     * the JSON built when the box was shown, and its callBackId chooses the branch.
     */
    @Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		MessageBoxResult result = e.getResult();
		IDataModel dm = this.getModel();
		if("submit_checkassigndata".equals(e.getCallBackId())){
			if(MessageBoxResult.No.equals(e.getResult())){
                return;
            }
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("afterconfirm", "true");
			this.getView().invokeOperation("submit", operateOption);
		}else {
			JSONObject obj = (JSONObject)JSONObject.parse(callBackId);
	        String optId = obj.getString("callBackId");
	        
	        if("expandChange".equals(optId) ||
	        		"matChange".equals(optId) |
	        		"bomChange".equals(optId) ||
	        		"verChange".equals(optId) ||
	        		"proRouteChange".equals(optId)){
	        	isDeleteEntry(obj, result, optId);
	        }else if("del_active".equals(optId)) {
				if (MessageBoxResult.Yes.equals(result)) {
					// 清空工序活动明细
					this.getModel().deleteEntryData("activeentity");
				} else {
					int index = this.getModel().getEntryCurrentRowIndex("entryentity");
					this.getModel().setValue("isstage", Boolean.valueOf(true), index);
				}
	        }else if("jumpLevelChange".equals(optId)){
	        	Object newObj = obj.get("newVal");
	        	boolean newVal = newObj == null ? false : (boolean)newObj;
	        	Object oldObj = obj.get("oldVal");
	        	boolean oldVal = oldObj == null ? false : (boolean)oldObj;
	        	String field = obj.getString("field");
	        	int index = dm.getEntryCurrentRowIndex("groupentity");
				DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");
	        	DynamicObject entryObj = groupEntryCol.get(index);
	        	if(MessageBoxResult.Yes.equals(result)){
	        		String groupEntryId = FmmProgrameHelper.getCGroupId(entryObj);
			        if(!newVal){
			        	Set<String> groupEntryIdSet = new HashSet<String>(groupEntryCol.size());
				        groupEntryIdSet.add(groupEntryId);
			        	deleteJumpChildGroup(groupEntryCol, groupEntryIdSet);
			        }
	        	}else{
	        		entryObj.set(field, Boolean.valueOf( oldVal));
	        		getView().updateView(field, index);
	        	}
	        }else if("qtyType".equals(optId)){
	        	String oldVal = obj.getString("oldVal");
	        	String field = obj.getString("field");
	        	int index = dm.getEntryCurrentRowIndex("groupentity");
	        	DynamicObjectCollection groupEntryCol = dm.getEntryEntity("groupentity");
	        	DynamicObject entryObj = groupEntryCol.get(index);
	        	if(MessageBoxResult.Yes.equals(result)){
	        		getModel().deleteEntryData("stageentity");
		        	isShowStageEntry(index, "propertyChange");
	        	}else{
	        		entryObj.set(field, oldVal);
					getView().updateView(field, index);
	        	}
	        }
		}
	}
    
    /**
     * 
     * 描述： 删除跳层件加载的子件行
     * @param groupEntryCol
     * @param groupEntryIdSet 跳层件分组ID
     */
    private void deleteJumpChildGroup(DynamicObjectCollection groupEntryCol, Set<String> groupEntryIdSet){
    	// Finds the rows loaded under the given cgroupids with getJumpChildGroupindex and deletes
    	// them in one call; nothing is deleted when none match.
    	ProgramBusiness business = new ProgramBusiness();
    	Set<Integer> indexSet = new HashSet<Integer>(groupEntryCol.size());
    	indexSet = business.getJumpChildGroupindex(groupEntryCol, groupEntryIdSet, indexSet);
    	Integer[] retArray = indexSet.toArray(new Integer[indexSet.size()]);
    	int[] indexArray = Arrays.stream(retArray).mapToInt(Integer :: valueOf).toArray();
    	if(indexArray.length > 0){
    		this.getModel().deleteEntryRows("groupentity", indexArray);
    	}
    }

    /**
     * 
     * 描述： 判断是否需要删除组件
     * @param obj
     * @param result
     * @param optId
     */
    private void isDeleteEntry(JSONObject obj, MessageBoxResult result, String optId) {
    	// Finishes a confirmed header change. Yes rebuilds process rows for a new line when no
    	// component is linked to a stage, syncs units and picks a default BOM for a material,
    	// picks one for an expand config, or reloads the BOM. No restores the old id in init mode;
    	// an old id of 0 is written as null.
    	Object oldObj = obj.get("oldVal");
        Long oldVal = oldObj == null ? 0 : Long.parseLong(oldObj.toString());
        String field = obj.getString("field");
        Object newVal = obj.get("newVal");
        IDataModel dm = this.getModel();
        if(MessageBoxResult.Yes.equals(result)){
        	if("proRouteChange".equals(optId)){
        		if(!this.hasProRount()){
        			getModel().deleteEntryData("entryentity");
                	getModel().deleteEntryData("activeentity");
                	long newId = newVal == null ? 0 : (long)newVal;
                	this.addProEntry(newId);
        		}
        	}else if("matChange".equals(optId)){// 更新当前基本单位至工序分录
        		Object unitObj = obj.get("unitId");
        		syncProEntryUnit(unitObj);
				DynamicObject orgObj = (DynamicObject)dm.getValue("createorg");
				DynamicObject matObj = (DynamicObject)dm.getValue("material");
				setBomDefaultValue(orgObj, matObj, getExpandConfig(), oldVal, "material");
        	}
        	if("expandChange".equals(optId)) {
				setBomDefaultValue(getCreateOrg(), getMaterial(), getExpandConfig(), oldVal, "expandconfig");
			}
        	if("bomChange".equals(optId)) {
				beginCacheIndex(oldVal, "bom");
				this.loadHeadBom();
			}
        }else{
        	this.getModel().beginInit();
        	this.getModel().setValue(field, oldVal == 0 ? null : oldVal);
        	this.getModel().endInit();
        	this.getView().updateView(field);
        	if("matChange".equals(optId)) {
				this.getModel().setValue(field, oldVal == 0 ? null : oldVal);
				this.getView().updateView("materialname");
			}
        }
	}
	
    /**
	 * 
	 * 描述： 判断是否满足删除工序条件
	 * @return
	 */
	private String isRemoveAllProEntryColEnable(){
		String retMsg = "";
		IDataModel dm = getModel();
		ProgramBusiness business = new ProgramBusiness();
		Set<Long> proIdSet = business.getAssignPro(dm);
		DynamicObjectCollection proEntryCol = dm.getEntryEntity("entryentity");
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < proEntryCol.size(); i++){
			DynamicObject entryObj = proEntryCol.get(i);
			long proEntryId = entryObj.getLong("id");
			if(proIdSet.contains(proEntryId)){
				if(sb.length() > 0){
					sb.append(",");
				}
				sb.append(i + 1);
			}
		}
		if(sb.length() > 0){
			retMsg = String.format(ResManager.loadKDString("第“%1$s”行工序已经被分配，不能删除。", "ProgrameEditPlugin_9", "mmc-fmm-formplugin", new Object[0]),
					sb.toString());
		}
		return retMsg;
	}
	
	/**
	 * 
	 * 描述： 更新当前基本单位至工序分录
	 * @param unitObj
	 */
	private void syncProEntryUnit(Object unitObj){
		// Uses seq - 1 as the row index to write the given unit into both unit fields of every
		// process row.
		IDataModel dm = getModel();
		DynamicObjectCollection proEntryCol = getModel().getEntryEntity("entryentity");
		for(int i = 0; i < proEntryCol.size(); i++){
			DynamicObject proEntryObj = proEntryCol.get(i);
			int seq = proEntryObj.getInt("seq");
			dm.setValue("probaseunit", unitObj, seq-1);
			dm.setValue("prounit", unitObj, seq-1);
		}
	}
	
	private DynamicObject getOrg(){
		return (DynamicObject)getModel().getValue("createorg");
	}
	
	/**
	 * 
	 * 描述： 供应方式变更时，设置供应组织及领料方式
	 * @param oldObject
	 * @param newObject
	 */
	private void entryOwnerTypeChange(Object oldObject,Object newObject,int rowIndex){
		// An empty owner type is refused and the old one restored. An organisation owner takes the
		// create org as supply org only when it is an inventory org and locks the owner. Supplier
		// and customer owners unlock owner and issue mode and set the issue mode to 11040 or
		// 11010.
		IDataModel dm = this.getModel();
		IFormView view = this.getView();
		if(newObject == null){
			String msg = String.format(ResManager.loadKDString("第%1$s行，供应方式不允许为空。", "ProgrameEditPlugin_19", "mmc-fmm-formplugin", new Object[0]),
					rowIndex+1);
			view.showTipNotification(msg);
			dm.setValue("entryownertype", oldObject, rowIndex);
			return;
		}
		String entryOwnerType = (String)newObject;
		if("bos_org".equals(entryOwnerType)){
			DynamicObject createOrg = getOrg();
			createOrg = OrgQueryHelper.getDataCacheByID(createOrg.getPkValue());
			if(createOrg.getBoolean("fisinventory")){
				dm.setValue("entrysupplyorg", createOrg, rowIndex);
			}else{
				dm.setValue("entrysupplyorg", null, rowIndex);
			}
			view.setEnable(Boolean.FALSE, rowIndex, new String[]{"entryowner"});
			view.updateView("entrysupplyorg",rowIndex);
		}else if ("bd_supplier".equals(entryOwnerType)){
			dm.setValue("entryissuemode", "11040", rowIndex);
			view.setEnable(Boolean.TRUE, rowIndex, new String[]{"entryissuemode"});
			view.setEnable(Boolean.TRUE, rowIndex, new String[]{"entryowner"});
			view.updateView("entryissuemode",rowIndex);
		}else if ("bd_customer".equals(entryOwnerType)){
			dm.setValue("entryissuemode", "11010", rowIndex);
			view.setEnable(Boolean.TRUE, rowIndex, new String[]{"entryowner"});
			view.setEnable(Boolean.TRUE, rowIndex, new String[]{"entryissuemode"});
			view.updateView("entryissuemode",rowIndex);
		}
	}

	/**
	 * Only the component tab triggers the refresh; other tabs need none.
	 */
	@Override
	public void tabSelected(TabSelectEvent e) {
		String tabPageKey = e.getTabKey();
		if("grouppanel".equals(tabPageKey)){
			this.loadGroupData();
			this.initStageEntry();
		}
	}
	
	public void initStageEntry(){
		// With no current component row the stage page is hidden; otherwise the current row
		// decides.
		int curIndex = getModel().getEntryCurrentRowIndex("groupentity");
		if(curIndex < 0){
			this.getView().setVisible(false, new String[]{"groustageppage"});
			return;
		}
		this.isShowStageEntry(curIndex, "loadData");
	}

	/**
	 * Only the parent process number field opens a form here; other clicks only reach the base
	 * class.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control)evt.getSource();
		String key = source.getKey();
		if ("parentprocessno".equals(key)) {
			openParentOperation();
		}
	}
	
	/**
	 * Needs a selected process row. Only a stage process may pick a parent, and the candidates are
	 * the non-stage process rows, passed to the picker as custom parameters; the choice returns
	 * under parentProcessno.
	 */
	private void openParentOperation(){
		EntryGrid entryEntity = this.getControl("entryentity");
		int []selectRows = entryEntity.getSelectRows();
		int i = selectRows[0];
		DynamicObjectCollection proseqEntryentity = getModel().getEntryEntity("entryentity");
		DynamicObject selectDynamic = proseqEntryentity.get(i);
		boolean stepBoolean = selectDynamic.getBoolean("isstage");
		if(stepBoolean){// 阶段工序才可选择上级工序
			DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
			proseqEntryentity.forEach(
					dynamicObject -> {
						boolean step = dynamicObject.getBoolean("isstage");
						if(!step){
							dynamicObjectCollection.add(dynamicObject);
						}
					});
			HashMap<String, Object> customParams = new HashMap<>();
			customParams.put("entity", dynamicObjectCollection);
			customParams.put("sourceType", "programe");
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("fmm_parent_productline");
			formShowParameter.setCustomParams(customParams);
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "parentProcessno"));
			OpenStyle openStyle = new OpenStyle();
			openStyle.setShowType(ShowType.Modal);
			formShowParameter.setOpenStyle(openStyle);
			this.getView().showForm(formShowParameter);
		}

	}
	
	/**
	 * 
	 * 描述： 更新父级工序号
	 * @param oldValue
	 * @param newValue
	 */
	private void updateParentProcessNo(Object oldValue, Object newValue){
		// Renames parent references after a process number changes. For example, renaming 20 to 25
		// sets every parent "20" to "25". An empty or "0" old number does nothing, and an empty or
		// "0" new number clears the references.
		if(oldValue == null || "".equals(oldValue.toString()) || "0".equals(oldValue.toString())){
			return;
		}
		
		String oldProcessNo = oldValue.toString();
		String newProcessNo = "";
		if(newValue != null && !"".equals(newValue.toString()) && !"0".equals(newValue.toString())){
			newProcessNo = newValue.toString();
		}
		DynamicObjectCollection proEntryCol = this.getModel().getEntryEntity("entryentity");
		
		// 更新父级工序号
		for(int i = 0; i < proEntryCol.size(); i++){
			DynamicObject selectedObj = proEntryCol.get(i);
			String parentProcessNo = selectedObj.getString("parentprocessno");
			if(parentProcessNo == null || "".equals(parentProcessNo)){
				continue;
			}
			if(oldProcessNo.equalsIgnoreCase(parentProcessNo)){
				this.getModel().setValue("parentprocessno", newProcessNo, i);
			}
		}
	}
	
	/**
	 * 
	 * 描述： 获取当前行之前最近一个非阶段工序的工序号
	 * @param rowIndex 行索引
	 * @return
	 */
	private String getParentProcessNo(int rowIndex) {
		// Walks upward from the row above. For rows 10 (non-stage), 20 (stage) and 30 (stage), row
		// index 2 skips 20 and returns "10". The first row, or a bill with one process, gives an
		// empty string.
		DynamicObjectCollection proEntryCol = getModel().getEntryEntity("entryentity");
		int size = proEntryCol.size();
		if(size > 1 && rowIndex > 0){
			// 循环判断上一行阶段属性
			for(int i = rowIndex - 1; i >= 0; i--){
				DynamicObject selectedObj = proEntryCol.get(i);
				String processno = selectedObj.getString("processno");
				if(processno != null && !"".equals(processno) && !selectedObj.getBoolean("isstage")){
					return processno;
				}
			}
		}
		return "";
	}
	
	/**
	 * Caches the keys of the rows that the previous BOM load would have produced, for filterIndex.
	 * An empty result leaves any earlier cached set in place.
	 */
	private void beginCacheIndex(Long oldValue, String changeField){
		DynamicObjectCollection groupEntryCol = getModel().getEntryEntity("groupentity");
		Set<String> loadBomKeys = getLoadBomKeys(oldValue, changeField);
		if(!loadBomKeys.isEmpty()){
			getPageCache().put("deleteEntryId", SerializationUtils.toJsonString(loadBomKeys));
			log.warn("beginCacheIndex" + loadBomKeys);
		}
	}

	/**
	 * Calls ProgramBusiness.loadBom again with current header values, with the old value put in
	 * for the field that changed, and quantity 1, so the keys describe what the earlier load
	 * inserted. changeField must not be null, since a switch on a null String throws.
	 */
	private Set<String> getLoadBomKeys(Long oldValue, String changeField) {
		IDataModel dm = this.getModel();
		DynamicObject matObj = (DynamicObject) dm.getValue("material");
		DynamicObject bomObj = (DynamicObject) dm.getValue("bom");
		DynamicObject auxpObj = (DynamicObject) dm.getValue("auxpro");
		DynamicObject version = null;
		DynamicObject orgObj = (DynamicObject) dm.getValue("createorg");
		DynamicObject expandconfigObj = (DynamicObject) dm.getValue("expandconfig");
		ProgramBusiness business = new ProgramBusiness();
		long orgId = orgObj == null ? 0 : orgObj.getLong("id");
		long matId = matObj == null ? 0 : matObj.getLong("id");
		long verId = version == null ? 0 : version.getLong("id");
		long configId = expandconfigObj == null ? 0 : expandconfigObj.getLong("id");
		long auxpId = auxpObj == null ? 0 : auxpObj.getLong("id");
		long bomId = bomObj == null ? 0 : bomObj.getLong("id");
		// 用变更前的值计算原加载数据
		switch (changeField) {
		case "material":
			matId = oldValue;
			break;
		case "bom":
			bomId = oldValue;
			break;
		case "auxpro":
			auxpId = oldValue;
			break;
		case "createorg":
			orgId = oldValue;
			break;
		case "expandconfig":
			configId = oldValue;
			break;
		default:
			break;
		}
		JSONArray dataArray = business.loadBom(orgId, matId, verId, configId, auxpId, BigDecimal.ONE, bomId);
		if (dataArray == null || dataArray.isEmpty()) {
			return new HashSet<>(1);
		}
		return getLoadKeys(dataArray);
	}

	/**
	 * Builds one key per loaded JSON row in KEY_LOAD_FIELDS order; a missing value becomes "0",
	 * matching the 0 that getKey uses for an empty reference.
	 */
	private Set<String> getLoadKeys(JSONArray dataArray) {
		Set<String> keys = new HashSet<>(dataArray.size());
		for (Object data : dataArray) {
			StringBuilder key = new StringBuilder();
			JSONObject dataObj = (JSONObject) data;
			for (String field : KEY_LOAD_FIELDS) {
				key.append(dataObj.get(field) == null ? "0" : dataObj.get(field)).append("-");
			}
			keys.add(key.toString());
		}
		return keys;
	}

	private String getLoadEntryKeys(DynamicObject data) {
		StringBuilder key = new StringBuilder();
		for (String field : KEY_DYOBJ_FIELDS) {
			key.append(data.get(field)).append("-");
		}
		for (String field : KEY_COMMON_FIELDS) {
			key.append(data.get(field)).append("-");
		}
		return key.toString();
	}

	/**
	 * Builds a component row's key from the primary keys of KEY_DYOBJ_FIELDS (0 when empty) and
	 * the raw values of KEY_COMMON_FIELDS, each followed by "-".
	 */
	private String getKey(DynamicObject entry) {
		StringBuilder key = new StringBuilder();
		for (String field : KEY_DYOBJ_FIELDS) {
			DynamicObject obj = entry.getDynamicObject(field);
			key.append(obj == null ? 0l : obj.getPkValue()).append("-");
		}
		for (String field : KEY_COMMON_FIELDS) {
			Object value = entry.get(field);
			key.append(value).append("-");
		}
		return key.toString();
	}
	
	/**
	 * Keeps only the candidate indexes whose row key is in the cached set. With nothing cached all
	 * candidates are kept; for example, candidates [3, 4, 5] with cached keys matching rows 4 and
	 * 5 give [4, 5].
	 */
	private int[] filterIndex(int[] index) {
		String deleteEntryId = getPageCache().get("deleteEntryId");
		if (deleteEntryId == null || StringUtils.isEmpty(deleteEntryId)) {
			return index;
		}
		Set<String> deleteEntryIds = SerializationUtils.fromJsonString(deleteEntryId, Set.class);
		log.warn("filterIndex" + deleteEntryIds);
		Set<Integer> deleteSeqList = transferIdToSeq(deleteEntryIds);
		List<Integer> needDeleteSeq = new ArrayList<>(16);
		
		for (int i : index) {
			if (deleteSeqList.contains(i)) {
				needDeleteSeq.add(i);
			}
		}
		return needDeleteSeq.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Maps the cached keys to 0-based indexes (seq - 1) of the current component rows.
	 */
	private Set<Integer> transferIdToSeq(Set<String> deleteEntryIds) {
		Set<Integer> deleteSeqList = new HashSet<>(16);
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("groupentity");
		for (DynamicObject entry : entryEntity) {
			String entryId = getKey(entry);
			log.warn("transferIdToSeq" + entryId);
			if (deleteEntryIds.contains(entryId)) {
				deleteSeqList.add(entry.getInt("seq") - 1);
			}
		}
		return deleteSeqList;
	}

	/**
	 * 获取物料生产信息
	 * 
	 * @param org 组织
	 * @param material 物料
	 * @return
	 */
	private DynamicObject getMaterialProdInfo(DynamicObject org, DynamicObject material) {
		// Returns the enabled production info with status C for the material that the org may use
		// under base-data sharing, or null when material or org is missing or no row matches.
		if (material == null || org == null)
			return null;

		Long orgId = (Long)org.getPkValue();
		Long matId = (Long)material.getPkValue();

		QFilter filter1 = new QFilter("masterid", "=", matId);
		QFilter filter2 = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",orgId);
		QFilter status = new QFilter("status","=","C");
		QFilter enable = new QFilter("enable","=","1");
		DynamicObject matInfo = BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo", new QFilter[] { filter1, filter2, status, enable});
		return matInfo;
	}
	
	/**
	 * 获取物料生产信息
	 * 
	 * @param matId 物料ID
	 * @param orgId 组织ID
	 * @return materialmftinfo
	 */
	private DynamicObject getMaterialProdInfo(long matId,long orgId) {
		
		// Same lookup as the other overload, by raw ids; callers fall back to the material itself
		// when it returns null.
		QFilter filter1 = new QFilter("masterid", "=", matId);
	    QFilter filter2 = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",orgId);
	    QFilter status = new QFilter("status","=","C");
	    QFilter enable = new QFilter("enable","=","1");
	    DynamicObject matInfo = BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo", new QFilter[] { filter1, filter2, status, enable});
	    return matInfo;
	}

	/**
	 * Handles a numerator change on an assigned row. The assigned numerator moves by the
	 * difference, and the new value is copied to every row of the group. For example, with 4
	 * assigned: 10 to 8 leaves 2; 10 to 6 is refused because the drop of 4 is not below 4; 10 to
	 * 12 gives 6. The isPropertyChanged flag makes the handler return when its own writes come
	 * back.
	 */
	private void updateAssignedEntryQtyNumber(BigDecimal oldqtynumerator, BigDecimal entryqtynumerator, int index) {
		// 已分配行修改标准用量分子时，同步待分配用量及同组各行
		DynamicObject groupEntryObj = this.getModel().getEntryRowEntity("groupentity", index);
		String groupid = groupEntryObj.getString("groupid");
		BigDecimal qtynumberator = groupEntryObj.getBigDecimal("qtynumerator");
		
		// 通过页面缓存标识避免回写值时循环触发
		String isPropertyChanged = this.getView().getPageCache().get("isPropertyChanged");
		if(StringUtils.isNotEmpty(isPropertyChanged) && "false".equals(isPropertyChanged)) return;
		
		BigDecimal subtract = oldqtynumerator.subtract(entryqtynumerator);
		if(subtract.compareTo(BigDecimal.ZERO) > 0) {
			 if(subtract.compareTo(qtynumberator) >= 0) {
				 this.getView().getPageCache().put("isPropertyChanged", "false");
				 this.getModel().setValue("entryqtynumerator", oldqtynumerator, index);
				 this.getView().getPageCache().put("isPropertyChanged", "true");
				 this.getView().showTipNotification(ResManager.loadKDString("此分录行修改后用量小于已分配用量，不允许修改。", "ProgrameEditPlugin_38", "mmc-fmm-formplugin", new Object[0]));
			 }else {
				BigDecimal finalQty = qtynumberator.subtract(subtract.abs());
				this.getModel().setValue("qtynumerator", finalQty, index);
				updateAssignedEntryQtydenominator(entryqtynumerator,groupid,new String[] {"entryqtynumerator"});
			 }
		}else {
			BigDecimal finalQty = qtynumberator.add(subtract.abs());
			this.getModel().setValue("qtynumerator", finalQty, index);
			updateAssignedEntryQtydenominator(entryqtynumerator,groupid,new String[] {"entryqtynumerator"});
		}
	}
	
	
	/**
	 * Writes the value into each listed field of every row whose groupid matches; the running
	 * index tracks the row position. The flag is "false" during the writes, so the propertyChanged
	 * calls they trigger return at the flag check instead of spreading the change again.
	 */
	private void updateAssignedEntryQtydenominator(BigDecimal entryqtydenominator, String groupid,String[] updateFields) {
		// 通过页面缓存标识避免回写值时循环触发
		String isPropertyChanged = this.getView().getPageCache().get("isPropertyChanged");
		if(StringUtils.isNotEmpty(isPropertyChanged) && "false".equals(isPropertyChanged)) return;
		
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("groupentity");
		int index = 0;
		for(DynamicObject entry : entryEntity) {
			String nowGroupid = entry.getString("groupid");
			if(groupid.equals(nowGroupid)) {
				this.getView().getPageCache().put("isPropertyChanged", "false");
				for(String field : updateFields) {
					this.getModel().setValue(field,entryqtydenominator,index);
				}
				this.getView().getPageCache().put("isPropertyChanged", "true");
			}
			index++;
		}
	}
	
}
