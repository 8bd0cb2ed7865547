/*
 * Extends a manual row selection in the tree grid to every row below it. The previous selection is
 * kept as JSON in the page cache under "selectrow", and each click compares it with the grid's
 * current selection. The rows that differ become the starting ids, and a single forward pass over
 * the entries collects every row whose pid is in a growing id set. Those rows are then added to or
 * removed from the selection, depending on whether the count rose or fell.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections4.ListUtils;

/**
 * 联动勾选父节点一级的子节点勾选
 */
public class MileStoneTplImportPlugin extends AbstractBillPlugIn implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("treeentryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (!StringUtils.equals("treeentryentity",key)) {
            return;
        }
        String preSelectRowStr = getPageCache().get("selectrow");
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        int[] selectRows = entryGrid.getSelectRows();//选中的
        List<Integer> selectRowList = Arrays.stream(selectRows).mapToObj(x -> x)
                .distinct().collect(Collectors.toList());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        getPageCache().put("selectrow",SerializationUtils.toJsonString(selectRowList));

        // With nothing or everything selected there is nothing to cascade, but the cache has
        // already been updated.
        if (selectRows.length==0 || selectRows.length == entryEntity.size() ){
            return;
        }
        //上次勾选和本次勾选不一样

        List<Integer> preSelectRowList = new ArrayList<>();
        if (StringUtils.isNotBlank(preSelectRowStr)) {
            preSelectRowList = (List<Integer>) SerializationUtils.fromJsonString(preSelectRowStr, List.class);
        }
        List<Integer> subRowList = new ArrayList<>();
        boolean isSelect = false;//true 勾选 false  去勾

        // Only the count is compared: more rows than before means rows were ticked, fewer means
        // rows were unticked, and an equal count returns without change.
        if (preSelectRowList.size() > selectRowList.size()*1) {
            //去勾
            subRowList = ListUtils.subtract(preSelectRowList,selectRowList);
        } else if (selectRowList.size() > preSelectRowList.size()*1) {
            //勾选
            isSelect = true;
            subRowList = ListUtils.subtract( selectRowList,preSelectRowList);
        }else{
            //相等
            return;
        }
        // The changed row indexes are turned into entry ids, because children refer to their
        // parent through pid.
        Set<Long> subIdSet = subRowList.stream().map(x->(Long)this.getModel().getValue("treeentryentity.id",x)).collect(Collectors.toSet());
        //找到和其中的第二层 第三层有关联的
        subRowList.clear();
        // Each matched row adds its own id to the set, so grandchildren match too, but only if
        // every row comes after its parent in the entry order. Example: rows 0 (id 10), 1 (id 11,
        // pid 10) and 2 (id 12, pid 11) with row 0 newly ticked give subRowList [1, 2].
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            long parentId = dynamicObject.getLong("pid");
            if(subIdSet.contains(parentId)){
                subRowList.add(i);
                subIdSet.add( dynamicObject.getLong("id"));
            }
        }
        if (CollectionUtils.isNotEmpty(subRowList)) {
            { //联动勾选和去勾
                int [] newSelectRows;
                if(isSelect){//勾选
                    // When ticking, the descendant rows are appended after the current selection,
                    // giving [0, 1, 2] in the example above.
                    subRowList.removeAll(selectRowList);
                    newSelectRows = new int[subRowList.size()+selectRows.length];
                    System.arraycopy(selectRows, 0, newSelectRows, 0, selectRows.length);
                    for (int i = 0; i < subRowList.size(); i++) {
                        newSelectRows[selectRows.length + i] = subRowList.get(i);
                    }
                }else{
                    //去勾
                    selectRowList.removeAll(subRowList);
                    newSelectRows = new int[selectRowList.size()];
                    for (int i = 0; i < selectRowList.size();i++) {
                        newSelectRows[i] = selectRowList.get(i);
                    }
                }
                // The cache is updated again with the cascaded selection, so the next click
                // compares against what the grid will show.
                getPageCache().put("selectrow", SerializationUtils.toJsonString(newSelectRows));
                entryGrid.selectRows(newSelectRows, evt.getRow());
            }
        }
    }
}
