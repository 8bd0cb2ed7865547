// Stand-in for the host's parameters of a bill to show, with the record's primary key.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The stand-in checks no rights of a shown bill. */
    public void setHasRight(boolean hasRight) {
    }
}
