// Stand-in for the host's property list of an entity type, by property name.
package kd.bos.dataentity.metadata.clr;

import java.util.Iterator;
import java.util.LinkedHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends LinkedHashMap<String, IDataEntityProperty> implements Iterable<IDataEntityProperty> {
    @Override
    public Iterator<IDataEntityProperty> iterator() {
        return values().iterator();
    }

    public IDataEntityProperty get(String name) {
        return super.get(name);
    }
}
