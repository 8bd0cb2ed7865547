// Stand-in for the host's filter compare type: its id.
package kd.bos.entity.filter;

public class CompareType {
    private final String id;

    public CompareType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
