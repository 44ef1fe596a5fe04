package kd.di.aiqia.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads and sets reference properties of a DynamicObject by primary key.
 */
public final class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * The primary key of the object referenced by the property, or 0 when the reference is empty.
     * The property may hold the loaded object or, on rows changed in memory, the raw id (a number
     * or numeric text).
     */
    public static long getDynamicObjectLPkValue(DynamicObject obj, String property) {
        Object value = obj.get(property);
        if (value instanceof DynamicObject) {
            return ConvertUtil.toLong(((DynamicObject) value).getPkValue());
        }
        return ConvertUtil.toLong(value);
    }

    /**
     * Points the reference property at the object with that id; the referenced object is resolved
     * when the owner is saved and loaded again.
     */
    public static void setDynamicObjectLPkValue(DynamicObject obj, String property, long pk) {
        obj.set(property, pk);
    }
}
