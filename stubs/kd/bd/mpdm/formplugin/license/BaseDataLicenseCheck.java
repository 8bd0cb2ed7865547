// Stand-in for another module's licence check: there is no licence server here, so it always refuses.
package kd.bd.mpdm.formplugin.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

public class BaseDataLicenseCheck {
    public static LicenseCheckResult checkLicense(String appNumber, String formId) {
        return new LicenseCheckResult(false, ResManager.loadKDString("应用“%1$s”没有许可，无法打开“%2$s”。",
                "BaseDataLicenseCheck_0", "bd-mpdm-formplugin", appNumber, formId));
    }
}
