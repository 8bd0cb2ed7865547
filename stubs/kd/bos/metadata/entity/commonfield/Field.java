// Stand-in for the host's field metadata: its id, key and whether it is mandatory.
package kd.bos.metadata.entity.commonfield;

public class Field<T> {
    private String id;
    private String key;
    private boolean mustInput;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
