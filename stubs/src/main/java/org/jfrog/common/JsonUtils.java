// Stand-in for the maker's common library (not served): called members only, on Jackson.
package org.jfrog.common;

import java.io.IOException;
import java.io.InputStream;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One shared Jackson mapper; Jackson failures become {@link JsonParsingException}.
 */
public class JsonUtils {
    private static final JsonUtils INSTANCE = new JsonUtils();

    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static JsonUtils getInstance() {
        return INSTANCE;
    }

    public <T> T readValue(InputStream content, Class<T> type) throws IOException {
        try {
            return mapper.readValue(content, type);
        } catch (JsonProcessingException e) {
            throw new JsonParsingException(e);
        }
    }

    public <T> T readValue(String content, Class<T> type) {
        return parse(() -> mapper.readValue(content, type));
    }

    public <T> T readValue(String content, TypeReference<T> type) {
        return parse(() -> mapper.readValue(content, type));
    }

    public <T> T readValueRef(String content, TypeReference<T> type) {
        return readValue(content, type);
    }

    public JsonNode readTree(String content) {
        return parse(() -> mapper.readTree(content));
    }

    public String writeValueAsString(Object value) {
        return parse(() -> mapper.writeValueAsString(value));
    }

    private interface JsonCall<T> {
        T call() throws JsonProcessingException;
    }

    private static <T> T parse(JsonCall<T> call) {
        try {
            return call.call();
        } catch (JsonProcessingException e) {
            throw new JsonParsingException(e);
        }
    }
}
