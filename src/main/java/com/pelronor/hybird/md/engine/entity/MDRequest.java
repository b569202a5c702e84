package com.pelronor.hybird.md.engine.entity;

import java.util.Map;

/**
 * Parameters of ajax. data carries the form values, the files to upload (name to widget path)
 * and a raw body.
 */
public class MDRequest {
    public String url;
    /** get, post, put, delete or head. */
    public String method = "get";
    public String tag;
    public int timeout;
    public boolean cache;
    /** Whether the result also carries the response headers. */
    public boolean returnAll;
    /** Whether progress is reported while the request runs. */
    public boolean report;
    public Map<String, String> headers;
    public Data data;

    public static class Data {
        public Map<String, String> values;
        /**
         * Form field name to the widget path of the file to upload.
         */
        public Map<String, String> files;
        /**
         * Sent as it stands.
         */
        public String body;
    }
}
