/*
 * Drives a split screen for maintaining manufacturing BOMs: a tree on the left built from one root
 * BOM, and a BOM bill page in the right-hand container for whichever node is clicked. initTree
 * loads the root, and loadChildNode then recurses through entries, feature types and matching
 * lower-level BOMs, encoding each node's kind and state in its id string. The finished tree is
 * serialized into the page cache so that clicks, search, refresh and bulk operations can read it
 * back. Toolbar buttons run bill operations on the child page or on every BOM in the tree, and
 * assignment operations are checked before and dispatched after the platform runs them. Three
 * checkboxes are remembered per user in a separate entity, and changing any of them rebuilds the
 * tree.
 */
package kd.mmc.fmm.formplugin.mftbom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.auxpty.AuxptyHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.extplugin.PluginProxy;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.bdctrl.validator.BaseDataAssignQueryPreValidator;
import kd.bos.form.plugin.bdctrl.validator.BaseDataCancelAssignPreValidator;
import kd.bos.form.plugin.bdctrl.validator.TreeBaseDataCancelAssignPreValidator;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.fmm.business.bom.BOMFeatureMatEntryLoadBusiness;
import kd.mmc.fmm.business.bom.MFTBomEditbusiness;
import kd.mmc.fmm.common.enums.MaterialAttrEnum;
import kd.mmc.fmm.common.util.MMCUtils;
import kd.mmc.fmm.formplugin.mftbom.bomtree.MFTTreeNodeIdParams;
import kd.mmc.fmm.formplugin.mftbom.ext.IMftBomTreeBizExt;
import kd.mmc.fmm.formplugin.mftbom.ext.MftBomTreeBizExtPlugin;
import kd.mmc.fmm.formplugin.mftbom.ext.MftBomTreeExtPlugin;
import kd.sdk.mmc.fmm.IMftBomTreeBizSdkExt;
import kd.sdk.mmc.fmm.common.TreeShowPropertiesExtBean;

/**
 * （新） 单据列表——BOM 树形维护界面
 *
 */
public class MFTBOMTreeListNewPlugin extends AbstractFormPlugin implements SearchEnterListener, TreeNodeClickListener, FilterContainerInitListener,
        AfterSearchClickListener, HyperLinkClickListener, ListRowClickListener, AfterBindDataListener {

    /**
     * 默认最大读取层数
     */
    private static final int MAX_LEVEL = 30;
    private static final Log log = LogFactory.getLog(MFTBOMTreeListNewPlugin.class);

    /**
     * 列表实体
     */
    private static final String KEY_ENTITY = "billlistap";
    /**
     * 列表分录
     */
    private static final String KEY_ENTRY = "billlistapentry";

    //树形组件key
    private static final String KEY_TREEVIEW = "treeview";

    //工具栏
    private static final String KEY_BAR = "toolbarap";

    //可编辑控制类型配置按钮
    private static final String KEY_EDIT = "btnedit";

    //展开按钮Key
    private static final String KEY_OPEN = "btnopen";

    //折叠按钮Key
    private static final String KEY_COLLAPSE = "btncollapse";

    /**
     * 树节点id
     */
    private static final String KEY_ID = "id";
    /**
     * 物料属性
     */
    private static final String KEY_MATERIAL_ATTR = "materialattr";
    /**
     * 版本
     */
    private static final String KEY_VERSION = "version";
    /**
     * 辅助属性
     */
    private static final String KEY_AUXPRO = "auxproperty";
    /**
     * 配置编码
     */
    private static final String KEY_CONFIGCODE = "configuredcode";

    /**
     * NEW 版本
     */
    private static final String KEY_NEW_REPLACENO = "newreplaceno";
    /**
     * BOM类型
     */
    private static final String KEY_TYPE = "type";

    /**
     * bom分录
     */
    private static final String KEY_BOMENTRY = "entry";

    /**
     * 物料
     */
    private static final String KEY_ENTYRMATERIAL = "entrymaterial";

    /**
     * 分录版本
     */
    private static final String KEY_ENTYRVERSION = "entryversion";

    /**
     * 分录辅助属性
     */
    private static final String KEY_ENTRYAUXPRO = "entryauxproperty";

    /**
     * 分录配置编码
     */
    private static final String KEY_ENTRYCONFIGCODE = "entryconfiguredcode";

    /**
     * 搜索控件
     */
    private static final String KEY_SEARCH = "searchap";

    /**
     * 自动展开所有下级
     */
    private static final String ISCONTAINLOWER = "iscontainlower";

    /**
     * 只显示主产品
     */
    private static final String ISCONTAINLOWER1 = "iscontainlower1";

    /**
     * 包含替代件
     */
    private static final String ISCONTAINREPLACE = "iscontainreplace";

    /**
     * Entity number of the manufacturing BOM; every BOM query, load and operation here targets it,
     * as does EntityNumber.
     */
    private static final String BOM_NUMBER = "pdm_mftbom";

    /**
     * 树节点显示字段配置界面
     */
    private static final String CONTROL_FORMID = "pdm_tree_bomcontrol";

    /**
     * 控制显示字段，缓存在pagecache中的标识
     */
    private static final String CACHEKEY_CONTROL = "control";

    /**
     * 树的根节点，用于搜索等操作
     */
    private static final String CACHEKEY_ROOT = "root";
    /**
     * 树节点的过滤条件，用于列表查询时使用
     */
    private static final String CACHEKEY_NODEQFILTER = "nodefilter";

    /**
     * Page cache key for the list's serialized quick and advanced filters, written by the search
     * click handler before the cached node filters are appended.
     */
    private static final String CACHEKEY_QUERYQFILTER = "queryfilter";

    /**
     * 搜索框旧值
     */
    private static final String CACHEKEY_OLDSEARCHETEXT = "old_searchtext";

    /**
     * 当前搜索到第几个
     */
    private static final String CACHEKEY_SEARCHINDEX = "search_index";

    /**
     * 搜索到的节点
     */
    private static final String CACHEKEY_SEARCHNODES = "search_nodes";
    /**
     * 节点计数
     */
    private int count = 0;

    /**
     * 控制按钮——分配
     */
    private static final String TBL_ASSIGN = "tblassign";
    /**
     * 控制按钮——分配[指定控制策略] [新]
     */
    private static final String BOM_ASSIGN = "fmm_bom_assign_new";
    /**
     * 实体名称
     */
    private static final String EntityNumber = "pdm_mftbom";

    /**
     * 控制按钮——取消分配
     */
    private static final String BTN_BD_UN_ASSIGN = "btn_bd_unassign";
    /**
     * 控制按钮——分配查询
     */
    private static final String TBLASSIGN_SEARCH = "tblassign_search";
    /**
     * 控制按钮——未分配查询
     */
    private static final String TBLUNASSIGN_SEARCH = "tblunassign_search";
    /**
     * 控制按钮——分配查询
     */
    private static final String TBLASSIGN_SEARCHORG = "tblassign_searchorg";

    /**
     * Entity holding one row per user with the remembered states of the three tree checkboxes;
     * setCbxData reads it and saveCbxData writes it.
     */
    private static final String BTN_REMENBER = "fmm_userbtnset";

    /**
     * Control strategy reported by the last platform validator in checkAssignDatas;
     * afterDoOperation passes it to the cancel-assignment org picker and showAssignQueryForm
     * passes it to the query form, so it holds a value only after beforeDoOperation has run such a
     * validator.
     */
    private String assignQueryCtrlStrategy;

    /**
     * Operation keys that btnOperate allows only when the tree's use org equals the child bill's
     * creating org; save is not in the list, so it skips that check.
     */
    private static final String[] rights = new String[]{"unsubmit", "unaudit", "disable", "enable", "submit","audit"};

    /**
     * Wires the three vector buttons, the toolbar, the tree's node click, the search box's Enter
     * key, the BOM list's hyperlinks and row clicks, and its filter container to this plugin.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_EDIT, KEY_OPEN, KEY_COLLAPSE);
        this.addItemClickListeners(KEY_BAR);
        final TreeView treeView = this.getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        final Search search = this.getControl(KEY_SEARCH);
        search.addEnterListener(this);
        BillList billList = this.getControl(KEY_ENTITY);
        billList.addHyperClickListener(this);
        billList.addListRowClickListener(this);
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.addFilterContainerInitListener(this);
        filterContainer.addSearchClickListener(this);
        filterContainer.addAfterBindDataListener(this);
    }

    /**
     * A real change to any of the three checkboxes discards the whole tree, rebuilds it with the
     * new setting and stores the setting for the user. The isIgnoreChangeListener flag is "true"
     * while setCbxData loads saved values, so that loading does not cause a rebuild and save of
     * its own.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (Objects.equals(getPageCache().get("isIgnoreChangeListener"), "true")) {
            return;
        }

        String proName = e.getProperty().getName();

        ChangeData[] changeSet = e.getChangeSet();
        // An empty change set has nothing to compare, so there is nothing to react to.
        if (changeSet.length <= 0) {
            return;
        }

        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        // Setting a checkbox to the value it already has is ignored, which avoids a needless
        // rebuild and write.
        if (Objects.equals(oldValue, newValue)) {
            return;
        }

        if (ISCONTAINLOWER1.equals(proName)||ISCONTAINLOWER.equals(proName) || ISCONTAINREPLACE.equals(proName)) {
            final TreeView treeView = this.getControl(KEY_TREEVIEW);
            // The nodes are deleted first because initTree only adds nodes; without this the new
            // root would sit beside the old one.
            treeView.deleteAllNodes();
            initTree();

            saveCbxData();
        }
    }

    /**
     * Builds the tree once per form open. setCbxData must run before initTree because the tree's
     * shape depends on the checkbox values it restores. isFirst lets initTree expand every node on
     * this first build only. The child bill page is opened for the root BOM when initTree has
     * cached parentBomId.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String isFirst = "true";
        getView().getPageCache().put("isFirst", isFirst);

        setCbxData();
        initTree();

        String parentBomId = getView().getPageCache().get("parentBomId");
        // initTree writes parentBomId only after it finds a bomId custom parameter, so a form
        // opened without one shows no child page. The literal text "null" also counts as absent.
        if (!"null".equalsIgnoreCase(parentBomId) && parentBomId != null){
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String bomId = (String)formShowParameter.getCustomParam("bomId");
            showChildPage(bomId,null);
        }
    }

    /**
     * 设置多选框状态
     */
    private void setCbxData() {
        // Reads the user's saved checkbox states and pushes them into the model and the client.
        // When the user has no row yet, it creates one with defaults: main products only off,
        // expand all lower levels on, replacements off.
        Long userId = RequestContext.get().getCurrUserId();
        String lockKey = userId + "_mftbomtree_setdata";
        // A distributed lock keyed by the user id serialises this method with saveCbxData and with
        // the same user's other sessions, so the check-then-create of the row is not interleaved.
        DLock lock = DLock.create(lockKey, lockKey);
        lock.lock();

        try {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(BTN_REMENBER
                    , "userid,ismainpro,iscontlow,iscontainreplace"
                    , new QFilter[]{new QFilter("userid", QCP.equals, userId)});
            if (dynamicObject == null) {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(BTN_REMENBER);
                dynamicObject.set("userid", userId);
                dynamicObject.set("ismainpro", false);
                dynamicObject.set("iscontlow", true);
                dynamicObject.set("iscontainreplace", false);
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }

            // The ignore flag makes propertyChanged return early while these values are loaded;
            // updateView then sends each checkbox to the client.
            getPageCache().put("isIgnoreChangeListener", "true");
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            model.beginInit();
            model.setValue(ISCONTAINLOWER1, dynamicObject.getBoolean("ismainpro"));
            model.setValue(ISCONTAINLOWER, dynamicObject.getBoolean("iscontlow"));
            model.setValue(ISCONTAINREPLACE, dynamicObject.getBoolean("iscontainreplace"));
            model.endInit();

            view.updateView(ISCONTAINLOWER1);
            view.updateView(ISCONTAINLOWER);
            view.updateView(ISCONTAINREPLACE);
            getPageCache().put("isIgnoreChangeListener", "false");
        } finally {
            lock.unlock();
        }

    }

    /**
     * Writes the current three checkbox values to the user's remembered row, under the same
     * per-user lock as setCbxData. If the row is missing nothing is written; setCbxData, which
     * runs when the form binds, is what creates it.
     */
    private void saveCbxData() {
        Long userId = RequestContext.get().getCurrUserId();
        String lockKey = userId + "_mftbomtree_setdata";
        DLock lock = DLock.create(lockKey, lockKey);
        lock.lock();

        try {
            boolean isContainLow = (boolean) getModel().getValue(ISCONTAINLOWER);
            boolean isMainPro = (boolean) this.getModel().getValue(ISCONTAINLOWER1);
            boolean isContainReplace = (boolean) getModel().getValue(ISCONTAINREPLACE);

            QFilter qFilter = new QFilter("userid", QCP.equals, userId);

            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BTN_REMENBER
                    , "iscontlow,ismainpro,iscontainreplace", qFilter.toArray());

            if (dynamicObject != null) {
                dynamicObject.set("ismainpro", isMainPro);
                dynamicObject.set("iscontlow", isContainLow);
                dynamicObject.set("iscontainreplace", isContainReplace);
                SaveServiceHelper.update(dynamicObject);
            }
        } finally {
            lock.unlock();
        }

    }


    /**
     * 初始化树形
     */
    private void initTree() {

        // Builds the tree from the form's custom parameters: bomId names the root BOM and
        // businessOrgId names the org whose usable BOMs may appear anywhere in the tree. The org
        // id is cached as nowUseOrg for the creating-org check in btnOperate, and the root id is
        // cached as parentBomId for beforeBindData.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String bomId = (String) formShowParameter.getCustomParam("bomId");
        if (bomId == null)
            return;
        String businessOrg = (String) formShowParameter.getCustomParam("businessOrgId");
        getPageCache().put("nowUseOrg", businessOrg);
        this.getView().getPageCache().put("parentBomId", String.valueOf(bomId));
        // Limits every BOM query in the tree to data usable by the business org. businessOrgId
        // must be present, because Long.valueOf fails on null.
        QFilter qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter(BOM_NUMBER, Long.valueOf(businessOrg));
        TreeView treeView = this.getControl(KEY_TREEVIEW);
        // 单选
        treeView.setMulti(false);
        QFilter qFilter = new QFilter(KEY_ID, QCP.equals, Long.parseLong(bomId));

        // The root is loaded with the full header and entry field list because loadChildNode walks
        // its entries.
        DynamicObject bom = BusinessDataServiceHelper.loadSingle(BOM_NUMBER, getSelectFields(), new QFilter[]{qFilter, qFilterUseOrg});
        //从自定义参数中获取到展开ID

        Set<Long> bomTypes = getExpendAllBomType(bom);

        // getExpendAllBomType already tolerates a null BOM, so this check can come after it. A
        // root that is not visible to the use org leaves the tree empty.
        if (bom == null) {
            return;
        }
        DynamicObject matmaterial = bom.getDynamicObject("material");
        DynamicObject material = bom.getDynamicObject("materialid");
        if (material == null) {
            return;
        }
        // A missing auxiliary property becomes 0L, the same placeholder the entry and child-BOM
        // code uses for an absent version, auxiliary property or configured code.
        DynamicObject entryAuxpro = bom.getDynamicObject(KEY_AUXPRO);
        Object entryAuxproId = entryAuxpro == null ? 0L : entryAuxpro.getPkValue();
        PluginProxy<IMftBomTreeBizExt> extPlugin = genExtPluginxy();

        String rootNodeName = this.getNodeName(material,entryAuxproId,matmaterial);

        rootNodeName = addTreeShowPropertiesExt(rootNodeName, bom);
        // A node id carries its meaning in underscore-separated parts: real id, a sequence, a type
        // code, an entry id, whether the node is a BOM, and whether it is a main product. The root
        // uses "top" as its sequence, type code 0 and hasChild true, so getRealId returns bomId
        // and getHasChild returns "true". Example: bomId 1001 gives "1001_top_0_0_true_true".
        TreeNode rootNode = new TreeNode("", bomId + "_top_0_0_true_true", rootNodeName);
        this.setTreeNodeColor(rootNode, true, bom.getString("enable"), bom.getString("status"));

        // Depth starts at 0 and the path string starts empty; loadChildNode appends each BOM's id
        // to the path as it descends, which its loop check relies on.
        List<TreeNode> childListNode = this.loadChildNode(bom, rootNode.getId(), "", qFilterUseOrg, extPlugin, bomTypes, 0);
        if (childListNode != null) {
            rootNode.setChildren(childListNode);
        }
        // Extension colouring runs after the whole tree exists, because it queries all node ids in
        // one go.
        setBOMNodeColorExt(rootNode, extPlugin);
        String isFirst = getView().getPageCache().get("isFirst");
        // Only the first build after beforeBindData honours the expand-all checkbox and opens
        // every node that has children. Later rebuilds, from checkbox changes, field settings or
        // saves, leave only the root open.
        if ("true".equalsIgnoreCase(isFirst)) {
            boolean iscontainall = (boolean) getModel().getValue("iscontainlower");
            if ((iscontainall)) {
                rootNode.setIsOpened(true);
                treeView.setRootVisible(true);
                treeView.addNode(rootNode);
                setRoot(rootNode);
                getAllNodeIdAndExpand(rootNode);
                getView().getPageCache().put("isFirst", "false");
                return;
            }

            getView().getPageCache().put("isFirst", "false");
        }
        rootNode.setIsOpened(true);
        treeView.setRootVisible(true);
        treeView.addNode(rootNode);
        // The serialized tree in the page cache is what treeNodeClick, search, refresh and the
        // bulk operations read, so it must be replaced on every rebuild.
        setRoot(rootNode);
    }

    /***
     * 处理树显示字段
     * @param oldNodeName
     * @param bom
     * @return
     */
    private String addTreeShowPropertiesExt(String oldNodeName, DynamicObject bom) {
        // Appends the values of the SDK-supplied display fields to a node name, each as [value].
        // With no field settings cached, the beans' own visible flags decide. Once the settings
        // form has returned a map, that map decides by field key and the bean flags are ignored.
        // Values that isNull treats as empty are skipped. Example: name "M01[Bolt]" plus a visible
        // field with value "P2" gives "M01[Bolt][P2]".
        String mapStr = getPageCache().get(CACHEKEY_CONTROL);
        StringBuilder nodeName = new StringBuilder(oldNodeName);

        Map<String, TreeShowPropertiesExtBean> treeShowPropertiesMap = getTreeShowProperties(bom);

        if (StringUtils.isBlank(mapStr)) {
            for (Map.Entry<String, TreeShowPropertiesExtBean> entry : treeShowPropertiesMap.entrySet()) {
                TreeShowPropertiesExtBean treeShowPropertiesExtBean = entry.getValue();
                if (isNull(treeShowPropertiesExtBean.getFieldValue())) {
                    continue;
                }
                if (treeShowPropertiesExtBean.getVisible()) {
                    nodeName.append("[").append(treeShowPropertiesExtBean.getFieldValue()).append("]");
                }
            }
        } else {
            Map<String, Boolean> controlMap = SerializationUtils.fromJsonString(mapStr, Map.class);
            for (Map.Entry<String, TreeShowPropertiesExtBean> entry : treeShowPropertiesMap.entrySet()) {
                // A key that is missing from the map, or mapped to false, is not shown.
                if (controlMap.containsKey(entry.getKey()) && controlMap.get(entry.getKey())) {
                    TreeShowPropertiesExtBean treeShowPropertiesExtBean = entry.getValue();
                    if (isNull(treeShowPropertiesExtBean.getFieldValue())) {
                        continue;
                    }
                    nodeName.append("[").append(treeShowPropertiesExtBean.getFieldValue()).append("]");
                }
            }
        }
        return nodeName.toString();
    }

    /**
     * Treats null, the empty string and a Long zero as no value; the zero case matters because
     * this class uses 0L for absent references. Zeros of other types, such as Integer 0, count as
     * values.
     */
    private boolean isNull(Object fieldValue) {
        if (fieldValue == null) {
            return Boolean.TRUE;
        }
        if (fieldValue instanceof String && ((String) fieldValue).length() == 0) {
            return Boolean.TRUE;
        }
        if (fieldValue instanceof Long && ((Long) fieldValue).equals(0L)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 获取显示属性字段
     *
     * @param bom
     * @return
     */
    private Map getTreeShowProperties(DynamicObject bom) {

        // Fills each SDK bean with the BOM's value for its field key and indexes the beans by key.
        // The LinkedHashMap keeps the extension's order, which is the order in which the values
        // are appended to the node name. A null BOM, or no extension result, gives an empty map.
        Map<String, TreeShowPropertiesExtBean> treeShowPropertiesMap = new LinkedHashMap<>(8);
        if (bom == null) {
            return treeShowPropertiesMap;
        }
        List<TreeShowPropertiesExtBean> treeShowPropertiesList = this.getTreeShowPropertiesExtBeanList();

        if (treeShowPropertiesList != null && treeShowPropertiesList.size() > 0) {
            for (TreeShowPropertiesExtBean tbean : treeShowPropertiesList) {
                tbean.setFieldValue(bom.get(tbean.getFieldKey()));
                treeShowPropertiesMap.put(tbean.getFieldKey(), tbean);
            }
        }
        return treeShowPropertiesMap;
    }

    /**
     * 扩展BOM节点
     *
     * @param childNode
     * @param bomEntryObj
     * @return
     */
    private boolean addBomEntryNodeExt(TreeNode childNode, DynamicObject bom, DynamicObject bomEntryObj, PluginProxy<IMftBomTreeBizExt> extPlugin) {
        // Lets an extension veto a node. Only the first extension result counts; with no extension
        // or no result the node is kept. For BOM nodes built by loadBOMChildNode the entry
        // argument is null.
        if (extPlugin != null) {
            List<Boolean> result = extPlugin.callReplace(ext -> ext.addBomEntryNodeExt(childNode, bom, bomEntryObj));
            if (result != null && !result.isEmpty()) {
                return result.get(0);
            }
        }
        return true;
    }

    /***
     * 扩展的查询属性
     * @param extPlugin
     * @return
     */
    private String getBomSelectProperties(PluginProxy<IMftBomTreeBizExt> extPlugin) {
        // The extension's field list is appended with no separator, so it must start with a comma.
        // Example: ",number" gives "id,enable,status,material.ismainproduct ismainproduct,number".
        // The alias makes the material flag readable as ismainproduct on the rows passed to
        // setNodeColorByBomExt.
        String defSelectProperties = "id,enable,status,material.ismainproduct ismainproduct";
        if (extPlugin != null) {
            List<String> result = extPlugin.callReplace(ext -> ext.getBomSelectPropertiesExt());
            if (result != null && !result.isEmpty()) {
                String extField = result.get(0);
                if (extField != null && !"".equals(extField)) {
                    defSelectProperties += extField;
                }

            }
        }
        return defSelectProperties;
    }

    /***
     * 扩展节点颜色
     * @param childNode
     * @param arow
     * @param hasChildCacheStr
     * @param extPlugin
     * @return
     */
    private boolean setNodeColorExt(TreeNode childNode, Row arow, String hasChildCacheStr, PluginProxy<IMftBomTreeBizExt> extPlugin) {
        // Hands the colouring of one node to the extension. The returned flag is false when there
        // is no result.
        if (extPlugin != null) {
            List<Boolean> result = extPlugin.callReplace(ext -> ext.setNodeColorByBomExt(childNode, arow, hasChildCacheStr));
            if (result != null && !result.isEmpty()) {
                return result.get(0);
            }
        }
        return false;
    }

    /**
     * Creates the proxy for the business extension point FMM_BOM_TREE_EXT, with
     * MftBomTreeBizExtPlugin as its default. initTree makes one proxy and passes it down the whole
     * recursion.
     */
    private PluginProxy<IMftBomTreeBizExt> genExtPluginxy() {
        IMftBomTreeBizExt extPluginClass = new MftBomTreeBizExtPlugin();
        PluginProxy<IMftBomTreeBizExt> extPlugin = PluginProxy.create(extPluginClass, IMftBomTreeBizExt.class, "FMM_BOM_TREE_EXT", null);
        return extPlugin;
    }

    /**
     * Same pattern for the SDK point FMM_BOM_TREE_SDK_EXT, with MftBomTreeExtPlugin as its
     * default; a new proxy is made on each call of getTreeShowPropertiesExtBeanList.
     */
    private PluginProxy<IMftBomTreeBizSdkExt> genExtPluginSdk() {
        IMftBomTreeBizSdkExt extPluginClass = new MftBomTreeExtPlugin();
        PluginProxy<IMftBomTreeBizSdkExt> extPlugin = PluginProxy.create(extPluginClass, IMftBomTreeBizSdkExt.class, "FMM_BOM_TREE_SDK_EXT", null);
        return extPlugin;
    }

    /**
     * Returns the first extension's display-field beans, or null when there is no result; callers
     * check for both null and empty.
     */
    private List<TreeShowPropertiesExtBean> getTreeShowPropertiesExtBeanList() {

        PluginProxy<IMftBomTreeBizSdkExt> extPlugin = genExtPluginSdk();
        if (extPlugin != null) {
            List<List<TreeShowPropertiesExtBean>> result = extPlugin.callReplace(ext -> ext.getTreeShowPropertiesExt());
            if (result != null && !result.isEmpty()) {

                return result.get(0);
            }
        }
        return null;
    }

    /**
     * 加载子节点
     *
     * @param bom
     * @param parentId
     * @param bomIdStr
     * @return
     */
    private List<TreeNode> loadChildNode(DynamicObject bom, String parentId, String bomIdStr, QFilter qFilterUseOrg, PluginProxy<IMftBomTreeBizExt> extPlugin, Set<Long> bomTypes, int level) {
        // Builds one BOM's children in three passes. First, entry materials and feature
        // placeholders are created in entry order. Next, feature placeholders are swapped for
        // their feature materials or BOMs. Last, entry materials with matching BOMs are turned
        // into, or replaced by, BOM nodes that recurse further. Null means the BOM has no material
        // or no entries; an empty list means the depth limit was reached.
        List<TreeNode> childNodes = new ArrayList<>(16);

        // level counts BOM levels below the root. At MAX_LEVEL (30) recursion stops with an empty
        // list, which bounds deep or cyclic structures.
        if (level == MAX_LEVEL) {
            return childNodes;
        }
        level++;
        if (bom == null) {
            return null;
        }
        DynamicObject material = bom.getDynamicObject("materialid");
        if (material == null) {
            return null;
        }
        DynamicObjectCollection entryColls = bom.getDynamicObjectCollection(KEY_BOMENTRY);
        if (entryColls.isEmpty()) {
            return null;
        }

        // A BOM with a nonzero newreplaceno accepts only children whose newreplaceno is 0 or the
        // same value; when it is 0, no such filter is added.
        long replaceId = bom.getLong(KEY_NEW_REPLACENO);
        QFilter qFilterReplace = null;
        if (replaceId != 0) {
            qFilterReplace = new QFilter(KEY_NEW_REPLACENO, QCP.equals, 0L).or(KEY_NEW_REPLACENO, QCP.equals, replaceId);
        }
        //BOM类型
        QFilter typeQfilter = new QFilter(KEY_TYPE, QCP.in, bomTypes);
        // Maps each entry node by material-version-auxproperty-configcode-seq. The seq keeps two
        // entries of the same material apart, and getBOMTreeNode strips it to match child BOMs.
        // Entries are sorted by seq before nodes are made, so childNodes follows entry order.
        Map<String, TreeNode> dataMap = new HashMap<>(16);
        //分录排序
        entryColls.sort(Comparator.comparingInt(o -> o.getInt("seq")));
        //记录特征节点的位置
        Map<DynamicObject, TreeNode> featureNodeMap = new HashMap<>(16);
        // Returns a filter that narrows child BOMs to the entry materials, versions, auxiliary
        // properties and configured codes. The nodes are made before the loop check, so a looping
        // BOM still shows its direct entries.
        QFilter fiveQfillter = this.createEntryMaterialTreeNode(entryColls, dataMap, childNodes, parentId, bom, extPlugin, featureNodeMap);
        //如果存在死循环，则提示
        if (bomIdStr != null && isRepeatBom(bom, bomIdStr)) {
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("BOM在“%s”处出现死循环。", "MFTBOMTreeListNewPlugin_27", "mmc-fmm-formplugin", new Object[0]), bom.getString("number")));
            return childNodes;
        }
        // The path is the plain concatenation of BOM ids from the root down; for example, root 7
        // then child 12 gives "712".
        bomIdStr = bomIdStr + bom.getPkValue().toString();

        QFilter[] qFilter = this.getBOMQFilter(qFilterReplace,
                qFilterUseOrg,typeQfilter, fiveQfillter);

        // Features are handled before BOMs. Both passes splice replacements into childNodes at the
        // index of the node they replace, and each pass finds its own nodes by identity.
        this.getFeatureChildNode(featureNodeMap, childNodes, bom, qFilterUseOrg, bomTypes, parentId, extPlugin, bomIdStr, level);
        this.getBOMTreeNode(qFilter, childNodes, dataMap, bomIdStr, qFilterUseOrg, extPlugin, bomTypes, level, parentId);

        return childNodes;
    }



    /**
     * 是否存在死循环
     *
     * @param bom
     * @param longnumber
     * @return T：存在 F：不存在
     */
    private boolean isRepeatBom(DynamicObject bom, String longnumber) {
        // Reports a loop when the BOM's id text occurs at least twice in the path string, by
        // comparing its first and last positions. Example: id 12 in "71212" is found at 1 and at
        // 3, so the result is true; in "712" both positions are 1, so it is false.
        boolean retFlag = false;
        String lastBomId;
        int lastEntryIndex;
        lastBomId = bom.getPkValue().toString();
        lastEntryIndex = longnumber.lastIndexOf(lastBomId);
        if (longnumber.indexOf(lastBomId) < lastEntryIndex) {
            retFlag = true;
        }
        return retFlag;
    }

    /**
     * 得到节点显示的名称
     *
     * @param material
     * @return
     */
    private String getNodeName(DynamicObject material,Object entryAuxproId,DynamicObject matmaterial) {
        // Starts with the material's number[name]. Further attributes are added only when field
        // settings are cached and the caller supplied a material object. Example: number M01 and
        // name Bolt give "M01[Bolt]".
        StringBuilder nodeName = new StringBuilder();
        String mapStr = getPageCache().get(CACHEKEY_CONTROL);

        nodeName.append(material.getString("number")).append("[").append(material.getString("name")).append("]"); // 初始化基础物料编码和和名称
        if (!StringUtils.isBlank(mapStr) && matmaterial != null) { // 设置了显示属性
            nodeName.append(getSelfNodeName(matmaterial, entryAuxproId));
        }
        return nodeName.toString();
    }

    /**
     * 得到节点显示的名称(只加主物料直接显示)
     *
     * @param
     * @return
     */
    private String getSelfNodeName(DynamicObject matmaterial,Object entryAuxproId){
        // Appends one bracketed value per visible settings key, in the map's order, read from the
        // material object. Number and name are skipped because getNodeName already wrote them.
        // Auxproperty is rendered by getAuxptyName. Keys that an SDK bean handles are left to
        // addTreeShowPropertiesExt so they are not shown twice.
        StringBuilder nodeName = new StringBuilder();
        String mapStr = getPageCache().get(CACHEKEY_CONTROL);

        if (!StringUtils.isBlank(mapStr)) {
            Map<String, Boolean> controlMap = SerializationUtils.fromJsonString(mapStr, Map.class);

            int index = 2;
            for (Map.Entry<String, Boolean> entry : controlMap.entrySet()) {
                String key = entry.getKey();
                if("masterid.number".equals(key)||"masterid.name".equals(key)){
                    continue;
                }
                Boolean isVisible = entry.getValue();
                if (!isVisible) {
                    continue;
                }
                if (KEY_AUXPRO.equals(key) && entryAuxproId != null) {
                    nodeName.append(getAuxptyName(entryAuxproId));
                    continue;
                }


                if(isTreeShowProperties(key)){
                    continue;
                }
                Object value = matmaterial.get(key);
                // modelnum is a multilingual field, so its value is unwrapped to the current
                // locale's text before the blank check.
                if ("masterid.modelnum".equals(key)) {
                    OrmLocaleValue modelnum = (OrmLocaleValue) value;
                    value = modelnum.getLocaleValue();
                }
                if (StringUtils.isBlank(value)) {
                    continue;
                }
                // The material attribute is stored as a code and shown through MaterialAttrEnum's
                // name for it.
                if (StringUtils.equals(KEY_MATERIAL_ATTR, key)) {
                    value = MaterialAttrEnum.getName(value.toString());
                }
                // index starts at 2, so values always take the bracketed branch.
                if (index++ == 0) {
                    nodeName.append(value);
                } else {
                    nodeName.append('[').append(value).append(']');
                }
            }

        }
        return nodeName.toString();
    }

    /***
     * 是否在sdk做了处理
     * @param key
     * @return
     */
    private boolean isTreeShowProperties(String key) {
        // True when an SDK display bean claims the key; it fetches the bean list again for every
        // key checked.
        List<TreeShowPropertiesExtBean> treeShowPropertiesList = getTreeShowPropertiesExtBeanList();
        if (treeShowPropertiesList != null && treeShowPropertiesList.size() > 0) {
            for (TreeShowPropertiesExtBean treeShowPropertiesExtBean : treeShowPropertiesList) {
                if (key.equals(treeShowPropertiesExtBean.getFieldKey())) {
                    return Boolean.TRUE;
                }

            }
        }
        return Boolean.FALSE;
    }

    /**
     * 得到辅助属性的名称
     *
     * @param entryAuxproId
     * @return
     */
    private String getAuxptyName(Object entryAuxproId) {
        // Renders the auxiliary property as one bracket per name returned by AuxptyHelper, when
        // the settings map marks auxproperty visible. The map is parsed again here, so it must be
        // cached; getSelfNodeName calls this only after checking that.
        StringBuilder nodeName = new StringBuilder();
        String mapStr = getPageCache().get(CACHEKEY_CONTROL);
        Map<String, Boolean> controlMap = SerializationUtils.fromJsonString(mapStr, Map.class);
        for (Map.Entry<String, Boolean> entry : controlMap.entrySet()) {
            String key = entry.getKey();
            Boolean isVisible = entry.getValue();
            if (!isVisible) {
                continue;
            }
            if (KEY_AUXPRO.equals(key)) {
                List<String> auxptyName = AuxptyHelper.getAuxptyNameList((Long) entryAuxproId);
                for (String temp : auxptyName) {
                    nodeName.append("[").append(temp).append("]");
                }
            }
        }
        return nodeName.toString();
    }

    /**
     * 树形查询属性
     *
     * @return
     */
    private String getSelectFields() {
        // One field list, built by MMCUtils for the BOM header and its entry, serves the root,
        // child and feature BOM loads, so every loaded BOM carries the entries that loadChildNode
        // walks.
        return MMCUtils.getAllFields(BOM_NUMBER, KEY_BOMENTRY);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        // Clicks are resolved against the cached tree rather than the control, searching down to
        // MAX_LEVEL. A click that arrives before any tree is cached does nothing.
        String currNodeId = evt.getNodeId().toString();
        // 获取根节点
        TreeNode root = getRoot();
        if (root == null) {
            return;
        }
        TreeNode currNode = root.getTreeNode(currNodeId, MAX_LEVEL);
        if (currNode == null) {
            return;
        }
        // With expand-all checked the click opens the whole subtree; otherwise only this node is
        // opened.
        boolean iscontainAll = (boolean) this.getModel().getValue(ISCONTAINLOWER);
        if (iscontainAll) {
            getAllNodeIdAndExpand(currNode);
        } else {
            if (currNode.getChildren() != null) {
                TreeView treeView = (TreeView) evt.getSource();
                treeView.expand(currNodeId);
            }
        }

        Map<String, String> bomId = new HashMap<>();
        MFTTreeNodeIdParams params = new MFTTreeNodeIdParams(currNodeId);//新节点解析方法

        // currNodeId is kept on the form's show parameter for removeNowBomIds;
        // updateChildViewBaseInfo later points it back at the root.
        getView().getFormShowParameter().setCustomParam("currNodeId", currNodeId);
        int i = 0;

        // Type code 2 is the feature-type placeholder built in createEntryMaterialTreeNode, which
        // has no material or BOM to show.
        if ("2".equals(params.getNodeType())) {
            getView().showTipNotification(ResManager.loadKDString("特征类节点无特征物料不支持树形维护。", "MFTBOMTreeListNewPlugin_48", "mmc-fmm-formplugin", new Object[0]));
            return;
        }

        // For a BOM node, the page cache records the BOM's creating org, id and number, plus every
        // BOM id in the clicked subtree as assign0 to assignN-1 with nowBomSize N. The assignment
        // handlers and projectChange read these. Example: a subtree with BOMs 11 and 12 stores two
        // keys and nowBomSize "2", in set order. Leftover keys from an earlier, larger subtree are
        // never read past nowBomSize.
        if (params.getHasChild()) {
            QFilter qFilter = new QFilter(KEY_ID, QCP.equals, params.getId());
            DynamicObject result = QueryServiceHelper.queryOne(BOM_NUMBER, "createorg.id,number", qFilter.toArray());
            if (result == null) {
                getView().showTipNotification(ResManager.loadKDString("当前BOM：%s已被删除。",
                        "MFTBOMTreeListNewPlugin_28", "mmc-fmm-formplugin", new Object[]{currNode.getText()}));
                return;
            }
            IPageCache pageCache = getView().getService(IPageCache.class);
            pageCache.put("nowBomCreateOrg", result.getString("createorg.id"));
            pageCache.put("bomId", Long.toString(params.getId()));
            pageCache.put("bomNumber", (String) result.get("number"));

            Set<Long> allBomId = getAllBomId(currNode);
            for (Long bomid : allBomId) {
                bomId.put("assign" + i, bomid.toString());
                i++;
            }
            pageCache.put("nowBomSize", String.valueOf(i));
            pageCache.put(bomId);
        }

        // Nodes that MFTTreeNodeIdParams reports as not main products get no child page and
        // disable associate_operate1. Other nodes open the bill with the parent's real id.
        if (!params.getMainProductId()) {
            String s = ResManager.loadKDString("当前选中节点非“可主产品”物料，无需BOM。", "MFTBOMTreeListNewPlugin_16", "mmc-fmm-formplugin", new Object[0]);
            getView().showTipNotification(s);
            this.getView().setEnable(false, new String[]{"associate_operate1"});
            return;
        } else {
            this.getView().setEnable(true, new String[]{"associate_operate1"});
            String parentid = currNode.getParentid();
            Long realId = getRealId(parentid);
            showChildPage(currNodeId,realId==null?null:String.valueOf(realId));
        }

    }

    /**
     * 加载子页面
     */
    public void showChildPage(String bomStringId,String nowNodeParentId) {
        // Opens the BOM bill in edit mode inside the flexchild container, passing the node id, the
        // parent id, the root bomId, the expand configuration and the business org as custom
        // parameters. A BOM node loads the bill by primary key. Any other node opens it without
        // one and passes entryId, nodeType and isBom false, for the child form to build its
        // content from the entry.
        MFTTreeNodeIdParams params = new MFTTreeNodeIdParams(bomStringId);
        log.warn("bomStringId = "+bomStringId);

        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("pdm_mftbom");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexchild");
        formShowParameter.setCustomParam("isMainProduct", params.getMainProductId());
        log.warn("isMainProduct = "+params.getMainProductId());

        formShowParameter.setCustomParam("newCreateOrg", this.getView().getFormShowParameter().getCustomParam("businessOrgId"));
        formShowParameter.setCustomParam("nowNodeParentId", nowNodeParentId);
        formShowParameter.setCustomParam("allNodeId", params.getId());
        formShowParameter.setCustomParam("rootBomId",this.getView().getFormShowParameter().getCustomParam("bomId"));
        formShowParameter.setCustomParam("bomExpandId",this.getView().getFormShowParameter().getCustomParam("bomExpandId"));

        log.warn("nowNodeParentId = "+nowNodeParentId);
        log.warn("bomExpandId = "+this.getView().getFormShowParameter().getCustomParam("bomExpandId"));
        log.warn("getHasChild = "+params.getHasChild());


        if (params.getHasChild()){
            formShowParameter.setPkId(params.getId());
            formShowParameter.setCustomParam("isBom","true");
        } else {
            formShowParameter.setCustomParam("dynamicObject","dynamicObjectNull");
            formShowParameter.setCustomParam("isBom","false");
            formShowParameter.setCustomParam("entryId",params.getEntryId());
            formShowParameter.setCustomParam("nodeType",params.getNodeType());
        }
        this.getView().showForm(formShowParameter);
        getPageCache().put("childPageId", formShowParameter.getPageId());
    }

    /**
     * 缓存query filter
     *
     * @param filters
     * @param cacheKey
     */
    private void cacheQFilters(final List<QFilter> filters, String cacheKey) {
        // Stores the filters as a JSON array of their serialized strings; getCacheQFilters
        // reverses this and returns an empty list when nothing is cached.
        String[] strArr = new String[filters.size()];
        for (int i = 0; i < filters.size(); i++) {
            strArr[i] = filters.get(i).toSerializedString();
        }
        getPageCache().put(cacheKey, SerializationUtils.toJsonString(strArr));
    }

    /**
     * 获取缓存的过滤器
     *
     * @return
     */
    private List<QFilter> getCacheQFilters(String cacheKey) {
        List<QFilter> filters = new ArrayList<>(15);
        String str = getPageCache().get(cacheKey);
        if (StringUtils.isBlank(str)) {
            return filters;
        }
        List<String> strList = SerializationUtils.fromJsonString(str, List.class);
        for (String filterStr : strList) {
            filters.add(QFilter.fromSerializedString(filterStr));
        }
        return filters;
    }

    /**
     * 获取节点及所有下级节点的ID并展开
     *
     * @param root
     */
    private Set<Long> getAllNodeIdAndExpand(TreeNode root) {
        // Walks the subtree depth first, expanding every node that has children and collecting the
        // real ids of all nodes it visits; leaves are not expanded.
        Set<Long> idSet = new HashSet<>();
        if (root == null) {
            return idSet;
        }
        idSet.add(getRealId(root.getId()));
        List<TreeNode> children = root.getChildren();
        if (children == null) {
            return idSet;
        }
        TreeView treeView = (TreeView) (Object) getControl(KEY_TREEVIEW);
        treeView.expand(root.getId());
        for (TreeNode treeNode : children) {
            String nodeId = treeNode.getId();
            idSet.add(getRealId(nodeId));
            if (treeNode.getChildren() != null) {
                idSet.addAll(getAllNodeIdAndExpand(treeNode));
            }
        }
        return idSet;
    }

    /**
     * 获取真实ID
     *
     * @param nodeId
     * @return
     */
    private Long getRealId(String nodeId) {
        // The real id is the first underscore-separated part of a node id, or the whole id when it
        // has no underscore. Example: "1001_5_0_0_true_true" gives 1001. A blank id gives null,
        // and a non-numeric first part throws NumberFormatException.
        if (StringUtils.isBlank(nodeId)) {
            return null;
        }
        long realId;
        if (nodeId.indexOf('_') != -1) {
            String[] split = StringUtils.split(nodeId, "_");
            realId = Long.parseLong(split[0]);
        } else {
            realId = Long.parseLong(nodeId);
        }
        return realId;
    }

    /**
     * 设置根节点
     *
     * @param treeNode
     */
    private void setRoot(TreeNode treeNode) {
        // The whole tree, children included, is serialized into the page cache under
        // CACHEKEY_ROOT.
        String str = SerializationUtils.toJsonString(treeNode);
        getPageCache().put(CACHEKEY_ROOT, str);
    }

    /**
     * 获取树根节点
     *
     * @return
     */
    private TreeNode getRoot() {
        String str = getPageCache().get(CACHEKEY_ROOT);
        if (StringUtils.isBlank(str)) {
            return null;
        }
        return SerializationUtils.fromJsonString(str, TreeNode.class);
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches the three vector buttons by key: field settings, expand and collapse.
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Vector) {
            Vector vector = (Vector) source;
            switch (vector.getKey()) {
                case KEY_EDIT:
                    openControlBill();
                    break;
                case KEY_OPEN:
                    openTree();
                    break;
                case KEY_COLLAPSE:
                    collapseTree();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 展开树
     */
    private void openTree() {
        // Expands the focused node, or the root when nothing has focus; when there is neither,
        // expand receives null.
        TreeView treeView = (TreeView) (Object) getControl(KEY_TREEVIEW);
        TreeView.TreeState treeState = treeView.getTreeState();
        String focusNodeId = treeState.getFocusNodeId();
        if (StringUtils.isBlank(focusNodeId)) {

            TreeNode root = getRoot();
            if (root == null) {
                focusNodeId = null;
            } else {
                focusNodeId = root.getId();
            }
        }
        treeView.expand(focusNodeId);
    }

    /**
     * 收起树
     */
    private void collapseTree() {
        // Mirror of openTree that collapses instead.
        TreeView treeView = (TreeView) (Object) getControl(KEY_TREEVIEW);
        TreeView.TreeState treeState = treeView.getTreeState();
        String focusNodeId = treeState.getFocusNodeId();
        if (StringUtils.isBlank(focusNodeId)) {
            TreeNode root = getRoot();
            if (root == null) {
                focusNodeId = null;
            } else {
                focusNodeId = root.getId();
            }
        }
        treeView.collapse(focusNodeId);
    }

    /**
     * 打开树节点显示字段配置界面
     */
    private void openControlBill() {
        // Opens the field-settings form modally with the current settings map; the map it returns
        // arrives in closedCallBack under action id KEY_EDIT.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(CONTROL_FORMID);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, KEY_EDIT));
        String mapStr = getPageCache().get(CACHEKEY_CONTROL);
        formShowParameter.setCustomParam(CACHEKEY_CONTROL, mapStr);
        getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Node names are composed when nodes are built, so new field settings take effect only
        // through a full rebuild after they are cached. Closing the form without returning a map
        // changes nothing.
        String actionId = event.getActionId();
        if (StringUtils.equals(KEY_EDIT, actionId)) {
            Object returnData = event.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Boolean> returnMap = (Map<String, Boolean>) returnData;
                String mapStr = SerializationUtils.toJsonString(returnMap);
                getPageCache().put(CACHEKEY_CONTROL, mapStr);
                TreeView treeView = (TreeView) (Object) getControl(KEY_TREEVIEW);
                treeView.deleteAllNodes();
                initTree();
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Caches the business org under createOrg.
        getPageCache().put("createOrg", (String) getView().getFormShowParameter().getCustomParam("businessOrgId"));
    }

    /**
     * 更新主表列表数据
     * @param afterBindDataEvent
     */
    @Override
    public void afterBindData(AfterBindDataEvent afterBindDataEvent) {
        // Copies the business org that the parent BOM list caches as businessOrg into createOrg.
        // It then adds an id filter for the bomId custom parameter to the filter container's
        // client filters, and merges those filters into the bill list's client filters.
        PageCache pageCache = (PageCache) getView().getParentView().getService(IPageCache.class);
        if(pageCache != null){
            getPageCache().put("createOrg", pageCache.get("businessOrg"));
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String bomId = (String)formShowParameter.getCustomParam("bomId");

        BillList billList = this.getControl(KEY_ENTITY);
        List<QFilter> needFilters = billList.getClientQueryFilterParameter().getQFilters();
        FilterContainer filterContainer = (FilterContainer) afterBindDataEvent.getSource();
        List<QFilter> filters = filterContainer.getContext().getClientQueryFilterParameter().getQFilters(); // 已有的过滤条件
        if (bomId != null) {
            filters.add(new QFilter("id", QCP.equals, Long.parseLong(bomId)
            ));
        }
        needFilters.addAll(filters);

    }

    /**
     * 更新分录列表数据
     * @param evt
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // Limits the entry list to the selected header row's id and refreshes it; an empty
        // selection leaves the entry list as it was.
        BillList entryList = this.getControl(KEY_ENTRY);
        ListSelectedRowCollection selectedRowColls = evt.getListSelectedRowCollection();
        if(!selectedRowColls.isEmpty()) {
            // Only the first selected key is used, even when several rows are selected.
            QFilter filter = new QFilter("id", QCP.equals, selectedRowColls.getPrimaryKeyValues()[0]);
            entryList.setFilterParameter(new FilterParameter(filter, null));
            entryList.refresh();
        }
    }

    /**
     * 超链接列表点击事件，主表后续操作
     * @param event
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Only the number column opens the BOM, in edit mode in a new main tab.
        String fieldName = event.getFieldName();
        if (StringUtils.equals("number", fieldName)) { // 点击了编码字段
            BillList billList = (BillList) event.getSource();
            ListSelectedRow currSelectRow = billList.getCurrentSelectedRowInfo();
            openBomBill(currSelectRow.getPrimaryKeyValue(), OperationStatus.EDIT,null);
        }
    }

    /**
     * 切换查询过滤条件
     * @param searchClickEvent
     */
    @Override
    @SuppressWarnings("unchecked")
    public void click(SearchClickEvent searchClickEvent) {
        // Adds the quick and advanced search filters to the list's query filters, and caches them
        // before the cached node filters are appended, so the cached copy holds only search
        // filters.
        BillList billList = this.getControl(KEY_ENTITY);
        billList.clearSelection();
        List<QFilter> needFilters = billList.getQueryFilterParameter().getQFilters();
        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
        needFilters.addAll(fastQFilters);
        List<QFilter> searchFilters = searchClickEvent.getFilterParameter().getQFilters();
        needFilters.addAll(searchFilters);
        cacheQFilters(needFilters, CACHEKEY_QUERYQFILTER);

        List<QFilter> cacheQFilters = getCacheQFilters(CACHEKEY_NODEQFILTER);
        needFilters.addAll(cacheQFilters);
        billList.refresh();
    }

    /**
     * 过滤控件初始化
     * @param filterContainerInitEvent
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        // Removes the use-org column from the common filters.
        FilterColumn useOrgFilter = filterContainerInitEvent.getFilterColumn("useorg.id");
        filterContainerInitEvent.getCommonFilterColumns().remove(useOrgFilter);
    }

    /**
     * 工具栏控制事件
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Maps toolbar items to operations. A toolbar submit refreshes the child page afterwards,
        // while submitAll calls submit(false).
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "savebtn":
                save();
                break;
            case "tblsubmit":
                submit(true);
                break;
            case "tblunsubmit":
                unsubmit();
                break;
            case "tblaudit":
                audit();
                break;
            case "tblunaudit":
                unaudit();
                break;
            case "tbldisable":
                disable();
                break;
            case "tblenable":
                enable();
                break;
            case "tblsubmitall":
                submitAll();
                break;
            case "tblauditall":
                auditAll();
                break;
            case "tblprojectchange":
                projectChange();
                break;
            case "tblrefresh":
                refresh();
                break;
            default:
                break;
        }
    }

    /**
     * 按钮操作
     * @param operationKey
     * @param faild
     */
    public void btnOperate(String operationKey, String faild) {
        // Runs operationKey on the bill page cached as childPageId, so a node must have opened one
        // first. Operations listed in rights also require the tree's use org (nowUseOrg) to equal
        // the bill's creating org. A successful save rebuilds the tree, since the saved bill may
        // change the structure, and then refreshes the child page.
        String childPageId = getPageCache().get("childPageId");
        if (childPageId == null) {
            String s = ResManager.loadKDString("请选择节点再进行操作。",
                    "MFTBOMTreeListNewPlugin_29", "mmc-fmm-formplugin", new Object[0]);
            getView().showTipNotification(s);
            return;
        }
        // getDataEntity(true) is read only for its createorg id.
        DynamicObject dataEntity = getView().getView(childPageId).
                getModel().getDataEntity(true);
        if (Arrays.asList(rights).contains(operationKey)) {
            // nowUseOrg is cached by initTree and is compared as text with the bill's creating org
            // id.
            if (!getPageCache().get("nowUseOrg").equals(dataEntity.getString("createorg.id"))) {
                getView().showTipNotification(ResManager.loadKDString("当前组织不是基础数据的创建组织%s。", "MFTBOMTreeListNewPlugin_17", "mmc-fmm-formplugin", new Object[]{faild}));
                return;
            }
        }
        // The result is not shown here; only a successful save triggers the rebuild.
        OperationResult submitResult = getView().getView(childPageId).invokeOperation(operationKey, OperateOption.create());

        if (submitResult.isSuccess() && "save".equalsIgnoreCase(operationKey)) {
            TreeView treeView = (TreeView) (Object) getControl(KEY_TREEVIEW);
            treeView.deleteAllNodes();
            initTree();
            updateChildViewBaseInfo();
        }
    }

    /**
     * 右侧子页面更新
     */
    public void updateChildViewBaseInfo() {
        // Refreshes the child bill view, points currNodeId back at the root, and sends the child's
        // pending actions to the client through sendFormAction.
        String childPageId = getPageCache().get("childPageId");
        if (childPageId == null) {
            return;
        }
        IFormView childView = getView().getView(childPageId);
        childView.updateView();

        TreeNode root = getRoot();
        if (root != null) {
            getView().getFormShowParameter().setCustomParam("currNodeId",root.getId());
        } else {
            getView().getFormShowParameter().setCustomParam("currNodeId",null);
        }
        getView().sendFormAction(childView);
    }

    /**
     * 全部提交
     */
    public void submitAll() {
        String message = ResManager.loadKDString("全部提交成功",
                "MFTBOMTreeListNewPlugin_30", "mmc-fmm-formplugin", new Object[0]);
       // operateAll runs the operation over every BOM in the cached tree.
       operateAll("submit",message);
    }

    /**
     * 全部审核
     */
    public void auditAll() {
        String message = ResManager.loadKDString("全部审核成功",
                "MFTBOMTreeListNewPlugin_31", "mmc-fmm-formplugin", new Object[0]);
       operateAll("audit",message);
    }

    /**
     * 保存
     */
    public void save() {
        // The faild text is passed to btnOperate as the argument of its creating-org tip.
        String faild = ResManager.loadKDString("保存失败",
                "MFTBOMTreeListNewPlugin_18", "mmc-fmm-formplugin", new Object[0]);
        btnOperate("save", faild);
        updateChildViewBaseInfo();
    }

    /**
     * 提交
     */
    public void submit(boolean isupdate) {
        // isupdate false lets operateAll submit the child page without refreshing it, because
        // operateAll refreshes everything at the end.
        String faild = ResManager.loadKDString("提交失败",
                "MFTBOMTreeListNewPlugin_19", "mmc-fmm-formplugin", new Object[0]);
        btnOperate("submit", faild);
        if(isupdate) {
        updateChildViewBaseInfo();
        }
    }

    /**
     * 撤销
     */
    public void unsubmit() {
        String faild = ResManager.loadKDString("撤销失败",
                "MFTBOMTreeListNewPlugin_20", "mmc-fmm-formplugin", new Object[0]);
        btnOperate("unsubmit", faild);
        updateChildViewBaseInfo();
    }

    /**
     * 审核
     */
    public void audit() {
        String faild = ResManager.loadKDString("审核失败",
                "MFTBOMTreeListNewPlugin_21", "mmc-fmm-formplugin", new Object[0]);
        btnOperate("audit", faild);
        updateChildViewBaseInfo();
    }

    /**
     * 反审核
     */
    public void unaudit() {
        String faild = ResManager.loadKDString("反审核失败",
                "MFTBOMTreeListNewPlugin_22", "mmc-fmm-formplugin", new Object[0]);
        btnOperate("unaudit", faild);
        updateChildViewBaseInfo();
    }

    /**
     * 禁用
     */
    public void disable() {
        String faild = ResManager.loadKDString("禁用失败",
                "MFTBOMTreeListNewPlugin_23", "mmc-fmm-formplugin", new Object[0]);
        btnOperate("disable", faild);
        updateChildViewBaseInfo();
    }

    /**
     * 启用
     */
    public void enable() {
        String faild = ResManager.loadKDString("启用失败",
                "MFTBOMTreeListNewPlugin_24", "mmc-fmm-formplugin", new Object[0]);
        btnOperate("enable", faild);
        updateChildViewBaseInfo();
    }

    /**
     * 刷新
     */
    public void refresh() {
        // Reopens the child page on the root node, then rebuilds the tree from the database.
        TreeNode root = getRoot();
        if (root != null) {
            showChildPage(String.valueOf(root.getId()),null); // 使用根id加载分录数据
        }
        refreshTreeNode();
    }

    /**
     * 打开bom界面
     *
     * @param pkId
     * @param operationStatus
     * @param customParam
     */
    private void openBomBill(Object pkId, OperationStatus operationStatus, Map<String, Object> customParam) {
        // Custom parameters are copied before the status is set; a null map adds none.
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("pdm_mftbom");
        billShowParameter.setPkId(pkId);
        if (customParam != null) {
            billShowParameter.getCustomParams().putAll(customParam);
        }

        billShowParameter.setStatus(operationStatus);
        // 主看板打开子菜单
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }

    /**
     * 搜索
     * @param evt
     */
    public void search(SearchEnterEvent evt) {
        // Repeated Enter presses with the same text step through the matches. The match list and
        // the next index are cached; each Enter reveals and focuses the next node. Past the last
        // match, the user is told the search is done and the index returns to 0. Example with 3
        // matches: four presses focus matches 0, 1 and 2, then show the tip.
        String text = evt.getText();
        TreeNode root = getRoot();
        if (root == null) {
            return;
        }
        // A quick single-match check answers "not found" before any cache is touched.
        TreeNode resultNode = root.getTreeNodeByText(text, MAX_LEVEL);
        if (resultNode == null) {
            getView().showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项。", "MFTBOMTreeListNewPlugin_32", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        IPageCache pageCache = getPageCache();
        String oldSearchText = pageCache.get(CACHEKEY_OLDSEARCHETEXT);
        List<TreeNode> treeNodes;
        // The same text as last time reuses the cached list and index; new text resets the index
        // to 0 and caches a fresh list.
        if (StringUtils.isNotBlank(oldSearchText) && StringUtils.equals(text, oldSearchText)) {//是否是重新进行了搜索
            String cacheNodes = pageCache.get(CACHEKEY_SEARCHNODES);
            treeNodes = SerializationUtils.fromJsonStringToList(cacheNodes, TreeNode.class);
        } else {
            pageCache.put(CACHEKEY_OLDSEARCHETEXT, text);
            pageCache.put(CACHEKEY_SEARCHINDEX, String.valueOf(0));

            // 树形结构下级都是tree node
            treeNodes = root.getTreeNodeListByText(new LinkedList<>(), text, MAX_LEVEL);
            pageCache.put(CACHEKEY_SEARCHNODES, SerializationUtils.toJsonString(treeNodes));

        }

        // An empty list here is recomputed and cached again, and the user is told nothing was
        // found.
        if(treeNodes.isEmpty()){
            pageCache.put(CACHEKEY_OLDSEARCHETEXT, text);
            pageCache.put(CACHEKEY_SEARCHINDEX, String.valueOf(0));

            // 树形结构下级都是tree node
            treeNodes = root.getTreeNodeListByText(new LinkedList<>(), text, MAX_LEVEL);
            pageCache.put(CACHEKEY_SEARCHNODES, SerializationUtils.toJsonString(treeNodes));

            getView().showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项。", "MFTBOMTreeListNewPlugin_32", "mmc-fmm-formplugin", new Object[0]));
        }else{
            TreeView treeView = (TreeView) (Object) getControl(KEY_TREEVIEW);
            int searchIndex = Integer.parseInt(pageCache.get(CACHEKEY_SEARCHINDEX));
            if (searchIndex < treeNodes.size()) {
                // showNode on the parent makes the match visible before it takes focus.
                treeView.showNode(treeNodes.get(searchIndex).getParentid());
                treeView.focusNode(treeNodes.get(searchIndex));
                searchIndex++;
                pageCache.put(CACHEKEY_SEARCHINDEX, String.valueOf(searchIndex));
            } else {
                getView().showTipNotification(ResManager.loadKDString("已完成搜索。", "MFTBOMTreeListNewPlugin_33", "mmc-fmm-formplugin", new Object[0]));
                pageCache.put(CACHEKEY_SEARCHINDEX, String.valueOf(0));
            }
        }
    }

    /**
     * 打开工程变更单据
     */
    private void projectChange() {
        // Engineering change needs a BOM picked in the tree, since bomId is cached by
        // treeNodeClick. That BOM must be audited (status C), enabled (1) and of a BOM type that
        // allows ECN updates. The change bill then opens in a new main tab with the id under ids.
        IPageCache pageCache = getView().getService(IPageCache.class);
        String bomIds = pageCache.get("bomId");
        if (bomIds == null) {
            getView().showTipNotification(ResManager.loadKDString("请在左侧树形界面选择一条BOM进行工程变更。",
                    "MFTBOMTreeListNewPlugin_10", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        Long bomId = Long.parseLong(bomIds);
        QFilter qFilter = new QFilter(KEY_ID, QCP.equals, bomId);
        DynamicObject result = QueryServiceHelper.queryOne(BOM_NUMBER, "status,enable,type.isecnupdate", qFilter.toArray());
        if (!"C".equals(result.getString("status")) || !"1".equals(result.getString("enable")) ||
                !Boolean.parseBoolean(result.getString("type.isecnupdate"))) {
            getView().showTipNotification(ResManager.loadKDString("进行工程变更的BOM必须是已审核、未禁用、且其BOM类型已设置ECN修改。",
                    "MFTBOMTreeListNewPlugin_6", "mmc-fmm-formplugin", new Object[0]));
            return;
        }

        BillShowParameter parameter = new BillShowParameter();
        Map<String, Object> params = new HashMap<>();
        //非列表界面选中参数为ids
        params.put("ids", bomId);
        //使用主界面新页签
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //打开工程变更单
        parameter.setFormId("pdm_bom_eco");
        parameter.setCustomParams(params);
        getView().showForm(parameter);
    }

    /**
     * 全部提交/审核
     */
    private void operateAll(String operate, String operateName){
        // Runs submit or audit on all BOMs in the cached tree as one batch. For submit, the open
        // child bill is first submitted through its own page, and its BOM is removed from the
        // batch so it is not submitted twice. Failures show the operation result. Either way, the
        // tree and the child page are refreshed.
        TreeNode root = getRoot();
        if (root == null) {
            return;
        }
        Set<Long> allNodeId = this.getAllBomId(root);
        if("submit".equals(operate)){
            this.submit(false);
            removeNowBomIds(allNodeId);
        }

        DynamicObject[] boms = BusinessDataServiceHelper.load(allNodeId.toArray(),
                MetadataServiceHelper.getDataEntityType(BOM_NUMBER));

        OperationResult submitResult = OperationServiceHelper.executeOperate(operate, BOM_NUMBER, boms,
                OperateOption.create());
        if (!submitResult.isSuccess()) {
            getView().showOperationResult(submitResult);
        } else {
            getView().showSuccessNotification(operateName);
        }
        refresh();
    }

    /**
     * 剔除当前节点已单独提交的BOM
     */
    private void removeNowBomIds(Set<Long> allNodeId){
        // Removes the BOM that the child page represents: the clicked node's id when it is a BOM
        // node (type code 0), or the root bomId when no node has been clicked. A clicked non-BOM
        // node removes nothing.
        String currNodeId = (String)getView().getFormShowParameter().getCustomParam("currNodeId");
        String bomId = (String)getView().getFormShowParameter().getCustomParam("bomId");
        if(currNodeId != null){
            MFTTreeNodeIdParams params = new MFTTreeNodeIdParams(currNodeId);
            if("0".equals(params.getNodeType())){
                allNodeId.remove(params.getId());
            }
        } else if(bomId != null){
            allNodeId.remove(Long.parseLong(bomId));
        }
    }

    /**
     * 重新加载树节点
     */
    private void refreshTreeNode(){
        TreeView treeView = (TreeView) (Object) getControl(KEY_TREEVIEW);
        treeView.deleteAllNodes();
        initTree();
    }

    /**
     * 获取树中所有BOM节点的ID
     *
     * @param rootNode 根节点
     * @return BOM ID集合
     */
    private Set<Long> getAllBomId(TreeNode rootNode) {
        // Collects the root id plus every descendant whose id marks it as a BOM (fifth part
        // "true"), descending only through BOM nodes. Material, feature and feature-material nodes
        // are skipped.
        Set<Long> bomIdSet = new HashSet<>();
        if (rootNode == null) {
            return bomIdSet;
        }
        bomIdSet.add(getRealId(rootNode.getId()));
        List<TreeNode> children = rootNode.getChildren();
        if (children == null) {
            return bomIdSet;
        }
        for (TreeNode treeNode : children) {
            String nodeId = treeNode.getId();
            String hasChild = getHasChild(nodeId);
            if ("true".equals(hasChild)) {
                bomIdSet.add(getRealId(nodeId));
                bomIdSet.addAll(getAllBomId(treeNode));
            }
        }
        return bomIdSet;
    }

    /**
     * 分配相关操作的前置校验
     *
     * @param evt
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        // For the assignment operations, rebuilds the id list from the assign0 to assignN-1 keys
        // cached by treeNodeClick, and cancels the operation when the matching check fails.
        // Without a clicked BOM node it cancels with a tip.
        super.beforeDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String operateKey = operate.getOperateKey();
        // 注册 分配 按钮操作， 取消分配，分配查询[指定控制策略]
        if (TBL_ASSIGN.equals(operateKey) || BTN_BD_UN_ASSIGN.equals(operateKey)
                || TBLASSIGN_SEARCH.equals(operateKey) || TBLUNASSIGN_SEARCH.equals(operateKey)
                || TBLASSIGN_SEARCHORG.equals(operateKey)) {
            IPageCache pageCache = getView().getService(IPageCache.class);
            List<Long> ids = new ArrayList<>(10);
            String bomId = pageCache.get("bomId");
            if (bomId == null) {
                getView().showTipNotification(ResManager.loadKDString("请在左侧树形界面选择一条BOM进行操作。",
                        "MFTBOMTreeListNewPlugin_11", "mmc-fmm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // nowBomSize is written in the same step as bomId in treeNodeClick, so a cached bomId
            // implies it is present.
            int bomSize = Integer.parseInt(pageCache.get("nowBomSize"));
            for(int i = 0; i<bomSize;i++){
                ids.add(Long.valueOf(pageCache.get("assign"+i)));
            }

            // Assign uses the full local check. Cancel-assign and query-by-org use platform
            // validators that also set assignQueryCtrlStrategy. The two list queries need only a
            // control view.
            switch (operateKey) {
                // 分配
                case TBL_ASSIGN:
                    evt.setCancel(!this.checkAssignDatas(ids));
                    break;
                // 取消分配
                case BTN_BD_UN_ASSIGN:
                    evt.setCancel(!this.checkAssignDatas(ids, "assign_cancel"));
                    break;
                case TBLASSIGN_SEARCH:
                case TBLUNASSIGN_SEARCH:
                    evt.setCancel(!this.checkCtrlStrategy());
                    break;
                case TBLASSIGN_SEARCHORG:
                    evt.setCancel(!this.checkAssignDatas(ids, "assign_search"));
                    break;
                default:
            }
        }
    }

    /**
     * 分配相关操作后打开对应界面
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // After an assignment operation passes, opens the form for it, using the creating org, the
        // number and the subtree BOM ids cached by treeNodeClick.
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if (TBL_ASSIGN.equals(operateKey) || BTN_BD_UN_ASSIGN.equals(operateKey)
                || TBLASSIGN_SEARCH.equals(operateKey) || TBLUNASSIGN_SEARCH.equals(operateKey)
                || TBLASSIGN_SEARCHORG.equals(operateKey)) {

            IPageCache pageCache = getView().getService(IPageCache.class);
            String createOrg = pageCache.get("nowBomCreateOrg");
            String bomNumber = pageCache.get("bomNumber");
            List<Long> pkList = new ArrayList<>(10);
            int bomSize = Integer.parseInt(pageCache.get("nowBomSize"));
            for(int i = 0; i<bomSize;i++){
                pkList.add(Long.valueOf(pageCache.get("assign"+i)));
            }

            if (TBL_ASSIGN.equals(operateKey)) {

                // 物料分配按BOM编码[分配指定控制策略]
                List<String> numbers = new ArrayList<>(10);
                // Only the clicked BOM's number is passed, while ids holds every BOM in its
                // subtree.
                numbers.add(bomNumber);
                FormShowParameter param = new FormShowParameter();

                Map<String, Object> params = new HashMap<>();
                params.put("ids", pkList);
                params.put("numbers", numbers);
                params.put("query", Boolean.FALSE);
                params.put("entityNumber", BOM_NUMBER);

                params.put("useOrgId", Long.valueOf(createOrg));
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId(BOM_ASSIGN);
                param.setCustomParams(params);

                getView().showForm(param);

            }
            else if (BTN_BD_UN_ASSIGN.equals(operateKey)) {
                // Cancel-assign opens an org picker on the BOM's control view, limited to control
                // units and carrying the BOMs to cancel. It depends on assignQueryCtrlStrategy,
                // which checkAssignDatas set in beforeDoOperation of the same operation. With
                // strategy 1 the picker is rooted at the creating org. When there is no control
                // view, no form opens.
                DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(BOM_NUMBER);
                if (null != ctrlView) {
                    Long currentOrgId = Long.valueOf(createOrg);
                    ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_org", true);
                    parameter.setFormId("bos_bd_orgtreelistf7");
                    parameter.setCustomParam("orgViewSchemeNumber", ctrlView.getString("number"));
                    parameter.setCustomParam("orgFuncId", ctrlView.getString("treetype"));
                    parameter.setCustomParam("useOrgId", currentOrgId);
                    parameter.setCustomParam("bd_ctrl_strategy", assignQueryCtrlStrategy);

                    parameter.setCustomParam("cancel_data", pkList);
                    parameter.setCustomParam("entityNumber", BOM_NUMBER);


                    if ("1".equals(assignQueryCtrlStrategy)) {
                        parameter.setCustomParam("rootId", currentOrgId);
                    }
                    ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
                    if (null == listFilterParameter) {
                        listFilterParameter = new ListFilterParameter();
                        parameter.setListFilterParameter(listFilterParameter);
                    }

                    listFilterParameter.setFilter((new QFilter("structure.isctrlunit", QCP.equals, Boolean.TRUE)));
                    getView().showForm(parameter);
                }
            }

            else if (TBLASSIGN_SEARCH.equals(operateKey)) {

                showAssignForm(pkList, "bd_assign_query_new");
            }
            else if (TBLUNASSIGN_SEARCH.equals(operateKey)) {
                showAssignForm(pkList, "bd_unassign_query");
            }
            else if (TBLASSIGN_SEARCHORG.equals(operateKey)) {
                showAssignQueryForm(pkList);
            }
        }
    }

    /**
     * 校验分配的数据
     */
    private boolean checkAssignDatas(List<Long> ids, String type) {

        // Picks the platform validator by type. Cancel-assign uses the tree or the plain variant,
        // depending on whether pdm_mftbom is a tree entity; any other type uses the assign-query
        // validator. Each validator's control strategy is stored for afterDoOperation.
        String createOrg = getPageCache().get("nowBomCreateOrg");
        boolean success;
        if ("assign_cancel".equals(type)) {
            if (BaseDataCommonService.isTreeType(BOM_NUMBER)) {
                Long orgId = Long.valueOf(getPageCache().get("nowBomCreateOrg"));

                TreeBaseDataCancelAssignPreValidator validator = new TreeBaseDataCancelAssignPreValidator(getView(), BOM_NUMBER, orgId, "assign_cancel");
                success = validator.validateDataWithSpecificOpType(getAppId(), Long.valueOf(createOrg), ids);
                assignQueryCtrlStrategy = validator.getAssignQueryCtrlStrategy();
            } else {
                BaseDataCancelAssignPreValidator validator =
                        new BaseDataCancelAssignPreValidator(getView(), BOM_NUMBER, "assign_cancel");
                success = validator.validateDataWithSpecificOpType(getAppId(), Long.valueOf(createOrg), ids);
                assignQueryCtrlStrategy = validator.getAssignQueryCtrlStrategy();
            }
        } else {
            BaseDataAssignQueryPreValidator validator =
                    new BaseDataAssignQueryPreValidator(getView(), BOM_NUMBER, "assign_search");
            success = validator.validateDataWithSpecificOpType(getAppId(), Long.valueOf(createOrg), ids);
            assignQueryCtrlStrategy = validator.getAssignQueryCtrlStrategy();
        }

        return success;
    }

    /**
     * 校验分配数据
     *
     * @param ids
     * @return
     */

    private boolean checkAssignDatas(List<Long> ids) {
        // Checks that the BOMs may be assigned from the cached creating org, stopping at the first
        // failure with an error. The first row sets the reference creating org and strategy. Every
        // row must be audited and enabled and must share that strategy, and it must share the
        // creating org unless the strategy is 1. The strategy must be 1 to 4, the user needs the
        // permission on the org, and the org must be in the control view.
        String message = ResManager.loadKDString("分配。", "MFTBOMTreeListNewPlugin_34", "mmc-fmm-formplugin",
                new Object[0]);
        String createOrg = getPageCache().get("nowBomCreateOrg");
        //物料分配，必须是已审核且未禁用的数据才能分配
        String selectFields = "id, ctrlstrategy, status, createorg ,enable ,number";
        QFilter[] qfArr = new QFilter[] { new QFilter("id", "in", ids) };
        DynamicObjectCollection dyCol = QueryServiceHelper.query(BOM_NUMBER, selectFields, qfArr);
        // When no rows match, the operation is cancelled silently, without a message.
        if (dyCol.size() == 0) {
            return false;
        }
        long orgId = dyCol.get(0).getLong("createorg");
        String ctrlstrategy = dyCol.get(0).getString("ctrlstrategy");
        // Strategy 2 additionally requires the reference creating org to be the org cached from
        // the clicked BOM.
        if (("2".equals(ctrlstrategy)) && (!createOrg.equals(orgId + ""))) {
            getView()
                    .showErrorNotification(String.format(ResManager.loadKDString("当前组织不是数据的%1$s，不能%2$s",
                                    "MFTBOMTreeListNewPlugin_35", "mmc-fmm-formplugin", new Object[0]), getCreateOrgName(),
                            message));

            return false;
        }
        for (DynamicObject dynamicObject : dyCol) {
            if (!"C".equalsIgnoreCase(dynamicObject.getString("status"))) {
                getView().showErrorNotification(
                        String.format(ResManager.loadKDString("未审核的数据不能%s", "MFTBOMTreeListNewPlugin_36",
                                "mmc-fmm-formplugin", new Object[0]), message));
                return false;
            }
            if (!"1".equalsIgnoreCase(dynamicObject.getString("enable"))) {
                getView().showErrorNotification(String.format(
                        ResManager.loadKDString("编码为%1$s的数据已经禁用，请先启用再%2$s", "MFTBOMTreeListNewPlugin_37",
                                "mmc-fmm-formplugin", new Object[0]), dynamicObject.getString("number"), message));
                return false;
            }
            if ((!"1".equals(ctrlstrategy)) && (orgId != dynamicObject.getLong("createorg"))) {
                getView().showErrorNotification(
                        String.format(ResManager.loadKDString("%1$s相同的数据才能批量%2$s",
                                "MFTBOMTreeListNewPlugin_38", "mmc-fmm-formplugin", new Object[0]), getCreateOrgName(),
                                message));
                return false;
            }
            if (!ctrlstrategy.equals(dynamicObject.getString("ctrlstrategy"))) {
                getView().showErrorNotification(String.format(ResManager
                                .loadKDString("控制策略相同的数据才能批量%s", "MFTBOMTreeListNewPlugin_39", "mmc-fmm-formplugin", new Object[0]),
                        message));
                return false;
            }

        }
        if (!(("1".equals(ctrlstrategy)) || ("2".equals(ctrlstrategy)) || ("3".equals(ctrlstrategy))
                || ("4".equals(ctrlstrategy)))) {
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("控制策略为分配类型的数据才能%s", "MFTBOMTreeListNewPlugin_40",
                            "mmc-fmm-formplugin", new Object[0]),
                    message));
            return false;
        }

        // Permission is checked on the cached creating org, not on the tree's use org.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String appid = getAppId();
        boolean hasRight = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", Long.parseLong(createOrg), appid,
                BOM_NUMBER, "80513208000000ac") == 1;
        if (!hasRight) {
            getView().showErrorNotification(ResManager.loadKDString("当前组织下无操作权限，禁止操作。",
                    "MFTBOMTreeListNewPlugin_41", "mmc-fmm-formplugin", new Object[0]));
            return false;
        }

        String selectProperties = "isctrlunit,name";
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(createOrg));
        // 取得管控视图
        DynamicObject view = BaseDataServiceHelper.getCtrlview(BOM_NUMBER);
        if (view == null) {
            getView().showErrorNotification(ResManager.loadKDString("获取控制策略的管控视图失败，请检查基础数据控制策略配置。",
                    "MFTBOMTreeListNewPlugin_42", "mmc-fmm-formplugin", new Object[0]));
            return false;
        }
        QFilter viewFilter = new QFilter("view", "=", view.get("id"));
        QFilter filters[] = new QFilter[] { orgFilter, viewFilter };

        DynamicObject useOrg = BusinessDataServiceHelper.loadSingle("bos_org_structure", selectProperties, filters);
        if (useOrg == null) {
            getView().showTipNotification(ResManager.loadKDString("当前业务组织不在管控视图中。",
                    "MFTBOMTreeListNewPlugin_43", "mmc-fmm-formplugin", new Object[0]));
            return false;
        }
        // The messages name strategy 2 as free assignment by control unit and strategy 1 as
        // level-by-level assignment by control unit; both require the org to be a control unit.
        if ((("2".equals(ctrlstrategy)) || ("1".equals(ctrlstrategy))) && (!useOrg.getBoolean("isctrlunit"))) {
            String ctrlstrategyName;
            if ("2".equals(ctrlstrategy)) {
                ctrlstrategyName = ResManager.loadKDString("按管控单元自由分配。", "MFTBOMTreeListNewPlugin_44",
                        "mmc-fmm-formplugin", new Object[0]);
            } else {
                ctrlstrategyName = ResManager.loadKDString("按管控单元逐级分配。", "MFTBOMTreeListNewPlugin_45",
                        "mmc-fmm-formplugin", new Object[0]);
            }
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("使用组织%1$s不是管控单元，不能分配控制策略为%2$s的基础数据。",
                            "MFTBOMTreeListNewPlugin_46", "mmc-fmm-formplugin", new Object[0]),
                    useOrg.getString("name"), ctrlstrategyName));
            return false;
        }
        return true;
    }

    /**
     * 获取BOM功能ID
     *
     * @return
     */
    private String getAppId() {
        // Resolves the app id from the form's app number, falling back to the BOM entity's app if
        // that lookup throws. A blank app number gives null.
        MainEntityType met = EntityMetadataCache.getDataEntityType(BOM_NUMBER);
        String appNumber = this.getView().getFormShowParameter().getAppId();
        String appid = null;

        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }
        }
        return appid;
    }

    /**
     * 获取BOM创建组织名称
     *
     * @return
     */
    private String getCreateOrgName() {
        // Uses the display name of the createorg field on the current form's entity, or a
        // localized default when that entity has no such field.
        String entityID = getView().getFormShowParameter().getFormId();
        IDataEntityProperty createorgPro =
                EntityMetadataCache.getDataEntityType(entityID).getProperties().get("createorg");
        return null != createorgPro ? createorgPro.getDisplayName().getLocaleValue()
                : ResManager.loadKDString("创建组织", "MFTBOMTreeListNewPlugin_47", "mmc-fmm-formplugin", new Object[0]);
    }

    /**
     * 检查控制策略
     *
     * @return
     */
    private boolean checkCtrlStrategy() {
        // Only requires that a control view exists for the BOM entity.
        DynamicObject view = BaseDataServiceHelper.getCtrlview(BOM_NUMBER);
        if (view == null) {
            getView().showErrorNotification(ResManager.loadKDString("获取控制策略的管控视图失败， "
                            + "请在“基础数据管控策略”中先配置新增。", "MFTBOMTreeListNewPlugin_13",
                    "mmc-fmm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 分配查询/未分配查询
     */
    private void showAssignForm(List<Long> pkList, String from) {
        // Both list queries receive the subtree BOM ids and the creating org, and report back
        // under assignQueryCallBack; closedCallBack acts only on KEY_EDIT.
        Map<String, Object> params = new HashMap<>(16);
        params.put("ids", pkList);
        params.put("useOrgId", Long.valueOf(getPageCache().get("nowBomCreateOrg")));
        params.put("entityNumber", BOM_NUMBER);

        CloseCallBack callBack = new CloseCallBack(this, "assignQueryCallBack");
        showForm(from, params, callBack, ShowType.Modal);
    }

    private void showForm(String formId, Map<String, Object> params,
                          CloseCallBack closeCallBack, ShowType showType) {

        // A null parameter map or callback is left unset.
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        if (params != null) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }

        getView().showForm(param);
    }

    /**
     * 分配查询
     * 根据数据所属分配组织查询
     */
    private void showAssignQueryForm(List<Long> pkList) {


        // Adds the validator's control strategy to the query-by-data form's parameters.
        Map<String, Object> params = new HashMap<>(16);
        params.put("ids", pkList);
        params.put("useOrgId", Long.valueOf(getPageCache().get("nowBomCreateOrg")));
        params.put("entityNumber", BOM_NUMBER);
        params.put("ctrlstrategy", assignQueryCtrlStrategy);

        CloseCallBack assignQueryCallBack = new CloseCallBack(this, "assignQueryCallBack");

        showForm("bd_assign_query_by_data", params, assignQueryCallBack, ShowType.Modal);
    }

    /**
     * 获取展开BOM类型
     *
     * @return
     */
    private Set<Long> getExpendAllBomType(DynamicObject rootBom) {
        // Collects the BOM type ids from the expand configuration named by bomExpandId;
        // loadChildNode and loadFeatureBOM accept only child BOMs of these types. With no
        // bomExpandId, or a null root, the set is empty.
        Object bomExpandId = this.getView().getFormShowParameter().getCustomParam("bomExpandId");
        Set<Long> set = new HashSet<>(16);
        //如果为空则直接返回结果
        if (bomExpandId == null) {
            return set;
        }
        Long id = Long.parseLong(bomExpandId.toString());
        if (rootBom != null) {
            DynamicObject expand = BusinessDataServiceHelper.loadSingle("mpdm_bomexpandconfig",
                    "entryentity.bomtype,entryentity.purpose", new QFilter[] {new QFilter("id", "=", id)});
            DynamicObjectCollection entryentity = expand.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                DynamicObject bomtype = entry.getDynamicObject("bomtype");
                set.add(bomtype.getLong("id"));
            }
        }
        return set;
    }

    /**
     * 创建分录物料的树结构
     *
     * @param entryColls
     * @param dataMap
     * @param childNodes
     * @param parentId
     * @param bom
     * @param extPlugin
     * @param featureNodeMap
     * @return
     */
    private QFilter createEntryMaterialTreeNode(DynamicObjectCollection entryColls,
                                                Map<String, TreeNode> dataMap, List<TreeNode> childNodes, String parentId, DynamicObject bom,
                                                PluginProxy<IMftBomTreeBizExt> extPlugin, Map<DynamicObject, TreeNode> featureNodeMap) {
        // Turns one BOM's entries into first-level nodes and returns the filter for candidate
        // child BOMs. Entries whose type is not A become red feature placeholders recorded in
        // featureNodeMap; the others become material nodes keyed in dataMap. Each IN filter covers
        // one dimension on its own, so it can match combinations that no entry has; getBOMTreeNode
        // discards those by exact key.
        Set<Object> materialSet = new HashSet<>(entryColls.size());
        Set<Object> versionSet = new HashSet<>(entryColls.size());
        Set<Object> auxpSet = new HashSet<>(entryColls.size());
        Set<Object> configCodeSet = new HashSet<>(entryColls.size());
        // The main-products-only checkbox drops non-main-product materials before they reach the
        // filter. The replacement checkbox drops entries marked entryisreplace only after their
        // material has been added to the filter.
        boolean isShowMainProduct = ((boolean) getModel().getValue(ISCONTAINLOWER1));
        boolean isContainerReplace = (boolean) getModel().getValue(ISCONTAINREPLACE);


        for (DynamicObject entryObj : entryColls) {
            String entrytype = entryObj.getString("entrytype");
            int seq = entryObj.getInt("seq");
            long entryId = entryObj.getLong("id");
            if (!"A".equals(entrytype)) {
                //特征节点暂存起来
                DynamicObject featuretype = entryObj.getDynamicObject("featuretype");
                if (featuretype == null) {
                    continue;
                }
                String typeNodeName = getFeatureTypeNodeName(featuretype);
                // Example id: feature type 88, count 4 and entry 901 give
                // "88_4_2_901_false_false", with type code 2 and hasChild false.
                TreeNode childNode = new TreeNode(parentId, featuretype.getString(KEY_ID) + '_' + (count++) + "_2" + "_" + entryId + "_false_false",
                        typeNodeName);
                childNodes.add(childNode);
                childNode.setColor("#FB2323");
                featureNodeMap.put(featuretype, childNode);
                continue;
            }

            DynamicObject entryMaterial = entryObj.getDynamicObject(KEY_ENTYRMATERIAL);
            DynamicObject entrymaterialid = entryObj.getDynamicObject("entrymaterialid");
            if (isShowMainProduct) { // 只显示主产品复选框勾选了才检查是否是“可主产品”物料
                if (entryMaterial != null && !entryMaterial.getBoolean("ismainproduct")) {
                    continue;
                }
            }
            materialSet.add(entrymaterialid.getPkValue());
            if (!isContainerReplace) {
                if (entryObj.getBoolean("entryisreplace")) {
                    continue;
                }
            }
            DynamicObject entryVersion = entryObj.getDynamicObject(KEY_ENTYRVERSION);
            // An absent version, auxiliary property or configured code counts as 0L in both the
            // filter sets and the key, matching getChildAllBOM.
            Object entryVersionId = entryVersion == null ? 0L : entryVersion.getPkValue();
            versionSet.add(entryVersionId);

            DynamicObject entryAuxpro = entryObj.getDynamicObject(KEY_ENTRYAUXPRO);
            Object entryAuxproId = entryAuxpro == null ? 0L : entryAuxpro.getPkValue();
            auxpSet.add(entryAuxproId);

            DynamicObject entryConfigcode = entryObj.getDynamicObject(KEY_ENTRYCONFIGCODE);
            Object configcodeId = entryConfigcode == null ? 0L : entryConfigcode.getPkValue();
            configCodeSet.add(configcodeId);

            String key = entrymaterialid.getPkValue() + "-" + entryVersionId + "-" + entryAuxproId + "-" +
                    configcodeId + "-" + seq;

            String finalChildNodeName = this.getNodeName(entrymaterialid, entryAuxproId,entryMaterial);
            // 设置布尔值
            boolean ismainproduct = entryMaterial == null || entryMaterial.getBoolean("ismainproduct");
            // With no entry material object the node is treated as a main product. Example:
            // material 500, count 5, entry 902 and a main product give "500_5_1_902_false_true".
            TreeNode childNode = new TreeNode(parentId, entrymaterialid.getString(KEY_ID) + '_' + (count++)
                    + "_1" + "_" + entryId + "_false_" + ismainproduct, finalChildNodeName); // 初始化分录子节点 是物料节点
            // The node goes into dataMap even when the extension keeps it out of childNodes.
            dataMap.put(key, childNode);

            setTreeNodeColor(childNode, ismainproduct, null, null);
            if (addBomEntryNodeExt(childNode, bom, entryObj, extPlugin)) {
                childNodes.add(childNode);
            }
        }
        return new QFilter("materialid", QCP.in, materialSet).and(new QFilter("version", QCP.in, versionSet))
                .and(new QFilter("auxproperty", QCP.in, auxpSet))
                .and(new QFilter("configuredcode", QCP.in, configCodeSet));
    }

    /**
     * Loads candidate child BOMs and groups them by material-version-auxproperty-configcode, the
     * same key as dataMap without its trailing seq; several BOMs can share one key.
     */
    private void getChildAllBOM(Map<String, List<DynamicObject>> nextBomMap, QFilter[] qFilter) {
        DynamicObject[] nextBoms = BusinessDataServiceHelper.load(BOM_NUMBER, getSelectFields(), qFilter);
        for (DynamicObject nextBom : nextBoms) {
            DynamicObject nextMaterial = nextBom.getDynamicObject("materialid");
            DynamicObject nextVersion = nextBom.getDynamicObject(KEY_VERSION);
            DynamicObject entryAuxpro = nextBom.getDynamicObject(KEY_AUXPRO);
            DynamicObject configcode = nextBom.getDynamicObject(KEY_CONFIGCODE);
            Object versionId = nextVersion == null ? 0L : nextVersion.getPkValue();
            Object auxproId = entryAuxpro == null ? 0L : entryAuxpro.getPkValue();
            Object configcodeId = configcode == null ? 0L : configcode.getPkValue();
            String key = nextMaterial.getPkValue() + "-" + versionId + "-" + auxproId + "-" + configcodeId;
            List<DynamicObject> allBom = nextBomMap.computeIfAbsent(key, k -> new ArrayList<>(16));
            allBom.add(nextBom);
        }
    }

    /**
     * Makes one BOM node per BOM, named by its material, the SDK display fields and [BOM number].
     * When extNodeName is given (the feature number for feature materials), it and a dash go in
     * front. Each node recurses with the level it received, which loadChildNode then increments.
     */
    private List<TreeNode> loadBOMChildNode(List<DynamicObject> nextAllBom, String parentId,
                                            PluginProxy<IMftBomTreeBizExt> extPlugin, String bomIdStr, QFilter qFilterUseOrg, Set<Long> bomTypes, int level,String extNodeName) {
        List<TreeNode> childNodes = new ArrayList<>(nextAllBom.size());
        // 根据bomid 创建新的树节点
        for (DynamicObject nextBom : nextAllBom) {
            String BomNumber = nextBom.getString("number");
            DynamicObject materialid = nextBom.getDynamicObject("materialid");
            DynamicObject material = nextBom.getDynamicObject("material");
            DynamicObject entryAuxpro = nextBom.getDynamicObject(KEY_AUXPRO);
            Object entryAuxproId = entryAuxpro == null ? 0L : entryAuxpro.getPkValue();
            String finalChildNodeName = "";
            if(material != null) {
                String selfNodeName = this.getNodeName(materialid,entryAuxproId,material);
                selfNodeName = this.addTreeShowPropertiesExt(selfNodeName, nextBom);
                finalChildNodeName += selfNodeName;
            }
            finalChildNodeName +=  "[" + BomNumber + "]"; // 下级bom名称
            if(StringUtils.isNotBlank(extNodeName)){
                finalChildNodeName = extNodeName + "-" + finalChildNodeName;
            }
            // Example: BOM 1200 with count 7 gives "1200_7_0_0_true_true".
            TreeNode childNode = new TreeNode(parentId, nextBom.getString(KEY_ID) + '_' + (count++)
                    + "_0_0_true_true", finalChildNodeName);
            setTreeNodeColor(childNode, true, nextBom.getString("enable"), nextBom.getString("status"));
            if (this.addBomEntryNodeExt(childNode, nextBom, null, extPlugin)) {
                childNodes.add(childNode);
            }
            // 加载下级bom节点
            childNode.setChildren(loadChildNode(nextBom, childNode.getId(), bomIdStr, qFilterUseOrg, extPlugin, bomTypes, level));
        }
        return childNodes;
    }

    /**
     * 获取特征名称,显示：编码[名称]
     *
     * @param dynamicObject
     * @return
     */
    private String getFeatureTypeNodeName(DynamicObject dynamicObject) {
        return dynamicObject.getString("number") + '[' + dynamicObject.getString("name") + ']';
    }

    /**
     * 获取子节点状态
     *
     * @return 是否有子节点，未明确状态则为false
     */
    private String getHasChild(String nodeId) {
        // Returns the fifth id part, which this class sets to "true" only for BOM nodes. Example:
        // "88_4_2_901_false_false" gives "false"; an id without underscores also gives "false".
        if (nodeId.indexOf('_') != -1) {
            String[] split = StringUtils.split(nodeId, "_");
            return split[4];
        }
        return "false";
    }

    /**
     * 设置节点颜色值
     *
     * @param t
     */
    private void setTreeNodeColor(TreeNode t, boolean ismainproduct, String enable, String status) {
        // Non-BOM nodes are always red. For BOM nodes the disabled check comes before the audit
        // check, so a disabled, unaudited BOM is red.
        String hasChild = getHasChild(t.getId());

        if (hasChild == null || "false".equals(hasChild)) {
            t.setColor("#FB2323"); // 无bom 红色
        } else {
            if ("0".equals(enable)) {
                t.setColor("#FB2323"); // 禁用 红色
            } else if (!"C".equalsIgnoreCase(status)) {
                t.setColor("#FF991C"); // 未审核 橘色
            } else {
                t.setColor("#1BA854"); // 正常bom状态  绿色
            }
        }
    }

    /**
     * Collects every node down to depth 60 and groups the nodes by real id. It then queries those
     * ids in one BOM dataset with the extension's fields, and lets the extension colour each node
     * whose id matches a returned row.
     */
    private void setBOMNodeColorExt(TreeNode rootNode, PluginProxy<IMftBomTreeBizExt> extPlugin) {
        if (extPlugin == null) {
            return;
        }
        List<TreeNode> allTreeNode = new ArrayList<>();
        rootNode.iterate(60, allTreeNode::add);
        Set<Long> set = new HashSet<>(16);
        Map<Long, List<TreeNode>> bomIdNodeMap = new HashMap<>(16);
        for (TreeNode t : allTreeNode) {
            String id = t.getId();
            Long realId = getRealId(id);
            set.add(realId);
            List<TreeNode> list = bomIdNodeMap.computeIfAbsent(realId, s -> new ArrayList<>(16));
            list.add(t);
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), BOM_NUMBER,
                getBomSelectProperties(extPlugin), new QFilter[]{new QFilter("id", "in", set)}, null);
        try {
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                List<TreeNode> tList = bomIdNodeMap.get(id);
                if (tList == null || tList.isEmpty()) {
                    continue;
                }
                for (TreeNode t : tList) {
                    String hasChild = getHasChild(t.getId());
                    this.setNodeColorExt(t, row, hasChild, extPlugin);
                }
            }
        } finally {
            dataSet.close();
        }
    }

    /**
     * 加载特征部分的物料树的下级节点
     *
     * @param featureNodeMap
     * @param childNodes
     * @param bom
     * @param qFilterUseOrg
     * @param bomTypes
     * @param parentId
     * @param extPlugin
     * @param bomIdStr
     * @param level
     */
    private void getFeatureChildNode(Map<DynamicObject, TreeNode> featureNodeMap, List<TreeNode> childNodes,
                                     DynamicObject bom, QFilter qFilterUseOrg, Set<Long> bomTypes, String parentId,
                                     PluginProxy<IMftBomTreeBizExt> extPlugin, String bomIdStr, int level) {
        // Replaces each feature placeholder, at its own index, with its feature materials. A
        // material without a matching BOM becomes a red "feature-number-material" leaf; one with
        // BOMs becomes BOM nodes prefixed with the feature number. Placeholders with no materials
        // stay as they are.
        if (featureNodeMap.isEmpty()) {
            return;
        }
        // featureNodeMap is keyed by the feature DynamicObject itself, so the ids are pulled out
        // for the lookup.
        Set<Long> featureIds = featureNodeMap.keySet().stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        Map<Object, DynamicObject> featureMat = BOMFeatureMatEntryLoadBusiness.getInstance().getFeatureMat(featureIds);
        if (featureMat.isEmpty()) {
            return;
        }
        Map<Long, Set<DynamicObject>> featureMatMap = this.getFeatureMatMap(featureMat.values(), featureIds);
        Set<Long> allFeatureMatIdsSet = this.getAllFeatureMatIdsSet(featureMatMap);
        if (allFeatureMatIdsSet.isEmpty()) {
            return;
        }
        Map<Long, List<DynamicObject>> matBomInfo = loadFeatureBOM(allFeatureMatIdsSet, qFilterUseOrg, bomTypes, bom);
        Set<Map.Entry<DynamicObject, TreeNode>> entries = featureNodeMap.entrySet();
        for (Map.Entry<DynamicObject, TreeNode> entry : entries) {
            DynamicObject featureObj = entry.getKey();
            Long key = featureObj.getLong("id");
            TreeNode childNode = entry.getValue();
            Set<DynamicObject> matIds = featureMatMap.get(key);
            if (matIds == null || matIds.isEmpty()) {
                continue;
            }
            int indexOf = childNodes.indexOf(childNode);
            childNodes.remove(childNode);
            List<TreeNode> nextNodeList = new ArrayList<>(16);
            for (DynamicObject matInfo : matIds) {
                Long matId = matInfo.getLong("id");
                if (!allFeatureMatIdsSet.contains(matId)) {
                    continue;
                }
                List<DynamicObject> nextAllBom = matBomInfo.get(matId);
                if (nextAllBom == null || nextAllBom.isEmpty()) {
                    String nodeName = featureObj.getString("number") + "-" + this.getNodeName(matInfo,null,null);
                    // Type code 3 marks a feature material with no BOM, and its fourth part is the
                    // material id rather than an entry id. Example: "88_9_3_500_false_true".
                    TreeNode nextNode = new TreeNode(parentId, featureObj.getString(KEY_ID) + "_" + (count++) + "_3_" + matId + "_false_true", nodeName);
                    nextNode.setColor("#FB2323");
                    nextNodeList.add(nextNode);
                } else {
                    String nodeNameExt = featureObj.getString("number");
                    nextNodeList.addAll(loadBOMChildNode(nextAllBom, parentId, extPlugin, bomIdStr, qFilterUseOrg,
                            bomTypes, level,nodeNameExt));
                }
            }
            // Inserting at the removed node's index keeps the entry order.
            childNodes.addAll(indexOf, nextNodeList);
        }

    }

    private QFilter[] getBOMQFilter(QFilter qFilterReplace, QFilter qFilterUseOrg, QFilter typeQfilter,
                                    QFilter fiveQfillter) {
        // The replacement filter is included only when the parent BOM has a nonzero newreplaceno.
        if (qFilterReplace != null) {
            return new QFilter[]{qFilterUseOrg, qFilterReplace, typeQfilter, fiveQfillter};
        }
        return new QFilter[]{qFilterUseOrg, typeQfilter, fiveQfillter};
    }

    /**
     * 加载子节点
     *
     * @param qFilter
     * @param childNodes
     * @param dataMap
     * @param bomIdStr
     * @param qFilterUseOrg
     * @param extPlugin
     * @param bomTypes
     * @param level
     * @param parentId
     */
    private void getBOMTreeNode(QFilter[] qFilter, List<TreeNode> childNodes, Map<String, TreeNode> dataMap,
                                String bomIdStr, QFilter qFilterUseOrg, PluginProxy<IMftBomTreeBizExt> extPlugin, Set<Long> bomTypes, int level, String parentId) {
        // Attaches child BOMs to entry nodes by exact key. One matching BOM converts the entry
        // node in place into a BOM node with a new id, children, colour and the display fields
        // appended to its name. Several matching BOMs replace the entry node, at its index, with
        // one BOM node each.
        Map<String, List<DynamicObject>> nextBomMap = new HashMap<>(16);
        this.getChildAllBOM(nextBomMap, qFilter);
        if (nextBomMap.isEmpty()) {
            return;
        }
        Set<Map.Entry<String, TreeNode>> entries = dataMap.entrySet();
        for (Map.Entry<String, TreeNode> nodeInfo : entries) {
            TreeNode childNode = nodeInfo.getValue();
            String key = nodeInfo.getKey();
            if (childNode == null || key == null) {
                continue;
            }
            // Example: key "500-0-0-0-3" becomes "500-0-0-0", the key used by getChildAllBOM.
            String bomMapKey = key.substring(0, key.lastIndexOf("-"));
            List<DynamicObject> nextAllBom = nextBomMap.get(bomMapKey);
            if (nextAllBom == null || nextAllBom.isEmpty()) {
                continue;
            }
            // 单个bom直接插入
            if (nextAllBom.size() == 1) {
                DynamicObject nextBom = nextAllBom.get(0);
                // Type code 0 and hasChild true in the new id make the node count as a BOM in
                // getAllBomId, treeNodeClick and removeNowBomIds.
                childNode.setId(nextBom.getString(KEY_ID) + '_' + (count++) + "_0_0_true_true");
                childNode.setChildren(loadChildNode(nextBom, childNode.getId(), bomIdStr, qFilterUseOrg, extPlugin, bomTypes, level));
                setTreeNodeColor(childNode, true, nextBom.getString("enable"), nextBom.getString("status"));

                String text = childNode.getText();
                String nodeName = addTreeShowPropertiesExt(text, nextBom);
                childNode.setText(nodeName);
            } else {
                // 多个bom时,依次排到分录节点的位置
                int indexOf = childNodes.indexOf(childNode);
                childNodes.remove(childNode);
                childNodes.addAll(indexOf, loadBOMChildNode(nextAllBom, parentId, extPlugin, bomIdStr, qFilterUseOrg, bomTypes, level,""));
            }
        }

    }

    /**
     * 查询所有特征物料
     *
     * @param featureList
     * @param featureIds
     * @return
     */
    private Map<Long, Set<DynamicObject>> getFeatureMatMap(Collection<DynamicObject> featureList, Set<Long> featureIds) {
        // For each loaded feature-material record, maps every listed feature type id that was
        // asked for to the record's material. Records lacking a material or a type are skipped,
        // and a material listed under several types appears under each of them.
        Map<Long, Set<DynamicObject>> featureMatMap = new HashMap<>(16);
        for (DynamicObject obj : featureList) {
            DynamicObjectCollection featureinfo = obj.getDynamicObjectCollection("featureinfo");
            DynamicObject materielnum = obj.getDynamicObject("materielnum");
            for (DynamicObject info : featureinfo) {
                DynamicObject featuretype = info.getDynamicObject("featuretype");
                if (featuretype == null || materielnum == null) {
                    continue;
                }
                long id = featuretype.getLong("id");
                if (!featureIds.contains(id)) {
                    continue;
                }
                Set<DynamicObject> set = featureMatMap.computeIfAbsent(id, t -> new HashSet<>(16));
                set.add(materielnum);
            }
        }
        return featureMatMap;
    }

    /**
     * 获取所有特征维度物料ID集合
     *
     * @param featureMatMap
     * @return
     */
    private Set<Long> getAllFeatureMatIdsSet(Map<Long, Set<DynamicObject>> featureMatMap) {
        // Flattens the per-feature material sets into one id set, so a single BOM query covers
        // them all.
        Set<Map.Entry<Long, Set<DynamicObject>>> entries = featureMatMap.entrySet();
        Set<Long> allMatIds = new HashSet<>(16);
        for (Map.Entry<Long, Set<DynamicObject>> entry : entries) {
            Set<DynamicObject> value = entry.getValue();
            allMatIds.addAll(value.stream().map(t -> t.getLong("id")).collect(Collectors.toSet()));
        }
        return allMatIds;
    }

    private Map<Long, List<DynamicObject>> loadFeatureBOM(Set<Long> allFeatureMatIdsSet, QFilter qFilterUseOrg,
                                                          Set<Long> bomTypes, DynamicObject bom) {
        // A feature material's BOMs must match the parent BOM's own version, auxiliary property
        // and configured code, with 0L for absent ones. They must also pass the use org, the BOM
        // type and loadChildNode's replacement rule. Results are grouped by material id.
        DynamicObject nextVersion = bom.getDynamicObject(KEY_VERSION);
        DynamicObject entryAuxpro = bom.getDynamicObject(KEY_AUXPRO);
        DynamicObject configcode = bom.getDynamicObject(KEY_CONFIGCODE);
        Object versionId = nextVersion == null ? 0L : nextVersion.getPkValue();
        Object auxproId = entryAuxpro == null ? 0L : entryAuxpro.getPkValue();
        Object configcodeId = configcode == null ? 0L : configcode.getPkValue();
        long replaceId = bom.getLong(KEY_NEW_REPLACENO);
        QFilter typeQfilter = new QFilter(KEY_TYPE, QCP.in, bomTypes);
        QFilter matQfilter = new QFilter("materialid", QCP.in, allFeatureMatIdsSet);
        QFilter versionQfilter = new QFilter("version", QCP.equals, versionId);
        QFilter auxQfilter = new QFilter("auxproperty", QCP.equals, auxproId);
        QFilter configQfilter = new QFilter("configuredcode", QCP.equals, configcodeId);
        QFilter[] qFilters = null;
        if (replaceId != 0) {
            QFilter qFilterReplace = new QFilter(KEY_NEW_REPLACENO, QCP.equals, 0L).or(KEY_NEW_REPLACENO, QCP.equals, replaceId);
            qFilters = new QFilter[]{qFilterUseOrg, typeQfilter, matQfilter, versionQfilter, auxQfilter, configQfilter, qFilterReplace};
        } else {
            qFilters = new QFilter[]{qFilterUseOrg, typeQfilter, matQfilter, versionQfilter, auxQfilter, configQfilter};
        }
        DynamicObject[] nextBoms = BusinessDataServiceHelper.load(BOM_NUMBER, getSelectFields(), qFilters);
        Map<Long, List<DynamicObject>> matIdBom = new HashMap<>(16);
        for (DynamicObject nextBom : nextBoms) {
            DynamicObject materialid = nextBom.getDynamicObject("materialid");
            long id = materialid.getLong("id");
            List<DynamicObject> list = matIdBom.computeIfAbsent(id, t -> new ArrayList<>(16));
            list.add(nextBom);
        }
        return matIdBom;
    }


    /**
     * Narrows the material ids to those matching the type object's filter from MFTBomEditbusiness.
     * A null type returns the ids untouched, and a null filter keeps only the id condition.
     */
    private Set<Long> filterMatIds(Set<Long> ids, DynamicObject typeObj) {
        if (typeObj == null) {
            return ids;
        }

        QFilter filter = new QFilter("id", "in", ids);
        QFilter typeFilter = MFTBomEditbusiness.getMaterialIdFilter(typeObj);

        if (typeFilter != null) {
            filter.and(typeFilter);
        }

        DynamicObjectCollection query = QueryServiceHelper.query("bd_material", "id", new QFilter[]{filter});

        return query.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
    }

}
