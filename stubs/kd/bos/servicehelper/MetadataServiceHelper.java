// Stand-in for the host's metadata service: entity types and form layouts from forms/<id>.json.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import standin.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityId) {
        return Meta.type(entityId);
    }

    /** The form's layout elements: its containers, the fields of its entity, and its other controls, each with its parent. */
    public static FormMetadata getFormMetadata(String formId) {
        Map<String, List<String>> layout = Meta.layout(formId);
        Map<String, String> parents = new HashMap<>();
        Set<String> keys = new LinkedHashSet<>(layout.keySet());
        layout.forEach((container, items) -> items.forEach(item -> {
            parents.put(item, container);
            keys.add(item);
        }));
        MainEntityType type = Meta.type(formId);
        FormMetadata form = new FormMetadata();
        for (String key : keys) {
            ControlAp<?> ap;
            standin.Field field = type.fields().get(key);
            if (layout.containsKey(key)) {
                ap = new ContainerAp<Object>();
            } else if (field != null) {
                ap = new FieldAp();
                ((FieldAp) ap).setField(fieldMetadata(field));
            } else {
                ap = new ControlAp<Object>();
            }
            ap.setId(key);
            ap.setKey(key);
            // The element's name is its key here, where the host's layout holds the display name
            // set for it.
            ap.setName(new LocaleString(key));
            ap.setParentId(parents.get(key));
            form.getItems().add(ap);
        }
        return form;
    }

    private static Field<?> fieldMetadata(standin.Field field) {
        Field<?> metadata;
        if (field.refEntity() == null) {
            // A field without a referenced entity becomes a plain Field here, whatever its kind,
            // where the host's metadata uses a subclass for each kind of field, such as text,
            // number or date.
            metadata = new Field<Object>();
        } else {
            BasedataField basedata = field.entryType() != null ? new MulBasedataField()
                    : "bos_org".equals(field.refEntity()) ? new OrgField() : new BasedataField();
            basedata.setBaseEntityId(field.refEntity());
            metadata = basedata;
        }
        metadata.setId(field.getName());
        metadata.setKey(field.getName());
        return metadata;
    }
}
