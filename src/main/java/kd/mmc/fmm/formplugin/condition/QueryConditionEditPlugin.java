/*
 * Filters the entry rows of a form by an extraction condition and query date, remembers each
 * user's last condition per form type in an fmm_bom_memorycard record, and restores it when the
 * form opens or is audited. Field names differ per form and are always resolved through
 * QueryConditionConst.getFormField, keyed by the entity name. Opening or auditing calls
 * queryMemoryCardCondition, then doFilterEntity, then filterEntity, which reloads the stored
 * entity and refills the entry. Edits to the condition or date go through propertyChanged, and
 * closing saves the condition. For route forms, filterEntity also rebuilds the process sub-entry
 * through showData.
 */
package kd.mmc.fmm.formplugin.condition;

import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.fmm.common.constants.QueryConditionConst;

/**
 * Holds no instance state, so every handler reads the form id and field map from the model again.
 */
public class QueryConditionEditPlugin extends AbstractFormPlugin {

	private static final String PDM_MFTBOM = "pdm_mftbom";
	/**
	 * Only this form gets the extra process sub-entry rebuild after its entry is filtered.
	 */
	private static final String  PDM_ROUTE = "pdm_route";
	private static final	String PROP_STATUS = "status";

	
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    	//初始化查询日期  历史卡片提取条件
        String status = (String) this.getModel().getValue(PROP_STATUS);
        String formID=this.getModel().getDataEntityType().getName();
        // The map links logical keys such as querycondition, querydate, entry, entryvaliddate and
        // entryinvaliddate to this form's field names. An empty map means the form is not
        // configured, so nothing is restored or filtered.
        Map<String, String> formFieldMap = QueryConditionConst.getFormField(formID);
        if(!formFieldMap.isEmpty()){
        	String conditionField = formFieldMap.get("querycondition");
        	// The remembered condition is restored and applied only when status is C. Otherwise
        	// the entry stays exactly as bound.
        	if("C".equals(status)){
                 // The restore must run before the condition is read, so that doFilterEntity sees
                 // the remembered value. Its boolean result is ignored.
                 queryMemoryCardCondition() ;
        		 String querycondition = (String)this.getModel().getValue(conditionField);
        		 doFilterEntity(querycondition);
        	 }
        }
       
    }

  /**
   * 数据变更
   */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Each changed row calls the per-row handler once with the same property name.
        for (int i = 0; i < changeSet.length; ++i) {
            final ChangeData changeData = changeSet[i];
            this.propertyChanged(propertyName, changeData);
        }
    }

    private void propertyChanged( String propertyName ,ChangeData changeData ) {
    	String formId=this.getModel().getDataEntityType().getName();
    	Map<String, String> formFieldMap = QueryConditionConst.getFormField(formId);
    	// Keys that are not configured fall back to "", so the name comparisons below never match
    	// instead of failing.
    	String conditionField = formFieldMap.containsKey("querycondition") ? formFieldMap.get("querycondition") : "";
    	String queryDateField = formFieldMap.containsKey("querydate") ? formFieldMap.get("querydate") : "";
        if (propertyName.equals(conditionField)) {
            String newValue = (String)changeData.getNewValue();
            // Empty or A hides the date field and shows every row. The date passed is ignored
            // because isAll is true.
            if("".equals(newValue) || "A".equals(newValue)){
            	this.getView().setVisible(false, new String[]{queryDateField});
            	filterEntity(new Date(),true);
            }
            else if("D".equals(newValue)){
            	// D (current date) stamps today into the date field and filters by it.
            	this.getView().setVisible(true, new String[]{queryDateField});
            	Date curDate = new Date();
            	this.getModel().setValue(queryDateField, curDate);
            	filterEntity(curDate,false);
            }else{
            	//C:指定日期
            	this.getView().setVisible(true, new String[]{queryDateField});
            	// C filters by the date already stored. If there is none, all rows stay visible
            	// until a date is picked.
            	Date querydate = (Date)this.getModel().getValue(queryDateField);
            	if(querydate!=null){
            		filterEntity(querydate, false);
            	}else{//为空展开所有组件
            		filterEntity(querydate, true);
            	}
            }
        }
        if (queryDateField.equals(propertyName)) {
            Date newDate = (Date)changeData.getNewValue();
            // Clearing the date puts the old value back, so the date field is never left empty. A
            // new non-empty date refilters straight away.
            if (newDate==null) {
            	this.getModel().setValue(queryDateField, changeData.getOldValue());
            }else{
            	filterEntity(newDate, false);
            } 
        }

    }

    /**
     * 反审核时显示所有组件信息，审核时按提取条件过滤
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Only successful operations trigger a refilter. Unaudit shows every row and then
        // refreshes the whole view.
        if("unaudit".equals(opKey) && args.getOperationResult().isSuccess()){
        	//反审核组件信息全部展开
            filterEntity(new Date(), true);
            this.getView().updateView();
        }else if("audit".equals(opKey) && args.getOperationResult().isSuccess()){
        	//审核重置单据提取条件
          queryMemoryCardCondition();
          // After audit the remembered condition is read back through the mapped condition
          // field and applied, the same way as in afterBindData.
          Map<String, String> formFieldMap = QueryConditionConst.getFormField(this.getModel().getDataEntityType().getName());
          String querycondition = (String)this.getModel().getValue(formFieldMap.getOrDefault("querycondition", "querycondition"));
          doFilterEntity(querycondition);
        }
    }
    
	 /**
	 * 保存提取情况
	 */
    @Override
	public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // This runs on every close, but memoryCardQueryCondition writes only when status is C.
        memoryCardQueryCondition( e) ;
	}
    
    /**
     * Keeps one memory card per user and form type, keyed by userid, mftbomid 0 and entitytype. An
     * existing card is updated and stamped with modifydate. Otherwise a new card is created with
     * its keys and createdate.
     */
    private void memoryCardQueryCondition(final BeforeClosedEvent e) {
        final IDataModel model = this.getModel();
        final DynamicObject dataEntity = model.getDataEntity(true);
        String status = dataEntity.getString(PROP_STATUS);
        if("C".equals(status)){
            String formId=this.getModel().getDataEntityType().getName();
        	Map<String, String> formFieldMap = QueryConditionConst.getFormField(formId);
        	String conditionField = formFieldMap.containsKey("querycondition") ? formFieldMap.get("querycondition") : "";
        	String queryDateField = formFieldMap.containsKey("querydate") ? formFieldMap.get("querydate") : "";
        	String queryCondition = dataEntity.getString(conditionField);
        	Date queryDate = dataEntity.getDate(queryDateField);
        	DynamicObject createOrg = dataEntity.getDynamicObject("createorg");
            dataEntity.getLong("id");
            RequestContext context = RequestContext.get();
            long currUserId = context.getCurrUserId();
            QFilter userPkFilter = new QFilter("userid", "=", currUserId);
            QFilter bomPkFilter = new QFilter("mftbomid", "=",0L);
            QFilter entityTypeFilter = new QFilter("entitytype", "=",formId);
            // The same three filters are used for the existence check and for the load, so they
            // always address the same card.
            boolean exists = QueryServiceHelper.exists("fmm_bom_memorycard", new QFilter[] { userPkFilter,bomPkFilter,entityTypeFilter });
            DynamicObject memoryCard;
            if (exists) {
                memoryCard = BusinessDataServiceHelper.loadSingle("fmm_bom_memorycard", new QFilter[] { userPkFilter,bomPkFilter,entityTypeFilter });
                memoryCard.set("org", createOrg);
                memoryCard.set("querycondition", queryCondition);
                memoryCard.set("querydate", queryDate);
                memoryCard.set("modifydate", new Date());
            }else {
                memoryCard = BusinessDataServiceHelper.newDynamicObject("fmm_bom_memorycard");
                memoryCard.set("userid", currUserId);
                memoryCard.set("mftbomid", 0L);
                memoryCard.set("querycondition", queryCondition);
                memoryCard.set("querydate", queryDate);
                memoryCard.set("org", createOrg);
                memoryCard.set("createdate", new Date());
                memoryCard.set("entitytype",formId);
                
            }
            SaveServiceHelper.save(new DynamicObject[] { memoryCard });
            // The card save already happened, so the data-change check is switched off for this
            // close.
            e.setCheckDataChange(false);
        }
	}
    
    
    /**
     * Copies the saved condition into the model. C restores the saved date, D uses today, and any
     * other value clears the date. Returns true when the user has no card and false otherwise.
     */
    private boolean queryMemoryCardCondition() {
        final IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        String formID = dataEntity.getDynamicObjectType().getName();
        Map<String, String> formFieldMap = QueryConditionConst.getFormField(formID);
        String conditionField = formFieldMap.getOrDefault("querycondition", "querycondition");
        String queryDateField = formFieldMap.getOrDefault("querydate", "querydate");
        final RequestContext ctx = RequestContext.get();
        long currUserId = ctx.getCurrUserId();
        final QFilter pkFilter = new QFilter("mftbomid", "=", 0L);
        final QFilter userPkFilter = new QFilter("userid", "=",
                currUserId);
        QFilter entityTypeFilter = new QFilter("entitytype", "=",formID);
        final boolean exists = QueryServiceHelper.exists("fmm_bom_memorycard", new QFilter[] { pkFilter,userPkFilter,entityTypeFilter });
        if (!exists) {
            return true;
        }
        final DynamicObject memoryCard = QueryServiceHelper.queryOne("fmm_bom_memorycard",
                "userid,mftbomid,querycondition,querydate,org", new QFilter[] { pkFilter,userPkFilter,entityTypeFilter});
         // queryOne can still return null if the card disappears after the exists check, so the
         // copy is guarded.
         if (memoryCard != null) {
            final String querycondition = memoryCard.getString("querycondition");
            final Date querydate = memoryCard.getDate("querydate");
            model.setValue(conditionField, querycondition);
            if("C".equals(querycondition)){
                model.setValue(queryDateField,querydate);
            }else if("D".equals(querycondition)){
                model.setValue(queryDateField,new Date());
            }else{
                model.setValue(queryDateField,null);
            }
         }
        return false;
      }
    
    /***
     * 根据查询条件过滤
     * @param querycondition
     */
    private void doFilterEntity(String querycondition){
    	// Unlike propertyChanged, this path treats a null condition like an empty one. It also
    	// re-renders the date field before reading its value.
    	String formId=this.getModel().getDataEntityType().getName();
    	if(PDM_MFTBOM.equals(formId) && isEcoBom()){
    		return;
    	}
        Map<String, String> formFieldMap = QueryConditionConst.getFormField(formId);
        String queryDateField = formFieldMap.get("querydate");
        String conditionField = formFieldMap.get("querycondition");
        String entryField = formFieldMap.get("entry");
        // Null, "" or A shows every row with the date hidden. Any other value, C or D, filters by
        // the stored date, or shows all rows if that date is empty.
        if("".equals(querycondition) || "A".equals(querycondition) || querycondition==null){
        	this.getView().setVisible(false, new String[]{queryDateField});
        	filterEntity(new Date(),true);
        }else{
        	//C:指定日期 D:当前日期
        	this.getView().setVisible(true, new String[]{queryDateField});
        	this.getView().updateView(queryDateField);
        	Date querydate = (Date)this.getModel().getValue(queryDateField);
        	if(querydate!=null){
        		filterEntity(querydate, false);
        	}else{//为空展开所有记录
        		filterEntity(querydate, true);
        	}
        }
    }
    
	/**
	 * 判断当前单据是否为 pdm_ecobom
	 */
	private boolean isEcoBom() {
		String formId=this.getModel().getDataEntityType().getName();
		return "pdm_ecobom".equalsIgnoreCase(formId);
	}
    
    /***
     * 过滤有效性
     * @param newDate
     */
	private void filterEntity(Date newDate, Boolean isAll) {
        // Rebuilds the entry from the stored copy of the entity, not from the current model rows,
        // so entry edits that were never saved are replaced.
        String formId=this.getModel().getDataEntityType().getName();
        if(isEcoBom()){
        	return;
        }
        Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
        // A zero primary key means no stored copy exists to reload, so the entry is left alone.
        if(pkValue==0L){
        	return;
        }
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Map<String, String> formFieldMap = QueryConditionConst.getFormField(formId);
        String entryField = formFieldMap.get("entry");
        String validDateField = formFieldMap.get("entryvaliddate");
        String invalidDateField = formFieldMap.get("entryinvaliddate");
        DynamicObjectCollection entryCol = model.getEntryEntity(entryField);
        // The current rows are cleared first, and the rows loaded from storage are then added back
        // selectively.
        entryCol.clear();
        DynamicObject bom = BusinessDataServiceHelper.loadSingle(pkValue, formId);
        DynamicObjectCollection dynamicObjectCollection = bom.getDynamicObjectCollection(entryField);
        // The refill runs inside the model's init mode until endInit.
        model.beginInit();
        for (DynamicObject entryObj : dynamicObjectCollection) {
        	if(!isAll){
        		Date entryvaliddate = entryObj.getDate(validDateField);
                Date  entryinvaliddate = entryObj.getDate(invalidDateField);
                // Any row with a missing valid or invalid date, or a missing query date, shows a
                // tip, stops the filtering and shows every row.
                if(entryvaliddate==null || entryinvaliddate==null || newDate==null){
                	this.getView().showTipNotification(ResManager.loadKDString("组件生失效时间有误。", "MFTBOMEdit_15", "mmc-fmm-formplugin"));
                	entryCol.clear();
                	entryCol.addAll(dynamicObjectCollection);
                	break;
                }
                // A row is kept from its valid date on; at its invalid date before() is false and
                // the row is dropped.
                if(!newDate.before(entryvaliddate) && newDate.before(entryinvaliddate)){
                	entryCol.add(entryObj);
               }
        	}else{
        		entryCol.add(entryObj);
        	}
        }
        // The rebuilt collection is pushed into the model's entry cache before the grid is
        // refreshed.
        model.updateEntryCache(entryCol);
        model.endInit();
        view.updateView(entryField);
        if(PDM_ROUTE.equals(formId)){
            EntryGrid entryGrid = (EntryGrid)view.getControl("entryentity");
        	// The process sub-entry follows the first selected row of entryentity, when one is selected.
        	if(entryGrid.getSelectRows().length > 0)
        	this.showData(model,entryGrid.getSelectRows()[0]);
        }
    }
    
    /**
     * Fills processentry1 with the processentry rows whose parent equals the processseq of the
     * given row of the main entry.
     */
    public void showData(IDataModel model, int selectRow) {
        // Clears old rows first so repeated calls do not pile rows up.
        model.deleteEntryData("processentry1");
        int count = model.getEntryRowCount("processentry");
        AbstractFormDataModel modelData = (AbstractFormDataModel)model;
        modelData.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        int row = 0;
        Map<String, String> showMap = this.genShowFieldMap();
        for (int i = 0; i < count; ++i) {
            // Example: the selected row has processseq 10 and processentry rows 0 to 3 have
            // parents 10, 20, 10 and 30. Rows 0 and 2 become target rows 0 and 1.
            if (model.getValue("processseq", selectRow).equals(model.getValue("parent", i))) {
                for (Map.Entry<String, String> entrys : showMap.entrySet()) {
                    String showField = entrys.getKey();
                    String srcField = entrys.getValue();
                    Object srcValue = model.getValue(srcField, i);
                    // Reference values are written as their primary key. Plain values are copied
                    // as they are.
                    if (srcValue instanceof DynamicObject) {
                        vs.set(showField, ((DynamicObject)srcValue).getPkValue(), row);
                    }
                    else {
                        vs.set(showField, srcValue, row);
                    }
                }
                // row3 records the source row index in processentry, for example 0 and 2 in the
                // example above.
                vs.set("row3", i, row);
                ++row;
            }
        }
        // All collected values become new rows in one batch while the model is still in init mode.
        modelData.batchCreateNewEntryRow("processentry1", vs);
        modelData.endInit();
        this.getView().updateView("processentry1");
    }
    
    public Map<String, String> genShowFieldMap() {
        // Keys are target fields in processentry1 and values are source fields in processentry.
        // LinkedHashMap keeps the insertion order, so columns are set in this order. Capacity 32
        // holds the 21 entries without resizing.
        Map<String, String> map = new LinkedHashMap<String,String>(32);
        map.put("parent3", "parent");
        map.put("operationno3", "operationno");
        map.put("operationdesc3", "operationdesc");
        map.put("productionorg3", "productionorg");
        map.put("workcenter3", "workcenter");
        map.put("productionworkshop3", "productionworkshop");
        map.put("operation3", "operation");
        map.put("oprctrlstrategy3", "oprctrlstrategy");
        map.put("machiningtype3", "machiningtype");
        map.put("remark1", "remark");
        map.put("entryvaliddate3", "entryvaliddate");
        map.put("entryinvaliddate3", "entryinvaliddate");
        map.put("checktype3", "checktype");
        map.put("firstcheck3", "firstcheck");
        map.put("collaborative1", "collaborative");
        map.put("storagepoint1", "storagepoint");
        map.put("bottleprocedure1", "bottleprocedure");
        map.put("ismilestoneprocess1","ismilestoneprocess");
        map.put("workstation1", "workstation");
        map.put("isconfigrule1", "isconfigrule");
        map.put("entryecnno3", "entryecnno");
        return map;
    }

}
