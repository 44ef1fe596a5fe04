/*
 * Every conversion goes through one mapper built once and shared by all callers. Jackson mappers
 * may be used from many threads once configured, so it must not be reconfigured while in use. The
 * read methods turn blank input and unreadable JSON into null, logging only the latter. Callers
 * therefore cannot tell bad input from a JSON null. Writing fails loudly instead.
 */
package kd.di.aiqia.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * JSON conversion with Jackson. Reading ignores unknown properties and matches property names
 * ignoring case; text that cannot be read gives null. Writing a value that cannot be written
 * throws IllegalArgumentException.
 */
public final class JsonUtils {

    private static final Log logger = LogFactory.getLog(JsonUtils.class);

    /**
     * With FAIL_ON_EMPTY_BEANS off, an object with no readable properties is written as {} instead
     * of throwing.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .build();

    private JsonUtils() {
    }

    /**
     * The value as JSON text; null gives "null".
     */
    public static String serializeObject(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // value is not null here, because Jackson writes null as "null" without an exception.
            throw new IllegalArgumentException("Cannot write " + value.getClass().getName() + " as JSON: " + e.getMessage(), e);
        }
    }

    /**
     * A plain class loses generic parameters: reading with List.class yields maps for JSON
     * objects, so use the TypeReference overload for typed collections.
     */
    public static <T> T deserializeObject(String json, Class<T> type) {
        // Checked before Jackson, which would throw on empty input; blank text returns null
        // without a warning.
        if (StringUtil.isBlank(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            // Only the message is logged, not the stack trace.
            logger.warn("JsonUtils cannot read " + type.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The TypeReference keeps the full generic type, e.g. new TypeReference<List<Long>>(){} yields
     * a list of Long.
     */
    public static <T> T deserializeObject(String json, TypeReference<T> type) {
        if (StringUtil.isBlank(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            logger.warn("JsonUtils cannot read " + type.getType().getTypeName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The JSON text as a tree.
     */
    public static JsonNode deserialize(String json) {
        if (StringUtil.isBlank(json)) {
            return null;
        }
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            logger.warn("JsonUtils cannot read JSON: " + e.getMessage());
            return null;
        }
    }
}
