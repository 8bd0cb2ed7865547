/*
 * Manages a second, business-project number alongside the formal project number on the project
 * initiation form. When the isbusiproj flag is on for a new record, a number is drawn from the
 * code rule and swapped into the number field. Both the formal and the business numbers are
 * remembered in the page cache under type-prefixed keys, so turning the flag off and on can
 * restore them. Conversion to a formal project is gated by a yes/no prompt that re-invokes the
 * operation once a cache flag is set. On close, a remembered business number that is no longer in
 * use is handed back to the code rule.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.util.EventObject;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 项目立项界面插件，商机项目和正式项目
 *
 */
public class BusinessProjectFormPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(BusinessProjectFormPlugin.class.getName());
    /**
     * Id passed to the code-rule cache to get the rule that generates business-project numbers;
     * both allocation and recycling look the rule up through it.
     */
    public final static String BUS_PROJ_CODERULE_ID = "3YVA=Q9RUZXL";
    public final static String OP_CONTOFORMALPROJ = "contoformalproj";
    /**
     * Page-cache key; when it holds NO_CONFIRM, the conversion operation runs without showing the
     * prompt.
     */
    public final static String NEED_CONFIRM = "Yes_No_Confirm";
    public final static String NO_CONFIRM = "NO";
    public final static String OP_SAVE = "save";
    public final static String OP_SUBMIT = "submit";
    /**
     * Suffix of the page-cache keys, prefixed with the project type, giving
     * businessmemory_busiproj_number and formalmemory_busiproj_number.
     */
    public final static String KEY_MEMORY_BUSIPROJ_NUMBER = "memory_busiproj_number";
    public final static String BUSINESS_PROJECTTYPE = "business";
    public final static String FORMAL_PROJECTTYPE = "formal";

    /**
     * Resource project name passed to ResManager.loadKDString for every localized message in this
     * class.
     */
    public final static String SYSTEM_TYPE = "mmc-fmm-formplugin";

    /*
     * 审核成功后，自动下推wbs
     */
    public final static String OP_AUDIT = "audit";

    /**
     * Only a record not yet stored in pmpd_project gets a business number on load, and only when
     * isbusiproj is true. The field lock is applied in every case.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (isNewAdd()) {
            Boolean isBusiProj = (Boolean) this.getModel().getValue("isbusiproj");
            if (isBusiProj) {
                fillBusiProjNumb();
            }
        }
        controlBusiProjView();
    }

    /**
     * Treats the record as new when there is no data entity or the primary key is null or zero. A
     * nonzero key with no stored pmpd_project row also counts as new.
     */
    private boolean isNewAdd() {
        DynamicObject entity = this.getModel().getDataEntity();
        if (entity != null) {
            Long pkValue = (Long) entity.getPkValue();
            if (pkValue != null && !(pkValue.longValue() == 0l)) {
                return !QueryServiceHelper.exists("pmpd_project", pkValue);
            }
        }
        return Boolean.TRUE;
    }

    private boolean dataChangedBeforeBusiProj;

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        if ("isbusiproj".equals(e.getProperty().getName())) {
            dataChangedBeforeBusiProj = this.getModel().getDataChanged();
        }
    }

    /**
     * Reacts only to isbusiproj. Turning it on fills a number only if busiprojnumb is blank, so an
     * existing one is kept. Turning it off clears busiprojnumb and restores the cached formal
     * number.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("isbusiproj".equals(name)) {
            Boolean isBusiProj = (Boolean) newValue;
            String busiprojnumb = (String) this.getModel().getValue("busiprojnumb");
            if (isBusiProj && StringUtils.isBlank(busiprojnumb)) {
                fillBusiProjNumb();
            } else if (!isBusiProj) {
                clearBusiProjNumb();
            }
            // Restores the dirty flag held before the toggle so the automatic number swap alone
            // does not mark the form as changed.
            this.getModel().setDataChanged(dataChangedBeforeBusiProj);
        }
    }

    /**
     * The first run of the conversion operation is cancelled and replaced by a prompt. After a Yes
     * answer, confirmCallBack stores NO_CONFIRM and re-invokes the operation, which then passes
     * through this check.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (operateKey.equals(OP_CONTOFORMALPROJ)) {
            String needConfirm = this.getPageCache().get(NEED_CONFIRM);
            if (!NO_CONFIRM.equals(needConfirm))
                confirmToFormalProject(args,operateKey);
            getPageCache().remove(NEED_CONFIRM);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Save and submit only refresh the isbusiproj lock, because after them the record may
        // exist in pmpd_project.
        if (!OP_SAVE.equals(operateKey) && !OP_SUBMIT.equals(operateKey)) {
            if (OP_CONTOFORMALPROJ.equals(operateKey)) {
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                if (operationResult.isSuccess())
                    this.getView().showSuccessNotification(ResManager.loadKDString("已转为正式项目，请注意项目号的变更。",
                            "BusinessProjectFormPlugin_0", SYSTEM_TYPE, new Object[0]));
            } else if (OP_AUDIT.equals(operateKey)) {
                // For audit, any non-blank result message is shown to the user as the text of a
                // failed WBS push.
                String message = afterDoOperationEventArgs.getOperationResult().getMessage();
                if (StringUtils.isNotBlank(message)) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("自动下推WBS失败“%s”。",
                                    "BusinessProjectFormPlugin_3", SYSTEM_TYPE, new Object[0]), message));
                }
            }
        } else {
            controlBusiProjView();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The callback id is the operation key set in confirmToFormalProject. A No answer leaves
        // the operation cancelled.
        if (OP_CONTOFORMALPROJ.equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                getPageCache().put(NEED_CONFIRM, NO_CONFIRM);
                this.getView().invokeOperation(OP_CONTOFORMALPROJ);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Releasing the page is the point where an unused business number is returned to the code
        // rule; a close cancelled at the unsaved-changes prompt keeps the page and its number.
        recycleBusiProjNumb();
    }

    private void confirmToFormalProject(BeforeDoOperationEventArgs args, String operateKey) {
        // The listener's callback id is the operation key, which confirmCallBack matches;
        // cancelling args stops this run so only the re-invoked run proceeds.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey, this);
        String confirmTip = ResManager.loadKDString("您是否转为正式项目？",
                "BusinessProjectFormPlugin_1", SYSTEM_TYPE, new Object[0]);
        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        args.setCancel(true);
    }

    /**
     * Sets number to whatever the page cache holds under the formal key, which fillBusiProjNumb
     * stored before overwriting it. Without such a key number was never overwritten and stays.
     */
    private void clearBusiProjNumb() {
        this.getModel().setValue("busiprojnumb", null);
        String formalProjectNumb = getMemoryProjNumber(FORMAL_PROJECTTYPE);
        if (formalProjectNumb != null) {
            this.getModel().setValue("number", formalProjectNumb);
        }
    }

    /**
     * Reuses a business number already remembered in the page cache rather than drawing a new one.
     * Example: the first activation draws N, caches N and the formal number F, and sets number to
     * N. Turning the flag off restores F. Turning it on again finds N cached and puts it back
     * without consuming another number.
     */
    private void fillBusiProjNumb() {
        if (containOldBusiProjNumb()) {
            continueOldBusiProjNumb();
        } else {
            // 写入商机项目编号，并且记录到页面缓存
            String busiProjNumb = getBusiProjNumb();
            // A blank result means the code rule was missing (getBusiProjNumb already reported
            // it), so no field is changed.
            if (StringUtils.isNotBlank(busiProjNumb)) {
                this.getModel().setValue("busiprojnumb", busiProjNumb);
                memoryProjNumber(BUSINESS_PROJECTTYPE, busiProjNumb);
                // 项目编号为正式项目的项目编号，因此也需要记录到页面缓存
                String formalProjectNumb = (String) this.getModel().getValue("number");
                // The formal number must be cached before number is overwritten, otherwise
                // clearBusiProjNumb would have nothing to restore.
                memoryProjNumber(FORMAL_PROJECTTYPE, formalProjectNumb);
                this.getModel().setValue("number", busiProjNumb);
            }
        }
        // 清除是否变更
        this.getModel().setDataChanged(dataChangedBeforeBusiProj);
    }

    /**
     * The page cache keeps these values for the life of the page, so they survive between property
     * changes and reach the close event.
     */
    private String getMemoryProjNumber(String projectType) {
        return this.getView().getPageCache().get(projectType + KEY_MEMORY_BUSIPROJ_NUMBER);
    }

    private void memoryProjNumber(String projectType, String projNumber) {
        this.getView().getPageCache().put(projectType + KEY_MEMORY_BUSIPROJ_NUMBER, projNumber);
    }

    private void clearProjNumber(String projectType) {
        this.getView().getPageCache().remove(projectType + KEY_MEMORY_BUSIPROJ_NUMBER);
    }

    /**
     * Re-caches the current number as the formal value, replacing the earlier one, then writes the
     * cached business number into both busiprojnumb and number.
     */
    private void continueOldBusiProjNumb() {
        // 记录缓存正式项目的项目号
        String formalProjectNumb = (String) this.getModel().getValue("number");
        memoryProjNumber(FORMAL_PROJECTTYPE, formalProjectNumb);
        // 保留商机项目号
        String busiProjNumber = getMemoryProjNumber(BUSINESS_PROJECTTYPE);
        this.getModel().setValue("busiprojnumb", busiProjNumber);
        this.getModel().setValue("number", busiProjNumber);
    }

    private boolean containOldBusiProjNumb() {
        Boolean result = Boolean.FALSE;
        String oldValue = getMemoryProjNumber(BUSINESS_PROJECTTYPE);
        if (StringUtils.isNotBlank(oldValue)) {
            result = Boolean.TRUE;
        }
        return result;
    }

    /**
     * Returns an empty string after showing an error and logging when no code rule is found.
     * Otherwise it asks the code-rule service for the next number, based on the current data
     * entity.
     */
    private String getBusiProjNumb() {
        String resultNumber = "";
        DynamicObject curEntityObj = this.getModel().getDataEntity();
        CodeRuleInfo codeRule = getBusProjCodeRuleInfo();
        if (codeRule != null) {
            // 获取项目号
            resultNumber = CodeRuleServiceHelper.getNumber(codeRule, curEntityObj);
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("无商机项目编码规则，请联系管理员。",
                            "BusinessProjectFormPlugin_2", SYSTEM_TYPE, new Object[0]));
            logger.info("BusinessProjectFormPlugin#fillBusiProjNumb  缺失商机项目编码规则");
        }
        return resultNumber;
    }

    /**
     * The rule is fetched on every call rather than kept in a field; a null return is the
     * missing-rule case that both callers check.
     */
    private CodeRuleInfo getBusProjCodeRuleInfo() {
        return CodeRuleCache.reloadCodeRuleById(BUS_PROJ_CODERULE_ID);
    }

    /**
     * Picks the recycling path from the same stored-or-not test as isNewAdd.
     */
    private void recycleBusiProjNumb() {
        DynamicObject entity = this.getModel().getDataEntity();
        if (!isNewAdd()) {
            // 已保存单据
            Long id = (Long) entity.getLong("id");
            recycleSavedBusiProjNumb(id);
        } else {
            // 未保存单据
            recycleHasNotSaveBusiProjNumb(entity);
        }
    }

    /**
     * Reads busiprojnumb from the stored record, not from the form. The number is recycled only
     * when this page remembered a business number and the saved record has none. The cache entry
     * is then removed and the record saved again.
     */
    private void recycleSavedBusiProjNumb(Long id) {
        DynamicObject curProject = BusinessDataServiceHelper.loadSingle(id, "pmpd_project");
        String busiProjNumb = curProject.getString("busiprojnumb");
        String busiProjNumbOld = getMemoryProjNumber(BUSINESS_PROJECTTYPE);
        // 原商机项目号存在且当前界面商机项目号为空，需要回收原商机项目号
        if (StringUtils.isNotBlank(busiProjNumbOld) && StringUtils.isBlank(busiProjNumb)) {
            recycleBusiProjNumb(curProject, busiProjNumbOld);
            clearProjNumber(BUSINESS_PROJECTTYPE);
            SaveServiceHelper.save(new DynamicObject[] { curProject });
        }
    }

    /**
     * For an unsaved record, any remembered business number is recycled whenever it is present.
     */
    private void recycleHasNotSaveBusiProjNumb(DynamicObject entity) {
        String busiprojnumbOld = getMemoryProjNumber(BUSINESS_PROJECTTYPE);
        if (StringUtils.isNotBlank(busiprojnumbOld)) {
            recycleBusiProjNumb(entity, busiprojnumbOld);
        }
    }

    /**
     * Does nothing when the code rule cannot be loaded. Otherwise the number goes back to the rule
     * through a new CodeRuleServiceImp.
     */
    private void recycleBusiProjNumb(DynamicObject obj, String busiProjNumbOld) {
        CodeRuleInfo busProjCodeRuleInfo = getBusProjCodeRuleInfo();
        if (busProjCodeRuleInfo != null) {
            CodeRuleServiceImp codeRuleServiceImp = new CodeRuleServiceImp();
            codeRuleServiceImp.recycleNumber(busProjCodeRuleInfo, obj, busiProjNumbOld);
        }
    }

    /**
     * 单据保存后，控制商机项目字段是否可编辑
     */
    private void controlBusiProjView() {
        Long id = getCurEntityId();
        // A zero id means there is no saved record, so the enabled state of isbusiproj is left as
        // it is.
        if (!(id.longValue() == 0l)) {
            DynamicObject projectObjSave = QueryServiceHelper.queryOne("pmpd_project", "isbusiproj",
                    new QFilter[] { new QFilter("id", "=", id) });
            // The flag is locked once the stored record is a business project. A stored
            // non-business project, or no row found, keeps it editable.
            if (projectObjSave != null && projectObjSave.getBoolean("isbusiproj")) {
                enableBusiProjView(Boolean.FALSE);
            } else {
                enableBusiProjView(Boolean.TRUE);
            }
        }
    }

    private void enableBusiProjView(Boolean boolen) {
        this.getView().setEnable(boolen, new String[] { "isbusiproj" });
    }

    /**
     * Turns a missing entity, a null id or a zero id into 0L, so callers test a single value.
     */
    private Long getCurEntityId() {
        DynamicObject entity = this.getModel().getDataEntity();
        if (entity != null) {
            Long projectId = entity.getLong("id");
            if (projectId != null && !(projectId.longValue() == 0l)) {
                return projectId;
            }
        }
        return 0L;
    }
}
