// Stand-in for the host's data entity type: an entity's name, table alias, database route and properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    String getAlias();

    String getDBRouteKey();

    DataEntityPropertyCollection getProperties();
}
