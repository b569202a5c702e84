package com.pelronor.hybird.md.engine.net.okhttp.interfaces;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Turns a value of type F into one of type T, e.g. a response body into an object.
 */
public interface Parser<F, T> {

    /**
     * May throw IOException, e.g. when reading a response body fails.
     */
    T parse(F value) throws IOException;

    /**
     * Builds parsers for a type and converts between objects and JSON text.
     */
    abstract class Factory {

        public abstract Parser<ResponseBody, ?> responseBodyParser(Type type);

        public abstract Parser<?, RequestBody> requestBodyParser(Type type);

        /**
         * Null type handling is up to each factory; the result must be cast by the caller.
         */
        public abstract Object getObject(String jsonString, Type type);

        public abstract String getString(Object object);

        public abstract HashMap<String, String> getStringMap(Object object);
    }
}
