package com.pelronor.hybird.md.engine.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class MDGsonUtil {

    /**
     * One shared instance. Gson is thread-safe, so all callers can use it.
     */
    private static final Gson GSON = new Gson();

    public static Gson getInstance() {
        return GSON;
    }

    /**
     * Reads the top-level keys of a JSON object. Primitives give their text, JSON null gives null,
     * and nested objects or arrays give their JSON text. No JSON (a page's call without
     * params) gives an empty map.
     */
    public static HashMap<String, String> jsonToMap(String json) {
        HashMap<String, String> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        // A top-level array or primitive makes getAsJsonObject throw rather than give an empty
        // map.
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            JsonElement value = e.getValue();
            // For example, {"a":1,"b":{"c":2},"d":null} gives a="1", b="{\"c\":2}" and d=null.
            map.put(e.getKey(), value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return map;
    }
}
