package kd.di.aiqia.common.entity.json;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.di.aiqia.common.utils.JsonUtils;

/**
 * A JSON object held as an ordered map, with typed getters that return null (or false, or "") for
 * an absent key. It serializes as a plain JSON object.
 */
public class JsonObject extends LinkedHashMap<String, Object> {

    /**
     * Reads JSON object text; null when the text is not valid JSON.
     */
    public static JsonObject parse(String jsonText) {
        return JsonUtils.deserializeObject(jsonText, JsonObject.class);
    }

    /**
     * The value as text, or null when absent.
     */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    /**
     * The value as text, or "" when absent.
     */
    public String getStringValue(String key) {
        Object value = get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * True for the boolean true or the text "true"; false otherwise, also when absent.
     */
    public boolean getBooleanValue(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * The nested object, or null when absent.
     */
    public JsonObject getJsonObject(String key) {
        Object value = get(key);
        if (value == null || value instanceof JsonObject) {
            return (JsonObject) value;
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.putAll((Map<String, Object>) value);
        return jsonObject;
    }

    /**
     * The nested array, or null when absent.
     */
    public JsonArray getJsonArray(String key) {
        Object value = get(key);
        if (value == null || value instanceof JsonArray) {
            return (JsonArray) value;
        }
        JsonArray jsonArray = new JsonArray();
        jsonArray.addAll((List<Object>) value);
        return jsonArray;
    }

    @Override
    public String toString() {
        return JsonUtils.serializeObject(this);
    }
}
