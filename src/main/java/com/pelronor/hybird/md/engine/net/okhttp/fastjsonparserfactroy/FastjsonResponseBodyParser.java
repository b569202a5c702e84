package com.pelronor.hybird.md.engine.net.okhttp.fastjsonparserfactroy;

import com.alibaba.fastjson.JSON;
import com.pelronor.hybird.md.engine.net.okhttp.interfaces.Parser;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * Reads a JSON response body into the given class; a null class gives fastjson's own objects.
 */
final class FastjsonResponseBodyParser<T> implements Parser<ResponseBody, T> {

    private final Class<?> clazz;

    FastjsonResponseBodyParser(Class<?> clazz) {
        this.clazz = clazz;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T parse(ResponseBody value) throws IOException {
        // string() reads the whole body; finally closes it even when parsing throws.
        try {
            String text = value.string();
            // With no class, the result is a JSONObject, a JSONArray or a plain value, depending
            // on the text.
            return (T) (clazz == null ? JSON.parse(text) : JSON.parseObject(text, clazz));
        } finally {
            value.close();
        }
    }
}
