/*
 * Collects one request's parameters in three maps and a body string. The getters hand out the live
 * maps, so callers fill headers and files by putting into what they get back.
 */
package com.pelronor.hybird.md.engine.net;

import java.io.File;
import java.util.HashMap;

/**
 * Values, headers, files and a raw body of one request.
 */
public class RequestParam {
    /**
     * addValueParam overwrites an earlier value stored under the same key.
     */
    private final HashMap<String, String> reqValueParams = new HashMap<>();
    private final HashMap<String, String> reqHeaders = new HashMap<>();
    private final HashMap<String, File> reqFileParams = new HashMap<>();
    private String bodyStr;

    public RequestParam() {
    }

    public void addValueParam(String key, String value) {
        reqValueParams.put(key, value);
    }

    public HashMap<String, String> getReqValueParams() {
        return reqValueParams;
    }

    public HashMap<String, String> getReqHeaders() {
        return reqHeaders;
    }

    public HashMap<String, File> getReqFileParams() {
        return reqFileParams;
    }

    public String getBodyStr() {
        return bodyStr;
    }

    public void setBodyStr(String bodyStr) {
        this.bodyStr = bodyStr;
    }
}
