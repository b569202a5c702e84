package com.pelronor.hybird.md.engine.net;

import java.util.Map;

/**
 * Results of an HttpControl request, delivered on the main thread.
 */
public interface IHttpCallback {
    /**
     * @param headers response header names to values
     * @param body    the response text, or the saved file's path for a download
     */
    void callbackSuccess(Map<String, Object> headers, String body);

    /**
     * @param statusCode the HTTP status, or 0 when no response came
     * @param body       the response text, or the failure message
     */
    void callbackFaild(int statusCode, String body);

    /**
     * Bytes read so far and the full length; called only when that length is known.
     */
    void callProcess(long current, long total);
}
