// Stand-in for the host's base of data entities: the primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
