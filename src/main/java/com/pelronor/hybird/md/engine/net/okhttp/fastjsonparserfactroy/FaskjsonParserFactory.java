/*
 * Adapts Parser.Factory to MDJsonUtil. A Type is turned into a Class by stripping the "class "
 * prefix from its text and loading that name with Class.forName. The resulting Class drives
 * response parsing and getObject, while getString and getStringMap serialize through
 * MDJsonUtil.toJson.
 */
package com.pelronor.hybird.md.engine.net.okhttp.fastjsonparserfactroy;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import com.pelronor.DebugLogger;
import com.pelronor.hybird.md.engine.net.okhttp.interfaces.Parser;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;

import java.lang.reflect.Type;
import java.util.HashMap;

public final class FaskjsonParserFactory extends Parser.Factory {

    private static final String TYPE_NAME_PREFIX = "class ";

    @Override
    public Parser<ResponseBody, ?> responseBodyParser(Type type) {
        // The parser gets whatever getClass returns, which is null when the Type cannot be
        // resolved to a loadable class.
        return new FastjsonResponseBodyParser<Object>(getClass(type));
    }

    @Override
    public Parser<?, RequestBody> requestBodyParser(Type type) {
        // The Type is ignored; one request parser serves every type.
        return new FastjsonRequestBodyParser<Object>();
    }

    @Override
   public Object getObject(String jsonString, Type clazz) {
        Object object = null;
        try {
            // Any failure, including a null class from getClass, is printed and leaves null as the
            // result.
            object =  MDJsonUtil.fromJson(jsonString, getClass(clazz));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public String getString(Object object) {
        String jsonString = "";
        try {
            jsonString = MDJsonUtil.toJson(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    @Override
    public HashMap<String,String> getStringMap(Object object) {
        // Object to JSON text to map; with no try/catch here, anything MDJsonUtil throws reaches
        // the caller.
        return MDJsonUtil.jsonToMap(MDJsonUtil.toJson(object));
    }

    /**
     * Only the "class " prefix is stripped: "class com.a.Foo" gives "com.a.Foo". Any other text,
     * such as a parameterized type's, is returned as is, and null gives "".
     */
    public static String getClassName(Type type) {
        String className = "";
        if (type == null) {
            className = "";
        } else {
            className = type.toString();
            if (className.startsWith(TYPE_NAME_PREFIX)) {
                className = className.substring(TYPE_NAME_PREFIX.length());
            }
        }
        return className;
    }

    /**
     * Returns null without calling forName for a null or empty name; an unknown name is logged and
     * also yields null.
     */
    public static Class<?> getClass(Type type) {
        Class<?> clz = null;
        String typeName = getClassName(type);
        if (typeName == null || typeName.isEmpty()) {
            return null;
        }
        try {
            clz = Class.forName(typeName);
        } catch (ClassNotFoundException e) {
            DebugLogger.log("", DebugLogger.TARGET_MD_LOGGER, e.getMessage(), DebugLogger.LEVEL_ERROR);
        }
        return clz;
    }
}
