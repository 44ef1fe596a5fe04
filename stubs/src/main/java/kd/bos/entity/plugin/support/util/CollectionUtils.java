// Stand-in for the host platform's collection helper for entity plug-ins (not the real platform).
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
