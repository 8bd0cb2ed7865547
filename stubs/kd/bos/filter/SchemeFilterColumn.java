// Stand-in for the host's scheme (advanced) list filter column: its field, entity, key, caption, type and compare types.
package kd.bos.filter;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterField;
import standin.Meta;

public class SchemeFilterColumn extends FilterColumn {
    private MainEntityType entityType;
    private String key;
    private LocaleString caption;
    private String type;
    private FilterField filterField;

    public SchemeFilterColumn() {
        super(null);
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The field's compare types: those the entity's metadata lists under compareTypes for the field. */
    public FilterField getFilterField() {
        if (filterField == null) {
            filterField = new FilterField();
            List<String> ids = Meta.compareTypes(entityType == null ? null : entityType.getName(), getFieldName());
            ids.forEach(id -> filterField.getCompareTypes().add(new CompareType(id)));
        }
        return filterField;
    }
}
