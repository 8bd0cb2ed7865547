/*
 * Serves a list of BOM entities: it opens related forms from toolbar clicks and operations,
 * narrows organization pickers in the filter panel, and can back-fill master material references
 * on BOM headers and entries in parallel save batches. Tree maintenance runs through shared
 * page-cache state in a fixed order. filterContainerInit caches the business org.
 * beforeDoOperation checks the base-data control strategy and three permissions against that org
 * and caches two of the results. afterDoOperation opens a modal type picker, and its close
 * callback reads all of these cached values to open the tree tab. Batch log viewing first collects
 * log ids by the selected BOM ids, then opens the log list with them.
 */
package kd.mmc.fmm.formplugin.mftbom;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.bdctrl.CommonObject;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.fmm.common.util.MMCUtils;
import kd.mmc.fmm.formplugin.mftbom.autoassign.utils.BOMAssignUtil;

/**
 * 制造BOM列表插件
 *
 */
public class MFTBOMList extends AbstractListPlugin {

	private static final Log logger = LogFactory.getLog(MFTBOMList.class);
	/**
	 * Entity number shared by the material loads, the permission checks, the control-strategy
	 * lookup and the auto-assign page id.
	 */
	private static final String BOM_NUMBER = "pdm_mftbom";
	private static final String KEY_ENTRY = "BOM";
	private static final String KEY_BOMENTRY = "entry";
	/**
	 * Entity number of the batch BOM change log, queried for its ids and then opened as a list.
	 */
	private static final String PDM_BATCHMFTBOMLOG = "pdm_batchmftbomlog";
	/**
	 * Path from a log header into its detail entry's BOM id, so an in-filter on it matches every
	 * log whose details touch any selected BOM.
	 */
	private static final String PDM_LOG_DETAIL_ENTRY_BOMID = "logdetailentry.bomid";
	public static final String TBI_BATCHASSIGN = "tblbatchassign";
	private final List<FutureTask<List<Map<String, Object>>>> syncTasks = new ArrayList<>();

	@Override
	public void registerListener(EventObject e) {
		// Subscribes these toolbar item keys so that their clicks are delivered to itemClick.
		super.registerListener(e);
		//树形维护图标
		this.addItemClickListeners("tbltreeassign");
		//批量更新BOM
		this.addItemClickListeners("tblbatchsave");
		//生成成本组件引用
		this.addItemClickListeners("tblcalc");
		this.addItemClickListeners("tblnew");

	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);

		String field = args.getFieldName();
		if (StringUtils.isNotBlank(field) && (field.contains("entryoutorg")||field.contains("entrysupplyorg"))) {
			// 创建查询条件

			List<QFilter> qFilters = args.getQfilters();
			QFilter qFilterStatus = new QFilter("status", "=", "C");// 正式业务组织
			QFilter qFilter = new QFilter("fisinventory", "=", true);// 库存组织
			// Clearing first drops every prepared condition, so the two filters added below are
			// the only ones applied.
			qFilters.clear();
			qFilters.add(qFilterStatus);
			qFilters.add(qFilter);

			// 设置事件参数的查询条件
			args.setQfilters(qFilters);
		}
	}

	@Override
	public void itemClick(ItemClickEvent event) {
		super.itemClick(event);
		if(event == null)
			return;

		String itemKey = event.getItemKey();
		if(MMCUtils.isEmptyString(itemKey))
			return;

		// Tree maintenance needs exactly one bill: an empty selection shows a tip, more than one
		// shows an error, and otherwise the first primary key is passed to the form as bomId.
		if (StringUtils.equals("tbltreeassign", itemKey)) {
			BillList billList  = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (selectedRows.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MFTBOMList_0", "mmc-fmm-formplugin"));
				return;
			}

			ListSelectedRowCollection selectedRowCollection = selectedRows.getBillListSelectedRowCollection();
			if (selectedRowCollection.size() > 1) {
				this.getView().showErrorNotification(ResManager.loadKDString("不支持批量树形维护，请重新选择数据。", "MFTBOMList_1", "mmc-fmm-formplugin"));
				return;
			}
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("pdm_treebom");//树形维护单据标识
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);//在新Tab页面打开
			formShowParameter.setCustomParam("bomId",selectedRowCollection.getPrimaryKeyValues()[0]);
			this.getView().showForm(formShowParameter);
		}else if(StringUtils.equalsIgnoreCase("tblbatchsave",itemKey)) {

		}else if(StringUtils.equalsIgnoreCase("tblcalc",itemKey)) {

		}else if(StringUtils.equalsIgnoreCase("costbomlog",itemKey)) {
			// The sync log list opens filtered to records whose moduler is either of these two
			// entity numbers.
			Set<String> set = new HashSet<>();
			set.add("pdm_mftbom");
			set.add("pdm_eco");
			QFilter filter = new QFilter("moduler","in",set);
			ListShowParameter showParams = ShowFormHelper.createShowListForm("pdm_costbomsynclog", false, 0, false);
			ListFilterParameter params = showParams.getListFilterParameter();
			params.setFilter(filter);
			showParams.setListFilterParameter(params);
			this.getView().showForm(showParams);
		}else if(StringUtils.equals("syncMat", itemKey)){
			// Each click gets a fresh cached pool with a random UUID in its name. Header batches
			// are submitted before entry batches, but once submitted they may run at the same time
			// on separate threads.
			ExecutorService exec = ThreadPools.newCachedExecutorService("bomPool_foward_" + UUID.randomUUID());
			syncTasks.clear();
			boolean terminated = false;
			try{
				syncMatId(exec);
				syncEntryMatId(exec);
			}catch(Exception e){
				logger.info(e.toString());
				throw e;
			}finally{
				try {
					// shutdown refuses new tasks but lets submitted batches finish, and
					// awaitTermination holds this request for up to five minutes while they do.
					exec.shutdown();
					terminated = exec.awaitTermination(5, TimeUnit.MINUTES);
				} catch (InterruptedException e) {
					logger.info(e.toString());
				}
			}
			if (!terminated) {
				getView().showTipNotification(ResManager.loadKDString("同步未在五分钟内完成，请稍后检查结果。", "MFTBOMList_11", "mmc-fmm-formplugin"));
				return;
			}
			for (FutureTask<List<Map<String, Object>>> task : syncTasks) {
				try {
					task.get();
				} catch (InterruptedException | ExecutionException e) {
					logger.info(e.toString());
					throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
				}
			}
			// Reached only when no exception propagated from the two sync calls.
			getView().showMessage(ResManager.loadKDString("操作成功","MFTBOMList_6","mmc-fmm-formplugin"));

		}
	}

	/**
	 * 更新bom主表物料id；
	 * @param exec
	 */
	public void syncMatId(ExecutorService exec){
		// Only headers whose materialid is still 0 are loaded, so a rerun skips BOMs that an
		// earlier run already filled.
		QFilter filter = new QFilter("materialid","=",0L);
		DynamicObject[] dyObj = BusinessDataServiceHelper.load(BOM_NUMBER,"id,material,materialid",new QFilter[]{filter});
		List<DynamicObject> list = new ArrayList<>(100);
		for(int i = 0; i < dyObj.length; i++){
			DynamicObject bom = dyObj[i];
			DynamicObject matInfo = bom.getDynamicObject("material");
			if(null != matInfo){
				DynamicObject matObj = (DynamicObject) matInfo.get("masterid");
				// Sets materialid to the material's masterid object. Headers without a material
				// are still added to the batch and saved unchanged.
				bom.set("materialid", matObj);
			}
			list.add(bom);
			// The list is cleared after every submit, so the modulo only hits at exactly 3000. For
			// example, 7000 loaded BOMs give batches of 3000 and 3000 here, plus a final 1000 from
			// the block below. toArray copies the references, so clearing the list leaves the
			// submitted array intact.
			if(list.size() % 3000 == 0){
				FutureTask<List<Map<String, Object>>> ft = new FutureTask<>(new MateralSync(list.toArray(new DynamicObject[0])));
				exec.submit(ft);
				syncTasks.add(ft);
				list.clear();
			}
		}

		// Submits the remainder below 3000. It is empty only when nothing was loaded or the count
		// was an exact multiple of 3000.
		if(!list.isEmpty()){
			FutureTask<List<Map<String, Object>>> ft = new FutureTask<>(new MateralSync(list.toArray(new DynamicObject[0])));
			exec.submit(ft);
			syncTasks.add(ft);
		}
	}

	/**
	 * 更新bom子件物料信息；
	 * @param exec
	 */
	public void syncEntryMatId(ExecutorService exec){
		// The filter reaches into the entry collection, so a BOM is loaded when any of its entries
		// has entrymaterialid 0.
		QFilter filter = new QFilter("entry.entrymaterialid","=",0L);
		DynamicObject[] dyObj = BusinessDataServiceHelper.load(BOM_NUMBER,"id,entrymaterial,entrymaterialid",new QFilter[]{filter});
		List<DynamicObject> list = new ArrayList<>(100);
		for(int i = 0; i < dyObj.length; i++){
			DynamicObject bom = dyObj[i];
			DynamicObjectCollection entryCol = bom.getDynamicObjectCollection(KEY_BOMENTRY);
			for(DynamicObject entryObj : entryCol){
				DynamicObject entryMatObj = (DynamicObject) entryObj.get("entrymaterialid");
				DynamicObject entryMatInfo = (DynamicObject) entryObj.get("entrymaterial");
				// Only entries with no entrymaterialid object but with an entrymaterial are
				// filled; entries that already hold one keep it.
				if(null == entryMatObj && null != entryMatInfo){
					entryMatObj = (DynamicObject) entryMatInfo.get("masterid");
					entryObj.set("entrymaterialid", entryMatObj);
				}
			}
			// Every loaded BOM is batched as in syncMatId, in groups of 3000 plus one remainder.
			list.add(bom);
			if(list.size() % 3000 == 0){
				FutureTask<List<Map<String, Object>>> ft = new FutureTask<>(new MateralSync(list.toArray(new DynamicObject[0])));
				exec.submit(ft);
				syncTasks.add(ft);
				list.clear();
			}
		}
		if(!list.isEmpty()){
			FutureTask<List<Map<String, Object>>> ft = new FutureTask<>(new MateralSync(list.toArray(new DynamicObject[0])));
			exec.submit(ft);
			syncTasks.add(ft);
		}
	}

	/**
	 * 物料保存线程对象
	 *
	 */
	static class MateralSync implements Callable<List<Map<String, Object>>> {

		/**
		 * Batch of loaded objects that call saves in one update. It is built from a copy, so the
		 * caller is free to clear its list.
		 */
		private DynamicObject[] dyObjArray;

		/**
		 * 使用指定同步对象初始化类
		 *
		 * @param dyObjArray
		 *            同步数据
		 */
		public MateralSync(DynamicObject[] dyObjArray) {
			this.dyObjArray = dyObjArray;
		}

		@Override
		public List<Map<String, Object>> call() throws Exception {
			// Runs on a pool thread inside a FutureTask, so any exception thrown here is captured
			// by that task and read back by the click handler after the pool terminates.
			SaveServiceHelper.update(dyObjArray);
			return null;
		}
	}

	/**
	 * 过滤容器初始化事件
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Caches the business org as a string for both operation handlers. It uses the first
		// default value of the useorg.id filter column if there is one, otherwise the current
		// request's org id.
		FilterColumn orgFilter = args.getFilterColumn("useorg.id");
		if(orgFilter.getDefaultValues().size() != 0){
			this.getPageCache().put("businessOrg",orgFilter.getDefaultValues().get(0).toString());
		}else{
			this.getPageCache().put("businessOrg",String.valueOf(RequestContext.get().getOrgId()));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();

		if ("tblbomassign".equals(operateKey)) {
			// 获取当前用户权限校验
			RequestContext request = RequestContext.get();
			String appid = this.getAppId("pdm_mftbom");
			// Long.parseLong relies on the value cached by filterContainerInit and throws if that
			// value is not a number.
			long org = Long.parseLong(this.getPageCache().get("businessOrg"));
			// flag becomes 1 when creation is allowed: the entity has no base-data view, the view
			// has no strategy rows, or a row's id equals the current org. For example, org 100
			// with rows 200 and 100 sets flag 1, while rows 200 and 300 leave it 0 and the
			// operation is cancelled.
			int flag = 0;
			// 判断基础数据是否设置管控策略；
			if (this.getBaseDateViewID(BOM_NUMBER) == null) {
				flag = 1;
			} else {
				List<CommonObject> list = this.getControlStrategeByViewId(this.getBaseDateViewID(BOM_NUMBER).getId());
				if (list != null && !list.isEmpty()) {
					Iterator iterator = list.iterator();
					while (iterator.hasNext()) {
						CommonObject commonObject = (CommonObject) iterator.next();
						if (String.valueOf(org).equals(commonObject.getId())) {
							flag = 1;
						}
					}
				} else {
					flag = 1;
				}
			}
			if (flag == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("当前组织不允许创建基础数据，请联系管理员在“基础数据管控策略”控制规则处添加为创建组织。", "MFTBOMList_7", "mmc-fmm-formplugin"));
				args.setCancel(true);
				return;
			}
			// Three checks for the same user, org dimension, app and entity. All three must return
			// 1, or the operation is cancelled with a tip.
			int hasNew = PermissionServiceHelper.checkPermission(request.getCurrUserId(), "DIM_ORG", org, appid,
					BOM_NUMBER, "47156aff000000ac");
			int hasModify = PermissionServiceHelper.checkPermission(request.getCurrUserId(), "DIM_ORG", org, appid,
					BOM_NUMBER, "4715a0df000000ac");
			int hasView = PermissionServiceHelper.checkPermission(request.getCurrUserId(), "DIM_ORG", org, appid,
					BOM_NUMBER, "47150e89000000ac");

			if (hasView != 1 || hasNew != 1 || hasModify != 1) {
				this.getView().showTipNotification(ResManager.loadKDString("无BOM的新增和修改权限，不允许进行打开树形维护。",
						"MFTBOMList_2", "mmc-fmm-formplugin"));
				args.setCancel(true);
				return;
			} else {
				// These two results are cached so that closedCallBack can forward them to the tree
				// form.
				getPageCache().put("hasNew", String.valueOf(hasNew));
				getPageCache().put("hasModify", String.valueOf(hasModify));
			}
		}
	}

	/**
	 * 根据基础数据业务策略的创建组织；
	 * @param bdbaseviewId
	 */
	private List<CommonObject> getControlStrategeByViewId(String bdbaseviewId) {
		// Joins the view's control strategies to their detail rows where the detail's create org
		// equals the strategy's fcuid. Each row becomes a CommonObject with id fcuid, name
		// FCtrlStrategy and an fentryId attribute, and the handler returns an empty list when
		// nothing matches.
		String sql = "select " +
				" a.fcuid , " +
				" l.FCtrlStrategy ," +
				" l.FENTRYID" +
				" from " +
				" T_BD_CtrlStrategyDetail l ," +
				" t_bd_ctrlstrategy a " +
				" where " +
				" a.fid=l.fid " +
				" and a.fcuid=l.FCREATEORGID " +
				" and  a.FBASEDATAVIEWID=?";
		String[] filters = new String[] { bdbaseviewId };
		List<CommonObject> returnList = DB.query(DBRoute.basedata, sql, filters,
				new ResultSetHandler<List<CommonObject>>() {
					@Override
					public List<CommonObject> handle(ResultSet rs) throws SQLException {
						List<CommonObject> strategeList = new ArrayList<>(16);
						while (rs.next()) {
							CommonObject cObject = new CommonObject();
							cObject.setId(rs.getString("fcuid"));
							cObject.setName(rs.getString("FCtrlStrategy"));
							cObject.putObject("fentryId", rs.getString("FENTRYID"));
							strategeList.add(cObject);
						}
						return strategeList;
					}
				});

		return returnList;
	}

	/**
	 *根据基础数据标识获取维度号
	 * @param dataNumber
	 * @return
	 */
	private CommonObject getBaseDateViewID(String dataNumber) {
		// Returns only the first base-data view row for the entity number, as id fid and name
		// FCTRLVIEW, or null when none exists; beforeDoOperation treats null as creation allowed.
		String sql = "select a.fid,a.FCTRLVIEW from t_bd_basedataview a  where a.FBASEDATAID=? ";
		String[] filters = new String[] { dataNumber };
		CommonObject commonObject = DB.query(DBRoute.basedata, sql, filters, new ResultSetHandler<CommonObject>() {
			@Override
			public CommonObject handle(ResultSet rs) throws SQLException {
				CommonObject cObject = null;
				if (rs.next()) {
					cObject = new CommonObject();
					cObject.setId(rs.getString("fid"));
					cObject.setName(rs.getString("FCTRLVIEW"));
				}
				return cObject;
			}

		});
		return commonObject;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Repeats the single-selection checks of the tree item, then also requires the selected
		// row's main org to equal the cached business org.
		if("tblbomassign".equals(args.getOperateKey())){
			BillList billList  = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (selectedRows.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MFTBOMList_0", "mmc-fmm-formplugin"));
				return;
			}

			ListSelectedRowCollection selectedRowCollection = selectedRows.getBillListSelectedRowCollection();
			if (selectedRowCollection.size() > 1) {
				this.getView().showErrorNotification(ResManager.loadKDString("不支持批量树形维护，请重新选择数据。", "MFTBOMList_1", "mmc-fmm-formplugin"));
				return;
			}
			ListSelectedRow entitydate = selectedRowCollection.get(0);
			String org = this.getPageCache().get("businessOrg");
			// 判断当前组织是否为BOM的创建组织
			if(entitydate.getMainOrgId() != Long.parseLong(org)){
				this.getView().showTipNotification(ResManager.loadKDString("当前组织不是BOM的创建组织，不允许树形维护。", "MFTBOMList_3", "mmc-fmm-formplugin"));
				return ;
			}

			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("fmm_bom_selecttype");//选择类型页面
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);//模态窗口
			formShowParameter.setCustomParam("bomId",selectedRowCollection.getPrimaryKeyValues()[0]);
			// The action id selectBomType routes the modal's return data to closedCallBack.
			formShowParameter.setCloseCallBack(new CloseCallBack(this,"selectBomType"));
			this.getView().showForm(formShowParameter);
			// These keys are written after showForm but read only when the modal closes, carrying
			// the org and BOM id over to closedCallBack.
			this.getPageCache().put("bom_tree_org",org);
			this.getPageCache().put("bom_tree_bomId",selectedRowCollection.getPrimaryKeyValues()[0].toString());
		/** 批量BOM变更操作日志 */
		} else if ("batchbomlog".equals(args.getOperateKey())) {
			buildBatchBomLogPage(args);
		/** BOM自动分配策略管理 */
		} else if ("bomautoassign".equals(args.getOperateKey())){
			// When a main view exists, its page id is appended, so each main view yields a
			// distinct auto-assign page id; otherwise the fixed prefix plus the entity number is
			// used.
			String pageId = null != this.getView().getMainView() ? ("bd_autoassign" + BOM_NUMBER + this.getView().getMainView().getPageId()) : ("bd_autoassign" + BOM_NUMBER);
			this.getView().showForm(BOMAssignUtil.getAutoAssignMangeForm(this.getAppId(BOM_NUMBER), this.getView().getFormShowParameter().getAppId(), pageId));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("selectBomType".equals(actionId)){
			Object returnData = closedCallBackEvent.getReturnData();
			// A null return from the type picker ends the flow without opening the tree; any other
			// value is forwarded as bomExpandId.
			if (returnData == null) {
				return;
			}
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("pdm_bom_tree");//bom树形维护显示页面
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);//在新Tab页面打开
			// All four values come from the page cache written by beforeDoOperation and
			// afterDoOperation for the same BOM selection.
			formShowParameter.setCustomParam("businessOrgId",this.getPageCache().get("bom_tree_org"));
			formShowParameter.setCustomParam("hasNew",this.getPageCache().get("hasNew"));
			formShowParameter.setCustomParam("hasModify",this.getPageCache().get("hasModify"));
			formShowParameter.setCustomParam("bomId",this.getPageCache().get("bom_tree_bomId"));
			formShowParameter.setCustomParam("bomExpandId",returnData);
			this.getView().showForm(formShowParameter);
		}
	}

	/**
	 * 显示批量BOM变更操作日志列表页面
	 */
	private void buildBatchBomLogPage(AfterDoOperationEventArgs args) {
		// With no selection, an empty id set is passed and the log list opens with it. Otherwise
		// only logs whose details reference a selected BOM are collected, with duplicates removed
		// by the set. If none match, a tip is shown instead of the list.
		BillList billList  = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Set<Long> batchBomLogs = new HashSet<>(16);
		if(selectedRows.isEmpty()) {
			showBatchBomLog(batchBomLogs);
		}else {
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			DataSet batchBomLogDataSet = QueryServiceHelper.queryDataSet(getPluginName(), PDM_BATCHMFTBOMLOG, "id",
					new QFilter[] { new QFilter(PDM_LOG_DETAIL_ENTRY_BOMID, "in", primaryKeyValues) }, "id");
			if (batchBomLogDataSet.isEmpty()) {
				getView().showTipNotification(
						ResManager.loadKDString("选择的BOM没有进行变更。", "MFTBOMList_10", "mmc-fmm-formplugin"));
				batchBomLogDataSet.close();
				return;
			}
			while (batchBomLogDataSet.hasNext()) {
				Row row = batchBomLogDataSet.next();
				Long logPk = row.getLong("id");
				batchBomLogs.add(logPk);
			}
			batchBomLogDataSet.close();
			showBatchBomLog(batchBomLogs);
		}
	}

	private void showBatchBomLog(Set<Long> batchBomLogs) {
		// The ids travel as the batchbomlogs custom parameter of a list opened in a new main tab.
		ListShowParameter showParameter = new ListShowParameter();
		Map<String, Object> params = new HashMap<>(1);
		params.put("batchbomlogs", batchBomLogs);
		showParameter.setCustomParams(params);
		showParameter.setBillFormId(PDM_BATCHMFTBOMLOG);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(showParameter);
	}

	private String getAppId(String entityNumber) {
		// Resolves the app id from the form's app number and falls back to the entity's own app id
		// if that lookup throws. A blank app number returns null, which beforeDoOperation then
		// passes to the permission checks.
		MainEntityType met = EntityMetadataCache.getDataEntityType(entityNumber);
		String appNumber = this.getView().getFormShowParameter().getAppId();
		String appid = null;
		if (!StringUtils.isBlank(appNumber)) {
			try {
				appid = AppMetadataCache.getAppInfo(appNumber).getId();
			} catch (Exception e) {
				appid = met.getAppId();
			}
		}

		return appid;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//清缓存按钮，让其可见；
		this.getView().setVisible(true, new String[]{"tbl_clearcache"});

	}
}
