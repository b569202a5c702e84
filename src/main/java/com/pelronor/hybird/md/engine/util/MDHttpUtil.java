package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import com.pelronor.hybird.md.engine.entity.MDRequest;
import com.pelronor.hybird.md.engine.net.RequestParam;

import java.io.File;
import java.util.Map;

public class MDHttpUtil {

    /**
     * The request parameters of a page's ajax call: its headers and its data's values, files
     * (widget paths resolved to files) and raw body.
     */
    public static RequestParam createRequestParam(MDRequest mdRequest, Context context) {
        RequestParam param = new RequestParam();
        if (mdRequest.headers != null) {
            param.getReqHeaders().putAll(mdRequest.headers);
        }
        MDRequest.Data data = mdRequest.data;
        if (data != null) {
            if (data.values != null) {
                param.getReqValueParams().putAll(data.values);
            }
            if (data.files != null) {
                for (Map.Entry<String, String> entry : data.files.entrySet()) {
                    param.getReqFileParams().put(entry.getKey(),
                            new File(MDModlueUtil.getRealFilePath(entry.getValue(), context)));
                }
            }
            // Set even when null. A request with no data leaves the body unset.
            param.setBodyStr(data.body);
        }
        return param;
    }
}
