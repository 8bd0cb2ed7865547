// Stand-in for the host's description of the operation a conversion runs as.
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.entity.LocaleString;

public class OpInfo {
    private String opKey;
    private LocaleString opName;
    private String opType;

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public void setOpName(LocaleString opName) {
        this.opName = opName;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }
}
