// Replacement of another module's advanced-replacement constants: the id of the one mpdm_replaceadvanceinit record.
package kd.bd.mpdm.common.bombasedata;

public class RepAdvanceInitConsts {
    public static final Long INITID = 1L;
}
