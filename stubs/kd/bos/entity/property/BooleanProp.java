// Stand-in for the host's boolean property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BooleanProp extends DynamicSimpleProperty {
}
