package com.pelronor.hybird.md.engine.net;

import com.alibaba.fastjson.JSONObject;

/**
 * The error object handed to a page when a request fails.
 */
public class MDRequestError {

    /**
     * Gives {"statusCode":..,"msg":..}; statusCode 0 means no response came and msg then holds
     * the failure message.
     */
    public static String decodeErrorInfo(int statusCode, String body) {
        JSONObject error = new JSONObject();
        error.put("statusCode", statusCode);
        // A null body leaves msg out, since fastjson drops null values when writing.
        error.put("msg", body);
        return error.toString();
    }
}
