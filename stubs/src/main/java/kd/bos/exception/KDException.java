// Stand-in for the host platform's unchecked platform exception (not the real platform).
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }

    public KDException(ErrorCode errorCode, Throwable cause) {
        super(errorCode.getMessage(), cause);
    }
}
