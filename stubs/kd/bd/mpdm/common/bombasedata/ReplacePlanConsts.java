// Replacement of another module's replace-plan constants: the id of the one mpdm_bomrepconfig record.
package kd.bd.mpdm.common.bombasedata;

public class ReplacePlanConsts {
    public static final Long BOMREPCONFIGID = 1L;
}
