// Stand-in for the host's conversion plug-in base: the plug-ins a conversion rule names hear of the target bills it built.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {
    private MainEntityType tgtMainType;

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void setTgtMainType(MainEntityType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
