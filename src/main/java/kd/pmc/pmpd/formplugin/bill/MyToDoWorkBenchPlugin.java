/*
 * Drives a to-do workbench form. Its left side holds clickable label nodes under four parents
 * (clue, business, WBS, task), and its right panel shows a filtered list for the chosen node. On
 * creation it checks the user's view rights, hides the parent nodes the user may not see, picks
 * the first visible child node and opens its list. Every click, every finished operation and every
 * change of the triggermodif field reruns a count query for each node. Each label is then
 * rewritten as "caption (count)", with the selected node highlighted. The selected node key is
 * kept in the page cache, so it survives between these server round trips.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmc.pmts.business.workbench.MyToDoBusinessHelper;

/**
 * 待办事项工作台
 *
 */
public class MyToDoWorkBenchPlugin  extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(MyToDoWorkBenchPlugin.class);

	/**
	 * Key of the container control into which child lists are opened in place.
	 */
	public static final String FLEXPANELRIGHT = "flexpanelright";
	public static final String USERNAME = "username";
	/**
	 * Field whose value change makes propertyChanged recount and redraw the navigation labels.
	 */
	public static final String TRIGGERMODIF = "triggermodif";

	/**
	 * Child node keys counted one by one in getPageNumber, from which the parent totals are
	 * derived. A new child node must be added here, to the click listeners and to the captions in
	 * setNavigationData.
	 */
	private static final String[] keys = {"clue_pending_allocation", "clue_pending_confirmation", "opportunity_pending_proce", "opportunity_pending_revie", "my_wbs","task_not_started","task_in_progress", "task_completed"};

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only leaf nodes and my_wbs react to clicks; the parent labels my_clue, my_business and
		// my_task are display-only.
		this.addClickListeners("clue_pending_allocation", "clue_pending_confirmation", "opportunity_pending_proce", "opportunity_pending_revie", "task_not_started", "task_in_progress", "task_completed", "my_wbs");
	}

	/**
	 * Order matters. The selection must be cached before setNavigationData so the highlight
	 * colours pick up the default node. A page is opened only when at least one node is permitted.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		//控制权限，并返回第一个有权限的节点
		String firstHasPermPage = verifyPerm();
		//默认选中第一个有权限的节点
		setSelectButton(firstHasPermPage);
		//刷新导航数据
		setNavigationData();
		//加载默认页面
		if (StringUtils.isNotBlank(firstHasPermPage)){
			openPage(firstHasPermPage);
		}
	}

	/**
	 * 根据权限，控制导航可见性
	 * @return 第一个有权限的节点
	 */
	private String verifyPerm(){
		//获得用户对各功能的查看权限
		String appId = getAppId();
		Long currUserId = RequestContext.get().getCurrUserId();
		//按顺序保存：我的线索、我的商机、我的WBS、我的任务
		Map<String,Boolean> permissions = new LinkedHashMap<>();
		//分别判断用户对如下页面的查看权限，无权限的导航节点隐藏
		permissions.put("my_clue",PermissionServiceHelper.hasViewPermission(currUserId, appId, "pmps_clueget"));
		permissions.put("my_business",PermissionServiceHelper.hasViewPermission(currUserId, appId, "pmps_bismanage"));
		permissions.put("my_wbs",PermissionServiceHelper.hasViewPermission(currUserId, appId, "pmts_wbs"));
		permissions.put("my_task",PermissionServiceHelper.hasViewPermission(currUserId, appId, "pmts_mytask"));
		//遍历判定第一个为true的，一个true都没有时返回空
		List<String> notDispNodeList = new ArrayList<>();
		// Stays empty when no view right is granted, which falls to the default case and yields an
		// empty key, so no list is opened.
		String firstDisp = "";
		// The LinkedHashMap keeps insertion order, so the first permitted entry wins. For example,
		// with no clue right but a business right, my_clue is hidden and firstDisp becomes
		// my_business.
		for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
			if (!entry.getValue()){
				notDispNodeList.add(entry.getKey());
			}else{
				if (StringUtils.isBlank(firstDisp)){
					firstDisp = entry.getKey();
				}
			}
		}
		//设置对应节点不可见
		getView().setVisible(false,(notDispNodeList.toArray(new String[0])));
		//转成二级节点名称
		switch (firstDisp){
			// Each parent is turned into the child opened by default. my_business maps to
			// opportunity_pending_revie rather than opportunity_pending_proce, so in the example
			// above the review list opens first.
			case "my_clue":
				return "clue_pending_allocation";
			case "my_business":
				return "opportunity_pending_revie";
			case "my_wbs":
				return "my_wbs";
			case "my_task":
				return "task_not_started";
			default:
				return "";
		}
	}

	/**
	 * Resolves the app id used for the permission checks from the app number on the form's show
	 * parameter. If that lookup throws, or there is no app number at all, it falls back to the app
	 * id in the entity metadata.
	 */
	private String getAppId(){
		// 当前单据的元数据
		MainEntityType met = EntityMetadataCache.getDataEntityType(this.getEntityNumber());
		// 当前表单的应用编码
		String appNumber = this.getView().getFormShowParameter().getAppId();
		String appid = met.getAppId();
		if (!StringUtils.isBlank(appNumber)) {
			try {
				appid = AppMetadataCache.getAppInfo(appNumber).getId();
			} catch (Exception ex) {
				appid = met.getAppId();
			}
		}

		return appid;
	}

	/**
	 * Maps the view's form id to the entity type id configured for that form, which is the key the
	 * entity metadata cache is read by.
	 */
	private String getEntityNumber() {
		String entity = this.getView().getEntityId();
		entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
		return entity;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		// Other field changes are ignored; only triggermodif forces a recount.
		if (TRIGGERMODIF.equals(property.getName())) {
			setNavigationData();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// A finished operation may have changed record states, so all counts are recomputed after
		// each one.
		setNavigationData();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The source is cast to Control only for its key, which is one of the keys registered in
		// registerListener.
		Control source = ((Control)evt.getSource());
		String clickButton = source.getKey();

		// The list opens before the selection is cached; setNavigationData then reads the new
		// selection and recolours every label.
		openPage(clickButton);
		setSelectButton(clickButton);
		setNavigationData();
	}

	/**打开右侧页面
	 * @param itemKey
	 */
	private void openPage(String itemKey) {
		// Filters come from the helper per node. An empty filter list means the node's list is not
		// opened at all.
		List<QFilter> qFilterList = MyToDoBusinessHelper.getQFilterList(itemKey);
		Tuple<String, String> showNameTuple = getListShowParamName(itemKey);
		if(showNameTuple != null) {
			String listShowParamName = showNameTuple.item1;
			// Only item1, the list form id, decides what opens; item2 is not read here.
			if (!qFilterList.isEmpty() && listShowParamName != null) {
				// 创建一个ListShowParameter对象
				ListShowParameter showParameter = getListShowParam(listShowParamName,qFilterList);
				getView().showForm(showParameter);
			}
		}
	}

	/**获取listShowParamName
	 * @param itemKey
	 * @return listShowParamName
	 */
	private Tuple<String, String> getListShowParamName(String itemKey) {
		// Turns a node key into a pair of list form id and a second code. Unknown keys, parent
		// keys included, give null, so openPage does nothing for them.
		switch (itemKey) {
			case "clue_pending_allocation":
                return new Tuple<>("pmps_clue_tobealloc", "pmpd");
			case "clue_pending_confirmation":
				return new Tuple<>("pmps_clue_tobeconfirm", "pmpd");
			case "opportunity_pending_proce":
                return new Tuple<>("pmps_busmanag_maint", "pmpd");
			case "opportunity_pending_revie":
                return new Tuple<>("pmps_busmanag_needaudit", "pmpd");
			case "my_wbs":
                return new Tuple<>("pmts_mywbs_workbench", "fmm");
			case "task_not_started":
			// The three task states share one list form and are told apart only by the filters the
			// helper returns for each key.
			case "task_in_progress":
			case "task_completed":
                return new Tuple<>("pmts_mytask_workbenchpc", "pmts");
			default:
				return null;
		}
	}

	/**获取条数
	 * @return 各个选项的数据量
	 */
	private Map<String, Integer> getPageNumber() {
		// Runs one id query per key in keys, eight per refresh. Results are only counted, not
		// kept.
		Map<String, Integer> resultMap = new HashMap<>(16);
		for (String key : keys) {
			List<QFilter> qFilterList = MyToDoBusinessHelper.getQFilterList(key);
			DynamicObjectCollection results = null;
			// A failing query is logged with its full stack trace and its key counts as 0, so one
			// broken source does not stop the other labels from refreshing.
			try{
				results = QueryServiceHelper.query(MyToDoBusinessHelper.getQueryName(key), "id",  qFilterList.toArray(new QFilter[0]));
			}catch (Exception ex){
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				String stackTrace = sw.toString();
				logger.error("kd.pmc.pmpd.formplugin.bill.MyToDoWorkBenchPlugin.getPageNumber:" + stackTrace);
			}
			resultMap.put(key, results != null ? results.size() : 0);
		}
		//明细数据相加
		resultMap.put("my_clue", resultMap.getOrDefault("clue_pending_allocation",0)+resultMap.getOrDefault("clue_pending_confirmation",0));
		resultMap.put("my_business", resultMap.getOrDefault("opportunity_pending_proce",0)+resultMap.getOrDefault("opportunity_pending_revie",0));
		resultMap.put("my_task", resultMap.getOrDefault("task_in_progress",0)+resultMap.getOrDefault("task_completed",0)+resultMap.getOrDefault("task_not_started",0));
		return resultMap;
	}

	/**获取ListShowParameter
	 * @param billFormId
	 * @return ListShowParameter
	 */
	private ListShowParameter getListShowParam(String billFormId, List<QFilter> qFilterList) {
		ListShowParameter showParameter = new ListShowParameter();
		// 设置要显示的表单ID
		showParameter.setBillFormId(billFormId);
		// 设置容器id
		showParameter.getOpenStyle().setTargetKey(FLEXPANELRIGHT);
		// 设置页面打开方式（在容器内打开）
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		//添加过滤条件
		showParameter.getListFilterParameter().getQFilters().addAll(qFilterList);
		return showParameter;
	}

	/**
	 * 设置导航选项数据
	 */
	private void setNavigationData() {
		// Counts are fetched once per refresh and shared by all the label updates below.
		Map<String, Integer> pageNumberMap = getPageNumber();
		String selectButton = getSelectButton();
		updateControlMetadataForKey("clue_pending_allocation", ResManager.loadKDString("待分配","MyToDoWorkBenchPlugin_0", "mmc-pmts-formplugin", new Object[0]), pageNumberMap, false, selectButton);
		updateControlMetadataForKey("clue_pending_confirmation", ResManager.loadKDString("待确认","MyToDoWorkBenchPlugin_1", "mmc-pmts-formplugin", new Object[0]), pageNumberMap, false, selectButton);
		updateControlMetadataForKey("opportunity_pending_proce", ResManager.loadKDString("待处理","MyToDoWorkBenchPlugin_2", "mmc-pmts-formplugin", new Object[0]), pageNumberMap, false, selectButton);
		updateControlMetadataForKey("opportunity_pending_revie", ResManager.loadKDString("待审核","MyToDoWorkBenchPlugin_3", "mmc-pmts-formplugin", new Object[0]), pageNumberMap, false, selectButton);
		updateControlMetadataForKey("task_not_started", ResManager.loadKDString("未开始","MyToDoWorkBenchPlugin_4", "mmc-pmts-formplugin", new Object[0]), pageNumberMap, false, selectButton);
		updateControlMetadataForKey("task_in_progress", ResManager.loadKDString("进行中","MyToDoWorkBenchPlugin_5", "mmc-pmts-formplugin", new Object[0]), pageNumberMap, false, selectButton);
		updateControlMetadataForKey("task_completed", ResManager.loadKDString("已完成","MyToDoWorkBenchPlugin_6", "mmc-pmts-formplugin", new Object[0]), pageNumberMap, false, selectButton);

		// Parent captions show the totals summed in getPageNumber; my_wbs shows its own query
		// count.
		updateControlMetadataForKey("my_wbs", ResManager.loadKDString("我的WBS","MyToDoWorkBenchPlugin_7", "mmc-pmts-formplugin", new Object[0]), pageNumberMap, true, selectButton);
		updateControlMetadataForKey("my_clue", ResManager.loadKDString("我的线索","MyToDoWorkBenchPlugin_8", "mmc-pmts-formplugin", new Object[0]), pageNumberMap, true, selectButton);
		updateControlMetadataForKey("my_business", ResManager.loadKDString("我的商机","MyToDoWorkBenchPlugin_9", "mmc-pmts-formplugin", new Object[0]), pageNumberMap, true, selectButton);
		updateControlMetadataForKey("my_task", ResManager.loadKDString("我的任务","MyToDoWorkBenchPlugin_10", "mmc-pmts-formplugin", new Object[0]), pageNumberMap, true, selectButton);
	}

	/**
	 * @param key 对应按钮key
	 * @param prefix 按钮显示内容
	 * @param pageNumberMap 对应数据map
	 * @param isParent 是否为父级按钮
	 * @param selectButton 选中按钮
	 */
	private void updateControlMetadataForKey(
			String key,
			String prefix, Map<String, Integer> pageNumberMap, Boolean isParent, String selectButton) {
		// A key missing from the count map leaves its control untouched. Every key passed by
		// setNavigationData is present, because getPageNumber always fills the eight child keys
		// and the three parent totals.
		Integer pageNumber = pageNumberMap.get(key);
		if (pageNumber != null) {
			// Caption is the prefix, a space and the count in brackets, e.g. prefix 待分配 with count
			// 3 gives "待分配 (3)".
			LocaleString localeString = new LocaleString(prefix + " (" + pageNumber + ")");
			Control control = getView().getControl(key);
			Map<String, Object> map = new HashMap<>(2);
			// 仅针对Label类型的控件
			if (control instanceof Label) {
				Label label = (Label)control;
				label.setText(localeString.toString());
				// Only Label controls get colours. Parent keys other than my_wbs are never cached
				// as the selection, so they always get the unselected colours.
				if (key.equals(selectButton)){
					//选中按钮背景色蓝色
					map.put("bc", "#EAEFFD");
					map.put("fc", "#2A71F5");
				}else{
					//非选中按钮背景白色
					map.put("bc", "#ffffff");
					map.put("fc", "#666666");
				}
			}
			// The text entry is sent for every control type, while colour entries exist only for
			// labels; all go to the client in one metadata update.
			map.put("text", localeString);
			getView().updateControlMetadata(key, map);
		}
	}

	/**获取缓存内存选中按钮数据
	 * @return selectButton
	 */
	public String getSelectButton() {
		// Returns null until setSelectButton has run for this page.
		return getView().getPageCache().get("select_button");
	}

	/**将选中按钮数据存放到缓存
	 * @param selectButton
	 */
	private void setSelectButton(String selectButton) {
		// Stored in the page cache so it survives across requests of this form; an empty key is
		// stored when no node is permitted.
		getView().getPageCache().put("select_button", selectButton);
	}
}
