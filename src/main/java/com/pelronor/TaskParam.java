package com.pelronor;

import java.util.HashMap;
import java.util.Map;

/**
 * Input of a background task: its kind and named values.
 */
public class TaskParam {
    public int type;
    public Map<String, Object> data = new HashMap<>();

    /**
     * A later put under the same key replaces the earlier value.
     */
    public void put(String key, Object value) {
        data.put(key, value);
    }
}
