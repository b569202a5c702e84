package com.pelronor.hybird.md.engine.entity;

/**
 * One callback to a page: the page's callback id with the data or error handed back to it.
 */
public class CallbackInfo {
    /**
     * data and error are plain strings, and either may be null.
     */
    public String callbackId;
    public String data;
    public String error;
}
