// Stand-in for the host platform's multi-language resources (not the real platform): every text is its own translation.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String group, Object... args) {
        return text;
    }
}
