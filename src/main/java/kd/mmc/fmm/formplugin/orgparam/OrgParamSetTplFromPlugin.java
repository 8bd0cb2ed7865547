/*
 * Backs a parameter form whose field values are stored one per row in fmm_orgparamset, keyed by
 * organization, by the form's entity name (entityid) and by the field key (number), with every
 * value kept as a string. When the form is bound or its org field changes, reLoadParams resets all
 * fields to their defaults, then loads that org's rows and converts each string back to the
 * field's type. If there are no rows, it fills defaults instead. Before the saveparam operation,
 * beforeDoOperation requires at least one authorized org (mulorg) and checks permissions. After
 * it, afterDoOperation takes a distributed lock and saveData adds, updates and deletes rows for
 * every authorized org. When applyallorg is set, handleApplyAllOrg pushes the values to every
 * other production org. The mulorg selector only offers production orgs.
 */
package kd.mmc.fmm.formplugin.orgparam;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Registers itself as the F7 listener for the authorized-org field, so beforeF7Select can narrow
 * that selection list to production orgs.
 */
public class OrgParamSetTplFromPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Resource project key passed to ResManager.loadKDString for every message this plugin shows.
     */
    private static final String APPPARAM = "mmc-fmm-formplugin";
    /**
     * Entity holding one row per org, form and field; its id, number, value, org and mulorg
     * columns are read and written throughout.
     */
    private static final String ENTITY_PARAM = "fmm_orgparamset";
    private static final String KEY_ORG = "org";
    private static final String KEY_MUL_ORG = "mulorg";
    /**
     * Field key that setDefaultValue fills and that handleApplyAllOrg also uses as a stored
     * parameter number.
     */
    private static final String KEY_ROUTEREPLACEENTITY = "routereplaceentity";
    private static final String KEY_APPLYALLORG = "applyallorg";
    /**
     * Only this operation key triggers the permission checks in beforeDoOperation and the save in
     * afterDoOperation.
     */
    private static final String OP_SAVEPARAM = "saveparam";
    private static final String ENTITY_BOS_ORG = "bos_org";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The null check lets the plugin run on forms that have no mulorg control.
        MulBasedataEdit mulOrg = (MulBasedataEdit) this.getView().getControl(KEY_MUL_ORG);
        if (mulOrg != null) {
            mulOrg.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter formParam = (ListShowParameter) event.getFormShowParameter();
        // 开通生产组织配置的组织
        if (KEY_MUL_ORG.equals(fieldKey)) {
            // 不排除任何组织
            Set<Long> mulOrgPks = new HashSet<>(1);
            // 所有开通生产权限组织
            Set<Long> allOrgByViewId = getAllProductOrg(mulOrgPks);
            // Restricts the F7 list to the ids just queried; an org without fisproduce cannot be
            // picked as an authorized org.
            QFilter qFilter = new QFilter("id", "in", allOrgByViewId);
            formParam.getListFilterParameter()
                .getQFilters()
                .add(qFilter);
        }
    }

    /**
     * 属性变化
     *
     * @param e the e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty()
            .getName();
        ChangeData[] changeSet = e.getChangeSet();
        // An event with no change entries has nothing to compare, so it is ignored.
        if (changeSet.length <= 0) {
            return;
        }
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        // Choosing the org that is already set does not reload, so unsaved edits on the form are
        // kept.
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        if (KEY_ORG.equals(proName)) {
            // Switching org replaces every field with the new org's stored values, or with
            // defaults when it has none.
            reLoadParams(getDynamicObjectId(newValue));
        }
    }

    /**
     * 获取对象的内码
     *
     * @param value
     * @return
     */
    public Long getDynamicObjectId(Object value) {
        // Handles both forms the org value can take in the model: a loaded base data object or a
        // bare id.
        if (value instanceof DynamicObject) {
            return (Long) ((DynamicObject) value).getPkValue();
        } else if (value instanceof Long) {
            return (Long) value;
        } else {
            // Null or any other type yields 0, so callers then query and check permissions against
            // org id 0.
            return 0l;
        }
    }

    /**
     * 根据表格标识,而不是单据标识
     *
     * @return
     */
    public String getEntityNumber() {
        // The runtime entity name of this form, not a fixed constant; it becomes entityid on every
        // stored row, appears in the lock key, and selects the field metadata, so several forms
        // can share this plugin without mixing their parameters.
        return this.getModel()
            .getDataEntityType()
            .getName();
    }

    // 属性字段
    private String getSelectProperties() {
        // Builds the comma-separated property list given to BusinessDataServiceHelper.load. Any
        // column read or set later on a loaded row (number, value, org, mulorg, modifytime) must
        // be listed here.
        StringBuilder sql = new StringBuilder();
        // 主键
        sql.append("id");
        sql.append(",number"); // 参数表识
        sql.append(",name"); // 参数名称
        sql.append(",org"); // 组织
        sql.append(",value"); // 参数值
        sql.append(",entityid"); // 表格标识
        sql.append(",status"); // 数据状态
        sql.append(",creator"); // 创建人
        sql.append(",enable"); // 是否启用
        sql.append(",masterid"); // 版本id
        sql.append(",modifier"); // 修改人
        sql.append(",createtime"); // 创建时间
        sql.append(",modifytime"); // 修改时间
        sql.append(",mulorg"); // 授权组织
        return sql.toString();
    }

    /**
     * 重新加载产品参数
     *
     * @param orgId
     */
    private void reLoadParams(Long orgId) {
        // 初始化字段属性值
        initParams();
        // Loads every stored row for this org and form; each row's number is a field key of this
        // form.
        DynamicObject[] coll = getQueryParamDatas(orgId);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(getEntityNumber());
        // Maps field keys to property metadata, so each stored number can be matched to a field
        // and its type.
        Map<String, IDataEntityProperty> propMap = mainType.getAllFields();
        if (coll != null && coll.length > 0) {
            DynamicObject orgDO = null;
            for (DynamicObject param : coll) {
                String paramNumber = param.getString("number");
                String paramValue = param.getString("value");
                IDataEntityProperty prop = propMap.get(paramNumber);
                // Rows whose number no longer matches a field on the form are skipped rather than
                // failing.
                if (prop == null) {
                    continue;
                }
                // Converts the stored string back into the field's type, mirroring
                // getParamValueByModel. For example, "true" becomes true for a BooleanProp,
                // "12.50" becomes BigDecimal 12.50 for a DecimalProp, and "1001" becomes id 1001
                // for base data.
                if (prop instanceof BasedataProp) {
                    // 基础资料
                    this.getModel()
                        .setValue(paramNumber, getIdByString(prop, paramValue));
                } else if (prop instanceof BooleanProp) {
                    // 布尔
                    getModel().setValue(paramNumber, this.getBooleanByString(paramValue));
                } else if (prop instanceof QtyProp || prop instanceof DecimalProp) {
                    // 数量浮点
                    getModel().setValue(paramNumber, getDecimalByString(paramValue));
                } else if (prop instanceof IntegerProp) {
                    // 整型
                    getModel().setValue(paramNumber, this.getIntegerByString(paramValue));
                } else {
                    // 文本
                    getModel().setValue(paramNumber, paramValue);
                }
                // Every loaded row was filtered on the same org, so whichever row is kept last
                // gives the org for mulorg.
                orgDO = param.getDynamicObject(KEY_ORG);
                this.getView()
                    .updateView(paramNumber);
            }
            // With stored rows present, the authorized orgs are reset to just the org whose
            // parameters were loaded. Any earlier selection is dropped.
            if (orgDO != null) {
                Object value = this.getModel()
                    .getValue(KEY_MUL_ORG);
                MulBasedataDynamicObjectCollection mulOrgs = null;
                // If the model holds no collection, mulOrgs stays null and null is written back to
                // the field.
                if (value != null) {
                    // 将参数所属组织作为授权组织
                    mulOrgs = (MulBasedataDynamicObjectCollection) value;
                    mulOrgs.clear();
                    DynamicObject mulOrg = mulOrgs.addNew();
                    // Each multi-base-data entry holds the org under fbasedataid; getMulOrgPk
                    // reads the id back from the same key.
                    mulOrg.set("fbasedataid", orgDO);
                }
                this.getModel()
                    .setValue(KEY_MUL_ORG, mulOrgs);
                this.getView()
                    .updateView(KEY_MUL_ORG);
            }
        } else {
            // An org without stored rows gets defaults. initParams has already reset every other
            // field.
            setDefaultValue(orgId);
        }
    }

    /**
     * 根据组织设置默认值
     *
     * @param orgId
     */
    private void setDefaultValue(Long orgId) {
        // Loads the org so it can be placed into the authorized-org entry as a full object rather
        // than an id.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, ENTITY_BOS_ORG);
        Object value = this.getModel()
            .getValue(KEY_MUL_ORG);
        MulBasedataDynamicObjectCollection mulOrgs = null;
        if (value != null) {
            // 将当前组织作为授权组织默认值
            mulOrgs = (MulBasedataDynamicObjectCollection) value;
            mulOrgs.clear();
            DynamicObject mulOrg = mulOrgs.addNew();
            // Makes the current org the only authorized org by default; a null model value leaves
            // the field null, as in reLoadParams.
            mulOrg.set("fbasedataid", org);
        }
        this.getModel()
            .setValue(KEY_MUL_ORG, mulOrgs);
        ;
        // Fills the route replacement entity default by its id string rather than by numeric
        // primary key.
        this.getModel()
            .setItemValueByID(KEY_ROUTEREPLACEENTITY, "mpdm_routereplace");
        this.getView()
            .updateView(KEY_MUL_ORG);
        this.getView()
            .updateView(KEY_ROUTEREPLACEENTITY);
    }

    /**
     * 基础资料将字符串转为对应的mainid
     *
     * @param prop
     * @param paramValue
     * @return
     */
    private Object getIdByString(IDataEntityProperty prop, String paramValue) {
        // Base data pointing at bos_entityobject keeps its string value unparsed;
        // handleApplyAllOrg reads such an id with getString("id").
        String baseEntityId = ((BasedataProp) prop).getBaseEntityId();
        if (StringUtils.isNotEmpty(baseEntityId) && "bos_entityobject".equals(baseEntityId)) {
            return paramValue;
        }
        // Other base data ids are stored as decimal text. Empty gives 0, "1001" gives 1001L, and
        // non-numeric text throws NumberFormatException.
        return StringUtils.isEmpty(paramValue) ? 0 : Long.parseLong(paramValue);
    }

    /**
     * 根据字符串转为对应的boolean值
     *
     * @param paramValue
     * @return
     */
    private boolean getBooleanByString(String paramValue) {
        // Accepts "true" in any case, or "1"; anything else, including null or "false", yields
        // false. getParamValueByModel writes "true" or "false".
        return ("true".equalsIgnoreCase(paramValue) || "1".equals(paramValue));
    }

    /**
     * 根据字符串转为对应的数值
     *
     * @param paramValue
     * @return
     */
    private BigDecimal getDecimalByString(String paramValue) {
        // Empty text gives BigDecimal.ZERO. "12.50" keeps its scale of 2. Malformed text throws
        // NumberFormatException.
        return StringUtils.isEmpty(paramValue) ? BigDecimal.ZERO : new BigDecimal(paramValue);
    }

    /**
     * 根据字符转为对应的整数
     *
     * @param paramValue
     * @return
     */
    private int getIntegerByString(String paramValue) {
        // Empty text gives 0. Text outside int range or non-numeric text throws
        // NumberFormatException.
        return StringUtils.isEmpty(paramValue) ? 0 : Integer.parseInt(paramValue);
    }

    /**
     * 是否为多语言文本
     *
     * @param propName
     * @return
     */
    private boolean isMulLanguaueText(String propName) {
        // Compares the property name itself, case-insensitively, against "multilanguagetext".
        return "multilanguagetext".equalsIgnoreCase(propName);
    }

    /**
     * 初始化字段
     */
    private void initParams() {
        // A fresh object of this form's entity carries each property's default value, which is
        // copied into the model to clear values from the previous org.
        DynamicObject defObj = BusinessDataServiceHelper.newDynamicObject(getEntityNumber());
        DataEntityPropertyCollection properties = defObj.getDynamicObjectType()
            .getProperties();
        for (IDataEntityProperty prop : properties) {
            String proname = prop.getName();
            // Properties without a name cannot be set through the model by key.
            if (StringUtils.isEmpty(proname)) {
                continue;
            }
            // 多语言文本字段不处理
            if (isMulLanguaueText(proname)) {
                continue;
            }
            // Properties without a display name are skipped and keep their current model value.
            if (prop.getDisplayName() == null) {
                continue;
            }
            // 过滤分录字段
            if (prop instanceof EntryProp) {
                // Entry collections are not parameters and are left untouched.
                continue;
            }
            // 组织字段不重复设置
            if (KEY_ORG.equals(proname)) {
                // The org field was just chosen by the user or by afterCreateNewData; resetting it
                // would lose the org being loaded.
                continue;
            }
            this.getModel()
                .setValue(proname, defObj.get(proname));
            this.getView()
                .updateView(proname);
        }
    }

    /**
     * 查询产品参数数据
     *
     * @param orgId
     * @return
     */
    private DynamicObject[] getQueryParamDatas(Long orgId) {
        // Returns every matching row with the columns from getSelectProperties. An empty array
        // leads reLoadParams to setDefaultValue.
        return BusinessDataServiceHelper.load(ENTITY_PARAM, this.getSelectProperties(), new QFilter[] {getQFilter(orgId)});
    }

    // 按组织和表格标识过滤
    private QFilter getQFilter(Long orgId) {
        // Matches one org and this form only, so two forms using the same plugin never load each
        // other's rows.
        QFilter qf = new QFilter("org", "=", orgId);
        qf.and(new QFilter("entityid", "=", getEntityNumber()));
        return qf;
    }

    // ---初始化 ----->查询参数-----设置参数-----保存事件---------
    // ---创建新数据-----默认取当前组织------把组织信息反写到模型中------
    // ---触发点调用(绑定数据)-----设置当前组织为授权组织---
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the org field for a new form from the caller's orgparam custom parameter, or from
        // the login org when none is passed.
        Long orgPk = getCurrentDefaultOrg();
        this.getModel()
            .setValue(KEY_ORG, orgPk);
    }

    /**
     * 模型数据加载之后
     *
     * @param e the e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据组织重新加载数据
        Long orgId = getCurrentDefaultOrg();
        // Loads from getCurrentDefaultOrg rather than from the model's org field, so binding
        // always starts from the passed-in or login org.
        reLoadParams(orgId);

    }

    /**
     * 获取当前对应的组织
     *
     * @return
     */
    public Long getCurrentDefaultOrg() {
        Map<String, Object> customParams = this.getView()
            .getFormShowParameter()
            .getCustomParams();
        // 获取当前带过来的默认组织
        Object orgParam = customParams.get("orgparam");
        Long currentOrgId = 0l;
        if (orgParam != null) {
            currentOrgId = Long.parseLong(orgParam.toString());
        } else {
            RequestContext requestCtx = RequestContext.get();
            // Without a passed org, the current request's org is used.
            currentOrgId = requestCtx.getOrgId();
        }
        return currentOrgId;
    }

    /**
     * 操作事件
     *
     * @param e the e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // Other operations pass through unchecked.
        if (OP_SAVEPARAM.equalsIgnoreCase(operateKey)) {

            Long orgId = this.getDynamicObjectId(this.getModel()
                .getValue(KEY_ORG));
            Object mulOrg = this.getModel()
                .getValue(KEY_MUL_ORG);
            // 授权组织为空时取消操作并提示
            if ((mulOrg == null) || (mulOrg instanceof MulBasedataDynamicObjectCollection
                && ((MulBasedataDynamicObjectCollection) mulOrg).isEmpty())) {
                e.setCancel(true);
                this.getView()
                    .showTipNotification(ResManager.loadKDString("保存失败，组织为空。", "OrgParamSetTplFromPlugin_0", APPPARAM, new Object[0]));
                return;
            }
            // 权限校验,无权限时取消操作
            String perItemMsg = this.checkHasPermItem(orgId, "0=KX5+QVF5+R");
            if (!StringUtils.isEmpty(perItemMsg)) {
                e.setCancel(true);
                this.getView().showTipNotification(perItemMsg);
                return;
            }
            // 授权组织及应用到的全部组织同样需要权限
            HasPermOrgResult permOrgResult = getPermissionOrgs("0=KX5+QVF5+R");
            // Users with permission on all orgs skip the per-org check.
            if (!permOrgResult.hasAllOrgPerm()) {
                // Collects every org the save will write to. getMulOrgPk returns a new mutable
                // set, so it can be extended here.
                Set<Long> targetOrgs = getMulOrgPk();
                if (Boolean.TRUE.equals(this.getModel()
                    .getValue(KEY_APPLYALLORG))) {
                    // getAllProductOrg excludes orgs already in the set, so the union covers the
                    // authorized orgs plus every other production org. For example, authorized
                    // {1,2} and production {2,3,4} give targets {1,2,3,4}.
                    targetOrgs.addAll(getAllProductOrg(targetOrgs));
                }
                List<Long> permOrgIds = permOrgResult.getHasPermOrgs();
                // A null permitted list, or any target org outside it, cancels the save without a
                // message.
                if (permOrgIds == null || !permOrgIds.containsAll(targetOrgs)) {
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * 当前所属应用
     *
     * @return
     */
    public String getAppId() {
        // The app id from the show parameter; getPermissionOrgs converts it with BizAppServiceHelp
        // before asking for permissions.
        return this.getView()
            .getFormShowParameter()
            .getAppId();
    }

    /**
     * 获取指定权限项下的所有组织
     *
     * @return
     */
    private HasPermOrgResult getPermissionOrgs(String permissionId) {
        // Asks the permission service which orgs the current user may use for this permission item
        // on this app and form. Callers first test hasAllOrgPerm and only then read the explicit
        // org list.
        RequestContext requestContext = RequestContext.get();
        // 获取当前用户的Id
        long userID = requestContext.getCurrUserId();
        // 调用API获取所有对该功能操作权限所有组织的ID，返回结果为HasPermOrgResult，它对有无全部权限做出判断。
        return PermissionServiceHelper.getAllPermOrgs(userID, "15", BizAppServiceHelp.getAppIdByAppNumber(getAppId()), getEntityNumber(),
            permissionId);
    }

    /**
     * 校验权限项
     *
     * @param orgId
     * @param permissionId
     * @return
     */
    public String checkHasPermItem(Long orgId, String permissionId) {
        HasPermOrgResult hasPermOrgResult = getPermissionOrgs(permissionId);
        // Returns "" when the user has all-org permission or the org is in the permitted list.
        // Otherwise it returns a formatted message.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> perOrgIdList = hasPermOrgResult.getHasPermOrgs();
            if (!perOrgIdList.contains(orgId)) {
                // Loads only the name columns from cache to fill the %1$s and %2$s placeholders
                // with the org name and permission item name.
                DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "name");
                DynamicObject permItem = BusinessDataServiceHelper.loadSingleFromCache(permissionId, "perm_permitem", "name");

                return String.format(ResManager.loadKDString("无组织“%1$s”的“%2$s”权限。", "OrgParamSetTplFromPlugin_1", APPPARAM, new Object[0]),
                    org.getString("name"), permItem.getString("name"));
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * 操作事件
     *
     * @param e the e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if (OP_SAVEPARAM.equalsIgnoreCase(operateKey)) {
            // Reads the org and authorized orgs after the operation succeeded, so values are taken
            // from the model as validated in beforeDoOperation.
            Long orgId = this.getDynamicObjectId(this.getModel()
                .getValue(KEY_ORG));
            Set<Long> mulOrgPks = getMulOrgPk();
            String lockMsg = String.format(ResManager.loadKDString("%1$s参数设置", "OrgParamSetTplFromPlugin_2", APPPARAM, new Object[0]), getEntityNumber());
            // The lock key joins the org id and the form entity; for example, org 100 on form X
            // gives "100_paramSet_X", so saves for one org and form share a lock.
            String lockKey = orgId + "_paramSet_" + getEntityNumber();
            DLock lock = DLock.create(lockKey, lockMsg);
            lock.lock();
            try {
                // The success message is shown only if saveData returns without throwing.
                this.saveData(mulOrgPks);
                this.getView()
                    .showSuccessNotification(ResManager.loadKDString("保存成功。", "OrgParamSetTplFromPlugin_3", APPPARAM, new Object[0]));
            } finally {
                // Released in finally so a failing save does not leave the lock held.
                lock.unlock();
            }
        }
    };

    /**
     * 获取本地的多组织参数
     *
     * @param mulOrgPks
     */
    private Map<Long, Map<String, DynamicObject>> getSaveParamDatas(Set<Long> mulOrgPks) {
        // Groups existing rows as org id -> (parameter number -> row) for the target orgs of this
        // form.
        Map<Long, Map<String, DynamicObject>> dataMap = new HashMap<>(16);
        QFilter qf = new QFilter(KEY_ORG, "in", mulOrgPks);
        qf.and(new QFilter("entityid", "=", getEntityNumber()));
        DynamicObject[] datas = BusinessDataServiceHelper.load(ENTITY_PARAM, this.getSelectProperties(), new QFilter[] {qf});
        for (DynamicObject data : datas) {
            String number = data.getString("number");
            DynamicObject org = data.getDynamicObject(KEY_ORG);
            // Rows without an org cannot be attributed and are left out of the map.
            if (org != null) {
                long orgPk = org.getLong("id");
                // getOrDefault does not store the new map, so the put below is what records it. A
                // duplicate number for one org keeps only the last row loaded.
                Map<String, DynamicObject> paramMap = dataMap.getOrDefault(orgPk, new HashMap<>(2));
                paramMap.put(number, data);
                dataMap.put(orgPk, paramMap);
            }
        }
        return dataMap;
    }

    /**
     * 获取页面上containner的值
     *
     * @param fieldNumber
     * @return
     */
    private String getParamValueByModel(String fieldNumber) {
        // Turns the model value into the string form stored in the value column, the inverse of
        // the parsers used by reLoadParams.
        Object data = this.getModel()
            .getValue(fieldNumber);
        // Base data and ids become their primary key text; a DynamicObject with a null key yields
        // "".
        if ((data instanceof DynamicObject) || (data instanceof Long)) {
            return String.valueOf(getDynamicObjectPK(data));
        } else if (data instanceof Boolean) {
            return ((Boolean) data).booleanValue() ? "true" : "false";
        } else {
            // Null becomes "". Other values use toString; for example, BigDecimal 12.50 becomes
            // "12.50".
            return data == null ? "" : data.toString();
        }
    }

    /**
     * 获取对象的内码
     *
     * @param value
     * @return
     */
    public String getDynamicObjectPK(Object value) {
        // Returns the primary key as text, or "" for null keys and for any type other than
        // DynamicObject or Long.
        if (value instanceof DynamicObject) {
            Object pkValue = ((DynamicObject) value).getPkValue();
            // 基础资料
            if (pkValue != null) {
                return pkValue.toString();
            }
        } else if (value instanceof Long) {
            return value.toString();
        }
        return "";
    }

    /**
     * 保存数据-------模型格式:feildNumber-----fieldValue
     */
    public void saveData(Set<Long> mulOrgPks) {
        // Existing rows of every target org are loaded in one query before any change is made.
        Map<Long, Map<String, DynamicObject>> existsOrgParamMap = getSaveParamDatas(mulOrgPks);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(getEntityNumber());
        Map<String, IDataEntityProperty> propMap = mainType.getAllFields();
        List<DynamicObject> addParamList = new ArrayList<>(16);
        List<DynamicObject> editParamList = new ArrayList<>(16);
        // Stale parameter numbers are collected across all orgs and deleted in one call after the
        // loop.
        Set<String> removeParams = new HashSet<>(2);
        // 分别处理各组织参数
        for (Long orgPk : mulOrgPks) {
            // 同一个组织下面的参数标识
            Map<String, DynamicObject> existsParamMap = existsOrgParamMap.getOrDefault(orgPk, new HashMap<>(1));
            // 已经存在的参数标识值
            Set<String> paramPks = existsParamMap != null ? existsParamMap.keySet() : new HashSet<>();
            for (Map.Entry<String, IDataEntityProperty> propMaps : propMap.entrySet()) {
                IDataEntityProperty prop = propMaps.getValue();
                String paramNumber = propMaps.getKey();
                // The org and authorized-org fields describe where parameters go and are never
                // stored as parameters themselves.
                if (KEY_ORG.equals(prop.getName()) || KEY_MUL_ORG.equals(prop.getName())) {
                    continue;
                }
                // 只处理基础资料、布尔、数值、整型和文本字段
                if ((prop instanceof BasedataProp) || (prop instanceof BooleanProp) || (prop instanceof QtyProp) || (prop instanceof DecimalProp)
                    || (prop instanceof IntegerProp) || (prop instanceof TextProp)) {
                    String paramValue = getParamValueByModel(paramNumber);
                    DynamicObject editParam = existsParamMap.get(paramNumber);
                    DynamicObject addParam = null;
                    // No row for this org and number yet, so a new one is built from the current
                    // model value.
                    if (editParam == null) {
                        // 不存在就新增
                        addParam = buildParamObj(orgPk);
                        setParamDatas(addParam, paramValue, paramNumber, prop.getDisplayName()
                            .getLocaleValue());
                        // 需要新增的参数
                        addParamList.add(addParam);
                    } else {
                        // Marks this number as still backed by a field so it is not deleted.
                        paramPks.remove(paramNumber);
                        // 存在本地参数,并且数据变化,才添加到修改列表中
                        if (this.isDifferentValue(editParam, paramValue)) {
                            // 需要修改的参数
                            setParamDatas(editParam, paramValue, paramNumber, prop.getDisplayName()
                                .getLocaleValue());
                            editParamList.add(editParam);
                        }
                    }
                }
            }
            if (!paramPks.isEmpty()) {
                // 已存在但不再对应字段的参数需要删除
                removeParams.addAll(paramPks);
            }
        }
        // Order is add, then delete, then edit. Added numbers are field keys and never in
        // removeParams, so the delete cannot remove a row added just before.
        if (!addParamList.isEmpty()) {
            // 新增
            SaveServiceHelper.save(addParamList.toArray(new DynamicObject[addParamList.size()]), OperateOption.create());
        }
        if (!removeParams.isEmpty()) {
            // 删除多余未保存的参数
            QFilter qFilter = new QFilter(KEY_ORG, "in", mulOrgPks);
            qFilter.and(new QFilter("entityid", "=", getEntityNumber()));
            qFilter.and(new QFilter("number", "in", removeParams));
            DeleteServiceHelper.delete(ENTITY_PARAM, new QFilter[] {qFilter});
        }
        if (!editParamList.isEmpty()) {
            // 修改
            SaveServiceHelper.save(editParamList.toArray(new DynamicObject[editParamList.size()]), OperateOption.create());
        }

        // 应用到全部组织处理逻辑
        this.handleApplyAllOrg(mulOrgPks);
    }

    /**
     * 应用到全部组织
     *
     * @param mulOrgPks
     */
    private void handleApplyAllOrg(Set<Long> mulOrgPks) {
        Object applyAllOrgObj = this.getModel()
            .getValue(KEY_APPLYALLORG);
        // 是否应用到全部组织
        boolean applyAllOrg = false;
        // A missing or non-Boolean value counts as false.
        if (applyAllOrgObj instanceof Boolean) {
            applyAllOrg = ((Boolean) applyAllOrgObj).booleanValue();
        }
        if (!applyAllOrg) {
            // 不需要应用到全部组织 直接返回
            return;
        }
        // 获取授权组织以外的所有生产组织,已有参数的直接更新,没有参数的新建
        Set<Long> produceOrgs = getAllProductOrg(mulOrgPks);
        Object routeReplaceEntity = this.getModel()
            .getValue(KEY_ROUTEREPLACEENTITY);
        // Loads only the routereplaceentity and applyallorg rows of those orgs on this form. Orgs that already
        // have parameters get just these two values updated.
        QFilter qFilter = new QFilter("number", "=", KEY_ROUTEREPLACEENTITY).or("number", "=", KEY_APPLYALLORG);
        QFilter orgParamFilter = new QFilter(KEY_ORG, "in", produceOrgs).and(new QFilter("entityid", "=", getEntityNumber()));
        DynamicObject[] paramEntitys =
            BusinessDataServiceHelper.load(ENTITY_PARAM, this.getSelectProperties(), new QFilter[] {qFilter, orgParamFilter});
        for (DynamicObject param : paramEntitys) {
            String number = param.getString("number");
            if (KEY_ROUTEREPLACEENTITY.equals(number)) {
                // 未选择实体时赋值为“”
                String entity = routeReplaceEntity != null ? ((DynamicObject) routeReplaceEntity).getString("id") : "";
                param.set("value", entity);
                param.set("modifytime", new Date());
            }
            if (KEY_APPLYALLORG.equals(number)) {
                // Marks the other org as also applying to all orgs.
                param.set("value", "true");
            }
            // 处理完成后,把已存在参数的生产组织移除
            DynamicObject orgDO = param.getDynamicObject(KEY_ORG);
            if (orgDO != null) {
                // Orgs with at least one of these rows count as already configured. For example,
                // production {3,4} with a row only for org 3 leaves {4} for
                // buildAllProductOrgParms.
                produceOrgs.remove(orgDO.getLong("id"));
            }
        }
        // The load returns an array, so the null check only guards the length test; an empty
        // result saves nothing.
        if (paramEntitys != null && paramEntitys.length > 0) {
            SaveServiceHelper.save(paramEntitys, OperateOption.create());
        }
        // Remaining orgs had neither row and receive a full set of parameters built from the
        // current form values.
        if (!produceOrgs.isEmpty()) {
            // 剩下的就是存在生产权限,但是当前应用参数配置时没有配置的组织,直接组装后保存
            this.buildAllProductOrgParms(produceOrgs);
        }
    }

    /**
     * 针对新添加的产品组织参数,直接通过模板构定的方式,将产品参数直接构定出来
     *
     * @param produceOrgs
     */
    private void buildAllProductOrgParms(Set<Long> produceOrgs) {
        // Uses the same field map and type filter as saveData, so a newly configured org gets the
        // same parameter numbers as the authorized orgs.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(getEntityNumber());
        Map<String, IDataEntityProperty> propMap = mainType.getAllFields();
        List<DynamicObject> addParamList = new ArrayList<>(16);
        produceOrgs.stream()
            .forEach(orgPk -> {
                for (Map.Entry<String, IDataEntityProperty> propMaps : propMap.entrySet()) {
                    IDataEntityProperty prop = propMaps.getValue();
                    String paramNumber = propMaps.getKey();
                    if (KEY_ORG.equals(prop.getName()) || KEY_MUL_ORG.equals(prop.getName())) {
                        continue;
                    }
                    // 只处理基础资料、布尔、数值、整型和文本字段
                    if ((prop instanceof BasedataProp) || (prop instanceof BooleanProp) || (prop instanceof QtyProp)
                        || (prop instanceof DecimalProp) || (prop instanceof IntegerProp) || (prop instanceof TextProp)) {
                        // Every org receives the same value from the model; for example, 2 orgs
                        // with 5 qualifying fields yield 10 new rows.
                        String paramValue = getParamValueByModel(paramNumber);
                        DynamicObject addParam = buildParamObj(orgPk);
                        setParamDatas(addParam, paramValue, paramNumber, prop.getDisplayName()
                            .getLocaleValue());
                        // 需要新增的参数
                        addParamList.add(addParam);
                    }
                }
            });
        // All new rows for all orgs are written in one save call.
        if (!addParamList.isEmpty()) {
            // 进行新相关参数的保存
            SaveServiceHelper.save(addParamList.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }

    /**
     * 获取所有的生产组织,排除传入的组织
     *
     * @return
     */
    private Set<Long> getAllProductOrg(Set<Long> mulOrgPks) {
        Set<Long> produceOrgs = new HashSet<>(32);
        // Production orgs are bos_org rows with fisproduce set.
        QFilter orgQFilter = new QFilter("fisproduce", "=", true);
        // An empty exclusion set adds no clause, since a "not in" over an empty set is not needed
        // to get all production orgs.
        if (!mulOrgPks.isEmpty()) {
            orgQFilter.and(new QFilter("id", "not in", mulOrgPks));
        }
        // The class name serves as the query's algorithm key. Only ids are selected, ordered by
        // id.
        try (DataSet dataSets = QueryServiceHelper.queryDataSet(this.getClass()
            .getName(), ENTITY_BOS_ORG, "id", new QFilter[] {orgQFilter}, "id")) {
            while (dataSets.hasNext()) {
                Row row = dataSets.next();
                Long orgPk = row.getLong("id");
                produceOrgs.add(orgPk);
            }
        }
        return produceOrgs;
    }

    /**
     * 授权组织处理
     *
     * @param editParam
     * @param mulOrgs
     */
    private void checkDiffMulOrg(DynamicObject editParam, MulBasedataDynamicObjectCollection mulOrgs) {
        // Rebuilds the stored authorized-org collection to match mulOrgs in place. Entries for
        // orgs already present are reused, new ones are cloned, and absent ones are dropped; for
        // example, old {1,2} and new {2,3} keep entry 2, clone 3 and drop 1.
        DynamicObjectCollection oldMulOrgs = editParam.getDynamicObjectCollection(KEY_MUL_ORG);
        if (mulOrgs == null) {
            // A null source replaces the stored collection with an empty one.
            editParam.set(KEY_MUL_ORG, new MulBasedataDynamicObjectCollection());
        } else {
            int oldSize = oldMulOrgs.size();
            Map<Long, DynamicObject> oldMulOrgMap = new HashMap<>(4);
            for (int i = 0; i < oldSize; i++) {
                DynamicObject oldOrgDO = oldMulOrgs.get(i);
                DynamicObject oldFbaseData = oldOrgDO.getDynamicObject("fbasedataid");
                long oldOrgPk = oldFbaseData.getLong("id");
                oldMulOrgMap.put(oldOrgPk, oldOrgDO);
            }
            int size = mulOrgs.size();
            // Cleared only after the old entries are indexed by org id, so they can still be
            // re-added below.
            oldMulOrgs.clear();
            // 对比克隆
            CloneUtils cloneUtils = new CloneUtils(false, true);
            for (int i = 0; i < size; i++) {
                DynamicObject orgDO = mulOrgs.get(i);
                DynamicObject fbaseData = orgDO.getDynamicObject("fbasedataid");
                long orgPk = fbaseData.getLong("id");
                if (oldMulOrgMap.containsKey(orgPk)) {
                    oldMulOrgs.add(oldMulOrgMap.get(orgPk));
                } else {
                    // Orgs not stored before are cloned rather than shared, so the stored row does
                    // not hold the model's own entry object.
                    DynamicObject newOrgDO = (DynamicObject) cloneUtils.clone(orgDO);
                    oldMulOrgs.add(newOrgDO);
                }
            }
        }
    }

    /**
     * 获取回填到表格的多组织
     *
     * @return
     */
    private Set<Long> getMulOrgPk() {
        Set<Long> mulOrgPks = new HashSet<>(2);
        IDataModel model = this.getModel();
        Object mulOrgObj = model.getValue(KEY_MUL_ORG);
        // Any value other than a multi-base-data collection, including null, yields an empty set.
        if (mulOrgObj instanceof MulBasedataDynamicObjectCollection) {
            MulBasedataDynamicObjectCollection mulOrgs = (MulBasedataDynamicObjectCollection) mulOrgObj;
            for (int i = 0; i < mulOrgs.size(); i++) {
                DynamicObject orgData = mulOrgs.get(i);
                DynamicObject fbaseData = orgData.getDynamicObject("fbasedataid");
                // Reads the org id from fbasedataid, the same key reLoadParams and setDefaultValue
                // write. Duplicate orgs collapse in the set.
                long orgPk = fbaseData.getLong("id");
                mulOrgPks.add(orgPk);
            }
        }
        return mulOrgPks;
    }

    /**
     * 参数值是否变化
     *
     * @param data
     * @param value
     * @return
     */
    public boolean isDifferentValue(DynamicObject data, String value) {
        // Exact text comparison, so "1.0" and "1.00" count as different and the row is re-saved.
        String oldValue = data.getString("value");
        // 不相等的话去更新
        return !oldValue.equals(value);
    }

    /**
     * 设置参数对象
     *
     * @param data
     * @param value
     * @param paramNumber
     * @param paramName
     */
    public void setParamDatas(DynamicObject data, String value, String paramNumber, String paramName) {
        // Used for both new and existing rows, so number, display name and value are always
        // rewritten together with modifier and modifytime.
        data.set("number", paramNumber);
        // The name column gets the field's display name in the current locale.
        data.set("name", paramName);
        data.set("value", value);
        data.set("modifier", RequestContext.get()
            .getCurrUserId());
        data.set("modifytime", new Date());
    }

    /**
     * 创建对象
     *
     * @param orgId
     * @return
     */
    public DynamicObject buildParamObj(Long orgId) {
        // Creates an unsaved row for one org and this form. The caller must still call
        // setParamDatas to fill number, name and value before saving.
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(ENTITY_PARAM);
        data.set(KEY_ORG, orgId);
        // Fixed status and enable values given to every row this plugin creates.
        data.set("status", "C");
        data.set("enable", "1");
        data.set("entityid", getEntityNumber());
        data.set("creator", RequestContext.get()
            .getCurrUserId());
        data.set("createtime", new Date());
        return data;
    }

}
