// Stand-in for the host's set of extended data entities: the records of a conversion by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity entity) {
        entities.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
