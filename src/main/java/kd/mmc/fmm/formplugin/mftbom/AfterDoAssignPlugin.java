/*
 * Checks and carries out the assignment of manufacturing BOM records to other organizations from
 * the assign dialog. When the assign button is pressed, beforeClick runs first: it checks that the
 * materials of the selected BOMs have usable production info in every checked target organization,
 * and it cancels the click with a message if any do not. click then runs only if the event was not
 * cancelled. If the model value isreload is true, it reassigns every selected record to every
 * checked organization. For each target it replaces the use organization, the control strategy and
 * the production-info references on the header, the co-product entries and the child entries,
 * using the shared fieldMaps table. It then deletes older copies for that organization and passes
 * the record to handleModify.
 */
package kd.mmc.fmm.formplugin.mftbom;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.bdctrl.AssignPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.fmm.common.util.BOMUniqueUtil;
import kd.mmc.fmm.formplugin.mftbom.autoassign.utils.BOMAssignUtil;

/**
 * desc: 物料清单分配插件
 */
public class AfterDoAssignPlugin extends AssignPlugin {

    /**
     * Model field read in click; only a Boolean true value lets the reassignment loop run.
     */
    private static final String IS_RELOAD = "isreload";
    private static final String BD_MATERIALMFTINFO = "bd_materialmftinfo";
    /**
     * Maps each BOM child-entry field key to the bd_materialmftinfo field whose value is copied
     * into it by singleDataAssign through isModify. HashMap iteration order is unspecified, which
     * is harmless because each pair is copied independently.
     */
    private static final Map<String, String> fieldMaps = new HashMap<>();

    static {
        fieldMaps.put("entrymaterial", "id");
        fieldMaps.put("entryisbackflush", "isbackflush"); //倒冲属性
        fieldMaps.put("entryisbulkmaterial", "isbulkmaterial"); // 散装物料
        fieldMaps.put("entryiskey","iskeypart"); // 关键件
        fieldMaps.put("entryisstockalloc", "isstockallot"); // 是否配货；
        fieldMaps.put("entryissuemode", "issuemode");     // 发料模式：参考发料模式出入库逻辑;
        fieldMaps.put("entryoutorg", "outstorageunit");// 库存货主组织
        fieldMaps.put("entryoutwarehouse", "outwarehouse"); // 发料仓库
        fieldMaps.put("entrysupplyorg", "supplyorgunitid");//供货组织
        fieldMaps.put("entrywarehouse","warehouse"); // 仓库
        fieldMaps.put("entrylocation","location"); // 仓位
        fieldMaps.put("entrymaterialattr", "materialattr"); // 物料属性
        fieldMaps.put("entryoutlocation","outwarelocation"); // 发料仓位
    }

    /**
     * Validation hook for the assign button; setting cancel here stops the later click handler
     * from assigning anything.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        if (control.getKey().equals("btn_assign")) {
        	BillList billList = getControl("billlistap");
        	ListSelectedRowCollection col = billList.getSelectedRows();
            // With no selected rows there is nothing to validate, so the click is not cancelled.
            if(col.isEmpty()){
            	return ;
            }
        	TreeView treeView = this.getView().getControl("treeviewap");
            List<String> orgIDs = treeView.getTreeState().getCheckedNodeIds();
            // Precondition: the useOrgId custom parameter must be present, because toString is
            // called on it directly.
            String useOrgID = this.getView().getFormShowParameter().getCustomParam("useOrgId").toString();
            	
            //1.2 organization is blank
            orgIDs.remove(useOrgID);
            if(orgIDs.isEmpty()){
            	return ;
            }
            String entity = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
            //1.3 entityNumber is blank
            if(StringUtils.isBlank(entity)){
            	return ;
            }
            
            //ui: 检验可用的物料是否包含已选的组织
            List<Long> dataIDs = new ArrayList<>(col.size());
            for(ListSelectedRow row:col){
            	// Primary keys are converted to Long through their string form, for example the
            	// key 1001 becomes "1001" and then 1001L.
            	dataIDs.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
            }
            Set<Long> orgIds = new HashSet<>(orgIDs.size());
            for(String orgID : orgIDs) {
            	orgIds.add(Long.valueOf(orgID));
            }
            Object[] bomids = col.getPrimaryKeyValues();
            //原材料和子件取并集
            Set<Long> bomAllids = getBomAllids(bomids);
            // The size limit comes from a parameter; a missing or non-numeric value makes parseInt
            // throw, and the catch falls back to 800.
            String bomassigncount = BOMUniqueUtil.getStringParamValue("bomassigncount");
            int icount = 800;
            try {
            	icount = Integer.parseInt(bomassigncount);
            }catch(Exception e) {
            	icount = 800;
            }
            // Above the limit, for example 900 ids against 800, null is passed so the helper
            // queries are not filtered by material.
            if(bomAllids.size() > icount) {
            	//超过自定义个数时不按物料过滤
            	bomAllids = null;
            }
            // Per-organization production-info sets and material use-org data are loaded once and
            // passed together to validator, which returns the collected error text.
            Map<Long, Map<String, Set<Long>>> mftInfoUseOrgMap = BOMAssignUtil.getUseOrgDataOfOrg(orgIds, bomAllids);
            Map<Long, Set<Long>> matInfoUseOrgMap = BOMAssignUtil.getMatUseOrgDataOfOrg(orgIds, bomAllids);
            StringBuilder error = BOMAssignUtil.validator(dataIDs, orgIds, mftInfoUseOrgMap, entity, matInfoUseOrgMap);
            // Any error text shows a failure message and cancels the click, so the assignment in
            // click never runs for this selection.
            if(error.length() > 0) {
                this.getView().showMessage(ResManager.loadKDString("分配失败","AfterDoAssignPlugin_0","mmc-fmm-formplugin",new Object[0]), error.toString(), MessageTypes.Default);
                evt.setCancel(true);
            }
        }
    }

    /**
     * Collects material ids from the selected BOMs with two queries, one for the header and child
     * entries and one for the co-product entries. Each returned row carries one entry, so the
     * header material repeats; the Set removes these duplicates. An empty array returns an empty
     * set without querying.
     */
    private Set<Long> getBomAllids(Object[] bomids) {
    	// pdm_mftbom: materialid entry.entrymaterialid	copentry.copentrymaterialid
    	Set<Long> retSet = new HashSet<>(bomids.length);
    	if(bomids.length > 0) {
    		//根物料
    		DynamicObjectCollection ids = QueryServiceHelper.query("pdm_mftbom","id,materialid,entry.entrymaterialid entrymaterialid",
    				new QFilter[]{new QFilter("id","in",bomids)});
    		if (ids != null && !ids.isEmpty()) {
    			for(DynamicObject item : ids) {
    				retSet.add(item.getLong("materialid"));
    				retSet.add(item.getLong("entrymaterialid"));
    			}
    		}
    		//联副产品
    		ids = QueryServiceHelper.query("pdm_mftbom","id,copentry.copentrymaterialid copentrymaterialid",
    				new QFilter[]{new QFilter("id","in",bomids)});
    		if (ids != null && !ids.isEmpty()) {
    			for(DynamicObject item : ids) {
    				retSet.add(item.getLong("copentrymaterialid"));
    			}
    		}
    		// A zero id is removed so it never becomes part of the material filter.
    		retSet.remove(0L);
    	}
    	return retSet;
    }
    /**
     * 查询组织下可用且审核的物料生产信息
     * @param orgIdSet
     * @return key->组织ID,value->组织下可用且审核的物料生产信息;
     */
    private Map<Long, Map<String, Set<Long>>> getUseOrgDataOfOrg(Set<Long> orgIdSet) {
        // A null organization set yields an empty map instead of an exception.
        if (orgIdSet == null) {
            return new HashMap<>(1);
        }
        // Each organization gets three sets under the keys "allSet", "mianSet" and "joinSet", the
        // same keys that matInfoValidate reads back.
        Map<Long, Map<String, Set<Long>>> retMap = new HashMap<>(orgIdSet.size());
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        for (long orgId : orgIdSet) {
            // The organization's base-data scope filter is combined with status "C" and enable
            // "1", so one query runs per organization.
            QFilter ids = BaseDataServiceHelper.getBaseDataFilter(BD_MATERIALMFTINFO, Long.valueOf(orgId));
            DynamicObjectCollection mftinfoCol = QueryServiceHelper
                    .query(BD_MATERIALMFTINFO, "id,masterid,ismainproduct,isjointproduct", new QFilter[]{ids,status,enable});
            // 该组织下所有的物料主数据
            Set<Long> allSet = new HashSet<>(orgIdSet.size());
            // 该组织下所有主产品主数据
            Set<Long> mianSet = new HashSet<>(orgIdSet.size());
            // 该组织下所有联副产品主数据
            Set<Long> joinSet = new HashSet<>(orgIdSet.size());
            for (int i = 0; i < mftinfoCol.size(); i++) {
                DynamicObject obj = mftinfoCol.get(i);
                long matId = obj.getLong("masterid");
                boolean isMaianPro = obj.getBoolean("ismainproduct");
                boolean isJoinPro = obj.getBoolean("isjointproduct");
                // Rows with a zero masterid are skipped. A material flagged both main and joint is
                // added to both sets.
                if(matId != 0){
                	allSet.add(matId);
                    if (isMaianPro) {
                    	mianSet.add(matId);
                    }
                    if (isJoinPro) {
                    	joinSet.add(matId);
                    }
                }
            }
            Map<String, Set<Long>> dataMap = new HashMap<String, Set<Long>>(16);
            dataMap.put("allSet", allSet);
            dataMap.put("mianSet", mianSet);
            dataMap.put("joinSet", joinSet);
            retMap.put(orgId, dataMap);
        }
        return retMap;
    }
    /**
     * 校验物料单据中的物料，在目标组织下是否满足分配要求：
     *
     * @param bomObj       被分配物料清单
     * @param hasMatInfoOfOrgMap 目标组织下所有可用且已审核的物料生产信息
     * @param orgId        目标组织
     * @return 存在异常物料的错误提示
     */
    private String matInfoValidate(DynamicObject bomObj, Map<String, Set<Long>> hasMatInfoOfOrgMap, DynamicObject orgId) {
        // 判断条件：组织下存在该物料，并且该物料已审核、可用
        if (bomObj != null && !hasMatInfoOfOrgMap.isEmpty()) {
            // 该组织下所有的物料主数据
            Set<Long> allSet = hasMatInfoOfOrgMap.get("allSet");
            // 该组织下所有主产品主数据
            Set<Long> mianSet = hasMatInfoOfOrgMap.get("mianSet");
            // 该组织下所有联副产品主数据
            Set<Long> joinSet = hasMatInfoOfOrgMap.get("joinSet");
            // 不符合条件的物料信息
            List<String> matInfoNumList = new ArrayList<>(128);
            // 错误信息收集器
            StringBuilder errorInfo = new StringBuilder();
            // 校验主产品
            String errorMsg = ResManager.loadKDString("组织“%1$s”下,物料“%2$s”不存在可用且审核的物料生产信息", "AfterDoAssignPlugin_1", "mmc-fmm-formplugin", new Object[0]);
            // The header material must appear in the main-product set, compared by the master id
            // of its production info.
            DynamicObject matInfo = bomObj.getDynamicObject("material");
            if (matInfo != null) {
            	DynamicObject matObj = matInfo.getDynamicObject("masterid");
            	long matId = matObj.getLong("id");
            	if (!mianSet.contains(matId)) {
            		matInfoNumList.add(matObj.getString("number"));
            	}
            }
            // The list is formatted with its toString, for example "[M01, M02]", together with the
            // organization name. The list is cleared before the next check reuses it.
            if (!matInfoNumList.isEmpty()) {
                errorMsg = String.format(errorMsg, orgId.getString("name"), matInfoNumList.toString());
                errorInfo.append(errorMsg);
                errorInfo.append("\n");
                matInfoNumList.clear();
            }

            // 校验联副产品
            errorMsg = ResManager.loadKDString("组织“%1$s”下,物料%2$s不存在可用且审核的可联副产品生产信息。", "AfterDoAssignPlugin_2", "mmc-fmm-formplugin", new Object[0]);
            DynamicObjectCollection copEntryCol = bomObj.getDynamicObjectCollection("copentry");
            // Co-product materials are checked against the joint-product set instead of the
            // main-product set.
            for (int i = 0; i < copEntryCol.size(); i++) {
                DynamicObject copEntryObj = copEntryCol.get(i);
            	DynamicObject copMatInfo = copEntryObj.getDynamicObject("copentrymaterial");
            	if (copMatInfo != null) {
            		DynamicObject matObj = copMatInfo.getDynamicObject("masterid");
            		long copMatId = matObj.getLong("id");
            		if (!joinSet.contains(copMatId)) {
            			matInfoNumList.add(matObj.getString("number"));
            		}
            	}
            }
            if (!matInfoNumList.isEmpty()) {
            	errorMsg = String.format(errorMsg, orgId.getString("name"), matInfoNumList.toString());
            	errorInfo.append(errorMsg);
            	errorInfo.append("\n");
            	matInfoNumList.clear();
            }
            // 校验子件
            errorMsg = ResManager.loadKDString("组织[%1$s]下,物料%2$s不存在可用且审核的物料生产信息。", "AfterDoAssignPlugin_3", "mmc-fmm-formplugin", new Object[0]);
            // Child-entry materials only need to exist in the organization, so they are checked
            // against allSet.
            DynamicObjectCollection entryCol = bomObj.getDynamicObjectCollection("entry");
            for (int i = 0; i < entryCol.size(); i++) {
                DynamicObject entryObj = entryCol.get(i);
                DynamicObject entrymaterial = entryObj.getDynamicObject("entrymaterial");
				if (entrymaterial != null) {
					DynamicObject matObj = entrymaterial.getDynamicObject("masterid");
					long entryMatId = matObj.getLong("id");
					if (!allSet.contains(entryMatId)) {
						matInfoNumList.add(matObj.getString("number"));
					}
				}
            }
            // Unlike the first two messages, this last one gets no trailing newline.
            if (!matInfoNumList.isEmpty()) {
            	errorMsg = String.format(errorMsg, orgId.getString("name"), matInfoNumList.toString());
            	errorInfo.append(errorMsg);
            	matInfoNumList.clear();
            }
            return errorInfo.toString();
        }
        // A null result means nothing was checked, because the BOM was null or the organization
        // map was empty. An empty string means every check passed.
        return null;
    }

    /**
     * Runs the reassignment once the click was not cancelled by beforeClick.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (control.getKey().equals("btn_assign")) {
            // entity number param check
            Object entityNumber = this.getView().getFormShowParameter().getCustomParam("entityNumber");
            // organization id check
            TreeView treeView = this.getView().getControl("treeviewap");
            // Checked node ids must be numeric, since each is parsed with Long.valueOf. Unlike
            // beforeClick, the current use organization is kept here; singleDataAssign skips any
            // organization equal to the record's creating organization.
            List<String> orgIDs = treeView.getTreeState().getCheckedNodeIds();
            List<Long> orgs = new ArrayList<>(orgIDs.size());
            for(String orgID : orgIDs) {
            	orgs.add(Long.valueOf(orgID));
            }
            BillList billList = (BillList) this.getControl("billlistap");
        	ListSelectedRowCollection col = billList.getSelectedRows();
            List<Long> datas = new ArrayList<>(col.size());
        	for(ListSelectedRow row:col){
        		datas.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
        	}
            // Missing entity number, organizations or selected rows end the handler without
            // changes.
            if(StringUtils.isBlank(entityNumber) || orgs.isEmpty() || datas.isEmpty()){
               	return;
            }
            //get isReload
            Object isReload = this.getModel().getValue(IS_RELOAD);
            // Any value other than a Boolean, including null, counts as false.
            boolean isUpdate = (isReload instanceof Boolean)?(boolean)isReload:false;
            //更新  分配
            if(isUpdate){
        	    // Each record is processed against each organization separately, for example 2
        	    // BOMs and 3 organizations give 6 calls, each loading the record again.
        	    for(Long dataId : datas) {
        		    for(Long useOrgId : orgs){
        		    	singleDataAssign(dataId, useOrgId, entityNumber.toString());
        		    }
        	    }
            }
        }
    }

    private void singleDataAssign(Long dataId, Long useOrgId, String entityNumber) {
    	// Loads the full record with the data-entity type built from the entity number; a null
    	// result means the record is skipped.
    	DynamicObject obj = BusinessDataServiceHelper.loadSingle(dataId, ORM.create().newDynamicObject(entityNumber).getDynamicObjectType());
    	if(obj == null) {
    		return;
    	}
    	singleDataAssign(obj, useOrgId, entityNumber);
    }

    private void singleDataAssign(DynamicObject obj, Long useOrgId, String entityNumber) {
    	// Organization id 0 is ignored.
    	if(useOrgId == 0L) {
    		return;
    	}
    	DynamicObject createorg = null;
        DynamicObject adminorg = null;
        DynamicObject useorg = BusinessDataServiceHelper.loadSingle(useOrgId, "bos_org");
        Long createOrgId = 0L;
        Long adminOrgId = 0L;
        // createorg and org may hold either a reference object or a raw Long; any other content
        // leaves the id at 0.
        if(obj.get("createorg") instanceof DynamicObject) {
        	createorg = obj.getDynamicObject("createorg");
    		createOrgId = (Long) createorg.getPkValue();
        }else if(obj.get("createorg") instanceof Long) {
        	createOrgId = (Long) obj.get("createorg");
        }
        if(obj.get("org") instanceof DynamicObject) {
        	adminorg = obj.getDynamicObject("org");
    		adminOrgId = (Long) adminorg.getPkValue();
        }else if(obj.get("org") instanceof Long) {
        	adminOrgId = (Long) obj.get("org");
        }
        //useOrgId与createOrgId相同则不进行分配
        if(createOrgId.equals(useOrgId)) {
        	return;
        }
        // The use organization is set only if bos_org returned it.
        if(useorg != null) {
            obj.set("useorg", useorg);
            obj.set("useorg_id",useOrgId);
        }
        // The managing organization is forced to the creating organization when it is empty or
        // differs from it.
        if(adminOrgId == 0L || !adminOrgId.equals(createOrgId)) {
            obj.set("org_id", createOrgId);
        }
        //使用组织控制策略
        if(StringUtils.isEmpty(obj.getString("ctrlstrategy"))) {
            //情况一：使用创建组织控制策略设置使用组织控制策略；情况二：不需要处理
        	String ctrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy(obj.getDynamicObjectType().getName(), "" + createOrgId);
            // 存在多个控制策略时取第一个非空值
	        if(ctrlStrgy != null && ctrlStrgy.length() > 0 ) {
		       	// Several strategies come as a comma-separated list, and the first non-empty piece
		       	// is used, for example ",A,B" gives "A". If every piece is empty, nothing is set.
		       	String[] ctrlStrgys = ctrlStrgy.split(",");
		       	if(ctrlStrgys.length > 1) {
		       		for(String ctr : ctrlStrgys) {
		       			if(StringUtils.isNotEmpty(ctr)) {
		       				//不为空，赋值并退出循环
		       				obj.set("ctrlstrategy", ctr);
		       				break;
		       			}
		       		}
		       	}else {
		       		obj.set("ctrlstrategy", ctrlStrgy);
		       	}	
	        }
        }
        // Records whether anything changed; only then are old copies deleted and handleModify
        // called.
        boolean isModify = false;
        DynamicObject matObj = obj.getDynamicObject("materialid");
        DynamicObject matInfoObj = obj.getDynamicObject("material");
        long matInfoId = (matInfoObj == null) ? 0L : matInfoObj.getLong("id");
        
        String field = "id";
        QFilter matFilter = new QFilter("masterid", "=",
                matObj == null ? 0L : matObj.getLong("id"));
        QFilter qFilter1 = new QFilter("createorg", "=", useOrgId);
        QFilter qFilter2 = new QFilter("enable", "=", "1");
        QFilter qFilter3 = new QFilter("status", "=", "C");
        // Finds production info for the header material created by the target organization, with
        // enable "1" and status "C".
        DynamicObject newMatInfoObj = BusinessDataServiceHelper.loadSingle(BD_MATERIALMFTINFO,
                field,
                new QFilter[]{matFilter, qFilter1, qFilter2, qFilter3});
        long newMatInfoId = (newMatInfoObj == null) ? 0L
                : newMatInfoObj.getLong("id");
        // The header reference is replaced only when a match exists and differs from the current
        // one.
        if (newMatInfoId != 0 && newMatInfoId != matInfoId) {
        	isModify = true;
        	obj.set("material", newMatInfoObj);
        } 
        DynamicObjectCollection copEntrys = obj.getDynamicObjectCollection("copentry");
        // Co-product entries are re-pointed at the target organization's production info where it
        // exists, and any change marks the record modified.
        if(copEntryMatInfo(copEntrys, useOrgId)) {
        	isModify = true;
        }
        //还是需要一个个分配
        DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            DynamicObject material = entry.getDynamicObject("entrymaterial");
            // The master id comes from the material's masterid reference when that is an object;
            // otherwise the material's own id is used.
            Object masterid = material.get("masterid");
            Long mId = 0L;
            if(masterid instanceof DynamicObject) {
            	mId = ((DynamicObject) masterid).getLong("id");
            }else {
            	mId = material.getLong("id");
            }
            String selectFields = "id,iskeypart,supplyorgunitid,issuemode,isstockallot,outstorageunit,outwarehouse,outwarelocation,isbulkmaterial,isbackflush,materialattr,warehouse,location";
            QFilter qFilter = new QFilter("masterid", "=", mId);    
            
            // Reuses the same organization, enable and status filters as the header lookup.
            DynamicObject minfo = BusinessDataServiceHelper.loadSingle(BD_MATERIALMFTINFO, selectFields, new QFilter[] {qFilter, qFilter1,qFilter2,qFilter3});
            // Without matching production info the entry keeps all its values, including its
            // jump-level setting.
            if (minfo == null) {
                continue;
            }

            for (Map.Entry<String, String> mEntry : fieldMaps.entrySet()) {
            	// isModify is placed before the || so every mapped field is copied even after an
            	// earlier change already set the flag.
            	boolean modifyStatus = isModify(entry, mEntry.getKey(), minfo, mEntry.getValue()) || isModify;
                if (modifyStatus) {
                	isModify = true;
                }
            }
            //默认跳线规则
			String matAttr = minfo.getString("materialattr");    //获取物料属性
			// Only these two material-attribute values set the jump-level flag; any other value
			// leaves it as it was.
			if ("10040".equals(matAttr)) {//外购,选中“不允许”
				entry.set("entryisjumplevel", "0");
			} else if ("10020".equals(matAttr)) { //自制，选中“允许”
				entry.set("entryisjumplevel", "1");
			}
        }
        if(isModify) {
            //清理分配数据
            Object oldPK = obj.getPkValue();
            // Finds other records of this entity whose masterid is this record's key and whose
            // creating organization is the target, excluding the record itself.
            QFilter qFilterMasterid = new QFilter("masterid", "=", oldPK);
            QFilter qFilterCreateOrg = new QFilter("createorg", "=", useOrgId);
            QFilter qFilterAssignData = new QFilter("id", "!=", oldPK);
            DynamicObjectCollection olds = QueryServiceHelper.query(entityNumber,"id",new QFilter[] {qFilterMasterid,qFilterCreateOrg,qFilterAssignData});          
            List<Object[]> deleteParamsList = new ArrayList<>();
            List<Object> deletePks = new ArrayList<>();        
            for(DynamicObject old:olds) {
            	Object[] o = new Object[]{old.get("id")};
            	deletePks.add(old.get("id"));
            	deleteParamsList.add(o);
            }
            if(!deleteParamsList.isEmpty()) {
            	// The rows in the table named by the entity alias plus "_r3", for example alias
            	// t_x gives t_x_r3, are deleted by fid in one batch. The matching records are
            	// deleted afterwards through DeleteServiceHelper.
            	String entityType = obj.getDataEntityType().getAlias();
    			String bsaeDataR3TableName = entityType + "_r3";
            	
    			String dbRouteKey = obj.getDataEntityType().getDBRouteKey();
    			DBRoute dbRoute = DBRoute.of(dbRouteKey);
    			String deleteSql = "delete from " + bsaeDataR3TableName + " where fid = ?";
    			DB.executeBatch(dbRoute, deleteSql, deleteParamsList);
        	
            	DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityNumber), deletePks.toArray());
            }
            
            // The changed record is handed to BaseDataServiceHelper.handleModify after the old
            // copies are gone.
            isModify = BaseDataServiceHelper.handleModify(obj);
        }
    }    
    /**
     * 处理联副产品字段
     * @param copEntrys 联副产品分录
     * @param useOrgId 新组织id
     * @return true:有修改
     */
    private boolean copEntryMatInfo(DynamicObjectCollection copEntrys,long useOrgId) {
    	// Returns false when there are no co-product entries or none of them resolves to a
    	// non-zero material id.
    	boolean isModify = false;
    	if(copEntrys == null || copEntrys.isEmpty()) {
    		return isModify;
    	}
    	Set<Long> matIdSet = new HashSet<>(copEntrys.size());
    	// The material id is taken from the production info's masterid when the entry has one;
    	// otherwise it comes from copentrymaterialid.
    	for (int i = 0; i < copEntrys.size(); i++) {
    		DynamicObject entryObj = copEntrys.get(i);
    		DynamicObject copMatInfo = entryObj.getDynamicObject("copentrymaterial");
    		DynamicObject copMatObj = entryObj.getDynamicObject("copentrymaterialid");
    		if (copMatInfo != null) {
    			//可联副产品使用主数据
    			copMatObj = copMatInfo.getDynamicObject("masterid");
    		}
    		long matId = (copMatObj == null) ? 0L : copMatObj.getLong("id");
    		if (matId != 0L) {
    			matIdSet.add(matId);
    		}
    	}
    	if(matIdSet.isEmpty()) {
    		return isModify;
    	}
    	// One query fetches production info for all co-product materials at once. The results are
    	// keyed as "org-material", for example "100-200".
    	Map<String,DynamicObject> matInfoMap = new HashMap<>(copEntrys.size());
    	QFilter filter = new QFilter("masterid", "in", matIdSet);
        QFilter qFilter1 = new QFilter("createorg", "=", useOrgId);
        QFilter qFilter2 = new QFilter("enable", "=", "1");
        QFilter qFilter3 = new QFilter("status", "=", "C");
        QFilter filters = filter.and(qFilter1).and(qFilter2).and(qFilter3);
        DynamicObject[] col = BusinessDataServiceHelper.load(BD_MATERIALMFTINFO, "id,masterid,createorg", new QFilter[]{filters});
        for (int i = 0; i < col.length; i++) {
        	DynamicObject mftObj = col[i];
        	long matId = mftObj.getLong("masterid_id");
        	long org = mftObj.getLong("createorg_id");
        	String keyStr = org + "-" + matId;
        	matInfoMap.put(keyStr, mftObj);
        }
    	// Each entry is set to the looked-up production info when one exists and differs from the
    	// current one; an entry with no match keeps its value.
    	for (int i = 0; i < copEntrys.size(); i++) {
        	DynamicObject entryObj = copEntrys.get(i);
        	DynamicObject copMatInfo = entryObj.getDynamicObject("copentrymaterial");
        	DynamicObject copMatObj = entryObj.getDynamicObject("copentrymaterialid");
    		if (copMatInfo != null) {
    			//可联副产品使用主数据
    			copMatObj = copMatInfo.getDynamicObject("masterid");
    		}
    		long matId = (copMatObj == null) ? 0L : copMatObj.getLong("id");
    		String keyStr = useOrgId + "-" + matId;
    		DynamicObject matInfo = matInfoMap.get(keyStr);
    		if (matInfo != null && (copMatInfo == null || matInfo.getLong("id") != copMatInfo.getLong("id"))) {
    			entryObj.set("copentrymaterial", matInfo);
    			isModify = true;
    		}
    	}
    	return isModify;
    }
    
    /**
     * Re enter child related information
     */
    private boolean isModify(DynamicObject oldData, String oldField, DynamicObject newData, String newField) {
    	// Copies a production-info field into an entry field and reports whether anything changed;
    	// two nulls or equal values leave the entry untouched.
    	Object oldValue = oldData.get(oldField);
        Object newValue = newData.get(newField);
        if (oldValue == null && newValue == null) {
            return false;
        }
        if (oldValue != null && oldValue.equals(newValue)) {
            return false;
        }
        DynamicObject oldObj = null;
        if (oldValue instanceof DynamicObject) {
        	oldObj = (DynamicObject) oldValue;
        }
        // When the old value is an object of the same entity type as newData, the whole newData is
        // stored. For the entrymaterial-to-id pair, for example, the entry gets the
        // production-info object, not its Long id. Other references, such as warehouse, receive
        // the new value itself.
        if (oldObj != null && oldObj.getDynamicObjectType().getName().equals(newData.getDataEntityType().getName())) {
            oldData.set(oldField, newData);
        } else {
        	oldData.set(oldField, newValue);
        }
        return true;
    }

    /**
     * Only delegates to the base class; no extra listeners are added.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
}
