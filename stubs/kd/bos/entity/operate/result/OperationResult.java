// Stand-in for the host's operation result.
package kd.bos.entity.operate.result;

public class OperationResult {
    private final String message;

    public OperationResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
