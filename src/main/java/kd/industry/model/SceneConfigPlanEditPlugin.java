/*
 * Drives a form for configuring scene plans over a process plan library. When the library field is
 * bound or changed, the library is embedded read-only in the flow container, and each node's
 * configuration items are opened as child forms in up to fifteen fixed panels. Selecting a node
 * shows only that node's panels and assigns each scene parameter the node references to one of
 * five slots. Choosing a group in a slot opens parameter forms in that slot's sub-panels and
 * applies base data defaults. Values typed into the parameter child forms are gathered per node
 * and scene parameter, serialized to base64 and stored in scenparamconfigxml_tag. The page cache
 * ties these steps together: it holds the node-to-panel mapping, each child page id under a
 * nodeId_formId key, and the change flag read on close.
 */
package kd.industry.model;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.industry.model.bean.BaseDataConfig;
import kd.industry.model.bean.EntitySetingParam;
import kd.industry.model.bean.ScenParamConfig;
import kd.industry.model.bean.ScenParamConfigEntrys;
import kd.industry.model.cust.ConfigCustPlugin;
import kd.industry.model.cust.FlowMageCustPlugin;
import kd.industry.model.cust.ParamSetingCustPlugin;
import kd.mmc.fmm.business.industry.model.EntityControlUtils;

/**
 * @Description : 场景配置身界面控制类
 */
public class SceneConfigPlanEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	/**
	 * Container that holds the embedded process plan library form. It is shown while a library is
	 * set and hidden together with the configuration container when the library is cleared.
	 */
	private static final String FLOWMAGECONAINER="flowmageconainer";
	/**
	 * Page cache key under which showICTForm stores the page id of the embedded library form.
	 */
	private static final String FLOWMAGECHILDPAGEID="flowmagepageid";
	private static final String CONFIGINFOCONTAINER="configinfocontainer";
	private static final String SCENPARAMAP="scenparamap";
	private static final String CHILDSCENEPANELAP="scenepanelap";
    private static final String LABELAP="labelap";
	private static final String UNDERLINE_LABEL="_";
	/**
	 * Page cache key for the JSON map from node id to the panel keys of that node. parseConfig
	 * writes it and the selectcellid change reads it.
	 */
	private static final String SELECTCELLIDPANELMAPPING_CACHE="selectCellIdPanelMapping";
	/**
	 * Page cache key for the change flag. It is set to "true" by the library case and by any field
	 * not handled explicitly, and beforeClosed reads it to decide whether to check for unsaved
	 * data.
	 */
	private static final String CHECKDATACHANGE_CACHE="checkDataChange";
	private static final String SCENEPARAM_CACHE="SCENEPARAM";
	/**
	 * Fifteen fixed panel slots. parseConfig fills them in order, one per configuration item
	 * counted across all nodes, and stops placing items once all fifteen are used.
	 */
	private static String[] CONFIGPANELS = {"flexpanelap1", "flexpanelap2","flexpanelap3","flexpanelap4","flexpanelap5",
			                               "flexpanelap6","flexpanelap7","flexpanelap8","flexpanelap9","flexpanelap10",
			                               "flexpanelap11","flexpanelap12","flexpanelap13","flexpanelap14","flexpanelap15"};
	/**
	 * Captions paired by index with CONFIGPANELS; the label at index n names the item shown in
	 * panel n.
	 */
	private static String[] CONFIGLABELS = {"labelap1", "labelap2","labelap3","labelap4","labelap5",
            "labelap6","labelap7","labelap8","labelap9","labelap10",
            "labelap11","labelap12","labelap13","labelap14","labelap15"};
	/**
	 * Five scene parameter slots. Index i is shared with SCENGROUP, ORGFIELD and NODE_PARAM, so
	 * entry i of each array belongs to the same slot. Child parameter forms go into sub-panels
	 * named by appending one more digit, e.g. slot 2 and sub-panel 1 give "scenepanelap21".
	 */
	private static String[] SCENEPANELAP = {"scenepanelap0", "scenepanelap1","scenepanelap2", "scenepanelap3","scenepanelap4"};
	private static String[] SCENGROUP={"scengroup_0","scengroup_1","scengroup_2","scengroup_3","scengroup_4"};
	private static String[] ORGFIELD={"orgfield0","orgfield1","orgfield2","orgfield3","orgfield4"};
	private static String[] NODE_PARAM={"node_param0","node_param1","node_param2","node_param3","node_param4"};
	/**
	 * Resolves a parameter app id to its published parameter object, whose form id selects the
	 * parameter form to open. The field is static and is reassigned by every new plugin instance.
	 */
	private static IParameterReaderService readerService=null;
	
	/**
	 * Each construction builds a new reader and stores it in the shared static field.
	 */
	public SceneConfigPlanEditPlugin() {
		readerService=new ParameterReaderServiceImpl();
    }
	
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    	// All configuration panels and scene slots start hidden, so that later only the panels of
    	// the selected node become visible.
    	getView().setVisible(false,CONFIGPANELS);
    	getView().setVisible(false,SCENEPANELAP);
    	// With a library already present, the embedded form and the configuration panels are built
    	// at once. Without one, the flow container keeps its designed visibility.
    	DynamicObject processplanlib=(DynamicObject)getModel().getValue("processplanlib");
    	if(processplanlib!=null) {
    		getView().setVisible(true,FLOWMAGECONAINER);
    		showICTForm(processplanlib.getPkValue());
        	parseConfig(processplanlib);
    	}
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change entry is read, so for a multi-row change newValue is that of the
        // first row.
        ChangeData[] changeDatas = e.getChangeSet();
        Object newValue = changeDatas[0].getNewValue();
        changeDatas[0].getOldValue();
        String key=e.getProperty().getName();
        switch (key) {
	        // A new library rebuilds the embedded form and all configuration panels. Clearing it
	        // hides both the flow and configuration containers. Either way the change flag is set.
	        case "processplanlib":
	        	if(newValue!=null) {
	        		DynamicObject processplanLib=(DynamicObject)newValue;
	        		showICTForm(processplanLib.getPkValue());
	            	parseConfig(processplanLib);
		    		getView().setVisible(true,FLOWMAGECONAINER);
	        	}else {
	        		getView().setVisible(false,new String[]{FLOWMAGECONAINER,CONFIGINFOCONTAINER});
	        	}
	        	getPageCache().put(CHECKDATACHANGE_CACHE, "true");
	        	break;
	        case "selectcellid":
	        	// Every configuration panel is hidden before the selected node's panels are shown,
	        	// so panels of the previously selected node do not stay visible.
	        	getView().setVisible(false,CONFIGPANELS);
	        	String selectCellId=(String)newValue;
	        	String panelMappingJson=getPageCache().get(SELECTCELLIDPANELMAPPING_CACHE);
	        	if(StringUtils.isNotBlank(panelMappingJson)&&StringUtils.isNotBlank(selectCellId)) {
	        		getView().setVisible(true,new String[]{CONFIGINFOCONTAINER,SCENPARAMAP});
		        	// The cached JSON is the node-to-panel map written in parseConfig. It is read
		        	// back as lists, e.g. node "n1" may map to ["flexpanelap1","flexpanelap3"]. A
		        	// node without configuration items has no key, so only the containers become
		        	// visible.
		        	Map<String,List<String>> selectCellIdPanelMapping=SerializationUtils.fromJsonString(panelMappingJson, Map.class);
		        	List<String> panels=selectCellIdPanelMapping.get(selectCellId);
		        	if(panels!=null) getView().setVisible(true,panels.toArray(new String[0]));
		        	//隐藏场景参数界面
		        	getView().setVisible(false,SCENEPANELAP);
		        	// parseSceneParam writes NODE_PARAM values for the node's scene parameters,
		        	// and each write comes back into this method through the node_param cases.
		        	parseSceneParam(selectCellId);
	        	}else {
	        		getView().setVisible(false,new String[]{CONFIGINFOCONTAINER,SCENPARAMAP});
	        	}
	        	break;
           // The value has the form nodeId_sceneParamId_slot, as built in parseSceneParam. For
           // example, "n1_1001_0" yields node "n1", scene parameter 1001 and slot 0. The
           // positional split relies on the node id holding no underscore.
           case "node_param0":
           case "node_param1":
           case "node_param2":
           case "node_param3":
           case "node_param4":
        	    if(newValue!=null) {
        	    	String nodeParam=(String)newValue;
            	    String[] splitStr=StringUtils.split(nodeParam, UNDERLINE_LABEL);
                 	Long sceneParamid=Long.parseLong(splitStr[1]);
                 	int i=Integer.parseInt(splitStr[2]);
                 	DynamicObject processplanlib=(DynamicObject)getModel().getValue("processplanlib");
                 	if(processplanlib==null)return;
                 	DynamicObjectCollection processLibEntrys=processplanlib.getDynamicObjectCollection("entryentity");
                 	if(processLibEntrys==null||processLibEntrys.size()<1)return;
                 	//从缓存中将当前所有引用的场景参数先查询出来
                 	Map<Object, DynamicObject> sceneparamsCache=getSceneparam(processLibEntrys);
                 	DynamicObject sceneParamsDy=sceneparamsCache.get(sceneParamid);
                 	//设置场景参数的名称
                 	BasedataEdit control=(BasedataEdit) getControl(SCENGROUP[i]);
                 	control.setCaption(new LocaleString(sceneParamsDy.getLocaleString("name").getLocaleValue()));
                 	QFilter qf=new QFilter("sceneparamid","=",sceneParamid);
                 	control.setQFilter(qf);
                 	// The slot's current state is stored right away, so the serialized field gains
                 	// an entry for this node and parameter even before a group is chosen.
                 	setScenParamConfigData(splitStr[0],sceneParamid,i,sceneParamsDy);
                }
        	    break;
           case "scengroup_0":
           case "scengroup_1":
           case "scengroup_2":
           case "scengroup_3":
           case "scengroup_4":
           case "scengroup_5":
        	   if(newValue!=null) {
        		   DynamicObject scenGroup=(DynamicObject)newValue;
                   DynamicObject processplanlib=(DynamicObject)getModel().getValue("processplanlib");
                   if(processplanlib==null)return;
                   DynamicObjectCollection processLibEntrys=processplanlib.getDynamicObjectCollection("entryentity");
                   if(processLibEntrys==null||processLibEntrys.size()<1)return;
                   //场景分组
                   Long scenGroupId=scenGroup.getLong("id");
                   // The slot comes from the field key, e.g. "scengroup_3" splits into "scengroup"
                   // and "3", giving slot 3. That slot selects NODE_PARAM[3], which names the
                   // scene parameter the group belongs to.
                   String[] split=StringUtils.split(key,UNDERLINE_LABEL);
                   int i=Integer.parseInt(split[1]);
                   String nodeParam=(String)getModel().getValue(NODE_PARAM[i]);
                   //更新过后的场景参数的id
                   String[] splitStr=StringUtils.split(nodeParam, UNDERLINE_LABEL);
                   Long sceneParamid=Long.parseLong(splitStr[1]);
                   Map<Object, DynamicObject> sceneparamsCache=getSceneparam(processLibEntrys);
                   DynamicObject sceneParamsDy=sceneparamsCache.get(sceneParamid);
                   // The scene parameter's entry rows each name a scene group, a config type, a
                   // config object, a field tag and a default. Only the rows of the chosen group
                   // are kept below.
                   DynamicObjectCollection sceneParamsEntrys= sceneParamsDy.getDynamicObjectCollection("entryentity");
                   //过滤出当前选择场景分组引用的场景参数
		           List<DynamicObject> selectEntrys=sceneParamsEntrys.stream().filter(row -> scenGroupId.equals(row.getLong("scenegroup.id"))).collect(Collectors.toList());
                   // Rows of type "B" open parameter forms in this slot's sub-panels. Rows of type
                   // "A" then write their defaults into the base configuration forms already
                   // opened for the selected node.
                   showParamForm(i,selectEntrys);
                   setBaseDataDefaultValue(selectEntrys);
        	   }else {
        		   // Clearing a group hides the four sub-panels of all five slots, not only those
        		   // of this slot.
        		   setAllSceneParamPanelVisible(false);
        	   }
        	   break;
      default:
    	  // Any other field change marks the data as changed for the close check.
    	  getPageCache().put(CHECKDATACHANGE_CACHE, "true");
           break;
        }
    }
     
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate) e.getSource();
        String operateKey = source.getOperateKey();
        // On save or submit, each filled slot is rebuilt from its child forms, so values typed
        // into them after the slot was filled reach scenparamconfigxml_tag before the operation
        // runs.
        if (StringUtils.equalsIgnoreCase("save", operateKey)||StringUtils.equalsIgnoreCase("submit", operateKey)) {
        	for(String nodeParam:NODE_PARAM) {
        		//更新后的场景参数的id、分组、组织信息
        		String nodeParamValue=(String)getModel().getValue(nodeParam);
        		// Blank slots are skipped. A missing library or empty entry list ends the method
        		// at the first filled slot, without storing anything.
        		if(StringUtils.isBlank(nodeParamValue))continue;
        		String[] splitStr=StringUtils.split(nodeParamValue, UNDERLINE_LABEL);
             	Long sceneParamid=Long.parseLong(splitStr[1]);
             	int i=Integer.parseInt(splitStr[2]);
             	DynamicObject processplanlib=(DynamicObject)getModel().getValue("processplanlib");
             	if(processplanlib==null)return;
             	DynamicObjectCollection processLibEntrys=processplanlib.getDynamicObjectCollection("entryentity");
             	if(processLibEntrys==null||processLibEntrys.size()<1)return;
             	Map<Object, DynamicObject> sceneparamsCache=getSceneparam(processLibEntrys);
             	DynamicObject sceneParamsDy=sceneparamsCache.get(sceneParamid);
             	setScenParamConfigData(splitStr[0],sceneParamid,i,sceneParamsDy);
        	}
        }
    }
    
    /**
     * 设置场景参数配置数据存储至表单字段中
     * @param nodeId 节点id
     * @param sceneParamid 所属场景参数id
     * @param i 所属参数site
     * @param sceneParamsDy 场景参数Dy
     */
    private void setScenParamConfigData(String nodeId, Long sceneParamid, int i, DynamicObject sceneParamsDy) {
    	 //读取已设置的场景分组
    	 Map<String,ScenParamConfig> scenParamConfigMap=getScenParamConfigMap(); 
    	 // A new config is built for this node and scene parameter. It is put into the map read
    	 // from the form field, replacing any entry under the same key, and the whole map is
    	 // written back.
    	 ScenParamConfig scenParamConfig=new ScenParamConfig();
    	 scenParamConfig.setNodeId(nodeId);
    	 scenParamConfig.setSceneParamId(sceneParamid);
    	 //获取当前选择的场景分组
    	 DynamicObject scenGroup=(DynamicObject)getModel().getValue(SCENGROUP[i]);
    	 //获取当前选择组织信息
		 DynamicObjectCollection orgs=(DynamicObjectCollection)getModel().getValue(ORGFIELD[i]);
		 // Each selected organization's id is taken from fbasedataid_id of the multi-select row.
		 // With no selection, no organization is added.
		 if(orgs!=null&&orgs.size()>0) {
		    for(DynamicObject org:orgs) {
    	           //添加场景分组组织
    		       scenParamConfig.addOrgfields(org.getLong("fbasedataid_id"));
    	     }
		 }
    	 // Without a chosen group, only the node, the scene parameter and the organizations are
    	 // stored.
    	 if(scenGroup!=null) {
    	     Long scenGroupId=scenGroup.getLong("id");
    	     scenParamConfig.setScengroupId(scenGroup.getLong("id"));
	         //获取场景参数下的分录
    	     DynamicObjectCollection sceneParamsEntrys= sceneParamsDy.getDynamicObjectCollection("entryentity");
	  //过滤出当前选择场景分组引用的场景参数
             List<DynamicObject> selectEntrys=sceneParamsEntrys.stream().filter(row -> scenGroupId.equals(row.getLong("scenegroup.id"))).collect(Collectors.toList());
	          // Only rows of config type "B" are gathered here. Rows of type "A" are handled by
	          // setBaseDataDefaultValue when the group is chosen.
	          List<DynamicObject> paramEntrys=selectEntrys.stream().filter(k -> StringUtils.equalsIgnoreCase(k.getString("configtype"), "B")).collect(Collectors.toList());
	         //引用使用参数配置实体的参数引用
	         Map<String,List<DynamicObject>> paramEntrysGroups=paramEntrys.stream().collect(Collectors.groupingBy(r->r.getString("configobjstr")));
	         //遍历参数配置实体
	         for(Map.Entry<String, List<DynamicObject>> stringListEntry:paramEntrysGroups.entrySet()) {
	        	    //取出参数配置实体编码
	        	    String appid = stringListEntry.getKey();
                    // configobjstr holds the parameter app id, which is resolved to the form id
                    // that showParamForm used when it opened the form.
                    ParamPublishObject parameterObject = readerService.getParameterObject(null, appid);
                    String formId = parameterObject.getFormId();
                    // This is the same nodeId_formId key under which the child page id was cached
                    // when the form was shown. If no form was opened for it, or its view no longer
                    // exists, that entity contributes nothing.
                    String pageIdKey=nodeId+UNDERLINE_LABEL+formId;
                    //子界面的pageId
                    String childPageId=getPageCache().get(pageIdKey);
                    if(StringUtils.isBlank(childPageId)) {
                    	continue;
                    }
                    IFormView childView = getView().getView(childPageId);
                    if(childView==null)continue;
                    //取出参数配置实体的参数配置list
        	    	ScenParamConfigEntrys paramConfigEntrys=new ScenParamConfigEntrys();
        	    	paramConfigEntrys.setParamEntityId(formId);
        	        //取出子界面的dataModel
        	        IDataModel childModel = childView.getModel();
		            List<DynamicObject> oneEntityParamEntrys=stringListEntry.getValue();
		            for(DynamicObject paramEntry:oneEntityParamEntrys) {
		            	 String fieldTag=paramEntry.getString("fieldtag");
		            	 // Each configured field's current value is read from the child model by
		            	 // its field tag and stored as a string under that tag.
		            	 String value=EntityControlUtils.getValue(childModel,fieldTag);
		            	 paramConfigEntrys.putFieldSettings(fieldTag,value);
		            }
        	 scenParamConfig.setEntrys(paramConfigEntrys);
	         }
    	 }	 
    	 scenParamConfigMap.put(scenParamConfig.getKey(), scenParamConfig);
    	 //设置场景参数配置到表单字段上
    	 setScenParamConfig(scenParamConfigMap);
    }  

	/**
     * 设置基础配置的默认值
     * @param selectEntrys 场景参数分录
     */
	private void setBaseDataDefaultValue(List<DynamicObject> selectEntrys) {
		//引用的参数
		  List<DynamicObject> basedataEntrys=selectEntrys.stream().filter(k -> StringUtils.equalsIgnoreCase(k.getString("configtype"), "A")).collect(Collectors.toList());
		  Map<String, List<DynamicObject>> basedataEntrysGroups = basedataEntrys.stream().collect(Collectors.groupingBy(r -> r.getString("configobjstr")));
		  //遍历基础参数配置实体
		  for(Map.Entry<String, List<DynamicObject>> stringListEntry:basedataEntrysGroups.entrySet()) {
			    String configEntity = stringListEntry.getKey();
			    String selectNodeId=(String) getModel().getValue("selectcellid");
			    StringBuilder pageCacheKey = new StringBuilder(50);
                // The key has the form selectedNode_configEntity, matching what showBaseConfigForm
                // cached. For example, node "n1" and entity "entA" give "n1_entA". An entity with
                // no cached page is skipped.
                pageCacheKey.append(selectNodeId).append(UNDERLINE_LABEL).append(configEntity);
                String childPageId=getPageCache().get(pageCacheKey.toString());
                if(StringUtils.isBlank(childPageId)) {
                	continue;
                }
                IFormView childView = getView().getView(childPageId);
                IDataModel childModel = childView.getModel();
                List<DynamicObject> oneEntityParamEntrys=stringListEntry.getValue();
		         for(DynamicObject paramEntry:oneEntityParamEntrys) {
		        	 String fieldTag=paramEntry.getString("fieldtag");
		        	 String defaultValue=paramEntry.getString("defaultvalue");
		        	 String defaultText=paramEntry.getString("defaultvaluetxt_tag");
		        	 BaseDataConfig baseConfig=new BaseDataConfig();
		             baseConfig.setFieldtag(fieldTag);
		             baseConfig.setFieldname(paramEntry.getString("fieldname"));
		             baseConfig.setDefaultvalue(defaultValue);
		             baseConfig.setDefaultvalue_tag(defaultText);
		             // Each row's default value and display text are written into the child model
		             // through EntityControlUtils.
		             EntityControlUtils.setDefaultValue(childModel,baseConfig);
		         }
		         // The child model was changed from this parent plugin, so the child view's
		         // pending actions are pushed to the client here.
		         getView().sendFormAction(childView);
		  }
	} 
	
    /**
     * 显示参数界面
     * @param i 场景参数序号
     * @param selectEntrys 场景参数分录
     */
	private void showParamForm(int i,List<DynamicObject> selectEntrys) {
	       // Only rows of config type "B" become parameter forms. Each distinct configobjstr gets
	       // its own form and sub-panel.
	       List<DynamicObject> paramEntrys=selectEntrys.stream().filter(k -> StringUtils.equalsIgnoreCase(k.getString("configtype"), "B")).collect(Collectors.toList());
			//先隐藏所有的场景参数界面
			setSceneParamPanelVisible(false,i);
			//引用使用参数配置实体的参数引用
			Map<String,List<DynamicObject>> paramEntrysGroups=paramEntrys.stream().collect(Collectors.groupingBy(r->r.getString("configobjstr")));
			//遍历参数配置实体
			int k=0;
	         for(Map.Entry<String, List<DynamicObject>> stringListEntry:paramEntrysGroups.entrySet()) {
	        	    //取出参数配置实体编码
	        	    String appid = stringListEntry.getKey();
                    // The app id is resolved to its published parameter object, and that object's
                    // form id is the form shown.
                    ParamPublishObject parameterObject = readerService.getParameterObject(null, appid);
                    String formId = parameterObject.getFormId();
                    //配置实体参数界面配置实体
        	        EntitySetingParam setingParam=new EntitySetingParam();
        	        //设置当前选择的节点
		            setingParam.setSelectNodeId((String) getModel().getValue("selectcellid"));
		            setingParam.setEntityKey(formId);
                    List<DynamicObject> oneEntityParamEntrys=stringListEntry.getValue();
			         for(DynamicObject paramEntry:oneEntityParamEntrys) {
			        	 String fieldTag=paramEntry.getString("fieldtag");
			        	 String defaultValue=paramEntry.getString("defaultvalue");
			        	 String defaultText=paramEntry.getString("defaultvaluetxt_tag");
			        	 BaseDataConfig baseConfig=new BaseDataConfig();
			             baseConfig.setFieldtag(fieldTag);
			             baseConfig.setFieldname(paramEntry.getString("fieldname"));
			             baseConfig.setDefaultvalue(defaultValue);
			             baseConfig.setDefaultvalue_tag(defaultText);
			             setingParam.addBaseDataConfigs(baseConfig);
			         }
			         HashMap<String, Object> param = new HashMap<String, Object>(1);
			         // The setting object is passed as JSON in the custom parameter
			         // "settingparam", where the child plugin can read it.
			         param.put("settingparam", SerializationUtils.toJsonString(setingParam));
			         StringBuilder targetPanel = new StringBuilder(10);
					 targetPanel.append(CHILDSCENEPANELAP).append(i);
					 targetPanel.append(k++);
		             // The form opens with ParamSetingCustPlugin, and its page id is cached under
		             // selectedNode_formId. setScenParamConfigData later uses that key to read the
		             // values back.
		             viewParamConfigForm(setingParam.getSelectNodeId(), formId, targetPanel.toString(),param);
		             getView().setVisible(true, targetPanel.toString());
		      }
	}  

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {}
    
    /**
     * 解析使用场景参数
     */
	private void parseSceneParam(String selectCellId) {
		// Scene parameter i of the selected node takes slot i: its panel is shown and
		// NODE_PARAM[i] is set. Only five slots exist in the arrays.
		DynamicObject processplanlib=(DynamicObject)getModel().getValue("processplanlib");
		if(processplanlib!=null) {
        	DynamicObjectCollection processLibEntrys=processplanlib.getDynamicObjectCollection("entryentity");
        	if(processLibEntrys==null||processLibEntrys.size()<1)return;
        	//获取当前选择节点的最新数据
        	DynamicObject processLibEntry=getProcessLibEntryByNodeId(processLibEntrys,selectCellId);
        	if(processLibEntry==null)return;
        	//获取该节点下的引用的所有场景参数
        	DynamicObjectCollection sceneparams=processLibEntry.getDynamicObjectCollection("sceneparam");
        	for(int i=0;i<sceneparams.size();i++) {
                getView().setVisible(true, SCENEPANELAP[i]);
        		DynamicObject sceneparam=sceneparams.get(i);
        		StringBuilder keyStr = new StringBuilder(100);
            	keyStr.append(selectCellId);
            	// For example, node "n1" whose second scene parameter has id 1001 gets
            	// "n1_1001_1". The node_param handler splits this value back apart.
            	keyStr.append(UNDERLINE_LABEL).append(sceneparam.get("fbasedataid_id")).append(UNDERLINE_LABEL).append(i);
        		// Setting the value fires the node_param case of propertyChanged, which captions
        		// and filters the slot's group field and stores the slot config.
        		getModel().setValue(NODE_PARAM[i],keyStr);
        	}
		}
	} 	 
			 
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The unsaved-data prompt is enabled only when status is "A" and the change flag is
        // "true". In every other case the check is switched off, even if the model changed.
        String checkDataChange=getPageCache().get(CHECKDATACHANGE_CACHE);
        String status=(String)getModel().getValue("status");
        if("A".equalsIgnoreCase(status)&&"true".equalsIgnoreCase(checkDataChange)) {
        	e.setCheckDataChange(true);
        }else {
        	e.setCheckDataChange(false);
        }
    }

    /**
     * 解析业务工艺数据模型生成配置界面
     */
    private void parseConfig(DynamicObject processplanLib) {
    	// No library or no entries means no panels are built, and the node-to-panel cache is not
    	// rewritten.
    	if(processplanLib==null)return;
    	DynamicObjectCollection processLibEntrys=processplanLib.getDynamicObjectCollection("entryentity");
    	if(processLibEntrys==null||processLibEntrys.size()<1)return;
    	//解析业务工艺数据模型
    	String cellsData="";
    	 // Node data is read straight from the library record. If several rows come back, the last
    	 // row's nodedata_tag is used.
    	 QFilter filter = new QFilter("id", "=", processplanLib.getPkValue());
         try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ":query BaseConfig",
                 "fmm_processplanlib", "nodedata,nodedata_tag", filter.toArray(), null)) {
             while (dataSet.hasNext()) {
                 Row next = dataSet.next();
                 cellsData = next.getString("nodedata_tag");
             }
         }
    	//解析JSON => Map<String,Map<String,String>> key => cellid ,value => json to map ,key=>ele,value=>setting par
    	@SuppressWarnings("unchecked")
		Map<String, Map<String, String>> cellsDataMap=(Map<String, Map<String, String>>) JSON.parse(cellsData);
    	//从缓存中将所有的节点先查询出来，key => id,value => processplannode dy
    	Map<Object,DynamicObject> processNodeCachemap=getProcessNodeMap(processLibEntrys);
    	//从缓存中将所有的配置项先查询出来，key => id,value => baseconfigdef dy
    	Map<Object,DynamicObject> baseConfigCachemap=getBaseConfigMap(processLibEntrys,processNodeCachemap);
    	//选择对应节点的控件Id
    	Map<String,Set<String>> selectCellIdPanelMapping=new HashMap<String,Set<String>>(processLibEntrys.size());
    	//开始解析每个工艺节点的基础配置，设置完成后，记录选择节点Id、和对应的控制组件Id的映射，后面使用节点选择时用到
        int panelIndex=0;
        for(int i=0;i<processLibEntrys.size();i++) {
        	DynamicObject processLibEntry=processLibEntrys.get(i);
            DynamicObject processNode = processLibEntry.getDynamicObject("processnodeid");
            if (processNode == null) continue;
            //读取处理后的处理节点
            processNode=processNodeCachemap.get(processNode.getPkValue());
            if(processNode==null) continue;
            //选择节点Key
            String selectid=processLibEntry.getString("nodeid");
            //获取到所有的配置实体
            DynamicObjectCollection configObjs=processNode.getDynamicObjectCollection("configobj");
            //遍历每个配置项，每个控件展示一个配置项
            for(DynamicObject configObj:configObjs) {
            	// Each configobj row references a base configuration definition through
            	// fbasedataid_id. A definition missing from the loaded map is skipped and uses no
            	// panel.
            	Object baseConfigId = configObj.get("fbasedataid_id");
	            DynamicObject baseConfigObj = baseConfigCachemap.get(baseConfigId);
	            if (baseConfigObj == null) {
	                continue;
	            }
	            //配置实体
	            configObj=baseConfigObj.getDynamicObject("configobj");
	            //配置项参数对应的聚合根实体编码
	            String configObjEntity=configObj.getString("number");
	            //获取当前配置项的Label
	            if(panelIndex>=CONFIGPANELS.length) break;
	            Label control = getControl(CONFIGLABELS[panelIndex]);
	            control.setText(configObj.getLocaleString("name").toString());
	            //获取当前配置项的配置Panel
	            String panel=CONFIGPANELS[panelIndex++];
	            EntitySetingParam setingParam=getEntitySetingParam(cellsDataMap,baseConfigObj,processLibEntry);
	            HashMap<String, Object> param = new HashMap<String, Object>(1);
                param.put("settingparam", SerializationUtils.toJsonString(setingParam));
	            //通过动态表单显示查看配置界面
	            showBaseConfigForm(selectid,configObjEntity, panel,param);
	            // The node-to-panel map gets this panel, so selecting the node later shows it.
	            Set<String> panels=selectCellIdPanelMapping.computeIfAbsent(selectid, k -> new HashSet<String>(10));
	            panels.add(panel);
            }
        }
        //设置缓存，记录选择节点Id、和对应的控制组件Id的映射
        getPageCache().put(SELECTCELLIDPANELMAPPING_CACHE, SerializationUtils.toJsonString(selectCellIdPanelMapping));
    } 
    
    /**
     * 获取参数界面配置实体
     * @param cellsDataMap 流程明细数据
     * @param baseConfigObj 基础参数配置
     * @param processLibEntry 工艺节点数据模型
     * @return
     */
	private EntitySetingParam getEntitySetingParam(Map<String, Map<String, String>> cellsDataMap,
			DynamicObject baseConfigObj, DynamicObject processLibEntry) {
		//配置实体
        DynamicObject configObj=baseConfigObj.getDynamicObject("configobj");
        //配置项参数对应的聚合根实体编码
        String configObjEntity=configObj.getString("number");
        // The setting object carries the node id, the node name from the cell data when present,
        // the definition id and the entity key.
        String selectid=processLibEntry.getString("nodeid");
        EntitySetingParam setingParam=new EntitySetingParam();
        //设置当前选择的节点
        setingParam.setSelectNodeId(selectid);
        Map<String, String> map = cellsDataMap.get(selectid);
        //设置节点名称
        if(map!=null) {
            setingParam.setSelectNodeName(map.get("selectname"));
        }
        //设置基础配置参数的id
        setingParam.setBaseConfigId(baseConfigObj.getLong("id"));
        //获取当前配置项的实体编码用于匹配对应的参数界面
        setingParam.setEntityKey(configObjEntity);
        //遍历基础参数的配置分录
        DynamicObjectCollection baseConfigEntrys=baseConfigObj.getDynamicObjectCollection("entryentity");
        // Each entry row of the definition becomes one field setting with visibility, required,
        // lock, default, default text and description.
        for(DynamicObject baseConfigEntry:baseConfigEntrys) {
        	BaseDataConfig baseConfig=new BaseDataConfig();
            baseConfig.setFieldtag(baseConfigEntry.getString("fieldtag"));
            baseConfig.setFieldname(baseConfigEntry.getString("fieldname"));
            baseConfig.setFieldtype(baseConfigEntry.getString("fieldtype"));
            baseConfig.setVisible(baseConfigEntry.getBoolean("visible"));
            baseConfig.setMustinputble(baseConfigEntry.getBoolean("mustinputble"));
            baseConfig.setIslock(baseConfigEntry.getBoolean("islock"));
            baseConfig.setDefaultvalue(baseConfigEntry.getString("defaultvalue"));
            baseConfig.setDefaultvalue_tag(baseConfigEntry.getString("defaultvaluetxt_tag"));
            baseConfig.setFielddesc(baseConfigEntry.getString("fielddesc"));
            setingParam.addBaseDataConfigs(baseConfig);
        }
		return setingParam;
	}
    
	/** 
	 * 获取基础参数配置实体Map
	 * @param processLibEntrys 
	 * @param processNodeCachemap
	 */
	private Map<Object,DynamicObject> getBaseConfigMap(DynamicObjectCollection processLibEntrys,Map<Object,DynamicObject> processNodeCachemap){
		// Distinct definition ids from every node's configuration items are gathered, so a
		// definition used by several nodes is loaded once.
		Set<Object> baseConfigIds=new HashSet<Object>(processLibEntrys.size());
        for(DynamicObject processLibEntry:processLibEntrys) {
        	DynamicObject processNode = processLibEntry.getDynamicObject("processnodeid");
            if (processNode == null) continue;
            //读取处理后的处理节点
            processNode=processNodeCachemap.get(processNode.getPkValue());
            if(processNode==null) continue;
            //获取到所有的配置实体
            DynamicObjectCollection configObjs=processNode.getDynamicObjectCollection("configobj");
        	for(DynamicObject configObj:configObjs) {
        		//添加基础配置到set中，后面统一查询
        		long fbasedataid_id = configObj.getLong("fbasedataid_id");
        		baseConfigIds.add(fbasedataid_id);
        	}
        }
        Map<Object,DynamicObject> baseConfigCachemap;
        if(baseConfigIds.size()>0) {
        	//过滤条件
        	QFilter filter = new QFilter("id", "in", baseConfigIds.toArray());
        	// Only the listed properties are loaded. A new entry property read in
        	// getEntitySetingParam has to be added to this list as well.
        	baseConfigCachemap = BusinessDataServiceHelper.loadFromCache("fmm_baseconfigdef","number,configobj.id,configobj.number,entryentity.id,"
		                     +"fieldname,fieldtag,fieldtype,visible,mustinputble,islock,defaultvalue,defaultvaluetxt,defaultvaluetxt_tag,fielddesc", filter.toArray());
        }else {
        	// With no ids, an empty map is returned and no load is made.
        	baseConfigCachemap=new HashMap<Object,DynamicObject>(0);
        }
        return baseConfigCachemap;
	}

	/** 
	 * 获取流程节点节点实体Map
	 * @param processLibEntrys 
	 */
	private Map<Object,DynamicObject> getProcessNodeMap(DynamicObjectCollection processLibEntrys){
		// Distinct process node primary keys are gathered from all entries and loaded in one call.
		// Entries without a node are skipped, and no ids give an empty map.
		Set<Object> processNodeIds=new HashSet<Object>(processLibEntrys.size());
        for(DynamicObject processLibEntry:processLibEntrys) {
        	DynamicObject processNode = processLibEntry.getDynamicObject("processnodeid");
            if (processNode == null) continue;
            processNodeIds.add(processNode.getPkValue());
        }
        Map<Object,DynamicObject> processNodeCachemap;
        if(processNodeIds.size()>0) {
        	processNodeCachemap = BusinessDataServiceHelper.loadFromCache(processNodeIds.toArray(),"fmm_processplannode");
        }else {
        	processNodeCachemap=new HashMap<Object,DynamicObject>(0);
        }
        return processNodeCachemap;
	}

	/** 
	 * 获取场景参数实体Map
	 * @param processLibEntrys 
	 */
	private Map<Object,DynamicObject> getSceneparam(DynamicObjectCollection processLibEntrys){
		// Scene parameter ids are gathered from every entry, not only the selected node, so one
		// call loads all parameters the library references, keyed by id.
		Set<Object> sceneparamIds=new HashSet<Object>(processLibEntrys.size());
        for(DynamicObject processLibEntry:processLibEntrys) {
    		DynamicObjectCollection sceneparams=processLibEntry.getDynamicObjectCollection("sceneparam");
    		if(sceneparams!=null&&sceneparams.size()>=1) {
		        for(DynamicObject sceneparam:sceneparams)
		        	sceneparamIds.add(sceneparam.get("fbasedataid_id"));
    		}
        }
        Map<Object,DynamicObject> sceneparamCachemap;
        if(sceneparamIds.size()>0) {
        	sceneparamCachemap=BusinessDataServiceHelper.loadFromCache(sceneparamIds.toArray(),"fmm_sceneparam");
        }else {
        	sceneparamCachemap=new HashMap<Object,DynamicObject>(0);
        }
        return sceneparamCachemap;
	}

	/**
	 * 根据节点Id获取业务数据模型摸的数据
	 * @param processLibEntrys
	 * @param selectNodeId
	 * @return
	 */
	private DynamicObject getProcessLibEntryByNodeId(DynamicObjectCollection processLibEntrys,String selectNodeId){
		// A null or empty list or a blank node id gives null. Otherwise the first entry whose
		// nodeid equals the given id is returned.
		if(processLibEntrys==null||processLibEntrys.isEmpty()||StringUtils.isBlank(selectNodeId))return null;
		 for(DynamicObject processLibEntry:processLibEntrys) {
        	String nodeId=processLibEntry.getString("nodeid");
        	if(StringUtils.equals(selectNodeId, nodeId)) return processLibEntry;
		 }
		 return null;
	}

	/**
     * showICTForm form show
     */
    private void showICTForm(Object pkValue) {
        // The library is embedded read-only in the flow container with FlowMageCustPlugin
        // attached, and the shown page id is cached for later lookup.
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId("fmm_processplanlib");
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setPkId(pkValue);
        formShowParameter.addCustPlugin(FlowMageCustPlugin.class.getName());
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(FLOWMAGECONAINER);
        formShowParameter.setSendToClient(true);
        getView().showForm(formShowParameter);
        getPageCache().put(FLOWMAGECHILDPAGEID, formShowParameter.getPageId());
    }
    
    /**
     * 显示查看配置界面
     * @param selectid 选择的节点ID
     * @param formId 参数界面的ID
     * @param targetContainer 需要显示的容器
     * @param param 自定义参数
     */
    private void showBaseConfigForm(String selectid,String formId, String targetContainer, HashMap<String, Object> param) {
        // A base configuration form is shown in new mode inside the target panel with
        // ConfigCustPlugin and the setting parameters. Showing another form for the same node and
        // form id replaces the cached page id.
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCustomParams(param);
        formShowParameter.addCustPlugin(ConfigCustPlugin.class.getName());
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetContainer);
        formShowParameter.setSendToClient(true);
        getView().showForm(formShowParameter);
        getPageCache().put(selectid+UNDERLINE_LABEL+formId, formShowParameter.getPageId());
    }
    /**
     * 显示查看配置界面
     * @param selectid 选择的节点ID
     * @param formId 参数界面的ID
     * @param targetContainer 需要显示的容器
     * @param param 自定义参数
     */
    private void viewParamConfigForm(String selectid,String formId, String targetContainer, HashMap<String, Object> param) {
        // A parameter form is shown the same way but with ParamSetingCustPlugin. Its page id is
        // cached under the same selectid_formId key scheme.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCustomParams(param);
        formShowParameter.addCustPlugin(ParamSetingCustPlugin.class.getName());
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetContainer);
        formShowParameter.setSendToClient(true);
        getView().showForm(formShowParameter);
        getPageCache().put(selectid+UNDERLINE_LABEL+formId, formShowParameter.getPageId());
    }
    
    /**
     * @param visible
     */
    private void setAllSceneParamPanelVisible(boolean visible) {
    	// All five slots with four sub-panels each give twenty keys, from "scenepanelap00" to
    	// "scenepanelap43".
    	List<String> allSceneParamPanel=new ArrayList<String>(SCENEPANELAP.length*4);
    	for(String s:SCENEPANELAP) {
    		for(int i=0;i<4;i++) {
    			allSceneParamPanel.add(s+i);
    		}
    	}
        getView().setVisible(visible, allSceneParamPanel.toArray(new String[0]));
    }
    
    /**
     * @param visible
     */
    private void setSceneParamPanelVisible(boolean visible,int i) {
    	// Only slot i's four sub-panels are set, e.g. i = 1 gives "scenepanelap10" to
    	// "scenepanelap13".
    	List<String> allSceneParamPanel=new ArrayList<String>(SCENEPANELAP.length*4);
    	String panel=SCENEPANELAP[i];
		for(int j=0;j<4;j++) {
			allSceneParamPanel.add(panel+j);
		}
        getView().setVisible(visible, allSceneParamPanel.toArray(new String[0]));
    }
    
    /**
     * 读取当前场景分组参数集
     */
    private Map<String,ScenParamConfig> getScenParamConfigMap() {
        // The field holds the map as base64 of Java serialization. A blank field yields a new
        // empty map, so the first stored slot starts from nothing.
        Object value = getModel().getValue("scenparamconfigxml_tag");
        Map<String,ScenParamConfig> scenParamConfigMap = null;
        if (StringUtils.isNotBlank(value)) {
        	String scenParamConfig = (String) value;
            scenParamConfigMap = (Map<String,ScenParamConfig>) SerializationUtils.deSerializeFromBase64(scenParamConfig);
        }else {
        	scenParamConfigMap=new HashMap<String,ScenParamConfig>(16);
        }
        return scenParamConfigMap;
    }
    
    /**
     * @param scenParamConfigMap
     */
    private void setScenParamConfig(Map<String,ScenParamConfig> scenParamConfigMap) {
    	// A non-null map is serialized to base64 into the field, and null clears the field.
    	if(scenParamConfigMap!=null)
            getModel().setValue("scenparamconfigxml_tag", SerializationUtils.serializeToBase64(scenParamConfigMap));
        else 
        	 getModel().setValue("scenparamconfigxml_tag",null);
    }
    
    /**
     * 动态创建panel
     * @param panelName
     * @return
     */
    private FlexPanelAp createDynamicPanel(String panelName) {
        //自定义filexpnael容器
        FlexPanelAp headPanelAp = new FlexPanelAp();
        // 为控件设置唯一标识
        headPanelAp.setKey("headAp");
        //自定义可折叠filexpanel
        FlexPanelAp headPanelAp1 = new FlexPanelAp();
        //设置Key
        headPanelAp1.setKey(panelName);
        //设置可折叠
        headPanelAp1.setCollapsible(true);
        //把可折叠容器添加到容器中
        headPanelAp.getItems().add(headPanelAp1);
        // The returned outer panel has the key "headAp" and contains one collapsible panel
        // carrying the given key.
        return headPanelAp;
    }
}
