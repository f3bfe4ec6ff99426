/*
 * One shared Gson instance, plus helpers that parse text into JSON trees, turn maps into objects
 * and read fields with a default. asString and asInt return the default both when the key is
 * absent (a null element) and when it holds JSON null. Callers can therefore pass data.get(key)
 * straight in.
 */
package im.getsocial.sdk.core.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * Shared Gson instance and small helpers for reading and writing JSON.
 */
public class GsonHelper {
    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }

    public static JsonElement parse(String json) {
        return JsonParser.parseString(json);
    }

    /**
     * Text that parses but is not an object, such as "[1]", makes getAsJsonObject throw
     * IllegalStateException.
     */
    public static JsonObject parseToJsonObject(String json) {
        return parse(json).getAsJsonObject();
    }

    public static JsonObject createJsonObjectFromGenericMap(Map<String, Object> map) {
        return gson.toJsonTree(map).getAsJsonObject();
    }

    /**
     * Adds the property only when the value is not null.
     */
    public static void putOptProperty(JsonObject jsonObject, String key, String value) {
        if (value != null) {
            jsonObject.addProperty(key, value);
        }
    }

    public static String asString(JsonElement element, String defaultValue) {
        return element == null || element.isJsonNull() ? defaultValue : element.getAsString();
    }

    public static int asInt(JsonElement element, int defaultValue) {
        return element == null || element.isJsonNull() ? defaultValue : element.getAsInt();
    }
}
