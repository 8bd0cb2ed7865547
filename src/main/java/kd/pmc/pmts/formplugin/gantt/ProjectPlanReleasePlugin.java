/*
 * Gates and carries out release and unrelease of a project plan shown in a gantt list. Before
 * "releaseplan" runs, it cancels the operation if the project is locked in the project workbench,
 * or if any task's resource requirements lack start or end dates. After either operation, it opens
 * a modal dialog: a version-name form for release, or a version list filtered by project, plan
 * type and version types for unrelease. closedCallBack passes the dialog's return data to
 * ProjectPlanReleaseHelper and refreshes the view. Project and plan type ids come from the page's
 * gantt filter, and the rows to release come from the gantt row list cached under "dataList" for
 * this page id.
 */
package kd.pmc.pmts.formplugin.gantt;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmpd.common.util.ProjectUtils;
import kd.pmc.pmts.business.helper.ProjectPlanReleaseHelper;
import kd.pmc.pmts.common.helper.PmtsResourceHelper;
import kd.pmc.pmts.common.util.SingleProjectBenchLockUtils;

public class ProjectPlanReleasePlugin extends AbstractListPlugin {

	/**
	 * These operation keys also serve as close-callback action ids, so the same constant routes a
	 * dialog's result back into closedCallBack.
	 */
	private static final String RELEASE = "releaseplan";
	private static final String UNRELEASE = "unreleaseplan";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if (StringUtils.equals(RELEASE, operateKey)) {

			// 校验：项目计划正在项目工作台中编辑时不允许发布
			Boolean lock = SingleProjectBenchLockUtils.judgeProjectIsLock(getProjectId());
			// Cancelling here does not return, so the resource check below still runs and can add
			// a second notification.
			if (lock) {
				this.getView().showTipNotification(ResManager.loadKDString("发布失败。当前项目计划正在“项目工作台”页面中编辑，请稍后再试。",
						"ProjectPlanReleasePlugin_2", "mmc-fmm-formplugin", new Object[0]));
				args.setCancel(true);
			}

			DynamicObjectCollection allGanntTask = getAllGanntTask();
			// Only primary keys are passed on, and duplicates collapse in the set.
			Set<Object> taskids = allGanntTask.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
			Map<Object, Set<Map<String, Object>>> res = PmtsResourceHelper.queryNoDataTask(taskids);
			// A non-empty result means at least one task has a resource requirement missing a
			// date, and the operation is cancelled.
			if (!Objects.isNull(res) && !res.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"发布失败，发布时任务所配置资源需求开始日期与需求结束日期不允许为空，请到其他功能-资源检查中更正后再次尝试发布。",
						"ProjectPlanReleasePlugin_3", "mmc-fmm-formplugin", new Object[0]));
				args.setCancel(true);
			}
		}
	}

	private DynamicObjectCollection getAllGanntTask() {
		// Keeps only non-null cached rows flagged "pmts_task" and loads each one from the database
		// by its object id, one call per row.
		List<GanttRowDataModel> allList = (List<GanttRowDataModel>) GanttBigObjectCache.get(getView().getPageId(), "dataList");
		DynamicObjectCollection taskColl = new DynamicObjectCollection();
		for (GanttRowDataModel ganttRowDataModel : allList) {
			if (null != ganttRowDataModel && "pmts_task".equals(ganttRowDataModel.getEntityFlag())) {
				String taskId = ganttRowDataModel.getObjId();
				DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "pmts_task");
				taskColl.add(task);
			}
		}
		return taskColl;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		String operateKey = eventArgs.getOperateKey();
		if (StringUtils.equals(RELEASE, operateKey)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("fmm_gantt_version_name");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// operateKey becomes the callback action id that closedCallBack compares against
			// RELEASE and UNRELEASE.
			showParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
			showParameter.setCustomParam("publish", true);
			this.getView().showForm(showParameter);
		} else if (StringUtils.equals(UNRELEASE, operateKey)) {
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("mpdm_gantt_version_task", false);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
			// If the filter has no project or plan type, these filters use id 0.
			showParameter.getListFilterParameter().getQFilters()
					.add(new QFilter("projectnum", "=", getProjectId()));
			showParameter.getListFilterParameter().getQFilters()
					.add(new QFilter("plantype", "=", getPlanTypeId()));
			showParameter.getListFilterParameter().getQFilters()
					.add(new QFilter("versiontype", "in", ProjectPlanReleaseHelper.PLANTYPE_VERSIONTYPE.values()));
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();
		// A dialog closed without returning data does nothing and skips the refresh.
		if (returnData == null) {
			return;
		}
		if (StringUtils.equals(RELEASE, actionId)) {
			// The refresh sits in finally, so the view reloads even when release throws, and the
			// exception still propagates.
			try {
				ProjectPlanReleaseHelper.release((Map<String, Object>) returnData, getProjectId(), getPlanTypeId(), getDataIds(),
						(String) GanttBigObjectCache.get(this.getView().getPageId(), "filterStr"));
				ProjectUtils.updateProjectRelease(getProjectId(), getProjectId(), true);
				this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "ProjectPlanReleasePlugin_0",
						"mmc-fmm-formplugin", new Object[0]));
			} finally {
				this.getView().invokeOperation("refresh");
			}
		} else if (StringUtils.equals(UNRELEASE, actionId)) {
			try {
				ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
				// Only the first selected version's primary key is unreleased.
				ProjectPlanReleaseHelper.unRelease(selectedRows.getPrimaryKeyValues()[0]);
				ProjectUtils.updateProjectRelease(getProjectId(), getProjectId(), false);
				this.getView().showSuccessNotification(ResManager.loadKDString("变更成功。", "ProjectPlanReleasePlugin_1",
						"mmc-fmm-formplugin", new Object[0]));
			} finally {
				this.getView().invokeOperation("refresh");
			}
		}
	}

	private long getPlanTypeId() {
		long planTypeId = 0;
		String pageId = this.getView().getPageId();
		// Returns 0 when the filter value is missing or not a Long.
		Object filterValue = GanttUtils.getFilterValue("plantype.id", pageId);
		if (filterValue instanceof Long) {
			planTypeId = (Long) filterValue;
		}
		return planTypeId;
	}

	private long getProjectId() {
		long projectId = 0;
		String pageId = this.getView().getPageId();
		Object filterValue = GanttUtils.getFilterValue("projectnum.id", pageId);
		if (filterValue instanceof Long) {
			projectId = (Long) filterValue;
		}
		return projectId;
	}

	/**
	 * Selected rows are collected first. If nothing is selected, or the project row itself is
	 * selected, every row becomes a top row. Each selected row is climbed to its ancestor whose
	 * parent is the project, and then the ids of every top row and its descendants are gathered.
	 * Example: with rows A (parent project) and A1 (parent A), selecting A1 gives top A and ids
	 * {A, A1}.
	 */
	private Set<Long> getDataIds() {
		Set<Long> dataIds = new HashSet<>();
		List<GanttRowDataModel> allDatas = (List<GanttRowDataModel>) GanttBigObjectCache.get(getView().getPageId(), "dataList");
		Set<GanttRowDataModel> selectDatas = new HashSet<>();
		Map<String, GanttRowDataModel> allDatasMap = new LinkedHashMap<>(16);
		boolean isAllDatas = false;
		for (GanttRowDataModel ganttRowDataModel : allDatas) {
			// Rows are keyed by object id, so a duplicate id keeps the last row.
			allDatasMap.put(ganttRowDataModel.getObjId(), ganttRowDataModel);
			if (ganttRowDataModel.getIsSelect()) {
				selectDatas.add(ganttRowDataModel);
				if (StringUtils.equals(Long.toString(getProjectId()), ganttRowDataModel.getObjId())) {
					isAllDatas = true;
				}
			}
		}

		if (selectDatas.isEmpty()) {
			isAllDatas = true;
		}

		Set<GanttRowDataModel> topDatas = isAllDatas ? new HashSet<>(allDatas) : new HashSet<>();
		selectDatas.forEach(selectData -> findTopDataId(selectData, allDatasMap, topDatas));

		topDatas.forEach(topData -> findAllChildren(topData, dataIds));
		return dataIds;
	}

	/**
	 * Finds the row whose id equals selectData's id. If its parent is the project id, that row is
	 * added as a top row; otherwise the search recurses on the parent row. A parent absent from
	 * the map recurses with null and adds nothing.
	 */
	private void findTopDataId(GanttRowDataModel selectData, Map<String, GanttRowDataModel> allDatas,
			Set<GanttRowDataModel> topDatas) {
		if (selectData == null) {
			return;
		}
		for (GanttRowDataModel ganttRowDataModel : allDatas.values()) {
			String parentObjId = ganttRowDataModel.getParentObjId();
			String objId = ganttRowDataModel.getObjId();
			if (StringUtils.equals(selectData.getObjId(), objId)) {
				if (StringUtils.equals(parentObjId, Long.toString(getProjectId()))) {
					topDatas.add(ganttRowDataModel);
					continue;
				}
				findTopDataId(allDatas.get(parentObjId), allDatas, topDatas);
			}
		}
	}

	private void findAllChildren(GanttRowDataModel topData, Set<Long> allDatasId) {
		if (null == topData || null == allDatasId) {
			return;
		}
		try {
			String objId = topData.getObjId();
			// Ids containing "_" are not parsed, and their whole subtree is skipped.
			if (objId.contains("_")) {
				return;
			}
			allDatasId.add(Long.parseLong(topData.getObjId()));
			List<GanttRowDataModel> childNodes = topData.getChildNodes();
			if (CollectionUtils.isEmpty(childNodes)) {
				return;
			}
			for (GanttRowDataModel chidNode : childNodes) {
				// Child ids containing "_" are left to the recursive call, which skips them. Any
				// other non-numeric child id throws, and the catch below ends the walk for this top
				// row, keeping the ids added so far.
				if (chidNode.getObjId() == null || !chidNode.getObjId().contains("_")) {
					allDatasId.add(Long.parseLong(chidNode.getObjId()));
				}
				findAllChildren(chidNode, allDatasId);
			}
		} catch (NumberFormatException e) {
			return;
		}

	}
}
