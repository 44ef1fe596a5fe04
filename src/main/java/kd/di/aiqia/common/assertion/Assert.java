package kd.di.aiqia.common.assertion;

import kd.di.aiqia.common.exception.AIAPErrorCode;

/**
 * Argument checks that throw IllegalArgumentException with the given message when they fail.
 */
public final class Assert {

    private Assert() {
    }

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Fails with the error code's message.
     */
    public static void notNull(Object object, AIAPErrorCode errorCode) {
        notNull(object, errorCode.getMessage());
    }

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }
}
