// Replacement for the other module's auxiliary-property helper: the names shown for an auxiliary property record.
package kd.bd.mpdm.business.helper.auxpty;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AuxptyHelper {
    /** The name of the bd_auxproperty record, or none when there is no such record (id 0 stands for none). */
    public static List<String> getAuxptyNameList(Long auxptyId) {
        List<String> names = new ArrayList<>();
        DynamicObject auxpty = BusinessDataServiceHelper.loadSingle(auxptyId, "bd_auxproperty", "name");
        if (auxpty != null) {
            names.add(auxpty.getString("name"));
        }
        return names;
    }
}
