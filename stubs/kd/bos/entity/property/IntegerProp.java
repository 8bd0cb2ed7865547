// Stand-in for the host's integer property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class IntegerProp extends DynamicSimpleProperty {
}
