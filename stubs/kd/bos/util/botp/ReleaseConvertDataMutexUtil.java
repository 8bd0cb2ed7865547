// Stand-in for the host's locks on drawn source bills: botp_datamutex rows (entity, billid, pageid) in the store.
package kd.bos.util.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Store;

public class ReleaseConvertDataMutexUtil {
    public static void addConvertDataMutex(IFormView view, String entityNumber, List<Object> billIds) {
        for (Object billId : billIds) {
            DynamicObject lock = BusinessDataServiceHelper.newDynamicObject("botp_datamutex");
            lock.set("entity", entityNumber);
            lock.set("billid", billId);
            lock.set("pageid", view.getPageCache().getPageId());
            Store.current().save(lock);
        }
    }
}
