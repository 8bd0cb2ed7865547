// Stand-in for the host's multi-select base-data field metadata.
package kd.bos.metadata.entity.businessfield;

public class MulBasedataField extends BasedataField {
}
