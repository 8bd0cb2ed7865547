// Stand-in for the host's entry grid control: the grid of one entry, keyed by the entry's name.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.PackageDataEvent;
import kd.bos.form.events.PackageDataListener;
import kd.bos.form.operatecol.OperationColItem;
import standin.FormView;

public class EntryGrid extends AbstractGrid {
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    /** The grid's columns: the edits of the entry's fields. */
    public List<Control> getControls() {
        List<Control> columns = new ArrayList<>();
        view.getModel().getDataEntityType().findField(getKey()).entryType().fields().keySet().forEach(name -> columns.add(view.getControl(name)));
        return columns;
    }

    /** A column's client property, such as whether it sorts, as the user sees it. */
    public void setColumnProperty(String columnKey, String property, Object value) {
        ((FormView) view).say("column " + getKey() + "." + columnKey + " " + property + " = " + value);
    }

    /** A column required or not, as the user sees it. */
    public void setMustInput(String columnKey, boolean mustInput) {
        ((FormView) view).mustInput(columnKey, mustInput);
    }

    public String getEntryKey() {
        return getKey();
    }

    /** Selects rows, the focus on one of them: the user sees the grid's new selection. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        ((FormView) view).say("selected " + getKey() + " rows " + Arrays.toString(rows));
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /**
     * The stand-in draws a row: each operation column of this grid (metadata kind operationcolumn:&lt;grid&gt;:&lt;op,…&gt;)
     * packs its buttons for the listeners, and the user sees which are locked.
     */
    public void packageRow(int row, DynamicObject rowData) {
        JSONObject controls = ((FormView) view).metadata().getJSONObject("controls");
        controls.forEach((key, kind) -> {
            String[] parts = String.valueOf(kind).split(":");
            if (parts.length == 3 && "operationcolumn".equals(parts[0]) && parts[1].equals(getKey())) {
                List<OperationColItem> items = Arrays.stream(parts[2].split(",")).map(OperationColItem::new).collect(Collectors.toList());
                PackageDataEvent event = new PackageDataEvent(view.getControl(key), rowData, items);
                packageDataListeners.forEach(l -> l.packageData(event));
                ((FormView) view).say("draw " + getKey() + "[" + row + "]." + key + " " + items.stream()
                        .map(i -> i.getOperationKey() + (i.isLocked() ? " locked" : "")).collect(Collectors.toList()));
            }
        });
    }
}
