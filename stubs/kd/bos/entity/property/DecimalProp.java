// Stand-in for the host's decimal property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DecimalProp extends DynamicSimpleProperty {
}
