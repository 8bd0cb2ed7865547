// Stand-in for the host's combo property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ComboProp extends DynamicSimpleProperty {
}
