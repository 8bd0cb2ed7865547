// Stand-in for the host's callback that loads the base data converted objects refer to.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] objs, IDataEntityType dyType);
}
