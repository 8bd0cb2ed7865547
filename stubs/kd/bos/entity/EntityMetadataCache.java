// Stand-in for the host's entity metadata cache: entity types from forms/<id>.json.
package kd.bos.entity;

import standin.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityId) {
        return Meta.type(entityId);
    }
}
