package com.pelronor.hybird.md.engine.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

/**
 * fastjson counterpart of MDGsonUtil, used by the network layer and the ajax/download bridge.
 */
public class MDJsonUtil {

    public static <T> T fromJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    /** Top-level keys with their values as text; nested objects or arrays give their JSON text. */
    public static HashMap<String, String> jsonToMap(String json) {
        // The input must be a JSON object. There is no null case here, unlike
        // MDGsonUtil.jsonToMap.
        JSONObject object = JSON.parseObject(json);
        HashMap<String, String> map = new HashMap<>();
        // The HashMap does not keep the JSON key order.
        for (String key : object.keySet()) {
            map.put(key, object.getString(key));
        }
        return map;
    }
}
