/*
 * Runs batch material-substitution actions (add, reset, delete) and a substitution-log view from a
 * list page of BOM-style bills. beforeDoOperation checks the selection and gets BOM keys and entry
 * ids through checkAndGetEntryData. It saves those values, the org id and a key-to-plan JSON in
 * the page cache. It then cancels and shows a plan picker or a Yes/No confirm, or lets the
 * operation run when nothing needs asking. confirmCallBack invokes the operation again with the
 * "afterconfirm" variable, so the second pass skips the checks. afterDoOperation or closedCallBack
 * reads the cached values back into execOp, which writes an execution log, starts
 * ReplacePlanUpdateBomRunner on a thread pool and opens the log.
 */
package kd.mmc.fmm.formplugin.mftbom;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.bom.ReplacePlanBusiness;
import kd.bd.mpdm.common.bombasedata.ReplacePlanConsts;
import kd.bd.mpdm.formplugin.bombasedata.ReplacePlanUpdateBomRunner;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.fmm.business.bom.BomReplaceUtils;

/**
 * Base list plugin whose checkAndGetEntryData returns an empty set here, so the add, reset and
 * delete paths do useful work only when a subclass overrides it.
 */
public class BaseBatchReplaceListPlugin extends AbstractListPlugin {

	/**
	 * The three operation keys below are also the callback ids given to ConfirmCallBackListener
	 * and CloseCallBack, so the callbacks can tell the operations apart.
	 */
	public static final String BOM_REPLACE_FORM = "mpdm_replaceplan";// 替代方案form
	public static final String REPLACE_ADD = "btn_addreplace";// 添加替代
	public static final String REPLACE_DEL = "btn_delreplace";// 删除替代
	public static final String REPLACE_RESET = "btn_resetreplace";// 重置替代
	private static final String BILLLISTAP = "billlistap"; // 列表
	private static final String SPLITCHAR = "\r\n";// 换行符
	public static final String OPERATION_REPLACEUPDATELOG = "replaceupdatelog";//查看更新历史
	
    /**
     * Page-cache keys for values kept between the first pass and the later callback. PC_BOMKEYS
     * and PC_BOMENTRYIDSET hold Set.toString() text such as "[1, 2]", which BomReplaceUtils parses
     * back.
     */
    private static final String PC_ORGID = "pc_orgid";
    private static final String PC_BOMKEYS = "pc_bomkeys";
    private static final String PC_BOMENTRYIDSET = "pc_bomentryidset";
    /**
     * Holds a JSON object that maps each BOM key to its chosen replace plan id, read again in
     * afterDoOperation.
     */
    private static final String PC_BOMKEYSREPLACEPLANID = "pc_bomkeys_replaceplanid";

	/**
	 * 获取选中的行数据
	 * 
	 * @return
	 */
	public Object[] getSelectIdList() {

		// Header primary keys of the selected rows. When nothing is selected it returns the
		// one-element sentinel {0L}, which checkSelectDataSize and the log branch read as "no
		// selection".
		BillList billList = getControl(BILLLISTAP);
		ListSelectedRowCollection selects = billList.getSelectedRows();

		if (selects != null && !selects.isEmpty()) {
			return selects.getPrimaryKeyValues();
		}
		return new Object[] { 0L };
	}

	private Object[] getSelectEntryIdList() {
		// Entry-level keys with the same {0L} sentinel. They are only meaningful when entry rows
		// can be selected, which checkSelectModel ensures before this is called.
		BillList billList = getControl(BILLLISTAP);
		ListSelectedRowCollection selects = billList.getSelectedRows();
		if (selects != null && !selects.isEmpty()) {
			return selects.getEntryPrimaryKeyValues();
		}
		return new Object[] { 0L };
	}

	/**
	 * 获取实体编码
	 * 
	 * @return
	 */
	public String getEntityNumber() {
		// Entity id of the view, used as the query target; isBomRep compares it with "pdm_mftbom".
		return getView().getEntityId();
	}

	/**
	 * 获取实体名称
	 * 
	 * @return
	 */
	public String getEntityTipName() {
		// Fills %1$s in every tip message of this class.
		return "BOM";
	}

	/**
	 * 验证选中数据的正确性
	 * 
	 * @return
	 */
	private boolean checkSelectDataSize(Object[] pkIds) {
		// Rejects a null or empty array and the {0L} sentinel from getSelectIdList.
		if (pkIds == null || pkIds.length < 1 || pkIds[0].equals(0L)) {
			getView()
					.showTipNotification(
							String.format(ResManager.loadKDString("请选择需要进行操作的%1$s数据。",
									"BaseBatchReplaceListPlugin_01","mmc-fmm-formplugin")	, getEntityTipName()));

			return false;
		}
		Set<Long> bomIdSet = new HashSet<Long>(16);
		// Queries the ids again to find rows deleted since the list loaded. Example: 3 ids
		// selected and 1 deleted gives 2 rows, 2 != 3, a tip and false.
		DynamicObjectCollection coll = QueryServiceHelper.query(
		        getEntityNumber(),"id", 
				new QFilter[] { new QFilter("id", "in", pkIds) });
		for(DynamicObject bom : coll){
			bomIdSet.add(bom.getLong("id"));
		}
		
		if(bomIdSet.size() != pkIds.length){
			getView()
			.showTipNotification(
					String.format(ResManager.loadKDString("您当前选择的%1$s数据已经被删除，请刷新后重新选择。",
							"BaseBatchReplaceListPlugin_02","mmc-fmm-formplugin")	, getEntityTipName()));

		     return false;
		}
		return true;
	}

	/**
	 * 列表选择模式校验
	 * 
	 * @return
	 */
	private boolean checkSelectModel() {
		BillList billList = getControl(BILLLISTAP);
		// 校验是否勾选了分录行支持被选择
		if (billList.getListUserOption().isMergeRow()) {
			getView()
					.showTipNotification(
							String.format(
									ResManager.loadKDString("%1$s维护列表没有勾选“分录行支持被选择”，请在列表的右上角的工具栏勾选“分录行支持被选择”后再重试。",
											"BaseBatchReplaceListPlugin_03","mmc-fmm-formplugin"), getEntityTipName()));
			return false;
		}
		// Hook for subclasses to add list checks after the merge-row check.
		return checkSelectModelExt(billList);
	}
	
	public boolean checkSelectModelExt(BillList billList) {
		return true;
	}
	
	public String getOpName(String opKey){
		// Maps an operation key to its localized label; any other key yields an empty string.
		if (StringUtils.equals(opKey, REPLACE_ADD)) {
			return ResManager.loadKDString("替代设置","BaseBatchReplaceListPlugin_04","mmc-fmm-formplugin");
		} else if (StringUtils.equals(opKey, REPLACE_RESET)) {
			return ResManager.loadKDString("重新替代设置","BaseBatchReplaceListPlugin_05","mmc-fmm-formplugin");
		} else if (StringUtils.equals(opKey, REPLACE_DEL)) {
			return ResManager.loadKDString("替代删除","BaseBatchReplaceListPlugin_06","mmc-fmm-formplugin");
		}
		return "";
	}

	/**
	 * 获取所选数据的创建组织
	 * 
	 * @param pkIds
	 */
	public Set<Long> getOrgIds(Object[] pkIds) {

		String selectFields = "createorg";// 查询的创建组织
		// The set removes duplicate orgs, so beforeDoOperation can require exactly one.
		Set<Long> orgIdSet = new HashSet<Long>(16);// 组织去重集合
		QFilter qfilter = new QFilter("id", "in", pkIds);
		DynamicObjectCollection coll = QueryServiceHelper.query(
		        getEntityNumber(), selectFields, new QFilter[] {qfilter});
		for(DynamicObject bom : coll){
			orgIdSet.add(bom.getLong("createorg"));
		}
		return orgIdSet;
	}
	
	/**
	 * 获取替代方案配置
	 * @return
	 */
	public DynamicObject getBomRepConfig() {

		String selectProperties = "createorg,entrymaterial,entryver,auxproperties,numrate,isreduction,iscalculate";
		// Loads the single config record with id ReplacePlanConsts.BOMREPCONFIGID, served from
		// cache.
		QFilter qfilter = new QFilter("id","=",ReplacePlanConsts.BOMREPCONFIGID);
		return BusinessDataServiceHelper.loadSingleFromCache("mpdm_bomrepconfig",
				selectProperties, new QFilter[] { qfilter });
	}
	
	/**
	 * 判断是否是BOM维护的场景
	 * @return
	 */
	public boolean isBomRep(){
		// True only on the "pdm_mftbom" list; every other entity is treated as the "programe"
		// business type.
		return "pdm_mftbom".equals(getEntityNumber());
	}
	
	public String genBizType(){
		return genBizType(isBomRep());
	}
	
	public String genBizType(boolean isBomRep){
		// The business-type string is passed to BomReplaceUtils queries and to the log list as the
		// "sourcebill" parameter.
		return isBomRep?"bom":"programe";
	}
	
	/**
	 * 操作前操作
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		FormOperate operate = (FormOperate) e.getSource();
		
        
		String opkey = operate.getOperateKey();
         
		// Other operation keys pass through untouched, except replaceupdatelog, which opens the
		// log list.
		if (!StringUtils.equals(opkey, REPLACE_ADD)&&!StringUtils.equals(opkey, REPLACE_DEL)&&!StringUtils.equals(opkey, REPLACE_RESET)) {
			if (OPERATION_REPLACEUPDATELOG.equals(opkey)) {
				Object[] pkIds = getSelectIdList();
				ListShowParameter listShowParameter = new ListShowParameter();
		        listShowParameter.setBillFormId("mpdm_replaceplan_log");
		        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		        
		        ListFilterParameter listFilter = new ListFilterParameter();
		        
		        
		        QFilter qFilter = null;
		        // With a real selection, logs are filtered by entryentity.bomid; with the
		        // sentinel, all logs of the list's business org are shown.
		        if (pkIds != null && pkIds.length>0 && pkIds[0] != null && !pkIds[0].equals(0L)) {
		        	qFilter = new QFilter("entryentity.bomid", "in",pkIds);
				}
		        else{
		        	qFilter = new QFilter("org", "=",getBizOrgId());
		        }

		        listFilter.setFilter(qFilter);
		        // Newest logs first, then by plan and entry sequence.
		        listFilter.setOrderBy("createtime desc , entryentity.replaceplan,entryentity.seq");
		        listShowParameter.setListFilterParameter(listFilter);
		        listShowParameter.setCustomParam("sourcebill", genBizType()); //标识用于区分 bom变更还是 编程单的处理
		        this.getView().showForm(listShowParameter);
			}

			// Returns without cancelling, so the log operation itself still runs normally.
			return;

		}
		
		
		/**
		 * 提示框提交后 会确认一次 这个变量是用于标识这个场景的
		 */
		RefObject<String> afterConfirm = new RefObject<String>();
		// The second pass after a Yes in confirmCallBack. Any value of the variable counts, and
		// returning without cancel lets afterDoOperation run with the values cached on the first
		// pass.
		if(operate.getOption().tryGetVariableValue("afterconfirm",afterConfirm)){
			return;
		}

		// 验证选中数据的正确性
		Object[] pkIds = getSelectIdList();
		if (!this.checkSelectDataSize(pkIds)) {
			e.setCancel(true);
			return;
		}
		
		// 验证列表属性的正确性
		if (!this.checkSelectModel()) {
			e.setCancel(true);
			return;
		}
		
		Set<Long> orgIds = getOrgIds(pkIds);// 找到所选数据的创建组织
		// Example: ids from two create orgs give a set of size 2, so the operation is cancelled.
		if (orgIds.size() > 1) {
			getView().showTipNotification(String.format(
					ResManager.loadKDString("所选择的%1$s的创建组织不一致，不允许同时进行操作。",
							"BaseBatchReplaceListPlugin_07","mmc-fmm-formplugin"), getEntityTipName()));
			e.setCancel(true);
			return;
		}	
		
		// The set is not empty here, because checkSelectDataSize already confirmed that every id
		// exists.
		Long orgId = orgIds.iterator().next();
		// The create org must equal the business org cached for the list page.
		if (!orgId.equals(this.getBizOrgId())) {
			getView().showTipNotification(String.format(
					ResManager.loadKDString("当前列表的业务组织与%1$s的创建组织不一致，不允许进行相关操作。",
							"BaseBatchReplaceListPlugin_08","mmc-fmm-formplugin"), getEntityTipName()));
			e.setCancel(true);
			return;
		}

		Object[] pkEntryIds = getSelectEntryIdList();

		Map<String, String> bomTagMap = new HashMap<String, String>(16);
		StringBuilder tipSb = new StringBuilder();
		Set<Long> bomentryIdSet = new HashSet<Long>(16);

		boolean isBomRep = this.isBomRep();
		
		// On the BOM list, the ids are narrowed by getOptBomIdSet before being passed as
		// optBomIdSet.
		Set<Long> ids = BomReplaceUtils.convertObjToSet(pkIds);
		if(isBomRep){
			ids = BomReplaceUtils.getOptBomIdSet(ids);
		}
		// Fills bomTagMap (key to display tag), tipSb (error text) and bomentryIdSet as
		// out-parameters and returns the BOM keys.
		Set<String> bomKeySet = this.checkAndGetEntryData(pkEntryIds, opkey, bomTagMap, tipSb,
				bomentryIdSet, ids);
		if (BomReplaceUtils.isNullSet(bomKeySet)
				|| BomReplaceUtils.isNullSet(bomentryIdSet)) {
			if (tipSb.length() > 0) {
		          this.getView().showTipNotification(tipSb.toString());
			}
			e.setCancel(true);
			return;
		}
		// Cached before branching, because afterDoOperation and closedCallBack both read these
		// values later.
		this.setPageCacheValue(PC_ORGID, String.valueOf(orgId));
		this.setPageCacheValue(PC_BOMKEYS, bomKeySet.toString());
		this.setPageCacheValue(PC_BOMENTRYIDSET,bomentryIdSet.toString());
		
		//新增替代和重置替代单独走一个逻辑
		if (StringUtils.equals(opkey, REPLACE_ADD)
				||StringUtils.equals(opkey, REPLACE_RESET)) {
			// Maps each BOM key to its matching plan ids; the boolean tells add apart from reset.
			Map<String, Set<Long>> bomReplaceMap = BomReplaceUtils.getReplacePlanMap(orgId, bomentryIdSet,
					StringUtils.equals(opkey, REPLACE_ADD),this.genBizType(isBomRep));
			// After the loop, replacePlanIdSet holds the set of the last key visited, which is the
			// only key when batchsize is 1.
			int batchsize = bomKeySet.size();
			Set<Long> replacePlanIdSet = null;
			
			JSONObject bomKeyAndReplaceIdJs =  new JSONObject();
			
			for (String bomKeys : bomKeySet) {
				String bomTag = bomTagMap.get(bomKeys);
				replacePlanIdSet = bomReplaceMap.get(bomKeys);
				if (BomReplaceUtils.isNullSet(replacePlanIdSet)) {
					tipSb.append(String.format(
							ResManager.loadKDString("%1$s没有匹配到对应的替代方案。","BaseBatchReplaceListPlugin_09","mmc-fmm-formplugin"),
							bomTag));
					continue;
				}
				// With several BOMs selected, a key that matched more than one plan is an error.
				// With one BOM, several plans are allowed and the picker below handles them.
				if (pkIds.length > 1 && replacePlanIdSet.size() > 1) {
					tipSb.append(String.format(
							ResManager.loadKDString("%1$s匹配到了%2$s个替代方案，只允许选择一张BOM并选择对应的替代方案后才允许执行。",
									"BaseBatchReplaceListPlugin_10","mmc-fmm-formplugin"),
							bomTag, replacePlanIdSet.size()));
					continue;
				}
				// Keeps the first element of the set as this key's plan.
				bomKeyAndReplaceIdJs.put(bomKeys,replacePlanIdSet.iterator().next());
			}

			// 批处理中只有一条并且只有多个替代的情况才需要去选择替代关系 其他情况有默认的替代关系 所以不需要去选择
			if (batchsize == 1 && replacePlanIdSet != null
					&& replacePlanIdSet.size() > 1) {
				// Any collected error stops the picker from opening.
				if (tipSb.length() > 1) {
					this.getView().showTipNotification(tipSb.toString());
					e.setCancel(true);
					return;
				}

				List<QFilter> qFilters = this.getShowParams(replacePlanIdSet,opkey);
				this.showBomList(qFilters, opkey);
				e.setCancel(true);
				return;
			}
			else{
				// Example JSON: {"k1":10}. afterDoOperation reads it back when the operation runs.
				this.setPageCacheValue(PC_BOMKEYSREPLACEPLANID, bomKeyAndReplaceIdJs.toJSONString());
				if(bomKeyAndReplaceIdJs.size()>0){
					// Some keys resolved and others failed: the confirm shows the resolved count
					// and the errors. With no errors the code falls through without cancel, so the
					// operation runs at once.
					if (tipSb.length() > 1 ) {
						StringBuilder tipMsg = new StringBuilder();
						tipMsg.append(
								String.format(ResManager.loadKDString("检测到如下%1$s数据无法自动匹配替代方案并执行替代，是否继续执行其他%2$s数据(共%3$s条)的替代？\r\n "
										+ "具体错误信息如下：\r\n %4$s",
										"BaseBatchReplaceListPlugin_11","mmc-fmm-formplugin"),
										getEntityTipName(),  getEntityTipName(), bomKeyAndReplaceIdJs.size(), tipSb));
						ConfirmCallBackListener listener = new ConfirmCallBackListener(opkey,this);
				        this.getView().showConfirm(tipMsg.toString(), MessageBoxOptions.YesNo,listener);
				        
					  e.setCancel(true);
					  return;
					}
				}
				else{
					// No key resolved a plan, so only the errors are shown and the operation is
					// cancelled.
					if (tipSb.length() > 1) {
						this.getView().showTipNotification(tipSb.toString());
					}
					e.setCancel(true);
					return;
				}
			}
		} 
		else {
			this.getPageCache().remove(PC_BOMKEYSREPLACEPLANID);
			// Delete always asks first: with the listed errors when there are any, otherwise with
			// a plain question.
			if (tipSb.length() > 1 ) {
				StringBuilder tipMsg = new StringBuilder();
				tipMsg.append(
						String.format(ResManager.loadKDString("系统检查到所选择的%1$s有如下错误，是否继续执行其他%2$s数据(共%3$s条)的替代删除？\r\n "
								+ "具体错误信息如下：\r\n "
								+ "%4$s", "BaseBatchReplaceListPlugin_12","mmc-fmm-formplugin")
						, getEntityTipName(), getEntityTipName(), bomKeySet.size(), tipSb));
				ConfirmCallBackListener listener = new ConfirmCallBackListener(opkey,this);
		        this.getView().showConfirm(tipMsg.toString(), MessageBoxOptions.YesNo,listener);
		        
			  e.setCancel(true);
			  return;
			}
			//提示一条确认信息
			else{
				StringBuilder tipMsg = new StringBuilder();
				tipMsg.append(ResManager.loadKDString("您确定要执行替代删除操作吗？", "BaseBatchReplaceListPlugin_13","mmc-fmm-formplugin"));
				ConfirmCallBackListener listener = new ConfirmCallBackListener(opkey,this);
		        this.getView().showConfirm(tipMsg.toString(), MessageBoxOptions.YesNo,listener);
		        
			    e.setCancel(true);
			    return;
			} 
		}
	}
	
	/**
	 * 验证及获取分录数据
	 * @param pkEntryIds
	 * @param opKey
	 * @param bomTagMap
	 * @param errorSb
	 * @param bomentryIdSet
	 * @param optBomIdSet
	 * @return
	 */
	public Set<String> checkAndGetEntryData(Object[] pkEntryIds,String opKey,Map<String, String> bomTagMap,
			StringBuilder errorSb,Set<Long> bomentryIdSet,Set<Long> optBomIdSet){
		// Subclasses return the BOM keys to process and fill the out-parameters, as
		// beforeDoOperation expects.
		return Collections.emptySet();
	}

	/**
	 * 生成替代方案列表的筛选条件
	 * @param replacePlanIdSet
	 * @param opKey
	 * @return
	 */
	private List<QFilter> getShowParams(Set<Long> replacePlanIdSet,
			String opKey) {
		
		List<QFilter> retQFilters = new ArrayList<QFilter>(16);
		if (!replacePlanIdSet.isEmpty()) {
			QFilter retQFilter = new QFilter("id", "in", replacePlanIdSet);
			 retQFilters.add(retQFilter);	
		}
		else{
			// An always-false filter, so an empty plan set shows no rows instead of every plan.
			QFilter retQFilter = new QFilter("1", "!=", 1);
			 retQFilters.add(retQFilter);
		}
		return retQFilters;
	}

	/**
	 * 展现替代方案列表
	 */
	public void showBomList(List<QFilter> qFilters, String key) {
		ListShowParameter showParams = ShowFormHelper.createShowListForm(
				BOM_REPLACE_FORM, false);
		ListFilterParameter filterParam = showParams.getListFilterParameter();
		filterParam.setQFilters(qFilters);
		// The action id is the operation key, so closedCallBack knows whether the picker came from
		// add or reset.
		CloseCallBack callBack = new CloseCallBack(this, key);
		showParams.setCloseCallBack(callBack);
		this.getView().showForm(showParams);

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId(); // 获取回调id

		if (REPLACE_DEL.equals(callBackId)
				||REPLACE_ADD.equals(callBackId)
				||REPLACE_RESET.equals(callBackId)
				) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			// Only Yes invokes the operation again; the "afterconfirm" variable makes
			// beforeDoOperation return at once.
			if (MessageBoxResult.Yes.equals(result)) {
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("afterconfirm" ,"true");
				this.getView().invokeOperation(callBackId,operateOption);
			}
		}
		
	}

	/**
	 * 获得打开当前页面时的业务组织（创建组织）
	 * @return 组织ID
	 */
	private Long getBizOrgId() {
		IPageCache pageCache = (IPageCache) this.getView().getService(IPageCache.class);
		// Reads the business org that the BOM list caches as "businessOrg"; a list that caches none
		// (the formula list) works in the current org.
		String createOrg = pageCache.get("businessOrg");
		return createOrg == null ? RequestContext.get().getOrgId() : Long.parseLong(createOrg);
	}

	
	// 弹出框关闭后的回调
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {

		ListSelectedRowCollection retCol = (ListSelectedRowCollection)e.getReturnData();
		// Null when the picker is closed without a selection.
		if (retCol == null) {
			return;
		}
		
		String actID = e.getActionId();
		if (StringUtils.isEmpty(actID)) {
			return;
		}
		
		if(REPLACE_ADD.equalsIgnoreCase(actID)||REPLACE_RESET.equalsIgnoreCase(actID)){
			Long replacePlanId = 0L;
			// If several rows come back, the key of the last row is used.
			for (int i=0; i < retCol.size(); i++) {  
	            ListSelectedRow row = retCol.get(i);  
	            replacePlanId =  Long.parseLong((row.getPrimaryKeyValue().toString()));
	        }  
			// A value of 0 means no row was returned.
			if(replacePlanId == null||replacePlanId.equals(0L)){
				return;
			}
			
			// An invalid plan shows the message from checkReplacePlanData, and nothing runs.
			if(!this.checkReplacePlanData(replacePlanId)){
				return;
			}
			String bomKeys = this.getPageCacheValue(PC_BOMKEYS);
			String orgIds = this.getPageCacheValue(PC_ORGID);
			Long orgId = Long.parseLong(orgIds);
			String entryIdSets = this.getPageCacheValue(PC_BOMENTRYIDSET);
			Set<Long> entryIdSet = BomReplaceUtils.ParseStringToLongSet(entryIdSets);
			// Passes the picked plan id and a null JSON; execOp uses the id because it is not 0.
			this.execOp(actID, orgId, bomKeys, entryIdSet,replacePlanId,null);
		}
	}
	
	public void setPageCacheValue(String key,String value){
		this.getPageCache().put(key,value);
	}
	
	public String getPageCacheValue(String key){
		return this.getPageCache().get(key);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		String opKey = e.getOperateKey();
		// Reached only when beforeDoOperation did not cancel: a confirmed second pass, or an add
		// or reset with no errors.
		if(REPLACE_ADD.equalsIgnoreCase(opKey)||REPLACE_RESET.equalsIgnoreCase(opKey)||REPLACE_DEL.equalsIgnoreCase(opKey)){
			String bomKeys = this.getPageCacheValue(PC_BOMKEYS);
			String orgIds = this.getPageCacheValue(PC_ORGID);
			Long orgId = Long.parseLong(orgIds);
			String bomEntryIdSets = this.getPageCacheValue(PC_BOMENTRYIDSET);
			Set<Long> bomEntryIdSet = BomReplaceUtils.ParseStringToLongSet(bomEntryIdSets);
			
			String bomKeyAndReplaceIds = this.getPageCacheValue(PC_BOMKEYSREPLACEPLANID);
			// If nothing was cached, the empty object makes getLong return null for each key,
			// which execOp accepts only for delete.
			JSONObject bomKeyAndReplaceIdJs =  new JSONObject(16);
			if(!kd.bos.util.StringUtils.isEmpty(bomKeyAndReplaceIds)){
				bomKeyAndReplaceIdJs = JSON.parseObject(bomKeyAndReplaceIds);
			}
			// 0L tells execOp to take each key's plan id from the JSON.
			this.execOp(opKey, orgId, bomKeys, bomEntryIdSet, 0L, bomKeyAndReplaceIdJs);
		}

	}

	
	/**
	 * 执行当前操作
	 * @param opKey
	 * @param orgId
	 * @param bomKeys
	 * @param bomEntryIdSet
	 * @param replacePlanId
	 * @param bomKeyAndReplaceIdJs
	 * @return
	 */
	public boolean execOp(String opKey,Long orgId, String bomKeys,Set<Long> bomEntryIdSet,Long replacePlanId,JSONObject bomKeyAndReplaceIdJs){
		Set<String> bomKeySet = BomReplaceUtils.ParseStringToSet(bomKeys);
		Map<String, String> replaceGroupNoMap = new HashMap<String, String>(16);
		Map<Long, Integer> priortyMap = new HashMap<Long, Integer>(16);
		// Groups the entry ids by BOM key and fills replaceGroupNoMap and priortyMap as
		// out-parameters.
		Map<String, Set<Long>> keyGroupMap = BomReplaceUtils.queryBomKeyGroup(bomEntryIdSet, opKey, replaceGroupNoMap,priortyMap,this.genBizType());
		
		Set<Long> newBomEntryIdSet = null;
		Map<String,Long> bomReplaceMap = new HashMap<String, Long>(16);
		Map<String,Set<Long>> bomentryIdMap = new HashMap<String, Set<Long>>(16);
		for (String bomKey : bomKeySet) {
			newBomEntryIdSet = keyGroupMap.get(bomKey);
			// One key without entries stops the whole batch before any log is written.
			if(newBomEntryIdSet == null || newBomEntryIdSet.isEmpty()){
				this.getView().showTipNotification(
						String.format(
								ResManager.loadKDString("您所选择的%1$s未找到符合替代条件的数据，可能已进行了替代处理，请刷新数据后重试。"
										, "BaseBatchReplaceListPlugin_14","mmc-fmm-formplugin"),
										getEntityTipName()));
				return false;
			}
			
			// An explicit id wins unless it is 0L. Example: replacePlanId 0 and JSON {"k1":10}
			// give k1 plan 10, and a missing key gives null.
			Long newReplacePlanId = replacePlanId.equals(0L)? bomKeyAndReplaceIdJs.getLong(bomKey):replacePlanId;
			
			String replaceGroupNo = replaceGroupNoMap.get(bomKey);
			// && binds tighter than ||, so delete keys are always kept, while add and reset keys
			// need a non-null, non-zero plan. If two keys share a group number, the later one
			// overwrites the earlier.
			if(!REPLACE_ADD.equalsIgnoreCase(opKey)&&!REPLACE_RESET.equalsIgnoreCase(opKey)||(newReplacePlanId != null&&!newReplacePlanId.equals(0L))){
				bomReplaceMap.put(replaceGroupNo,newReplacePlanId);
				bomentryIdMap.put(replaceGroupNo, newBomEntryIdSet);
			}
		}
		
		// Nothing to run: returns true with no log and no message.
		if(bomReplaceMap.isEmpty()||bomentryIdMap.isEmpty()){
			return true;
		}
		
		ReplacePlanBusiness impl = new ReplacePlanBusiness();
		// The last argument is "A" on the BOM list and "B" otherwise; the returned id identifies
		// the log for the runner and the form.
		Long logId = impl.insertExecLogByBatch(bomReplaceMap,bomentryIdMap,orgId, opKey, priortyMap,this.isBomRep()?"A":"B");
		if (logId == null||logId.equals(0L)) {
			getView().showTipNotification(
					ResManager.loadKDString("未生成运算日志信息。"
							, "BaseBatchReplaceListPlugin_15","mmc-fmm-formplugin"));
		  return false;
		}
		
		// The task name includes the log id; the runner gets the current RequestContext and the
		// log id.
		ThreadPools.executeOnceIncludeRequestContext("MMC-ReplacePlanUpdateBom-logId-" + logId,
				new ReplacePlanUpdateBomRunner(
						RequestContext.get(), logId));
		
        // The log opens right after the task is handed to the pool, so it may show work still in
        // progress.
        this.showLogForm(logId);
        return true;
	}
	
	 private void showLogForm(Long id) { 
		 
	  BillShowParameter
	  formShowParameter = new BillShowParameter();
	  formShowParameter.setFormId("mpdm_replaceplan_log");
	  formShowParameter.setStatus(OperationStatus.VIEW);
	  // The log id is given both as the form's primary key and as the "id" custom parameter.
	  formShowParameter.setPkId(id);
	  formShowParameter.getOpenStyle().setShowType(ShowType.
	  MainNewTabPage);
	  formShowParameter.setCustomParam("id", id);
	  this.getView().showForm(formShowParameter); 
	  }
	
	/**
	 * 校验替代方案数据
	 * @param replacePlanId
	 * @return
	 */
    private boolean checkReplacePlanData(Long replacePlanId){
    	// An empty message means the plan passed the check; otherwise it is shown as a tip and
    	// false is returned.
    	String msg = BomReplaceUtils.checkReplacePlanData(replacePlanId);
	   if(kd.bos.util.StringUtils.isEmpty(msg)){
        return true;
       }
	   else{
		   this.getView().showTipNotification(msg);
	   }
	return false;
    }



}
