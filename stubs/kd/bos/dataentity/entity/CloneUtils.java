// Stand-in for the host's data object copier: a deep copy, its ids cleared when asked.
package kd.bos.dataentity.entity;

/**
 * Copies entry collections recursively but shares referred objects; onlyDbProperty is ignored, and
 * clearing sets each copy's id to 0.
 */
public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object source) {
        if (source instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) source;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType());
            rows.forEach(row -> copy.add((DynamicObject) clone(row)));
            return copy;
        }
        DynamicObject obj = (DynamicObject) source;
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        obj.values().forEach((name, value) -> copy.set(name, value instanceof DynamicObjectCollection ? clone(value) : value));
        if (clearPrimaryKeyValue) {
            copy.set("id", 0L);
        }
        return copy;
    }
}
