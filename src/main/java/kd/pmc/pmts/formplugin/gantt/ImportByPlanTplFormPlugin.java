/*
 * Runs a tabbed wizard that picks a plan template, optionally some of its entries, and then target
 * nodes from the parent Gantt view, and returns all three choices to the parent. The template list
 * and the chosen template's entry bill are embedded as child pages. Their page ids are built from
 * this view's page id, so later events can find them again with getView. Page cache entries carry
 * state between events: the chosen template id and whether it changed, the chosen entry ids, the
 * tab to go back to, the search cursor, and the checked tree items mirrored in the selected list.
 * Tree check events and selected-list removals keep that mirrored list in step, and a cache flag
 * decides whether closing asks for confirmation.
 */
package kd.pmc.pmts.formplugin.gantt;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 计划模板按计划/任务维度导入
 */
public class ImportByPlanTplFormPlugin extends AbstractFormPlugin implements F7SelectedListRemoveListener, SearchEnterListener, TreeNodeClickListener, TreeNodeCheckListener {

    public static final String F7SELECTEDLISTAP = "f7selectedlistap";
    public static final String SEARCHAP = "searchap";
    public static final String TREEVIEWAP = "treeviewap";
    
    /**
     * Same key as PAGE_MILESTONETPL: the list form and the entry bill both open this form id.
     */
    public static final String ENTITY_MILESTONETPL = "pmpd_milestonetpl_partimp";
    public static final String PAGE_MILESTONETPL = "pmpd_milestonetpl_partimp";
    public static final String FLEX_TPLLIST = "flex_tpllist";
    public static final String FLEX_TPLENTRY = "flex_tplentry";
    
    /**
     * Used three ways: as an operation key, as the confirm callback id, and as a page cache flag
     * that lets close() pass beforeClosed without a prompt.
     */
    public static final String OP_CLOSECONFIRM = "closeconfirm";
    public static final String OP_IMPORTALL = "importall";
    public static final String OP_IMPORTPART = "importpart";
    public static final String OP_PRE = "pre";
    public static final String OP_NEXT = "next";
    public static final String OP_LASTPRE = "lastpre";
    public static final String OP_IMPORTCONFIRM = "importconfirm";
    
    /**
     * Cache key for the JSON array of ValueTextItem (node id, node text) shown in the selected
     * list; getCurrentValueItems reads it and both update methods rewrite it.
     */
    public static final String CACHE_VALUETEXTITEMS = "valueTextItems";
    
    /**
     * Holds the tab key that "lastpre" returns to: "tabpageap" after a whole import, "tabpageap1"
     * after a partial one.
     */
    public static final String CACHE_IMPORT_TYPE = "importtype";
    
    public static final String TABAP = "tabap";
    
    /**
     * Template primary key kept as a string; only hasSelectTpl writes it, and the entry page id,
     * the "next" lookup and the confirm step all parse or concatenate it.
     */
    public static final String SELECTTPLID = "selecttplid";
    /**
     * String "true"/"false" set by hasSelectTpl and read by showTplEntryInContainer to skip
     * reopening the entry page.
     */
    public static final String TPLCHANGE = "tplchange";
    
    /**
     * JSON list of entry ids from the partial step; when absent, the confirm step imports every
     * entry of the template.
     */
    public static final String SELECTENTRYIDLIST = "selectEntryIdList";
    
    /**
     * The remove and remove-all events both go to this plugin; updateTree tells them apart by a
     * null event param. Each control is checked for null, so a layout without one of them still
     * loads.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        F7SelectedList f7SelectedList = this.getControl(F7SELECTEDLISTAP);
        if (f7SelectedList != null) {
            f7SelectedList.addF7SelectedListRemoveListener(this);
            f7SelectedList.addF7SelectedListRemoveAllListener(this);
        }
        Search serach = this.getControl(SEARCHAP);
        if (serach != null) {
            serach.addEnterListener(this);
        }
        TreeView treeView = this.getView().getControl(TREEVIEWAP);
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
            treeView.addTreeNodeCheckListener(this);
        }
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        // The template list is embedded first, and then the node tree is built from the parent's
        // cached rows.
        super.afterCreateNewData(e);
        
        showListFormInContainer();
        
        // 初始化树节点数据
        initSelectTreeData();
    }
    
    /**
     * 以容器方式显示计划模板列表
     */
    private void showListFormInContainer() {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(PAGE_MILESTONETPL, false, 0, true);
        // 去除listformshowparameter的内联样式
        showParameter.getOpenStyle().setInlineStyleCss(null);
        showParameter.setStatus(OperationStatus.EDIT);
        // 指定在容器内打开
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(FLEX_TPLLIST);
        //  筛选已发布、启用的计划模板
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("status", "=", "C"));
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
        // Page id is "flex_tpllist_" plus this page id; hasSelectTpl rebuilds the same string to
        // read the list's selected rows.
        String pageId = FLEX_TPLLIST.concat("_").concat(this.getView().getPageId());
        showParameter.setPageId(pageId);
        this.getView().showForm(showParameter);
        // The child view is fetched from the session after showForm so that "flexpanelap2" can be
        // hidden in it; sendFormAction pushes that change of the child view to the client.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        view.setVisible(Boolean.FALSE, "flexpanelap2");
        this.getView().sendFormAction(view);
    }
    
    /**
     * 根据选中的模板以容器方式显示计划模板分录
     */
    private void showTplEntryInContainer() {
        // A cached "false" means hasSelectTpl saw the same template as before, so the entry page,
        // if already open under this template's page id, is kept, together with the user's row
        // selection.
        String changeStr = this.getPageCache().get(TPLCHANGE);
        // 模板不改变时，就不去重新加载分录界面
        if (StringUtils.equals(changeStr, "false") && this.getView().getView(
            this.getView().getPageId().concat("_").concat(this.getPageCache().get(SELECTTPLID))) != null) {
            return;
        }
        // Only reached after hasSelectTpl returned true, so SELECTTPLID holds a parseable id.
        String tplIdStr = this.getPageCache().get(SELECTTPLID);
        BillShowParameter showParameter = new BillShowParameter();
        // 设置pk
        showParameter.setPkId(Long.parseLong(tplIdStr));
        // 设置模板标识
        showParameter.setFormId(PAGE_MILESTONETPL);
        // 显示类型为容器
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 指定target为容器控件的key
        showParameter.getOpenStyle().setTargetKey(FLEX_TPLENTRY);
        // 设置状态为编辑态
        showParameter.setStatus(OperationStatus.EDIT);
        // Page id is this page id, "_", then the template id, for example "p1_1001". The "next"
        // step rebuilds this string to reach the entry grid, and each template gets its own child
        // page.
        String pageId = this.getView().getPageId().concat("_").concat(tplIdStr);
        // 定义pageId,便于之后获取formShowParameter
        showParameter.setPageId(pageId);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }
    
    /**
     * 设置树节点数据
     */
    private void initSelectTreeData() {
        // Rows come from the parent's big-object cache under key "dataList" and the parent's page
        // id, so the parent must have stored them before opening this form.
        IFormView parentView = this.getView().getParentView();
        List<GanttRowDataModel> rowList = (List<GanttRowDataModel>)GanttCacheUtils.getCacheBigObject(parentView.getPageId(), "dataList");
        
        //过滤项目与任务,其它实体的数据选择导入没有意义
        if (CollectionUtils.isNotEmpty(rowList)) {
            // Only rows flagged "pmts_wbs" or "pmpd_project" become tree nodes; the tree is built
            // from parent id, own id and name, and every node starts expanded.
            rowList = rowList.stream().filter(x -> StringUtils.equals(x.getEntityFlag(), "pmts_wbs") || StringUtils.equals(x.getEntityFlag(), "pmpd_project")).collect(Collectors.toList());
            TreeView treeView = this.getView().getControl(TREEVIEWAP);
            for (GanttRowDataModel rowDataModel : rowList) {
                TreeNode treeNode = new TreeNode(rowDataModel.getParentObjId(), rowDataModel.getObjId(), rowDataModel.getName());
                treeNode.setIsOpened(true);
                treeView.addNode(treeNode);
            }
        }
            
        // The filtered rows are cached as "treedata" under this page id for search. When the
        // parent list was empty, the empty or null value is cached unchanged.
        GanttCacheUtils.cacheBigObject(this.getView().getPageId(), "treedata", rowList);
    }
    
    /**
     * 查询
     * 
     * @param evt 查询事件
     */
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        if (StringUtils.isNotBlank(searchText)) {
            // Pressing enter again with the same text walks a cached match list instead of
            // searching again; "focusIndex" is the cursor into it.
            String oldSearchText = this.getPageCache().get("searchText");
            Integer focusIndex = -1;
            List<String> idList;
            // 快速查询匹配项定位
            if (StringUtils.equals(searchText, oldSearchText)) {
                String matchIdList = this.getPageCache().get("matchidlist");
                // 若已知无相关查询项，直接给出提示
                if (StringUtils.isBlank(matchIdList)) {
                    this.getView().showTipNotification(ResManager.loadKDString("已完成搜索，无相关搜索项。", "ImportByPlanTplFormPlugin_1",
                        "mmc-fmm-formplugin", new Object[0]));
                    return;
                }
                idList = SerializationUtils.fromJsonString(matchIdList, List.class);
                String focusIndexStr = this.getPageCache().get("focusIndex");
                // The cursor is the index last focused. For example, matches [x, y]: the first
                // search focuses x and stores 0, the second press reads 0 and focuses y, and the
                // third press stores 2 and focuses nothing.
                focusIndex = StringUtils.isBlank(focusIndexStr) ? 0 : Integer.parseInt(focusIndexStr);
                // 首次执行快速查询,查找相关匹配项
            } else {
                List<GanttRowDataModel> rowList =
                    (List<GanttRowDataModel>)GanttCacheUtils.getCacheBigObject(this.getView().getPageId(), "treedata");
                // Matching is a case-sensitive substring test on the row name, and matches keep
                // the tree data order.
                idList = rowList.stream().filter(x -> x.getName().contains(searchText)).map(x -> x.getObjId())
                    .collect(Collectors.toList());
                // 若根据查询项进行过滤后数据为空，直接给出提示
                if (CollectionUtils.isEmpty(idList)) {
                    // The match list is dropped and this text is recorded, so repeating this
                    // text reports no results from the cache.
                    this.getPageCache().remove("matchidlist");
                    this.getPageCache().put("searchText", searchText);
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("已完成搜索，无相关搜索项。", "ImportByPlanTplFormPlugin_1", "mmc-fmm-formplugin", new Object[0]));
                    return;
                }
                // A new search text starts the cursor from the local -1, which overwrites any
                // cursor left by the previous text.
                this.getPageCache().put("searchText", searchText);
                this.getPageCache().put("matchidlist", SerializationUtils.toJsonString(idList));
            }
            focusIndex++;
            this.getPageCache().put("focusIndex", String.valueOf(focusIndex));
            // 快速查找匹配项，若搜索结果存在，将其定位并高亮显示在区域内，单击一次查找定位一次。
            if (focusIndex < idList.size()) {
                String nodeId = idList.get(focusIndex);
                TreeView treeView = this.getControl(TREEVIEWAP);
                // Only the node id is filled in for the focus request.
                treeView.focusNode(new TreeNode("", nodeId, ""));
            }
        }
    }
    
    /**
     * 已选列表移除事件
     * 
     * @param f7SelectedListRemoveEvent 移除事件
     */
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
        updateTree(f7SelectedListRemoveEvent);
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The tab control is looked up once and then drives navigation between the list tab, the
        // entry tab "tabpageap1" and the node tab "tabpageap2".
        Tab tab = this.getView().getControl(TABAP);
        switch (operateKey) {
            case OP_CLOSECONFIRM:
                // Closing here still passes through beforeClosed, which can cancel it and ask for
                // confirmation while the node tab is active.
                this.getView().close();
                break;
            // 按整个计划模板导入
            case OP_IMPORTALL:
                // 校验已选择模板后进入节点选择页
                if (!hasSelectTpl()) {
                    return;
                }
                // 整体导入时不使用之前选择的部分分录
                this.getPageCache().remove(SELECTENTRYIDLIST);
                tab.activeTab("tabpageap2");
                this.getPageCache().put(CACHE_IMPORT_TYPE, "tabpageap");
                
                break;
            case OP_IMPORTPART:
                if (!hasSelectTpl()) {
                    return;
                }
                tab.activeTab("tabpageap1");
                this.getPageCache().put(CACHE_IMPORT_TYPE, "tabpageap1");
                // 选择部分里程碑导入
                // 取到选中的模板id,显示分录
                showTplEntryInContainer();
                break;
            case OP_PRE:
                tab.activeTab("tabpageap");
                break;
            case OP_NEXT:
                // Relies on "importpart" having opened the entry page under the same template id,
                // because the page id is rebuilt from it.
                String tplIdStr = this.getPageCache().get(SELECTTPLID);
                String pageId = this.getView().getPageId().concat("_").concat(tplIdStr);
                BillView view = (BillView)this.getView().getView(pageId);
                EntryGrid entryGrid = (EntryGrid)view.getControl("treeentryentity");
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString( "请选择模板内容。", "ImportByPlanTplFormPlugin_3", "mmc-fmm-formplugin", new Object[0]));
                    return;
                }
                
                // 获取选中的里程碑分录
                List<Long> selectEntryIdList = Arrays.stream(selectRows).mapToObj(x -> (Long)view.getModel().getValue("treeentryentity.id", x)).collect(Collectors.toList());
                this.getPageCache().put(SELECTENTRYIDLIST, SerializationUtils.toJsonString(selectEntryIdList));
                tab.activeTab("tabpageap2");
                break;
            case OP_LASTPRE:
                // Goes back to whichever tab the last import choice came from.
                String importType = this.getPageCache().get(CACHE_IMPORT_TYPE);
                tab.activeTab(importType);
                break;
            case OP_IMPORTCONFIRM:
                // 获取选择的节点
                TreeView treeView = this.getView().getControl(TREEVIEWAP);
                // The import uses the checked nodes, the ones mirrored in the selected list.
                List<String> selectedNodeList = treeView.getTreeState().getCheckedNodeIds();
                if (CollectionUtils.isEmpty(selectedNodeList)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择导入的节点进行导入。",
                        "ImportByPlanTplFormPlugin_4", "mmc-fmm-formplugin", new Object[0]));
                    return;
                }
                Map<String, Object> returnMap = new HashMap<>();
                String tplStr = this.getPageCache().get(SELECTTPLID);
                long tplId = Long.parseLong(tplStr);
                // 获取选中并确认的模板id
                returnMap.put("tplId", tplId);
                
                String entryIdListStr = this.getPageCache().get(SELECTENTRYIDLIST);
                // 若未选择部分则是全部导入
                if (StringUtils.isBlank(entryIdListStr)) {
                    // Whole import reads "pmpd_milestonetpl", not the list form's entity, and
                    // returns one row per entry of the template; every entry id is collected.
                    DynamicObjectCollection query = QueryServiceHelper.query("pmpd_milestonetpl",
                        "treeentryentity.id entryId", new QFilter[] {new QFilter("id", "=", Long.valueOf(tplId))});
                    List<Long> entryIdList =
                        query.stream().map(x -> x.getLong("entryId")).collect(Collectors.toList());
                    returnMap.put("entryIdList", entryIdList);
                } else {
                    // 否则,选择部分导入
                    List<Long> entryIdList = SerializationUtils.fromJsonString(entryIdListStr, List.class);
                    returnMap.put("entryIdList", entryIdList);
                }
                
                // The parent receives a map with keys tplId (long), entryIdList and nodeIdList.
                returnMap.put("nodeIdList", selectedNodeList);
                // 传递数据给父页面,关闭当前页面
                this.getView().returnDataToParent(returnMap);
                // The flag is set just for the close() call so beforeClosed lets it through, and
                // then it is removed.
                this.getPageCache().put(OP_CLOSECONFIRM, "true");
                this.getView().close();
                this.getPageCache().remove(OP_CLOSECONFIRM);
                break;
            default:
                break;
        }

    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Tab state is read before the decision, because only the node step asks for confirmation.
        super.beforeClosed(e);
        Tab tab = this.getView().getControl(TABAP);
        String currentTab = tab.getCurrentTab();
        String confirm = this.getPageCache().get(OP_CLOSECONFIRM);
        // 关闭前需要判断是确认导入还是取消导入
        if (StringUtils.equals(currentTab, "tabpageap2") && StringUtils.isBlank(confirm)) {
            this.getView().showConfirm(String.format(ResManager.loadKDString("是否取消计划模板导入？", "ImportByPlanTplFormPlugin_0", "mmc-fmm-formplugin", new Object[0])), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(OP_CLOSECONFIRM, this));
            e.setCancel(true);
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only Yes on this prompt closes the view, using the same set-close-remove flag sequence
        // as the confirm step; No leaves the form open.
        if (StringUtils.equals(event.getCallBackId(), OP_CLOSECONFIRM) && event.getResult() == MessageBoxResult.Yes) {
            this.getPageCache().put(OP_CLOSECONFIRM, "true");
            this.getView().close();
            this.getPageCache().remove(OP_CLOSECONFIRM);
        }
    }
    
    /**
     * 选择模板时需要校验是否选择了计划模板
     * 
     * @return boolean
     */
    private boolean hasSelectTpl() {
        String pageId = FLEX_TPLLIST.concat("_").concat(this.getView().getPageId());
        // Reads the embedded list page that showListFormInContainer opened. If several rows are
        // selected, only the first primary key is used.
        ListView view = (ListView)this.getView().getView(pageId);
        ListSelectedRowCollection selectRows = view.getSelectedRows();
        Object[] primaryKeyValues = selectRows.getPrimaryKeyValues();
        if (primaryKeyValues == null || primaryKeyValues.length == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择计划模板。", "ImportByPlanTplFormPlugin_2", "mmc-fmm-formplugin", new Object[0]));
            return false;
        } else {
            // 不是选择同一个模板,可以选择错了模板去选择新的模板
            String selectTplIdStr = this.getPageCache().get(SELECTTPLID);
            String newSelectTplIdStr = primaryKeyValues[0].toString();
            if (StringUtils.equals(selectTplIdStr, newSelectTplIdStr)) {
                this.getPageCache().put(TPLCHANGE, "false");
            } else {
                this.getPageCache().put(TPLCHANGE, "true");
                this.getPageCache().put(SELECTTPLID, newSelectTplIdStr);
            }
            return true;
        }
    }
    
    /**
     * 获取树复选框勾选项
     * 
     * @param treeNodeCheckEvent 复选框点击事件
     */
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        // A check change rebuilds the mirrored list from the tree's current check state.
        updateF7SelectList();
    }
    
    /**
     * 移除项同步更新树
     * 
     * @param removeEvent 已选项删除事件
     */
    private void updateTree(F7SelectedListRemoveEvent removeEvent) {
        // The control has already removed its item, so here the cached list and the tree's check
        // marks are brought into line with it.
        TreeView treeView = this.getView().getControl(TREEVIEWAP);
        List<ValueTextItem> currentValueItems = getCurrentValueItems();
        List<String> unCheckList = new ArrayList<>();
        // param为空清空所有数据
        if (removeEvent.getParam() == null) {
            // Remove-all: every cached value is unchecked in the tree, and the cache becomes an
            // empty array.
            unCheckList = currentValueItems.stream().map(x -> x.getValue()).collect(Collectors.toList());
            currentValueItems = new ArrayList<>(1);
        } else {
            // 移除勾选项，取消勾选
            String param = (String)removeEvent.getParam();
            unCheckList.add(param);
            // Single removal: the param is the removed item's value, which is the node id, so that
            // node is unchecked and dropped from the cache.
            currentValueItems.removeIf(x -> StringUtils.equals(x.getValue(), param));
        }
        treeView.uncheckNodes(unCheckList);
        this.getPageCache().put(CACHE_VALUETEXTITEMS, JSON.toJSONString(currentValueItems));
    }
    
    /**
     * 更新选中树节点
     */
    private void updateF7SelectList() {
        TreeView treeView = this.getView().getControl(TREEVIEWAP);
        TreeView.TreeState treeState = treeView.getTreeState();
        List<Map<String, Object>> checkedNodes = treeState.getCheckedNodes();
        // 已选
        List<ValueTextItem> valueTextItems = getCurrentValueItems();
        for (Map<String, Object> checkedNode : checkedNodes) {
            String nodeId = (String)checkedNode.get("id");
            boolean isMatch = valueTextItems.stream().anyMatch(t -> StringUtils.equals(t.getValue(), nodeId));
            // 不重复则添加
            if (!isMatch) {
                ValueTextItem item = new ValueTextItem((String)checkedNode.get("id"), (String)checkedNode.get("text"));
                valueTextItems.add(item);
            }
        }
        List<String> checkedNodeIds = treeState.getCheckedNodeIds();
        // 去除选中项内无勾选项
        valueTextItems.removeIf(x -> !checkedNodeIds.contains(x.getValue()));
        F7SelectedList f7SelectedList = this.getControl(F7SELECTEDLISTAP);
        // 展示在F7中
        f7SelectedList.addItems(valueTextItems);
        this.getPageCache().put(CACHE_VALUETEXTITEMS, JSON.toJSONString(valueTextItems));
    }
    
    /**
     * 获取已选项
     * 
     * @return List<ValueTextItem>
     */
    private List<ValueTextItem> getCurrentValueItems() {
        // Returns a new mutable list each call, empty when nothing is cached, so callers may add
        // and remove without touching the cache until they write it back.
        String values = this.getPageCache().get(CACHE_VALUETEXTITEMS);
        List<ValueTextItem> valueTextItems = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(values)) {
            valueTextItems = JSON.parseArray(values, ValueTextItem.class);
        }
        return valueTextItems;
    }
    
    /**
     * 树点击事件
     * 
     * @param evt 树事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // A click also re-syncs the selected list from the check state, because the check marks
        // may have changed.
        updateF7SelectList();
    }
    
    /**
     * 树双击事件，同步更新F7选中项
     * 
     * @param evt 树事件
     */
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        // A double click uses the same re-sync as a single click.
        updateF7SelectList();
    }

}
