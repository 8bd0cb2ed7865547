// Stand-in for the host's licence check result.
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;

public class LicenseCheckResult {
    private final boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    /** The form to show instead of the refused one; the stand-in has none. */
    public FormShowParameter getCancelFormShowParameter() {
        return null;
    }
}
