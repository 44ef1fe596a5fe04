// Stand-in for the host platform's string helper used by the login plug-ins (not the real platform).
package kd.bos.armor.core.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
