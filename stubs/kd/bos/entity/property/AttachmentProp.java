// Stand-in for the host's attachment property: a multi-select of bd_attachment records.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AttachmentProp extends MulBasedataProp {
    public AttachmentProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
