/*
 * Converts between JSON text and Java objects with one shared Jackson mapper. Checked Jackson
 * errors are rethrown as unchecked IllegalArgumentException, so callers need no try block.
 */
package kd.tdc.oatr.common.utils;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON conversion with Jackson.
 */
public final class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtils() {
    }

    /**
     * The TypeReference keeps generic types through reading, for example a List of GridBlockInfo
     * rather than a raw list of maps.
     */
    public static <T> T toObject(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            // The message carries the whole input text, which helps tracing but can make the
            // message long for large configs.
            throw new IllegalArgumentException("not valid JSON: " + json, e);
        }
    }

    public static String toString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
