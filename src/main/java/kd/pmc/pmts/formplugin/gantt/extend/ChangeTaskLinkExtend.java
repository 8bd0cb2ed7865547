/*
 * Turns a work object's successor entries into dependency links on its Gantt tasks. decorateMethod
 * skips tasks whose cross model is not marked for lines, builds each task's type prefix, and
 * stores the list from getCrossTaskLink, which filters sub-intervals and then calls setTaskLinks.
 * setTaskLinks uses getCrosObjectAndType to prefix the id of the linked side. All ids are built in
 * one thread-cached StringBuilder, so each result must be read out before the next helper clears
 * it. setComponent must be called before decorateMethod.
 */
package kd.pmc.pmts.formplugin.gantt.extend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttCrossModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLinkTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.TaskComponent;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;

/**
 *@Description 任务子区间关联
 *
 */
public  class ChangeTaskLinkExtend {
    /**
     * Taken from ThreadCache under "StrBuilder", so instances on one thread share this builder;
     * every use starts with setLength(0).
     */
    private  final StringBuilder strBuilder = getStrBuilder();
    /**
     * Relation codes that setTaskLinks compares with each successor entry's relation value.
     */
    private final static String TASKRELATION_ONE = "1";
    private final static String TASKRELATION_TWO = "2";
    private final static String TASKRELATION_THREE = "3";
    private final static String TASKRELATION_FOUR = "4";

    private TaskComponent component=null;

    private StringBuilder getStrBuilder() {
        return ThreadCache.get("StrBuilder", () -> new StringBuilder(16));
    }

    public TaskComponent getComponent() {
        return component;
    }

    public void setComponent(TaskComponent component) {
        this.component = component;
    }

    /**
     * 子区间连线
     */
    public void decorateMethod() {
        List<GanttTaskModel> tasks = getComponent().getGanttTaskModel();
        DynamicObject dataSource = getComponent().getContext().getmGanttSourceObj();
        DynamicObject work = getComponent().getDynobj();
        Map<String, GanttCrossModel> ganttCrossModels  = component.getContext().getmGanttViewSchemModel().getCorssSet();
        Map<String, GanttCrossModel> ganttCrossModelMap = getGanttCrossModelMap(ganttCrossModels);
        GanttCrossModel ganttCrossModel;
        for (GanttTaskModel task : tasks) {
            // Every task's cross id must be a key of the cross set, because the result is
            // dereferenced without a check.
            ganttCrossModel = ganttCrossModels.get(task.getCrossId());
            if(!ganttCrossModel.getIsline()){
                continue;
            }
            strBuilder.setLength(0);
            // The prefix has the form crossObjType_crossType_, so "a" and "b" give "a_b_"; it
            // becomes a String before getCrossTaskLink reuses the builder.
            strBuilder.append(ganttCrossModel.getCrossObjType()).append('_').append(ganttCrossModel.getCrossType()).append('_');
            String type = strBuilder.toString();
            List<GanttLinkTaskModel> models = getCrossTaskLink(dataSource,work, type, task, ganttCrossModelMap);
            task.setTaskLink(models);
        }
    }


    /**
     * 查任务连线，子区间仅在其属于当前任务且存在关联分录时处理
     */
    private List<GanttLinkTaskModel> getCrossTaskLink(DynamicObject dataSource,DynamicObject work,String type, GanttTaskModel taskModel,
                                                      Map<String, GanttCrossModel> ganttCrossModelMap){
        // A sub-interval task links only when it has a left or right line, the work has successor
        // entries, and its sub entry id is one of the work's subsectionentry ids; whole tasks
        // always go to setTaskLinks. Links are gathered in a HashSet, so the list follows set
        // iteration order, not entry order.
        if(taskModel.isSubcross()){
            if(!taskModel.isLeftLine() && !taskModel.isRightLine()){
                return new ArrayList<>();
            }else{
                Set<GanttLinkTaskModel> taskLink = new HashSet<>();
                DynamicObjectCollection postpositiontaskentrys = work.getDynamicObjectCollection(dataSource.getString("postralationflag"));
                if(!postpositiontaskentrys.isEmpty()){
                    final DynamicObjectCollection subsectionentry = work.getDynamicObjectCollection("subsectionentry");
                    for(DynamicObject object : subsectionentry) {
                        if (StringUtils.equals(object.getString("id"),taskModel.getTaskSubEntryId())){
                            setTaskLinks(type,taskLink,taskModel,dataSource,work,ganttCrossModelMap);
                            break;
                        }
                    }
                }
                return new ArrayList<>(taskLink);
            }
        }else{
            Set<GanttLinkTaskModel> taskLink = new HashSet<>();
            setTaskLinks(type,taskLink,taskModel,dataSource,work,ganttCrossModelMap);
            return new ArrayList<>(taskLink);
        }
    }

    private void setTaskLinks(String type,Set<GanttLinkTaskModel> taskLink, GanttTaskModel taskModel,DynamicObject dataSource,DynamicObject work,
                              Map<String, GanttCrossModel> ganttCrossModelMap){
        String requestId = getComponent().getContext().getRequestId();
        DynamicObjectCollection postpositiontaskentrys = work.getDynamicObjectCollection(dataSource.getString("postralationflag"));
        String workId = work.getString("id");
        // Starts as the work id and becomes the task's sub entry id when that is non-blank, so a
        // sub-interval links from its own segment.
        String taskEntryId =workId;
        for(DynamicObject postpositiontaskentry : postpositiontaskentrys){
            String postralation = postpositiontaskentry.getString(dataSource.getString("postralation"));
            // A link needs the code to match a line side: a right line for "1" or "2", a left line
            // for "3" or "4"; any other code is skipped.
            boolean flagone = taskModel.isRightLine() && (StringUtils.equals(postralation,TASKRELATION_ONE) || StringUtils.equals(postralation,TASKRELATION_TWO));
            boolean flagtwo = taskModel.isLeftLine() && (StringUtils.equals(postralation,TASKRELATION_THREE) || StringUtils.equals(postralation,TASKRELATION_FOUR));
            Map<String, String> map = GanttUtils.convertRelationsToString(postralation);
            DynamicObject entryWork = postpositiontaskentry.getDynamicObject(dataSource.getString("postentity"));
            // Skipped when there is no linked work or linked id, or when the relation does not
            // convert to both a start and an end line position.
            if(entryWork !=null && (!StringUtils.isEmpty(map.get("startLinePosType")) && !StringUtils.isEmpty(map.get("endLinePosType"))) && !StringUtils.isEmpty(entryWork.getString("id"))){
                if((flagone)||(flagtwo)){
                    String taskLinkEntryId = entryWork.getString("id");
                    if(StringUtils.isNotBlank(taskModel.getTaskSubEntryId())){
                        taskEntryId = taskModel.getTaskSubEntryId();
                    }
                    final DynamicObjectCollection subsectionentry = entryWork.getDynamicObjectCollection("subsectionentry");
                    // If the linked work has several subsections, codes "1" and "3" point at its
                    // first one and "2" and "4" at its last; three subsections with code "2"
                    // select index 2. With zero or one subsection the linked work's id is used.
                    if(subsectionentry.size()>1) {
                        String taskrelation = postpositiontaskentry.getString(dataSource.getString("postralation"));
                        if (!StringUtils.equals(taskrelation, "1") && !StringUtils.equals(taskrelation, "3")) {
                            if (StringUtils.equals(taskrelation, "2") || StringUtils.equals(taskrelation, "4")) {
                                taskLinkEntryId = subsectionentry.get(subsectionentry.size() - 1).getString("id");
                            }
                        } else {
                            taskLinkEntryId = subsectionentry.get(0).getString("id");
                        }
                    }
                    strBuilder.setLength(0);
                    // requestId "r", type "a_b_", work id "10" and entry id "10" give
                    // "ra_b_10_10"; the String is taken before getCrosObjectAndType clears the
                    // shared builder.
                    strBuilder.append(requestId).append(type).append(workId).append('_').append(taskEntryId);
                    String taskId = strBuilder.toString();
                    // The linked side's prefix comes from the linked work's scheduletype, not from
                    // the current task's cross.
                    String typeTwo = getCrosObjectAndType(entryWork.getString("scheduletype"),ganttCrossModelMap);
                    strBuilder.setLength(0);
                    strBuilder.append(requestId).append(typeTwo).append(entryWork.getString("id")).append('_').append(taskLinkEntryId);
                    String takskLinkId = strBuilder.toString();
                    GanttLinkTaskModel ganttLinkTaskModel = new GanttLinkTaskModel(taskId, takskLinkId,map.get("startLinePosType"), map.get("endLinePosType"));
                    taskLink.add(ganttLinkTaskModel);
                }
            }
        }
    }


    public String getCrosObjectAndType(String scheduletypeValue,Map<String, GanttCrossModel> ganttCrossModelMap){
        String scheduletype = "";
        // Codes "3" and "4" look up the "landmarks" model; every other code looks up the empty
        // key.
        if(StringUtils.equals(scheduletypeValue,"3") || StringUtils.equals(scheduletypeValue,"4")){
            scheduletype= "landmarks";
        }
        // The work is done on a copy, so removing "landmarks" for the fallback leaves the caller's
        // map unchanged.
        Map<String,GanttCrossModel> newGanttCrossModelMap = new HashMap<>(ganttCrossModelMap);
        GanttCrossModel ganttCrossModel = newGanttCrossModelMap.get(scheduletype);
        if(ganttCrossModel == null){
            newGanttCrossModelMap.remove("landmarks");
            // The fallback takes the first remaining key in HashMap iteration order, which does
            // not follow insertion order.
            if(newGanttCrossModelMap.keySet().iterator().hasNext()){
                ganttCrossModel = newGanttCrossModelMap.get(newGanttCrossModelMap.keySet().iterator().next());
            }
        }
        // Returns an empty string when no usable model remains, and the linked id then has no type
        // segment.
        if(ganttCrossModel== null){
            return "";
        }
        strBuilder.setLength(0);
        strBuilder.append(ganttCrossModel.getCrossObjType()).append('_').append(ganttCrossModel.getCrossType()).append('_');
        return strBuilder.toString();
    }


    /**
     * 需连线的列，key 为目标对象
     */
    private Map<String, GanttCrossModel> getGanttCrossModelMap(Map<String, GanttCrossModel> ganttCrossModels) {
        // Keyed by crossObj, so when two line-enabled models share a crossObj the one iterated
        // last wins.
        Map<String, GanttCrossModel> ganttCrossModelMap = new HashMap<>(16);
        for (Map.Entry<String, GanttCrossModel> entry : ganttCrossModels.entrySet()) {
            GanttCrossModel ganttCrossModel = ganttCrossModels.get(entry.getKey());
            if(ganttCrossModel.getIsline()){
                ganttCrossModelMap.put(ganttCrossModel.getCrossObj(),ganttCrossModel);
            }
        }
        return ganttCrossModelMap;
    }



}
