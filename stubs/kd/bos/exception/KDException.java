// Stand-in for the host's platform exception: an error code with its cause.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getMessage(), cause);
    }
}
