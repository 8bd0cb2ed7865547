// Stand-in for the host's list model.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IListModel {
    MainEntityType getDataEntityType();
}
