// Stand-in for the host's entity type: an entity or one of its entries, with the table its rows are kept in.
package kd.bos.entity;

public abstract class EntityType {
    public abstract String getAlias();
}
