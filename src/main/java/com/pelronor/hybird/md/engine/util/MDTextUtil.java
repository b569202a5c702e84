package com.pelronor.hybird.md.engine.util;

public class MDTextUtil {

    /** True for null or "". */
    public static boolean isEmpty(String text) {
        // Whitespace-only text such as " " counts as not empty.
        return text == null || text.length() == 0;
    }
}
