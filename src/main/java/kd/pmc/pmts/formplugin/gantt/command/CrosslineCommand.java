/*
 * Links two tasks when a line is drawn between gantt bars. It first checks segmented bars, then
 * writes both ends of the relation in one transaction. execute turns the link's start and end line
 * positions into a relation code and scans the page's cached task list; crossLine and a refresh
 * run only if no segmented bar blocks the side the code needs. crossLine adds a post row on the
 * getTaskId task and a pre row on the getTaskLinkId task, deletes the reverse rows by SQL and
 * recalculates times. After commit, it updates the project plan type for both ids.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttDataSource;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLinkTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.business.helper.ProjectPlanTypeHelper;
import kd.pmc.pmts.business.helper.SimpleTaskCaculateHelper;
import kd.pmc.pmts.common.helper.TaskScheduleHelper;

public class CrosslineCommand extends AbstractGanttCommand {
	/**
	 * These are the relation codes returned by GanttUtils.convertRelationsToValue; execute decides
	 * which codes need a free left or right side.
	 */
	private static final String TASKRELATION_ONE = "1";
	private static final String TASKRELATION_TWO = "2";
	private static final String TASKRELATION_THREE = "3";
	private static final String TASKRELATION_FOUR = "4";

	@Override
	public void execute(GanttCommandContext ganttCommandContext) {
		// The data source supplies the entity id and the entry and field names used for the pre
		// and post relations.
		GanttDataSource ganttDataSource = TaskScheduleHelper.getDataSourceIntoCache();
		GanttLinkTaskModel ganttLinkTaskModel = GanttUtils.getGanttLinkTaskModel(ganttCommandContext.getFilterArg().getFilterDataJson());
		@SuppressWarnings("unchecked")
		List<GanttTaskModel> ganttTaskModels = (List<GanttTaskModel>) GanttBigObjectCache
				.get(ganttCommandContext.getView().getPageId(), "taskDataList");

		// Both flags start true and turn false only when a segmented bar blocks the side the
		// relation needs.
		boolean isLeftline = true, isRightline = true;
		String taskrelation = GanttUtils.convertRelationsToValue(
				ganttLinkTaskModel.getStartLinePosType(),
				ganttLinkTaskModel.getEndLinePosType());

		for (GanttTaskModel ganttTaskModel : ganttTaskModels) {
			if (!ganttTaskModel.isSubcross()) {
				continue;
			}
			// For the getTaskId bar, codes 3 and 4 need its left line and codes 1 and 2 its right
			// line. For the getTaskLinkId bar below, codes 1 and 3 need the left line and codes 2
			// and 4 the right. Example: code 2 with a getTaskId bar that has no right line sets
			// isRightline false.
			if (StringUtils.equals(ganttTaskModel.getTaskId(), ganttLinkTaskModel.getTaskId())) {
				if (!ganttTaskModel.isLeftLine()
						&& (StringUtils.equals(taskrelation, CrosslineCommand.TASKRELATION_THREE)
								|| StringUtils.equals(taskrelation, CrosslineCommand.TASKRELATION_FOUR))) {
					isLeftline = false;
				}
				if (!ganttTaskModel.isRightLine()
						&& (StringUtils.equals(taskrelation, CrosslineCommand.TASKRELATION_ONE)
								|| StringUtils.equals(taskrelation, CrosslineCommand.TASKRELATION_TWO))) {
					isRightline = false;
				}
			}

			if (StringUtils.equals(ganttTaskModel.getTaskId(), ganttLinkTaskModel.getTaskLinkId())) {
				if (!ganttTaskModel.isLeftLine()
						&& (StringUtils.equals(taskrelation, CrosslineCommand.TASKRELATION_ONE)
								|| StringUtils.equals(taskrelation, CrosslineCommand.TASKRELATION_THREE))) {
					isLeftline = false;
				}
				if (!ganttTaskModel.isRightLine()
						&& (StringUtils.equals(taskrelation, CrosslineCommand.TASKRELATION_TWO)
								|| StringUtils.equals(taskrelation, CrosslineCommand.TASKRELATION_FOUR))) {
					isRightline = false;
				}
			}
			// The loop stops at the first bar that blocks a side, although that one bar can clear
			// both flags.
			if (!isLeftline || !isRightline) {
				break;
			}
		}

		if (isLeftline && isRightline) {
			crossLine(ganttLinkTaskModel, ganttDataSource, ganttCommandContext.getPageCache().getPageId());
			GanttUtils.ganttRefresh(ganttCommandContext.getView());
		} else {
			// When both sides are blocked, only the left-side message is thrown.
			if (!isLeftline) {
				throw new KDBizException(
						ResManager.loadKDString("分段横道左侧不可连线。", "CrosslineCommand_1", "mmc-fmm-formplugin"));
			}
			if (!isRightline) {
				throw new KDBizException(
						ResManager.loadKDString("分段横道右侧不可连线。", "CrosslineCommand_2", "mmc-fmm-formplugin"));
			}
		}
	}

	public void crossLine(GanttLinkTaskModel ganttLinkTaskModel, GanttDataSource ganttDataSource, String pageId) {
		List<Object> idList=null;
		// Every save and SQL delete below runs in this one transaction, so they commit or roll
		// back together.
		try (TXHandle txHandle = TX.required("crossLine")) {
			try {
				// The id is the third underscore-separated part of the gantt id, so "a_b_123"
				// gives "123"; an id with fewer parts throws, and the transaction is rolled back.
				String taskId = ganttLinkTaskModel.getTaskId().split("_")[2];// 被连接任务
				String taskLinkId = ganttLinkTaskModel.getTaskLinkId().split("_")[2];// 连接任务
				DynamicObject selfObj = BusinessDataServiceHelper.loadSingle(taskId, ganttDataSource.getEntityFlag());
				// For base data entities, the relation field holds the linked object itself;
				// otherwise it holds the id string.
				boolean isBaseDataEntityType = false;
				if ((selfObj.getDataEntityType()) instanceof BasedataEntityType) {
					isBaseDataEntityType = true;
				}
				DynamicObject connectObj = BusinessDataServiceHelper.loadSingle(taskLinkId, ganttDataSource.getEntityFlag());
				String posttaskrelation = GanttUtils.convertRelationsToValue(
						ganttLinkTaskModel.getStartLinePosType(),
						ganttLinkTaskModel.getEndLinePosType());
				// 先保存后驱
				Map<String, EntityType> entityTypeMap = MetadataServiceHelper.getDataEntityType(ganttDataSource.getEntityFlag()).getAllEntities();
				// The entry's alias serves as the table name in the SQL delete in deleteEntryData.
				String postTableName = entityTypeMap.get(ganttDataSource.getPostRalationFlag()).getAlias();
				Map<String, String> paramMap = this.getParamMap(ganttDataSource.getPostentity(),ganttDataSource.getPostRalation(),ganttDataSource.getPostRalationFlag(),postTableName);
				// The getTaskId object gets a post row pointing at taskLinkId, and the
				// getTaskLinkId object loses, by SQL, the post row that points back.
				savePositiontask(taskLinkId, posttaskrelation, connectObj, selfObj, paramMap,isBaseDataEntityType);
				
				// 再保存前置
				String pretTableName = entityTypeMap.get(ganttDataSource.getPreralationFlag()).getAlias();
				paramMap = this.getParamMap(ganttDataSource.getPreentity(),ganttDataSource.getPreralation(),ganttDataSource.getPreralationFlag(),pretTableName);
				// The arguments are swapped here: the getTaskLinkId object gets a pre row pointing
				// at taskId, and the getTaskId object loses, by SQL, its pre row pointing back.
				savePositiontask(taskId, posttaskrelation, selfObj, connectObj, paramMap,isBaseDataEntityType);

				// 计算时间
				SimpleTaskCaculateHelper.checkCycle(selfObj);
				SimpleTaskCaculateHelper.caculateNewTask(selfObj);
				// idList is set only at the end of the body, so any failure leaves it null and
				// skips the plan type update, which runs after the transaction closes.
				idList=Arrays.asList(Long.parseLong(taskId),Long.parseLong(taskLinkId));
			} catch (Throwable e) {
				txHandle.markRollback();
				throw e;
			}
		}
		if (idList != null)
			ProjectPlanTypeHelper.projectPlanTypeTaskEdit(idList);

	}
	private Map<String,String> getParamMap(String positiontaskname,
    		String taskrelation,String positiontaskentry,String tablename) {
    	Map<String,String> paramMap=new HashMap<>();
		paramMap.put("positiontaskname", positiontaskname);
		paramMap.put("taskrelation", taskrelation);
		paramMap.put("positiontaskentry", positiontaskentry);
		paramMap.put("tablename", tablename);
    	return paramMap;
    }
    /**
     * Writes one relation row on selfObj and saves it, then deletes the reverse row on connectObj
     * directly in the database without saving connectObj. On selfObj, the first row matched by
     * deleteEntryData is removed in memory first, because no table name is passed.
     */
    private void savePositiontask(String taskLinkId,String taskrelation,DynamicObject connectObj,DynamicObject selfObj,Map<String,String> paramMap,boolean isBaseDataEntityType) {
    	DynamicObjectCollection selfTaskentrys = selfObj.getDynamicObjectCollection(paramMap.get("positiontaskentry"));
    	deleteEntryData(selfTaskentrys, paramMap.get("positiontaskname"), taskLinkId,null,isBaseDataEntityType);	
		DynamicObjectType objType = selfTaskentrys.getDynamicObjectType();
		DynamicObject postentry = new DynamicObject(objType);
		if (isBaseDataEntityType) {
			postentry.set(paramMap.get("positiontaskname"), connectObj);
		} else {
			postentry.set(paramMap.get("positiontaskname"), taskLinkId);
		}
		postentry.set(paramMap.get("taskrelation"), taskrelation);
		selfTaskentrys.add(postentry);
		selfObj.set(paramMap.get("positiontaskentry"), selfTaskentrys);
		SaveServiceHelper.save(new DynamicObject[] { selfObj });
		
		DynamicObjectCollection connectTaskentrys = connectObj.getDynamicObjectCollection(paramMap.get("positiontaskentry"));
		deleteEntryData(connectTaskentrys, paramMap.get("positiontaskname"), selfObj.getString("id"),paramMap.get("tablename"),isBaseDataEntityType);	

	}
	/**
	 * Handles at most one row. With a blank tableName, the first match is removed from the
	 * collection; otherwise it is deleted from tableName by SQL and stays in the collection.
	 */
	private void deleteEntryData(DynamicObjectCollection taskentrys,String positiontaskname,String id,String tableName,boolean isBaseDataEntityType) {
		Iterator<DynamicObject> iterator = taskentrys.iterator();
		while (iterator.hasNext()) {
			DynamicObject object = iterator.next();
			boolean idEqual = false;
			if (isBaseDataEntityType) {
				DynamicObject positiontask = object.getDynamicObject(positiontaskname);
				if (positiontask != null) {
					idEqual = StringUtils.equals(positiontask.getString("id"), id);
				}
			} else {
				idEqual = StringUtils.equals(object.getString(positiontaskname), id);
			}
			if (!idEqual) {
				continue;
			}
			if (StringUtils.isBlank(tableName)) {
				iterator.remove();
			} else {
				executeDelete(object,tableName);
			}
			break;
		}
		
	}
	private void executeDelete(DynamicObject object,String tableName) {
		DBRoute dbRoute = DBRoute.of(object.getDataEntityType().getDBRouteKey());
		
		String sql = String.format("delete from %s  where fentryid=?", tableName);
		// The row's first property value is bound as fentryid, while the table name is formatted
		// into the statement.
		DB.execute(dbRoute, sql, new Object[] { object.get(0) });
		
	}

	@Override
	public String getCommondName() {
		return ResManager.loadKDString("甘特图横道连接触发", "CrosslineCommand_0", "mmc-fmm-formplugin");
	}

	@Override
	public String getCommondNumber() {
		return "crossline";
	}

}
