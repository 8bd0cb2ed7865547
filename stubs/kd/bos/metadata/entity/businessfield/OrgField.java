// Stand-in for the host's organisation field metadata.
package kd.bos.metadata.entity.businessfield;

public class OrgField extends BasedataField {
}
