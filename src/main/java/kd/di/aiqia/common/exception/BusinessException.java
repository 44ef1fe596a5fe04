package kd.di.aiqia.common.exception;

/**
 * Unchecked exception for a failed call to the language-model service; the chat answers it with a
 * "model resources exhausted" text.
 */
public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }
}
