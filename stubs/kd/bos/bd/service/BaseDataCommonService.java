// Stand-in for the host's base-data service: whether an entity keeps its assignments in the new model (forms/<id>.json
// "newModel"), and whether it is a tree (has a parent field).
package kd.bos.bd.service;

import standin.Meta;

public class BaseDataCommonService {
    public static boolean isNewModel(String entity) {
        return Boolean.TRUE.equals(Meta.type(entity).settings().get("newModel"));
    }

    public static boolean isTreeType(String entityName) {
        return Meta.type(entityName).getAllFields().containsKey("parent");
    }
}
