// The stand-in host's open list: a form view whose model is the list of the bill's records, and the rows the user selected.
package standin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeModel;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.AbstractListView;

public final class ListView extends FormView implements kd.bos.mvc.list.ListView, AbstractListView {
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private final ControlFilters controlFilters = new ControlFilters();
    private final TreeModel treeModel = new TreeListModel();

    ListView(Host host, Meta meta, FormShowParameter parameter, List<AbstractFormPlugin> plugins, String pageId) {
        super(host, meta, parameter, plugins, pageId);
    }

    @Override
    public IListModel getListModel() {
        return () -> meta.entityType;
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    @Override
    public String getEntityTypeId() {
        return meta.entityType.getName();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selection;
    }

    /** The user selects these stored records on the list (a [pk, entry pk] pair selects an entry row); the last one has the focus. */
    public void select(Object... pks) {
        selection.clear();
        String mainOrg = meta.entityType instanceof BillEntityType ? ((BillEntityType) meta.entityType).getMainOrg() : null;
        for (Object pk : pks) {
            if (pk instanceof List) {
                selection.add(new ListSelectedRow(Store.fromJson("", ((List<?>) pk).get(0)), Store.fromJson("", ((List<?>) pk).get(1))));
                continue;
            }
            DynamicObject row = host.store().load(meta.entityType.getName(), pk);
            String number = row.get("number") != null ? (String) row.get("number") : (String) row.get("billno");
            selection.add(new ListSelectedRow(row.getPkValue(), number, (String) row.get("name"), (String) row.get("billstatus"),
                    mainOrg == null ? 0L : row.getLong(mainOrg)));
        }
        host.say("select list rows " + Arrays.toString(selection.getPrimaryKeyValues()));
    }

    /** The model of a tree list's tree. */
    public TreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }
}
