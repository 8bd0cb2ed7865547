// Stand-in for the host's list data provider: the list's columns, and a page of its rows read from the store.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;
import standin.Field;
import standin.Store;

public class ListDataProvider {
    private MainEntityType entityType;
    private final List<QFilter> filters = new ArrayList<>();
    private final List<ListField> listFields = new ArrayList<>();

    /** The stand-in host's setting of the list: its bill, its filters and its columns (field paths, entry.field for an entry's). */
    public void setList(MainEntityType entityType, List<QFilter> filters, List<String> columns) {
        this.entityType = entityType;
        this.filters.addAll(filters);
        for (String column : columns) {
            int dot = column.indexOf('.');
            ListField field = new ListField();
            field.setKey(column.substring(dot + 1));
            field.setListFieldKey(field.getKey());
            field.setEntityName(dot < 0 ? entityType.getName() : column.substring(0, dot));
            field.setFieldName(column);
            listFields.add(field);
        }
    }

    /** The columns the list queries; a caller may add to them. */
    public List<ListField> getListFields() {
        return listFields;
    }

    /** Rows start to start + limit: one per bill, or one per entry row when a column is an entry's; values by field path. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<ListField> fields = getListFields();
        MainEntityType rowType = new MainEntityType(entityType.getName());
        rowType.fields().put("id", Field.of("id", "number"));
        fields.forEach(f -> rowType.fields().put(f.getFieldName(), Field.of(f.getFieldName(), "text")));
        String entry = fields.stream().map(ListField::getEntityName).filter(e -> !entityType.getName().equals(e)).findFirst().orElse(null);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject bill : Store.current().select(entityType.getName(), filters)) {
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : bill.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(rowType);
                row.set("id", bill.getPkValue());
                for (ListField field : fields) {
                    String name = field.getFieldName();
                    row.set(name, entryRow != null && name.startsWith(entry + ".") ? entryRow.get(name.substring(entry.length() + 1)) : bill.get(name));
                }
                rows.add(row);
            }
        }
        DynamicObjectCollection page = new DynamicObjectCollection(rowType);
        page.addAll(rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())));
        return page;
    }
}
