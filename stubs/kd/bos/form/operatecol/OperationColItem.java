// Stand-in for the host's button in an operation column's cell: its operation and whether it is locked.
package kd.bos.form.operatecol;

public class OperationColItem {
    private final String operationKey;
    private boolean locked;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
