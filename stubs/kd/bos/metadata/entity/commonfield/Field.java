// Stand-in for the host's field metadata: whether it is mandatory; the stand-in finds fields by their layout element.
package kd.bos.metadata.entity.commonfield;

public class Field<T> {
    private boolean mustInput;

    /** The stand-in finds a field by its layout element's key, so the field's own id and key do not matter. */
    public void setId(String id) {
    }

    public void setKey(String key) {
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
