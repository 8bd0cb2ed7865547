// Stand-in for the host's quantity property.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
}
