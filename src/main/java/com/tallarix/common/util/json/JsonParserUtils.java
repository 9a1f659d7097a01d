/*
 * Shares one Jackson ObjectMapper through getDefault, to parse JSON object text into maps.
 */
package com.tallarix.common.util.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.util.Map;

public class JsonParserUtils {
    
    private static final JsonParserUtils DEFAULT = new JsonParserUtils();
    
    private final ObjectMapper objectMapper = new ObjectMapper();
    
    public static JsonParserUtils getDefault() {
        return DEFAULT;
    }
    
    public Map<String, Object> jsonToMap(String json) {
        try {
            // Nested objects come back as maps; malformed JSON or a non-object root such as [1] is
            // rethrown as UncheckedIOException, so callers handle no checked exception.
            return objectMapper.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (JsonProcessingException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
