/*
 * Drives the criteria form for batch-modifying product formulas. It blocks opening without a
 * batch-modify permission, builds two field lists from the container layout of form
 * fmm_batchprogramerange, and lets the user tick the fields to change and narrow the formulas by
 * from/to ranges within one production organization. Opening runs preOpenForm, then
 * afterCreateNewData builds the rows, then afterBindData sets which checkboxes start ticked or
 * locked. entryfiledlist holds rows for the entryentity and activeentity containers in unsuffixed
 * columns filedname, filednumber and isupdate, while groupentityfiledlist holds rows for
 * groupentity and stageentity in the same columns suffixed "1", which is why most helpers take a
 * suffix. The query toolbar item gathers the organization, effective date, matching formula ids
 * and ticked field numbers and opens fmm_batchprogramerange in a new tab with them.
 */
package kd.mmc.fmm.formplugin.programe.batchmodify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.fmm.business.programe.batch.ProgrameBatchBusiness;
import kd.mmc.fmm.common.util.FormMetaDataUtil;
import kd.mmc.fmm.common.util.ORGAndPermissionUtils;

/**
 * 批量修改-编辑界面
 */
public class ProgrameBatchEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Form whose container layout supplies the field-list rows and which clickQuery opens with the
     * collected parameters.
     */
    private static final String FMM_BATCHPROGRAMERANGE = "fmm_batchprogramerange";

    private static final String TABPAGE_ENTRY = "tabpage_entry";

    private static final String TABPAGE_GROUPENTITY = "tabpage_groupentity";

    /**
     * Entry with one row per selectable field of the entryentity and activeentity containers; its
     * columns carry no suffix.
     */
    private static final String ENTRYFILEDLIST = "entryfiledlist";

    /**
     * Entry with one row per selectable field of the groupentity and stageentity containers; its
     * columns carry the suffix "1".
     */
    private static final String GROUPENTITYFILEDLIST = "groupentityfiledlist";

    /**
     * Production organization field; every range picker and the final query are limited to
     * formulas whose createorg equals it.
     */
    private static final String ORGCHANGE = "orgchange";

    /**
     * Field numbers whose isupdate checkbox setEnableField ticks in entryfiledlist after binding;
     * every other row there is written as unticked.
     */
    private static final String[] entryentityUpdateModifyModifyFields ={"processno","prostatge","isstage","parentprocessno","proctrlstrategy"};

    /**
     * Field numbers whose isupdate checkbox is locked in entryfiledlist, because initEnableField
     * is called with enable false; every other row there is made editable.
     */
    private static final String[] entryentityAddModifyEnableFields={"prostatge","prostatgedesc"};

    /**
     * Rows that may only be ticked while isstage is ticked; clearing isstage locks and unticks
     * them.
     */
    private static final String[] subentityModifyFields = {"activenum","basicqty","activeformula","activereportformula","resouce"};

    private static final Log logger = LogFactory.getLog(ProgrameBatchEditPlugin.class);

    /**
     * Control keys never offered as rows in entryfiledlist, applied to both the entryentity and
     * activeentity containers; controls hidden in the layout are skipped as well.
     */
    private static final String[] entryentityUnVisiableFields ={"changetype","activename","probaseunit","activeunit","prostatgedesc"};

    /**
     * Same exclusion list for groupentityfiledlist, applied to both the groupentity and
     * stageentity containers.
     */
    private static final String[] groupentityUnVisiableFields ={"groupchangetype","entryprono","prodstageassign","prodstage","groupstatgedesc",
            "entrymaterialname","entrydesc","entrymodel","entryunit","entryvaliddate","entryinvaliddate",
            "entrylocation","reppriority","bomentryid","sourceid","isstagefix","assignstagenumerator",
            "assginstagedenominator","assignedstagenumerator","assginedstagedenominator","assginstagefixscrap",
            "assginedstagefixscrap","stagefixscrap","stagescraprate"
            ,"stagesourceid","stagetype","stage","entryisjumplevel","entryoutorg","entryoutwarehouse",
            "entryoutlocation","entryversion"};

    /**
     * Field numbers whose isupdate1 checkbox is locked in groupentityfiledlist; every other row
     * there is made editable.
     */
    private static final String[] groupentityModifyEnableFields = {"entrymaterial","entryversion","entryauxproperty","investproduct",
            "entryoutorg","entryoutwarehouse","entryoutlocation"};

    /**
     * Field numbers ticked by default in groupentityfiledlist; both are also in the locked list,
     * so unless the stageentity pass in setEnableField resets them they start ticked and cannot be
     * cleared by the user.
     */
    private static final String[] groupentityModifyIsUpdateFields= {"entrymaterial","entryauxproperty"};


    /**
     * Refuses to open the form unless the current user holds the permission item numbered QXX0369
     * on fmm_programe in app fmm. An empty id from getPermissionID, meaning no such item was
     * found, counts as no permission and skips checkPermission; cancelling with a message stops
     * the form from opening at all.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        RequestContext curUserID = RequestContext.getOrCreate();
        long currUserId = curUserID.getCurrUserId();
        String permIDStr = getPermissionID("QXX0369");
        // 校验批量修改权限
        boolean permFlag;
        if(StringUtils.isEmpty(permIDStr)){
            permFlag = false;
        }else {
            permFlag =
                    PermissionServiceHelper.checkPermission(currUserId, "fmm", "fmm_programe", permIDStr);
            logger.info(String.format("是否有fmm下fmm_programe的批量修改权限（QXX0369）：%s;",permFlag));
        }
        if(!permFlag){
            e.setCancelMessage(ResManager.loadKDString("无产品配方维护->批量修改权限。", "ProgrameBatchEditPlugin_1",
                    "mmc-fmm-formplugin", new Object[0]));
            e.setCancel(true);
        }

    }

    /**
     * The organization is set before the rows are built, and both happen only for new data, so the
     * rows exist by the time afterBindData applies the default ticks and locks.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initChangeOrg();
        bindFiledList();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        setEnableField();
    }

    /**
     * Defaults the production organization to the one ORGAndPermissionUtils picks from the user's
     * current org and the QXX0369 permission item on fmm_programe, with "04" passed as it stands;
     * the result, possibly null, goes straight into orgchange.
     */
    private void initChangeOrg() {

        RequestContext curUserID = RequestContext.getOrCreate();
        long orgId = curUserID.getOrgId();
        // The user id is held as a string and parsed here, so a non-numeric id would throw
        // NumberFormatException.
        Long userId = Long.parseLong(curUserID.getUserId());
        String permIDStr = getPermissionID("QXX0369");
        logger.info(String.format("获取fmm下fmm_programe的批量修改权限项（QXX0369）ID：%s;",permIDStr));
        Long orgByUserOrg = ORGAndPermissionUtils.getOrgByUserOrg(userId, orgId, "fmm_programe", "fmm", permIDStr, "04");
        getModel().setValue(ORGCHANGE,orgByUserOrg);
    }

    /**
     * Sets the starting state of each field list in three passes: lock the rows in the lock list,
     * tick the default rows, then untick and lock every row whose field belongs to the child
     * container. The child pass runs last, so it wins over the default ticks for child rows;
     * afterwards child rows change only by following their container row. Example: in
     * entryfiledlist a prostatge row ends up both ticked and locked, while activeentity field rows
     * end up false and locked.
     */
    private void setEnableField(){
        List<ControlAp<?>> activeEntityPages = FormMetaDataUtil.getContainerAps(FMM_BATCHPROGRAMERANGE, "activeentity");
        String entityName = "";
        entityName = "entryfiledlist";
        initEnableField(entityName,entryentityAddModifyEnableFields,"",false);
        setIsUpdate(entryentityUpdateModifyModifyFields,entityName,"");
        Set<String> activeEntityKeys = getControlKeys(activeEntityPages);
        synFields(ENTRYFILEDLIST,activeEntityKeys,false,"",false);
        getView().updateView(entityName);

        entityName = "groupentityfiledlist";
        List<ControlAp<?>> stageEntityPages = FormMetaDataUtil.getContainerAps(FMM_BATCHPROGRAMERANGE, "stageentity");
        initEnableField(entityName,groupentityModifyEnableFields,"1",false);
        setIsUpdate(groupentityModifyIsUpdateFields,entityName,"1");
        Set<String> stageEntityKeys = getControlKeys(stageEntityPages);
        synFields(GROUPENTITYFILEDLIST,stageEntityKeys,false,"1",false);
        getView().updateView(entityName);

    }

    /**
     * Writes isupdate on every row, true when the row's field number is in the list and false
     * otherwise, so earlier ticks are overwritten; rows with no field number end up false.
     */
    private void setIsUpdate(String[] isUpdateFields,String entityName,String suffix){
        DynamicObjectCollection entryfiledlist = getModel().getEntryEntity(entityName);
        Set<String> mustInput = Arrays.stream(isUpdateFields).collect(Collectors.toSet());
        for (int i = 0; i < entryfiledlist.size(); i++) {
            DynamicObject entryfiledlistRow = entryfiledlist.get(i);
            String filednumber = entryfiledlistRow.getString("filednumber"+suffix);
            if (mustInput.contains(filednumber)){
                getModel().setValue("isupdate"+suffix,true,i);
            }else {
                getModel().setValue("isupdate"+suffix,false,i);
            }

        }
    }

    /**
     * Handles two kinds of change: a new selection in the from-field of a range, which adjusts the
     * matching to-field through handleFilter, and a tick on a field-list row, which updates
     * related rows. Changes to changetypegroup are ignored here, and an event without change data
     * is dropped.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if(changeSet == null || changeSet.length == 0){
            return;
        }
        // Only the first change drives the checkbox branches, while each range branch walks every
        // change in the set.
        ChangeData changeData = changeSet[0];
        if (!"changetypegroup".equals(name)){
            if("programfrom".equals(name)){
                for(ChangeData data :changeSet){
                    handleFilter(data,"programfrom","programto");
                }
            }else if("promaterialfrom".equals(name)){
                for(ChangeData data :changeSet){
                    handleFilter(data,"promaterialfrom","promaterialto");
                }
            }else if("proroutefrom".equals(name)){
                for(ChangeData data :changeSet){
                    handleFilter(data,"proroutefrom","prorouteto");
                }
            }else if("entrymaterialfrom".equals(name)){
                for(ChangeData data :changeSet){
                    handleFilter(data,"entrymaterialfrom","entrymaterialto");
                }
            }else if("prostatgefrom".equals(name)){
                for(ChangeData data :changeSet){
                    handleFilter(data,"prostatgefrom","prostatgeto");
                }
            }else if ("isupdate".equals(name)){
                setOtherFieldIsUpdate(changeData, "");
            }else if ("isupdate1".equals(name)){
                setOtherFieldIsUpdate(changeData, "1");
            }
        }
    }

    /**
     * Builds rows in display order: entryentity fields, one row standing for the activeentity
     * container, then activeentity fields; the same shape follows in groupentityfiledlist for
     * groupentity, stageentity and its fields. Example: with 8 usable entryentity controls, rows 0
     * to 7 hold them, row 8 gets filednumber activeentity, and activeentity fields start at row 9.
     * Every row starts unticked.
     */
    private void bindFiledList(){
        List<ControlAp<?>> entryPages = FormMetaDataUtil.getContainerAps(FMM_BATCHPROGRAMERANGE, "entryentity");
        List<ControlAp<?>> activeEntityPages = FormMetaDataUtil.getContainerAps(FMM_BATCHPROGRAMERANGE, "activeentity");
        List<ControlAp<?>> groupEntryPages = FormMetaDataUtil.getContainerAps(FMM_BATCHPROGRAMERANGE, "groupentity");
        List<ControlAp<?>> stageEntityPages = FormMetaDataUtil.getContainerAps(FMM_BATCHPROGRAMERANGE, "stageentity");
        //产品配方信息为单据体根节点
        addEntryRow(entryPages,"entryfiledlist","",entryentityUnVisiableFields);
        //添加工序活动为子节点，不显示工序活动条目列表，故此处在该明细单据体下只创建一行数据作为工序活动节点
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryfiledlist");
        if (entryEntity != null){
            // The size taken before appending is the index the appended container row receives.
            int  row  = entryEntity.size();
            getModel().createNewEntryRow("entryfiledlist");
            setFieldListValue(ResManager.loadKDString("工序活动明细", "ProgrameBatchChange_38", "mmc-fmm-formplugin", new Object[0]),"activeentity",row,false,"");
        }
        //添加工序活动下的字段
        addEntryRow(activeEntityPages,"entryfiledlist","",entryentityUnVisiableFields);
        //添加阶梯表头
        addEntryRow(groupEntryPages,"groupentityfiledlist","1",groupentityUnVisiableFields);
        //添加阶梯子节点
        DynamicObjectCollection groupEntry = getModel().getEntryEntity("groupentityfiledlist");
        if(groupEntry != null){
            int row = groupEntry.size();
            getModel().createNewEntryRow("groupentityfiledlist");
            setFieldListValue(ResManager.loadKDString("阶梯信息", "ProgrameBatchChange_39", "mmc-fmm-formplugin", new Object[0]),"stageentity",row,false,"1");
        }
        addEntryRow(stageEntityPages,"groupentityfiledlist","1",groupentityUnVisiableFields);
    }

    /**
     * For each row whose field number is in the key set, writes the given tick and makes the
     * checkbox editable or locked; other rows are untouched. Callers pass the parent row's new
     * value so children follow the parent, and pass enable false to stop children being changed
     * one by one.
     */
    private void synFields(String entityName, Set<String> activeEntityKeys,
        boolean isUpdate,String suffix,boolean enable) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityName);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            String filednumber = entry.getString("filednumber"+suffix);
            if (activeEntityKeys.contains(filednumber)) {
                getModel().setValue("isupdate"+suffix,isUpdate, i);
                getView().setEnable(enable,i,new String[] {"isupdate"+suffix});
            }
        }
    }

    /**
     * Collects control keys from a container layout; a null list yields an empty set, so callers
     * then match no rows.
     */
    private Set<String> getControlKeys(List<ControlAp<?>> controlAps){
        if (controlAps == null){
            return new HashSet<>();
        }
        Set<String> keys = new HashSet<>(controlAps.size());
        for (ControlAp<?> controlAp : controlAps) {
            String key = controlAp.getKey();
            keys.add(key);
        }
        return keys;
    }

    /**
     * Appends one row per container control, skipping keys in the exclusion list and controls
     * hidden in the layout; nothing is added when the control list or the entry is null. The row
     * counter advances only when a row is created, so it always equals the index of the row just
     * appended.
     */
    private void addEntryRow(List<ControlAp<?>> controls, String entryName,String suffix,String [] unVisiableFields) {
        IDataModel model = getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);
        if (controls != null && entryEntity != null) {
            int row  = entryEntity.size();
            for (ControlAp<?> controlAp : controls) {
                String key = controlAp.getKey();
                Set<String> unVisiablesSet = Arrays.stream(unVisiableFields).collect(Collectors.toSet());
                if (!unVisiablesSet.contains(key) && !controlAp.isHidden()) {
                    model.createNewEntryRow(entryName);
                    setFieldListValue(controlAp.getName().getLocaleValue(), key, row,false,suffix);
                    row++;
                }
            }
        }
    }

    /**
     * Writes one row's display name, field number and tick; every caller passes false, so new rows
     * start unticked.
     */
    private void setFieldListValue(String filedname, String filednumber, int row,boolean isModify,String suffix) {
        getModel().setValue("filedname"+suffix, filedname, row);
        getModel().setValue("filednumber"+suffix,filednumber, row);
        getModel().setValue("isupdate"+suffix,isModify,row);
    }

    /**
     * The orgchange control is used without a null check, so it must exist on the form, while each
     * range field is hooked only when its control is present. Hooking tbmain lets itemClick
     * receive the query item.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgChangeEdit = this.getView().getControl("orgchange");
        orgChangeEdit.addBeforeF7SelectListener(this);

        BasedataEdit programfrom = this.getView().getControl("programfrom");
        if(programfrom != null){
            programfrom.addBeforeF7SelectListener(this);
        }
        BasedataEdit programto = this.getView().getControl("programto");
        if(programto != null){
            programto.addBeforeF7SelectListener(this);
        }
        BasedataEdit promaterialfrom = this.getView().getControl("promaterialfrom");
        if(promaterialfrom != null){
            promaterialfrom.addBeforeF7SelectListener(this);
        }
        BasedataEdit promaterialto = this.getView().getControl("promaterialto");
        if(promaterialto != null){
            promaterialto.addBeforeF7SelectListener(this);
        }
        BasedataEdit proroutefrom = this.getView().getControl("proroutefrom");
        if(proroutefrom != null){
            proroutefrom.addBeforeF7SelectListener(this);
        }
        BasedataEdit prorouteto = this.getView().getControl("prorouteto");
        if(prorouteto != null){
            prorouteto.addBeforeF7SelectListener(this);
        }
        BasedataEdit entrymaterialfrom = this.getView().getControl("entrymaterialfrom");
        if(entrymaterialfrom != null){
            entrymaterialfrom.addBeforeF7SelectListener(this);
        }
        BasedataEdit entrymaterialto = this.getView().getControl("entrymaterialto");
        if(entrymaterialto != null){
            entrymaterialto.addBeforeF7SelectListener(this);
        }
        BasedataEdit prostatgefrom = this.getView().getControl("prostatgefrom");
        if(prostatgefrom != null){
            prostatgefrom.addBeforeF7SelectListener(this);
        }
        BasedataEdit prostatgeto = this.getView().getControl("prostatgeto");
        if(prostatgeto != null){
            prostatgeto.addBeforeF7SelectListener(this);
        }

        this.addItemClickListeners("tbmain");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String eventName = e.getProperty().getName();
        switch (eventName){
            // Lists only organizations where the user holds the permission item numbered
            // BATCHMFTBOMMODIFY on fmm_programe, with "04" passed as it stands; this is a
            // different item from QXX0369, which gates opening and picks the default organization.
            case "orgchange":{
                ListShowParameter orgShowParam = (ListShowParameter)e.getFormShowParameter();
                RequestContext curUserID = RequestContext.getOrCreate();
                Long userId = Long.parseLong(curUserID.getUserId());
                String permIDStr = getPermissionID("BATCHMFTBOMMODIFY");
                List<Long> orgList = ORGAndPermissionUtils.getAllOrgByPermission(userId, "fmm", "fmm_programe", permIDStr, "04");
                orgShowParam.getListFilterParameter().setFilter(new QFilter("id","in",orgList));
                break;
            }
            default:
                // Range pickers need the organization first; without it the picker is cancelled
                // with a tip. Otherwise a createorg filter for the chosen organization is added to
                // the list's existing filters, and the custom parameter isprogramebatch is set to
                // "true".
                if(
                eventName.equals("programfrom")||
                eventName.equals("programto")||
                eventName.equals("promaterialfrom")||
                eventName.equals("promaterialto")||
                eventName.equals("proroutefrom")||
                eventName.equals("prorouteto")||
                eventName.equals("entrymaterialfrom")||
                eventName.equals("entrymaterialto")||
                eventName.equals("prostatgefrom")||
                eventName.equals("prostatgeto")){
                    DynamicObject orgchange = (DynamicObject)getModel().getValue(ORGCHANGE);
                    if (orgchange == null){
                        getView().showTipNotification(ResManager.loadKDString("请先填写【生产组织】。", "ProgrameBatchEditPlugin_0", "mmc-fmm-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    Object changeOrg = orgchange.getPkValue();
                    ListShowParameter programShowParam = (ListShowParameter)e.getFormShowParameter();
                    Map<String, Object> customParams = programShowParam.getCustomParams();
                    customParams.put("isprogramebatch","true");
                    QFilter qFilter = new QFilter("createorg" , "=" ,changeOrg);
                    programShowParam.getListFilterParameter().getQFilters().add(qFilter);
                }
        }

    }

    /**
     * Only the query item is handled here; other toolbar items reach only the base class.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if("query".equals(itemKey)){
            clickQuery();
        }
    }

    /**
     * Gathers everything the range form needs and opens it; nothing opens without an organization.
     * The effective date falls back to the current time when the field holds no Date. Either field
     * set may be null when its entry has no rows, so the receiving form must accept null as well
     * as an empty set.
     */
    private void clickQuery() {
        IDataModel model = getModel();
        Object changeOrgObj = model.getValue(ORGCHANGE);
        Long changeOrg = 0L;
        if (changeOrgObj == null){
            getView().showTipNotification(ResManager.loadKDString("请先填写【生产组织】。", "ProgrameBatchEditPlugin_0", "mmc-fmm-formplugin", new Object[0]));
            return;
        }else{
            // The organization key is cast straight to Long, so a key of another type would throw
            // ClassCastException.
            changeOrg = (Long)((DynamicObject)changeOrgObj).getPkValue();
        }
        Object effectObj = model.getValue("effectivedate");
        Date effectiveDate = new Date();
        if (effectObj instanceof Date){
            effectiveDate = (Date)effectObj;
        }

        List<Long> modifyIds = queryModifyList();
        //获取修改项字段
        Set<String> entryModifyFileds =getEntryModifyFields(ENTRYFILEDLIST,"");
        Set<String> groupModifyFileds =getEntryModifyFields(GROUPENTITYFILEDLIST,"1");

        //子页面修改界面参数准备
        Map<String, Object> paramMap = new HashMap<>(4);
        // changetypegroup is passed as the raw string from the model, null when unset.
        String changetype = (String)getModel().getValue("changetypegroup");
        paramMap.put("changetype", changetype);
        paramMap.put("entryModifyFileds", entryModifyFileds);
        paramMap.put("groupModifyFileds", groupModifyFileds);
        paramMap.put("effectiveDate", effectiveDate);
        paramMap.put("changeOrg", changeOrg);
        paramMap.put("programeIdList", modifyIds);
        this.showBatchRange(paramMap);
    }

    private void showBatchRange(Map<String, Object> param){
        BaseShowParameter rangeFormShow = new BaseShowParameter();
        rangeFormShow.setFormId("fmm_batchprogramerange");
        rangeFormShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        rangeFormShow.setCustomParams(param);
        this.getView().showForm(rangeFormShow);
    }
    /**
     * 查询满足条件的产品配方id
     */
    private List<Long> queryModifyList(){
        ArrayList<Long> ids = new ArrayList<>(16);
        // Returns an empty list without an organization; otherwise the ids of fmm_programe records
        // created by that organization and matching the range filter, or all of that
        // organization's records when the range filter is null.
        DynamicObject org = (DynamicObject)getModel().getValue("orgchange");
        if(org == null){
            return ids;
        }
        QFilter orgFilter = new QFilter("createorg" , "=" , org.get("id"));
        QFilter qFilter = getRangeQFilter();
        //不为空
        if(qFilter != null){
            orgFilter.and(qFilter);
        }
        DynamicObjectCollection query = QueryServiceHelper.query("fmm_programe", "id", new QFilter[] {orgFilter});
        return query.stream().map(t-> t.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取筛选条件Filter
     */
    private QFilter getRangeQFilter() {
        // ProgrameBatchBusiness builds the filter from the view's current from/to values; a null
        // result means no range narrows the query.
        ProgrameBatchBusiness programeBatchBusiness = new ProgrameBatchBusiness();
        Map<String, Map<String,String>> normMap = programeBatchBusiness.packageNormMap();
        return programeBatchBusiness.buildQFilter(normMap,this.getView());
    }

    /**
     * 获取修改字段
     */
    private Set<String> getEntryModifyFields(String entryName,String suffix){
        Set<String> modifyFields = new HashSet<>(32);
        DynamicObjectCollection fieldEntrys = getModel().getEntryEntity(entryName);
        // Returns null, not an empty set, when the entry is missing or empty; otherwise the field
        // numbers of ticked rows, skipping rows whose field number is empty.
        if(fieldEntrys == null || fieldEntrys.isEmpty()){
            return null;
        }
        for(DynamicObject field :fieldEntrys){
            boolean isModify = field.getBoolean("isupdate"+suffix);
            String fieldName = field.getString("filednumber"+suffix);
            if(isModify && !StringUtils.isEmpty(fieldName)){
                modifyFields.add(fieldName);
            }
        }
        return modifyFields;
    }

    /**
     * 获取权限项Id
     */
    private String getPermissionID(String permName) {
        // Reads the permission item by number through the cache and returns the id of the first
        // match as a string; an empty string means no item or a null record, which preOpenForm
        // treats as no permission.
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(
                "perm_permitem",
                "id",
                new QFilter[] { new QFilter("number", "=", permName) });

        Optional<Map.Entry<Object, DynamicObject>> entry = loadFromCache.entrySet().stream().findFirst();
        if(!entry.isPresent()){
            return "";
        }
        Map.Entry<Object, DynamicObject> mapEntry = entry.get();
        DynamicObject value = mapEntry.getValue();
        if(value == null){
            return "";
        }
        return value.getString("id");
    }

    /**
     * Sets editability on every row: rows in the list get the given flag and all others its
     * opposite. With enable false, as setEnableField passes, listed rows are locked and the rest
     * editable. The counter tracks the row index because the loop walks row objects.
     */
    private void initEnableField(String entityName,String [] enableFields,String suffix,boolean enable){
        Set<String> collect = Arrays.stream(enableFields).collect(Collectors.toSet());
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityName);
        int i =0;
        for (DynamicObject entry :entryEntity){
            String filednumber = entry.getString("filednumber"+suffix);
            if (collect.contains(filednumber)){
                this.getView().setEnable(enable,i,new String[] {"isupdate"+suffix});
            }else {
                this.getView().setEnable(!enable,i,new String[] {"isupdate"+suffix});
            }
            i++;
        }
    }

    /**
     * Keeps linked rows in step with the row just ticked or unticked, choosing the rule by that
     * row's field number. validate and invalidate mirror each other, as do parentprocessno and
     * isstage, and isstage also decides whether the subentityModifyFields rows may be ticked. The
     * activeentity and stageentity rows push their value onto every child field row and keep those
     * rows locked, prodtype does the same for investproduct, and entryownertype and entryowner
     * mirror each other while staying editable.
     */
    private void setOtherFieldIsUpdate(ChangeData changeData,String suffix) {

        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        String filednumber = (String)getModel().getValue("filednumber" + suffix,rowIndex);

        if ("validate".equals(filednumber)){
            // Partner rows for these pairs are looked up in entryfiledlist whatever suffix is
            // passed.
            findFieldSetValue(ENTRYFILEDLIST,newValue,"invalidate",suffix);
        }else if ("invalidate".equals(filednumber)){
            findFieldSetValue(ENTRYFILEDLIST,newValue,"validate",suffix);
        }else if ("parentprocessno".equals(filednumber)){
            findFieldSetValue(ENTRYFILEDLIST,newValue,"isstage",suffix);
        }else if ("isstage".equals(filednumber)){
            findFieldSetValue(ENTRYFILEDLIST,newValue,"parentprocessno",suffix);
            setSubentityModifyFields((boolean)newValue,subentityModifyFields);
        }else if ("activeentity".equals(filednumber)) {
            List<ControlAp<?>> activeEntityPages = FormMetaDataUtil.getContainerAps(FMM_BATCHPROGRAMERANGE, "activeentity");
            Set<String> activeEntityKeys = getControlKeys(activeEntityPages);
            synFields(ENTRYFILEDLIST,activeEntityKeys,(boolean)newValue,suffix,false);
        }else if ("stageentity".equals(filednumber)){
            List<ControlAp<?>> stageEntityPages = FormMetaDataUtil.getContainerAps(FMM_BATCHPROGRAMERANGE, "stageentity");
            Set<String> stageEntityKeys = getControlKeys(stageEntityPages);
            synFields(GROUPENTITYFILEDLIST,stageEntityKeys,(boolean)newValue,suffix,false);
        }else if ("prodtype".equals(filednumber)){
            Set<String> stageEntityKeys = new HashSet<>(1);
            stageEntityKeys.add("investproduct");
            synFields(GROUPENTITYFILEDLIST,stageEntityKeys,(boolean)newValue,suffix,false);
        }else if ("entryownertype".equals(filednumber)){
            Set<String> stageEntityKeys = new HashSet<>(1);
            stageEntityKeys.add("entryowner");
            synFields(GROUPENTITYFILEDLIST,stageEntityKeys,(boolean)newValue,suffix,true);
        }else if ("entryowner".equals(filednumber)){
            Set<String> stageEntityKeys = new HashSet<>(1);
            stageEntityKeys.add("entryownertype");
            synFields(GROUPENTITYFILEDLIST,stageEntityKeys,(boolean)newValue,suffix,true);
        }
    }

    /**
     * Finds the first row whose field number equals the name and writes the value into its tick;
     * when no row matches, nothing changes. Example: with invalidate at row 4, ticking validate
     * sets row 4's isupdate to true.
     */
    private void findFieldSetValue(String entityName,Object newValue,String fieldName,String suffix) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityName);
        int i =0;
        boolean findField = false;
        for (DynamicObject entry :entryEntity){
            String filednumber = entry.getString("filednumber"+suffix);
            if (fieldName.equals(filednumber)){
                findField = true;
               break;
            }
            i++;
        }
        if (findField){
            getModel().setValue("isupdate"+suffix,newValue,i);
        }
    }

    /**
     * Walks entryfiledlist by unsuffixed field number; listed rows become editable when isStage is
     * true, and when it is false they are locked and unticked, so none of them stays selected
     * while isstage is off.
     */
    private void setSubentityModifyFields(boolean isStage,String [] subentityModifyFields) {
        Set<String> collect = Arrays.stream(subentityModifyFields).collect(Collectors.toSet());
        DynamicObjectCollection entryfiledlist = getModel().getEntryEntity(ENTRYFILEDLIST);
        int i = 0;
        for (DynamicObject entry :entryfiledlist){
            String filednumber = entry.getString("filednumber");
            if (collect.contains(filednumber)){
                if (isStage){
                    this.getView().setEnable(true,i, new String[] {"isupdate"});
                }else {
                    this.getView().setEnable(false,i, new String[] {"isupdate"});
                    getModel().setValue("isupdate",false,i);
                }
            }
            i++;
        }
    }

    /** 根据起始字段的选择同步截止字段的值与可用状态
     */
    private void handleFilter(ChangeData changeData,String propFrom,String propTo){
        IDataModel dm = getModel();
        if(changeData == null || StringUtils.isEmpty(propFrom) || StringUtils.isEmpty(propTo)){
            return;
        }
        Object newValue = changeData.getNewValue();
        changeData.getOldValue();
        DynamicObjectCollection newValueColl = new DynamicObjectCollection();
        if(newValue != null){
            newValueColl = (DynamicObjectCollection)newValue;
        }
        // The from-field holds a multi-select collection, read as empty when null. Any count other
        // than exactly one clears the to-field; the to-field is then editable when nothing is
        // selected and locked when several records are.
        if(newValueColl.size() != 1){
            dm.setValue(propTo,null);
            if(newValueColl.isEmpty()){
                getView().setEnable(true,new String[] {propTo});
            }else {
                getView().setEnable(false,new String[] {propTo});
            }
            return;
        }else {
            getView().setEnable(true,new String[] {propTo});
            DynamicObject newValueOne = new DynamicObject();
            for(DynamicObject dynamicObject : newValueColl){
                // Each collection row wraps the chosen record under fbasedataid; rows without a
                // record there are skipped.
                Object baseObj = dynamicObject.get("fbasedataid");
                if(baseObj instanceof DynamicObject){
                    newValueOne =(DynamicObject)dynamicObject.get("fbasedataid");
                }
            }
            // With exactly one selection the to-field is enabled and, only while still empty, set
            // to that record's primary key. Example: choosing only the record with key 1001 in
            // programfrom while programto is empty sets programto to 1001; a key that is not a
            // Long is written as 0.
            Object toObj = dm.getValue(propTo);
            if(newValueOne != null && toObj == null){
                Object pkValue = newValueOne.getPkValue();
                Long pk = 0L;
                if(pkValue instanceof Long){
                    pk = (Long)pkValue;
                }
                dm.setValue(propTo,pk);
                getView().updateView(propTo);
            }
            return;
        }
    }


}
