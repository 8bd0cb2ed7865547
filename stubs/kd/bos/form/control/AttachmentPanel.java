// Stand-in for the host's attachment panel: the attachments of the form's record in this panel (bos_attachment rows).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class AttachmentPanel extends Control {
    public List<Map<String, Object>> getAttachmentData() {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject att : Store.current().select("bos_attachment", List.of(new QFilter("entity", "=", view.getEntityId()),
                new QFilter("billid", "=", view.getModel().getDataEntity().getPkValue()), new QFilter("panel", "=", getKey())))) {
            Map<String, Object> map = new HashMap<>();
            map.put("uid", att.getString("uid"));
            map.put("name", att.getString("name"));
            attachments.add(map);
        }
        return attachments;
    }
}
