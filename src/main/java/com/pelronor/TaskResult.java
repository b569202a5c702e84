package com.pelronor;

import java.util.HashMap;
import java.util.Map;

/**
 * Outcome of a background task: its kind, whether it worked and named values.
 */
public class TaskResult {
    public int type;
    /**
     * Stays false until the task sets it.
     */
    public boolean success;
    public Map<String, Object> data = new HashMap<>();

    public void put(String key, Object value) {
        data.put(key, value);
    }
}
