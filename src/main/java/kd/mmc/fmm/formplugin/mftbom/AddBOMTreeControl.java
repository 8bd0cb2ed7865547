/*
 * Lets the user choose which columns the manufacturing BOM tree shows, by editing a grid of column
 * labels with visibility checkboxes. When the form opens, the grid is filled either from a JSON
 * map passed in the "control" custom parameter or from built-in defaults. Columns contributed by
 * the FMM_BOM_TREE_SDK_EXT extension point are added after the five built-in material columns. On
 * OK, the grid is turned back into an ordered map from field path to visibility, and that map is
 * returned to the parent view. The first two grid rows always have their checkbox disabled.
 */
package kd.mmc.fmm.formplugin.mftbom;

import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.fmm.formplugin.mftbom.ext.MftBomTreeExtPlugin;
import kd.sdk.mmc.fmm.IMftBomTreeBizSdkExt;
import kd.sdk.mmc.fmm.common.TreeShowPropertiesExtBean;

/**
 * 定制树形查询列表
 */
public class AddBOMTreeControl extends AbstractFormPlugin {
    private static final String ENTRYENTITY = "entryentity";
    private static final String FIELDKEY = "fieldkey";
    private static final String VISIBLE = "visible";
    private static final String BTN_OK = "btnok";
    private static final String BTN_ALLSHOW = "btnallshow";
    private static final String BTN_ALLHIDE = "btnallhide";
    private static final String BARAP = "advcontoolbarap";
    /**
     * These field paths are the keys of the map read from the "control" parameter and of the map
     * returned to the parent, while the grid itself only stores the display label.
     */
    private static final String KEY_MATERIAL_NUMBER = "masterid.number";
    private static final String KEY_MATERIAL_NAME = "masterid.name";
    private static final String KEY_MATERIAL_MODELS = "masterid.modelnum";
    private static final String KEY_MATERIAL_ASSIST_ATTR = "auxproperty";
    private static final String KEY_MATERIAL_ATTR = "materialattr";
    
    /**
     * Name of the custom show parameter that carries the previous settings as a JSON object of
     * field path to boolean.
     */
    private static final String CACHEKEY_CONTROL = "control";
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {BTN_OK});
        this.addItemClickListeners(new String[] {BARAP});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // A missing parameter means there are no earlier settings, so the defaults are used.
        Object object = formShowParameter.getCustomParam(CACHEKEY_CONTROL);
        if (object == null) {
            // 初始化分录
            this.initGrid();
        } else {
            Map<String, Boolean> columnControl = (Map)SerializationUtils.fromJsonString(object.toString(), Map.class);
            this.initGrid(columnControl);
        }
        // Rows 0 and 1 are locked by position, not by label. With the defaults these are the
        // material number and name rows, but with a passed-in map they are whatever its first two
        // entries are.
        this.getView().setEnable(Boolean.FALSE, 0, new String[] {VISIBLE});
        this.getView().setEnable(Boolean.FALSE, 1, new String[] {VISIBLE});
    }

    /**
     * 带缓存的列表初始化
     */
    private void initGrid(Map<String, Boolean> columnControl) {
        IDataModel model = this.getModel();
        // Rows are created in the map's iteration order, so the order of the JSON keys decides the
        // grid order and the row positions locked afterwards.
        Iterator iterator = columnControl.entrySet().iterator();
        List<TreeShowPropertiesExtBean> list = getTreeShowPropertiesExtBeanList();
        for (; iterator.hasNext();) {
            Map.Entry<String, Boolean> entry = (Map.Entry<String, Boolean>)iterator.next();
            // The row is created before the key is matched, so a key that matches neither a
            // built-in nor an extension bean still produces a row.
            int index = model.createNewEntryRow(ENTRYENTITY);
            String key = entry.getKey();
            Boolean visible = entry.getValue();
            switch (key) {
                case KEY_MATERIAL_NUMBER:
                    model.setValue(FIELDKEY, ResManager.loadKDString("物料编码", "AddBOMTreeControl_0", "mmc-fmm-formplugin", new Object[0]), index);
                    model.setValue(VISIBLE, visible, index);
                    break;
                case KEY_MATERIAL_NAME:
                    model.setValue(FIELDKEY, ResManager.loadKDString("物料名称", "AddBOMTreeControl_1", "mmc-fmm-formplugin", new Object[0]), index);
                    model.setValue(VISIBLE, visible, index);
                    break;
                case KEY_MATERIAL_MODELS:
                    model.setValue(FIELDKEY, ResManager.loadKDString("规格型号", "AddBOMTreeControl_2", "mmc-fmm-formplugin", new Object[0]), index);
                    model.setValue(VISIBLE, visible, index);
                    break;
                case KEY_MATERIAL_ASSIST_ATTR:
                    model.setValue(FIELDKEY, ResManager.loadKDString("辅助属性", "AddBOMTreeControl_3", "mmc-fmm-formplugin", new Object[0]), index);
                    model.setValue(VISIBLE, visible, index);
                    break;
                case KEY_MATERIAL_ATTR:
                    model.setValue(FIELDKEY, ResManager.loadKDString("物料属性", "AddBOMTreeControl_4", "mmc-fmm-formplugin", new Object[0]), index);
                    model.setValue(VISIBLE, visible, index);
                    break;
                default:
                    // Extension keys are matched against the bean's field key. The loop does not
                    // stop at the first match, so if two beans share a key, the last one's name is
                    // used.
                    if(list!=null&&list.size()>0){
                        for(TreeShowPropertiesExtBean treeShowPropertiesExtBean:list){
                            if(key.equals(treeShowPropertiesExtBean.getFieldKey())){
                                model.setValue(FIELDKEY, treeShowPropertiesExtBean.getFieldName(), index);
                                model.setValue(VISIBLE, visible, index);
                            }
                        }
                    }
                    break;

            }
        }
    }

    /**
     * 默认初始化
     */
    private void initGrid() {
        // The defaults show only the material number and name; the other three built-in columns
        // start hidden.
        IDataModel model = this.getModel();
        int index = model.createNewEntryRow(ENTRYENTITY);
        model.setValue(FIELDKEY, ResManager.loadKDString("物料编码", "AddBOMTreeControl_0", "mmc-fmm-formplugin", new Object[0]), index);
        model.setValue(VISIBLE, Boolean.TRUE, index);
        index = model.createNewEntryRow(ENTRYENTITY);
        model.setValue(FIELDKEY, ResManager.loadKDString("物料名称", "AddBOMTreeControl_1", "mmc-fmm-formplugin", new Object[0]), index);
        model.setValue(VISIBLE, Boolean.TRUE, index);
        index = model.createNewEntryRow(ENTRYENTITY);
        model.setValue(FIELDKEY, ResManager.loadKDString("规格型号", "AddBOMTreeControl_2", "mmc-fmm-formplugin", new Object[0]), index);
        model.setValue(VISIBLE, Boolean.FALSE, index);
        index = model.createNewEntryRow(ENTRYENTITY);
        model.setValue(FIELDKEY, ResManager.loadKDString("辅助属性", "AddBOMTreeControl_3", "mmc-fmm-formplugin", new Object[0]), index);
        model.setValue(VISIBLE, Boolean.FALSE, index);
        index = model.createNewEntryRow(ENTRYENTITY);
        model.setValue(FIELDKEY, ResManager.loadKDString("物料属性", "AddBOMTreeControl_4", "mmc-fmm-formplugin", new Object[0]), index);
        model.setValue(VISIBLE, Boolean.FALSE, index);
        
        // Extension columns always follow the built-ins, and each takes its initial visibility
        // from its own bean.
        List<TreeShowPropertiesExtBean> list = getTreeShowPropertiesExtBeanList();
        if(list!=null&&list.size()>0){
            for(TreeShowPropertiesExtBean treeShowPropertiesExtBean:list){
                int indexBean = model.createNewEntryRow(ENTRYENTITY);
                model.setValue(FIELDKEY, treeShowPropertiesExtBean.getFieldName(), indexBean);
                model.setValue(VISIBLE, treeShowPropertiesExtBean.getVisible(), indexBean);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(BTN_OK, key)) {
            DynamicObjectCollection coll = this.getModel().getEntryEntity(ENTRYENTITY);
            Map<String, Boolean> map = null;
            // With an empty grid nothing is returned and the form stays open.
            if (coll.isEmpty()) {
                return;
            } else {
                // A LinkedHashMap keeps the grid's row order, so the parent gets the columns in
                // the order shown. For example, the default grid yields number, name, model,
                // auxiliary property, then material attribute.
                map = new LinkedHashMap<>(coll.size());
                Iterator iterator = coll.iterator();
                for (; iterator.hasNext();) {
                    DynamicObject obj = (DynamicObject)iterator.next();
                    String fieldKey = obj.getString(FIELDKEY);
                    boolean visible = obj.getBoolean(VISIBLE);
                    // Rows are matched back to field paths by their label text; a localized
                    // built-in label is first turned back into one of these literals.
                    switch (toBuiltInLabel(fieldKey)) {
                        case ("物料编码"):
                            map.put(KEY_MATERIAL_NUMBER, visible);
                            break;
                        case ("物料名称"):
                            map.put(KEY_MATERIAL_NAME, visible);
                            break;
                        case ("规格型号"):
                            map.put(KEY_MATERIAL_MODELS, visible);
                            break;
                        case ("辅助属性"):
                            map.put(KEY_MATERIAL_ASSIST_ATTR, visible);
                            break;
                        case ("物料属性"):
                            map.put(KEY_MATERIAL_ATTR, visible);
                            break;
                        default:
                            // Extension rows are matched by display name, and the bean's field key
                            // is stored. This is the reverse of the lookup in initGrid(Map).
                            List<TreeShowPropertiesExtBean> list = getTreeShowPropertiesExtBeanList();
                            if(list!=null&&list.size()>0){
                                for(TreeShowPropertiesExtBean treeShowPropertiesExtBean:list){
                                    if(fieldKey.equals(treeShowPropertiesExtBean.getFieldName())){
                                        map.put(treeShowPropertiesExtBean.getFieldKey(), visible);
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                }
            }
            // The data must be returned before close, so the parent receives it as the form
            // closes.
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    /**
     * Returns the literal for a localized built-in label, or the label itself when it is not one.
     */
    private String toBuiltInLabel(String label) {
        if (StringUtils.equals(ResManager.loadKDString("物料编码", "AddBOMTreeControl_0", "mmc-fmm-formplugin", new Object[0]), label)) {
            return "物料编码";
        }
        if (StringUtils.equals(ResManager.loadKDString("物料名称", "AddBOMTreeControl_1", "mmc-fmm-formplugin", new Object[0]), label)) {
            return "物料名称";
        }
        if (StringUtils.equals(ResManager.loadKDString("规格型号", "AddBOMTreeControl_2", "mmc-fmm-formplugin", new Object[0]), label)) {
            return "规格型号";
        }
        if (StringUtils.equals(ResManager.loadKDString("辅助属性", "AddBOMTreeControl_3", "mmc-fmm-formplugin", new Object[0]), label)) {
            return "辅助属性";
        }
        if (StringUtils.equals(ResManager.loadKDString("物料属性", "AddBOMTreeControl_4", "mmc-fmm-formplugin", new Object[0]), label)) {
            return "物料属性";
        }
        return label;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case BTN_ALLSHOW:
                this.allShoworHide(Boolean.TRUE);
                // The lock on the first two rows is applied again after the bulk change, so their
                // checkboxes stay read-only whichever button was used.
                this.getView().setEnable(Boolean.FALSE, 0, new String[] {VISIBLE});
                this.getView().setEnable(Boolean.FALSE, 1, new String[] {VISIBLE});
                break;
            case BTN_ALLHIDE:
                this.allShoworHide(Boolean.FALSE);
                this.getView().setEnable(Boolean.FALSE, 0, new String[] {VISIBLE});
                this.getView().setEnable(Boolean.FALSE, 1, new String[] {VISIBLE});
                break;
        }
    }

    /**
     * Sets every row's visibility to the given value, except rows labelled material number or
     * name, which keep their current value. For example, "hide all" on the defaults leaves those
     * two checked and clears the rest.
     */
    private void allShoworHide(Boolean isAllShow) {
        DynamicObjectCollection coll = this.getModel().getEntryEntity(ENTRYENTITY);
        Iterator iterator = coll.iterator();
        for (; iterator.hasNext();) {
            DynamicObject obj = (DynamicObject)iterator.next();
            String fieldKey = obj.getString(FIELDKEY);
            // The comparison uses the localized labels, the same ones initGrid writes.
            if (!(StringUtils.equals(ResManager.loadKDString("物料编码", "AddBOMTreeControl_0", "mmc-fmm-formplugin", new Object[0]), fieldKey) || StringUtils.equals(ResManager.loadKDString("物料名称", "AddBOMTreeControl_1", "mmc-fmm-formplugin", new Object[0]), fieldKey))) {
                // Writing to the entry object directly does not refresh the grid on screen, which
                // is why updateView is called after the loop.
                obj.set(VISIBLE, isAllShow);
            }
        }
        this.getView().updateView(ENTRYENTITY);
    }
    
    /**
     * Builds a proxy for the BOM tree extension point, with MftBomTreeExtPlugin as the default
     * implementation that extensions can replace.
     */
    private PluginProxy<IMftBomTreeBizSdkExt> genExtPluginxy() {
        IMftBomTreeBizSdkExt extPluginClass = new MftBomTreeExtPlugin();
        PluginProxy<IMftBomTreeBizSdkExt> extPlugin = PluginProxy.create(extPluginClass,
                IMftBomTreeBizSdkExt.class, "FMM_BOM_TREE_SDK_EXT", null);
        return extPlugin;
    }
    
    /**
     * Returns the extra tree columns supplied by the extension point, or null when the proxy is
     * absent or gives no result. A new proxy is built on every call, and click calls this once for
     * each row that is not built in.
     */
    private List<TreeShowPropertiesExtBean> getTreeShowPropertiesExtBeanList() {
        PluginProxy<IMftBomTreeBizSdkExt> extPlugin = genExtPluginxy();
        List<List<TreeShowPropertiesExtBean>> result = null;
        if (extPlugin != null) {
            // callReplace collects the results of the plugins that answer. Only the first result
            // list is used.
            result = extPlugin.callReplace(
                (IMftBomTreeBizSdkExt plugin) -> plugin.getTreeShowPropertiesExt());
            if (result == null || result.isEmpty()) {
                return null;
            }
            return result.get(0);
        }
        return null;
    }
}
