package kd.di.aiqia.common.utils;

/**
 * Holds the intent recognised for the chat turn running on the current thread.
 */
public final class IntentTypeThreadLocal {

    private static final ThreadLocal<String> INTENT_TYPE = new ThreadLocal<>();

    private IntentTypeThreadLocal() {
    }

    public static void setIntentType(String intentType) {
        INTENT_TYPE.set(intentType);
    }

    public static String getIntentType() {
        return INTENT_TYPE.get();
    }

    public static void removeIntentType() {
        INTENT_TYPE.remove();
    }
}
