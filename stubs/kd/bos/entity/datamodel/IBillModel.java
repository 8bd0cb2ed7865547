// Stand-in for the host's data model of a bill.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBillModel extends IDataModel {
    /** The bill takes the object's values, as a draw fills it. */
    void push(DynamicObject dataEntity);
}
