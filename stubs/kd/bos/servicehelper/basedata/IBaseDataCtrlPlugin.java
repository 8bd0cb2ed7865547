// Stand-in for the host's control plug-in of a base-data entity: an extra condition on the orgs that may use it.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public interface IBaseDataCtrlPlugin {
    QFilter getExtendOrgQFilter();
}
