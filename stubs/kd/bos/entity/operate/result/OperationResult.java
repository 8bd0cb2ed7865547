// Stand-in for the host's operation result.
package kd.bos.entity.operate.result;

public class OperationResult {
    private final String message;
    private final boolean success;

    public OperationResult(String message, boolean success) {
        this.message = message;
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }
}
