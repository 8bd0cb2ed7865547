// Stand-in for the host's business exception: the host shows its message to the user.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage(), cause);
    }
}
