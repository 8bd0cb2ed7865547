/*
 * Drives the milestone template tree list. It hides the tree's add, edit and delete buttons and
 * limits tree nodes to one fixed group. A custom data provider makes sure the milestone, WBS and
 * task name fields are always queried. After loading each page it copies one of them into
 * dynamicname according to biztype, so a single column shows the right name for each kind of row.
 * If any of the five fields is missing from the loaded type, the page is returned unchanged.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * 修改点：
 * 第一 按照业务类型来设置条目中的预定名字
 * 第二 业务过滤
 */
public class MileStoneTplListPlugin extends StandardTreeListPlugin {


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The custom provider replaces the default one for every data request this list makes.
        args.setListDataProvider(new CustomListDataProvider());
    }

    /**
     * 隐藏树工具栏的新增、编辑、删除按钮及包含下级选项
     */
    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        this.getView().setVisible(Boolean.FALSE, "btnnew", "btnedit", "btndel","iscontainlower");
    }

    /**
     * 节点刷新时按分组过滤
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);

        // Every node refresh adds a filter on group equal to this fixed id, on top of whatever the
        // base class set.
        this.getTreeModel().getTreeFilter().add(new QFilter("group", "=", 2086426347629971456L));
    }

    private static class CustomListDataProvider extends ListDataProvider {

        @Override
        public List<ListField> getListFields() {
            // The merge function keeps the first field for a duplicate key, so Collectors.toMap
            // does not throw when a key appears twice.
            List<ListField> listFields = super.getListFields();
            // 为了避免重复添加名称字段
            Map<String, ListField> listFieldMap = listFields.stream()
                    .collect(Collectors.toMap(ListField::getKey, Function.identity(), (v1, v2) -> v1));

            // 补充查询名称字段
            addNameQueryFiled(listFields, listFieldMap);
            // The names are added to the query even if not shown as columns, because getData needs
            // their values to fill dynamicname.
            return listFields;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection collection = super.getData(start, limit);
            if (collection.isEmpty()) {
                return collection;
            }

            // The first row's type stands in for the whole page; all rows in one page share the
            // same entity type.
            DynamicObject data = collection.get(0);
            IDataEntityType dataEntityType = data.getDataEntityType();
            DataEntityPropertyCollection properties = dataEntityType.getProperties();

            // Each property lookup uses the "entity.field" path, and a missing one skips the
            // rewrite for the whole page.
            IDataEntityProperty bizTypeProp = properties.get("treeentryentity.biztype");
            if (bizTypeProp ==  null) {
                return collection;
            }

            IDataEntityProperty dynamicNameProp = properties.get("treeentryentity.dynamicname");
            if (dynamicNameProp ==  null) {
                return collection;
            }

            IDataEntityProperty milestoneNameProp = properties.get("treeentryentity.milestonename");
            if (milestoneNameProp ==  null) {
                return collection;
            }

            IDataEntityProperty wbsNameProp = properties.get("treeentryentity.wbsname");
            if (wbsNameProp ==  null) {
                return collection;
            }

            IDataEntityProperty taskNameProp = properties.get("treeentryentity.taskname");
            if (taskNameProp ==  null) {
                return collection;
            }

            // biztype "A" takes milestonename, "B" takes wbsname and "C" takes taskname; for
            // example a "B" row with wbsname "W1" shows "W1". Any other value leaves dynamicname
            // as loaded.
            for (DynamicObject dataEntity : collection) {
                String bizType = getStringValue(bizTypeProp, dataEntity);
                if ("A".equals(bizType)) {
                    dynamicNameProp.setValueFast(dataEntity, getStringValue(milestoneNameProp, dataEntity));
                } else if ("B".equals(bizType)) {
                    dynamicNameProp.setValueFast(dataEntity, getStringValue(wbsNameProp, dataEntity));
                } else if ("C".equals(bizType)) {
                    dynamicNameProp.setValueFast(dataEntity, getStringValue(taskNameProp, dataEntity));
                }
            }

            return collection;
        }

        private String getStringValue(IDataEntityProperty bizTypeProp, DynamicObject dataEntity) {
            // Reads any property's value and converts it to a String, so a non-string value can
            // still be compared with "A", "B" or "C".
            return (String) ObjectConverter.convert(bizTypeProp.getValueFast(dataEntity), String.class, false);
        }

        /**
         * Only names not already among the list fields are appended, which avoids adding a field
         * twice.
         */
        private void addNameQueryFiled(List<ListField> listFields, Map<String, ListField> listFieldMap) {
            Set<String> keys = new HashSet<>(3);
            keys.add("milestonename");
            keys.add("wbsname");
            keys.add("taskname");

            for (String key : keys) {
                if (!listFieldMap.containsKey(key)) {
                    listFields.add(createListField(key));
                }
            }
        }

        /**
         * The field is bound to the treeentryentity entry, so its value is read from the row's
         * entry and not from the bill header.
         */
        private ListField createListField(String key) {
            ListField listField = new ListField();
            listField.setKey(key);
            listField.setListFieldKey(key);
            listField.setEntityName("treeentryentity");
            listField.setFieldName("treeentryentity." + key);
            return listField;
        }
    }
}
