// Stand-in for the host platform's string helper (not the real platform).
package kd.bos.util;

import java.util.regex.Pattern;

public final class StringUtils {

    private static final Pattern NUMBER = Pattern.compile("[+-]?\\d+(\\.\\d+)?");

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** Whether the text is a plain decimal number such as "12", "-3" or "4.50". */
    public static boolean isNumberString(String value) {
        return value != null && NUMBER.matcher(value).matches();
    }
}
