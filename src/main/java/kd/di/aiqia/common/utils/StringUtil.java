package kd.di.aiqia.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Null-safe string tests, and the letter buckets of the customer list.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null, "" or whitespace only.
     */
    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return StringUtils.isNotEmpty(str);
    }

    /**
     * A new list of 27 buckets, "A" to "Z" then "#", each a map with its "title" and an empty
     * mutable "groups" list.
     */
    public static ArrayList<Map<String, Object>> getAlphabetList() {
        ArrayList<Map<String, Object>> alphabet = new ArrayList<>(27);
        for (char letter = 'A'; letter <= 'Z'; letter++) {
            alphabet.add(newBucket(String.valueOf(letter)));
        }
        alphabet.add(newBucket("#"));
        return alphabet;
    }

    private static Map<String, Object> newBucket(String title) {
        Map<String, Object> bucket = new HashMap<>(4);
        bucket.put("title", title);
        bucket.put("groups", new ArrayList<Map<String, Object>>());
        return bucket;
    }
}
