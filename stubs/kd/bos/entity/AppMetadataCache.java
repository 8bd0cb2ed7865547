// Stand-in for the host's app metadata: apps are bos_devportal_bizapp rows (id, number) in the store.
package kd.bos.entity;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String number) {
        List<DynamicObject> apps = Store.current().select("bos_devportal_bizapp", Collections.singletonList(new QFilter("number", "=", number)));
        return apps.isEmpty() ? null : new AppInfo(apps.get(0).getString("id"));
    }
}
