// Stand-in for the host's tree entry property: whether rows of a tree entry may be deleted.
package kd.bos.entity.property;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class TreeEntryProp {
    /** Rows may be deleted when none of them has a child row (a row whose pid is its id). */
    public static boolean canDeleteTreeEntryRows(DynamicObjectCollection rows, int[] rowIndexes) {
        for (int index : rowIndexes) {
            Object id = rows.get(index).getPkValue();
            for (DynamicObject row : rows) {
                if (id != null && Objects.equals(String.valueOf(id), String.valueOf(row.get("pid")))) {
                    return false;
                }
            }
        }
        return true;
    }
}
