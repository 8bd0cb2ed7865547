// Stand-in for the host's bill entity type: an entity type with a main organisation field.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private final String mainOrg;

    public BillEntityType(String name, String mainOrg) {
        super(name);
        this.mainOrg = mainOrg;
    }

    public String getMainOrg() {
        return mainOrg;
    }
}
