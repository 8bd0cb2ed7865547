// Stand-in for the host's operation result: its message, success, the records it succeeded on and its error messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final String message;
    private final boolean success;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public OperationResult(String message, boolean success) {
        this.message = message;
        this.success = success;
    }

    /** The page that ran the operation. */
    private String sponsor;

    public String getSponsor() {
        return sponsor;
    }

    public void setSponsor(String sponsor) {
        this.sponsor = sponsor;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return errors;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }
}
