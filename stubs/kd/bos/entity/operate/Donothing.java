// Stand-in for the host's do-nothing operation on a list: the operation with the list's focus row.
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    private final ListSelectedRow listFocusRow;

    public Donothing(String operateKey, ListSelectedRow listFocusRow) {
        super(operateKey);
        this.listFocusRow = listFocusRow;
    }

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }
}
