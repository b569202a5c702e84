/*
 * Serializes any value with fastjson and wraps the bytes as a UTF-8 application/json body for
 * OkHttp. One shared media type serves every call.
 */
package com.pelronor.hybird.md.engine.net.okhttp.fastjsonparserfactroy;

import com.alibaba.fastjson.JSON;
import com.pelronor.hybird.md.engine.net.okhttp.interfaces.Parser;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Writes an object as a JSON request body.
 */
final class FastjsonRequestBodyParser<T> implements Parser<T, RequestBody> {

    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");

    @Override
    public RequestBody parse(T value) {
        return RequestBody.create(MEDIA_TYPE, JSON.toJSONBytes(value));
    }
}
