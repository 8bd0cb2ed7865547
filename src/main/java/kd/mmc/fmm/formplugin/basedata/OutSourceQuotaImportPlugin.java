/*
 * Validates and enriches outsourcing-quota rows during a bulk import, using data preloaded once
 * per import. initImportData scans all source bills and puts three lookups into importTempCache:
 * organisation number to enabled procedure numbers, the default quota category number, and
 * category number to its dimension set. beforeImportData then checks each bill against these
 * lookups. It fills in the default category when none is given, rejects unknown or disabled
 * categories, and enforces or clears procedures by category. It also checks date order and that
 * each procedure is valid for the organisation. initImportData must run first, because
 * beforeImportData reads only the cache and does not query anything itself.
 */
package kd.mmc.fmm.formplugin.basedata;

import com.alibaba.fastjson.JSON;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 
 *委外配额导入插件
 */
public class OutSourceQuotaImportPlugin extends AbstractBasePlugIn {
	
	/**
    *{
		"quotacategory": {
			"importprop": "",
			"number": ""
		},
		"bsed": "2018-01-01",
		"bsled": "2018-12-31",
		"org": {
			"importprop": "",
			"number": ""
		},
		"entryentity": [
			{
				"amount": "",
				"effectdate": "2018-01-01",
				"expirydate": "2017-12-31",
				"procedure": {
					"importprop": "",
					"number": ""
				}
			},
			{
				"amount": "",
				"effectdate": "2019-01-01",
				"expirydate": "2018-12-31",
				"procedure": {
					"importprop": "",
					"number": ""
				}
			}
		]
	}
     */
	
	private Map<String,Object> importTempCache = new HashMap<>();
	
	/**
	 * importTempCache is instance state shared between the two import callbacks, under the keys
	 * "procedure", "defaultquotacategory" and "dimension".
	 */
	private static final Log logger = LogFactory.getLog(OutSourceQuotaImportPlugin.class);
	
	public void initImportData(InitImportDataEventArgs e) {
		List<Map<String,Object>> sourceDataList = e.getSourceDataList();
		//编号集合
		Set<String> orgNumberSet = new HashSet<String>();
		Set<String> quotTypeNumberSet= new HashSet<String>();
		for(Map<String,Object> bill : sourceDataList) {
			// Only organisations and categories given by number are collected. Bills using another
			// importprop are not preloaded and later skip the procedure-membership check.
			Map<String,Object> orgMap = (Map<String,Object>) bill.get("org");
			String orgImportProp = orgMap == null ? null : (String) orgMap.get("importprop");
			if("number".equals(orgImportProp)){//按编号导入
				orgNumberSet.add((String) orgMap.get("number"));//组织
			}
			Map<String,Object> quotaCategoryMap = (Map<String,Object>) bill.get("quotacategory");
			if(quotaCategoryMap!=null){
				String quotaTypeImportProp = (String) quotaCategoryMap.get("importprop");
				if("number".equals(quotaTypeImportProp)){//按编号导入
					quotTypeNumberSet.add((String) quotaCategoryMap.get("number"));//配额类型
				}
			}
		}
		//缓存数据库数组
		//组织数据
		Map<Object,DynamicObject> orgMapFromDb = BusinessDataServiceHelper.loadFromCache("bos_org", "id,number", new QFilter("number","in",orgNumberSet).toArray());
		//工序数据
		Map<String,Set<String>> orgProcedureMap = new HashMap<String,Set<String>>(orgMapFromDb.size());
		for(DynamicObject org : orgMapFromDb.values()){
			Object pkValue = org.getPkValue();
			//获取组织下所有启用的工序
			Set<String> procedureNumberSet = getProcedureNumberByOrg((Long) pkValue);
			orgProcedureMap.put(org.getString("number"), procedureNumberSet);
		}
		//将数据放入缓存
		importTempCache.put("procedure", orgProcedureMap);
		
		//配额维度
		QFilter isDefault = new QFilter("isdefault", "=", true);
		QFilter enable = new QFilter("enable", "=", true);
		//默认配额类别
		DynamicObject defaultQuotaCategory = BusinessDataServiceHelper.loadSingle("fmm_quotacategory", "number,condimensionjson", new QFilter[] { isDefault,enable });
		if (defaultQuotaCategory != null) {
			//缓存默认配额类别 key:defaultquotacategory   value:默认配额类型number
			importTempCache.put("defaultquotacategory", defaultQuotaCategory.getString("number"));
		}
		
		//缓存数据：配额类别编码key-配额类别：配额维度数组value集合
		Map<Object, DynamicObject> quotaCategoryMapFromDb = BusinessDataServiceHelper.loadFromCache("fmm_quotacategory",
				"id,number,condimensionjson",
				new QFilter("number", "in", quotTypeNumberSet).and(new QFilter("enable", "=", "1")).toArray());
		Map<String,Set<String>> quotaCategoryMap = new HashMap<String,Set<String>>(16);
		for(DynamicObject category : quotaCategoryMapFromDb.values()){
			String conDimensionJson = category.getString("condimensionjson");
			// Each category's condimensionjson is parsed into a set of dimension names. Later code
			// only checks whether the set exists for a number, so a category that appears here
			// counts as valid.
			Set<String> quotaCategoryNumberSet = JSON.parseObject(conDimensionJson, Set.class);
			quotaCategoryMap.put(category.getString("number"), quotaCategoryNumberSet);
		}
		// The default category is added even if no bill names it, so a category filled in by
		// default still passes the existence check.
		if (defaultQuotaCategory != null) {
		    String conDimensionJson = defaultQuotaCategory.getString("condimensionjson");
		    Set<String> quotaCategoryNumberSet = JSON.parseObject(conDimensionJson, Set.class);
		    quotaCategoryMap.put(defaultQuotaCategory.getString("number"), quotaCategoryNumberSet);
		}
		//缓存到全局变量
		importTempCache.put("dimension", quotaCategoryMap);	
	}

	public void beforeImportData(BeforeImportDataEventArgs e) {
		boolean cancel = false;
	   //符合的bill数据
		Map<String,Object> sourceData = e.getSourceData();
		//1. 校验1：没有指定配额类别的话，默认采用默认配额类别
		Map<String,Object> orgMap = (Map<String,Object>) sourceData.get("org");
		Map<String, Object> quotaCategory = (Map<String, Object>) sourceData.get("quotacategory");
		//读入的数据没有配额维度数据
		if (quotaCategory == null) {
			String categoryNumber = (String) importTempCache.get("defaultquotacategory");
			if (StringUtils.isNotEmpty(categoryNumber)) {
				quotaCategory = new HashMap<>();
				quotaCategory.put("importprop", "number");
				quotaCategory.put("number", categoryNumber);
				sourceData.put("quotacategory", quotaCategory);
			}
		}
		
		if(quotaCategory!=null){
			String quotaCategoryNumber = (String) quotaCategory.get("number");
			Map<String,Set<String>> dimension = (Map<String,Set<String>>) importTempCache.get("dimension");
			if(dimension!=null&&StringUtils.isNotEmpty(quotaCategoryNumber)){
				Set<String> fields = dimension.get(quotaCategoryNumber);
				// A null set means the number was not among the enabled categories loaded at init,
				// either requested or default.
				if(fields==null){//该配额类型不存在（多重校验，已经过滤） 、或者 被禁用了（两种都不可以）
					cancel = true;
					String msg = ResManager.loadKDString("配额类型不存在或已禁用，无法导入。", "OutSourceQuotaImportPlugin_2", "mmc-fmm-formplugin", new Object[0]);
					e.addCancelMessage(0, 0 ,msg);
				}else{//该配额类型有效
					//校验2：如果维度中有工序的话，校验是否为空
					List<Map<String, Object>> entryentity = (List<Map<String, Object>>) sourceData.get("entryentity");
					if(entryentity!=null){
						for(int i = 0; i < entryentity.size();i++) {
							Map<String, Object> entry = entryentity.get(i);
							Map<String, Object> procedure = (Map<String, Object>) entry.get("procedure");
							String procedureNumber = null;
							if(procedure!=null){
								String procedureImportProp = (String) procedure.get("importprop");
								if("number".equals(procedureImportProp)){
									procedureNumber = (String) procedure.get("number");//工序
								}
							}
							// For category GXWWPE-002, an entry with no procedure number gets a
							// message at its index i. For any other category the procedure is set
							// to null, so the later procedure-existence check skips that entry.
							if("GXWWPE-002".equals(quotaCategoryNumber)){//配额类型为工序委外配额时，工序必录
								if(StringUtils.isEmpty(procedureNumber)){
									cancel = true;
									String msg = ResManager.loadKDString("配额类型为工序委外配额时，工序必须录入。", "OutSourceQuotaImportPlugin_0", "mmc-fmm-formplugin", new Object[0]);
									e.addCancelMessage(i, 0 ,msg);
								}
							}else{//配额类型为整单工序委外配额时，工序置空，但是不可以报错
								entry.put("procedure", null);
							}
						}
					}
				}
			}
		}
		
		if(orgMap!=null){
			String orgImportProp = (String) orgMap.get("importprop");
			Map<String,Set<String>> orgProcedureMap = (Map<String,Set<String>>) importTempCache.get("procedure");
			if("number".equals(orgImportProp)){//按编号导入
				String orgNumber = (String) orgMap.get("number");//组织
				// This may be null when the organisation was not found at init, and then every
				// non-empty procedure number on the bill is rejected.
				Set<String> procedureNumberSet = orgProcedureMap.get(orgNumber);
				//分录数据
				List<Map<String, Object>> entryentity = (List<Map<String, Object>>) sourceData.get("entryentity");
				if(entryentity!=null){
					//entry行数
					for(int i = 0; i < entryentity.size();i++) {
						//校验3：生效日期和失效日期
						Map<String, Object> entry = entryentity.get(i);
						Map<String,Object> procedure = (Map<String, Object>) entry.get("procedure");
						Object effectdate = entry.get("effectdate");
						Object expirydate = entry.get("expirydate");
						//校验生成日期和失效日期是否为空
						if(!Objects.isNull(effectdate) && !Objects.isNull(expirydate)){
							Date realEffectDate = getRealDate(effectdate);
							Date realExpirtyDate = getRealDate(expirydate);
							//校验生效日期是否小于等于失效日期
							if(!Objects.isNull(realEffectDate) && !Objects.isNull(realExpirtyDate) && realEffectDate.after(realExpirtyDate)) {
								cancel = true;
								String msg = String.format(ResManager.loadKDString("生效日期须小于失效日期。", "OutSourceQuotaImportPlugin_3", "mmc-fmm-formplugin", new Object[0]));
								e.addCancelMessage(i, 0 ,msg);
							}
						}
						if(procedure!=null){
                            //校验4：工序是否存在
							String procedureImportProp = (String) procedure.get("importprop");
							if("number".equals(procedureImportProp)){//按编号导入
								String procedureNumber = (String) procedure.get("number");//工序
								if(StringUtils.isNotEmpty(procedureNumber)){
									// The procedure must be one of the enabled procedures found
									// for the organisation's related organisations, as collected
									// in getProcedureNumberByOrg.
									if(procedureNumberSet == null || !procedureNumberSet.contains(procedureNumber)){
										cancel = true;
										String msg = String.format(ResManager.loadKDString("工序“%1$s”不是采购组织已审核可用的工序", "OutSourceQuotaImportPlugin_1", "mmc-fmm-formplugin", new Object[0]),procedureNumber);
										e.addCancelMessage(i, 0 ,msg);
									}
								}
							}
						}		
					}
				}
			}
		}
		// Errors are gathered across all checks first, so one cancel reports every failing entry,
		// and afterImportData is suppressed for the bill.
		if(cancel){
			e.setCancel(true);
			e.setFireAfterImportData(false);
		}
	}


	private Date getRealDate(Object date){
		Date res = null;
		if(date instanceof String){
			// Strings must match yyyy-MM-dd. A parse failure is only logged and yields null,
			// values that are already Date pass through, and any other type returns null.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				res = sdf.parse((String)date);
			} catch (ParseException e) {
				logger.info("日期转换格式出错，日期参数为："+date);
			}
		}else if(date instanceof Date){
			res = (Date)date;
		}
		return res;
	}

	/**
	 * 根据采购组织获取可用的工序编码集合
	 * @param pkValue
	 * @return
	 */
	private Set<String> getProcedureNumberByOrg(Long pkValue) {
		// Returns an empty set, never null, when no related organisation or base-data filter is
		// found.
		Set<String> procedureNumberSet = new HashSet(16);
		//获得采购组织ID
		OrgRelationParam orgRelationParam = new OrgRelationParam();
		orgRelationParam.setFromViewType(null);
		// Related organisations are looked up from this organisation toward view type "02". Their
		// ids then scope the mpdm_workprocedure base-data filter, further restricted to enabled
		// records.
		orgRelationParam.setToViewType("02");
		orgRelationParam.setOrgId(pkValue);
		orgRelationParam.setDirectViewType("fromorg");
		List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(orgRelationParam);
		if(bizRelationOrgIds!=null&&bizRelationOrgIds.size()>0){
			//获取采购组织下的工序
			QFilter filter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workprocedure",bizRelationOrgIds, true);
			if (filter != null) {
				filter.and(new QFilter("enable", "=", "1"));
				Map<Object, DynamicObject> procedureMap = BusinessDataServiceHelper.loadFromCache("mpdm_workprocedure","number", filter.toArray());
				if(procedureMap!=null&&procedureMap.size()>0){
					for (DynamicObject dynamicObject : procedureMap.values()) {
						String number = dynamicObject.getString("number");
						procedureNumberSet.add(number);
					}
				}
			}
		}
		return procedureNumberSet;
	}
}
