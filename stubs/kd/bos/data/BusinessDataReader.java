// Stand-in for the host's reader of referenced base data: the stand-in's records already hold the records they refer to.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {
    public static void loadRefence(Object[] objs, IDataEntityType dyType) {
    }
}
