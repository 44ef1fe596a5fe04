// Stand-in for the host platform's unchecked business exception, whose text is shown to the user (not the real platform).
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
