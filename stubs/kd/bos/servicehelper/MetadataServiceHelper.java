// Stand-in for the host's metadata service: entity types from forms/<id>.json.
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.IDataEntityType;
import standin.Meta;

public class MetadataServiceHelper {
    public static IDataEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }
}
