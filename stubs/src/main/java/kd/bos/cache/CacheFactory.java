// Stand-in for the host platform's distributed cache (not the real platform): one in-process map.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Cache sessionlessCache = new Cache();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public Cache getDistributeSessionlessCache() {
        return sessionlessCache;
    }

    public static final class Cache {

        private final Map<String, String> values = new ConcurrentHashMap<>();

        public void put(String key, String value) {
            values.put(key, value);
        }

        public Object get(String key) {
            return values.get(key);
        }
    }
}
