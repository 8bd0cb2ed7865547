/*
 * Applies one batch change to many product recipe (fmm_programe) records on a background thread,
 * then records the result in a batch change log. The change type in params picks one of eight
 * operations: add, modify, invalidate or delete process rows (A to D, on entryentity), or the same
 * for material rows (E to H, on groupentity). doTesk loads the recipes and takes a modify lock on
 * each through preCheckData. It runs every change row from the parent form's entry grid against
 * each locked recipe through execBatchHandle and a validator. It saves the recipes that passed in
 * one call, writes the log, and in all cases releases the locks. Progress and totals go back
 * through the page caches of the progress view and the parent view, and the progress view's stop
 * flag can end the loop early.
 */
package kd.mmc.fmm.formplugin.programe.batchmodify;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.fmm.business.programe.ProgramAutoAssignUtils;
import kd.mmc.fmm.business.programe.batch.ProgrameBatchUtils;
import kd.mmc.fmm.business.programe.batch.ProgrameBatchValidatorBusiness;

public class ProgrameBatchChange implements Runnable {

    /**
     * Fields shown in the change log for process additions (type A). getListInfo shows only those
     * that exist on the change rows.
     */
    private static final String[] addShowFields =
            {"processno", "prostatge", "proctrlstrategy", "probaseqty", "prounit", "count", "validate", "invalidate"};
    /**
     * Log fields for process invalidation and deletion (types C and D). They are the parts of
     * getInvalidEntryKey plus the validity dates, which together pick the rows these types change.
     */
    private static final String[] updateShowFields =
            {"prostatge", "isstage", "proctrlstrategy", "milestone", "storepoint", "prounit", "validate", "invalidate"};
    /**
     * Log fields for material additions (type E), including prodstageassign, the process number
     * that addGroupEntryHandle resolves to a process row.
     */
    private static final String[] addMaterialShowFields =
            {"prodstageassign", "prodtype", "investproduct", "entrymaterial", "entrydesc", "entryunit", "entryqtynumerator", "entryqtydenominator",
                    "entryvaliddate", "entryinvaliddate"};
    /**
     * Log fields for material invalidation and deletion (types G and H). They are the identity
     * fields that materialIsSame compares.
     */
    private static final String[] updateMaterialShowFields =
            {"entrymaterial", "entryversion", "entryauxproperty", "prodtype", "investproduct"};
    /**
     * Fields whose formatted value is passed through ProgrameBatchUtils.getEnumString before it
     * goes into the log, so the log shows display text rather than the stored enum value.
     */
    private static final String[] enumFields =
            {"entryisbackflush", "entryissuemode", "entryqtytype", "investproduct", "prodtype", "entryownertype"};

    /**
     * Fields on a new material row that are left as they are when the change row's value is blank
     * or zero. This way an empty input does not overwrite what the new row already holds after
     * setMatInfo.
     */
    private static final String[] materialCarryFields =
            {"entrymaterialattr", "entryisjumplevel", "entryissuemode", "entryisbackflush", "entrysupplyorg", "entryisstockalloc", "entrywarehouse",
                    "entrylocation", "entryoutorg", "entryoutwarehouse", "entryoutlocation",};

    /**
     * Rebuilt by execBatchHandle for every recipe, starting with the type label. getListInfo
     * returns it directly for types B and F when it has more than one element.
     */
    private List<Object> updateContantList;

    private RequestContext rc;

    private IFormView progressView;

    private IFormView parentView;

    /**
     * Ids of the recipes to change. getProgrames loads them, and their count is the divisor for
     * every progress percentage.
     */
    private Long[] programIds;

    /**
     * Request settings read here: changetype, changeOrg, effectiveDate, and the JSON arrays
     * entryModifyFileds and groupModifyFileds that list the fields a modify change may touch.
     */
    private Map<String, Object> params;

    /**
     * Entry collection the change acts on: entryentity for process types, groupentity for material
     * types, or null for an unknown change type. It is the same key on the parent form and on the
     * recipe.
     */
    private String entityName;

    /**
     * Shared with the caller. Successes and failures are appended here ("A" or "B" status),
     * including lock failures, and writeChangeLog turns each one into a log detail row.
     */
    List<ProgrameLogEntry> logEntryList;

    /**
     * Counts recipes that failed a lock, a row handler or validation. Together with successCount
     * it drives the progress percentage.
     */
    private int errorCount = 0;

    private int successCount = 0;

    /**
     * Holds per-recipe failure messages, each prefixed with the recipe number. setFinallyInfo
     * copies the text to the parent view's page cache.
     */
    public StringBuffer errorMsg = new StringBuffer();

    private static final Log logger = LogFactory.getLog(ProgrameBatchChange.class);

    public ProgrameBatchChange() {
    }

    /**
     * params must be assigned before getChangeEntryName runs, because that method reads changetype
     * from it. The bomIds argument becomes programIds.
     */
    public ProgrameBatchChange(RequestContext rc, IFormView progressView, IFormView parentView,
            Long[] bomIds, Map<String, Object> params, List<ProgrameLogEntry> logEntryList) {
        this.rc = rc;
        this.progressView = progressView;
        this.parentView = parentView;
        this.programIds = bomIds;
        this.params = params;
        this.entityName = getChangeEntryName();
        this.logEntryList = logEntryList;
    }

    @Override
    public void run() {
        // The task runs on a worker thread, so the caller's request context is copied onto it
        // first. Service calls then run with the caller's user and tenant.
        RequestContext.copyAndSet(this.rc);
        try {
            this.doTesk();
        } catch (Exception e) {
            // Anything that escapes doTesk is only logged. The thread ends quietly, and the
            // outcome reaches the user only through the page caches.
            logger.warn(e);
        }
    }

    /**
     * Main flow: guard the inputs, load the recipes, lock them, apply the change rows to each one,
     * save the ones that passed together, write the log, then release the locks and publish the
     * totals.
     */
    private void doTesk() {
        DynamicObjectCollection modifyDatas = null;
        try {
            // With no ids, no views or an unknown change type there is nothing to do. The finally
            // block still runs setFinallyInfo.
            if (this.programIds == null || this.programIds.length == 0 || this.progressView == null || this.parentView == null
                    || this.entityName == null) {
                return;
            }
            IDataModel parentModel = this.parentView.getModel();
            // The same change rows from the parent form are applied to every recipe. An empty grid
            // means nothing is changed and no log is written.
            DynamicObjectCollection changeEntrys = parentModel.getEntryEntity(this.entityName);
            if (changeEntrys == null || changeEntrys.size() == 0) {
                return;
            }
            DynamicObject[] programes = this.getProgrames();
            if (programes == null || programes.length == 0) {
                // No recipe could be loaded for the given ids. Zero counts and the message go to
                // the parent view, and progress is forced to 100 so the progress view can close.
                String msg = ResManager.loadKDString("未查到产品配方信息。", "ProgrameBatchChange_0",
                        "mmc-fmm-formplugin");
                this.setParentViewPageCache(0, 0, msg);
                this.setProgressViewPageCache(msg, "100");
                return;
            }
            // Only recipes whose lock was granted come back. Recipes that are already locked have
            // been counted as errors and logged inside preCheckData.
            modifyDatas = preCheckData(programes);
            List<DynamicObject> handleBom = new ArrayList<>(8);
            List<ProgrameLogEntry> successEntrys = new ArrayList<>(8);
            for (DynamicObject modifyData : modifyDatas) {
                if (modifyData == null) {
                    continue;
                }
                StringBuilder entryError = new StringBuilder();
                // Changes are made in memory on modifyData. Only recipes that pass go into
                // handleBom, so a recipe that fails is never saved, even if some of its rows were
                // already changed.
                if (this.execBatchHandle(modifyData, changeEntrys, entryError)) {
                    handleBom.add(modifyData);
                    this.successCount = this.successCount + 1;
                    String successMsg = ResManager.loadKDString("变更成功。", "ProgrameBatchChange_2", "mmc-fmm-formplugin");
                    ProgrameLogEntry successEntry = this.writeLogEntry("A", successMsg, modifyData);
                    successEntrys.add(successEntry);
                    logEntryList.add(successEntry);
                } else {
                    this.errorCount = this.errorCount + 1;
                    // A failure whose message is blank still adds to errorCount but gets neither
                    // an errorMsg line nor a log row.
                    if (StringUtils.isNotBlank(entryError)) {
                        this.errorMsg.append(modifyData.getString("number")).append("：").append(entryError);
                        logEntryList.add(this.writeLogEntry("B", entryError.toString(), modifyData));
                    }
                }
                if (this.progressView.getPageCache() == null) {
                    continue;
                }
                IPageCache pageCache = this.progressView.getPageCache();
                // Example: 3 successes and 1 error out of 8 ids gives 4 * 100 / 8 = 50. Integer
                // division rounds down, and lock failures counted earlier already add to
                // errorCount.
                int stepProgress = (this.successCount + this.errorCount) * 100 / this.programIds.length;
                pageCache.put("opProgressPro", String.valueOf(stepProgress));
                // The progress view sets opProgressStop to "1" to cancel. The loop stops, but
                // recipes already handled are still saved and logged below.
                if ("1".equals(pageCache.get("opProgressStop"))) {
                    break;
                }
            }
            if (!handleBom.isEmpty()) {
                // All recipes that passed are saved in one call after the loop. If the save fails,
                // those recipes are counted and logged as errors and the log is still written.
                try {
                    SaveServiceHelper.save(handleBom.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    this.successCount = this.successCount - handleBom.size();
                    this.errorCount = this.errorCount + handleBom.size();
                    for (ProgrameLogEntry successEntry : successEntrys) {
                        successEntry.setChangestatus("B");
                        successEntry.setExeresult(e.getMessage());
                    }
                    this.errorMsg.append(e.getMessage());
                    logger.warn(e);
                }
            }
            // The log is written even when every recipe failed, so lock and validation failures
            // are recorded.
            writeChangeLog();
        } catch (Exception e) {
            // The exception message goes to the progress view with progress at 100, so the dialog
            // can finish and show the error.
            this.setProgressViewPageCache(e.getMessage(), "100");
            logger.warn(e);
            logger.warn("ProgrameBatchChange exchange failed");
        } finally {
            // Locks are released on every path, including stop and exception. modifyDatas holds
            // only the recipes whose lock was granted, and it is null if loading or locking threw,
            // so then nothing is released.
            batchReleaseMutex(modifyDatas);
            this.setFinallyInfo();
        }
    }

    /**
     * Builds one fmm_programebatchlog record for the whole run: a header with org, user, times and
     * change type, one detail row per entry in logEntryList, and a JSON summary of the change rows
     * in content_tag.
     */
    private void writeChangeLog() {
        ORM orm = ORM.create();
        Date changeDate = new Date();
        DynamicObject batchMFTBomLogDO = orm.newDynamicObject("fmm_programebatchlog");
        RequestContext curUserID = RequestContext.getOrCreate();
        Long userId = curUserID.getCurrUserId();
        // changeOrg is read through its text form. A missing key becomes "null", parseLong throws,
        // and the catch in doTesk reports the error.
        Long changeOrg = Long.parseLong(String.valueOf(params.get("changeOrg")));
        batchMFTBomLogDO.set("orgchange", changeOrg);
        batchMFTBomLogDO.set("createorg", changeOrg);
        batchMFTBomLogDO.set("createorg_id", changeOrg);
        batchMFTBomLogDO.set("creator", userId);
        batchMFTBomLogDO.set("modifier", userId);
        batchMFTBomLogDO.set("modifytime", changeDate);
        batchMFTBomLogDO.set("createtime", changeDate);

        String changetype = (String) params.get("changetype");
        batchMFTBomLogDO.set("type", changetype);
        batchMFTBomLogDO.set("showcontent",
                ResManager.loadKDString("详情", "BatchMFTBomRangeEditPlugin_72", "mmc-pdm-formplugin"));

        DynamicObjectCollection logDetailEntryDOC = batchMFTBomLogDO.getDynamicObjectCollection("logdetailentry");
        // Detail rows come in logEntryList order: lock failures from preCheckData first, then the
        // per-recipe results in loop order.
        for (ProgrameLogEntry mftBomLogEntry : logEntryList) {
            DynamicObject logDetailEntry = logDetailEntryDOC.addNew();
            String changestatus = mftBomLogEntry.getChangestatus();
            logDetailEntry.set("changestatus", changestatus);
            logDetailEntry.set("exeresult", mftBomLogEntry.getExeresult());
            logDetailEntry.set("programeid", mftBomLogEntry.getProgrameid());
            logDetailEntry.set("programeumber", mftBomLogEntry.getProgrameumber());
            logDetailEntry.set("programename", mftBomLogEntry.getProgramename());
            logDetailEntry.set("versionid", mftBomLogEntry.getVersionid());
            logDetailEntry.set("versionname", mftBomLogEntry.getVersionname());
            logDetailEntry.set("materialnumber", mftBomLogEntry.getMaterialnumber());
            logDetailEntry.set("materialid", mftBomLogEntry.getMaterialid());
            logDetailEntry.set("matername", mftBomLogEntry.getMatername());
            logDetailEntry.set("prorouteid", mftBomLogEntry.getProrouteid());
            logDetailEntry.set("proroutename", mftBomLogEntry.getProroutename());
        }
        List<Object> contantList = this.getListInfo(changetype);
        // The summary list holds the type label followed by one field map per change row, and it
        // is stored as a JSON array string.
        String showJsonStr = JSONArray.toJSONString(contantList);
        batchMFTBomLogDO.set("content_tag", showJsonStr);
        // Saved through the entity's save operation rather than a direct save, so the operation's
        // own handling applies to the log record.
        OperationServiceHelper.executeOperate("save", "fmm_programebatchlog",
                new DynamicObject[]{batchMFTBomLogDO}, OperateOption.create());
    }

    /**
     * Builds the log summary. The first element is the change type label (for example "[新增工序]" for
     * type A). After it comes one map per change row, from each shown field's display name to its
     * formatted value.
     */
    private List<Object> getListInfo(String type) {
        IDataModel parentModel = this.parentView.getModel();
        DynamicObjectCollection changeEntrys = parentModel.getEntryEntity(this.entityName);

        List<Object> changeList = new ArrayList<>(4);
        // For B and F the collected updateContantList is returned as it is, but only when it holds
        // more than the label. Every other case builds the list from the parent form's change
        // rows.
        if (!"B".equals(type) && !"F".equals(type) || updateContantList == null || updateContantList.size() <= 1) {
            String chineseType = getChineseType(type);
            changeList.add(chineseType);
        } else {
            return updateContantList;
        }

        Set<String> showFileds = getShowFileds(type);
        for (DynamicObject changeEntry : changeEntrys) {
            DataEntityPropertyCollection properties = changeEntry.getDynamicObjectType().getProperties();
            // Maps field keys to display names from the row's metadata, limited to the fields that
            // will be shown.
            Map<String, String> entryModifyFiledsMap = ProgrameBatchUtils.getPropertiesName(properties, showFileds);
            Map<String, Object> showEntryTabMap = new HashMap<>(16);
            for (String field : showFileds) {
                if (!changeEntry.containsProperty(field)) {
                    continue;
                }
                // Falls back to the raw field key when no display name is found.
                String fieldName = StringUtils.isBlank(entryModifyFiledsMap.get(field)) ? field : entryModifyFiledsMap.get(field);
                Object fieldValue = changeEntry.get(field);
                String stringValue = "";
                if ("entryauxproperty".equals(field)) {
                    DynamicObject auxpropDO = (DynamicObject) fieldValue;
                    if (auxpropDO != null) {
                        // Auxiliary property values are shown as the text
                        // ProgrameBatchUtils.getAuxPropStr builds, or as an empty string when none
                        // is set.
                        stringValue = ProgrameBatchUtils.getAuxPropStr(auxpropDO);
                    }
                } else if ("activeentity".equals(field) || "stageentity".equals(field)) {
                    // Sub-entry collections are logged as empty text instead of being flattened.
                    stringValue = "";
                } else {
                    // The extra info is the decimal precision that getObjString uses for
                    // BigDecimal values. When it is null, getObjString falls back to two places.
                    Object extInfo = ProgrameBatchUtils.getExtInfo(type, changeEntry, field);
                    stringValue = getObjString(fieldValue, extInfo);
                }
                Set<String> enumFieldsSet = Arrays.stream(ProgrameBatchChange.enumFields).collect(Collectors.toSet());
                if (enumFieldsSet.contains(field)) {
                    stringValue = ProgrameBatchUtils.getEnumString(field, stringValue);
                }
                showEntryTabMap.put(fieldName, stringValue);
            }
            // A change row with none of the shown fields adds nothing, so the summary may have
            // fewer maps than the grid has rows.
            if (!showEntryTabMap.isEmpty()) {
                changeList.add(showEntryTabMap);
            }
        }
        return changeList;
    }

    /**
     * Chooses the fields to log for a change type. The modify types B and F use the field lists
     * the user picked, passed in params. F also always adds entryversion so the version of the
     * targeted material is visible. An unknown type gives an empty set, and then every row map is
     * empty and dropped.
     */
    private Set<String> getShowFileds(String type) {
        Set<String> entryModifyFileds = new HashSet<>(1);
        switch (type) {
            case "A":
                entryModifyFileds = Arrays.stream(ProgrameBatchChange.addShowFields).collect(Collectors.toSet());
                break;
            case "B":
                // For type B, params must hold a fastjson JSONArray under entryModifyFileds. Any
                // other value type fails this cast.
                JSONArray entryModifyFiledsJSONArray = (JSONArray) this.params.get("entryModifyFileds");
                entryModifyFileds = entryModifyFiledsJSONArray.stream().map(Object::toString).collect(Collectors.toSet());
                break;
            case "C":
            case "D":
                entryModifyFileds = Arrays.stream(ProgrameBatchChange.updateShowFields).collect(Collectors.toSet());
                break;
            case "E":
                entryModifyFileds = Arrays.stream(ProgrameBatchChange.addMaterialShowFields).collect(Collectors.toSet());
                break;
            case "F":
                JSONArray groupModifyFiledsJSONArray = (JSONArray) this.params.get("groupModifyFileds");
                Set<String> collect =
                        groupModifyFiledsJSONArray.stream().map(Object::toString).collect(Collectors.toSet());
                collect.add("entryversion");
                entryModifyFileds = collect;
                break;
            case "G":
            case "H":
                entryModifyFileds = Arrays.stream(ProgrameBatchChange.updateMaterialShowFields).collect(Collectors.toSet());
                break;
            default:
                break;
        }
        return entryModifyFileds;
    }

    /**
     * Releases the locks taken in preCheckData. The group, entity and operation keys must match
     * the ones buildRequireMutexParam used, or the release would not match the held locks.
     */
    private void batchReleaseMutex(DynamicObjectCollection modifyBomDOC) {
        if (modifyBomDOC != null && !modifyBomDOC.isEmpty()) {
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(1);
            // 分组Id默认为默认默认控制
            String groupId = "default_netctrl";
            for (DynamicObject bom : modifyBomDOC) {
                long bomPk = bom.getLong("id");
                Map<String, Object> requireParam = new HashMap<>();
                requireParam.put("dataObjId", bomPk + "");
                requireParam.put("groupId", groupId);
                requireParam.put("entityKey", "fmm_programe");
                requireParam.put("operationKey", "modify");
                mutexRequireList.add(requireParam);
            }
            try (DataMutex dataMutex = DataMutex.create()) {
                dataMutex.batchRelease(mutexRequireList);
            } catch (Exception e) {
                // A release failure is rethrown. Because this runs in doTesk's finally, it
                // replaces any earlier exception, and run catches and logs it.
                throw new KDException(e, new ErrorCode("ReleaseMutexException", e.getMessage()));
            }
        }
    }

    /**
     * Loads full recipe objects for all ids in one call. The type of a blank new fmm_programe
     * object tells the loader which fields to read. Ids with no matching record are missing from
     * the result.
     */
    private DynamicObject[] getProgrames() {
        DynamicObject programType = ORM.create().newDynamicObject("fmm_programe");
        DynamicObject[] programes =
                BusinessDataServiceHelper.load(this.programIds, programType.getDynamicObjectType());
        return programes;
    }

    /**
     * Totals and message for the parent form. They are passed as strings because the page cache
     * stores text.
     */
    private void setParentViewPageCache(int successNum, int errorNum, String msg) {
        IPageCache parentPageCache = this.parentView.getPageCache();
        parentPageCache.put("successNumFormBar", successNum + "");
        parentPageCache.put("errorNumFormBar", errorNum + "");
        parentPageCache.put("errorMsgFormBar", msg);
    }

    /**
     * opexception carries a message for the progress view. opProgressPro is a percentage as text,
     * for example "100".
     */
    private void setProgressViewPageCache(String opexception, String opProgressPro) {
        IPageCache pageCache = this.progressView.getPageCache();
        pageCache.put("opexception", opexception);
        pageCache.put("opProgressPro", opProgressPro);
    }

    /**
     * Asks for a modify lock on every loaded recipe at once. It returns only the recipes that got
     * their lock. Each refused recipe gets a message in errorMsg, an error count and a "B" log
     * entry.
     */
    private DynamicObjectCollection preCheckData(DynamicObject[] programes) {
        DynamicObjectCollection mutexDOC = new DynamicObjectCollection();
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(128);
        Map<String, DynamicObject> pkObjMap = new HashMap<>(128);
        for (DynamicObject programe : programes) {
            long pkId = programe.getLong("id");
            // The map is keyed by the id as a string because the lock result is keyed by the
            // dataObjId string sent in the request.
            pkObjMap.put(pkId + "", programe);
            mutexRequireList.add(this.buildRequireMutexParam(pkId + "", "fmm_programe"));
        }
        try (DataMutex dataMutex = DataMutex.create()) {
            // 批量申请数据互斥锁
            Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
            for (Map.Entry<String, Boolean> result : mutexResult.entrySet()) {
                String dataPk = result.getKey();
                boolean mutex = result.getValue();
                DynamicObject data = pkObjMap.get(dataPk);
                if (mutex) {
                    mutexDOC.add(data);
                } else {
                    String mutexErrorMsg = ResManager.loadKDString("该对象被锁定，请稍后再试，或联系系统管理员。",
                            "ProgrameBatchChange_1", "mmc-fmm-formplugin");
                    // Messages after the first are separated by a newline.
                    if (StringUtils.isNotEmpty(errorMsg)) {
                        this.errorMsg.append("\n");
                    }
                    this.errorMsg.append(data.getString("number")).append("：").append(mutexErrorMsg);
                    this.errorCount = this.errorCount + 1;
                    logEntryList.add(this.writeLogEntry("B", mutexErrorMsg, data));
                }
            }
        } catch (Exception e) {
            // Any failure while locking aborts the whole run through doTesk's catch. modifyDatas
            // is still null then, so no release is attempted for locks that may have been granted.
            throw new KDException(e, new ErrorCode("RequireMutexException", e.getMessage()));
        }
        return mutexDOC;
    }

    /**
     * Builds one lock request. isStrict and callSource go only into the require call. The release
     * call in batchReleaseMutex sends just the four identifying keys.
     */
    private Map<String, Object> buildRequireMutexParam(String pkId, String entityKey) {
        Map<String, Object> requireParam = new HashMap<>();
        requireParam.put("dataObjId", pkId);
        // 分组Id默认为默认默认控制
        requireParam.put("groupId", "default_netctrl");
        requireParam.put("entityKey", entityKey);
        requireParam.put("operationKey", "modify");
        requireParam.put("isStrict", true);
        requireParam.put("callSource", "batch_programe_modify");
        return requireParam;
    }

    /**
     * Maps the change type to the entry collection it works on. Process types A to D use
     * entryentity and material types E to H use groupentity. Any other value gives null, and
     * doTesk then does nothing.
     */
    private String getChangeEntryName() {
        String changetype = String.valueOf(this.params.get("changetype"));
        if ("A".equals(changetype) || "B".equals(changetype) || "C".equals(changetype) || "D".equals(changetype)) {
            return "entryentity";
        } else if ("E".equals(changetype) || "F".equals(changetype) || "G".equals(changetype) || "H".equals(changetype)) {
            return "groupentity";
        }
        return null;
    }

    /**
     * Applies every change row to one recipe and returns true only when all rows and the final
     * validator succeed. The loop does not stop at the first failure, so the messages of all
     * failing rows are collected. Changes from earlier rows stay in modifyData even when a later
     * row fails. The row index passed to the handlers is 1-based and counts parent-form rows.
     */
    private boolean execBatchHandle(DynamicObject modifyData, DynamicObjectCollection changeEntrys, StringBuilder entryError) {
        String changetype = String.valueOf(this.params.get("changetype"));
        int changeEntryRowIndex = 1;
        boolean isAddEntry = true;
        StringBuilder entryErrorDetails = new StringBuilder();
        // Reset for every recipe, so after the loop it reflects only the last recipe handled.
        updateContantList = new ArrayList<>(4);
        String chineseType = getChineseType(changetype);
        if (!updateContantList.contains(chineseType)) {
            updateContantList.add(chineseType);
        }
        for (DynamicObject changeEntry : changeEntrys) {
            switch (changetype) {
                case "A":
                    if (!this.addEntryHandle(modifyData, changeEntry, entryErrorDetails, changeEntryRowIndex)) {
                        isAddEntry = false;
                    }
                    break;
                case "B":
                    if (!this.modifyEntryHandle(modifyData, changeEntry, entryErrorDetails, changeEntryRowIndex)) {
                        isAddEntry = false;
                    }
                    break;
                case "C":
                    if (!this.invalidEntryHandle(modifyData, changeEntry, entryErrorDetails, changeEntryRowIndex)) {
                        isAddEntry = false;
                    }
                    break;
                case "D":
                    if (!this.deleteEntryHandle(modifyData, changeEntry, entryErrorDetails, changeEntryRowIndex)) {
                        isAddEntry = false;
                    }
                    break;
                case "E":
                    if (!this.addGroupEntryHandle(modifyData, changeEntry, entryErrorDetails, changeEntryRowIndex)) {
                        isAddEntry = false;
                    }
                    break;
                case "F":
                    if (!this.modifyGroupEntryHandle(modifyData, changeEntry, entryErrorDetails, changeEntryRowIndex)) {
                        isAddEntry = false;
                    }
                    break;
                case "G":
                    if (!this.invalidGroupEntryHandle(modifyData, changeEntry, entryErrorDetails, changeEntryRowIndex)) {
                        isAddEntry = false;
                    }
                    break;
                case "H":
                    if (!this.deleteGroupEntryHandle(modifyData, changeEntry, entryErrorDetails, changeEntryRowIndex)) {
                        isAddEntry = false;
                    }
                    break;
                default:
                    break;
            }
            // Each failing row adds its own message line. The buffer is then cleared so the next
            // row starts empty.
            if (!StringUtils.isEmpty(entryErrorDetails)) {
                entryError.append(entryErrorDetails).append("\n");
            }
            entryErrorDetails.setLength(0);
            changeEntryRowIndex = changeEntryRowIndex + 1;
        }
        //校验
        String validator = ProgrameBatchValidatorBusiness.validator(modifyData);
        if (StringUtils.isNotBlank(validator)) {
            entryError.append(validator);
            return false;
        }
        return isAddEntry;
    }

    /**
     * Label used as the first element of the log summary, one per change type. An unknown type
     * gives an empty string.
     */
    private static String getChineseType(String type) {
        String result = "";
        switch (type) {
            case "A":
                result = ResManager.loadKDString("[新增工序]",
                        "ProgrameBatchChange_41", "mmc-fmm-formplugin");
                break;
            case "B":
                result = ResManager.loadKDString("[修改工序]",
                        "ProgrameBatchChange_42", "mmc-fmm-formplugin");
                break;
            case "C":
                result = ResManager.loadKDString("[失效工序]",
                        "ProgrameBatchChange_43", "mmc-fmm-formplugin");
                break;
            case "D":
                result = ResManager.loadKDString("[删除工序]",
                        "ProgrameBatchChange_44", "mmc-fmm-formplugin");
                break;
            case "E":
                result = ResManager.loadKDString("[新增物料]",
                        "ProgrameBatchChange_45", "mmc-fmm-formplugin");
                break;
            case "F":
                result = ResManager.loadKDString("[修改物料]",
                        "ProgrameBatchChange_46", "mmc-fmm-formplugin");
                break;
            case "G":
                result = ResManager.loadKDString("[失效物料]",
                        "ProgrameBatchChange_47", "mmc-fmm-formplugin");
                break;
            case "H":
                result = ResManager.loadKDString("[删除物料]",
                        "ProgrameBatchChange_48", "mmc-fmm-formplugin");
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Deletes every material row that materialIsSame matches, but only after
     * preDeleteGroupEntryCheck has confirmed that none of them is blocked.
     */
    private boolean deleteGroupEntryHandle(DynamicObject modifyData, DynamicObject changeEntry, StringBuilder entryError, int changeEntryRowIndex) {
        StringBuilder entryErrorMsg = new StringBuilder();
        if (preDeleteGroupEntryCheck(modifyData, changeEntry, entryErrorMsg)) {
            DynamicObjectCollection modifyEntry = modifyData.getDynamicObjectCollection(entityName);
            modifyEntry.removeIf(entry -> materialIsSame(entry, changeEntry));
            return true;
        } else {
            entryError.append(entryErrorMsg);
            return false;
        }
    }

    /**
     * A delete is refused when no row matches, or when any matched row has a substitution plan, is
     * assigned to a process (proentryid not empty and not "0"), or was created by product loading
     * (createtype "B"). Only the first failing reason, in that order, is reported.
     */
    private boolean preDeleteGroupEntryCheck(DynamicObject modifyData, DynamicObject changeEntry, StringBuilder entryError) {
        DynamicObjectCollection modifyEntry = modifyData.getDynamicObjectCollection(entityName);
        DynamicObject changeEntrymaterial = changeEntry.getDynamicObject("entrymaterial");
        if (modifyEntry == null || modifyEntry.isEmpty()) {
            String errorMsgs = ResManager.loadKDString("配方无工序投料分录行，请修改。",
                    "ProgrameBatchChange_4", "mmc-fmm-formplugin");
            entryError.append(errorMsgs);
            return false;
        }
        boolean hasMatch = false,
                isReplace = false,
                isAssign = false,
                isLoad = false;
        // The flags collect over all matched rows, so one blocked row stops the delete for every
        // row the change row matches.
        for (DynamicObject entry : modifyEntry) {
            if (materialIsSame(entry, changeEntry)) {
                DynamicObject entryreplaceplan = entry.getDynamicObject("entryreplaceplan");
                if (entryreplaceplan != null) {
                    isReplace = true;
                }
                String proentryid = entry.getString("proentryid");
                if (StringUtils.isNotEmpty(proentryid) && !"0".equals(proentryid)) {
                    isAssign = true;
                }
                String createtype = entry.getString("createtype");
                if ("B".equals(createtype)) {
                    isLoad = true;
                }
                hasMatch = true;
            }
        }
        if (!hasMatch) {
            String errorMsgs = ResManager.loadKDString("删除物料失败，物料[%s]在配方中不存在。",
                    "ProgrameBatchChange_6", "mmc-fmm-formplugin", new Object[]{changeEntrymaterial == null ? " " : changeEntrymaterial.getString("number")});
            entryError.append(errorMsgs);
            return false;
        }
        if (isReplace) {
            String errorMsgs = String.format(ResManager.loadKDString("删除物料失败，物料[%1$s]在配方[%2$s]存在替代关系，不能删除。",
                    "ProgrameBatchChange_28", "mmc-fmm-formplugin", new Object[]{}), changeEntrymaterial == null ? " " : changeEntrymaterial.getString("number"), modifyData.getString("number"));
            entryError.append(errorMsgs);
            return false;
        }
        if (isAssign) {
            String errorMsgs = String.format(ResManager.loadKDString("删除物料失败，物料[%1$s]在配方[%2$s]已分配工序，不能删除。",
                    "ProgrameBatchChange_29", "mmc-fmm-formplugin", new Object[]{}), changeEntrymaterial == null ? " " : changeEntrymaterial.getString("number"), modifyData.getString("number"));
            entryError.append(errorMsgs);
            return false;
        }
        if (isLoad) {
            String errorMsgs = String.format(ResManager.loadKDString("删除物料失败，物料[%1$s]在配方[%2$s]中来源方式=产品加载，不能删除。",
                    "ProgrameBatchChange_30", "mmc-fmm-formplugin", new Object[]{}), changeEntrymaterial == null ? " " : changeEntrymaterial.getString("number"), modifyData.getString("number"));
            entryError.append(errorMsgs);
            return false;
        }
        return true;
    }

    /**
     * The first argument is the change row and the second an existing row. A change row with no
     * version matches any version. Otherwise the ids must be equal, and an existing row with no
     * version counts as id 0, which does not equal a real version id.
     */
    private boolean compareVersion(DynamicObject changeEntrymaterial, DynamicObject next) {
        boolean compare = false;
        DynamicObject entryVersion = changeEntrymaterial.getDynamicObject("entryversion");
        DynamicObject nextEntryVersion = next.getDynamicObject("entryversion");
        if (entryVersion == null) {
            compare = true;
        } else {
            Long entryVersionId = entryVersion.getLong("id");
            Long nextEntryVersionId = nextEntryVersion == null ? 0L : nextEntryVersion.getLong("id");
            if (entryVersionId.equals(nextEntryVersionId)) {
                compare = true;
            }
        }
        return compare;
    }

    /**
     * Sets a new end date on material rows that match and are in effect now. The end date is one
     * second before the effectiveDate parameter, so the row stops just before the requested time.
     */
    private boolean invalidGroupEntryHandle(DynamicObject modifyData, DynamicObject changeEntry, StringBuilder entryError, int changeEntryRowIndex) {
        StringBuilder entryErrorMsg = new StringBuilder();
        if (preInvalidGroupEntryCheck(modifyData, changeEntry, entryErrorMsg)) {
            DynamicObjectCollection modifyEntry = modifyData.getDynamicObjectCollection(entityName);
            String effectiveDateString = (String) this.params.get("effectiveDate");
            Date invalidEffectiveDate = getInvalidEffectiveDate(effectiveDateString);
            for (DynamicObject entry : modifyEntry) {
                if (materialIsSame(entry, changeEntry) && isEffectiveDate(entry, "entryvaliddate", "entryinvaliddate")) {
                    entry.set("entryinvaliddate", invalidEffectiveDate);
                }
            }
            return true;
        } else {
            entryError.append(entryErrorMsg);
            return false;
        }
    }

    /**
     * Passes only if at least one material row matches the change row and is in effect now. Rows
     * that are already expired or not yet valid cannot be invalidated.
     */
    private boolean preInvalidGroupEntryCheck(DynamicObject modifyData, DynamicObject changeEntry, StringBuilder entryError) {
        DynamicObjectCollection modifyEntry = modifyData.getDynamicObjectCollection(entityName);
        DynamicObject changeEntrymaterial = changeEntry.getDynamicObject("entrymaterial");
        boolean hasMatch = false;
        for (DynamicObject entry : modifyEntry) {
            if (materialIsSame(entry, changeEntry) && isEffectiveDate(entry, "entryvaliddate", "entryinvaliddate")) {
                hasMatch = true;
            }
        }
        if (!hasMatch) {
            String errorMsgs = ResManager.loadKDString("失效物料失败，物料[%s]在配方中不存在。",
                    "ProgrameBatchChange_32", "mmc-fmm-formplugin", new Object[]{changeEntrymaterial == null ? " " : changeEntrymaterial.getString("number")});
            entryError.append(errorMsgs);
            return false;
        }
        return true;
    }

    /**
     * Copies the selected material fields from the change row onto every matching material row.
     * Blank or zero change values are skipped, so this path can never clear a field. Rows assigned
     * to a process get special handling: some fields are kept, and quantity changes are spread
     * across all rows that share their groupid.
     */
    private boolean modifyGroupEntryHandle(DynamicObject modifyData, DynamicObject changeEntry, StringBuilder entryError, int changeEntryRowIndex) {
        String checkMsg = preModifyGroupEntryCheck(modifyData, changeEntry);
        if (StringUtils.isNotBlank(checkMsg)) {
            entryError.append(checkMsg);
            return false;
        }
        JSONArray entryModifyFiledsJSONArray = (JSONArray) this.params.get("groupModifyFileds");
        DynamicObjectCollection modifyEntry = modifyData.getDynamicObjectCollection(entityName);
        Set<String> entryModifyFileds =
                entryModifyFiledsJSONArray.stream().map(Object::toString).collect(Collectors.toSet());
        // The outbound org, warehouse and location are always in the field set, so they are copied
        // whenever the change row gives a non-blank value, whether or not the user selected them.
        entryModifyFileds.add("entryoutorg");
        entryModifyFileds.add("entryoutwarehouse");
        entryModifyFileds.add("entryoutlocation");
        Set<String> usedDenominatorGroupid = new HashSet<>();
        Set<String> usedNumeratorGroupid = new HashSet<>();
        BigDecimal newQtynumerator = changeEntry.getBigDecimal("entryqtynumerator");
        BigDecimal entryqtydenominator = changeEntry.getBigDecimal("entryqtydenominator");
        for (DynamicObject entry : modifyEntry) {
            if (materialIsSame(entry, changeEntry)) {
                for (String entryModifyFiled : entryModifyFileds) {
                    // The material, version and aux property identify the row and are never
                    // overwritten.
                    if (!entry.containsProperty(entryModifyFiled) || !changeEntry.containsProperty(entryModifyFiled) ||
                            "entrymaterial".equals(entryModifyFiled) ||
                            "entryversion".equals(entryModifyFiled) ||
                            "entryauxproperty".equals(entryModifyFiled)) {
                        continue;
                    }
                    Object changeValue = changeEntry.get(entryModifyFiled);
                    if (changeValueIsNull(changeValue)) {
                        continue;
                    }
                    // Rows assigned to a process keep their description, product type, invest
                    // product, scrap values and stage entries.
                    String proentryid = entry.getString("proentryid");
                    if (StringUtils.isNotEmpty(proentryid) && !"0".equals(proentryid)) {
                        if ("entrydesc".equals(entryModifyFiled) || "prodtype".equals(entryModifyFiled) || "investproduct".equals(entryModifyFiled) || "fixscrap".equals(entryModifyFiled) || "scraprate".equals(entryModifyFiled) || "stageentity".equals(entryModifyFiled)) {
                            continue;
                        }
                    }
                    if ("stageentity".equals(entryModifyFiled)) {
                        // Stage entries are replaced as a whole by the change row's entries. An
                        // empty change collection leaves them untouched.
                        Object entryObj = entry.get("stageentity");
                        Object changeEntryObj = changeEntry.get("stageentity");
                        if (entryObj instanceof DynamicObjectCollection && changeEntryObj instanceof DynamicObjectCollection) {
                            updateSubEntryFields((DynamicObjectCollection) entryObj, (DynamicObjectCollection) changeEntryObj);
                        }
                    } else {
                        if (!"entryqtynumerator".equals(entryModifyFiled) && !"entryqtydenominator".equals(entryModifyFiled)) {
                            if ("entryisstockalloc".equals(entryModifyFiled)) {
                                // When stock allocation is turned on, the outbound org is copied
                                // with it. The warehouse and location follow only when an org is
                                // given, so they never sit without an org.
                                boolean isstockalloc = changeEntry.getBoolean(entryModifyFiled);
                                if (isstockalloc) {
                                    DynamicObject entryoutorg = changeEntry.getDynamicObject("entryoutorg");
                                    entry.set("entryoutorg", changeEntry.get("entryoutorg"));
                                    if (entryoutorg != null) {
                                        entry.set("entryoutwarehouse", changeEntry.get("entryoutwarehouse"));
                                        entry.set("entryoutlocation", changeEntry.get("entryoutlocation"));
                                    }
                                }
                            }
                            entry.set(entryModifyFiled, changeEntry.get(entryModifyFiled));
                        } else {
                            // Quantity fields on a row assigned to a process are written group by
                            // group. Unassigned rows take the new value directly in the else
                            // branch below.
                            String groupid = entry.getString("groupid");
                            if (!StringUtils.isEmpty(proentryid) && !"0".equals(proentryid)) {
                                // The numerator is changed only when assignnumerator is zero.
                                // qtynumerator moves by the same amount as entryqtynumerator.
                                // Example: old 10 and new 6 gives a difference of 4, so a
                                // qtynumerator of 10 becomes 6. Old 6 and new 10 gives -4, so 10
                                // becomes 14.
                                if ("entryqtynumerator".equals(entryModifyFiled) && !usedNumeratorGroupid.contains(groupid)) {
                                    BigDecimal assignnumerator = entry.getBigDecimal("assignnumerator");
                                    if (BigDecimal.ZERO.compareTo(assignnumerator) == 0) {
                                        BigDecimal oldqtynumerator = entry.getBigDecimal("entryqtynumerator");
                                        BigDecimal subtract = oldqtynumerator.subtract(newQtynumerator);
                                        BigDecimal qtynumberator = entry.getBigDecimal("qtynumerator");
                                        if (subtract.compareTo(BigDecimal.ZERO) > 0) {
                                            BigDecimal finalQty = qtynumberator.subtract(subtract.abs());
                                            entry.set("qtynumerator", finalQty);
                                        } else {
                                            BigDecimal finalQty = qtynumberator.add(subtract.abs());
                                            entry.set("qtynumerator", finalQty);
                                        }
                                        // Then every row in the same group gets the new
                                        // entryqtynumerator. The groupid is recorded so later rows
                                        // of that group are not adjusted twice.
                                        updateAssignedEntryQtydenominator(modifyEntry, newQtynumerator, groupid, new String[]{"entryqtynumerator"});
                                        usedNumeratorGroupid.add(groupid);
                                    }
                                } else if ("entryqtydenominator".equals(entryModifyFiled) && usedDenominatorGroupid.add(groupid)) {
                                    updateAssignedEntryQtydenominator(modifyEntry, entryqtydenominator, groupid, new String[]{"entryqtydenominator", "qtydenominator"});
                                }
                            } else {
                                entry.set(entryModifyFiled, changeEntry.get(entryModifyFiled));
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Writes the value into each listed field of every row whose groupid equals the given one.
     * Rows outside the group are left alone.
     */
    private void updateAssignedEntryQtydenominator(DynamicObjectCollection entryEntity, BigDecimal entryqtydenominator,
                                                   String groupid, String[] updateFields) {
        for (DynamicObject entry : entryEntity) {
            String nowGroupid = entry.getString("groupid");
            if (groupid.equals(nowGroupid)) {
                for (String field : updateFields) {
                    entry.set(field, entryqtydenominator);
                }
            }
        }
    }

    /**
     * Returns an empty string when the material modify may go ahead, or otherwise the message to
     * report. The quantity checks apply only when entryqtynumerator is among the selected fields
     * and the change row gives a non-zero value. They look only at rows assigned to a process and
     * belonging to a group.
     */
    private String preModifyGroupEntryCheck(DynamicObject modifyData, DynamicObject changeEntry) {
        DynamicObjectCollection modifyEntry = modifyData.getDynamicObjectCollection(entityName);
        DynamicObject changeProstatge = changeEntry.getDynamicObject("entrymaterial");
        boolean hasMatch = false;
        BigDecimal newQtynumerator = changeEntry.getBigDecimal("entryqtynumerator");
        Set<String> usedNumeratorGroupid = new HashSet<>();
        for (DynamicObject entry : modifyEntry) {
            if (materialIsSame(entry, changeEntry)) {
                hasMatch = true;
                JSONArray entryModifyFiledsJSONArray = (JSONArray) this.params.get("groupModifyFileds");
                Set<String> entryModifyFileds =
                        entryModifyFiledsJSONArray.stream().map(Object::toString).collect(Collectors.toSet());
                if (entryModifyFileds.contains("entryqtynumerator") && !changeValueIsNull(newQtynumerator)) {
                    String proentryid = entry.getString("proentryid");
                    if (!StringUtils.isEmpty(proentryid) && !"0".equals(proentryid)) {
                        String groupid = entry.getString("groupid");
                        // Assigned rows with no usable groupid ("0" or blank) are left out of the
                        // quantity checks.
                        if (groupid == null || StringUtils.isBlank(groupid) || "0".equals(groupid)) {
                            continue;
                        }
                        BigDecimal assignnumerator = entry.getBigDecimal("assignnumerator");
                        // A row whose assignnumerator is not zero still has quantity to be
                        // assigned, and the modify is refused.
                        if (BigDecimal.ZERO.compareTo(assignnumerator) != 0) {
                            return String.format(ResManager.loadKDString("修改物料失败，物料[%s]在配方中未完全分配。",
                                    "ProgrameBatchChange_33", "mmc-fmm-formplugin", new Object[]{}), changeProstatge == null ? "" : changeProstatge.getString("number"));
                        } else if (usedNumeratorGroupid.add(groupid)) {
                            BigDecimal oldqtynumerator = entry.getBigDecimal("entryqtynumerator");
                            BigDecimal subtract = oldqtynumerator.subtract(newQtynumerator);
                            BigDecimal qtynumerator = entry.getBigDecimal("qtynumerator");
                            if (subtract.compareTo(BigDecimal.ZERO) > 0 && subtract.compareTo(qtynumerator) >= 0) {
                                return ResManager.loadKDString("修改物料失败,物料[%s]在修改后用量小于已分配用量，不允许修改。",
                                        "ProgrameBatchChange_34", "mmc-fmm-formplugin", new Object[]{changeProstatge == null ? "" : changeProstatge.getString("number")});
                            }
                        }
                    }
                }
            }
        }
        // No material row matched the change row's material, version, aux property and date
        // window.
        if (!hasMatch) {
            return ResManager.loadKDString("修改物料失败，物料[%s]在配方中不存在。",
                    "ProgrameBatchChange_10", "mmc-fmm-formplugin", new Object[]{changeProstatge == null ? "" : changeProstatge.getString("number")});
        }
        return "";
    }

    /**
     * A recipe material row matches a change row when material id, version (see compareVersion)
     * and aux property agree, and the row's validity window lies inside the change row's window.
     * Example: a change row valid from the 1st to the 31st matches a row valid from the 5th to the
     * 20th, but not one valid until the next month.
     */
    private boolean materialIsSame(DynamicObject entry, DynamicObject changeEntry) {
        DynamicObject modifyProstatge = entry.getDynamicObject("entrymaterial");
        Long modifyProstatgeId = modifyProstatge == null ? 0L : modifyProstatge.getLong("id");
        Date validate = entry.getDate("entryvaliddate");
        Date invalidate = entry.getDate("entryinvaliddate");

        DynamicObject changeProstatge = changeEntry.getDynamicObject("entrymaterial");
        Long changeProstatgeId = changeProstatge == null ? 0L : changeProstatge.getLong("id");
        Date changeInvaliddate = changeEntry.getDate("entryinvaliddate");
        Date changeValiddate = changeEntry.getDate("entryvaliddate");

        boolean isVersionSame = this.compareVersion(changeEntry, entry);

        DynamicObject nextAuxproperty = entry.getDynamicObject("entryauxproperty");
        DynamicObject entryAuxproperty = changeEntry.getDynamicObject("entryauxproperty");
        boolean isAuxtySame = ProgrameBatchUtils.compareAuxty(entryAuxproperty, nextAuxproperty);
        return changeProstatgeId.equals(modifyProstatgeId) && isVersionSame && isAuxtySame && changeValiddate.compareTo(validate) <= 0
                && changeInvaliddate.compareTo(invalidate) >= 0;
    }

    /**
     * Appends a new material row built from the change row. The material is set first and
     * ProgrameBatchUtils.setMatInfo fills it in. Then every property the change row shares is
     * copied, with special handling for the process link, stage entries and carry fields. Finally
     * the assignment and bookkeeping fields are set up.
     */
    private boolean addGroupEntryHandle(DynamicObject modifyData, DynamicObject changeEntry, StringBuilder entryError, int changeEntryRowIndex) {
        StringBuilder entryErrorMsg = new StringBuilder();
        if (preAddGroupEntryCheck(modifyData, changeEntry, entryErrorMsg, changeEntryRowIndex)) {
            DynamicObjectCollection modifyEntry = modifyData.getDynamicObjectCollection(entityName);
            DynamicObject addNew = modifyEntry.addNew();
            DataEntityPropertyCollection properties = addNew.getDynamicObjectType().getProperties();
            DynamicObject matchEntryentity = null;
            Set<String> materialCarryFieldsSet = Arrays.stream(materialCarryFields).collect(Collectors.toSet());
            addNew.set("entrymaterial", changeEntry.get("entrymaterial"));
            ProgrameBatchUtils.setMatInfo(modifyData, addNew);
            for (IDataEntityProperty property : properties) {
                String proName = property.getName();
                if (!changeEntry.containsProperty(proName) || "entrymaterial".equals(proName)) {
                    continue;
                }
                // prodstageassign is a process number. A value above zero is looked up among the
                // recipe's process rows. A match links the new row to that process row's prostatge
                // and number.
                if ("prodstage".equals(proName)) {
                    int prodstageassign = changeEntry.getInt("prodstageassign");
                    DynamicObject matchpProstatge = null;
                    if (prodstageassign > 0) {
                        DynamicObjectCollection entryentity = modifyData.getDynamicObjectCollection("entryentity");
                        boolean hasMatch = false;
                        for (DynamicObject entryentityItem : entryentity) {
                            // The candidate prostatge is taken before the number test. The break
                            // on a hit keeps the matching row's value.
                            matchpProstatge = entryentityItem.getDynamicObject("prostatge");
                            int processno = entryentityItem.getInt("processno");
                            if (processno == prodstageassign) {
                                hasMatch = true;
                                matchEntryentity = entryentityItem;
                                break;
                            }
                        }
                        // A process number with no matching process row leaves the material
                        // without a process: an empty number and a null prodstage.
                        addNew.set("entryprono", hasMatch ? prodstageassign : "");
                        addNew.set("prodstage", hasMatch ? matchpProstatge : null);
                    } else {
                        // A value of zero or less means no process link, and the raw number is
                        // stored.
                        addNew.set("prodstage", null);
                        addNew.set("entryprono", prodstageassign);
                    }
                } else if ("stageentity".equals(proName)) {
                    Object newEntryObj = addNew.get(proName);
                    Object changeEntryObj = changeEntry.get(proName);
                    if (newEntryObj instanceof DynamicObjectCollection && changeEntryObj instanceof DynamicObjectCollection) {
                        ProgrameBatchUtils.addQtyEntry((DynamicObjectCollection) newEntryObj, (DynamicObjectCollection) changeEntryObj);
                    }
                } else {
                    if ("fixscrap".equals(proName)) {
                        // A fixed scrap value also becomes the starting tobeassignrate.
                        addNew.set("tobeassignrate", changeEntry.get(proName));
                    }
                    if (materialCarryFieldsSet.contains(proName) && this.changeValueIsNull(changeEntry.get(proName))) {
                        continue;
                    }
                    addNew.set(proName, changeEntry.get(proName));
                }
            }
            // A new row starts fully unassigned. Its assign numerator and denominator equal the
            // full quantities, and qtydenominator mirrors the denominator.
            addNew.set("assignnumerator", addNew.get("entryqtynumerator"));
            addNew.set("assigndenominator", addNew.get("entryqtydenominator"));
            addNew.set("qtydenominator", addNew.get("entryqtydenominator"));
            // Marked as created here ("A"). preDeleteGroupEntryCheck refuses to delete rows marked
            // "B".
            addNew.set("createtype", "A");
            addNew.set("parentmat", modifyData.getDynamicObject("material"));
            // addNew has already grown the collection, so the size is the new row's 1-based
            // position at the end.
            addNew.set("seq", modifyEntry.size());
            String status = modifyData.getString("status");
            // For recipes with status "B" or "C" the automatic assignment runs. It gets the
            // matched process row, or null when prodstageassign did not resolve to one.
            if ("B".equals(status) || "C".equals(status)) {
                ProgramAutoAssignUtils.autoAssignBySubmit(modifyData, matchEntryentity);
            }
            return true;
        } else {
            entryError.append(entryErrorMsg);
            return false;
        }
    }

    /**
     * The only requirement for adding a material is that the change row names a material. On
     * failure a message naming the change row is added.
     */
    private boolean preAddGroupEntryCheck(DynamicObject modifyData, DynamicObject changeEntry, StringBuilder entryError, int changeEntryRowIndex) {
        DynamicObject entrymaterial = changeEntry.getDynamicObject("entrymaterial");
        if (entrymaterial == null) {
            entryError.append(ResManager.loadKDString("新增物料失败，第%s行未录入物料。",
                    "ProgrameBatchChange_53", "mmc-fmm-formplugin", new Object[]{changeEntryRowIndex}));
            return false;
        }
        return true;
    }

    /**
     * Removes every process row that prostageIsSame matches, after preDeleteEntryCheck has
     * confirmed that no material row is assigned to any of them.
     */
    private boolean deleteEntryHandle(DynamicObject modifyData, DynamicObject changeEntry, StringBuilder entryError, int changeEntryRowIndex) {
        StringBuilder entryErrorMsg = new StringBuilder();
        if (preDeleteEntryCheck(modifyData, changeEntry, entryErrorMsg, changeEntryRowIndex)) {
            DynamicObjectCollection modifyEntry = modifyData.getDynamicObjectCollection(entityName);
            modifyEntry.removeIf(entry -> prostageIsSame(entry, changeEntry));
            return true;
        } else {
            entryError.append(entryErrorMsg);
            return false;
        }
    }

    /**
     * Collects the ids of the matching process rows. The delete is refused when nothing matches,
     * or when any material row's proentryid points at one of those ids, because that process still
     * has materials assigned.
     */
    private boolean preDeleteEntryCheck(DynamicObject modifyData, DynamicObject changeEntry, StringBuilder entryError, int changeEntryRowIndex) {
        DynamicObjectCollection modifyEntry = modifyData.getDynamicObjectCollection(entityName);
        DynamicObject changeProstatge = changeEntry.getDynamicObject("prostatge");
        if (modifyEntry == null || modifyEntry.isEmpty()) {
            String errorMsg = ResManager.loadKDString("配方无工序分录行，请修改。", "ProgrameBatchChange_12",
                    "mmc-fmm-formplugin");
            entryError.append(errorMsg);
            return false;
        }
        Set<String> keys = new HashSet<>(16);
        boolean hasMatch = false;
        for (DynamicObject entry : modifyEntry) {
            if (prostageIsSame(entry, changeEntry)) {
                hasMatch = true;
                keys.add(entry.getString("id"));
            }
        }
        if (!hasMatch) {
            String errorMsg = ResManager.loadKDString("删除工序失败，工序[%s]在配方中不存在。",
                    "ProgrameBatchChange_14", "mmc-fmm-formplugin", new Object[]{changeProstatge == null ? "" :
                            changeProstatge.getString("name")});
            entryError.append(errorMsg);
            return false;
        }
        DynamicObjectCollection groupentity = modifyData.getDynamicObjectCollection("groupentity");
        for (DynamicObject group : groupentity) {
            String proentryid = group.getString("proentryid");
            if (keys.contains(proentryid)) {
                String errorMsg = String.format(ResManager.loadKDString("删除工序失败，工序[%s]已经被分配，不能删除。",
                        "ProgrameBatchChange_13", "mmc-fmm-formplugin", new Object[]{}), changeProstatge == null ? "" : changeProstatge.getString("name"));
                entryError.append(errorMsg);
                return false;
            }
        }

        return true;
    }

    /**
     * Ends the matching process rows that are in effect now, one second before effectiveDate. It
     * then gives the same end date to every material row assigned to one of those process rows that
     * still ends later, so the materials do not outlive their process.
     */
    private boolean invalidEntryHandle(DynamicObject modifyData, DynamicObject changeEntry, StringBuilder entryError, int changeEntryRowIndex) {
        StringBuilder entryErrorMsg = new StringBuilder();
        if (preInvalidEntryCheck(modifyData, changeEntry, entryErrorMsg, changeEntryRowIndex)) {
            DynamicObjectCollection modifyEntry = modifyData.getDynamicObjectCollection(entityName);
            String effectiveDateString = (String) this.params.get("effectiveDate");
            Date invalidEffectiveDare = getInvalidEffectiveDate(effectiveDateString);
            Set<String> keys = new HashSet<>(16);
            for (DynamicObject entry : modifyEntry) {
                if (prostageIsSame(entry, changeEntry) && this.isEffectiveDate(entry, "validate", "invalidate")) {
                    entry.set("invalidate", invalidEffectiveDare);
                    keys.add(entry.getString("id"));
                }
            }
            DynamicObjectCollection groupentity =
                    modifyData.getDynamicObjectCollection("groupentity");
            for (DynamicObject group : groupentity) {
                String proentryid = group.getString("proentryid");
                Date groupInvalidDate = group.getDate("entryinvaliddate");
                if (keys.contains(proentryid) && (groupInvalidDate == null || groupInvalidDate.after(invalidEffectiveDare))) {
                    group.set("entryinvaliddate", invalidEffectiveDare);
                }
            }
            return true;
        } else {
            entryError.append(entryErrorMsg);
            return false;
        }
    }

    /**
     * True only when the row's start is strictly before now and its end strictly after now. A row
     * that starts or ends at this exact moment counts as not in effect.
     */
    private boolean isEffectiveDate(DynamicObject entry, String validateField, String invalidateField) {
        Date date = new Date();
        Date validate = entry.getDate(validateField);
        Date invalidate = entry.getDate(invalidateField);
        return validate.before(date) && invalidate.after(date);
    }

    /**
     * A process row matches a change row when both build the same key in getInvalidEntryKey and
     * the row's validity window lies inside the change row's window.
     */
    private boolean prostageIsSame(DynamicObject entry, DynamicObject changeEntry) {
        String changeEntryKey = getInvalidEntryKey(changeEntry);
        Date changeValidate = changeEntry.getDate("validate");
        Date changeInvalidate = changeEntry.getDate("invalidate");
        String entryKey = getInvalidEntryKey(entry);
        Date validate = entry.getDate("validate");
        Date invalidate = entry.getDate("invalidate");
        return changeEntryKey.equals(entryKey) && validate.compareTo(changeValidate) >= 0
                && invalidate.compareTo(changeInvalidate) <= 0;
    }

    /**
     * Parses effectiveDate as "yyyy-MM-dd HH:mm:ss" and subtracts one second. An effective time of
     * midnight gives an end of 23:59:59 on the day before. A string that does not parse is logged,
     * and the current time is used instead.
     */
    private Date getInvalidEffectiveDate(String effectiveDateString) {
        Date effectiveDate = new Date();
        String pattern = "yyyy-MM-dd HH:mm:ss";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            effectiveDate = sdf.parse(effectiveDateString);
        } catch (ParseException e) {
            logger.error("date SimpleDateFormat error");
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(effectiveDate);
        calendar.add(Calendar.SECOND, -1);
        return calendar.getTime();
    }

    /**
     * Passes when at least one process row matches and is in effect now. The loop stops at the
     * first such row because only existence matters.
     */
    private boolean preInvalidEntryCheck(DynamicObject modifyData, DynamicObject changeEntry, StringBuilder entryError, int changeEntryRowIndex) {
        DynamicObjectCollection modifyEntry = modifyData.getDynamicObjectCollection(entityName);
        DynamicObject changeProstatge = changeEntry.getDynamicObject("prostatge");
        if (modifyEntry == null || modifyEntry.isEmpty()) {
            String errorMsg = ResManager.loadKDString("配方无工序分录行，请修改。", "ProgrameBatchChange_12",
                    "mmc-fmm-formplugin");
            entryError.append(errorMsg);
            return false;
        }
        boolean hasMatch = false;
        for (DynamicObject entry : modifyEntry) {
            if (prostageIsSame(entry, changeEntry) && this.isEffectiveDate(entry, "validate", "invalidate")) {
                hasMatch = true;
                break;
            }
        }
        if (!hasMatch) {
            String errorMsg = ResManager.loadKDString("失效工序失败，工序[%s]在配方中不存在。",
                    "ProgrameBatchChange_17", "mmc-fmm-formplugin", new Object[]{changeProstatge == null ? "" :
                            changeProstatge.getString("name")});
            entryError.append(errorMsg);
            return false;
        }
        return true;
    }

    /**
     * Builds the identity used to match process rows: prostatge id, isstage, control strategy id,
     * milestone, store point and unit id, joined by "-". Example: "12-true-0-false-false-7".
     * Missing references count as 0.
     */
    private String getInvalidEntryKey(DynamicObject entry) {
        DynamicObject modifyProstatge = entry.getDynamicObject("prostatge");
        Long modifyProstatgeId = modifyProstatge == null ? 0L : modifyProstatge.getLong("id");
        boolean stage = entry.getBoolean("isstage");
        DynamicObject proctrlstrategy = entry.getDynamicObject("proctrlstrategy");
        long proctrlstrategyId = proctrlstrategy == null ? 0L : proctrlstrategy.getLong("id");
        boolean milestone = entry.getBoolean("milestone");
        boolean storepoint = entry.getBoolean("storepoint");
        DynamicObject prounit = entry.getDynamicObject("prounit");
        long prounitId = prounit == null ? 0L : prounit.getLong("id");
        return modifyProstatgeId + "-" + stage + "-" + proctrlstrategyId + "-"
                + milestone + "-" + storepoint + "-" + prounitId;
    }

    /**
     * Copies the selected process fields onto every process row with the same prostatge id. Unlike
     * prostageIsSame, it does not look at the other key parts or the dates. Blank or zero values
     * are skipped, and the prostatge itself is never overwritten.
     */
    private boolean modifyEntryHandle(DynamicObject modifyData, DynamicObject changeEntry, StringBuilder entryError, int changeEntryRowIndex) {
        StringBuilder entryErrorMsg = new StringBuilder();
        if (preModifyEntryCheck(modifyData, changeEntry, entryErrorMsg, changeEntryRowIndex)) {
            JSONArray entryModifyFiledsJSONArray = (JSONArray) this.params.get("entryModifyFileds");
            DynamicObjectCollection modifyEntry = modifyData.getDynamicObjectCollection(entityName);
            Set<String> entryModifyFileds =
                    entryModifyFiledsJSONArray.stream().map(Object::toString).collect(Collectors.toSet());
            DynamicObject changeProstatge = changeEntry.getDynamicObject("prostatge");
            Long changeProstatgeId = changeProstatge == null ? 0L : changeProstatge.getLong("id");
            for (DynamicObject entry : modifyEntry) {
                DynamicObject modifyProstatge = entry.getDynamicObject("prostatge");
                Long modifyProstatgeId = modifyProstatge == null ? 0L : modifyProstatge.getLong("id");
                if (!modifyProstatgeId.equals(changeProstatgeId)) {
                    continue;
                }
                for (String entryModifyFiled : entryModifyFileds) {
                    if (!entry.containsProperty(entryModifyFiled)
                            || !changeEntry.containsProperty(entryModifyFiled)
                            || "prostatge".equals(entryModifyFiled)) {
                        continue;
                    }
                    if ("activeentity".equals(entryModifyFiled)) {
                        // When isstage is also being changed and the new value is false, the stage
                        // sub-entries are cleared instead of copied. Otherwise they are replaced
                        // by the change row's entries.
                        if (entryModifyFileds.contains("isstage")) {
                            if (!changeEntry.getBoolean("isstage")) {
                                entry.set("activeentity", null);
                                continue;
                            }
                        }
                        Object bomQtyEntryObj = entry.get("activeentity");
                        Object newQtyEntryObj = changeEntry.get("activeentity");
                        if (bomQtyEntryObj instanceof DynamicObjectCollection && newQtyEntryObj instanceof DynamicObjectCollection) {
                            updateSubEntryFields((DynamicObjectCollection) bomQtyEntryObj, (DynamicObjectCollection) newQtyEntryObj);
                        }
                    } else {
                        Object newEntryprono = changeEntry.get(entryModifyFiled);
                        // false is not treated as missing by changeValueIsNull, so a Boolean false
                        // still goes through.
                        if (changeValueIsNull(newEntryprono)) {
                            continue;
                        }
                        if ("processno".equals(entryModifyFiled)) {
                            // A new process number is also written to the entryprono of every
                            // material row assigned to this process row by id. Rows not yet saved
                            // (id 0) have no assigned materials to update.
                            long entryId = entry.getLong("id");
                            if (entryId != 0) {
                                DynamicObjectCollection groupentity = modifyData.getDynamicObjectCollection("groupentity");
                                for (DynamicObject group : groupentity) {
                                    String proentryid = group.getString("proentryid");
                                    if (StringUtils.isNotEmpty(proentryid) && !"0".equals(proentryid) && StringUtils.equals(proentryid, String.valueOf(entryId))) {
                                        group.set("entryprono", newEntryprono);
                                    }
                                }
                            }
                        } else if ("isstage".equals(entryModifyFiled)) {
                            // Turning isstage off also removes the stage sub-entries, whatever
                            // order the fields are processed in.
                            boolean isstage = (boolean) newEntryprono;
                            if (!isstage) {
                                entry.set("activeentity", null);
                            }
                        }
                        entry.set(entryModifyFiled, newEntryprono);
                    }
                }
            }
            return true;
        } else {
            entryError.append(entryErrorMsg);
            return false;
        }
    }

    /**
     * Replaces all target sub-rows with copies of the change sub-rows, taking every property the
     * new row also has. An empty change collection returns early, so this path never empties a
     * target.
     */
    private void updateSubEntryFields(DynamicObjectCollection subEntryObj, DynamicObjectCollection subChangeEntrys) {
        DataEntityPropertyCollection properties = subChangeEntrys.getDynamicObjectType().getProperties();
        if (subChangeEntrys.isEmpty()) {
            return;
        }
        subEntryObj.clear();
        for (DynamicObject dynamicObject : subChangeEntrys) {
            DynamicObject addRow = subEntryObj.addNew();
            for (IDataEntityProperty proName : properties) {
                String proNameName = proName.getName();
                if (addRow.containsProperty(proNameName)) {
                    addRow.set(proNameName, dynamicObject.get(proNameName));
                }
            }
        }
    }

    /**
     * Formats a value for the change log: a reference gives its name, a date the same "yyyy-MM-dd
     * HH:mm:ss" pattern, and a Boolean the localized yes or no. null gives an empty string.
     */
    private String getObjString(Object obj, Object extInfo) {
        if (obj == null) {
            return "";
        }
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getString("name");
        } else if (obj instanceof Date) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(obj);
        } else if (obj instanceof BigDecimal) {
            int precision = 2;
            if (extInfo != null) {
                precision = (int) extInfo;
            }
            // Rounds half up to the given precision, two when none is given. Example: 1.005
            // becomes "1.01", and 3 becomes "3.00".
            return ((BigDecimal) obj).setScale(precision, RoundingMode.HALF_UP).toString();
        } else if (obj instanceof Boolean) {
            if ((boolean) obj) {
                return ResManager.loadKDString("是",
                        "ProgrameBatchChange_49", "mmc-fmm-formplugin");
            } else {
                return ResManager.loadKDString("否",
                        "ProgrameBatchChange_50", "mmc-fmm-formplugin");
            }
        }
        return obj.toString();
    }

    /**
     * Checks a process modify. At least one row must have the change row's prostatge, and a new
     * process number cannot be given when several rows match. A parent process number must exist
     * in the recipe, and the matched process cannot take a parent if it has the smallest process
     * number.
     */
    private boolean preModifyEntryCheck(DynamicObject modifyData, DynamicObject changeEntry, StringBuilder entryError, int changeEntryRowIndex) {
        DynamicObjectCollection modifyEntry = modifyData.getDynamicObjectCollection(entityName);
        DynamicObject changeProstatge = changeEntry.getDynamicObject("prostatge");
        String parentprocessno = changeEntry.getString("parentprocessno");
        String changeProcessno = changeEntry.getString("processno");
        if (modifyEntry == null || modifyEntry.isEmpty()) {
            String errorMsg = ResManager.loadKDString("配方无工序分录行，请修改。", "ProgrameBatchChange_12",
                    "mmc-fmm-formplugin");
            entryError.append(errorMsg);
            return false;
        }
        JSONArray entryModifyFiledsJSONArray = (JSONArray) this.params.get("entryModifyFileds");
        Set<String> entryModifyFileds =
                entryModifyFiledsJSONArray.stream().map(Object::toString).collect(Collectors.toSet());
        // The minimum starts at the first row's number and is lowered while scanning, so it ends
        // as the smallest process number in the recipe.
        int minNo = modifyEntry.get(0).getInt("processno");
        Integer matchNo = null;
        boolean hasMatch = false;
        Long changeProstatgeId = changeProstatge == null ? 0L : changeProstatge.getLong("id");
        Set<String> existProcessno = new HashSet<>(modifyEntry.size());
        for (DynamicObject entry : modifyEntry) {
            int processno = entry.getInt("processno");
            existProcessno.add(String.valueOf(processno));
            DynamicObject modifyProstatge = entry.getDynamicObject("prostatge");
            Long modifyProstatgeId = modifyProstatge == null ? 0L : modifyProstatge.getLong("id");
            if (modifyProstatgeId.equals(changeProstatgeId)) {
                matchNo = processno;
                // The second and later matches see hasMatch already true. If processno is selected
                // and a value is given, the change is refused, because one number cannot be given
                // to several rows.
                if (hasMatch && entryModifyFileds.contains("processno")) {
                    if (StringUtils.isNotBlank(changeProcessno)) {
                        String errorMessage =
                                ResManager.loadKDString("修改工序失败，当前条件匹配多条分录行，不允许修改工序号。",
                                        "ProgrameBatchChange_52", "mmc-fmm-formplugin");
                        entryError.append(errorMessage);
                        return false;
                    }
                }
                hasMatch = true;
            }
            if (processno < minNo) {
                minNo = processno;
            }
        }
        if (!hasMatch) {
            String errorMessage =
                    ResManager.loadKDString("修改工序失败，无对应的工序[%s]。",
                            "ProgrameBatchChange_26", "mmc-fmm-formplugin"
                            , new Object[]{changeProstatge == null ? "" : changeProstatge.getString("name")});
            entryError.append(errorMessage);
            return false;
        }

        if (StringUtils.isNotBlank(parentprocessno) && !existProcessno.contains(parentprocessno)) {
            String errorMessage =
                    ResManager.loadKDString("修改配方工序失败，不存在上一级工序号：%s。",
                            "ProgrameBatchChange_51", "mmc-fmm-formplugin", new Object[]{parentprocessno});
            entryError.append(errorMessage);
            return false;
        }
        // matchNo is the number of the last matching row. Example: with processes 10, 20 and 30, a
        // match on 10 is the minimum, so giving it a parent is refused when parentprocessno is
        // selected.
        if (matchNo <= minNo && entryModifyFileds.contains("parentprocessno")) {
            if (StringUtils.isNotBlank(parentprocessno)) {
                String errorMessage =
                        ResManager.loadKDString("修改配方工序失败，工序不存在上一级工序。",
                                "ProgrameBatchChange_19", "mmc-fmm-formplugin");
                entryError.append(errorMessage);
                return false;
            }
        }
        return true;
    }

    /**
     * Appends a new process row. Every property the change row also has is copied, except stage
     * entries, which go through ProgrameBatchUtils.addQtyEntry. The base unit comes from the
     * recipe's material, and the row goes last in sequence.
     */
    private boolean addEntryHandle(DynamicObject modifyData, DynamicObject changeEntry, StringBuilder entryError, int changeEntryRowIndex) {
        StringBuilder entryErrorMsg = new StringBuilder();
        if (preAddEntryCheck(modifyData, changeEntry, entryErrorMsg, changeEntryRowIndex)) {
            DynamicObjectCollection objectCollection = modifyData.getDynamicObjectCollection(entityName);
            DynamicObject addNew = objectCollection.addNew();
            DataEntityPropertyCollection properties = addNew.getDynamicObjectType().getProperties();
            DataEntityPropertyCollection newEntryProperties = changeEntry.getDynamicObjectType().getProperties();
            for (IDataEntityProperty property : properties) {
                String proName = property.getName();
                if (StringUtils.equals("activeentity", proName)) {
                    Object bomQtyEntryObj = addNew.get(proName);
                    Object newQtyEntryObj = changeEntry.get(proName);
                    if (bomQtyEntryObj instanceof DynamicObjectCollection && newQtyEntryObj instanceof DynamicObjectCollection) {
                        ProgrameBatchUtils.addQtyEntry((DynamicObjectCollection) bomQtyEntryObj, (DynamicObjectCollection) newQtyEntryObj);
                    }
                } else if (newEntryProperties.containsKey(proName)) {
                    addNew.set(proName, changeEntry.get(proName));
                }
            }
            DynamicObject material = modifyData.getDynamicObject("material");
            // With no recipe material, 0L is stored in place of a unit reference.
            addNew.set("probaseunit", material == null ? 0L : material.get("baseunit"));
            // addNew has already grown the collection, so the size is the new row's 1-based
            // position.
            addNew.set("seq", objectCollection.size());
            return true;
        } else {
            entryError.append(entryErrorMsg);
            return false;
        }
    }

    /**
     * Refuses an added process whose number is already in the recipe. The message names the
     * existing row's 1-based position and the change row's index. A given parent number must
     * belong to an existing row whose isstage is false.
     */
    private boolean preAddEntryCheck(DynamicObject modifyData, DynamicObject changeEntry, StringBuilder entryError, int changeEntryRowIndex) {
        DynamicObjectCollection modifyEntry = modifyData.getDynamicObjectCollection(entityName);
        int processno = changeEntry.getInt("processno");
        int index = 1;
        Set<String> parentprocessnos = new HashSet<>(16);
        for (DynamicObject entry : modifyEntry) {
            int modifyProcessno = entry.getInt("processno");
            if (modifyProcessno == processno) {
                String errorMsg = String.format(ResManager.loadKDString("配方第%1$s行与第%2$s行工序号%3$s重复，请修改。",
                        "ProgrameBatchChange_21", "mmc-fmm-formplugin", new Object[]{}), String.valueOf(index), changeEntryRowIndex, processno);
                entryError.append(errorMsg);
                return false;
            }
            boolean isstage = entry.getBoolean("isstage");
            if (!isstage) {
                String nowProcessno = entry.getString("processno");
                // Only rows that are not stages can be parents, so only their numbers are
                // collected.
                parentprocessnos.add(nowProcessno);
            }
            index = index + 1;
        }
        String parentprocessno = changeEntry.getString("parentprocessno");
        if (StringUtils.isNotBlank(parentprocessno) && !parentprocessnos.contains(parentprocessno)) {
            String errorMsg = String.format(ResManager.loadKDString("上一级工序只能选择阶段等于否的工序，请修改。",
                    "ProgrameBatchChange_25", "mmc-fmm-formplugin", new Object[]{}));
            entryError.append(errorMsg);
            return false;
        }
        return true;
    }

    /**
     * Runs from doTesk's finally. It always publishes the totals and messages to the parent view.
     */
    public void setFinallyInfo() {
        this.setParentViewPageCache(this.successCount, this.errorCount, this.errorMsg.toString());
        // Progress is written only when every id has been counted as a success or an error, capped
        // at 100, and only if the user did not stop the run.
        int stepProgress = (this.successCount + this.errorCount) * 100 / this.programIds.length;
        if (stepProgress >= 100) {
            stepProgress = 100;
            IPageCache pageCache = this.progressView.getPageCache();
            if (!"1".equals(pageCache.get("opProgressStop"))) {
                pageCache.put("opProgressPro", String.valueOf(stepProgress));
            }
        }
    }

    /**
     * Builds one log entry for a recipe: status "A" for success and "B" for failure, plus the
     * message. Missing version, material or route references are stored as id 0 and an empty name.
     * Without a recipe only the id, number and name are filled.
     */
    private ProgrameLogEntry writeLogEntry(String changestatus, String entryError, DynamicObject modifyData) {
        ProgrameLogEntry proLogEntry = new ProgrameLogEntry();
        proLogEntry.setChangestatus(changestatus);
        proLogEntry.setExeresult(entryError);
        if (modifyData != null) {
            proLogEntry.setProgrameid(modifyData.getLong("id"));
            proLogEntry.setProgrameumber(modifyData.getString("number"));
            proLogEntry.setProgramename(modifyData.getString("name"));
            DynamicObject version = modifyData.getDynamicObject("version");
            if (version != null) {
                proLogEntry.setVersionid(version.getLong("id"));
                proLogEntry.setVersionname(version.getString("name"));
            } else {
                proLogEntry.setVersionid(0L);
                proLogEntry.setVersionname("");
            }
            DynamicObject material = modifyData.getDynamicObject("material");
            if (material != null) {
                proLogEntry.setMaterialid(material.getLong("id"));
                proLogEntry.setMatername(material.getString("name"));
                proLogEntry.setMaterialnumber(material.getString("number"));
            } else {
                proLogEntry.setMaterialid(0L);
                proLogEntry.setMatername("");
                proLogEntry.setMaterialnumber("");
            }
            DynamicObject proroute = modifyData.getDynamicObject("proroute");
            if (proroute != null) {
                proLogEntry.setProrouteid(proroute.getLong("id"));
                proLogEntry.setProroutename(proroute.getString("name"));
            } else {
                proLogEntry.setProrouteid(0L);
                proLogEntry.setProroutename("");
            }
        } else {
            proLogEntry.setProgrameid(0L);
            proLogEntry.setProgrameumber("");
            proLogEntry.setProgramename("");
        }
        return proLogEntry;
    }

    /**
     * Decides whether a change value counts as not supplied: null, a blank string, a reference
     * whose primary key is "0", or a numeric zero. Because of this, batch modifies cannot set a
     * field to blank or zero. Boolean false and other types count as supplied.
     */
    private Boolean changeValueIsNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return StringUtils.isBlank((String) value);
        }
        if (value instanceof DynamicObject) {
            return "0".equals(((DynamicObject) value).getPkValue().toString());
        }
        if (value instanceof Integer) {
            return (Integer) value == 0;
        }
        if (value instanceof Long) {
            return (Long) value == 0L;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0;
        }
        return false;
    }
}
