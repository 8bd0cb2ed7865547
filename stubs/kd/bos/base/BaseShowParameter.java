// Stand-in for the host's parameters of a base-data form to show.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
    /** The entity whose permission the shown form checks; null for its own. */
    private String permissionEntityId;

    public void setPermissionEntityId(String permissionEntityId) {
        this.permissionEntityId = permissionEntityId;
    }
}
