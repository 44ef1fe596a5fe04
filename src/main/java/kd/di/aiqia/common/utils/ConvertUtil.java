package kd.di.aiqia.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Conversions of loosely typed values (numbers, numeric text, map values read from JSON).
 */
public final class ConvertUtil {

    private ConvertUtil() {
    }

    /**
     * A number or numeric text as long; null and blank text give 0, other text throws
     * NumberFormatException.
     */
    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || StringUtil.isBlank(value.toString())) {
            return 0L;
        }
        return Long.parseLong(value.toString().trim());
    }

    /**
     * A number or numeric text as BigDecimal; null, blank or other text throws
     * NumberFormatException.
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(String.valueOf(value).trim());
    }

    /**
     * A number or numeric text as int; null or other text throws NumberFormatException.
     */
    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(String.valueOf(value).trim());
    }

    /**
     * The value as text: null stays null, maps and collections become JSON.
     */
    public static String toString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map || value instanceof Collection) {
            return JsonUtils.serializeObject(value);
        }
        return value.toString();
    }
}
