package kd.di.aiqia.common.entity.json;

import java.util.ArrayList;

import kd.di.aiqia.common.utils.JsonUtils;

/**
 * A JSON array held as a list; it serializes as a plain JSON array.
 */
public class JsonArray extends ArrayList<Object> {

    @Override
    public String toString() {
        return JsonUtils.serializeObject(this);
    }
}
