// Stand-in for the host's base-data entity type: the entity type of a form of kind base.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
