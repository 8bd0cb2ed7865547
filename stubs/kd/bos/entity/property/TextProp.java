// Stand-in for the host's text property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty {
}
