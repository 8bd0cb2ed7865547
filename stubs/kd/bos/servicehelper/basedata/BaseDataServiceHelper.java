// Stand-in for the host's base-data sharing service: base data is usable by the orgs named in its useorg field.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeCreateOrg) {
        return new QFilter("useorg", "in", orgIds);
    }
}
